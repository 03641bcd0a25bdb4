// Stand-in for React Native's ViewManager (not served as a jar here): makes the native view for a JavaScript component name; its props are set\n// through its @ReactProp methods.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /**
     * Sets no tag or props, unlike React Native's createView.
     */
    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }
}
