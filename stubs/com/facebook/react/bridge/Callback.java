// Stand-in for React Native's Callback (not served as a jar here): a JavaScript function handed to a module method.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
