/*
 * Carries the inputs for building one ad request: context, ad spot id, metadata maps and keys to
 * remove, previous orientation, refresh flag, package name, advertising and subscriber ids,
 * timeout, local store, transport choice, ad type callback, banner sizes, ad count, system-app
 * flag and custom size. Those arrive through the constructor; start time, locale, session id, page
 * URL, device id and refresh interval are set afterwards. equals, hashCode and toString use only
 * the constructor-supplied fields, so two models differing only in later-set values compare equal
 * and hash alike.
 */
package app.network.request;

import android.content.Context;

import ads.player.PlayerConfig;

import com.galsavik.jioads.adinterfaces.AdInterfaceHost;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class AdRequestModel {
    private Context context;
    private String adspotId;
    /**
     * final fixes only the reference; the map is the caller's own object and its entries can still
     * change.
     */
    private final HashMap<String, String> predefinedMetadata;
    /**
     * Kept as the caller's array, not a copy.
     */
    private String[] removeMetaKeys;
    private PlayerConfig.Orientation prevOrientation;
    /**
     * Boxed, so it can be null; isRefreshRequest returns it unchanged, and unboxing a null throws
     * NullPointerException.
     */
    private Boolean refreshRequest;
    private String packageName;
    private final List<PlayerConfig.BannerSize> dynamicSizes;
    private final int adCount;
    private final Boolean setAsSystemApp;
    private final String customAdSize;
    /**
     * Boxed timeout; null passes through getRequestTimeOut unchanged.
     */
    private Integer requestTimeOut;
    private Boolean shouldUseVolley;
    private AdInterfaceHost.AdInterfaceCallback adType;
    private Map<String, String> metaData;
    private Long lastRequestTime;
    /**
     * Primitive long, so it reads 0 until setStartTime is called.
     */
    private long startTime;
    private String localStore;
    private String locale;
    private String sessionId;
    /**
     * Boxed; null until setRefreshInterval is called.
     */
    private Integer refreshInterval;
    private String advId;
    private String subscriberId;
    private String deviceId;
    private String pageUrl;
    /**
     * Stores each argument as given, with no null checks or copies; the setter-only fields keep
     * their defaults (null, or 0 for startTime) until set.
     */
    public AdRequestModel(Context context,
                          String adspotId,
                          HashMap<String, String> predefinedMetadata,
                          String[] removeMetaKeys,
                          PlayerConfig.Orientation prevOrientation,
                          Boolean isRefreshRequest,
                          String packageName,
                          Map<String, String> mMetaData,
                          String advId,
                          String subscriberId,
                          Integer requestTimeOut,
                          String localStore,
                          Boolean shouldUseVolley,
                          AdInterfaceHost.AdInterfaceCallback adType,
                          List<? extends PlayerConfig.BannerSize> dynamicSizes,
                          int adCount,
                          Boolean isSetAsSystemApp,
                          String customAdSize
                          ) {
        this.context = context;
        this.adspotId = adspotId;
        this.predefinedMetadata = predefinedMetadata;
        this.removeMetaKeys = removeMetaKeys;
        this.prevOrientation = prevOrientation;
        this.refreshRequest = isRefreshRequest;
        this.packageName = packageName;
        this.metaData = mMetaData;
        this.advId = advId;
        this.subscriberId = subscriberId;
        this.requestTimeOut = requestTimeOut;
        this.localStore = localStore;
        this.shouldUseVolley = shouldUseVolley;
        this.adType = adType;
        // Unchecked cast from the wildcard list; the same list object is kept, so the caller's
        // later changes show through here.
        this.dynamicSizes = (List<PlayerConfig.BannerSize>) dynamicSizes;
        this.adCount = adCount;
        this.setAsSystemApp = isSetAsSystemApp;
        this.customAdSize = customAdSize;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public void setLocale(String locale) {
        this.locale = locale;
    }
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    public void setRefreshInterval(Integer refreshInterval) {
        this.refreshInterval = refreshInterval;
    }
    /**
     * Returns the context passed in, whatever kind it is; nothing here narrows it to the
     * application context.
     */
    public Context getContext() {
        return context;
    }
    public String getAdspotId() {
        return adspotId;
    }
    /**
     * Returns the live map, whose contents feed equals and hashCode, so mutating it alters a model
     * already used as a hash key.
     */
    public HashMap<String, String> getPredefinedMetadata() {
        return predefinedMetadata;
    }
    public String[] getRemoveMetaKeys() {
        return removeMetaKeys;
    }
    public PlayerConfig.Orientation getPrevOrientation() {
        return prevOrientation;
    }
    /**
     * Returns a Boolean, so null is possible when the constructor got null.
     */
    public Boolean isRefreshRequest() {
        return refreshRequest;
    }
    public String getPackageName() {
        return packageName;
    }
    public Map<String, String> getMetaData() {
        return metaData;
    }
    public String getLocalStore() {
        return localStore;
    }
    /**
     * Returns the stored list itself, so changes through it affect this model's equals and
     * hashCode.
     */
    public List<PlayerConfig.BannerSize> getDynamicSizes() {
        return dynamicSizes;
    }
    public String getAdvId() {
        return advId;
    }
    public AdInterfaceHost.AdInterfaceCallback getAdType() {
        return adType;
    }
    public String getCustomAdSize() {
        return customAdSize;
    }
    public String getLocale() {
        return locale;
    }
    public String getSessionId() {
        return sessionId;
    }
    public int getAdCount() {
        return adCount;
    }
    /**
     * Boxed like isRefreshRequest; may return null.
     */
    public Boolean isSetAsSystemApp() {
        return setAsSystemApp;
    }
    public Long getLastRequestTime() {
        return lastRequestTime;
    }
    public long getStartTime() {
        return startTime;
    }
    public String getPageUrl() {
        return pageUrl;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public Integer getRefreshInterval() {
        return refreshInterval;
    }
    public String getSubscriberId() {
        return subscriberId;
    }

    public Integer getRequestTimeOut() {
        return requestTimeOut;
    }

    public Boolean getShouldUseVolley() {
        return shouldUseVolley;
    }

    /**
     * Checks identity first, rejects anything not an AdRequestModel (null included, since
     * instanceof is false for null), then compares the constructor-supplied fields one by one with
     * null-safe Objects.equals, returning false at the first difference.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AdRequestModel)) return false;
        AdRequestModel that = (AdRequestModel) other;
        if (!Objects.equals(context, that.context)) return false;
        if (!Objects.equals(adspotId, that.adspotId)) return false;
        if (!Objects.equals(predefinedMetadata, that.predefinedMetadata)) return false;
        if (!Objects.equals(removeMetaKeys, that.removeMetaKeys)) return false;
        if (!Objects.equals(prevOrientation, that.prevOrientation)) return false;
        if (!Objects.equals(refreshRequest, that.refreshRequest)) return false;
        if (!Objects.equals(packageName, that.packageName)) return false;
        if (!Objects.equals(metaData, that.metaData)) return false;
        if (!Objects.equals(advId, that.advId)) return false;
        if (!Objects.equals(subscriberId, that.subscriberId)) return false;
        if (!Objects.equals(requestTimeOut, that.requestTimeOut)) return false;
        if (!Objects.equals(localStore, that.localStore)) return false;
        if (!Objects.equals(shouldUseVolley, that.shouldUseVolley)) return false;
        if (!Objects.equals(adType, that.adType)) return false;
        if (!Objects.equals(dynamicSizes, that.dynamicSizes)) return false;
        // adCount is a primitive, so it is compared with != directly.
        if (adCount != that.adCount) return false;
        if (!Objects.equals(setAsSystemApp, that.setAsSystemApp)) return false;
        return Objects.equals(customAdSize, that.customAdSize);
    }

    /**
     * Folds the same fields in the same order as equals using hash = 31 * hash + fieldHash, a null
     * field adding 0 and int overflow wrapping silently. Example: with every reference field null
     * and adCount 2, the hash stays 0 until adCount makes it 2, then the last two null fields give
     * 62 and 1922.
     */
    @Override
    public int hashCode() {
        int hashCode = 0;
        hashCode = 31 * hashCode + (context != null ? context.hashCode() : 0);
        hashCode = 31 * hashCode + (adspotId != null ? adspotId.hashCode() : 0);
        hashCode = 31 * hashCode + (predefinedMetadata != null ? predefinedMetadata.hashCode() : 0);
        // Arrays.hashCode hashes the array's contents rather than its identity.
        hashCode = 31 * hashCode + (removeMetaKeys != null ? Arrays.hashCode(removeMetaKeys) : 0);
        hashCode = 31 * hashCode + (prevOrientation != null ? prevOrientation.hashCode() : 0);
        hashCode = 31 * hashCode + (refreshRequest != null ? refreshRequest.hashCode() : 0);
        hashCode = 31 * hashCode + (packageName != null ? packageName.hashCode() : 0);
        hashCode = 31 * hashCode + (metaData != null ? metaData.hashCode() : 0);
        hashCode = 31 * hashCode + (advId != null ? advId.hashCode() : 0);
        hashCode = 31 * hashCode + (subscriberId != null ? subscriberId.hashCode() : 0);
        hashCode = 31 * hashCode + (requestTimeOut != null ? requestTimeOut.hashCode() : 0);
        hashCode = 31 * hashCode + (localStore != null ? localStore.hashCode() : 0);
        hashCode = 31 * hashCode + (shouldUseVolley != null ? shouldUseVolley.hashCode() : 0);
        hashCode = 31 * hashCode + (adType != null ? adType.hashCode() : 0);
        hashCode = 31 * hashCode + (dynamicSizes != null ? dynamicSizes.hashCode() : 0);
        // Adds the int itself as its hash.
        hashCode = 31 * hashCode + adCount;
        hashCode = 31 * hashCode + (setAsSystemApp != null ? setAsSystemApp.hashCode() : 0);
        hashCode = 31 * hashCode + (customAdSize != null ? customAdSize.hashCode() : 0);
        return hashCode;
    }

    /**
     * Builds one line listing the constructor-supplied fields; three labels use the constructor
     * parameter names isRefreshRequest, mMetaData and isSetAsSystemApp instead of the field names.
     */
    @Override
    public String toString() {
        // Arrays.toString prints the keys themselves rather than an array identity string; a null
        // array prints as null.
        return "AdRequestModel(" +
                "context=" + context + ", " +
                "adspotId=" + adspotId + ", " +
                "predefinedMetadata=" + predefinedMetadata + ", " +
                "removeMetaKeys=" + (removeMetaKeys != null ? Arrays.toString(removeMetaKeys) : null) + ", " +
                "prevOrientation=" + prevOrientation + ", " +
                "isRefreshRequest=" + refreshRequest + ", " +
                "packageName=" + packageName + ", " +
                "mMetaData=" + metaData + ", " +
                "advId=" + advId + ", " +
                "subscriberId=" + subscriberId + ", " +
                "requestTimeOut=" + requestTimeOut + ", " +
                "localStore=" + localStore + ", " +
                "shouldUseVolley=" + shouldUseVolley + ", " +
                "adType=" + adType + ", " +
                "dynamicSizes=" + dynamicSizes + ", " +
                "adCount=" + adCount + ", " +
                "isSetAsSystemApp=" + setAsSystemApp + ", " +
                "customAdSize=" + customAdSize + ")";
    }
}
