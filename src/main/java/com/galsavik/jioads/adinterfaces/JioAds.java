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
    private LogLevel logLevel = LogLevel.NONE;
    private final Environment environment = Environment.PROD;

    public static JioAds getInstance() {
        return Companion.getInstance();
    }

    /** Keeps the application context, so an activity passed in is not held. */
    public void setContext(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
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
}
