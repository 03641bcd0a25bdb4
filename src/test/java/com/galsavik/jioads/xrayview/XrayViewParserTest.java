/*
 * Tests both XrayViewParser.parse overloads. The one taking only a string reads a content's slot
 * file into XrayContent. The one that also takes the target image size reads an ad answer into
 * XrayAd items plus a map of image wrappers. Cases cover skipped entries, missing fields, empty or
 * non-JSON input and a malformed result.
 */
package com.galsavik.jioads.xrayview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ads.nativead.AdViewWrapper;

import com.galsavik.jioads.xrayview.model.XrayContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kotlin.Pair;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric because the org.json classes in the plain android.jar are stubs that
 * throw.
 */
@RunWith(RobolectricTestRunner.class)
public class XrayViewParserTest {

    @Test
    public void slotFileGivesTheIdsAndEachSlotWithItsTimeRange() {
        // "bad" is a number rather than an object, so it is skipped, and s2 has no end time.
        XrayContent content = XrayViewParser.parse("{\"primaryContentId\":\"p1\",\"contentId\":\"c1\","
                + "\"slots\":{\"s1\":{\"startTimeStamp\":1000,\"endTimeStamp\":2000,\"product\":[\"a\"]},"
                + "\"s2\":{\"startTimeStamp\":2001},\"bad\":5}}");

        assertEquals("p1", content.getPrimaryContentId());
        assertEquals("c1", content.getContentId());
        List<XrayContent.XraySlot> slots = content.getSlots();
        // Slots keep the file's order.
        assertEquals(2, slots.size());
        assertEquals("s1", slots.get(0).getSlotId());
        assertEquals(Long.valueOf(1000), slots.get(0).getTimeRange().getStartTime());
        assertEquals(Long.valueOf(2000), slots.get(0).getTimeRange().getEndTime());
        assertEquals("s2", slots.get(1).getSlotId());
        // A missing endTimeStamp reads as 0.
        assertEquals(Long.valueOf(0), slots.get(1).getTimeRange().getEndTime());
    }

    @Test
    public void slotFileThatIsEmptyOrNotJsonGivesNothing() {
        // Empty and non-JSON input both give null content.
        assertNull(XrayViewParser.parse(""));
        assertNull(XrayViewParser.parse("not json"));
        // Without slots the content still parses, but its slot list is null rather than empty.
        assertNull(XrayViewParser.parse("{\"contentId\":\"c1\"}").getSlots());
    }

    /**
     * Wraps the ads under asi.a1.cmps.dd.d1.ads, with success passed as a string.
     */
    private static String adsResponse(String success, String ads) {
        return "{\"success\":\"" + success + "\",\"result\":{\"asi\":{\"a1\":{\"cmps\":{\"dd\":{\"d1\":{\"ads\":"
                + ads + "}}}}}}}";
    }

    /**
     * Two image sizes are offered, and for a 300x250 target the exact 300x250 must win over
     * 600x500.
     */
    private static final String AD_ONE = "\"ad1\":{\"ad\":{\"title\":\"Shoes\",\"slotIndex\":1299,"
            + "\"keywords\":[\"http://t/imp1\"],\"tags\":[\"http://t/clk1\"],"
            + "\"imageUrl\":{\"600x500\":\"http://m/big.png\",\"300x250\":\"http://m/exact.png\"}}}";

    @Test
    public void adsListGivesEachAdWithTheImageOfTheBestFittingSize() {
        // ad2 has only a key that is not a size, ad3's imageUrl is a string, and ad4 has no ad, so
        // all three are dropped.
        Pair<ArrayList<XrayAd>, HashMap<String, AdViewWrapper>> result = XrayViewParser.parse(
                adsResponse("true", "{" + AD_ONE + ",\"ad2\":{\"ad\":{\"title\":\"Hat\","
                        + "\"imageUrl\":{\"big\":\"http://m/x.png\"}}},\"ad3\":{\"ad\":{\"title\":\"Bag\","
                        + "\"imageUrl\":\"http://m/plain.png\"}},\"ad4\":{}}"),
                new int[] {300, 250});

        List<XrayAd> ads = result.getFirst();
        assertEquals(1, ads.size());
        XrayAd ad = ads.get(0);
        assertEquals("ad1", ad.getAdId());
        assertEquals("Shoes", ad.getTitle());
        assertEquals(1299, ad.getSlotIndex());
        assertEquals("http://m/exact.png", ad.getImageUrl());
        // keywords and tags are read as plain string lists.
        assertEquals(Arrays.asList("http://t/imp1"), ad.getKeywords());
        assertEquals(Arrays.asList("http://t/clk1"), ad.getTags());
        // The map holds the chosen image under mainImageByteArray, with its size parsed from the
        // key.
        AdViewWrapper wrapper = result.getSecond().get("mainImageByteArray");
        assertEquals("http://m/exact.png", wrapper.getUrl());
        assertEquals(300, wrapper.getWidth());
        assertEquals(250, wrapper.getHeight());
    }

    @Test
    public void adsListNotMarkedSuccessIsEmptyAndMalformedIsThrown() {
        // A success other than "true" gives an empty list even with a valid ad.
        assertTrue(XrayViewParser.parse(adsResponse("false", "{" + AD_ONE + "}"), new int[] {300, 250})
                .getFirst().isEmpty());
        // A missing result also gives an empty list.
        assertTrue(XrayViewParser.parse("{\"success\":\"true\"}", new int[] {300, 250}).getFirst().isEmpty());
        try {
            // A result that is an array makes parse throw a JSONException to the caller.
            XrayViewParser.parse("{\"success\":\"true\",\"result\":[]}", new int[] {300, 250});
            fail("a result that is not an object reaches the caller");
        } catch (Exception e) {
            assertTrue(e instanceof JSONException);
        }
    }
}
