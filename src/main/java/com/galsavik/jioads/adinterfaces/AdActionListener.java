/*
 * Callback contract that reports an action's completion, or its failure with a code and message.
 */
package com.galsavik.jioads.adinterfaces;

public abstract interface AdActionListener {
    void onComplete();
    void onError(String code, String message);
}
