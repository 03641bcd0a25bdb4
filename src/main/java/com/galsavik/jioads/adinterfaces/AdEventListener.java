/*
 * Callback contract with success and failure notifications that carry no arguments.
 */
package com.galsavik.jioads.adinterfaces;

public abstract interface AdEventListener {
    void onSuccess();
    void onFailure();
}
