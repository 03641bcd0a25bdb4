/*
 * Bundles an Android context, a host view, ad request parameters and an AdController listener, all
 * fixed at construction, with a string-to-boolean flag map that starts empty.
 */
package com.galsavik.jioads.adinterfaces;

import android.content.Context;

import java.util.HashMap;

import app.adcallback.AdController;
import app.ads.core.resources.response.model.AdRequestParams;

public final class AdViewHolder {

    private final Context context;
    private final AdInterfaceHost jioAdView;
    private final AdController listener;
    /**
     * Unlike the other fields it is not final; the constructor creates a fresh, empty map for each
     * holder.
     */
    private HashMap<String,Boolean> flags;
    private final AdRequestParams jioAd;

    public AdViewHolder(Context mContext, AdInterfaceHost mJioAdView, AdRequestParams mJioAd, AdController mJioAdViewListener) {
        this.context = mContext;
        this.jioAdView = mJioAdView;
        this.jioAd = mJioAd;
        this.listener = mJioAdViewListener;

        this.flags = new HashMap<String,Boolean>();
    }
}
