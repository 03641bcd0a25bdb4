/*
 * A single-method callback, so a lambda can implement it.
 */
package app.adcallback;

/**
 * Receives the result of a step of the ad's processing: the parsed VAST model (or null for no
 * ad), the native JSON text, the HTML payload or the mediation list.
 */
public interface ResultListener {
    void onResult(Object result);
}
