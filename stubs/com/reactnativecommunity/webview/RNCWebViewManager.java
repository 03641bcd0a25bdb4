// Stand-in for the patched web view library's view manager: it makes the "RNCWebView" component and
// hands a game page's ad requests (by the page's function names) to the registered listener.
package com.reactnativecommunity.webview;

import android.webkit.WebView;

import com.facebook.react.JsBundle;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.List;

public class RNCWebViewManager extends SimpleViewManager<WebView> {
    private static AdsRequestListener adsRequestListener;

    public static void setAdsRequestListener(AdsRequestListener listener) {
        adsRequestListener = listener;
    }

    /** A web page's ad request: the page's function name, the ad spot, then the package or play flag. */
    public static void dispatchAdRequest(String request, List<String> args) {
        AdsRequestListener listener = adsRequestListener;
        if (listener == null) {
            JsBundle.print("web: no ad request listener for " + request);
            return;
        }
        String spot = args.get(0);
        String arg = args.size() > 1 ? args.get(1) : null;
        switch (request) {
            case "cacheAdRewardedVideo": listener.cacheAdRewardedVideo(spot, arg); break;
            case "showAdInterstitial": listener.showAdInterstitial(spot, arg); break;
            case "ShowRewardedVideo": listener.showRewardedVideo(spot, arg); break;
            case "ShowInStreamVideoAds": listener.showInStreamVideoAds(spot, arg); break;
            case "cacheAd": listener.cacheAd(spot, arg); break;
            case "cacheInStreamAds": listener.cacheInStreamAds(spot, arg); break;
            case "playPauseInStream": listener.playPauseInStream(spot, Boolean.parseBoolean(arg)); break;
            default: throw new IllegalArgumentException("unknown web page request " + request);
        }
    }

    @Override
    public String getName() {
        return "RNCWebView";
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        // A plain WebView with default settings, whereas react-native-webview makes and configures
        // its own RNCWebView subclass.
        return new WebView(reactContext);
    }
}
