/*
 * Receives the six Lifecycle events (create, start, resume, pause, stop and destroy) through
 * annotated methods. Each method body is empty, so an owner that registers this observer sees no
 * change in behaviour.
 */
package com.galsavik.jiogamestore.analytics;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class AppLifeCycleObserver implements LifecycleObserver{


    String logTag = "A_SDK " + getClass().getSimpleName();

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void created() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void started() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resumed() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void paused() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stopped() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroyed() {

    }

}
