// Stand-in for React Native's WritableMap (not served as a jar here): a map handed to JavaScript.
package com.facebook.react.bridge;

/**
 * Only string and boolean puts, unlike React Native's.
 */
public interface WritableMap {
    void putString(String key, String value);

    void putBoolean(String key, boolean value);
}
