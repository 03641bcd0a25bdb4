/*
 * Writes each tracker event string to the info log through Logger, one call per event.
 */
package ads.player

import android.content.Context

/**
 * The trail of tracker events (one line per impression or click tracker fired), written to the
 * SDK log.
 */
object EventTracker {
    @JvmStatic
    fun trackEvent(context: Context?, event: String) {
        Logger.info(event)
    }
}
