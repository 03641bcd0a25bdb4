/*
 * A named group in an ad response: a list of creatives, the AdResponseDetails config that goes
 * with them, a category and a URL, all plain references set and read as given.
 */
package app.ads.core.resources.response.model;

import java.util.List;

public final class AdSection {

    private List<AdCreative> creatives;


    /**
     * Same type used for the inline and wrapper details in AdRequestParams.
     */
    private AdResponseDetails config;

    private String name;
    private String category;
    private String url;

    public final List<AdCreative> getCreatives() {
        return this.creatives;
    }

    public final AdResponseDetails getConfig() {
        return this.config;
    }

    public final void setCategory(String str) {
        this.category = str;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String str) {
        this.url = str;
    }

    public final void setConfig(AdResponseDetails adResponseDetails) {
        this.config = adResponseDetails;
    }

    public final void setName(String str) {
        this.name = str;
    }

    public final void setCreatives(List<AdCreative> list) {
        this.creatives = list;
    }
}
