/*
 * Turns two kinds of JSON text into models: a content file whose slots carry time ranges and
 * product arrays, and an ads response nested as result, asi, cmps, dd and ads objects. The static
 * parse overloads forward to one shared Companion, which does the work and keeps no state between
 * calls. For ads, each ad body goes to XrayAdParser, and its image size map is narrowed by
 * XrayImageSizer to one size for the requested dimensions. An ad is kept only when a size is
 * found, together with an AdViewWrapper for its image. Errors inside one ad or branch are logged
 * and skipped, while a failure at the top of the response reaches the caller.
 */
package com.galsavik.jioads.xrayview;

import android.text.TextUtils;

import ads.nativead.AdViewWrapper;
import ads.player.AdUtils;
import ads.player.Logger;

import com.galsavik.jioads.xrayview.model.XrayContent;

import kotlin.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class to parse X-Ray View JSON responses.
 *
 * Expected ads response structure:
 * {
 *   "success": "true",
 *   "result": {
 *     "asi": {
 *       "<asiKey>": {
 *         "cmps": {
 *           "dd": {
 *             "<ddKey>": {
 *               "ads": {
 *                 "<adId>": {
 *                   "ad": { ...Ad fields... }
 *                 }
 *               }
 *             }
 *           }
 *         }
 *       }
 *     }
 *   }
 * }
 */
public final class XrayViewParser {
    /**
     * The shared, stateless instance that every static parse call goes through.
     */
    public static final Companion Companion = new Companion();

    /** The slot file: see Companion.parseContent. */
    public static XrayContent parse(String response) {
        // Returns null for empty or unparseable text rather than throwing.
        return Companion.parseContent(response);
    }

    /** The ads list with its image wrappers: see Companion.parseAdsResponse. */
    public static Pair<ArrayList<XrayAd>, HashMap<String, AdViewWrapper>> parse(String response, int[] imageSize) {
        // Unlike the content overload, this one can throw: a response that is not a JSON object,
        // or whose result is not an object, propagates out unchanged.
        return Companion.parseAdsResponse(response, imageSize);
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Null or empty text gives null without parsing. Each top-level field is copied only when
         * its key is present, so absent keys leave the model's defaults. Any exception, such as
         * malformed JSON, is printed and also turns into null, so callers cannot tell bad input
         * from empty input.
         */
        public final XrayContent parseContent(String response) {
            if (TextUtils.isEmpty(response)) {
                return null;
            }
            try {
                XrayContent content = new XrayContent();
                JSONObject jsonObject = new JSONObject(response);

                if (jsonObject.has("primaryContentId")) {
                    content.setPrimaryContentId(jsonObject.optString("primaryContentId"));
                }
                if (jsonObject.has("contentId")) {
                    content.setContentId(jsonObject.optString("contentId"));
                }
                if (jsonObject.has("contentSource")) {
                    content.setContentSource(jsonObject.optString("contentSource"));
                }

                if (jsonObject.has("slots")) {
                    JSONObject slotsJson = jsonObject.optJSONObject("slots");
                    if (slotsJson != null) {
                        Iterator<String> keys = slotsJson.keys();
                        ArrayList<XrayContent.XraySlot> xraySlots = new ArrayList<>();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Each slot's id is its key in the slots object; entries whose value
                            // is not an object are skipped.
                            JSONObject slotJson = slotsJson.optJSONObject(key);
                            if (slotJson != null) {
                                XrayContent.XraySlot.SlotTimeRange slotTimeRange =
                                        new XrayContent.XraySlot.SlotTimeRange();

                                // optLong yields 0 for a missing or non-numeric time, and product
                                // is null when absent or not an array. A slot can therefore carry
                                // a zero range or no products without failing the parse.
                                long startTimeStamp = slotJson.optLong("startTimeStamp");
                                long endTimeStamp = slotJson.optLong("endTimeStamp");
                                JSONArray product = slotJson.optJSONArray("product");

                                slotTimeRange.setStartTime(startTimeStamp);
                                slotTimeRange.setEndTime(endTimeStamp);

                                XrayContent.XraySlot xraySlot = new XrayContent.XraySlot();
                                xraySlot.setSlotId(key);
                                xraySlot.setTimeRange(slotTimeRange);
                                xraySlot.setProducts(product);
                                xraySlots.add(xraySlot);
                            }
                        }

                        // When slots is missing or not an object, this is never reached and
                        // getSlots stays null rather than empty. An object with no usable entries
                        // gives an empty list.
                        content.setSlots(xraySlots);
                    }
                }

                return content;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        public final Pair<ArrayList<XrayAd>, HashMap<String, AdViewWrapper>> parseAdsResponse(String response, int[] imageSize) {
            // This runs outside the try, so an imageSize shorter than two entries throws
            // ArrayIndexOutOfBoundsException straight to the caller.
            String sizeKey = imageSize[0] + "x" + imageSize[1];

            // The requested width and height, for example {300, 250} becoming (300, 250), are what
            // the sizer matches each ad's available sizes against.
            Pair<Integer, Integer> originalSize = new Pair<>(imageSize[0], imageSize[1]);
            ArrayList<XrayAd> ads = new ArrayList<>();
            // Every kept ad's wrapper is stored under the same key. After the loops this map holds
            // at most one entry: the wrapper of the last ad added, or nothing if none was kept.
            HashMap<String, AdViewWrapper> hashMap = new HashMap<>();
            try {
                JSONObject responseJson = new JSONObject(response);
                // Parsing continues only when success is present and reads as true ignoring case,
                // for example "true" or "TRUE". Any other value returns empty collections rather
                // than an error.
                if (responseJson.has("success")) {
                    String success = responseJson.optString("success");
                    if (!TextUtils.isEmpty(success)) {
                        if (Boolean.parseBoolean(success)) {
                            if (responseJson.has("result")) {
                                // getJSONObject throws if result is not an object, and the outer
                                // catch passes that on to the caller.
                                JSONObject result = responseJson.getJSONObject("result");
                                if (result.has("asi")) {
                                    JSONObject asi = result.optJSONObject("asi");
                                    Iterator<String> asiKeys = asi.keys();
                                    while (asiKeys.hasNext()) {
                                        // This try, and the ones per dd entry and per ad, confine
                                        // a failure to that one branch: it is logged and the loop
                                        // moves on to the next key.
                                        try {
                                            JSONObject asiKey = asi.optJSONObject(asiKeys.next());
                                            if (asiKey != null) {
                                                JSONObject cmps = asiKey.optJSONObject("cmps");
                                            if (cmps != null) {
                                                JSONObject dd = cmps.optJSONObject("dd");
                                                if (dd != null) {
                                                    Iterator<String> ddKeys = dd.keys();
                                                    while (ddKeys.hasNext()) {
                                                        try {
                                                            JSONObject ddKey = dd.optJSONObject(ddKeys.next());
                                                            if (ddKey != null) {
                                                                JSONObject adsJson = ddKey.optJSONObject("ads");
                                                                if (adsJson != null) {
                                                                    Iterator<String> adsKeys = adsJson.keys();
                                                                    while (adsKeys.hasNext()) {
                                                                        String adId = adsKeys.next();
                                                                        Logger.Companion.warn( "AdId: " + adId);
                                                                        JSONObject adKey = adsJson.optJSONObject(adId);
                                                                        if (adKey != null) {
                                                                            try {
                                                                                // optString gives the text form of ad even when it
                                                                                // is a nested object, and that text is then parsed
                                                                                // anew. A missing ad gives an empty string, and the
                                                                                // entry is skipped.
                                                                                String ad = adKey.optString("ad");
                                                                                if (!TextUtils.isEmpty(ad)) {
                                                                                    XrayAd xrayAd = new XrayAdParser().parseAd(new JSONObject(ad));
                                                                                    xrayAd.setAdId(adId);
                                                                                    String imgUrl = xrayAd.getImageUrl();
                                                                                    // The image value must itself be a JSON object of
                                                                                    // size keys to URLs. If it is not, this throws and
                                                                                    // the per-ad catch drops the ad.
                                                                                    JSONObject sizedImageUrls = new JSONObject(imgUrl);
                                                                                    Iterator<String> imgKeys = sizedImageUrls.keys();
                                                                                    // Select best image size based on available sizes and target size
                                                                                    ArrayList<String> availableSizesList = new ArrayList<>();
                                                                                    while (imgKeys.hasNext()) {
                                                                                        availableSizesList.add(imgKeys.next());
                                                                                    }

                                                                                    Logger.Companion.debug( "Available List = " +availableSizesList.toString());
                                                                                    // The sizer picks among the available keys for the
                                                                                    // requested size; when it finds none, the ad is left
                                                                                    // out of the list. If it returns (300, 250), the URL
                                                                                    // is read under the key "300x250", and optString
                                                                                    // yields an empty string if that key is absent.
                                                                                    Pair<Integer, Integer> selectedSize =
                                                                                            XrayImageSizer.Companion.getBestFittedSizeWithScaling(originalSize, availableSizesList);
                                                                                    if (selectedSize != null) {
                                                                                        Logger.Companion.debug( "Selected Size: " +selectedSize.getFirst() + " X " +  selectedSize.getSecond());
                                                                                        xrayAd.setImageUrl(sizedImageUrls.optString(selectedSize.getFirst() + "x" + selectedSize.getSecond()));
                                                                                        // Only ads with a selected size reach this point.
                                                                                        // The wrapper below carries the selected width and
                                                                                        // height, which may differ from the requested ones.
                                                                                        ads.add(xrayAd);
                                                                                        // Create AdViewWrapper with the selected size
                                                                                        AdViewWrapper adViewWrapper = new AdViewWrapper(
                                                                                                xrayAd.getImageUrl(),
                                                                                                null,
                                                                                                selectedSize.getFirst(),
                                                                                                selectedSize.getSecond(),
                                                                                                false
                                                                                        );
                                                                                        hashMap.put("mainImageByteArray", adViewWrapper);
                                                                                    }
                                                                                }
                                                                            } catch (Exception e) {
                                                                                Logger.Companion.warn(AdUtils.getStackTraceString(e));

                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        } catch (Exception e2) {
                                                            Logger.Companion.warn(String.valueOf(AdUtils.getStackTraceString(e2)));
                                                        }
                                                    }
                                                }
                                            }
                                            }
                                        } catch (Exception e3) {
                                            Logger.Companion.warn(String.valueOf(AdUtils.getStackTraceString(e3)));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                // Any throwable from the outer parse, checked or not, is passed on unchanged
                // rather than wrapped.
                throw rethrow(th);
            }

            // Return both ads and their image data
            return new Pair<>(ads, hashMap);
        }

        // Rethrows any throwable unchanged without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            // T is inferred at the call site and erased at run time, so the cast never fails. The
            // RuntimeException return type is never produced; it only lets the call follow throw,
            // so the compiler treats the branch as ending.
            throw (T) throwable;
        }
    }
}
