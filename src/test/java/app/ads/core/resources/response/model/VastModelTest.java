/*
 * Tests VastModel's parsing of VAST XML and what it derives from the result. This covers the row
 * chosen per ad for playback, the tracker and click lists, skip offsets, pod order, wrapper
 * resolution and companion ads. The helpers build minimal ads whose media URLs encode width and
 * bitrate, so the chosen file can be read directly from the URL. A media row is an Object array
 * whose slots are shown in the first test: URL, type, ad id, click-through, width, height,
 * bitrate, file name, an empty string and a streaming flag.
 */
package app.ads.core.resources.response.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-mdpi")
public class VastModelTest {

    private static String vast(String ads) {
        return "<VAST version=\"4.0\">" + ads + "</VAST>";
    }

    /**
     * Builds an InLine ad with one 20-second linear creative, an [ERRORCODE] error URL, one
     * impression, one start tracker and one click. attributes go on Ad and linearAttributes on
     * Linear, for example a skipoffset.
     */
    private static String inline(String attributes, String linearAttributes, String mediaFiles) {
        return "<Ad " + attributes + "><InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle>"
                + "<Error><![CDATA[http://e/in?c=[ERRORCODE]]]></Error><Impression>http://i/in</Impression>"
                + "<Creatives><Creative id=\"c\"><Linear " + linearAttributes + "><Duration>00:00:20</Duration>"
                + "<TrackingEvents><Tracking event=\"start\">http://t/in-start</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>http://landing</ClickThrough><ClickTracking>http://c/in</ClickTracking></VideoClicks>"
                + "<MediaFiles>" + mediaFiles + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad>";
    }

    private static String mp4(int width, int height, int bitrate) {
        return "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"" + width + "\" height=\"" + height
                + "\" bitrate=\"" + bitrate + "\">http://m/" + width + "_" + bitrate + ".mp4?x=1</MediaFile>";
    }

    /**
     * Flattens trackers to name=value strings, kept in their original order, so whole lists can be
     * compared at once.
     */
    private static List<String> events(List<AdKeyValue> trackers) {
        List<String> events = new ArrayList<>();
        for (AdKeyValue tracker : trackers) {
            events.add(tracker.getName() + "=" + tracker.getValue());
        }
        return events;
    }

    /**
     * The callback type sets the spot kind, for example video interstitial or instream audio, and
     * that kind limits which files qualify.
     */
    private static AdInterfaceHost spot(AdInterfaceCallback type) {
        return new AdInterfaceHost(RuntimeEnvironment.getApplication(), "spot", type);
    }

    @Test
    public void parsesTheServedInlineAdIntoItsMediaRowTrackersAndErrorUrl() throws Exception {
        // The stub on disk holds a {{BASE}} placeholder, which is replaced with a fixed address
        // here.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/server/ads/qdfj0s51/ad.xml")), StandardCharsets.UTF_8)
                .replace("{{BASE}}", "http://127.0.0.1:1");
        VastModel model = VastModel.parse(xml);

        List<Object[]> rows = model.getMediaFiles(RuntimeEnvironment.getApplication(), spot(AdInterfaceCallback.INTERSTITIAL), false);
        assertEquals(1, rows.size());
        assertArrayEquals(new Object[]{"http://127.0.0.1:1/media/ad.mp4", "video/mp4", "standin-ad-1", "http://127.0.0.1:1/landing",
                320, 240, 100, "ad.mp4", "", false}, rows.get(0));
        // Reports the delivery method of the file chosen for ad 0.
        assertEquals("progressive", model.getMediaTypeAt(0));
        AdResponseDetails inline = model.getAdRequests().get(0).getInline();
        // Macros such as [ERRORCODE] are left unexpanded in the parsed model.
        assertEquals("http://127.0.0.1:1/track/error?code=[ERRORCODE]", inline.getErrorUrl());
        // The impression comes first, followed by the tracking events in document order.
        assertEquals(List.of("impression=http://127.0.0.1:1/track/impression?spot=[ADSPOT]&ad=[AD_ID]", "start=http://127.0.0.1:1/track/start",
                "firstQuartile=http://127.0.0.1:1/track/firstQuartile", "midpoint=http://127.0.0.1:1/track/midpoint",
                "thirdQuartile=http://127.0.0.1:1/track/thirdQuartile", "complete=http://127.0.0.1:1/track/complete"),
                events(inline.getTrackers()));
        assertEquals(List.of("http://127.0.0.1:1/track/click?spot=[ADSPOT]&ad=[AD_ID]"), model.getAdAt(0).getClickTrackers());
        assertEquals(5000, model.getAdAt(0).getSkipOffsetMs());
    }

    @Test
    public void picksTheMediaFileBySpotKindDeliveryScreenSizeAndBitrate() {
        // The candidates are an audio file, a VPAID script, a VPAID mp4, three progressive mp4s
        // and one streaming file.
        String files = "<MediaFile delivery=\"progressive\" type=\"audio/mpeg\" bitrate=\"64\">http://m/a.mp3</MediaFile>"
                + "<MediaFile delivery=\"progressive\" type=\"application/javascript\" apiFramework=\"VPAID\" width=\"640\" height=\"360\">http://m/v.js</MediaFile>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" apiFramework=\"VPAID\" width=\"640\" height=\"360\">http://m/vpaid.mp4</MediaFile>"
                + mp4(1920, 1080, 3000) + mp4(640, 360, 500) + mp4(640, 360, 800)
                + "<MediaFile delivery=\"streaming\" type=\"video/mp4\" width=\"1280\" height=\"720\">http://m/live.m3u8</MediaFile>";
        VastModel model = VastModel.parse(vast(inline("id=\"a\"", "", files)));

        // Video spot: progressive first, then the size nearest the 640x360 screen, then bitrate.
        Object[] row = model.getMediaFiles(RuntimeEnvironment.getApplication(), spot(AdInterfaceCallback.INTERSTITIAL), false).get(0);
        // The VPAID mp4 also matches 640x360 but is not chosen; of the two plain 640x360 files,
        // bitrate 800 beats 500, and 1920x1080 loses on size.
        assertEquals("http://m/640_800.mp4?x=1", row[0]);
        // The file name slot drops the query string "?x=1".
        assertEquals("640_800.mp4", row[7]);
        // Priority streaming takes the streamed file, which is flagged and never cached.
        row = model.getMediaFiles(RuntimeEnvironment.getApplication(), spot(AdInterfaceCallback.INTERSTITIAL), true).get(0);
        // For the streamed pick, slot 1 holds "streaming" rather than a MIME type, and slot 9, the
        // streaming flag, is true.
        assertArrayEquals(new Object[]{"http://m/live.m3u8", "streaming", true}, new Object[]{row[0], row[1], row[9]});
        // The delivery reported now follows the streamed pick.
        assertEquals("streaming", model.getMediaTypeAt(0));
        // Without a context the highest bitrate wins; an audio spot takes the audio file only.
        assertEquals("http://m/1920_3000.mp4?x=1", model.getMediaFiles(null, null, false).get(0)[0]);
        assertEquals("http://m/a.mp3", model.getMediaFiles(null, spot(AdInterfaceCallback.INSTREAM_AUDIO), false).get(0)[0]);
        // An ad with no playable file gives no row.
        String audioOnly = "<MediaFile delivery=\"progressive\" type=\"audio/mpeg\">http://m/a.mp3</MediaFile>";
        // The audio file does not qualify without an audio spot, so the ad yields no row at all
        // rather than an empty one.
        assertEquals(0, VastModel.parse(vast(inline("id=\"b\"", "", audioOnly))).getMediaFiles(null, null, false).size());
    }

    @Test
    public void readsSkipOffsetsInEveryFormAndOrdersAnAdPod() {
        // A pod given in the order 3, 1, 2, after an ad that has no sequence.
        VastModel model = VastModel.parse(vast(
                inline("id=\"standalone\"", "skipoffset=\"00:00:01\"", mp4(640, 360, 1))
                        + inline("id=\"third\" sequence=\"3\"", "", mp4(640, 360, 1))
                        + inline("id=\"first\" sequence=\"1\"", "skipoffset=\"00:01:02.250\"", mp4(640, 360, 1))
                        + inline("id=\"second\" sequence=\"2\"", "skipoffset=\"25%\"", mp4(640, 360, 1))));

        List<Object[]> rows = model.getMediaFiles(null, null, false);
        // Sequenced ads come first and in sequence order, whatever their order in the document.
        assertEquals(List.of("first", "second", "third"), List.of(rows.get(0)[2], rows.get(1)[2], rows.get(2)[2]));
        // 00:01:02.250 is 62 s plus 250 ms, which is 62250 ms.
        assertEquals(62250, model.getAdAt(0).getSkipOffsetMs());
        // 25% of the 20-second duration is 5000 ms.
        assertEquals(5000, model.getAdAt(1).getSkipOffsetMs());
        // No skipoffset gives -1, and getAdAt indexes follow the pod order.
        assertEquals(-1, model.getAdAt(2).getSkipOffsetMs());
        // The second argument is the duration in ms; "1:2" is not HH:MM:SS, so the result is -1.
        assertEquals(-1, VastModel.parseOffset("1:2", 20000));
        // A percentage above 100 is rejected with -1.
        assertEquals(-1, VastModel.parseOffset("150%", 20000));
    }

    @Test
    public void aResolvedWrapperAddsItsTrackersAndKeepsItsErrorUrl() {
        // The wrapper has a next-tag URL, an error URL, an impression, a progress tracker at 5 s
        // and a click tracker, but no media.
        VastModel model = VastModel.parse(vast("<Ad id=\"w\" sequence=\"1\"><Wrapper><AdSystem>s</AdSystem>"
                + "<VASTAdTagURI><![CDATA[http://next/vast.xml]]></VASTAdTagURI>"
                + "<Error>http://e/w?c=[ERRORCODE]</Error><Impression>http://i/w</Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"progress\" offset=\"00:00:05\">http://t/w-5s</Tracking>"
                + "</TrackingEvents><VideoClicks><ClickTracking>http://c/w</ClickTracking></VideoClicks></Linear></Creative>"
                + "</Creatives></Wrapper></Ad>"));
        // Returns the index of the first unresolved wrapper; -1 means none remain.
        assertEquals(0, model.nextWrapper());
        assertEquals(1, model.getWrapperDepth(0));
        assertEquals("http://next/vast.xml", model.getAdRequests().get(0).getRequestUrl());
        // The wrapper holds no media, so it gives no row until it is resolved.
        assertEquals(0, model.getMediaFiles(null, null, false).size());

        // Attaches the fetched inline model to wrapper 0.
        model.resolveWrapper(0, VastModel.parse(vast(inline("id=\"in\"", "", mp4(640, 360, 1)))));
        assertEquals(-1, model.nextWrapper());
        AdRequestParams request = model.getAdRequests().get(0);
        assertEquals("http://e/in?c=[ERRORCODE]", request.getInline().getErrorUrl());
        // The wrapper's error URL stays separate from the inline one.
        assertEquals("http://e/w?c=[ERRORCODE]", request.getWrapper().getErrorUrl());
        // The wrapper's trackers come before the inline ones, and a progress event's name carries
        // its offset as progress@00:00:05.
        assertEquals(List.of("impression=http://i/w", "progress@00:00:05=http://t/w-5s", "impression=http://i/in",
                "start=http://t/in-start"), events(request.getInline().getTrackers()));
        assertEquals("in", model.getMediaFiles(null, null, false).get(0)[2]);
        // Click trackers are also ordered wrapper first, then inline.
        assertEquals(List.of("http://c/w", "http://c/in"), model.getAdAt(0).getClickTrackers());

        // A wrapper whose target has no ad (or could not be had) leaves nothing to play.
        VastModel empty = VastModel.parse(vast("<Ad><Wrapper><VASTAdTagURI>http://x</VASTAdTagURI></Wrapper></Ad>"));
        // Resolving with a target that holds no ad removes the request entirely.
        empty.resolveWrapper(0, VastModel.parse(vast("")));
        assertEquals(0, empty.getAdRequests().size());
        // A root that is not VAST gives null, and so does malformed XML.
        assertNull(VastModel.parse("<html>not vast</html>"));
        assertNull(VastModel.parse("<VAST><Ad>"));
    }

    @Test
    public void readsCompanionResourcesClicksAndTrackers() {
        VastModel model = VastModel.parse(vast("<Ad id=\"a\"><InLine><Creatives><Creative><CompanionAds>"
                + "<Companion width=\"300\" height=\"250\"><StaticResource creativeType=\"image/png\">http://img/300.png</StaticResource>"
                + "<TrackingEvents><Tracking event=\"creativeView\">http://t/cv</Tracking></TrackingEvents>"
                + "<CompanionClickThrough>http://landing/c</CompanionClickThrough>"
                + "<CompanionClickTracking>http://c/c</CompanionClickTracking></Companion>"
                + "<Companion width=\"728\" height=\"90\"><IFrameResource>http://frame</IFrameResource></Companion>"
                + "</CompanionAds></Creative></Creatives></InLine></Ad>"));
        // Companions are listed in document order under the ad with id "a".
        List<VastModel.Companion> companions = model.getAd("a").getCompanions();
        VastModel.Companion image = companions.get(0);
        assertEquals(List.of("300x250", "http://img/300.png", "http://landing/c", "http://c/c", "creativeView=http://t/cv"),
                List.of(image.getWidth() + "x" + image.getHeight(), image.getStaticUrl(), image.getClickThrough(),
                        image.getClickTrackers().get(0), events(image.getTrackingEvents()).get(0)));
        // A static image companion has no HTML.
        assertNull(image.getHtml());
        // An IFrameResource URL is wrapped in full-size iframe markup.
        assertEquals("<iframe src=\"http://frame\" width=\"100%\" height=\"100%\" frameborder=\"0\" scrolling=\"no\"></iframe>",
                companions.get(1).getHtml());
    }
}
