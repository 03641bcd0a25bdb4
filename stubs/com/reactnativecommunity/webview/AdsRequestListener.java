// Stand-in for the patched web view library's ad-request listener: a game's web page asks for ads.
package com.reactnativecommunity.webview;

public interface AdsRequestListener {
    /** The page's cacheAdRewardedVideo request. */
    void cacheAdRewardedVideo(String adSpotKey, String packageName);

    /** The page's showAdInterstitial request. */
    void showAdInterstitial(String adSpotKey, String packageName);

    /** The page's ShowRewardedVideo request. */
    void showRewardedVideo(String adSpotKey, String packageName);

    /** The page's ShowInStreamVideoAds request. */
    void showInStreamVideoAds(String adSpotKey, String packageName);

    /** The page's cacheAd request. */
    void cacheAd(String adSpotKey, String packageName);

    /** The page's cacheInStreamAds request. */
    void cacheInStreamAds(String adSpotKey, String packageName);

    /** The page's playPauseInStream request. */
    void playPauseInStream(String adSpotKey, boolean play);
}
