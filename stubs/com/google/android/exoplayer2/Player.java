/*
 * Stand-in for ExoPlayer 2's com.google.android.exoplayer2.Player (an AAR not usable here):
 * only the listener type the SDK implements.
 */
package com.google.android.exoplayer2;

/**
 * Declares no methods, unlike ExoPlayer's Player.
 */
public interface Player {
    interface EventListener {
    }
}
