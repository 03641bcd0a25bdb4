package app.adcallback

/**
 * The per-ad state and player control that the ad view's host creates for one ad spot.
 */
interface AdController
