// Stand-in for React Native's ReactViewGroup (not served as a jar here): a React view with native children; the\n// stand-in has no layout engine, so children keep the bounds they were laid out with.
package com.facebook.react.views.view;

import android.content.Context;
import android.view.ViewGroup;

public class ReactViewGroup extends ViewGroup {
    public ReactViewGroup(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
