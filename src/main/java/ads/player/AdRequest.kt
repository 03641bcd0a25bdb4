/*
 * execute is the only entry point: it tries the ways of opening the click in order and calls back
 * only when some activity was actually started. Every candidate click URL has its macros filled
 * from adController and adSpot before it is parsed. start checks that an activity matches the
 * intent before launching it, so a candidate that no app accepts just returns false and the next
 * one is tried.
 */
package ads.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import app.adcallback.AdController
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.webviewhandler.InAppWebView
import java.net.URISyntaxException

/**
 * Handles one click on an ad. A brand page opens in InAppWebView; otherwise the click URL, its
 * macros filled, opens through an intent (an intent: deep link, else a view intent such as a
 * browser), then fallbackUrl, then previewUrl, whichever some app can open first. Once a page is
 * open, callback.onRequestComplete() runs: the caller fires its click trackers there. The fallback
 * URL comes as an intent: link carries it (S.browser_fallback_url, URL-encoded): it is decoded; an
 * intent: link may come without its closing ";end".
 */
class AdRequest(
    private val context: Context,
    private val adSpot: AdInterfaceHost,
    private val adController: AdController,
    private val brandUrl: String?,
    private val clickUrl: String?,
    private val fallbackUrl: String?,
    private val ccb: String?,
    private val adSize: String?,
    private val requestType: Int,
    private val isRefresh: Boolean,
    private val callback: AdRequestCallback?,
    private val previewUrl: String?
) {

    interface AdRequestCallback {
        fun onRequestComplete()
    }

    fun execute() {
        // A non-empty brandUrl means the click, fallback and preview URLs are never tried, even if
        // the brand page cannot open.
        val opened = if (!TextUtils.isEmpty(brandUrl)) {
            openBrandPage(brandUrl!!)
        } else {
            // any stops at the first URL that opens; empty or null entries are skipped. The
            // fallback is decoded first, so "%3A" becomes ":".
            listOf(clickUrl, fallbackUrl?.let { Uri.decode(it) }, previewUrl).any { !TextUtils.isEmpty(it) && openUrl(it!!) }
        }
        if (opened) {
            callback?.onRequestComplete()
        } else {
            Logger.warn("${adSpot.adSpotId}: no app can open the ad's click URL")
        }
    }

    private fun openBrandPage(url: String): Boolean {
        val intent = Intent(context, InAppWebView::class.java)
        intent.putExtra("url", url)
        intent.putExtra("asi", adSpot.adSpotId)
        intent.putExtra("ccb", ccb)
        intent.putExtra("Package_Name", adSpot.packageName)
        intent.putExtra("adType", adSpot.adType)
        return start(intent)
    }

    private fun openUrl(url: String): Boolean {
        val target = AdUtils.buildTrackingUrl(
            context, url, adSpot.adSpotId, ccb, adController.creativeId, adController.vastXml, adSpot.metaData,
            null, adSpot.adType, adSize, requestType, isRefresh, adSpot.packageName,
            adController.adRequest?.getClickId(null), adSpot, true
        ) ?: return false
        val uri = Uri.parse(target.trim())
        val intent = try {
            // An intent: link is parsed into the intent it describes; any other scheme becomes a
            // plain view intent.
            if ("intent" == uri.scheme) Intent.parseUri(withEnd(uri.toString()), Intent.URI_INTENT_SCHEME)
            else Intent(Intent.ACTION_VIEW, uri)
        } catch (e: URISyntaxException) {
            Logger.warn("${adSpot.adSpotId}: bad click URL $target")
            return false
        }
        return start(intent)
    }

    private fun withEnd(link: String): String = if (!link.contains("#Intent;") || link.endsWith(";end")) link else "$link;end"

    private fun start(intent: Intent): Boolean {
        // Assigning the flag replaces any flags parsed from an intent: link; the new-task flag is
        // what lets a non-activity context start an activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Checking first avoids an ActivityNotFoundException and lets the caller move on to the
        // next URL.
        if (!AdUtils.canHandleIntent(context, intent)) return false
        context.startActivity(intent)
        return true
    }
}
