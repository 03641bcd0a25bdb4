/*
 * Declares a final class typed as both an ExoPlayer ads loader and a player event listener.
 */
package com.galsavik.jioads.adinterfaces;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdsLoader;

public final class ExoPlayerAdsLoader implements AdsLoader, Player.EventListener {
}
