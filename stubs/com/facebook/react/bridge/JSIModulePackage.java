// Stand-in for React Native's JSIModulePackage (not served as a jar here): a package of JSI modules named by the host.
package com.facebook.react.bridge;

/**
 * Declares no getJSIModules, unlike React Native's interface.
 */
public interface JSIModulePackage {
}
