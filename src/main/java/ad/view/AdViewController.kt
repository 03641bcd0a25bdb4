package ad.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.view.ViewGroup
import android.view.animation.Animation
import app.adcallback.ActionListener
import app.adcallback.AdController
import app.adcallback.ResultListener
import app.network.request.AdAnalytics
import d.e.a.mediation.MediationSelector
import ads.nativead.NativeAdController
import ads.sdk.core.mediation.model.MediationAdData
import ads.nativead.AdRenderer
import ads.sdk.core.nativead.helper.NativeAdHelper
import ads.sdk.core.nativead.listener.AdEventListener
import ads.player.AdEventBus
import ads.player.Logger
import ads.player.PlayerConfig
import app.video.InstreamAdHandler
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.interstitial.InterstitialAdView
import com.galsavik.jioads.webviewhandler.AdWebViewController
import com.galsavik.jioads.xrayview.controller.JioXrayAdViewController
import com.galsavik.jioads.xrayview.model.XrayContent
import org.json.JSONArray
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AdViewController(adSpot: AdInterfaceHost,
                       context: Context?,
                       adInterfaceCallback: AdInterfaceHost.AdInterfaceCallback?) {
    private var downloadIndex = 0
    private var instreamAd: InstreamAdHandler? = null
    private var isPlaying = true
    private var bannerSizes: List<PlayerConfig.BannerSize>? = null
    private var isDestroyed = false
    private var webViewHandler: AdWebViewController? = null
    private var isBannerRevalidateRequired = false

    private var isAttached = false
    private var xrayController: JioXrayAdViewController? = null
    private var xrayView: XrayContent? = null
    private var adListener: AdSpotListener? = null
    private var adCallback: AdAnalytics? = null
    private var adId: String? = null
    /**
     * The three ad indexes start at -1 rather than 0.
     */
    private var adIndex = -1
    private var lastAdIndex = -1
    private var nextAdIndex = -1


    private var isPlaceholderRequired = false
    private var isAdRequestedByVisibility = false
    private var isAdRequested = false
    private var adDuration = -1
    private var imageAdDuration = 0
    private var retryCount = 0
    /**
     * Three seconds, counted in milliseconds.
     */
    private var delayMillis = 3000

    private var cooldownActive = false

    private var networkName: String? = null
    private var primaryText: String? = null
    private var secondaryText: String? = null
    private var extraText: String? = null
    private var loadTime: Long? = 0L
    private var adTimer: CountDownTimer? = null
    private var adViewState: Any? = null
    private var adDrawable: Drawable? = null
    private var adDrawable2: Drawable? = null
    private var jsonArray: JSONArray? = null

    // ****************  Attributes which are initialised as empty ******************
    private var adFormat: String? = ""
    /**
     * Starts as an empty map, not null, but the type still allows null later.
     */
    private var extraParams: HashMap<String, String>? = HashMap()

    private var context: Context? = null
    private var adSpot: AdInterfaceHost? = null
    private var adCache: MediationSelector? = null
    private var mediationAdData: MediationAdData? = null
    private var adController: AdController? = null
    private var adDisplayData: AdRenderer? = null
    private var nativeAdHelper: NativeAdHelper? = null
    private var adInterfaceCallback: AdInterfaceHost.AdInterfaceCallback? = null
    private var timer: CountDownTimer? = null

    private var adListener2: NativeAdTracker? = null
    private var adCallback2: ResultListener? = null

    private var adInterface: NativeAdTracker? = null
    private var impressionTracker: NativeAdController? = null

    private var isPaused = false
    private var adParams: Map<String, String>? = null
    private var interstitialAd: InterstitialAdView? = null
    private var interstitialListener: InterstitialAdView.InterstitialType? = null
    private var adTypeChecker: AdEventListener? = null
    private var adContainer: ViewGroup? = null

    private var exitAnimation: Animation? = null
    private var entryAnimation: Animation? = null
    private var companionFired = false
    private var adContainer2: ViewGroup? = null
    private var activeRenderer: NativeAdController? = null

    private var executor: ExecutorService? = null

    // Registered with the event bus when the controller is created
    private var adTrueHolder: AdEventBus.EventHolder = object : AdEventBus.EventHolder {}

    /**
     * Runs after the property initializers above it, so adTrueHolder already exists when it is
     * registered. If getInstance() returns null, the safe call skips registration and construction
     * still succeeds.
     */
    init {
        this.context = context
        this.adSpot = adSpot
        this.adInterfaceCallback = adInterfaceCallback
        val singleton = AdEventBus.getInstance()
        singleton?.addListener(adTrueHolder)
    }

    // Called when the UID fetch task completes; continues on a worker thread
    private var eventHandler: ActionListener? =
        object : ActionListener {
            override fun onAction() {
                Logger.log("onTaskComplete of uidFetchListener")
                // Each onAction call builds its own one-thread pool, so the check below always
                // runs off the calling thread.
                val taskExecutor = Executors.newFixedThreadPool(1)
                taskExecutor.submit(object : Runnable {
                    override fun run() {
                        // The view is destroyed only when getAdController returns non-null and the
                        // controller is not expanded. The !! assumes the second call returns the
                        // same non-null controller as the first.
                        if (getAdController(this@AdViewController) != null && !getAdController(
                                this@AdViewController
                            )!!.isExpanded()
                        ) {
                            destroyAdView(this@AdViewController)
                        } else {
                            Logger.log("JioAdView object already destroyed")
                        }
                    }
                })
            }
        }
}
