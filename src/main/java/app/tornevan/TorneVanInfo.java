/*
 * Serializable holder for one error report: app, device and OS details, error code, title, stack
 * trace, timestamp, URL, source and a severity level. TorneVanReporter reads the severity to
 * decide whether to send, and passes the whole object to AdUtils.getErrorPayload to build the
 * request data. Every field starts null, and all but details can be set through a setter.
 */
package app.tornevan;

import java.io.Serializable;

/**
 * All fields are Strings or the nested enum, so the object serializes in its default form.
 */
public final class TorneVanInfo implements Serializable {
    private String appVersion;
    private String deviceId;
    /**
     * Only a getter exists, so within this class details is never assigned and reads as null.
     */
    private String details;
    private String errorCode;
    private String extra;
    private String osVersion;
    private String packageId;
    private Severity severity;
    private String source;
    private String stackTrace;
    private String timestamp;
    private String title;
    private String url;

    /**
     * Each level is matched to its own switch in ErrorLogFlags, and logAll lets any level through.
     */
    public enum Severity {
        HIGH,
        MED,
        LOW
    }

    public final String getStackTrace() {
        return this.stackTrace;
    }

    public final void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public final void setStackTrace(String str) {
        this.stackTrace = str;
    }

    public final String getPackageId() {
        return this.packageId;
    }

    public final void setPackageId(String str) {
        this.packageId = str;
    }

    public final String getSource() {
        return this.source;
    }

    public final void setSource(String str) {
        this.source = str;
    }

    public final String getAppVersion() {
        return this.appVersion;
    }

    public final void setAppVersion(String str) {
        this.appVersion = str;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String str) {
        this.url = str;
    }

    public final String getOsVersion() {
        return this.osVersion;
    }

    public final void setOsVersion(String str) {
        this.osVersion = str;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }

    public final void setErrorCode(String str) {
        this.errorCode = str;
    }

    public final String getDetails() {
        return this.details;
    }

    public final void setExtra(String str) {
        this.extra = str;
    }

    public final String getExtra() {
        return this.extra;
    }

    public final void setTimestamp(String str) {
        this.timestamp = str;
    }

    public final String getTimestamp() {
        return this.timestamp;
    }

    public final void setTitle(String str) {
        this.title = str;
    }

    /**
     * TorneVanReporter reads this to decide whether to send the report; a null value passes every
     * per-severity check.
     */
    public final Severity getSeverity() {
        return this.severity;
    }

    public final void setDeviceId(String str) {
        this.deviceId = str;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }
}
