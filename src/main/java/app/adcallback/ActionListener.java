/*
 * A single no-argument callback, so a lambda or method reference can implement it.
 */
package app.adcallback;

/**
 * Told when a waited-for step (such as the UID fetch timer) is over.
 */
public interface ActionListener {
    void onAction();
}
