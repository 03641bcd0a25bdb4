/*
 * Plays one video URI on a TextureView through a MediaPlayer and reports progress and outcome to a
 * VideoListener. setVideoURI stores the Uri and calls prepareMedia, which creates or resets the
 * player, attaches the listeners built in the constructor, and runs setDataSource and prepareAsync
 * on a one-thread executor. The prepared listener then applies a pending seek and starts playback
 * if start was already asked for. mCurrentState and mTargetState hold integer states that the
 * control methods check through canControlPlayback. Handlers re-post a progress report every
 * second while playing, and check for a stalled position once buffering reaches 100 percent.
 */
package app.video

import ad.view.VastErrorLogger
import ads.player.AdUtils
import ads.player.Logger
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.widget.MediaController
import app.adcallback.VideoListener
import app.tornevan.ErrorLogFlags
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Custom TextureView for video playback that implements [VideoPlayer] and
 * [MediaController.MediaPlayerControl].
 */
class VideoPlayerView : TextureView, TextureView.SurfaceTextureListener,
    MediaController.MediaPlayerControl, VideoPlayer {
    /**
     * Set from the prepared and size-changed callbacks and read by onMeasure, together with
     * videoWidth.
     */
    private var videoHeight = 0
    private var surface: Surface? = null
    private var fullScreen = false
    var surfaceTexture1: SurfaceTexture? = null
    private var jTorneVanData: String? = null
    private var torneVanFlags: ErrorLogFlags? = null
    /**
     * Starts on the main looper, but init replaces it with a Handler on the constructing thread's
     * looper, and resume sets it to null.
     */
    private var progressHandler: Handler? = Handler(Looper.getMainLooper())
    private var hb1: String? = null
    private var hb2: String? = null
    private var hb3: String? = null
    private var adTagUrl: String? = null
    private var headers: Map<String, String>? = null
    private var hbRequestId: String? = null
    private var sessionId: String? = null
    /**
     * Last playback position in milliseconds seen by the buffering listener or bufferRunnable; 0
     * means no baseline yet.
     */
    private var mediaPlayerStuck = 0
    /**
     * True while bufferRunnable is posted, so that at most one stall check is pending at a time.
     */
    private var mediaPlayerStuckHandler = false
    /**
     * Single-thread executor that runs setDataSource and prepareAsync off the calling thread;
     * releasePlayer shuts it down.
     */
    private var es: ExecutorService? = null
    private var mUri: Uri? = null
    /**
     * Duration in milliseconds, or -1 while unknown.
     */
    private var mDuration = 0
    /**
     * States set in this class: 0 idle or reset, 1 preparation submitted, 2 prepared, 3 started, 4
     * paused, 5 completed, -1 error, and 8 after reset().
     */
    private var mCurrentState = 0
    /**
     * State the caller asked for; the prepared listener starts playback only when this is 3.
     */
    private var mTargetState = 0
    private var mediaPlayer: MediaPlayer? = null
    private var mCurrentBufferPercentage = 0
    private var vastViewListener: VideoListener? = null
    /**
     * Position in milliseconds that the prepared listener seeks to; 0 means no pending seek.
     */
    private var mSeekWhenPrepared = 0
    private var mCanPause = false
    private var mCanSeekBack = false
    private var mCanSeekForward = false
    private var videoWidth = 0
    private var videoPlayerContext: Context? = null
    /**
     * Appears only in log lines and is set through setObjectNo.
     */
    private var objectNo = 0
    var volleyEnabled: Boolean? = null

    private var mProgressRunnable: Runnable? = null
    private var mOnPreparedListener: MediaPlayer.OnPreparedListener? = null
    private var mOnCompletionListener: MediaPlayer.OnCompletionListener? = null
    private var mOnErrorListener: MediaPlayer.OnErrorListener? = null

    /**
     * Milliseconds between spotting an unchanged position at 100 percent buffering and running
     * bufferRunnable.
     */
    private val HANDLER_TIME_OUT = 3000
    /**
     * Bound to the looper of the constructing thread; it posts bufferRunnable and hands executor
     * failures back to that thread.
     */
    private val handler = Handler()

    // Runs after the stuck timeout: reports an error if the playback position still has not moved
    val bufferRunnable: Runnable = object : Runnable {
        // Clears the pending flag first so that a later buffering update can schedule a new check.
        override fun run() {
            mediaPlayerStuckHandler = false
            if (mediaPlayer != null) {
                // Counts as stuck only when the position is non-zero and equal to the baseline
                // stored when the check was scheduled: recorded 12000 and still 12000 after 3000
                // ms reports onError with false.
                if (mediaPlayerStuck != 0 && mediaPlayer!!.currentPosition != 0 && mediaPlayerStuck == mediaPlayer!!.currentPosition) {
                    if (vastViewListener != null) {
                        Logger.debug("After 3 Seconds, the video is still stuck. Going for onStartPrepare")
                        vastViewListener?.onError(false, "")
                        return
                    }
                    return
                }
                // The position moved, so it becomes the new baseline for the next comparison.
                mediaPlayerStuck = mediaPlayer!!.currentPosition
                mediaPlayerStuckHandler = false
            } else {
                Logger.debug("MediaPlayer is empty inside Runnable")
            }
        }
    }

    private var onBufferingUpdateListener: MediaPlayer.OnBufferingUpdateListener? = null
    private var onVideoSizeChangedListener: MediaPlayer.OnVideoSizeChangedListener? = null

    /**
     * Builds every player callback once, so prepareMedia can attach the same listener instances to
     * each player it creates, then registers this view as its own SurfaceTextureListener.
     */
    constructor(context: Context) : super(context) {
        this.videoPlayerContext = context
        objectNo = 1
        volleyEnabled = false
        this.mProgressRunnable = Runnable { this.updateProgress() }
        // Runs on completion of prepareAsync: records state 2 and the duration, enables the pause
        // and seek flags, and then carries out any seek or start that was asked for earlier.
        this.mOnPreparedListener = MediaPlayer.OnPreparedListener {
            mCurrentState = 2
            mDuration = it.duration
            Logger.debug("OnPreparedListener: Media Duration $mDuration")
            try {
                mCanPause = true
                mCanSeekForward = true
                // Copies the forward flag, so after preparation all three capability flags are
                // true.
                mCanSeekBack = mCanSeekForward

                if (vastViewListener != null) {
                    vastViewListener?.onBuffer()
                }
                videoWidth = it.videoWidth
                videoHeight = it.videoHeight

                // Runs now that state is 2, so seekTo applies the seek directly and clears
                // mSeekWhenPrepared.
                if (mSeekWhenPrepared != 0) {
                    seekTo(mSeekWhenPrepared)
                }
                // start was called before preparation finished, which only stored target 3; it is
                // replayed here.
                if (mTargetState == 3) {
                    var duration = it.duration
                    start()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.debug("Video Media player exception")
                // A failure is reported through VastErrorLogger only when hb1 is non-empty and
                // both the context and headers are set.
                if (hb1 != null && !TextUtils.isEmpty(hb1) && videoPlayerContext != null
                    && headers != null
                ) {
                    VastErrorLogger(videoPlayerContext, volleyEnabled)
                        .fireMediaUriTimeoutError(
                            hb1, hb2, hb3, adTagUrl, headers,
                            hbRequestId, sessionId, null
                        )
                }
            }
        }

        // Releases the current Surface wrapper, marks state and target 5 so that updateProgress
        // stops re-posting, and notifies the listener through onPlay.
        mOnCompletionListener = MediaPlayer.OnCompletionListener {
            Logger.debug("Media player ${objectNo} OnComplete listener")
            surface?.release()
            mCurrentState = 5
            mTargetState = 5
            if (vastViewListener != null) {
                vastViewListener?.onPlay()
            }
        }

        // Moves both states to -1, which blocks every control method. Returning true marks the
        // error as handled, so MediaPlayer does not go on to call the completion listener.
        mOnErrorListener = MediaPlayer.OnErrorListener { mp, what, extra ->
            Logger.debug("Error: $what,$extra")
            mCurrentState = -1
            mTargetState = -1
            if (vastViewListener != null) {
                vastViewListener?.onPause()
                return@OnErrorListener true
            }

            // The dialog is shown only when no listener is set and the view is attached to a
            // window, since windowToken is null otherwise.
            if (windowToken != null && videoPlayerContext != null) {
                val r = videoPlayerContext?.resources

                val message = "error message"
                AlertDialog.Builder(videoPlayerContext!!)
                    .setTitle("Video")
                    .setMessage(message)
                    .setPositiveButton("OK",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, whichButton: Int) {
                                if (vastViewListener != null) {
                                    vastViewListener?.onPlay()
                                }
                            }
                        })
                    .setCancelable(false)
                    .show()
            }
            return@OnErrorListener true
        }
        // Detects a stall: any change in position resets the baseline and cancels a pending check.
        // For example, updates at 5000 and then 5000 again with percent 100 schedule
        // bufferRunnable, and a later update at 5200 cancels it.
        this.onBufferingUpdateListener = MediaPlayer.OnBufferingUpdateListener { mp, percent ->
            mCurrentBufferPercentage = percent
            if (mediaPlayerStuck == 0 || mp.currentPosition == 0 ||
                mediaPlayerStuck != mp.currentPosition
            ) {
                mediaPlayerStuck = mp.currentPosition
                handler.removeCallbacks(bufferRunnable)
                mediaPlayerStuckHandler = false
            } else {
                Logger.debug("Media Player $objectNo OnBufferingUpdateListener(), Percent = $percent, Position = ${mp.currentPosition}")
                Logger.debug("Stucked Video !!!")
                // Schedules only once the buffer is full and no check is already pending.
                if (percent == 100 && !mediaPlayerStuckHandler) {
                    mediaPlayerStuckHandler = true
                    handler.postDelayed(bufferRunnable, HANDLER_TIME_OUT.toLong())
                } else {
                    Logger.debug("Handler is already initiated or buffer percent is not 100")
                }
            }
        }
        this.onVideoSizeChangedListener =
            MediaPlayer.OnVideoSizeChangedListener { mp, width, height ->
                Logger.debug("Media Player $objectNo OnVideoSizeChangedListener() $width, $height")
                videoWidth = mp.videoWidth
                videoHeight = mp.videoHeight
            }
        // init zeroes the sizes and states and replaces progressHandler before this view registers
        // for surface events.
        init(context)
        surfaceTextureListener = (this)
    }

    /**
     * Must run after the player is created and before prepareAsync, or the prepared and error
     * callbacks would go to no listener.
     */
    private fun attachListeners() {
        mediaPlayer?.setOnPreparedListener(mOnPreparedListener)
        mediaPlayer?.setOnCompletionListener(mOnCompletionListener)
        mediaPlayer?.setOnErrorListener(mOnErrorListener)
        mediaPlayer?.setOnBufferingUpdateListener(onBufferingUpdateListener)
        mediaPlayer?.setOnVideoSizeChangedListener(onVideoSizeChangedListener)
    }

    /**
     * Shuts down the executor and detaches the listener and the player callbacks before reset and
     * release, so the teardown itself triggers no callbacks into this view; states return to 0.
     */
    private fun releasePlayer() {
        Logger.debug("Inside JioInstreamMediaPlayer release")
        if (mediaPlayer != null) {
            es?.shutdown()
            es = null
            vastViewListener = null
            clearListeners()
            mediaPlayer?.reset()
            mediaPlayer?.setSurface(null)
            mediaPlayer?.release()

            mediaPlayer = null
            mCurrentState = 0
            mTargetState = 0
        }
    }

    private fun clearListeners() {
        mediaPlayer?.setOnCompletionListener(null)
        mediaPlayer?.setOnBufferingUpdateListener(null)
        mediaPlayer?.setOnPreparedListener(null)
        mediaPlayer?.setOnErrorListener(null)
        mediaPlayer?.setOnVideoSizeChangedListener(null)
    }


    /**
     * The first call creates the player; later calls reset the existing one, which returns it to
     * idle so that setDataSource is accepted again. In both cases the blocking work is queued on a
     * new executor, and state becomes 1 right after submission, before the data source is set.
     */
    private fun prepareMedia() {
        try {
            // Without a context, setDataSource cannot run, so this is reported as an error through
            // onPause.
            if (videoPlayerContext == null) {
                mCurrentState = -1
                mTargetState = -1
                vastViewListener?.onPause()
                return
            }

            Logger.debug("prepareMedia MediaPlayer =  $objectNo")
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer()
                // The duration stays unknown until the prepared listener reads it.
                mDuration = -1
                mCurrentBufferPercentage = 0
                attachListeners()
                // A texture that was ready before the player existed is handed to it now.
                if (isAvailable) onSurfaceTextureAvailable(surfaceTexture!!, width, height)
                try {

                    // setDataSource may block while opening the source, so it runs on this thread.
                    // prepareAsync returns at once, and the prepared or error listener reports the
                    // result later.
                    es = Executors.newFixedThreadPool(1)
                    es!!.submit(Runnable {
                        try {
                            mediaPlayer?.setDataSource(videoPlayerContext!!, mUri!!)
                            mediaPlayer?.prepareAsync()
                        } catch (e: Exception) {
                            // A source that fails here is reported as the player's own errors are.
                            handler.post { mOnErrorListener?.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }
                        }
                    })


                } catch (e: Exception) {
                    Logger.debug("prepareMedia error " + e.message)
                    e.printStackTrace()
                    mCurrentState = -1
                    mTargetState = -1
                    vastViewListener?.onPause()
                    return
                }

                mCurrentState = 1
                return
            }

            // Zeroing the target here drops an earlier start request, so playback on the new URI
            // waits for another start call.
            try {
                mCurrentState = 0
                mTargetState = 0
                mediaPlayer?.reset()
                es = Executors.newFixedThreadPool(1)
                es!!.submit(Runnable {
                    try {
                        mediaPlayer?.setDataSource(videoPlayerContext!!, mUri!!)
                        mediaPlayer?.prepareAsync()
                    } catch (e: Exception) {
                        handler.post { mOnErrorListener?.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }
                    }
                })
            } catch (e: Exception) {
                Logger.debug("prepareMedia error " + e.message)
                e.printStackTrace()
                mCurrentState = -1
                mTargetState = -1
                vastViewListener?.onPause()
                return
            }
            mCurrentState = 1
        } catch (e: Exception) {
            Logger.debug("prepareMedia Exception")
            e.printStackTrace()
            mCurrentState = -1
            mTargetState = -1
        }
    }


    /**
     * Reports duration and position in milliseconds to the listener, then re-posts itself after
     * 1000 ms unless the state is 0 or 5. When the player is not playing it returns without
     * re-posting, so pause ends the loop and the next start begins it again.
     */
    private fun updateProgress() {
        if (mProgressRunnable != null) {
            if (vastViewListener != null && mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    val duration = (if (mediaPlayer == null) 0 else mDuration).toLong()
                    val position = (if (mediaPlayer == null) 0 else mediaPlayer!!.currentPosition).toLong()
                    vastViewListener?.onTimeUpdate(duration, position)
                    if (progressHandler != null) {
                        progressHandler!!.removeCallbacks(mProgressRunnable!!)
                    }
                    val state = if (mediaPlayer == null) 0 else mCurrentState
                    if (state != 0 && state != 5 && progressHandler != null) {
                        progressHandler!!.postDelayed(mProgressRunnable!!, 1000L)
                        return
                    }
                    return
                }
                return
            } else {
                if (progressHandler != null) {
                    progressHandler!!.removeCallbacks(mProgressRunnable!!)
                    return
                }
                return
            }
        }
    }

    /**
     * True only when a player exists and its state is past preparation; states -1, 0 and 1 all
     * refuse control.
     */
    private fun canControlPlayback(): Boolean {
        return (mediaPlayer != null && mCurrentState != -1 && mCurrentState != 0 && mCurrentState != 1)
    }

    private fun init(context: Context) {
        videoWidth = 0
        videoHeight = 0
        mCurrentState = 0
        mTargetState = 0
        this.videoPlayerContext = context
        // Handler() takes the looper of the current thread, so the progress loop runs wherever the
        // view was constructed.
        progressHandler = Handler()
    }

    override fun isPlaying(): Boolean {
        return (canControlPlayback() && mediaPlayer != null && mediaPlayer!!.isPlaying)
    }

    /**
     * Stops playback if it is running, then tears down the player through releasePlayer; any
     * exception is logged and not rethrown.
     */
    override fun prepare() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.stop()
                }
                releasePlayer()
            }
        } catch (e: Exception) {
            Logger.warn("Error while releasing media player: ${AdUtils.getStackTraceString(e)}")
        }
    }

    /**
     * stop followed by reset leaves the player idle but not released, so a later setVideoURI takes
     * the reuse path in prepareMedia.
     */
    override fun stop() {
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.reset()
            mCurrentState = 0
            mTargetState = 0
        }
    }

    /**
     * On API 26 and above, SEEK_CLOSEST seeks to the nearest frame rather than only to a sync
     * frame. Unlike seekTo, the position is kept even after an immediate seek, so a later prepared
     * callback seeks there again.
     */
    override fun seekToProgress(pos: Long) {
        if (canControlPlayback()) {
            if (Build.VERSION.SDK_INT >= 26) {
                mediaPlayer?.seekTo(pos, MediaPlayer.SEEK_CLOSEST)
            } else {
                mediaPlayer?.seekTo(pos.toInt())
            }
        }
        mSeekWhenPrepared = pos.toInt()
    }


    override fun setFullScreen(isFullScreen: Boolean) {
        fullScreen = isFullScreen
    }

    override fun setPlaylist(videoURIs: ArrayList<String>?) {
    }

    /**
     * Clears any pending seek from the previous source and requests a redraw and layout before
     * starting preparation.
     */
    override fun setVideoURI(URI: String?) {
        mUri = Uri.parse(URI)
        mSeekWhenPrepared = 0
        invalidate()
        requestLayout()
        prepareMedia()
    }


    override fun setVideoURIs(videoURIs: ArrayList<String>?) {
    }

    /**
     * Sets the same scalar on the left and right channels; it has no effect before a player
     * exists.
     */
    override fun setVolume(vol: Float) {
        mediaPlayer?.setVolume(vol, vol)
    }

    override fun setJioVastViewListener(vlistener: VideoListener?) {
        vastViewListener = vlistener
    }

    override fun setObjectNo(objectNo: Int) {
        this.objectNo = objectNo
    }

    fun getObjectNo(): Int {
        return objectNo
    }

    /**
     * Returns the raw integer state described at mCurrentState.
     */
    override fun getPlayerState(): Int {
        return mCurrentState
    }

    override fun onTrackballEvent(ev: MotionEvent): Boolean {
        return false;
    }

    /**
     * Full teardown: releases the Surface and drops the surface listener, all player callbacks,
     * the context, headers, listener and progress handler, then releases the player. After this,
     * setVideoURI reaches the null-context branch of prepareMedia and only sets state -1.
     */
    override fun resume() {
        Logger.debug("Inside JioInstreamMediaPlayer cleanup")
        if (surface != null) {
            surface?.release()
            surface = null
            mCurrentState = 0
        }
        surfaceTextureListener = null
        surface = null
        onBufferingUpdateListener = null
        mOnPreparedListener = null
        mOnCompletionListener = null
        mOnErrorListener = null
        onVideoSizeChangedListener = null
        videoPlayerContext = null
        headers = null
        vastViewListener = null
        mProgressRunnable = null
        progressHandler = null
        releasePlayer()
    }

    /**
     * Reads the device's music stream volume in its own step units, unrelated to the scalar passed
     * to setVolume; any failure returns 0.
     */
    override fun getVolume(): Int? {
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            return currentVolume
        } catch (e: Exception) {
            return 0
        }
    }

    /**
     * Only stores the values; none of them is used until the prepared listener's failure path.
     */
    override fun loadAd(
        hb1: String?,
        hb2: String?,
        hb3: String?,
        adTagUrl: String?,
        headers: Map<String, String>?,
        volleyEnabled: Boolean?,
        jTorneVanData: String?,
        torneVanFlags: ErrorLogFlags?,
        hbRequestId: String?,
        sessionId: String?
    ) {
        this.hb1 = hb1
        this.hb2 = hb2
        this.hb3 = hb3
        this.adTagUrl = adTagUrl
        this.headers = headers
        this.volleyEnabled = volleyEnabled
        this.jTorneVanData = jTorneVanData
        this.torneVanFlags = torneVanFlags
        this.hbRequestId = hbRequestId
        this.sessionId = sessionId
    }

    /**
     * Caches the player's duration once it is positive. When control is not allowed, the cache is
     * reset to -1, so it is read again after the next preparation.
     */
    override fun getDuration(): Int {
        if (canControlPlayback()) {
            if (mDuration > 0) {
                return mDuration
            }
            if (mediaPlayer != null) {
                mDuration = mediaPlayer?.duration!!
            }
            return mDuration
        } else {
            mDuration = -1
            return -1
        }
    }

    /**
     * Returns 0 when control is not allowed or the player throws IllegalStateException.
     */
    override fun getCurrentPosition(): Int {
        if (canControlPlayback()) {
            try {
                if (mediaPlayer != null) {
                    return mediaPlayer?.currentPosition!!
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
        return 0
    }

    /**
     * When the seek can run now, the pending value is cleared to 0. Otherwise it is kept for the
     * prepared listener: seekTo(15000) in state 1 stores 15000, and preparation later seeks there.
     */
    override fun seekTo(pos: Int) {
        var pos = pos
        if (canControlPlayback()) {
            if (Build.VERSION.SDK_INT >= 26) {
                mediaPlayer?.seekTo(pos.toLong(), MediaPlayer.SEEK_CLOSEST)
            } else {
                mediaPlayer?.seekTo(pos)
            }
            pos = 0
        }
        mSeekWhenPrepared = pos
    }

    /**
     * Set to true only by the prepared listener and never set back to false in this class.
     */
    override fun canPause(): Boolean {
        return mCanPause
    }

    override fun canSeekBackward(): Boolean {
        return mCanSeekBack
    }

    override fun canSeekForward(): Boolean {
        return mCanSeekForward
    }

    override fun getAudioSessionId(): Int {
        return 0
    }

    /**
     * Before preparation, this only records target 3. Otherwise it starts the player, sets state 3
     * and calls updateProgress to begin the one-second report loop.
     */
    override fun start() {
        if (canControlPlayback()) {
            invalidate()
            requestLayout()
            mediaPlayer?.start()

            Logger.debug("default mediaplayer started")
            mCurrentState = 3
            updateProgress()
        }
        mTargetState = 3
    }

    /**
     * Pauses only a running player; the target is set to 4 either way, so a pending start is
     * cancelled.
     */
    override fun pause() {
        if (canControlPlayback() && mediaPlayer != null && mediaPlayer!!.isPlaying) {
            Logger.debug("mediaplayer pause")
            mediaPlayer?.pause()
            mCurrentState = 4
        }
        mTargetState = 4
    }

    /**
     * Uses seekTo(0): this rewinds a ready player, or clears a pending seek otherwise.
     */
    override fun release() {
        seekTo(0)
    }

    /**
     * Acts only on a controllable player; after releasePlayer, state is set to 8, but the player
     * is null, so canControlPlayback stays false.
     */
    override fun reset() {
        if (canControlPlayback()) {
            releasePlayer()
            mCurrentState = 8
            Logger.debug("Released MediaPlayer $objectNo")
        }
    }

    override fun getBufferPercentage(): Int {
        return if (mediaPlayer != null) mCurrentBufferPercentage else 0
    }


    /**
     * Chooses a size according to AdUtils.shouldFitVideo, the orientation (1 is portrait),
     * fullScreen and the video's shape.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (AdUtils.shouldFitVideo(videoPlayerContext)) {
            // Aspect fit within the default sizes: with 1080x1920 available and a 1920x1080 video,
            // 1920*1920 > 1080*1080, so height becomes 1080*1080/1920 = 607.
            var width = getDefaultSize(videoWidth, widthMeasureSpec)
            var height = getDefaultSize(videoHeight, heightMeasureSpec)
            if (videoWidth > 0 && videoHeight > 0) {
                if (videoWidth * height > width * videoHeight) {
                    height = (width * videoHeight) / videoWidth
                } else if (videoWidth * height < width * videoHeight) {
                    width = (height * videoWidth) / videoHeight
                }
            }
            setMeasuredDimension(width, height)
        } else if (videoPlayerContext?.resources != null && videoPlayerContext?.resources!!.configuration != null && videoPlayerContext?.resources!!.configuration.orientation == 1 && !fullScreen) {
            if (videoWidth >= videoHeight) {
                setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
            } else {
                setMeasuredDimension(videoWidth, videoHeight)
            }
        } else if (videoPlayerContext?.resources != null && videoPlayerContext!!.resources.configuration != null && videoPlayerContext?.resources!!.configuration.orientation == 1) {
            // Full screen in portrait uses the same aspect fit as the first branch.
            var width2 = getDefaultSize(videoWidth, widthMeasureSpec)
            var height2 = getDefaultSize(videoHeight, heightMeasureSpec)
            if (videoWidth > 0 && videoHeight > 0) {
                if (videoWidth * height2 > width2 * videoHeight) {
                    height2 = (width2 * videoHeight) / videoWidth
                } else if (videoWidth * height2 < width2 * videoHeight) {
                    width2 = (height2 * videoWidth) / videoHeight
                }
            }
            setMeasuredDimension(width2, height2)
        } else if (videoWidth >= videoHeight) {
            // A landscape or square video, outside portrait, takes the screen size that AdUtils
            // returns as two numeric strings, and is sized only when both are present.
            val dm = AdUtils.getScreenDimensions(videoPlayerContext)
            dm[0]?.let {
                Integer.parseInt(it)
                dm[1]?.let { it1 ->
                    setMeasuredDimension(
                        Integer.parseInt(it),
                        Integer.parseInt(it1)
                    )
                }
            }
        } else {
            setMeasuredDimension(videoWidth, videoHeight)
        }
    }


    /**
     * Wraps the view's current surfaceTexture property in a Surface and hands it to an existing
     * player; prepareMedia also calls this directly when the texture was ready before the player
     * was created. A failure sets both states to -1.
     */
    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        Logger.debug("Inside onSurfaceTextureAvailable")
        try {
            this.surface = Surface(surfaceTexture)

            if (mediaPlayer != null) {
                mediaPlayer?.setSurface(this.surface)
                this.surface?.release()

            }
        } catch (e: Exception) {
            e.printStackTrace()
            mCurrentState = -1
            mTargetState = -1
        }

    }

    /**
     * Replaces the stored Surface wrapper for the resized texture; the player is not given the new
     * wrapper here.
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        this.surface?.release()
        this.surface = Surface(surface)
        Logger.debug("onSurfaceTextureSizeChanged && hashcode = ${surface.hashCode()}")

    }

    /**
     * Detaches the player from the surface. Returning false tells TextureView not to release the
     * SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        Logger.debug("Inside onSurfaceTextureDestroyed")
        if (surface != null) {
            this.surface?.release()
        }
        if (mediaPlayer != null) {
            mediaPlayer?.setSurface(null)
        }
        return false
    }

    /**
     * Runs on every new frame and replaces the stored Surface wrapper each time.
     */
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        this.surface?.release()
        this.surface = Surface(surface)
    }
}
