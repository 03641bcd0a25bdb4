// Stand-in for React Native's NativeModule (not served as a jar here): a bridge module, known to JavaScript by its name.
package com.facebook.react.bridge;

/**
 * Only getName, whereas React Native's interface also has lifecycle methods.
 */
public interface NativeModule {
    String getName();
}
