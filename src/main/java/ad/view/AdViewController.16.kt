package ad.view

import android.text.TextUtils
import ads.player.Logger
import app.video.InstreamAdHandler
import com.galsavik.jioads.adinterfaces.JioAds
import com.galsavik.jioads.adinterfaces.g_2

class AdViewController {

    private var adSpot: g_2? = null
    private var adType: g_2.a_2? = null
    private var instreamAd: InstreamAdHandler? = null
   /**
    * Builds the targeting map for an ad request. Each key takes the ad spot's own value when it is
    * non-empty, and otherwise the matching value from the shared JioAds.c.instance. When both are
    * null or empty, the key is left out rather than sent blank. Example: a channelID of "" and a
    * w() of "42" give chid=42.
    */
   fun buildRequestParams3(): HashMap<String, String> {
        // This is a HashMap, so iterating it does not follow the order in which keys were added.
        val params = HashMap<String, String>()
       // TextUtils.isEmpty treats null and "" alike, so a null adSpot or an unset field both take
       // the fallback branch.
       if (!TextUtils.isEmpty(adSpot?.channelID)) {
           params["chid"] = adSpot?.channelID!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.w())) {
               params["chid"] = JioAds.c.instance.w()!!
           }
       }
       if (!TextUtils.isEmpty(adSpot?.channelName)) {
           params["chnm"] = adSpot?.channelName!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.x())) {
               params["chnm"] = JioAds.c.instance.x()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.showName)) {
           params["shnm"] = adSpot?.showName!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.T())) {
               params["shnm"] = JioAds.c.instance.T()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.pageCategory)) {
           params["pcat"] = adSpot?.pageCategory!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.P())) {
               params["pcat"] = JioAds.c.instance.P()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.sectionCategory)) {
           params["scat"] = adSpot?.sectionCategory!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.S())) {
               params["scat"] = JioAds.c.instance.S()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.languageOfArticle)) {
           params["loa"] = adSpot?.languageOfArticle!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.K())) {
               params["loa"] = JioAds.c.instance.K()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.language)) {
           params["lang"] = adSpot?.language!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.J())) {
               params["lang"] = JioAds.c.instance.J()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.contentID)) {
           params["ctid"] = adSpot?.contentID!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.z())) {
               params["ctid"] = JioAds.c.instance.z()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.contentType)) {
           params["ctype"] = adSpot?.contentType!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.A())) {
               params["ctype"] = JioAds.c.instance.A()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.vendor)) {
           params["vnm"] = adSpot?.vendor!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.V())) {
               params["vnm"] = JioAds.c.instance.V()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.actor)) {
           params["act"] = adSpot?.actor!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.r())) {
               params["act"] = JioAds.c.instance.r()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.objects)) {
           params["obj"] = adSpot?.objects!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.O())) {
               params["obj"] = JioAds.c.instance.O()!!
           }
       }

       // Kids protection is an object whose value string is what gets sent. A missing object falls
       // back the same way an empty string does.
       if (!TextUtils.isEmpty(adSpot?.isKidsProtected?.value)) {
           params["iskp"] = adSpot?.isKidsProtected?.value!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.H()?.value)) {
               params["iskp"] = JioAds.c.instance.H()?.value!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.appVersion)) {
           params["avr"] = adSpot?.appVersion!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.u())) {
               params["avr"] = JioAds.c.instance.u()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.genre)) {
           params["gnr"] = adSpot?.genre!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.F())) {
               params["gnr"] = JioAds.c.instance.F()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.state)) {
           params["st"] = adSpot?.state!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.U())) {
               params["st"] = JioAds.c.instance.U()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.city)) {
           params["ci"] = adSpot?.city!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.y())) {
               params["ci"] = JioAds.c.instance.y()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.age)) {
           params["ag"] = adSpot?.age!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.s())) {
               params["ag"] = JioAds.c.instance.s()!!
           }
       }

       // Gender follows the same pattern as kids protection: its value string is checked and sent,
       // not the object itself.
       if (!TextUtils.isEmpty(adSpot?.gender?.value)) {
           params["gn"] = adSpot?.gender?.value!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.E()?.value)) {
               params["gn"] = JioAds.c.instance.E()?.value!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.country)) {
           params["co"] = adSpot?.country!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.B())) {
               params["co"] = JioAds.c.instance.B()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.pincode)) {
           params["pc"] = adSpot?.pincode!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.Q())) {
               params["pc"] = JioAds.c.instance.Q()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.keywords)) {
           params["kwrds"] = adSpot?.keywords!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.I())) {
               params["kwrds"] = JioAds.c.instance.I()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.placementName)) {
           params["pln"] = adSpot?.placementName!!
       } else {
           if (!TextUtils.isEmpty(JioAds.c.instance.R())) {
               params["pln"] = JioAds.c.instance.R()!!
           }
       }

        // If neither source supplies anything, the map is empty.
        return params
    }
    /**
     * The source of the rate depends on adType. Custom native ads use the spot's refreshRate, and
     * instream video uses the instream ad's duration.
     */
    fun getRefreshRate(): Int {
        if (adType === g_2.a_2.CUSTOM_NATIVE) {
            adSpot?.let { return it.refreshRate!! }
        } else if (adType === g_2.a_2.INSTREAM_VIDEO) {
            Logger.log("getting ad duration from instream class= " + instreamAd)
            instreamAd?.let { return it.duration!! }
        }
        // Reached for any other ad type, or when the matching adSpot or instreamAd is null.
        // Callers get 0 in those cases.
        return 0
    }
}
