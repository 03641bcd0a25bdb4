/*
 * Posted by RewardedAdListener.onAdRendered; on the main thread it emits onAdRender, not
 * onAdRendered, with only the adspot key.
 */
package com.galsavik.jiogamestore.ads;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

class RewardedRenderTask implements Runnable {
  final RewardedAdListener listener;
  RewardedRenderTask (RewardedAdListener listener){
    this.listener = listener;
  }
  @Override
  public void run() {
    WritableMap mapHost = new WritableNativeMap();
    mapHost.putString("adspot", listener.adspotKey);
    listener.jioAdView.emitEvent(listener.context, "onAdRender", mapHost);
  }
}
