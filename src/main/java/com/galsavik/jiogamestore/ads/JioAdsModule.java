/*
 * Bridges ad requests from JavaScript to JioAdsManager. The constructor sets up the shared ad SDK
 * instance with the React application context and debug logging. requestAd loads an interstitial
 * for a fixed ad spot key and passes the outcome to one of two JavaScript callbacks.
 */
package com.galsavik.jiogamestore.ads;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.galsavik.jioads.adinterfaces.JioAds;

public class JioAdsModule extends ReactContextBaseJavaModule {

    String TAG = "JioAdsModule";

    @Override
    public String getName() {
        return "JioAdsModule";
    }

    private ReactApplicationContext ctx;

    public JioAdsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.ctx = reactContext;
        JioAds.Companion.getInstance().setContext(reactContext);
        JioAds.Companion.getInstance().setLogLevel(JioAds.LogLevel.DEBUG);
    }

    @ReactMethod
    public void requestAd(Callback errorCallback, Callback successCallback) {
        // errorCallback receives the SDK error code string; successCallback is invoked with no
        // arguments when the ad is prepared.
        JioAdsManager.getInstance().loadAd(ctx, "qdfj0s51", new JioAdsManager.AdCallback() {
            @Override
            public void onError(String s) {
                errorCallback.invoke(s);
            }

            @Override
            public void onSuccess() {
                successCallback.invoke();

            }
        });
    }

}
