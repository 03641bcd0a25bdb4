// Stand-in for React Native's ReactContext (not served as a jar here): the context of the running React instance: its current activity, its JavaScript\n// modules (each call on one is printed, as JavaScript would receive it) and its UI queue.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.JsBundle;

import java.lang.reflect.Proxy;

public class ReactContext extends ContextWrapper {
    /**
     * Held as a plain reference, whereas React Native's ReactContext keeps the current activity in
     * a WeakReference.
     */
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean hasCurrentActivity() {
        return getCurrentActivity() != null;
    }

    /** A JavaScript module: each call on it reaches JavaScript, that is, it is printed. */
    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[]{moduleInterface}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    JsBundle.print("js " + moduleInterface.getSimpleName() + "." + method.getName() + " "
                            + JsBundle.format(args));
                    return null;
                }));
    }

    public void runOnUiQueueThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
