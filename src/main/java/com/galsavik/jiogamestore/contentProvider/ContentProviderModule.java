/*
 * Registers a JavaScript module named "ContentProviderModule" whose two bridge methods, addData
 * and addSubId, each take two strings and have empty bodies, so calls return without effect.
 */
package com.galsavik.jiogamestore.contentProvider;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ContentProviderModule extends ReactContextBaseJavaModule {
    public ContentProviderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ContentProviderModule";
    }

    @ReactMethod
    public void addData(String a, String s) {
    }

    @ReactMethod
    public void addSubId(String a, String s) {
    }
}
