// Stand-in for React Native's ReactActivity: it opens the main component in a root view through the
// application's instance manager, which runs the JS bundle.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Back is not overridden, so it goes straight to Activity, while React Native's ReactActivity
 * sends it to JavaScript first.
 */
public abstract class ReactActivity extends Activity {

    /** The main component's name. */
    protected String getMainComponentName() {
        return null;
    }

    /** The application's instance manager. */
    public ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout rootView = new FrameLayout(this);
        setContentView(rootView);
        getReactInstanceManager().startApplication(this, rootView, getMainComponentName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactInstanceManager().onHostPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactInstanceManager().onHostDestroy(this);
    }
}
