// Stand-in for React Native's RCTEventEmitter (not served as a jar here): the JavaScript module receiving a view's events.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

/**
 * No receiveTouches, unlike React Native's emitter.
 */
public interface RCTEventEmitter {
    void receiveEvent(int targetTag, String eventName, WritableMap event);
}
