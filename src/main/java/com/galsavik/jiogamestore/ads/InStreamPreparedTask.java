/*
 * Runs on the main thread after InStreamAdListener.onAdPrepared posts it, and emits onAdPrepared
 * carrying only the adspot key, read from the listener at run time.
 */
package com.galsavik.jiogamestore.ads;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

class InStreamPreparedTask implements Runnable {
  final InStreamAdListener listener;
  InStreamPreparedTask (InStreamAdListener listener) {
    this.listener = listener;
  }
  @Override
  public void run() {
    WritableMap mapHost = new WritableNativeMap();
    mapHost.putString("adspot", listener.adspotKey);
    listener.jioAdView.emitEvent(listener.context, "onAdPrepared", mapHost);
  }
}
