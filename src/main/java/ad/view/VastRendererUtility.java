/*
 * Declares one callback taking a companion's tracking events and the banner sizes they apply to.
 */
package ad.view;

import ads.player.PlayerConfig;
import app.ads.core.resources.response.model.AdKeyValue;

import java.util.List;

/**
 * Fires a companion ad's tracking events for the banner sizes shown.
 */
public interface VastRendererUtility {
    void fireCompanionEvents(List<AdKeyValue> trackingEvents, List<? extends PlayerConfig.BannerSize> sizes);
}
