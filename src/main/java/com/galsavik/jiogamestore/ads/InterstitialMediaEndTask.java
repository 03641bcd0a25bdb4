/*
 * Emits onAdMediaEnd for the listener's interstitial adspot after InterstitialAdListener posts it
 * to the main looper.
 */
package com.galsavik.jiogamestore.ads;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

class InterstitialMediaEndTask implements Runnable {
  final InterstitialAdListener listener;
  InterstitialMediaEndTask (InterstitialAdListener listener){
    this.listener = listener;
  }
  @Override
  public void run() {
    WritableMap mapHost = new WritableNativeMap();
    mapHost.putString("adspot", listener.adspotKey);
    // Sent as the strings "true" and "1", not as a boolean and a number.
    mapHost.putString("success", String.valueOf(true));
    mapHost.putString("value", String.valueOf(1));
    listener.jioAdView.emitEvent(listener.context, "onAdMediaEnd", mapHost);
  }
}
