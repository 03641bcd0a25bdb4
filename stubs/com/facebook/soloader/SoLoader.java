// Stand-in for React Native's native library loader: the stand-in host has no native libraries.
package com.facebook.soloader;

import android.content.Context;

/**
 * init does nothing, whereas the real SoLoader sets up native library loading.
 */
public class SoLoader {
    /** Prepares native library loading. */
    public static void init(Context context, boolean nativeExopackage) {
    }
}
