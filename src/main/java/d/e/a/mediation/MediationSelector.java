/*
 * Picks a mediation partner adapter class from the "type" field of a JSON config and the ad view's
 * type, and copies selected config fields into a parameter map. It then creates the adapter by
 * reflection and forwards load, show and impression calls to it. loadAd must run first, because it
 * sets the class, instance and listener that showAd and notifyImpression depend on. Without them,
 * those two methods do nothing. Every failure is reported to the listener as event "100" with a
 * message rather than thrown.
 */
package d.e.a.mediation;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.galsavik.jioads.adinterfaces.AdInterfaceHost;

import app.ads.core.common.base.AdEventListener;
import ads.player.AdUtils;
import ads.player.Logger;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class MediationSelector {
    private Object adInstance;
    private Class<?> adClass;
    private Context context;
    private AdInterfaceHost adView;
    /**
     * Caller-supplied ad settings: the "adview" entry supplies the ad view, and the whole map is
     * passed unchanged to the adapter's loadAd.
     */
    private final Map<String, Object> adData;
    private Map<String, ? extends Object> mediationParams;
    private JSONObject mediationJson;
    private String mediationClassName;
    /**
     * Stored only by loadAd when a config is present; showAd and notifyImpression report failures
     * through it.
     */
    private AdEventListener listener;
    /**
     * Config fields chosen for the adapter; it is not assigned when the config is null or building
     * the map throws, which skips adapter creation.
     */
    private Map<String, ? extends Object> extraParams;

    public MediationSelector(Context context, Map<String, ? extends Object> adData, JSONObject mediationJson) {
        this.context = context;
        // The cast does not copy the map, so later changes the caller makes to it are seen here.
        this.adData = (Map<String, Object>) adData;
        this.mediationJson = mediationJson;
    }

    public final void loadAd(AdEventListener listener) {
        Map<String, Object> map;

        if (this.mediationJson != null) {
            this.listener = listener;
            map = new HashMap<>();
            this.mediationParams = new HashMap<>();
            try {
                String key;
                if (this.adData != null && this.adData.containsKey("adview")) {
                    this.adView = (AdInterfaceHost) this.adData.get("adview");
                }
                JSONObject jSOBJ = this.mediationJson;
                // optString gives an empty string when "type" is missing, so no class is chosen
                // and mediationClassName is left unchanged.
                key = jSOBJ.optString("type");
                if (!TextUtils.isEmpty(key)) {
                    if (this.adView != null) {
                        // Pick the partner adapter class from the ad view's type and the configured media type
                        if (this.adView.getAdType() == AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL) {
                            // Interstitial views always get the interstitial adapter; the type is
                            // only lowercased so the field filter below matches, e.g. "NATIVE"
                            // becomes "native", while "Video" keeps its case and so matches
                            // neither filter, leaving the map empty.
                            this.mediationClassName = "com.galsavik.jioads.mediation.partners.GooglePlayServicesInterstitial";
                            if (key.equalsIgnoreCase("native")) {
                                key = "native";
                            } else if (key.equalsIgnoreCase("display")) {
                                key = "display";
                            }
                        } else if (key.equalsIgnoreCase("native")) {
                            this.mediationClassName = "com.galsavik.jioads.mediation.partners.GooglePlayServicesNative";
                            key = "native";
                        } else if (key.equalsIgnoreCase("display")) {
                            this.mediationClassName = "com.galsavik.jioads.mediation.partners.GooglePlayServicesBanner";
                            key = "display";
                        } else if (key.equalsIgnoreCase("video")) {
                            this.mediationClassName = "com.galsavik.jioads.mediation.partners.GoogleIMA";
                            key = "video";
                        }
                    }
                }
                Logger.Companion.log(new StringBuilder().append("Mediation class name: ").append(this.mediationClassName).toString());
                if (this.mediationJson != null) {
                    JSONObject jSONObject = this.mediationJson;
                    // Each config key is tested against the normalised type, and the "type" key
                    // itself is never copied. Example: type "Display" on a banner view with keys
                    // adunitid and appid selects the banner adapter and a map holding both ids.
                    for (Iterator mediationKeys = jSONObject.keys(); mediationKeys.hasNext(); ) {
                        String param = mediationKeys.next().toString();
                        if (key.equals("native") || key.equals("display") || key.equals("video")) {
                            if (param.equals("adunitid") || param.equals("appid") || param.equals("refreshtoken")) {
                                // Instream video views skip this branch, so for them only
                                // adtagcode and refreshtoken are copied by the video check below.
                                if (this.adView.getAdType() != AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO) {
                                    Logger.Companion.log(new StringBuilder().append("adding param in case of native/display/video : ").append(param).toString());
                                    JSONObject obj = this.mediationJson;
                                    Object paramValue = obj.get(param);
                                    map.put(param, paramValue);
                                    // Skips the video check for this key; for refreshtoken it
                                    // would otherwise be stored again with the same value.
                                    continue;
                                }
                            }
                        }
                        if (key.equals("video")) {
                            if (param.equals("adtagcode") || param.equals("refreshtoken")) {
                                JSONObject obj = this.mediationJson;
                                Object paramValue = obj.get(param);
                                map.put(param, paramValue);
                                Logger.Companion.log(new StringBuilder().append("adding param in case of video: ").append(param).toString());
                            }
                        }
                    }
                }
                // Assigned only after every key is processed, so an exception mid-loop leaves the
                // earlier value in place (null on a first call) and the reflection steps can be
                // skipped.
                this.extraParams = map;
            } catch (Exception e) {
                if (listener != null) {
                    try {
                        // The exception message is appended directly, with no separator.
                        listener.onEvent("100", new StringBuilder().append("JioMediationSelector json Exception").append(e.getMessage()).toString());
                    } catch (Exception ex) {
                        Logger.Companion.logError(new StringBuilder().append("Error in loadAd() of MediationSelector class: ").append(AdUtils.getStackTraceString(ex)).toString());
                    }
                }
            }
        }
        if (this.extraParams != null) {
            try {
                // A null class name makes Class.forName throw, which is reported the same way as
                // an unknown class; newInstance also needs an accessible no-argument constructor.
                this.adClass = Class.forName(this.mediationClassName);
                this.adInstance = this.adClass.newInstance();
            } catch (Exception e) {
                if (listener != null) {
                    listener.onEvent("100", "Mediation class not found");
                }
            }
        }
        if (this.adInstance != null) {
            if (this.adClass != null) {
                // The partner adapter is called through reflection
                Class[] declaredParams = new Class[]{Context.class, AdEventListener.class, Map.class, Map.class};
                try {
                    // getDeclaredMethod only finds a method declared on the adapter class itself
                    // with exactly these four parameter types; inherited methods are not matched.
                    Method adAPI = this.adClass.getDeclaredMethod("loadAd", Arrays.copyOf(declaredParams, 4));
                    adAPI.invoke(this.adInstance, this.context, listener, this.adData, this.extraParams);
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onEvent("100", "Mediation loadAd API not found");
                    }
                }
            }
        }
    }

    public final void showAd() {
        // Does nothing until loadAd has created an adapter instance.
        if (this.adClass != null) {
            if (this.adInstance != null) {
                Class[] declaredParams = new Class[0];
                try {
                    // Looks up a no-argument showAd declared directly on the adapter class.
                    Method adAPI = this.adClass.getDeclaredMethod("showAd", Arrays.copyOf(declaredParams, 0));
                    adAPI.invoke(this.adInstance);
                } catch (Exception e) {
                    // Uses the listener stored by loadAd, so failures go unreported if loadAd ran
                    // with a null config.
                    if (this.listener != null) {
                        AdEventListener adEventListener = this.listener;
                        adEventListener.onEvent("100", "Mediation showAd API not found");
                    }
                }
            }
        }
    }

    /**
     * Forwards the container, the view passed as OmidView and the list to the adapter's
     * handleImpression, passing the arguments through unchanged, nulls included.
     */
    public final void notifyImpression(ViewGroup viewContainer, View OmidView, List<? extends View> list) {
        if (this.adInstance != null) {
            if (this.adClass != null) {
                Class[] Params = new Class[]{ViewGroup.class, View.class, List.class};
                try {
                    Method AdAPI = this.adClass.getDeclaredMethod("handleImpression", Arrays.copyOf(Params, 3));
                    AdAPI.invoke(this.adInstance, viewContainer, OmidView, list);
                } catch (Exception e) {
                    if (this.listener != null) {
                        AdEventListener adEventListener = this.listener;
                        adEventListener.onEvent("100", "Mediation handleImpression API not found");
                    }
                }
            }
        }
    }
}
