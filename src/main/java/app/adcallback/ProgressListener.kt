/*
 * Unlike VideoListener, none of the four callbacks has a default body, so every implementer must
 * supply all of them.
 */
package app.adcallback

/**
 * Progress of an interstitial's video as InterstitialAdView hands it on from the player's
 * VideoListener: onStart for the player's onPlay (VideoPlayerView sends it when the media has
 * played to its end), onEnd for its onPause (the media failed), onProgress for onTimeUpdate.
 */
interface ProgressListener {
    fun onStart()

    fun onEnd()

    fun onProgress(duration: Long, position: Long)

    fun onMuteChanged(mute: Boolean)
}
