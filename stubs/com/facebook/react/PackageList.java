// Stand-in for React Native's generated package list (PackageList) (the autolinked libraries): here the linked
// web view library, whose view manager carries the web page's ad requests.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.reactnativecommunity.webview.RNCWebViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PackageList {
    private final ReactNativeHost host;

    public PackageList(ReactNativeHost host) {
        this.host = host;
    }

    /** A new, mutable list of the linked packages. */
    public List<ReactPackage> getPackages() {
        List<ReactPackage> packages = new ArrayList<>();
        // The generated list starts with MainReactPackage, which holds the core modules. Here only
        // the web view package is listed, and it has no native modules.
        packages.add(new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                return Collections.emptyList();
            }

            @Override
            public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                return Collections.singletonList(new RNCWebViewManager());
            }
        });
        return packages;
    }
}
