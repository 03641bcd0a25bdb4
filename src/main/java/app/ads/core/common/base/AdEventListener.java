/*
 * Callback contract through which an event is reported as two strings.
 */
package app.ads.core.common.base;

public interface AdEventListener {
    void onEvent(String mobileAdError, String string);
}
