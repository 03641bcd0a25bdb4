/*
 * Relays SDK callbacks for one interstitial adspot to JavaScript through JioAdView.emitEvent,
 * tagging every event map with that adspot key. JioAdView.createInterstitialAdView makes one
 * listener for each new key, and only when a current activity exists. onAdClosed emits straight
 * away on the SDK's calling thread. The rendered, prepared, media-end and failed callbacks each
 * post a task to the main looper, and that task reads this listener's final fields when it runs.
 */
package com.galsavik.jiogamestore.ads;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.galsavik.jioads.adinterfaces.AdError;
import com.galsavik.jioads.adinterfaces.AdListener;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;

class InterstitialAdListener extends AdListener {
  /**
   * The three fields are final because the posted tasks read them after the callback has returned.
   */
  final JioAdView jioAdView;


  final String adspotKey;
  final ThemedReactContext context;

  InterstitialAdListener(JioAdView jioAdView, String adspotKey, ThemedReactContext context) {
    this.jioAdView = jioAdView;
    this.adspotKey = adspotKey;
    this.context = context;
  }


  @Override
  public void onAdClosed(AdInterfaceHost adHost, boolean isVideoCompleted, boolean isEligibleForReward) {
    WritableMap mapHost = new WritableNativeMap();
    mapHost.putString("adspot", adspotKey);
    mapHost.putBoolean("isVideoCompleted", isVideoCompleted);
    mapHost.putBoolean("isEligibleForReward", isEligibleForReward);
    // Emitted synchronously with no main-looper hop, so it does not wait behind tasks the other
    // callbacks have already posted.
    jioAdView.emitEvent(context, "onAdClosed", mapHost);
    String tag = jioAdView.logTag;
    String msg = "createInterstitialAdViewonAdClosed with ad_spot_key: " + adspotKey;
  }

  @Override
  public void onAdRendered(AdInterfaceHost adHost) {
    Handler handler = new Handler(Looper.getMainLooper());
    // The task is posted before the strings below are built, and it runs only after this method
    // returns.
    handler.post(new InterstitialRenderTask(this));
    String tag = jioAdView.logTag;
    String msg = "createInterstitialAdView onAdRender: " + adspotKey;
  }

  @Override
  public void onAdPrepared(AdInterfaceHost adHost) {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new InterstitialPreparedTask(this));
    String tag = jioAdView.logTag;
    String msg = "createInterstitialAdView onAdPrepared: " + adspotKey;
  }

  @Override
  public void onAdMediaEnd(AdInterfaceHost adHost) {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new InterstitialMediaEndTask(this));
    String tag = jioAdView.logTag;
    String msg = "createInterstitialAdView onAdMediaEnd: " + adspotKey;
  }

  @Override
  public void onAdFailed(AdInterfaceHost adHost, AdError error) {
    String tag = jioAdView.logTag;
    // JS receives only error.getMessage(); error.getErrorTypeName() goes no further than this string.
    String msg = "createInterstitialAdView onAdFailedToLoad AdSpot: " + adspotKey + " error: " + error.getErrorTypeName()+","+error.getMessage();
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new InterstitialFailedTask(this,error));
  }
}
