/*
 * Mutable pair of two strings with plain accessors; nothing links the two values, and both read
 * null until set.
 */
package app.ads.core.resources.response.model;

public final class AdTextPair {

    private String first;

    private String second;

    public final String getFirst() {
        return this.first;
    }

    public final String getSecond() {
        return this.second;
    }

    public final void setFirst(String str) {
        this.first = str;
    }

    public final void setSecond(String str) {
        this.second = str;
    }
}
