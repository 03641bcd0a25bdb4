// Stand-in for React Native's DeviceEventManagerModule (not served as a jar here): its JavaScript module receives device events by name.
package com.facebook.react.modules.core;

/**
 * Only holds the emitter interface, whereas React Native's class is itself a bridge module.
 */
public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
