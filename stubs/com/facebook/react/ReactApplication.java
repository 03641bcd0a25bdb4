// Stand-in for React Native's ReactApplication (not served as a jar here): the application
// hands out its React host.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
