/*
 * React Native package that registers the ads native module with the bridge and contributes no
 * native UI components.
 */
package com.galsavik.jiogamestore.ads;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Supplies JioAdsModule and no view managers.
 */
public class AdsPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new JioAdsModule is built for each React application context the host passes in.
        return Arrays.<NativeModule>asList(new JioAdsModule(reactContext));
    }

}
