/*
 * Holds one AdAnalytics object, which subclasses may store and read back but not override the
 * access to.
 */
package d.e.a.base;

import app.network.request.AdAnalytics;

public abstract class BaseAdHolder {
    private AdAnalytics adObject;

    protected final void setAdObject(AdAnalytics adAnalytics) {
        this.adObject = adAnalytics;
    }

    protected final AdAnalytics getAdObject() {
        return this.adObject;
    }
}
