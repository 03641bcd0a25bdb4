/*
 * Both callbacks take a single argument and have no default, so every implementer supplies both.
 */
package app.adcallback;

import com.galsavik.jioads.adinterfaces.AdError;

/**
 * The UID and targeting steps report through this: onAdLoaded carries the error of a failed step,
 * onAdFailed the value the step obtained.
 */
public interface AdEventListener {
    void onAdLoaded(AdError adError);

    void onAdFailed(Object response);
}
