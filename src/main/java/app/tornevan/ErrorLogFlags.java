package app.tornevan;

/**
 * Four independent switches read by TorneVanReporter. When all are false nothing is sent, and
 * logAll overrides each per-severity switch.
 */
public final class ErrorLogFlags {
    private boolean logAll;
    private boolean logHigh;
    private boolean logLow;
    private boolean logMed;

    public final void setLogAll(boolean z) {
        this.logAll = z;
    }

    public final boolean isLogAll() {
        return this.logAll;
    }

    public final void setLogHigh(boolean z) {
        this.logHigh = z;
    }

    public final boolean isLogHigh() {
        return this.logHigh;
    }

    public final void setLogLow(boolean z) {
        this.logLow = z;
    }

    public final boolean isLogLow() {
        return this.logLow;
    }

    public final void setLogMed(boolean z) {
        this.logMed = z;
    }

    public final boolean isLogMed() {
        return this.logMed;
    }
}
