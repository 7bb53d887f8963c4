// Stand-in for the Calldorado SDK's after-call screen (vendor repository only): shows the app's custom view after a call.
package com.calldorado;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calldorado.ui.views.custom.CalldoradoCustomView;

public class AfterCallActivity extends Activity {
    private CalldoradoCustomView customView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        customView = Calldorado.afterCallView;
        if (customView != null) {
            customView.getRelativeViewGroup().removeAllViews();
            View content = customView.getRootView();
            if (content != null) {
                if (content.getParent() != null) {
                    ((ViewGroup) content.getParent()).removeView(content);
                }
                root.addView(content);
            }
        }
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (customView != null) {
            customView.executeOnResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (customView != null) {
            customView.executeOnPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (customView != null) {
            customView.executeOnStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (customView != null) {
            customView.executeOnDestroy();
        }
    }
}
