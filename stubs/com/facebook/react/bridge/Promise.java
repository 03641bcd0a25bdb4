// Stand-in for React Native's Promise (not served as a jar here): the JavaScript promise a module method resolves.
package com.facebook.react.bridge;

/**
 * Only resolve, whereas React Native's Promise also has reject methods.
 */
public interface Promise {
    void resolve(Object value);
}
