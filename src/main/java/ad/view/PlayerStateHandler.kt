/*
 * Callback receiving whether the ad player finished the ad.
 */
package ad.view

/**
 * Told when the ad's player state changes (completed or not).
 */
interface PlayerStateHandler {
    fun onPlayerStateChanged(completed: Boolean)
}
