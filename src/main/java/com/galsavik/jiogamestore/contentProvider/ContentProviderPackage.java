/*
 * Plugs one native module into React Native: the bridge passes its ReactApplicationContext to
 * createNativeModules and gets back a single ContentProviderModule built on that context, while
 * createViewManagers returns an empty list.
 */
package com.galsavik.jiogamestore.contentProvider;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Supplies ContentProviderModule and no view managers.
 */
public class ContentProviderPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on every call, bound to the context passed in.
        return Arrays.<NativeModule>asList(new ContentProviderModule(reactContext));
    }

}
