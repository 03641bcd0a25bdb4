/*
 * Emits onAdMediaEnd for the listener's rewarded adspot once RewardedAdListener posts it to the
 * main looper.
 */
package com.galsavik.jiogamestore.ads;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

class RewardedMediaEndTask implements Runnable {
  final RewardedAdListener listener;
  RewardedMediaEndTask(RewardedAdListener listener){
    this.listener = listener;
  }
  @Override
  public void run() {
    WritableMap mapHost = new WritableNativeMap();
    // String.valueOf sends these as the strings "true" and "1", not as a boolean and a number.
    mapHost.putString("success", String.valueOf(true));
    mapHost.putString("value", String.valueOf(1));
    mapHost.putString("adspot", listener.adspotKey);
    listener.jioAdView.emitEvent(listener.context, "onAdMediaEnd", mapHost);
  }
}
