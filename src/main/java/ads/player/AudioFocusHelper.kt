/*
 * Requests and releases audio focus for media playback and forwards focus changes to a
 * FocusCallback. requestFocus creates and stores a listener, and on API 26 and above also stores
 * an AudioFocusRequest wrapping it. abandonFocus releases whichever was stored, so it relies on an
 * earlier requestFocus call.
 */
package ads.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * Manages audio focus for the player.
 */
class AudioFocusHelper(
    private val context: Context,
    private val callback: FocusCallback
) {
    /**
     * Kept between calls so abandonFocus can release focus with the same listener that was
     * registered.
     */
    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null
    private var focusRequest: AudioFocusRequest? = null

    interface FocusCallback {
        fun onFocusGained()
        fun onFocusLost()
    }

    fun requestFocus(): Boolean {
        Logger.debug("Inside request audio focus")
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            Logger.debug("Audio focus changed triggered: $focusChange")
            // A when takes the first matching branch, so AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            // listed in both groups, calls onFocusGained, and any unlisted code also calls
            // onFocusGained.
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> callback.onFocusGained()
                AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> callback.onFocusLost()
                else -> callback.onFocusGained()
            }
        }
        // Must be stored before the builder below, which reads focusListener to attach it.
        focusListener = focusChangeListener
        // Request audio focus
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            } else {
                null
            }

            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        setAudioAttributes(playbackAttributes!!)
                    }
                    focusListener?.let { setOnAudioFocusChangeListener(it) }
                }
                .build()

            focusRequest = request
            audioManager.requestAudioFocus(request)
        } else {
            // Below API 26 focus is requested on the music stream with the listener passed
            // directly, and no request object is kept.
            audioManager.requestAudioFocus(
                focusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }

        Logger.debug("Audio focus granted: ${result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED}")
        // Only AUDIOFOCUS_REQUEST_GRANTED yields true; a failed or delayed result yields false.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    fun abandonFocus() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // On API 26 and above with no stored request, this falls through to the listener-based
        // release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest!!)
            focusRequest = null
        } else {
            focusListener?.let { audioManager.abandonAudioFocus(it) }
        }
        // Cleared so a second abandonFocus without a new requestFocus releases nothing.
        focusListener = null
    }
}
