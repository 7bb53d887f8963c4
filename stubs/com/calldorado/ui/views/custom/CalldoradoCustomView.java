// Stand-in for the Calldorado SDK's after-call custom view base (vendor repository only): a View that hosts the app's layout in a RelativeLayout.
package com.calldorado.ui.views.custom;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class CalldoradoCustomView extends View {
    private final RelativeLayout relativeViewGroup;

    public CalldoradoCustomView(Context context) {
        super(context);
        relativeViewGroup = new RelativeLayout(context);
    }

    /** The group the subclass inflates its layout into. */
    public RelativeLayout getRelativeViewGroup() {
        return relativeViewGroup;
    }

    /** Lifecycle hooks of the after-call screen, for the subclass. */
    public void executeOnPause() {
    }

    public void executeOnResume() {
    }

    public void executeOnDestroy() {
    }

    public void executeOnStop() {
    }
}
