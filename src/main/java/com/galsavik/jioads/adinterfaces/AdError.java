/*
 * Pairs each kind of ad failure with a fixed string code and a default text, and wraps one kind in
 * an AdError whose text starts as that default but can be replaced. Instances come only from
 * create, so the type is always set and never changes; only the message can change.
 */
package com.galsavik.jioads.adinterfaces;

/**
 * An ad failure reported to the app's listener: its type gives the code and the default message;
 * the message may be replaced by a more specific one.
 */
public class AdError {

    /**
     * The codes are strings from "1000" to "1031" in declaration order, so a caller comparing
     * codes compares text, not numbers.
     */
    public enum AdErrorType {
        ERROR_UNKNOWN("1000", "Unknown error"),
        ERROR_NOFILL("1001", "No fill"),
        ERROR_NETWORK_ERROR("1002", "Network error"),
        ERROR_TIMEOUT("1003", "Request timed out"),
        ERROR_PARSING("1004", "Error while parsing the ad response"),
        ERROR_MANDATORY_PARAM_MISSING("1005", "Mandatory parameter missing"),
        ERROR_REQUEST_BLOCKED("1006", "Ad request blocked"),
        ERROR_RENDITION_ERROR("1007", "Error while rendering the ad"),
        ERROR_PLAYER_PREPARATION_FAILED("1008", "Player preparation failed"),
        ERROR_ADPOD_TIMEOUT("1009", "Ad pod timed out"),
        ERROR_MISMATCH_AD_TYPE("1010", "Ad type does not match the ad spot"),
        ERROR_AD_SPOT_DOES_NOT_EXIST("1011", "Ad spot does not exist"),
        ERROR_ADSPOT_NOT_LINKED("1012", "Ad spot is not linked"),
        ERROR_UA_INVALID("1013", "Invalid user agent"),
        ERROR_OS_INVALID("1014", "Invalid operating system"),
        ERROR_INVALID_RESTRICTED_ORIGIN_REQUEST("1015", "Request from a restricted origin"),
        ERROR_RESTRICTED_API("1016", "Restricted API"),
        ERROR_FETCHING_UID("1017", "Error while fetching the UID"),
        ERROR_FETCHING_ADVID("1018", "Error while fetching the advertising id"),
        ERROR_FETCHING_ADVID_OR_UID("1019", "Error while fetching the advertising id or the UID"),
        ERROR_MINUTE_IMPRESSION_LIMIT_REACHED("1020", "Impression limit for the minute reached"),
        ERROR_HOUR_IMPRESSION_LIMIT_REACHED("1021", "Impression limit for the hour reached"),
        ERROR_DAILY_IMPRESSION_LIMIT_REACHED("1022", "Impression limit for the day reached"),
        ERROR_LIFETIME_IMPRESSION_LIMIT_REACHED("1023", "Lifetime impression limit reached"),
        ERROR_MINUTE_CLICK_LIMIT_REACHED("1024", "Click limit for the minute reached"),
        ERROR_HOUR_CLICK_LIMIT_REACHED("1025", "Click limit for the hour reached"),
        ERROR_DAILY_CLICK_LIMIT_REACHED("1026", "Click limit for the day reached"),
        ERROR_LIFETIME_CLICK_LIMIT_REACHED("1027", "Lifetime click limit reached"),
        ERROR_MINUTE_VIEW_LIMIT_REACHED("1028", "View limit for the minute reached"),
        ERROR_HOUR_VIEW_LIMIT_REACHED("1029", "View limit for the hour reached"),
        ERROR_DAILY_VIEW_LIMIT_REACHED("1030", "View limit for the day reached"),
        ERROR_LIFETIME_VIEW_LIMIT_REACHED("1031", "Lifetime view limit reached");

        private final String code;
        private final String message;

        AdErrorType(String code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    private final AdErrorType errorType;
    private String message;

    /**
     * Copies the type's default text: create(ERROR_NOFILL) starts with code "1001" and message "No
     * fill".
     */
    private AdError(AdErrorType errorType) {
        this.errorType = errorType;
        this.message = errorType.getMessage();
    }

    /**
     * The only way to build an AdError. Each call returns a new instance, so setMessage on one
     * never affects another or the enum's default text.
     */
    public static AdError create(AdErrorType errorType) {
        return new AdError(errorType);
    }

    public AdErrorType getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Replaces only this instance's text, and the code stays the type's. Passing null here makes
     * getMessage return null.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /** The error code. */
    public String getErrorCode() {
        // Always the type's code; a message set through setMessage does not change it.
        return errorType.getCode();
    }

    /** The error type's name. */
    public String getErrorTypeName() {
        // The constant name, such as "ERROR_TIMEOUT", not the message text.
        return errorType.name();
    }
}
