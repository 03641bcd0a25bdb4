/*
 * Implementers must supply adState and the four callbacks onComplete, onError, onPlay and onPause;
 * the other five default to empty bodies and may be left out.
 */
package app.adcallback

import com.galsavik.jioads.adinterfaces.AdInterfaceHost

/**
 * Player events of a video ad view.
 */
interface VideoListener {
    val adState: AdInterfaceHost.AdInterfaceCallback

    fun onComplete()

    fun onError(isError: Boolean, videoUrl: String)

    fun onPlay()

    fun onPause()

    fun onBuffer() {}

    fun onTimeUpdate(duration: Long, position: Long) {}

    fun onResume() {}

    fun onSkip() {}

    fun onVolumeChanged(mute: Boolean) {}
}
