package wizard;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Removes a row from its container once its animation finishes. The container is passed in instead
 * of read from the row's parent.
 */
public class RowRemoveListener implements Animator.AnimatorListener {
    private ViewGroup container;
    private View row;

    public RowRemoveListener(View row, ViewGroup container) {
        this.row = row;
        this.container = container;
    }


    /**
     * <p>Notifies the start of the animation as well as the animator that causes
     * the animation to be played.</p>
     *
     * @param animation The started animation.
     */
    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * <p>Notifies the end of the animation. This callback is not invoked
     * for animations with repeat count set to INFINITE.</p>
     *
     * @param animation The animation which reached its end.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        // Animator.cancel also ends the animation, so a cancelled slide still removes the row.
        container.removeView(row);
    }

    /**
     * <p>Notifies the cancellation of the animation. This callback is not invoked
     * for animations with repeat count set to INFINITE.</p>
     *
     * @param animation The animation which was canceled.
     */
    @Override
    public void onAnimationCancel(Animator animation) {

    }

    /**
     * <p>Notifies the repetition of the animation.</p>
     *
     * @param animation The animation which was repeated.
     */
    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
