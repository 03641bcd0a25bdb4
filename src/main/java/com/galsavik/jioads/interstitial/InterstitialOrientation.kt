/*
 * Turns the orientation value handed to the full-screen ad activities and the in-app browser into
 * a platform requested-orientation constant, which each of them applies in onCreate.
 */
package com.galsavik.jioads.interstitial

import android.content.pm.ActivityInfo

/**
 * The orientation header reaches the interstitial activities as an int (video) or as the raw
 * header text (native and HTML): 1 or "portrait" locks portrait, 2 or "landscape" locks landscape,
 * anything else leaves the orientation to the device.
 */
internal fun requestedOrientationOf(header: Any?): Int {
    // Trimming and lower-casing let " Portrait " or "LANDSCAPE" match too. A null header reaches
    // else and gives UNSPECIFIED.
    return when (header?.toString()?.trim()?.lowercase()) {
        "1", "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        "2", "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
