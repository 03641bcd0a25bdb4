// Stand-in for React Native's host (ReactNativeHost): it names the packages, the JS main module and
// the JSI package, and builds one instance manager from them.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSIModulePackage;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager instanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    /** Whether developer support is on. */
    public abstract boolean getUseDeveloperSupport();

    /** The packages whose modules and view managers the instance manager builds. */
    protected abstract List<ReactPackage> getPackages();

    /** The JS main module's name: the bundle that is run. */
    protected String getJSMainModuleName() {
        // React Native's default is "index.android", but this stub gives "index".
        return "index";
    }

    /** The JSI module package. */
    protected JSIModulePackage getJSIModulePackage() {
        return null;
    }

    /** The instance manager, made on first use. */
    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (instanceManager == null) {
            instanceManager = new ReactInstanceManager(application, getJSMainModuleName(), getPackages(), getJSIModulePackage(), getUseDeveloperSupport());
        }
        return instanceManager;
    }
}
