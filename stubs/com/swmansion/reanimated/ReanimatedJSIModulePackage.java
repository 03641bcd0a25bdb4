// Stand-in for the animation library's JSI module package (ReanimatedJSIModulePackage), named by the app's host.
package com.swmansion.reanimated;

import com.facebook.react.bridge.JSIModulePackage;

/**
 * Provides no JSI modules, unlike Reanimated's package.
 */
public class ReanimatedJSIModulePackage implements JSIModulePackage {
}
