package com.galsavik.jiogamestore.ads;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.galsavik.jioads.adinterfaces.AdError;

/**
 * Sends onAdFailedToLoad with the adspot key and error.getMessage(); the error object is held until the
 * task runs.
 */
class InterstitialFailedTask implements Runnable {
  final InterstitialAdListener listener;
  final AdError error;
  InterstitialFailedTask(InterstitialAdListener listener, AdError error){
    this.listener = listener;
    this.error = error;
  }

  @Override
  public void run() {

    WritableMap mapHost = new WritableNativeMap();
    mapHost.putString("adspot", listener.adspotKey);
    mapHost.putString("error", error.getMessage());
    listener.jioAdView.emitEvent(listener.context, "onAdFailedToLoad", mapHost);

  }
}
