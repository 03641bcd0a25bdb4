/*
 * Registers SimInfoModule with React Native so JavaScript can reach it as "SimInfoModule". It
 * supplies no view managers, and a new module is built each time React Native asks this package
 * for its modules.
 */
package com.galsavik.jiogamestore.simInfo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SimInfoPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new SimInfoModule(reactContext));
    }

}
