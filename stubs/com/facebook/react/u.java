// Stand-in for React Native's host (ReactNativeHost): it names the packages, the JS main module and
// the JSI package, and builds one instance manager from them.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSIModulePackage;

import java.util.List;

public abstract class u {
    private final Application application;
    private r instanceManager;

    protected u(Application application) {
        this.application = application;
    }

    /** Whether developer support is on. */
    public abstract boolean l();

    /** The packages whose modules and view managers the instance manager builds. */
    protected abstract List<ReactPackage> g();

    /** The JS main module's name: the bundle that is run. */
    protected String e() {
        return "index";
    }

    /** The JSI module package. */
    protected JSIModulePackage d() {
        return null;
    }

    /** The instance manager, made on first use. */
    public synchronized r h() {
        if (instanceManager == null) {
            instanceManager = new r(application, e(), g(), d(), l());
        }
        return instanceManager;
    }
}
