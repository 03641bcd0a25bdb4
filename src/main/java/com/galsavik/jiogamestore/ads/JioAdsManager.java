/*
 * Requests an interstitial ad and relays each stage of its life to Java and JavaScript. loadAd
 * creates an ad host, attaches a listener, and then starts caching. The listener shows the ad once
 * it is prepared. Every event goes out under one name, and JavaScript tells the events apart by
 * the "callbackType" entry in each payload.
 */
package com.galsavik.jiogamestore.ads;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.galsavik.jioads.adinterfaces.AdError;
import com.galsavik.jioads.adinterfaces.AdListener;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;

public class JioAdsManager {
    /**
     * Created on the first getInstance call and then returned to every later caller.
     */
    private static JioAdsManager instance;
    private String logTag = "JioAdsManager";
    /**
     * Single event name for all emissions from loadAd's listener; JavaScript subscribes to this
     * string.
     */
    private String eventName = "JioAdsManager";

    public static JioAdsManager getInstance() {
        if (instance == null)
            instance = new JioAdsManager();
        return instance;
    }

    /**
     * The eventName parameter hides the field of the same name, so the caller picks the name;
     * params go out through the context's RCTDeviceEventEmitter module.
     */
    private void emitEvent(ReactContext reactContext, String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Each call builds a new host for the current activity and attaches the listener before cacheAd()
     * is called on it.
     */
    public void loadAd(ReactContext ctx, String adspotKey, AdCallback callback) {
        // Bound to the activity that is current when loadAd runs, and declared final so the
        // listener below can call showAd() on it.
        final AdInterfaceHost adInterfaceHost = new AdInterfaceHost(ctx.getCurrentActivity(), adspotKey, AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL);
        adInterfaceHost.setAdListener(new AdListener() {
            @Override
            public void onAdPrepared(AdInterfaceHost preparedAd) {
                // The caller's callback runs first, then the event is emitted, and only then is
                // showAd() called on the host.
                callback.onSuccess();
                WritableMap params = Arguments.createMap();
                params.putString("callbackType", "onAdPrepared");
                emitEvent(ctx, eventName, params);
                adInterfaceHost.showAd();
            }

            @Override
            public void onAdFailed(AdInterfaceHost adInterfaceHost, AdError adError) {
                // The Java callback gets only the error code; the event carries the same code
                // under "errorCode" with the type "onAdFailedToLoad".
                callback.onError(adError.getErrorCode());
                WritableMap params = Arguments.createMap();
                params.putString("callbackType", "onAdFailedToLoad");
                params.putString("errorCode", adError.getErrorCode());
                emitEvent(ctx, eventName, params);
            }

            @Override
            public void onAdRendered(AdInterfaceHost adInterfaceHost) {
                WritableMap params = Arguments.createMap();
                params.putString("callbackType", "onAdRender");
                emitEvent(ctx, eventName, params);
            }

            @Override
            public void onAdMediaEnd(AdInterfaceHost adInterfaceHost) {
                WritableMap params = Arguments.createMap();
                params.putString("callbackType", "onAdMediaEnd");
                emitEvent(ctx, eventName, params);
            }

            @Override
            public void onAdClosed(AdInterfaceHost adInterfaceHost, boolean isCompletionFraction, boolean isRewarded) {
                WritableMap params = Arguments.createMap();
                params.putString("callbackType", "onAdClosed");
                // Both flags are sent as the strings "true" or "false", so a finished, rewarded
                // video gives isVideoCompleted "true" and isEligibleForReward "true".
                params.putString("isVideoCompleted", String.valueOf(isCompletionFraction));
                params.putString("isEligibleForReward", String.valueOf(isRewarded));
                emitEvent(ctx, eventName, params);
            }
        });
        adInterfaceHost.cacheAd();
    }

    public interface AdCallback {
        void onError(String s);

        void onSuccess();
    }
}
