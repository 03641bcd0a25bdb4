// Stand-in for React Native's SimpleViewManager (not served as a jar here): a view manager for a view without React children.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
