// Stand-in for the animation library's JSI module package, named by the app's host.
package com.swmansion.reanimated;

import com.facebook.react.bridge.JSIModulePackage;

public class e_2 implements JSIModulePackage {
}
