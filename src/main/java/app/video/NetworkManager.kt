/*
 * Wraps a VideoView as a VideoPlayer and keeps its own playback state as the integer constants of
 * the companion object, because both the media listeners and the control methods read it.
 * setVideoURI moves the state to PREPARING, and the prepared, completion and error listeners set
 * in init move it on and report to the VideoListener. start, pause, prepare and reset act only in
 * the states that canControlPlayback or their own checks allow. While the state is PLAYING, a
 * main-looper Handler reposts progressRunnable every second. A start() that arrives before
 * preparation is kept in startWhenPrepared and carried out by the prepared listener.
 */
package app.video

import ads.player.Logger
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.VideoView
import app.adcallback.VideoListener
import app.tornevan.ErrorLogFlags

/**
 * The [VideoPlayer] that companion interstitials use: a VideoView that streams or plays the cached
 * file. It reports to its listener as VideoPlayerView does: onBuffer when prepared, onPlay when
 * the media has played to its end, onPause on a playback error and onTimeUpdate(duration,
 * position) every second while playing.
 */
class NetworkManager(context: Context) : VideoView(context), VideoPlayer {
    private var listener: VideoListener? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Starts at IDLE, and only this class writes it. getPlayerState returns the raw number, for
     * example 3 while playing.
     */
    private var state = STATE_IDLE
    /**
     * Set by start and cleared only by pause, so a start made before preparation runs from the
     * prepared listener. prepare leaves it as it is.
     */
    private var startWhenPrepared = false
    private var objectNo = 0
    private var fullScreen = false
    private val progressHandler = Handler(Looper.getMainLooper())
    private val progressRunnable: Runnable = object : Runnable {
        override fun run() {
            // The state check ends the loop: once pause, completion or error changes the state,
            // the next tick posts nothing more. duration and currentPosition are the VideoView
            // values in milliseconds.
            if (state == STATE_PLAYING) {
                listener?.onTimeUpdate(duration.toLong(), currentPosition.toLong())
                progressHandler.postDelayed(this, 1000)
            }
        }
    }

    init {
        setOnPreparedListener { mp ->
            mediaPlayer = mp
            state = STATE_PREPARED
            listener?.onBuffer()
            // Calls this class's start, not the base one, so the state moves to PLAYING and the
            // progress loop begins.
            if (startWhenPrepared) start()
        }
        setOnCompletionListener {
            state = STATE_COMPLETED
            progressHandler.removeCallbacks(progressRunnable)
            listener?.onPlay()
        }
        setOnErrorListener { _, what, extra ->
            Logger.debug("NetworkManager $objectNo error: $what,$extra")
            state = STATE_ERROR
            progressHandler.removeCallbacks(progressRunnable)
            listener?.onPause()
            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // does not call the completion listener; the listener hears only onPause.
            true
        }
    }

    /**
     * True in PREPARED, PLAYING, PAUSED, COMPLETED and RELEASED, so a start after completion plays
     * the media again.
     */
    private fun canControlPlayback() = state != STATE_ERROR && state != STATE_IDLE && state != STATE_PREPARING

    override fun setVideoURI(url: String?) {
        // A null or blank address is ignored, and the state stays where it was.
        if (url.isNullOrBlank()) return
        state = STATE_PREPARING
        // Hands off to VideoView's Uri overload, which begins preparing; the prepared or error
        // listener then ends PREPARING.
        setVideoURI(Uri.parse(url))
    }

    /** Plays now when prepared, else as soon as preparation ends. */
    override fun start() {
        startWhenPrepared = true
        if (canControlPlayback()) {
            super.start()
            state = STATE_PLAYING
            // Removing any pending tick first keeps a repeated start from running two loops that
            // would report twice a second.
            progressHandler.removeCallbacks(progressRunnable)
            progressHandler.post(progressRunnable)
        }
    }

    override fun pause() {
        startWhenPrepared = false
        // A pause from any other state only clears startWhenPrepared. The progress loop needs no
        // removal, since it checks the state itself.
        if (state == STATE_PLAYING) {
            super.pause()
            state = STATE_PAUSED
        }
    }

    /** Stops playback and releases the player, as VideoPlayerView.prepare() does. */
    override fun prepare() {
        // The callbacks are removed even when the player is idle, so no time report follows a
        // teardown.
        progressHandler.removeCallbacks(progressRunnable)
        if (state != STATE_IDLE) {
            stopPlayback()
            // The MediaPlayer handed over by the prepared listener is dropped, so setVolume does
            // nothing until the next preparation.
            mediaPlayer = null
            state = STATE_IDLE
        }
    }

    override fun stop() {
        prepare()
    }

    /** Releases a controllable player only; the state then reads 8. */
    override fun reset() {
        if (canControlPlayback()) {
            prepare()
            state = STATE_RELEASED
        }
    }

    /** Moves to the start. */
    override fun release() {
        seekTo(0)
    }

    /** Full teardown, as VideoPlayerView.resume(): the listener is dropped too. */
    override fun resume() {
        listener = null
        prepare()
    }

    override fun setVideoURIs(playUrlList: ArrayList<String>?) {
    }

    override fun setPlaylist(playlist: ArrayList<String>?) {
    }

    override fun setJioVastViewListener(videoListener: VideoListener?) {
        listener = videoListener
    }

    override fun getVolume(): Int? {
        return try {
            (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getStreamVolume(AudioManager.STREAM_MUSIC)
        } catch (e: Exception) {
            // Any failure while reading the stream volume reads as 0. The value is the device's
            // music stream level, not the level given to setVolume.
            0
        }
    }

    override fun setVolume(volume: Float) {
        try {
            // Sets both channels to the same gain. Before preparation mediaPlayer is null and
            // nothing happens.
            mediaPlayer?.setVolume(volume, volume)
        } catch (e: IllegalStateException) {
            Logger.debug("NetworkManager setVolume on a released player")
        }
    }

    override fun seekToProgress(progress: Long) {
        // toInt keeps only the low 32 bits of the Long, so a value beyond Int.MAX_VALUE wraps
        // before it reaches VideoView.seekTo.
        seekTo(progress.toInt())
    }

    override fun setObjectNo(objectNo: Int) {
        // Used only to tag the error log line.
        this.objectNo = objectNo
    }

    override fun setFullScreen(isFull: Boolean) {
        fullScreen = isFull
    }

    override fun getPlayerState(): Int = state

    override fun loadAd(
        title: String?, description: String?, actionText: String?, adTagUri: String?,
        triggers: Map<String, String>?, isLinear: Boolean?, ad_id: String?, errorLogFlags: ErrorLogFlags?,
        vmap_ad_tag: String?, vmap_id: String?
    ) {
    }

    /**
     * The values are -1 through 5, plus 8; reset is the only path to 8.
     */
    private companion object {
        const val STATE_ERROR = -1
        const val STATE_IDLE = 0
        const val STATE_PREPARING = 1
        const val STATE_PREPARED = 2
        const val STATE_PLAYING = 3
        const val STATE_PAUSED = 4
        const val STATE_COMPLETED = 5
        const val STATE_RELEASED = 8
    }
}
