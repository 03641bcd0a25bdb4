/*
 * Runs on the main thread after InterstitialAdListener.onAdPrepared posts it, emitting
 * onAdPrepared with a map that holds only the adspot key.
 */
package com.galsavik.jiogamestore.ads;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

class InterstitialPreparedTask implements Runnable {
  final InterstitialAdListener listener;
  InterstitialPreparedTask(InterstitialAdListener listener){
    this.listener = listener;
  }
  @Override
  public void run() {
    WritableMap mapHost = new WritableNativeMap();
    mapHost.putString("adspot", listener.adspotKey);
    listener.jioAdView.emitEvent(listener.context, "onAdPrepared", mapHost);
  }
}
