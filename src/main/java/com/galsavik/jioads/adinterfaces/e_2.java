package com.galsavik.jioads.adinterfaces;

/**
 * The app's ad listener. Every callback is a no-op until overridden: k prepared, n rendered,
 * e failed, g media end, c closed (completed, rewarded), m refreshed; the others are only logged.
 */
public abstract class e_2 {
    public void b(AdInterfaceHost adHost) {
    }

    public void c(AdInterfaceHost adHost, boolean isVideoCompleted, boolean isEligibleForReward) {
    }

    public void e(AdInterfaceHost adHost, AdError error) {
    }

    public void f(AdInterfaceHost adHost) {
    }

    public void g(AdInterfaceHost adHost) {
    }

    public void h(AdInterfaceHost adHost) {
    }

    public void j(AdInterfaceHost adHost) {
    }

    public void k(AdInterfaceHost adHost) {
    }

    public void l(AdInterfaceHost adHost) {
    }

    public void m(AdInterfaceHost adHost) {
    }

    public void n(AdInterfaceHost adHost) {
    }

    public void o(AdInterfaceHost adHost) {
    }
}
