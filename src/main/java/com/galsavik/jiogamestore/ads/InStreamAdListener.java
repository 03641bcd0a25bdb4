/*
 * Forwards SDK callbacks for one in-stream adspot to JavaScript as device events through
 * JioAdView.emitEvent. Each event map carries the "adspot" key so listeners can tell spots apart.
 * JioAdView.createInStreamAdView builds one listener for each new key and attaches it to that
 * key's AdInterfaceHost. onAdClosed builds and emits its map on whatever thread the SDK calls it
 * from. The rendered, prepared, media-end and failed callbacks each post a task object to the main
 * looper, and that task reads jioAdView, adspotKey and context back from this listener when it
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

class InStreamAdListener extends AdListener {
  final JioAdView jioAdView;
  final String adspotKey;
  final ThemedReactContext context;
  InStreamAdListener(JioAdView jioAdView, String adspotKey, ThemedReactContext context) {
    this.jioAdView = jioAdView;
    this.adspotKey = adspotKey;
    this.context = context;
  }

  /**
   * The two flags reach JS as booleans, unlike the strings that the media-end task sends.
   */
  @Override
  public void onAdClosed(AdInterfaceHost adHost, boolean isVideoCompleted, boolean isEligibleForReward) {
    String tag = jioAdView.logTag;
    String msg = "createInStreamAdView onAdClosed: " + adspotKey;
    WritableMap mapHost = new WritableNativeMap();
    mapHost.putString("adspot", adspotKey);
    mapHost.putBoolean("isVideoCompleted", isVideoCompleted);
    mapHost.putBoolean("isEligibleForReward", isEligibleForReward);
    jioAdView.emitEvent(context, "onAdClosed", mapHost);
  }

  @Override
  public void onAdRendered(AdInterfaceHost adHost) {
    String tag = jioAdView.logTag;
    String msg = "createInStreamAdView onAdRender: " + adspotKey;
    // A fresh main-looper Handler is made for each callback, so the event reaches JS after this
    // method returns, in posting order with the other posted tasks.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new InStreamRenderTask(this));
  }

  @Override
  public void onAdPrepared(AdInterfaceHost adHost) {
    String tag = jioAdView.logTag;
    String msg = "createInStreamAdView onAdPrepared: " + adspotKey;
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new InStreamPreparedTask(this));
  }

  @Override
  public void onAdMediaEnd(AdInterfaceHost adHost) {
    String tag = jioAdView.logTag;
    String msg = "createInStreamAdView onAdMediaEnd: " + adspotKey;
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new InStreamMediaEndTask(this));
  }

  @Override
  public void onAdFailed(AdInterfaceHost adHost, AdError error) {
    String tag = jioAdView.logTag;
    // JS receives only error.getMessage(); error.getErrorTypeName() is not sent.
    String msg = "createInStreamAdView onAdFailedToLoad AdSpot: " + adspotKey + " error: " + error.getErrorTypeName()+","+error.getMessage();
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new InStreamFailedTask(this,error));
  }
}
