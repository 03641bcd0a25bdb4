/*
 * Serves two request paths that share this view. React props reach setAdspotId, setAdType,
 * setWidth and setHeight, and initAdIfReady then builds the embedded ad; the listener from
 * setListenerToAdview lays it out at width×height dp and shows it once the SDK reports it
 * prepared. Web view requests arrive through the AdsRequestListener methods: a cache request
 * creates or reuses the AdInterfaceHost for its adspot key and posts cacheAd to the UI queue
 * thread, skipping ads already REQUESTED or PREPARED, and a show request calls showAd only on a
 * PREPARED entry. Per-key listener classes turn SDK callbacks into JS events through emitEvent,
 * and onConfigurationChanged forwards orientation to the last shown in-stream or rewarded ad.
 */
package com.galsavik.jiogamestore.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.view.ReactViewGroup;
import com.galsavik.jioads.adinterfaces.JioAds;
import com.galsavik.jioads.adinterfaces.AdError;
import com.galsavik.jioads.adinterfaces.AdListener;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import com.galsavik.jiogameslite.R;
import com.galsavik.jiogamestore.GameStorePrefs;
import com.reactnativecommunity.webview.RNCWebViewManager;

import java.util.HashMap;

/**
 * React Native view that also receives ad requests through RNCWebViewManager. It owns one embedded
 * ad in adView, plus per-type maps that hold one AdInterfaceHost per adspot key.
 */
public class JioAdView extends ReactViewGroup implements com.reactnativecommunity.webview.AdsRequestListener {
   /**
    * Read by the listener classes as jioAdView.logTag and by the embedded ad's anonymous listener.
    */
   String logTag = "JioAdViewGroup";
   /**
    * Null until initAdIfReady succeeds, and initAdIfReady builds it only while it is null;
    * updateAdLayout and setListenerToAdview require it to be set.
    */
   protected AdInterfaceHost adView;
   AdInterfaceHost controlAd;
   /**
    * Set only on the CUSTOM_NATIVE path of initAdIfReady, from a freshly inflated copy of the
    * custom layout; otherwise it stays null.
    */
   RelativeLayout customNativeContainer;
   /**
    * Assigned in initAdIfReady, and updateAdLayout reads it, so updateAdLayout relies on that
    * method having run. The create* methods use a local of the same name instead.
    */
   ThemedReactContext reactContext;
   /**
    * Both are in dp. setHeight and setWidth store them, and only updateAdLayout converts them to
    * pixels; at their default of 0 the ad is laid out at 0×0.
    */
   int height;
   int width;
   /**
    * Null until setAdType receives a value from 1 to 4; any other number leaves the previous
    * value.
    */
   private AdInterfaceHost.AdInterfaceCallback adType;
   private String adspotId;
   /**
    * Last pixel size computed by updateAdLayout from width and height.
    */
   int pixelWidth;
   int pixelHeight;
   /**
    * Each map is created lazily by the matching create* method and keyed by adspot key. Entries
    * are never removed one at a time; the embedded ad's onAdClosed clears interstitialAds as a
    * whole.
    */
   private HashMap<String, AdInterfaceHost> rewardedAds;
   private HashMap<String, AdInterfaceHost> interstitialAds;
   private HashMap<String, AdInterfaceHost> inStreamAds;
   private int status = 1;

   /**
    * Last spots passed to showInStreamVideoAds and showRewardedVideo, recorded even when the play
    * call does nothing; onConfigurationChanged looks them up.
    */
   private String inStreamAdspotId;
   private String rewardedAdspotId;
   private RCTEventEmitter eventEmitter;

   public JioAdView(ThemedReactContext context) {
      super(context);
      // A class-level call, so ad requests arriving through the web view manager are routed to
      // this instance.
      RNCWebViewManager.setAdsRequestListener(this);
      eventEmitter = context.getJSModule(RCTEventEmitter.class);
      JioAds.Companion.getInstance().setLogLevel(JioAds.LogLevel.DEBUG);
      // Gives the SDK the activity current at construction time; initAdIfReady and the create*
      // methods check hasCurrentActivity themselves.
      JioAds.Companion.getInstance().setContext(context.getCurrentActivity());
   }

   /**
    * Builds the embedded ad at most once. It does nothing while adView exists or adspotId is null,
    * and it also waits for a current activity, so a later setter call can retry. The AdInterfaceHost is always
    * CUSTOM_NATIVE; adType only decides whether the custom layout is attached.
    */
   private void initAdIfReady() {
      if (adView == null && adspotId != null) {
         reactContext = (ThemedReactContext)getContext();
         if (reactContext.hasCurrentActivity()) {
            JioAds.Companion.getInstance().setLogLevel(JioAds.LogLevel.DEBUG);

            // Built from the current activity, while the per-key ads in the maps are built from
            // the React context.
            adView = new AdInterfaceHost(this.reactContext.getCurrentActivity(), adspotId, AdInterfaceHost.AdInterfaceCallback.CUSTOM_NATIVE);
            // The listener is attached before cacheAd is called, so its callbacks are in place from the
            // first call on.
            setListenerToAdview(this.reactContext.getCurrentActivity());
            DisplayMetrics displayMetrics = reactContext.getResources().getDisplayMetrics();
            // The order of props matters here. If setAdspotId runs while adType is still null,
            // this branch is skipped but adView is set anyway. A later setAdType(3) then cannot
            // attach the layout, because initAdIfReady does nothing once adView exists.
            if(adType == AdInterfaceHost.AdInterfaceCallback.CUSTOM_NATIVE){
               LayoutInflater inflater = LayoutInflater.from(reactContext);
               RelativeLayout adContainer = (RelativeLayout)inflater.inflate(R.layout.jio_custom_native_layout, null);
               customNativeContainer = adContainer.findViewById(reactContext.getResources().
                       getIdentifier("jio_custom_media_view","id", reactContext.getPackageName()));
               adView.setCustomNativeAdContainer(R.layout.jio_custom_native_layout);
               adView.setCustomImageSize(1920,1080);
            }
            // Called directly on the calling thread, unlike the per-key ads, whose cacheAd is
            // posted to the UI queue thread.
            adView.cacheAd();
         }
      }
   }

   /**
    * applyDimension with COMPLEX_UNIT_DIP multiplies by displayMetrics.density. Example: with
    * density 2.625, 100 dp becomes 262.5, and Math.round gives 263 px.
    */
   private int dpToPx(int dp, DisplayMetrics displayMetrics) {
      return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
   }

   /**
    * Called from the embedded ad's prepared, refreshed and rendered callbacks, so a changed width
    * or height only shows after one of those fires.
    */
   private void updateAdLayout() {
      DisplayMetrics displayMetrics = reactContext.getResources().getDisplayMetrics();

      pixelWidth = dpToPx(width, displayMetrics);
      pixelHeight = dpToPx(height, displayMetrics);
      String pxW = "pxW: " +pixelWidth;
      String pxH = "pxH: " +pixelHeight;

      // Raw pixel counts passed as measure specs carry mode bits of zero, which MeasureSpec reads
      // as UNSPECIFIED; layout then fixes the bounds to pixelWidth×pixelHeight at 0,0.
      adView.measure(pixelWidth, pixelHeight);
      adView.layout(0, 0, pixelWidth, pixelHeight);

      // After the first call adView is already a child, and addView throws for a view that still
      // has a parent, so it is detached first; this also drops any other child.
      removeAllViews();
      addView(adView, new FrameLayout.LayoutParams(pixelWidth, pixelHeight));
   }


   /**
    * Sends through the global device event emitter, not to this view's own id, so every JS
    * subscriber to the event name receives it; the adspot key in params is what separates spots.
    * The reactContext argument is used, not this view's field.
    */
   final void emitEvent(ReactContext reactContext, String event, WritableMap params) {

      reactContext
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit(event, params);
   }

   @Override
   public void cacheAdRewardedVideo(String ad_spot_key, String packageName) {
      String msg = "cacheAdRewardedVideo: " + ad_spot_key+ "source: " + packageName;
      // Only caches; showRewardedVideo is what records the rewarded spot for orientation changes.
      createRewardedAdView(ad_spot_key, packageName);
   }

   @Override
   public void showAdInterstitial(String ad_spot_key, String packageName) {
      String msg = "showAdInterstitial: " + ad_spot_key+ "source: " + packageName;
      playInterstitial(ad_spot_key, packageName);
   }

   @Override
   public void showRewardedVideo(String ad_spot_key, String packageName) {
      String msg = "ShowRewardedVideo: " + ad_spot_key+ "source: " + packageName;
      // Recorded before playRewardedVideo decides anything, so even an unprepared spot becomes the
      // one onConfigurationChanged checks.
      rewardedAdspotId = ad_spot_key;
      playRewardedVideo(ad_spot_key, packageName);
   }

   @Override
   public void showInStreamVideoAds(String ad_spot_key, String packageName) {
      String msg = "ShowInStreamVideoAds: " + ad_spot_key+ "source: " + packageName;
      // As in the rewarded case, the spot is set first, whether or not playback starts.
      inStreamAdspotId = ad_spot_key;
      playInStreamVideo(ad_spot_key, packageName);
   }

   @Override
   public void cacheAd(String ad_spot_key, String packageName) {
      String msg = "cacheAd: " + ad_spot_key+ "source: " + packageName;
      // A plain cacheAd request caches an interstitial ad.
      createInterstitialAdView(ad_spot_key, packageName);
   }

   @Override
   public void cacheInStreamAds(String ad_spot_key, String packageName) {
      String msg = "cacheInStreamAds: " + ad_spot_key+ "source: " + packageName;
      createInStreamAdView(ad_spot_key, packageName);
   }

   /**
    * Does nothing until an in-stream ad has been created for the spot through cacheInStreamAds;
    * play picks resumeAd, otherwise pauseAd.
    */
   @Override
   public void playPauseInStream(String spot, boolean play) {
      if (inStreamAds == null || inStreamAds.get(spot) == null) {
         return;
      }

      if(play)
         inStreamAds.get(spot).resumeAd();
      else
         inStreamAds.get(spot).pauseAd();
   }
   /**
    * Calls showAd only on a cached ad in the PREPARED state. An unknown key or any other state does
    * nothing, and no event goes to JS.
    */
   public void playInStreamVideo(String ad_spot_key, String packageName) {
      String msg = "ShowInStreamVideo " + ad_spot_key;
      if (inStreamAds != null && inStreamAds.size() > 0) {
         if (inStreamAds.get(ad_spot_key) != null && inStreamAds.get(ad_spot_key).getAdState() == AdInterfaceHost.AdState.PREPARED) {
            inStreamAds.get(ad_spot_key).showAd();
         }
      }
   }

   /**
    * Only the last played in-stream or rewarded spot is told about orientation, and only when its
    * isAdStarted() is true. Interstitial ads never are. Orientations other than landscape or portrait call
    * neither onLandscape nor onPortrait. super runs exactly once on every path.
    */
   @Override
   protected void onConfigurationChanged(Configuration newConfig) {
      String inStreamSpot = "onConfigurationChanged: currentInstreamAdspot " + inStreamAdspotId;
      String rewardedSpot = "onConfigurationChanged: currentRewardedAdspot " + rewardedAdspotId;

      // Checked before the rewarded ad, so if both report isAdStarted only the in-stream ad is notified.
      // While inStreamAdspotId is still null, the lookup finds nothing.
      if (inStreamAds != null && inStreamAds.get(inStreamAdspotId) != null && inStreamAds.get(inStreamAdspotId).isAdStarted()) {
         if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            inStreamAds.get(inStreamAdspotId).onLandscape();
         } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            inStreamAds.get(inStreamAdspotId).onPortrait();
         }
         super.onConfigurationChanged(newConfig);
         return;
      }

      // Reached when the in-stream spot is unset, missing or not started.
      if (rewardedAds != null && rewardedAds.get(rewardedAdspotId) != null && rewardedAds.get(rewardedAdspotId).isAdStarted()) {
         if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rewardedAds.get(rewardedAdspotId).onLandscape();
         } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            rewardedAds.get(rewardedAdspotId).onPortrait();
         }
         super.onConfigurationChanged(newConfig);
         return;
      }
      super.onConfigurationChanged(newConfig);

   }

   /**
    * Unlike the interstitial and rewarded versions, this method is not synchronized and makes no
    * current-activity check, so a new key always gets an entry before the cache step. Example: the
    * first call for key K creates the host and listener and queues cacheAd. A second call while K
    * is REQUESTED creates nothing, and the queued check skips cacheAd.
    */
   public void createInStreamAdView(String ad_spot_key, String packageName) {
      String msg = "createInStreamAdView: " + ad_spot_key;
      ThemedReactContext reactContext = (ThemedReactContext) getContext();

      if (inStreamAds == null) {
         inStreamAds = new HashMap<String, AdInterfaceHost>();
      }

      if (!inStreamAds.containsKey(ad_spot_key)) {
         JioAds.Companion.getInstance().setLogLevel(JioAds.LogLevel.DEBUG);
         InStreamAdListener inStreamAdListener = new InStreamAdListener(this, ad_spot_key, reactContext);
         // Built with the INTERSTITIAL callback type, the same one the rewarded and interstitial
         // entries use.
         inStreamAds.put(ad_spot_key, new AdInterfaceHost(reactContext, ad_spot_key, AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL));
         inStreamAds.get(ad_spot_key).setPackageName(packageName);
         inStreamAds.get(ad_spot_key).setChannelID(GameStorePrefs.getGpsPrefsName());
         inStreamAds.get(ad_spot_key).setChannelName(GameStorePrefs.getPrefsName());
         inStreamAds.get(ad_spot_key).setMediaType(JioAds.AdMediaType.ALL);
         // The listener is attached here, so it is in place before the first cacheAd is queued
         // below.
         inStreamAds.get(ad_spot_key).setAdListener(inStreamAdListener);
      }

         // The state check runs inside the runnable, when it runs on the UI queue thread. The
         // interstitial and rewarded versions check at call time instead.
         reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
               // Any state other than REQUESTED or PREPARED leads to a new cacheAd; those two
               // states skip it, so repeated requests do not stack.
               if (((inStreamAds.get(ad_spot_key).getAdState() != AdInterfaceHost.AdState.REQUESTED))
                       && ((inStreamAds.get(ad_spot_key).getAdState() != AdInterfaceHost.AdState.PREPARED))) {
                  inStreamAds.get(ad_spot_key).cacheAd();
               }
            }
         });
   }

   /**
    * Synchronized on this view, as createRewardedAdView is. With no current activity no entry is
    * made and the check below finds null, so the call does nothing and a later call can retry.
    */
   public synchronized void createInterstitialAdView(String ad_spot_key, String packageName) {
      String msg = "createInterstitialAdView: " + ad_spot_key + " package: " + packageName;
      if (interstitialAds == null) {
         interstitialAds = new HashMap<String, AdInterfaceHost>();
      }
      JioAds.Companion.getInstance().setLogLevel(JioAds.LogLevel.DEBUG);
      final ThemedReactContext reactContext = (ThemedReactContext) getContext();
      if (!interstitialAds.containsKey(ad_spot_key)) {
         if (reactContext.hasCurrentActivity()) {
            if (!interstitialAds.containsKey(ad_spot_key)) {
               interstitialAds.put(ad_spot_key, new AdInterfaceHost(reactContext, ad_spot_key, AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL));
               interstitialAds.get(ad_spot_key).setPackageName(packageName);
            }

            // These setters and the new listener run only when the entry is first created, since
            // they sit inside the outer containsKey check.
            interstitialAds.get(ad_spot_key).setMediaType(JioAds.AdMediaType.ALL);
            interstitialAds.get(ad_spot_key).setChannelID(GameStorePrefs.getGpsPrefsName());
            interstitialAds.get(ad_spot_key).setChannelName(GameStorePrefs.getPrefsName());
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener(this, ad_spot_key, reactContext);
            interstitialAds.get(ad_spot_key).setAdListener(interstitialAdListener);
         }
      }

      // The null test covers the no-activity case, and REQUESTED or PREPARED entries are not
      // cached again. Example: a PREPARED spot asked to cache again stays PREPARED, and
      // playInterstitial can still show it.
      if (interstitialAds.get(ad_spot_key) != null && (interstitialAds.get(ad_spot_key).getAdState() != AdInterfaceHost.AdState.REQUESTED)
               && (interstitialAds.get(ad_spot_key).getAdState() != AdInterfaceHost.AdState.PREPARED)) {
         String msg0 = "createInterstitialAdView Before CacheAd Ad State " + interstitialAds.get(ad_spot_key).getAdState() + " Requested: " +
                 AdInterfaceHost.AdState.REQUESTED + " onReady " +
                 AdInterfaceHost.AdState.PREPARED;
         // cacheAd runs on the UI queue thread, and the state check above is made at call time, before
         // posting.
         reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
               // Looks the entry up in the map again when the runnable runs, rather than capturing
               // the host.
               interstitialAds.get(ad_spot_key).cacheAd();
            }
         });
         msg0 = "createInterstitialAdViewAfter CacheAd Ad State " + interstitialAds.get(ad_spot_key).getAdState() + " Requested: " +
                 AdInterfaceHost.AdState.REQUESTED + " onReady " +
                 AdInterfaceHost.AdState.PREPARED;

      }
   }

      /**
       * Example: setAdType(3) selects CUSTOM_NATIVE. setAdType(5) leaves adType as it was, and if
       * it was null no init is tried.
       */
      public void setAdType(int adType) {
         String msg = "inside setAdType: " + adType;
         if (adType == 1) {
            this.adType = AdInterfaceHost.AdInterfaceCallback.INFEED;
         } else if (adType == 2) {
            this.adType = AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM;
         } else if (adType == 3) {
            this.adType = AdInterfaceHost.AdInterfaceCallback.CUSTOM_NATIVE;
         }else if (adType == 4) {
            this.adType = AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO;
         }
         // TextUtils.isEmpty rejects a null or zero-length id here, a stricter test than the null
         // check inside initAdIfReady.
         if(this.adType != null && !TextUtils.isEmpty(this.adspotId)){
            this.initAdIfReady();
         }
      }

      /**
       * Tries to build immediately, even while adType is null; initAdIfReady shows why prop order
       * matters.
       */
      public void setAdspotId(String adspotId) {
         String msg = "inside setAdspotId: " + adspotId;
         this.adspotId = adspotId;
         this.initAdIfReady();
      }

      /**
       * Does nothing while controlAd is null. Otherwise play picks resumeAd and false picks pauseAd.
       */
      public void setControl(boolean play) {
         if (controlAd == null) {
            return;
         }

         if(play)
            controlAd.resumeAd();
         else
            controlAd.pauseAd();
      }

      public void setHeight(int h) {
         String msg = "inside setHeight: " + h;
         // Only stored here; it takes effect at the next updateAdLayout.
         height = h;
      }

      /**
       * Callbacks for the embedded ad only. onAdPrepared sizes then calls showAd; onAdRefreshed and onAdRendered only resize.
       */
      public void setListenerToAdview(Activity activity) {

         // Set on adView, so this must run after adView is created, as initAdIfReady arranges.
         adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked(AdInterfaceHost adHost) {
               String tag = logTag;
            }

            @Override
            public void onAdClosed(AdInterfaceHost adHost, boolean isVideoCompleted, boolean isEligibleForReward) {
              String tag = logTag;
              String msg1 = "onAdClosed callback=> isVideoCompleted: " + isVideoCompleted + " isEligibleForReward: " + isEligibleForReward;
              // Closing the embedded ad empties every cached interstitial entry. playInterstitial
              // then finds nothing, and the next cacheAd request for any interstitial spot builds
              // a new host and listener.
              if (interstitialAds != null) interstitialAds.clear();
            }

            @Override
            public void onAdFailed(AdInterfaceHost adHost, AdError error) {
              String tag = logTag;
              String msg = "onAdFailedToLoad callback." + error.getMessage();
            }

            @Override
            public void f(AdInterfaceHost adHost) {
               String tag = logTag;
            }

            @Override
            public void onAdMediaEnd(AdInterfaceHost adHost) {
               String tag = logTag;
            }

            @Override
            public void h(AdInterfaceHost adHost) {
               String tag = logTag;
            }

            @Override
            public void j(AdInterfaceHost adHost) {
               String tag = logTag;
            }

            @Override
            public void onAdPrepared(AdInterfaceHost adHost) {
               String tag = logTag;
               // Sized before showAd so the ad has its final bounds.
               updateAdLayout();
               adView.showAd();
            }

            @Override
            public void l(AdInterfaceHost adHost) {
               String tag = logTag;
            }

            @Override
            public void onAdRefreshed(AdInterfaceHost adHost) {
               String tag = logTag;
               // Re-lays the ad out with the current width and height, picking up any setWidth or
               // setHeight calls since the last layout.
               updateAdLayout();
            }

            @Override
            public void onAdRendered(AdInterfaceHost adHost) {
               String tag = logTag;
               updateAdLayout();
            }

            @Override
            public void o(AdInterfaceHost adHost) {
               String tag = logTag;
            }
         });
      }


   public void setWidth(int w) {
      String msg = "inside setWidth: " + w;
      // Like setHeight, only stored until the next updateAdLayout.
      width = w;
   }

   /**
    * Follows the same flow as createInterstitialAdView. A current activity is needed to create the
    * entry, configuration and the listener happen only at creation, and cacheAd is posted only
    * when the state at call time is neither REQUESTED nor PREPARED.
    */
   public synchronized void createRewardedAdView(String ad_spot_key, String packageName) {
      String msg = "createRewardedAdView: " + ad_spot_key;
      JioAds.Companion.getInstance().setLogLevel(JioAds.LogLevel.DEBUG);
      ThemedReactContext reactContext = (ThemedReactContext) getContext();
      if (rewardedAds == null) {
         rewardedAds = new HashMap<String, AdInterfaceHost>();
      }

      if (!rewardedAds.containsKey(ad_spot_key)) {
         if (reactContext.hasCurrentActivity()) {
            rewardedAds.put(ad_spot_key, new AdInterfaceHost(reactContext, ad_spot_key, AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL));
            rewardedAds.get(ad_spot_key).setPackageName(packageName);
            rewardedAds.get(ad_spot_key).setChannelID(GameStorePrefs.getGpsPrefsName());
            rewardedAds.get(ad_spot_key).setChannelName(GameStorePrefs.getPrefsName());
            rewardedAds.get(ad_spot_key).setMediaType(JioAds.AdMediaType.ALL);
            RewardedAdListener mAdListener = new RewardedAdListener(this, ad_spot_key, reactContext);
            rewardedAds.get(ad_spot_key).setAdListener(mAdListener);

         }
      }

      if (rewardedAds.get(ad_spot_key) != null && (rewardedAds.get(ad_spot_key).getAdState() != AdInterfaceHost.AdState.REQUESTED)
              && (rewardedAds.get(ad_spot_key).getAdState() != AdInterfaceHost.AdState.PREPARED)) {

         String logPart1 = logTag + " createRewardedAdView";
         String logPart2 = "Before CacheAd Ad State " + rewardedAds.get(ad_spot_key).getAdState() + " Requested: " +
                 AdInterfaceHost.AdState.REQUESTED + " onReady " +
                 AdInterfaceHost.AdState.PREPARED;
         reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
               // Re-reads the entry from the map when it runs on the UI queue thread.
               rewardedAds.get(ad_spot_key).cacheAd();
            }
         });
           String logPart3 = logTag + " createRewardedAdView";
            String logPart4 = "After CacheAd Ad State " + rewardedAds.get(ad_spot_key).getAdState() + " Requested: " +
                    AdInterfaceHost.AdState.REQUESTED + " onReady " +
                    AdInterfaceHost.AdState.PREPARED;

      }
   }

   /**
    * Calls showAd only on a cached, PREPARED ad; otherwise nothing happens and JS gets no event. The
    * ad stays in the map for reuse by the same key.
    */
   public void playInterstitial(String ad_spot_key, String packageName) {
      if (interstitialAds != null && interstitialAds.size() > 0) {
         String msg1= "showInterstitialAd: inside 1st if: " + (interstitialAds.get(ad_spot_key) != null ? interstitialAds.get(ad_spot_key).getAdState() : null);
         // A key that was never cached, or one removed when the embedded ad's onAdClosed emptied
         // the map, finds null here.
         if (interstitialAds.get(ad_spot_key) != null && interstitialAds.get(ad_spot_key).getAdState() == AdInterfaceHost.AdState.PREPARED) {
            interstitialAds.get(ad_spot_key).showAd();
            String msg = "showInterstitialAd: showAd with ad_spot_key: " + ad_spot_key + " package: " + packageName;
         }
      }
   }
   /**
    * Calls showAd only on a cached, PREPARED ad; otherwise nothing happens and JS gets no event. The
    * ad stays in the map for reuse by the same key.
    */
   public void playRewardedVideo(String ad_spot_key, String packageName) {
      if (rewardedAds != null && rewardedAds.size() > 0) {
         String msg1= "showRewardedVideo: inside 1st if: " + (rewardedAds.get(ad_spot_key) != null ? rewardedAds.get(ad_spot_key).getAdState() : null);
         // Rewarded entries are never cleared, so a spot once created stays available for later
         // cacheAdRewardedVideo and show requests.
         if (rewardedAds.get(ad_spot_key) != null && rewardedAds.get(ad_spot_key).getAdState() == AdInterfaceHost.AdState.PREPARED) {
            rewardedAds.get(ad_spot_key).showAd();
            String msg = "showRewardedVideo: showAd with ad_spot_key: " + ad_spot_key + " package: " + packageName;
         }
      }
   }
}
