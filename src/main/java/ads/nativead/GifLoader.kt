/*
 * Decodes GIF bytes and draws them as an animation inside its own ImageView. From API 28 the bytes
 * become a decoded drawable that play() starts. Before API 28 a Movie is measured and drawn frame
 * by frame in onDraw, where playing and movieStart, both set by play(), choose the frame shown.
 */
package ads.nativead

import android.content.Context
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.os.Build
import android.os.SystemClock
import android.widget.ImageView
import ads.player.Logger
import java.nio.ByteBuffer

/**
 * A view that plays a GIF: through ImageDecoder's animated drawable from API 28, through
 * android.graphics.Movie before. load() gives the view to add to a container; setGifBytes and
 * then play() start the animation. Bytes that do not decode leave the view empty.
 */
@Suppress("DEPRECATION")
class GifLoader(context: Context) : ImageView(context) {
    private var movie: Movie? = null
    private var movieStart = 0L
    private var playing = false

    init {
        adjustViewBounds = true
    }

    fun load(): GifLoader = this

    fun setGifBytes(bytes: ByteArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // For a GIF, decodeDrawable gives an Animatable drawable, which play() starts.
                setImageDrawable(ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes))))
            } catch (e: Exception) {
                Logger.warn("GIF could not be decoded: " + e.message)
            }
        } else {
            // decodeByteArray returns null for bytes it cannot read, and then measuring and
            // drawing fall back to ImageView.
            movie = Movie.decodeByteArray(bytes, 0, bytes.size)
            // Movie draws only on a software canvas.
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            requestLayout()
        }
    }

    fun play() {
        playing = true
        // Zero makes the next onDraw take its own time as the start, so playback restarts from the
        // first frame.
        movieStart = 0L
        (drawable as? Animatable)?.start()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val gif = movie
        if (gif == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        setMeasuredDimension(resolveSize(gif.width(), widthMeasureSpec), resolveSize(gif.height(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val gif = movie
        if (gif == null || gif.width() <= 0 || gif.height() <= 0) {
            super.onDraw(canvas)
            return
        }
        val now = SystemClock.uptimeMillis()
        if (movieStart == 0L) movieStart = now
        // A duration of 0 is replaced by 1000 so the modulo never divides by zero; 2500 ms after
        // the start, a 1000 ms GIF shows its frame at 500 ms.
        val duration = if (gif.duration() > 0) gif.duration() else 1000
        gif.setTime(if (playing) ((now - movieStart) % duration).toInt() else 0)
        canvas.save()
        // Stretches the frame to the view's width and height separately.
        canvas.scale(width.toFloat() / gif.width(), height.toFloat() / gif.height())
        gif.draw(canvas, 0f, 0f)
        canvas.restore()
        // Requests the next frame only while playing; otherwise frame 0 stays on screen.
        if (playing) postInvalidateOnAnimation()
    }
}
