/*
 * Posted by InterstitialAdListener.onAdRendered; on the main thread it emits onAdRender with only
 * the adspot key, read from the listener when it runs.
 */
package com.galsavik.jiogamestore.ads;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

class InterstitialRenderTask implements Runnable {
  final InterstitialAdListener listener;

  InterstitialRenderTask(InterstitialAdListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    WritableMap mapHost = new WritableNativeMap();
    mapHost.putString("adspot", listener.adspotKey);
    listener.jioAdView.emitEvent(listener.context, "onAdRender", mapHost);
  }
}
