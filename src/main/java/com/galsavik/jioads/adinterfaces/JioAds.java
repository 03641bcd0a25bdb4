/*
 * Holds SDK-wide state in one lazily created instance: the application context, the log level, the
 * fixed environment and a map of app-wide request metadata. setContext also starts the advertising
 * id and subscriber id fetch, so it should run before ads are requested. Each metadata getter
 * reads the map under a short request-parameter key and returns null until setGlobalMetaData
 * supplies a map holding that key. The two enum getters turn the stored text back into a constant
 * by exact match.
 */
package com.galsavik.jioads.adinterfaces;

import android.content.Context;

/**
 * The SDK's shared settings: the application context, the log level and the environment.
 */
public class JioAds {

    public enum LogLevel {
        NONE, HIGH, DEBUG
    }

    public enum AdMediaType {
        ALL, IMAGE, VIDEO, AUDIO
    }

    public enum Environment {
        PROD
    }

    /**
     * Lazy holder: the synchronized getter makes sure concurrent first calls still create only one
     * JioAds.
     */
    public static final class Companion {
        private JioAds instance;

        public synchronized JioAds getInstance() {
            if (instance == null) {
                instance = new JioAds();
            }
            return instance;
        }
    }

    public static final Companion Companion = new Companion();

    private Context context;
    /**
     * Logging starts silent until the app calls setLogLevel.
     */
    private LogLevel logLevel = LogLevel.NONE;
    /**
     * Final and set to the only constant, so getEnvironment always returns PROD.
     */
    private final Environment environment = Environment.PROD;
    /**
     * Null until setGlobalMetaData is called, and every lookup treats null as "no value".
     */
    private java.util.Map<String, String> globalMetaData;

    public static JioAds getInstance() {
        return Companion.getInstance();
    }

    /**
     * Keeps the application context, so an activity passed in is not held, and starts the
     * device's advertising id and subscriber id fetch: from the set-top box's content provider on
     * a set-top box, else the phone's.
     */
    public void setContext(Context context) {
        // A null argument is ignored, so an earlier context and fetch stay in place.
        if (context != null) {
            this.context = context.getApplicationContext();
            ad.view.UidFetchController fetcher = ad.view.UidFetchController.UidStore.getOrCreateInstance(true);
            if (ads.player.AdUtils.isSetTopBox(this.context)) {
                fetcher.startStbFetch(this.context);
            } else {
                fetcher.startPhoneFetch(this.context);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /** Nothing turns the UID service off, so the UID step always runs. */
    public boolean isUidServiceDisabled() {
        return false;
    }

    /** The app-wide metadata sent with every ad request, keyed by request parameter. */
    public java.util.Map<String, String> getGlobalMetaData() {
        return globalMetaData;
    }

    public void setGlobalMetaData(java.util.Map<String, String> globalMetaData) {
        // The map is kept by reference, not copied, so later changes the caller makes to it show
        // up in every getter.
        this.globalMetaData = globalMetaData;
    }

    /**
     * Returns null both when no map is set and when the key is absent, so callers cannot tell the
     * two apart.
     */
    private String global(String key) {
        return globalMetaData == null ? null : globalMetaData.get(key);
    }

    // The app-wide value of each request parameter that an ad view may also set for itself.

    public String getChannelID() {
        return global("chid");
    }

    public String getChannelName() {
        return global("chnm");
    }

    public String getShowName() {
        return global("shnm");
    }

    public String getPageCategory() {
        return global("pcat");
    }

    public String getSectionCategory() {
        return global("scat");
    }

    public String getLanguageOfArticle() {
        return global("loa");
    }

    public String getLanguage() {
        return global("lang");
    }

    public String getContentID() {
        return global("ctid");
    }

    public String getContentType() {
        return global("ctype");
    }

    public String getVendor() {
        return global("vnm");
    }

    public String getActor() {
        return global("act");
    }

    public String getObjects() {
        return global("obj");
    }

    public String getAppVersion() {
        return global("avr");
    }

    public String getGenre() {
        return global("gnr");
    }

    public String getState() {
        return global("st");
    }

    public String getCity() {
        return global("ci");
    }

    public String getAge() {
        return global("ag");
    }

    public String getCountry() {
        return global("co");
    }

    public String getPincode() {
        return global("pc");
    }

    public String getKeywords() {
        return global("kwrds");
    }

    public String getPlacementName() {
        return global("pln");
    }

    public AdInterfaceHost.KidsProtected getIsKidsProtected() {
        // The stored text must equal a constant's getValue exactly, case included. Any other text,
        // or no entry, gives null.
        String value = global("iskp");
        for (AdInterfaceHost.KidsProtected kidsProtected : AdInterfaceHost.KidsProtected.values()) {
            if (kidsProtected.getValue().equals(value)) {
                return kidsProtected;
            }
        }
        return null;
    }

    public ads.player.PlayerConfig.Gender getGender() {
        // Matched against each constant's label with the same exact, case-sensitive rule; an
        // unmatched or absent value gives null.
        String value = global("gn");
        for (ads.player.PlayerConfig.Gender gender : ads.player.PlayerConfig.Gender.values()) {
            if (gender.getLabel().equals(value)) {
                return gender;
            }
        }
        return null;
    }
}
