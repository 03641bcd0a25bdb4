/*
 * Relays SDK callbacks for one rewarded adspot to JavaScript through JioAdView.emitEvent, with the
 * adspot key in every event map. JioAdView.createRewardedAdView builds one listener for each new
 * key, and only when a current activity exists. onAdClosed emits immediately on the SDK's calling
 * thread, carrying the completion and reward flags. The other four callbacks each post a task to
 * the main looper, and that task reads jioAdView, adspotKey and context from this listener when it
 * runs.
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

class RewardedAdListener extends AdListener {
  final JioAdView jioAdView;

  final String adspotKey;
  final ThemedReactContext context;

  RewardedAdListener(JioAdView jioAdView, String adspotKey, ThemedReactContext context) {
    this.jioAdView = jioAdView;
    this.adspotKey = adspotKey;
    this.context = context;

  }

  @Override
  public void onAdClosed(AdInterfaceHost adHost, boolean isVideoCompleted, boolean isEligibleForReward) {
    String tag = jioAdView.logTag;
    String msg = "createRewardedAdView onAdClosed: " + adspotKey;
    // isEligibleForReward arrives in JS as a boolean next to the adspot key, which is how JS can
    // tell which rewarded spot closed.
    WritableMap mapHost = new WritableNativeMap();
    mapHost.putString("adspot", adspotKey);
    mapHost.putBoolean("isVideoCompleted", isVideoCompleted);
    mapHost.putBoolean("isEligibleForReward", isEligibleForReward);
    jioAdView.emitEvent(context, "onAdClosed", mapHost);

  }

  @Override
  public void onAdRendered(AdInterfaceHost adHost) {

    String tag = jioAdView.logTag;
    String msg = "createRewardedAdView onAdRender: " + adspotKey;
    // A new main-looper Handler is made for each callback; tasks posted to the same looper run in
    // posting order, after this method returns.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new RewardedRenderTask(this));
  }

  @Override
  public void onAdPrepared(AdInterfaceHost adHost) {

    String tag = jioAdView.logTag;
    String msg = "createRewardedAdView onAdPrepared: " + adspotKey;
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new RewardedPreparedTask(this));
  }

  @Override
  public void onAdMediaEnd(AdInterfaceHost adHost) {
    String tag = jioAdView.logTag;
    String msg = "createRewardedAdView onAdMediaEnd: " + adspotKey;

    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new RewardedMediaEndTask(this));
  }

  @Override
  public void onAdFailed(AdInterfaceHost adHost, AdError error) {

    String tag = jioAdView.logTag;
    // JS receives only error.getMessage(); error.getErrorTypeName() is not sent.
    String msg = "createRewardedAdView JioAds onAdFailedToLoad AdSpot: " + adspotKey + " error: " + error.getErrorTypeName()+","+error.getMessage();
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new RewardedFailedTask(this,error));
  }
}
