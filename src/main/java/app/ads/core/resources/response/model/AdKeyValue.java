/*
 * Mutable name and value string pair, used for creative extensions and response trackers; both
 * read null until set.
 */
package app.ads.core.resources.response.model;

public final class AdKeyValue {

    private String name;

    private String value;

    public final String getName() {
        return this.name;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setName(String str) {
        this.name = str;
    }

    public final void setValue(String str) {
        this.value = str;
    }
}
