// Stand-in for React Native's WritableArray (not served as a jar here): an array handed to JavaScript.
package com.facebook.react.bridge;

/**
 * Only pushMap, unlike React Native's typed pushes.
 */
public interface WritableArray {
    void pushMap(WritableMap map);
}
