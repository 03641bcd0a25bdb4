/*
 * Stand-in for ExoPlayer 2's com.google.android.exoplayer2.source.ads.AdsLoader (an AAR not usable
 * here): the type the SDK's ads loader implements; the SDK calls none of its members.
 */
package com.google.android.exoplayer2.source.ads;

/**
 * Declares none of ExoPlayer's AdsLoader methods.
 */
public interface AdsLoader {
}
