/*
 * Posted by InStreamAdListener.onAdRendered and run on the main thread; it emits the event under
 * the name onAdRender, with only the adspot key in its map.
 */
package com.galsavik.jiogamestore.ads;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

class InStreamRenderTask implements Runnable {
  final InStreamAdListener listener;
  InStreamRenderTask(InStreamAdListener listener){
    this.listener = listener;
  }

  @Override
  public void run() {
    WritableMap mapHost = new WritableNativeMap();
    mapHost.putString("adspot", listener.adspotKey);
    listener.jioAdView.emitEvent(listener.context, "onAdRender", mapHost);
  }
}
