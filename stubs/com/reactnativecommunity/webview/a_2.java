// Stand-in for the patched web view library's ad-request listener: a game's web page asks for ads.
package com.reactnativecommunity.webview;

public interface a_2 {
    /** cacheAdRewardedVideo */
    void b(String adSpotKey, String packageName);

    /** showAdInterstitial */
    void c(String adSpotKey, String packageName);

    /** ShowRewardedVideo */
    void d(String adSpotKey, String packageName);

    /** ShowInStreamVideoAds */
    void e(String adSpotKey, String packageName);

    /** cacheAd */
    void f(String adSpotKey, String packageName);

    /** cacheInStreamAds */
    void h(String adSpotKey, String packageName);

    /** playPauseInStream */
    void i(String adSpotKey, boolean play);
}
