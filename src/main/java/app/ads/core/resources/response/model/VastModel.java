package app.ads.core.resources.response.model;

import java.util.List;

/**
 * A parsed VAST answer: one entry per ad (inline or wrapper).
 */
public class VastModel {
    private List<AdRequestParams> adRequests;

    public final List<AdRequestParams> getAdRequests() {
        return adRequests;
    }
}
