/*
 * Obtains and caches two device identifiers, an advertising id and a subscriber id (uid), and
 * tells waiting callers when the attempt has finished. The phone path reads the advertising id
 * through reflection, then takes the subscriber id from memory, from preferences or from an
 * operator API call whose progress is reported as status beacons. The set-top-box path reads both
 * ids from a content provider and falls back to the reflective advertising id read. Results live
 * in companion-object fields shared by all instances and are persisted in the "common_prefs"
 * preferences. getOrCreateInstance must run before startUidFetchTimer because it creates the
 * listener list, and queued ActionListeners are released by cancelFetchTimer.
 */
package ad.view

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.text.TextUtils
import ads.player.AdUtils
import ads.player.Logger
import ads.player.PlayerConfig
import ads.player.OfflineCachePrefs
import app.adcallback.ActionListener
import app.adcallback.AdEventListener
import app.network.request.AdAnalytics
import app.network.request.AdLoadCallback
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.JioAds
import org.json.JSONObject
import java.lang.reflect.Method
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Each instance holds only the uid from its own server call; all other identifier state is shared
 * through the companion object.
 */
class UidFetchController {
    /**
     * Written only by the server response in fetchUidFromServer; fetchUidForPhone reuses it as
     * subscriberId before going to preferences or the network.
     */
    var uid: String? = null

    /**
     * Non-null only while a timeout is pending; startUidFetchTimer starts a new timer only when
     * this is null, and cancelFetchTimer resets it.
     */
    private var uidFetchTimer: ScheduledExecutorService? = null

    /**
     * Asks the operator API for the subscriber id and reports to adEventListener: onAdFailed
     * receives the id on success, and onAdLoaded receives an AdError on every failure. The caller
     * sets uidFetching before calling, and every exit path clears it, either in the callback or
     * directly when no request is sent.
     */
    private fun fetchUidFromServer(context: Context?, adEventListener: AdEventListener?) {
        var uri = PlayerConfig.operatorApiUrl + "/v2/users/me"
        uri += "?app-name="
        uri += "YOUR_APP_NAME"
        val adLoadCallback: AdLoadCallback = object : AdLoadCallback {
            override fun onSuccess(response: String?, otherInfo: Map<String, String>?) {
                Logger.debug("Fill status reported successfully")
                // A null, empty or whitespace-only body counts as a failure; on this branch the
                // fail beacon is sent only when a listener is present.
                if (response == null || response.trim { it <= ' ' } == "") {
                    Logger.debug("ZLA response is null")
                    if (adEventListener != null) {
                        val adSdkError = AdError.create(AdError.AdErrorType.ERROR_FETCHING_UID)
                        adSdkError.setMessage("Not able to fetch uid")
                        adEventListener.onAdLoaded(adSdkError)
                        reportStatus(context, "fail", "")
                    }
                } else {
                    // The expected shape is {"sessionAttributes":{"user":{"subscriberId":"..."}}}.
                    // Any missing or null level throws into the catch below, so every parse
                    // failure produces one fail beacon and one ERROR_FETCHING_UID.
                    try {
                        val c = JSONObject(response)

                        if (c.isNull("sessionAttributes")) {
                            throw Exception()
                        }
                        val sessionAttributes = c.getJSONObject("sessionAttributes")
                        if (sessionAttributes.isNull("user")) {
                            throw Exception()
                        }
                        val userObj = sessionAttributes.getJSONObject("user")
                        if (userObj.isNull("subscriberId")) {
                            throw Exception()
                        }
                        // On success the id is written to the instance uid and to the shared
                        // subscriberId, and persisted under "subscriberId_key", the same key the
                        // STB path writes.
                        uid = userObj.getString("subscriberId")
                        // A blank id is treated as missing; this branch reports the error but
                        // sends no beacon.
                        if (uid == null || uid!!.trim { it <= ' ' } == "") {
                            Logger.warn("uid is NULL from ZLA")
                            if (adEventListener != null) {
                                val adSdkError = AdError.create(AdError.AdErrorType.ERROR_FETCHING_UID)
                                adSdkError.setMessage("Not able to fetch uid")
                                adEventListener.onAdLoaded(adSdkError)
                            }
                        } else {
                            Logger.debug("uid-->$uid")
                            subscriberId = uid
                            OfflineCachePrefs.setValue(
                                context, 0, "common_prefs",
                                "subscriberId_key",
                                uid
                            )
                            if (adEventListener != null && !TextUtils.isEmpty(subscriberId)) {
                                adEventListener.onAdFailed(subscriberId)
                            }
                            reportStatus(context, "success", uid)
                        }
                    } catch (e: Exception) {
                        reportStatus(context, "fail", "")
                        if (adEventListener != null) {
                            val adSdkError = AdError.create(AdError.AdErrorType.ERROR_FETCHING_UID)
                            adSdkError.setMessage("Not able to fetch uid")
                            adEventListener.onAdLoaded(adSdkError)
                        }
                    }
                }
                // Runs after every branch of onSuccess, so a later fetchUidForPhone call is not
                // turned away as already processing.
                setUidFetching(false)
            }

            override fun onError(errorCode: Int, errorDescription: Any?) {
                Logger.debug("Error while getting uid-->$errorCode-$errorDescription")
                if (adEventListener != null) {
                    val adSdkError = AdError.create(AdError.AdErrorType.ERROR_FETCHING_UID)
                    adSdkError.setMessage("Not able to fetch uid")
                    adEventListener.onAdLoaded(adSdkError)
                }
                reportStatus(context, "fail", "")
                setUidFetching(false)
            }
        }
        // The request is sent only when the ISP name contains the operator token checked below
        // (case-insensitive) and a context exists. A "hit" beacon goes out first, so the beacon
        // stream records the attempt before its success or fail beacon.
        val nimo = AdUtils.getIspName(context)
        Logger.debug("isp-->$nimo")
        if (nimo != null && nimo.contains("jionet", true) && context != null) {
            reportStatus(
                context, "hit", ""
            )
            val adAnalytics = AdAnalytics(context)
            adAnalytics.sendEvent(
                0,
                uri.trim { it <= ' ' },
                null,
                null,
                0,
                adLoadCallback,
                isHttpsEnabled,
                false
            )
        } else {
            Logger.debug("internet is other than Jio so ignoring uid call")
            if (adEventListener != null) {
                val adSdkError = AdError.create(AdError.AdErrorType.ERROR_FETCHING_UID)
                adSdkError.setMessage("Not connected with Jio network so can't fetch uid")
                adEventListener.onAdLoaded(adSdkError)
            }
            // No callback will arrive on this branch, so the in-flight flag is cleared here
            // directly.
            uidFetching = false
        }
    }

    /**
     * Sends uriString through AdAnalytics with headers that identify the device, app and SDK, and
     * passes the result to adLoadCallback.
     */
    private fun sendBeacon(
        context: Context?,
        uriString: String,
        method: Int,
        adLoadCallback: AdLoadCallback
    ) {
        Logger.debug("uid Beacon Url: $uriString")
        val headers: MutableMap<String, String?> = HashMap()

        // The ifa header is added only when an advertising id is known; TextUtils.isEmpty also
        // covers null.
        if (advertisingId != null && !TextUtils.isEmpty(advertisingId)) {
            headers["ifa"] = advertisingId
        }
        headers["vr"] = "AN-1.12.12"
        headers["ua"] = AdUtils.getUserAgent(context)
        headers["ai"] = context?.packageName
        val mccmnc = AdUtils.getMccMnc(context)
        if (!TextUtils.isEmpty(mccmnc)) {
            Logger.debug("mccmnc-->$mccmnc")
            var mcc = "0"
            var mnc = "0"
            if (mccmnc != null && !TextUtils.isEmpty(mccmnc)) {
                // The first three digits are the country code and the rest are the network code,
                // so "405857" gives cc "405" and nc "857".
                mcc = mccmnc.substring(0, 3)
                mnc = mccmnc.substring(3)
            }
            Logger.debug("mcc-->$mcc")
            Logger.debug("mnc-->$mnc")
            headers["nc"] = mnc
            headers["cc"] = mcc
        }
        // Without a context no request can be made, so the callback receives error code 0 with
        // ERROR_UNKNOWN at once.
        if (context != null) {
            val adAnalytics = AdAnalytics(context)
            adAnalytics.sendEvent(
                method,
                uriString.trim { it <= ' ' },
                null,
                headers,
                0,
                adLoadCallback,
                isHttpsEnabled,
                false
            )
        } else {
            adLoadCallback.onError(0, AdError.create(AdError.AdErrorType.ERROR_UNKNOWN))
        }
    }

    /**
     * Builds the status beacon URL; only a status containing "success" carries the uid. For
     * example, status "success", uid "abc", timestamp 1000 on a plain phone gives beaconUrl +
     * "/beacon/anb.gif?bst=success&uid=abc&timestamp=1000&dt=1".
     */
    private fun reportStatus(context: Context?, request: String, uid: String?) {
        var request = request
        val timeStamp = System.currentTimeMillis()
        var beaconUid = ""
        request =
            if (request.contains("success", ignoreCase = true)) {
                beaconUid = "&uid=$uid"
                PlayerConfig.beaconUrl + "/beacon/anb.gif?bst=" + request + beaconUid + "&timestamp=" + timeStamp
            } else {
                PlayerConfig.beaconUrl + "/beacon/anb.gif?bst=" + request + "&timestamp=" + timeStamp
            }
        // The dt parameter is 4 plus the serial number when the device type is 4, 2 for a set-top
        // box, and 1 otherwise.
        if (AdUtils.getDeviceType(context) == 4) {
            request += "&dt=" + 4 + "&sn=" + AdUtils.getSerialNumber()
        } else {
            if (AdUtils.isSetTopBox(context)) {
                request += "&dt=" + 2
            } else {
                request += "&dt=" + 1
            }
        }
        // UidStatusListener only logs, so the beacon's outcome never changes the result of the
        // fetch.
        sendBeacon(context, request, 0, UidStatusListener())
    }

    /**
     * Shared end point of the STB flow. A known subscriberId goes to onAdFailed; otherwise
     * onAdLoaded receives ERROR_FETCHING_ADVID_OR_UID with errDesc, so errDesc is seen only when
     * no subscriber id exists.
     */
    private fun notifyUidResult(adEventListener: AdEventListener?, errDesc: String) {
        Logger.debug("returning the listener")
        if (adEventListener != null) {
            if (!TextUtils.isEmpty(subscriberId)) {
                adEventListener.onAdFailed(subscriberId)
            } else {
                val adSdkError = AdError.create(AdError.AdErrorType.ERROR_FETCHING_ADVID_OR_UID)
                adSdkError.setMessage(errDesc)
                adEventListener.onAdLoaded(adSdkError)
            }
        }
    }

    /**
     * Phone chain: first the advertising id, then the subscriber id, which is sought only if the
     * advertising id was obtained. Every branch ends in cancelFetchTimer to release waiting
     * listeners. fetchUidForPhone can return without calling its listener (limit-ad-tracking
     * respected, or id already set), and then the two-second timeout releases them.
     */
    private fun fetchPhoneAdvidAndUid(context: Context?) {
        Logger.debug("inside fetchPhoneAdvid")

        fetchAdvidForPhone(context, object : AdEventListener {
            override fun onAdLoaded(adError: AdError) {
                Logger.warn("UidFetchController: fetchAdvertisingId failure")
                cancelFetchTimer()
            }

            override fun onAdFailed(response: Any?) {
                Logger.debug("UidFetchController: Advertising Id received")

                if (JioAds.getInstance().isUidServiceDisabled()) {
                    Logger.debug("UidFetchController: UID service is disabled")
                    cancelFetchTimer()
                } else if (TextUtils.isEmpty(subscriberId)) {
                    // The stored id is checked before any network call, so an id kept from an
                    // earlier session avoids the operator request.
                    subscriberId = AdUtils.getStoredSubscriberId(context)
                    if (TextUtils.isEmpty(subscriberId)) {
                        fetchUidForPhone(context, object : AdEventListener {
                            override fun onAdLoaded(adError: AdError) {
                                Logger.debug("UidFetchController: Subscriber Id failure")
                                cancelFetchTimer()
                            }

                            override fun onAdFailed(response: Any?) {
                                if (context != null) {
                                    // Subscriber state is saved only after a fresh id arrives and
                                    // a context exists.
                                    AdUtils.saveSubscriberState(context)
                                }
                                Logger.debug("UidFetchController: Subscriber Id received")
                                cancelFetchTimer()
                            }

                        })
                    } else {
                        Logger.debug("UidFetchController: Subscriber Id present")
                        cancelFetchTimer()
                    }
                } else {
                    Logger.debug("UidFetchController: Subscriber Id present")
                    cancelFetchTimer()
                }

            }

        })
    }

    /**
     * Fallback for set-top boxes when the content provider gives no advertising id. Unlike the
     * phone path, a fetched id is persisted with isReceivedFromCP true, which lets
     * loadAdvertisingIdFromPrefs accept it later. When loadAdvertisingIdInfo returns null, the
     * listener is not called at all.
     */
    private fun fetchAdvidForAndroidTv(context: Context?, adEventListener: AdEventListener?) {
        Logger.debug("inside fetchAdvidForAndroidTV")
        var rtvMessage = ""
        val info = loadAdvertisingIdInfo(context)
        if (info != null) {
            try {
                Logger.info("fetching google advid for Android TV")
                // The info object is queried by reflection, first isLimitAdTrackingEnabled and
                // then getId; a missing method or a failed cast lands in the catch.
                val cls: Class<*> = info.javaClass
                val isLimitAdTrackingEnabledMethodObj =
                    cls.getMethod("isLimitAdTrackingEnabled").invoke(info)
                limitAdTracking = isLimitAdTrackingEnabledMethodObj as Boolean
                Logger.debug("Is LAT enabled for Android TV " + limitAdTracking + " ")
                if (!limitAdTracking) {
                    val getIdMethodObj = cls.getMethod("getId").invoke(info)
                    val strAdId = getIdMethodObj as String
                    advertisingId = strAdId
                    AdUtils.updateAdvertisingId(context, strAdId, limitAdTracking)
                    fetchingAdvid = false
                    OfflineCachePrefs.setValue(
                        context, 0, "common_prefs",
                        "storeAdvertisingId",
                        advertisingId
                    )
                    OfflineCachePrefs.setValue(
                        context, 4, "common_prefs",
                        "isReceivedFromCP",
                        true
                    )
                    Logger.info("Google Advertisement Id for Android TV: $advertisingId")
                } else {
                    // With limit ad tracking on, the shared id is cleared, so the listener
                    // receives an error carrying the limit-ad-tracking message.
                    advertisingId = null
                    fetchingAdvid = false
                    rtvMessage = "Limit ad tracking is enabled in device"
                    Logger.debug("google: Can't get ADVID for Android TV")
                }
            } catch (e: Exception) {
                Logger.warn("AdvertisingIdClient dependency not found for Android TV")
                fetchingAdvid = false
                rtvMessage = "Error fetching ADVID"
            }
            // Same contract as the phone path: a non-empty id goes to onAdFailed, otherwise
            // onAdLoaded receives ERROR_FETCHING_ADVID with rtvMessage.
            if (adEventListener != null) {
                if (!TextUtils.isEmpty(advertisingId)) {
                    adEventListener!!.onAdFailed(advertisingId)
                } else {
                    val adSdkError = AdError.create(AdError.AdErrorType.ERROR_FETCHING_ADVID)
                    adSdkError.setMessage(rtvMessage)
                    adEventListener!!.onAdLoaded(adSdkError)
                }
            }
        }
    }

    /**
     * fetch advid and uid for STB
     */
    private fun fetchStbIds(context: Context) {
        // Every outcome of the STB fetch ends the pending timer, so listeners registered through
        // startUidFetchTimer are released as soon as the STB result is known.
        Logger.debug("Inside fetchSTBAdvidUid")
        fetchAdvidUidForStb(context, object : AdEventListener {
            override fun onAdFailed(response: Any?) {
                Logger.debug("onSuccess of fetchAdvidUidForSTB")
                cancelFetchTimer()
            }

            override fun onAdLoaded(adError: AdError) {
                Logger.warn("onFailure of fetchAdvidUidForSTB")
                cancelFetchTimer()
            }
        })
    }

    /**
     * Loads the class named by the string and calls its static getAdvertisingIdInfo(Context) by
     * reflection. Any failure (class absent, method missing, invocation error) yields null, which
     * callers treat as having no source for the advertising id.
     */
    private fun loadAdvertisingIdInfo(context: Context?): Any? {
        var info: Any? = null
        try {
            val cls = Class.forName("d.d.a.b.a.a.a")
            val idMethod: Method = cls.getMethod(
                "getAdvertisingIdInfo",
                Context::class.java
            )
            info = idMethod.invoke(null, context)
        } catch (ex: Exception) {
            Logger.warn("AdvertisingIdClient dependency not found")
        }
        return info
    }

    // Public Method
    fun startStbFetch(context: Context) {
        // Public STB entry point; exceptions are logged and not rethrown to the caller.
        try {
            Logger.info("Fetching advid uid for STB")
            fetchStbIds(context)
        } catch (e: Exception) {
            Logger.warn(AdUtils.getStackTraceString(e))
        }
    }

    /**
     * Notifies the queued listeners once per timer: after shutdown the reference is set to null,
     * so later calls skip notification until a new timer starts. Listeners run on whichever thread
     * calls this: the timer thread on timeout, or a fetch callback's thread otherwise.
     */
    fun cancelFetchTimer() {
        try {
            if (uidFetchTimer != null) {
                Logger.debug("Cancelling UID fetch handler")
                uidFetchTimer!!.shutdown()
                uidFetchTimer = null
                // notify and clear all the pending callbacks
                if (uidFetchListeners != null && !uidFetchListeners!!.isEmpty()) {
                    for (actionListener in uidFetchListeners!!) actionListener.onAction()
                    uidFetchListeners!!.clear()
                }
            }
        } catch (e: Exception) {
            // If a listener throws, the timer reference is dropped but the list is not cleared, so
            // the remaining listeners stay queued until a later timer is cancelled.
            Logger.warn("Exception in cancelUidFetchHandler")
            e.printStackTrace()
            uidFetchTimer = null
        }
    }

    /**
     * Fills the shared advertisingId from preferences only when none is held in memory and the
     * stored one came from the provider path (isReceivedFromCP true); a value already in memory
     * always wins. Returns the resulting id, which may be null.
     */
    fun loadAdvertisingIdFromPrefs(context: Context): String? {
        if (TextUtils.isEmpty(advertisingId)) {
            // get the advId and isReceivedFromCP(from CP)
            val isReceivedFromCP = OfflineCachePrefs.getValue(
                context, 4, "common_prefs", "isReceivedFromCP",
                false
            ) as Boolean
            val storeAdId = OfflineCachePrefs.getValue(
                context, 0, "common_prefs", "storeAdvertisingId", ""
            ) as String
            Logger.debug("isReceivedFromCP : " + isReceivedFromCP)
            if (isReceivedFromCP && !TextUtils.isEmpty(storeAdId)) {
                Logger.info("stored ADVID : $storeAdId")
                advertisingId = storeAdId
            }
        }
        return advertisingId
    }

    /**
     * Registers the listener and makes sure one timeout is pending. Listeners are added only after
     * getOrCreateInstance has created the list, and actionListener must be non-null. A call made
     * while a timer runs joins that same timeout instead of extending it.
     */
    fun startUidFetchTimer(actionListener: ActionListener?) {
        Logger.debug("Inside startUidFetchHandler")
        if (uidFetchListeners != null) uidFetchListeners!!.add(actionListener!!)
        if (uidFetchTimer == null) {
            Logger.debug("Starting UID Fetch Timer from JioAdView")
            uidFetchTimer = Executors.newScheduledThreadPool(1)
            val futureTask = Runnable {
                Logger.debug("Inside run of uidFetchHandler")
                cancelFetchTimer()
            }
            // After two seconds the task calls cancelFetchTimer, which releases listeners even if
            // no fetch has finished.
            uidFetchTimer!!.schedule(futureTask, 2, TimeUnit.SECONDS)
        }
    }

    /**
     * Reads the advertising id by reflection into the shared advertisingId and reports it. With
     * limit ad tracking on, the id is cleared; if reflection fails, the AdUtils fallback id is
     * used; if info is null, advertisingId is left unchanged, so an earlier id is still reported.
     * The listener receives onAdFailed(id) whenever the id is non-empty, whatever the message
     * says.
     */
    fun fetchAdvidForPhone(context: Context?, adEventListener: AdEventListener?) {
        Logger.debug("inside fetchAdvidForPhone")
        var message = ""
        val info = loadAdvertisingIdInfo(context)
        if (info != null) {
            try {
                Logger.info("fetching google advid")
                // fetchingAdvid is true only while the reflective read runs; every branch below
                // resets it.
                fetchingAdvid = true
                val cls: Class<*> = info.javaClass
                val isLimitAdTrackingEnabledMethodObj =
                    cls.getMethod("isLimitAdTrackingEnabled").invoke(info)
                limitAdTracking = isLimitAdTrackingEnabledMethodObj as Boolean
                Logger.debug("Is LAT enabled $limitAdTracking")
                if (!limitAdTracking) {
                    val getIdMethodObj = cls.getMethod("getId").invoke(info)
                    val strAdId = getIdMethodObj as String
                    advertisingId = strAdId
                    AdUtils.updateAdvertisingId(context, strAdId, limitAdTracking)
                    fetchingAdvid = false
                    Logger.info("Google Advertisement Id: $advertisingId")
                    message = "Error fetching Advertising Id"
                } else {
                    advertisingId = null
                    fetchingAdvid = false
                    message = "Limit ad tracking is enabled in device"
                    Logger.debug("google: Can't get ADVID")
                    // The cleared id is passed on as well, so AdUtils records the
                    // limit-ad-tracking state even when there is no id.
                    AdUtils.updateAdvertisingId(context, advertisingId, limitAdTracking)
                }
            } catch (e: Exception) {
                Logger.warn("AdvertisingIdClient dependency not found")
                fetchingAdvid = false
                message = "Error fetching ADVID"
                advertisingId = AdUtils.getFallbackAdvertisingId(context)
            }
        } else {
            message = "Error fetching Advertising Id"
        }
        if (adEventListener != null) {
            if (!TextUtils.isEmpty(advertisingId)) {
                adEventListener.onAdFailed(advertisingId)
            } else {
                val adSdkError = AdError.create(AdError.AdErrorType.ERROR_FETCHING_ADVID)
                adSdkError.setMessage(message)
                adEventListener.onAdLoaded(adSdkError)
            }
        }
    }

    /**
     * Checks run in order: service disabled, a fetch already in flight, limit ad tracking to be
     * respected, then an id already known. Only when all of these pass does it reach the network.
     * A subscriberId that is already set ends the call without notifying the listener.
     */
    fun fetchUidForPhone(context: Context?, adEventListener: AdEventListener?) {
        try {
            Logger.debug("inside fetchUid() for Phone")
            if (JioAds.getInstance().isUidServiceDisabled()) {
                if (adEventListener != null) {
                    Logger.debug("UID service is disabled")
                    val adSdkError = AdError.create(AdError.AdErrorType.ERROR_FETCHING_UID)
                    adSdkError.setMessage("UID service is disabled")
                    adEventListener.onAdLoaded(adSdkError)
                }
                return
            } else if (uidFetching) {
                if (adEventListener != null) {
                    Logger.warn("UID service is already processing")
                    val adSdkError = AdError.create(AdError.AdErrorType.ERROR_FETCHING_UID)
                    adSdkError.setMessage("UID service is already processing")
                    adEventListener.onAdLoaded(adSdkError)
                }
                return
            } else if (AdUtils.shouldRespectLimitAdTracking(context) && limitAdTracking) {
                // limit ad tracking is enabled and must be respected, so no uid is fetched
                return
            } else if (TextUtils.isEmpty(subscriberId)) {
                Logger.debug("subscriberId is null in UidFetchController so trying to fetch")
                // The in-memory uid from an earlier server response is preferred over the
                // preference lookup.
                if (uid != null && !TextUtils.isEmpty(uid)) {
                    subscriberId = uid
                    Logger.debug("uid is not null in UidFetchController class->$uid")
                    if (adEventListener != null) {
                        adEventListener.onAdFailed(subscriberId)
                    }
                    return
                } else {
                    // Check in shared preferences in case stored from previous life
                    val subId: String? =
                        AdUtils.getStoredSubscriberId(context)
                    if (!TextUtils.isEmpty(subId)) {
                        subscriberId = subId
                        Logger.debug("uid is available in pref.uid->$subId")
                        if (adEventListener != null) {
                            adEventListener.onAdFailed(subscriberId)
                        }
                        return
                    }
                }
                // Set just before the request, so concurrent calls take the already-processing
                // branch; fetchUidFromServer clears it on every path.
                uidFetching = true
                Logger.debug("Getting uid for mobile")
                fetchUidFromServer(context, adEventListener)
            } else {
                Logger.debug("uid is not null in JioAdView class")
            }
        } catch (e: Exception) {
            Logger.warn("Exception while fetching uid->$e")
            if (adEventListener != null) {
                val adSdkError = AdError.create(AdError.AdErrorType.ERROR_FETCHING_UID)
                adSdkError.setMessage("Not able to fetch uid")
                adEventListener.onAdLoaded(adSdkError)
            }
        }
    }

    /**
     * Fills the advertising id and subscriber id for a set-top box, trying memory, then
     * preferences, then the content provider, and falling back to the reflective read for the
     * advertising id. Both in-flight flags are set for the duration, and every path clears them.
     */
    fun fetchAdvidUidForStb(context: Context, adEventListener: AdEventListener?) { // Try to get advId and uid for STB
        Logger.debug("Inside fetchAdvidUidForSTB")
        var adVid: String? = null
        // This local uid shadows the instance property, so values from the provider never reach
        // the instance uid.
        var uid: String? = null
        fetchingAdvid = true
        uidFetching = true
        val advertiseEditor: SharedPreferences.Editor =
            OfflineCachePrefs.getPrefs(context, "common_prefs").edit()

        val isReceivedFromCP = OfflineCachePrefs.getValue(
            context, 4, "common_prefs", "isReceivedFromCP",
            false
        ) as Boolean
        Logger.debug("Checking subscriberId in sharedPref")
        if (TextUtils.isEmpty(subscriberId)) subscriberId =
            AdUtils.getStoredSubscriberId(
                context
            )
        // The return value is ignored; the call updates the shared advertisingId as a side effect.
        if (TextUtils.isEmpty(advertisingId)) loadAdvertisingIdFromPrefs(context)
        try {
            // Because && binds tighter than ||, the provider is queried when the advertising id is
            // missing and did not come from the provider before, or when the uid service is
            // enabled and subscriberId is missing. For example, a stored provider id with
            // isReceivedFromCP true but no subscriber id still triggers the query, for the subid
            // column.
            if (!isReceivedFromCP && TextUtils.isEmpty(advertisingId) ||
                !JioAds.getInstance().isUidServiceDisabled() && TextUtils.isEmpty(
                    subscriberId
                )
            ) {
                Logger.debug("Checking in jioads push service")
                val uri = Uri.parse("content://com.galsavik.stbadservice.SubscriberIdProvider/cte")
                val cursor = context.contentResolver.query(uri, null, null, null, null)
                // A cursor with no rows is treated the same as a missing provider.
                if (cursor != null && cursor.count > 0) {
                    Logger.debug("Jioads push service cursor is not null")
                    try {
                        //If the column contains advid then get the value.
                        if (cursor.getColumnIndex("advid") >= 0) {
                            Logger.info("Attempting to fetch advId from JioAdsPushService content provider for STB")
                            // Only the first row is read.
                            cursor.moveToFirst()
                            adVid = cursor.getString(cursor.getColumnIndex("advid"))
                            Logger.debug("JioAdsPushService advid= $adVid")
                        }
                    } catch (e: Exception) {
                        Logger.warn("Exception while getting advid JioAdsPushService for STB")
                        Logger.warn(AdUtils.getStackTraceString(e))
                        // The fallback may already call the listener here, and notifyUidResult
                        // below will call it again.
                        fetchAdvidForAndroidTv(context, adEventListener)
                    }
                    try {
                        //If the column contains subid then get the value.
                        if (cursor.getColumnIndex("subid") >= 0 && !JioAds.getInstance()
                                .isUidServiceDisabled() &&
                            TextUtils.isEmpty(
                                subscriberId
                            )
                        ) {
                            // The subid column is read only when the service is enabled and no
                            // subscriber id is known yet.
                            cursor.moveToFirst()
                            val subscrberUid =
                                cursor.getString(cursor.getColumnIndex("subid"))
                            if (subscrberUid != null && !TextUtils.isEmpty(subscrberUid)) {
                                uid = subscrberUid
                                Logger.info("JioAdsPushService UID = $uid")
                            }
                        }
                    } catch (e: Exception) {
                        Logger.warn("Exception while getting uid from JioAdsPushService for STB")
                        Logger.warn(AdUtils.getStackTraceString(e))
                    }
                    // Each read above catches its own exceptions, so this close is reached after
                    // both reads.
                    cursor.close()
                } else {
                    Logger.warn("JioAdsPushService contentprovider is null for STB")
                    fetchAdvidForAndroidTv(context, adEventListener)
                }
            } else {
                // Nothing needs fetching, so the flags are cleared and the listener receives the
                // current subscriberId. errDesc appears only if subscriberId is empty, which is
                // the case when the uid service is disabled.
                Logger.debug("advid & subscriber id are present")
                fetchingAdvid = false
                uidFetching = false
                notifyUidResult(adEventListener, "Exception while computing ADVID or UID for STB")
                return
            }
            // The provider value is adopted only if nothing else filled advertisingId, including
            // the Android TV fallback. It is saved with isReceivedFromCP true so that
            // loadAdvertisingIdFromPrefs accepts it later.
            if (TextUtils.isEmpty(advertisingId)) {
                Logger.info("ADVID fetched from content provider : $adVid")
                if (!TextUtils.isEmpty(adVid)) {
                    advertiseEditor.putString(
                        "storeAdvertisingId",
                        adVid
                    )
                    advertiseEditor.putBoolean("isReceivedFromCP", true)
                    advertiseEditor.apply()
                    advertisingId = adVid
                }
            }
            Logger.info("ADVID: $advertisingId")
            if (!TextUtils.isEmpty(advertisingId)) AdUtils.updateAdvertisingId(
                context,
                advertisingId,
                limitAdTracking
            )
            fetchingAdvid = false
            // The same test as before, run again now that the provider value is known.
            if (!JioAds.getInstance().isUidServiceDisabled() && TextUtils.isEmpty(
                    subscriberId
                )
            ) { // fetch the uid(say from STB)
                Logger.info("UID fetched from content provider : $uid")
                if (TextUtils.isEmpty(uid)) {
                    uidFetching = false
                    notifyUidResult(adEventListener, "Error fetching Subscriber Id from CP For STB")
                } else {
                    Logger.debug("uid present")
                    if (TextUtils.isEmpty(subscriberId)) {
                        // The provider uid becomes the shared subscriberId and is persisted under
                        // the same key that the phone path uses.
                        subscriberId = uid
                    }
                    Logger.info("UID: $subscriberId")
                    if (!TextUtils.isEmpty(subscriberId)) OfflineCachePrefs.setValue(
                        context, 0, "common_prefs",
                        "subscriberId_key",
                        subscriberId
                    )
                    uidFetching = false
                    notifyUidResult(adEventListener, "Error fetching Subscriber Id For STB")
                }
            } else {
                // With the service disabled or an id already present, notifyUidResult still runs,
                // so a known subscriberId reaches the listener.
                Logger.debug("UID service is disabled or subscriber id is present")
                uidFetching = false
                notifyUidResult(adEventListener, "UID service is disabled")
            }
        } catch (e: Exception) {
            // Any unexpected exception clears both flags and reports through notifyUidResult,
            // which still passes on a subscriberId found earlier.
            Logger.warn("Exception while computing ADVID or UID for STB")
            TextUtils.isEmpty(advertisingId)
            uidFetching = false
            fetchingAdvid = false
            notifyUidResult(
                adEventListener,
                "Error fetching Advertising Id or Subscriber Id For STB"
            )
        }
    }

    fun startPhoneFetch(context: Context?) {
        // Public phone entry point; exceptions are logged and not rethrown to the caller.
        try {
            Logger.info("Fetching advid for Phone")
            fetchPhoneAdvidAndUid(context)
        } catch (e: Exception) {
            Logger.warn(AdUtils.getStackTraceString(e))
        }
    }

    /**
     * Callback used for every status beacon; it only logs, so beacon delivery never affects the
     * fetch flags or the listeners.
     */
    class UidStatusListener : AdLoadCallback {
        override fun onError(errorCode: Int, errorDescription: Any?) {
            Logger.debug("uid status update failed")
        }

        override fun onSuccess(response: String?, otherInfo: Map<String, String>?) {
            Logger.debug("uid status reported successfully")
        }
    }

    /**
     * State shared by every instance and every thread that uses this controller.
     */
    companion object UidStore {
        private var instance: UidFetchController? = null
        var subscriberId: String? = null
        var advertisingId: String? = null
        /**
         * Set only by the reflective reads; fetchUidForPhone checks it before any subscriber id
         * lookup.
         */
        var limitAdTracking = false
            private set
        /**
         * True only while a reflective read or the STB flow is running.
         */
        var fetchingAdvid = false
            private set
        /**
         * In-flight guard for the subscriber id fetch; outside callers read it through
         * isUidFetching.
         */
        private var uidFetching = false
        /**
         * Replaced on every getOrCreateInstance call and passed to each AdAnalytics request.
         */
        private var isHttpsEnabled = false
        /**
         * Null until the first getOrCreateInstance call; startUidFetchTimer skips registration
         * while it is null.
         */
        private var uidFetchListeners: MutableList<ActionListener>? = null
        var fetchedAdvidSource: String? = null

        /**
         * Synchronized so that concurrent first calls create one instance and one listener list.
         * The ish flag is applied on every call, so the last caller's value wins.
         */
        @Synchronized
        fun getOrCreateInstance(ish: Boolean): UidFetchController? {
            return (instance ?: run {
                uidFetchListeners = ArrayList()
                UidFetchController().also {
                    instance = it
                }
            }).also { isHttpsEnabled = ish }
        }

        /**
         * fetchUidFromServer clears the flag through this setter on every completed response.
         */
        fun setUidFetching(uidFetching: Boolean) {
            UidStore.uidFetching = uidFetching
        }

        fun isUidFetching(): Boolean {
            return uidFetching
        }
    }
}
