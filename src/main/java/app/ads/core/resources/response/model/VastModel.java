package app.ads.core.resources.response.model;

import android.content.Context;
import android.util.DisplayMetrics;

import com.galsavik.jioads.adinterfaces.AdInterfaceHost;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A parsed VAST (2, 3 or 4) answer: one entry per Ad, InLine or Wrapper. A wrapper stays in the
 * model until resolveWrapper puts the ads fetched from its VASTAdTagURI in its place; they then
 * carry the wrapper's impressions, trackers and error URL as well.
 *
 * The media rows handed to the ad view and the player hold, per playable ad: 0 media URL, 1 MIME
 * type ("streaming" for a streamed file), 2 ad id, 3 click-through URL, 4 width, 5 height,
 * 6 bitrate, 7 media file name, 8 cache key ("" when none), 9 true when the file is streamed
 * rather than cached.
 */
public class VastModel {
    /** The VAST limit on chained wrappers. */
    public static final int MAX_WRAPPER_DEPTH = 5;

    private final List<Ad> ads = new ArrayList<>();
    private List<Ad> playableAds = new ArrayList<>();
    private List<AdRequestParams> adRequests;

    /** Parses a VAST document; null when it is not well-formed XML with a VAST root. */
    public static VastModel parse(String xml) {
        if (xml == null || xml.trim().isEmpty()) {
            return null;
        }
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            Document document = builder.parse(new InputSource(new StringReader(xml.trim())));
            Element root = document.getDocumentElement();
            if (!"VAST".equals(root.getTagName())) {
                return null;
            }
            VastModel model = new VastModel();
            int position = 0;
            for (Element adElement : children(root, "Ad")) {
                Ad ad = Ad.parse(adElement, position++);
                if (ad != null) {
                    model.ads.add(ad);
                }
            }
            model.refreshRequests();
            return model;
        } catch (Exception e) {
            return null;
        }
    }

    /** One entry per ad, in the ads' order: its inline and/or wrapper details and its tag URI. */
    public final List<AdRequestParams> getAdRequests() {
        return adRequests;
    }

    /** Index of the first wrapper not yet resolved, or -1. */
    public final int nextWrapper() {
        for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).isWrapper) {
                return i;
            }
        }
        return -1;
    }

    /** How many wrappers led to the ad at index, this one included when it is a wrapper. */
    public final int getWrapperDepth(int index) {
        return ads.get(index).depth + (ads.get(index).isWrapper ? 1 : 0);
    }

    /**
     * Puts the ads of the wrapper's target in place of the wrapper at index, each given the
     * wrapper's impressions, tracking events, click trackers and error URL. A null or empty target
     * removes the wrapper.
     */
    public final void resolveWrapper(int index, VastModel target) {
        Ad wrapper = ads.remove(index);
        if (target != null) {
            List<Ad> resolved = new ArrayList<>();
            for (Ad ad : target.ads) {
                ad.inheritFrom(wrapper);
                resolved.add(ad);
            }
            ads.addAll(index, resolved);
        }
        refreshRequests();
    }

    /**
     * The media rows of the playable ads (an ad pod in sequence order when the answer has one),
     * one per ad that has a media file this spot can play: audio files for an audio spot, video
     * files otherwise (an interstitial spot takes an audio file when its ad has no video). With isPriorityStreaming a streamed file is preferred, else a progressive
     * one; then the file whose size is nearest the screen (the highest bitrate among equals, or
     * without a context). Also fixes the rows that getMediaTypeAt reads.
     */
    public final List<Object[]> getMediaFiles(Context context, AdInterfaceHost adSpot, Boolean isPriorityStreaming) {
        boolean audio = adSpot != null && adSpot.getAdType() == AdInterfaceHost.AdInterfaceCallback.INSTREAM_AUDIO;
        boolean streaming = Boolean.TRUE.equals(isPriorityStreaming);
        int screenArea = -1;
        if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            screenArea = metrics.widthPixels * metrics.heightPixels;
        }
        List<Ad> playable = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        for (Ad ad : podOrAll()) {
            MediaFile media = ad.pickMedia(audio, streaming, screenArea);
            // An interstitial spot also plays an audio ad (the audio interstitial).
            if (media == null && adSpot != null && adSpot.getAdType() == AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL) {
                media = ad.pickMedia(true, streaming, screenArea);
            }
            if (media != null) {
                ad.selected = media;
                playable.add(ad);
                boolean streamed = "streaming".equalsIgnoreCase(media.delivery);
                rows.add(new Object[]{media.url, streamed ? "streaming" : media.type, ad.id, ad.clickThrough,
                        media.width, media.height, media.bitrate, media.fileName(), "", streamed});
            }
        }
        playableAds = playable;
        return rows;
    }

    /** "streaming" or "progressive": the delivery of row index of the last getMediaFiles. */
    public final String getMediaTypeAt(int index) {
        MediaFile media = playableAds.get(index).selected;
        return "streaming".equalsIgnoreCase(media.delivery) ? "streaming" : "progressive";
    }

    /** The playable ad at row index of the last getMediaFiles. */
    public final Ad getAdAt(int index) {
        return index >= 0 && index < playableAds.size() ? playableAds.get(index) : null;
    }

    /** The ad with this id among the playable ads, else among all ads. */
    public final Ad getAd(String adId) {
        for (Ad ad : playableAds) {
            if (ad.id.equals(adId)) {
                return ad;
            }
        }
        for (Ad ad : ads) {
            if (ad.id.equals(adId)) {
                return ad;
            }
        }
        return null;
    }

    private List<Ad> podOrAll() {
        List<Ad> pod = new ArrayList<>();
        for (Ad ad : ads) {
            if (!ad.isWrapper && ad.sequence > 0) {
                pod.add(ad);
            }
        }
        if (pod.isEmpty()) {
            for (Ad ad : ads) {
                if (!ad.isWrapper) {
                    pod.add(ad);
                }
            }
            return pod;
        }
        Collections.sort(pod, new Comparator<Ad>() {
            @Override
            public int compare(Ad first, Ad second) {
                return Integer.compare(first.sequence, second.sequence);
            }
        });
        return pod;
    }

    private void refreshRequests() {
        List<AdRequestParams> requests = new ArrayList<>();
        for (Ad ad : ads) {
            requests.add(ad.request);
        }
        adRequests = requests;
    }

    /**
     * Milliseconds of a VAST time offset: "HH:MM:SS", "HH:MM:SS.mmm", or "n%" of durationMs;
     * -1 when absent or malformed.
     */
    static long parseOffset(String offset, long durationMs) {
        if (offset == null || offset.trim().isEmpty()) {
            return -1;
        }
        String value = offset.trim();
        try {
            if (value.endsWith("%")) {
                double percent = Double.parseDouble(value.substring(0, value.length() - 1));
                return durationMs < 0 || percent < 0 || percent > 100 ? -1 : Math.round(durationMs * percent / 100);
            }
            String[] parts = value.split(":");
            if (parts.length != 3) {
                return -1;
            }
            double seconds = Double.parseDouble(parts[2]);
            return Long.parseLong(parts[0]) * 3600000L + Long.parseLong(parts[1]) * 60000L + Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        if (parent == null) {
            return result;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && tag.equals(((Element) node).getTagName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static Element child(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Trimmed text (CDATA included) of the first such child; null when missing or empty. */
    private static String text(Element parent, String tag) {
        Element element = child(parent, tag);
        return element == null ? null : text(element);
    }

    private static String text(Element element) {
        String value = element.getTextContent();
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static int number(Element element, String attribute) {
        try {
            return Integer.parseInt(element.getAttribute(attribute).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** One VAST Ad. Event names are the VAST ones; a progress event is "progress@" + its offset. */
    public static final class Ad {
        private String id;
        private int sequence;
        private boolean isWrapper;
        private int depth;
        private String clickThrough;
        private long durationMs = -1;
        private String skipOffset;
        private final List<String> clickTrackers = new ArrayList<>();
        private final List<MediaFile> mediaFiles = new ArrayList<>();
        private final List<Companion> companions = new ArrayList<>();
        private final AdRequestParams request = new AdRequestParams();
        private final AdCreative creative = new AdCreative();
        private MediaFile selected;

        private static Ad parse(Element adElement, int position) {
            Element body = child(adElement, "InLine");
            Ad ad = new Ad();
            if (body == null) {
                body = child(adElement, "Wrapper");
                if (body == null) {
                    return null;
                }
                ad.isWrapper = true;
            }
            ad.id = adElement.getAttribute("id").isEmpty() ? "ad" + position : adElement.getAttribute("id");
            ad.sequence = Math.max(number(adElement, "sequence"), 0);
            AdResponseDetails details = new AdResponseDetails();
            details.setAdType(ad.isWrapper ? "Wrapper" : "InLine");
            details.setErrorUrl(text(body, "Error"));
            List<AdKeyValue> trackers = new ArrayList<>();
            for (Element impression : children(body, "Impression")) {
                addTracker(trackers, "impression", text(impression));
            }
            Element creatives = child(body, "Creatives");
            for (Element creative : children(creatives, "Creative")) {
                Element linear = child(creative, "Linear");
                if (linear != null && ad.creative.getCreativeId() == null) {
                    ad.creative.setCreativeId(creative.getAttribute("id"));
                    ad.parseLinear(linear, trackers);
                }
                for (Element companion : children(child(creative, "CompanionAds"), "Companion")) {
                    ad.companions.add(Companion.parse(companion));
                }
            }
            details.setTrackers(trackers);
            ad.creative.setTitle(text(body, "AdTitle"));
            ad.creative.setClickUrl(ad.clickThrough);
            if (ad.isWrapper) {
                ad.request.setWrapper(details);
                ad.request.setRequestUrl(text(body, "VASTAdTagURI"));
            } else {
                ad.request.setInline(details);
            }
            return ad;
        }

        private void parseLinear(Element linear, List<AdKeyValue> trackers) {
            String duration = text(linear, "Duration");
            durationMs = parseOffset(duration, -1);
            skipOffset = linear.getAttribute("skipoffset");
            for (Element tracking : children(child(linear, "TrackingEvents"), "Tracking")) {
                String event = tracking.getAttribute("event");
                if ("progress".equals(event)) {
                    event = "progress@" + tracking.getAttribute("offset");
                }
                addTracker(trackers, event, text(tracking));
            }
            Element clicks = child(linear, "VideoClicks");
            clickThrough = text(clicks, "ClickThrough");
            for (Element click : children(clicks, "ClickTracking")) {
                if (text(click) != null) {
                    clickTrackers.add(text(click));
                }
            }
            for (Element media : children(child(linear, "MediaFiles"), "MediaFile")) {
                MediaFile file = MediaFile.parse(media);
                if (file.url != null) {
                    mediaFiles.add(file);
                }
            }
        }

        private static void addTracker(List<AdKeyValue> trackers, String event, String url) {
            if (url != null) {
                AdKeyValue tracker = new AdKeyValue();
                tracker.setName(event);
                tracker.setValue(url);
                trackers.add(tracker);
            }
        }

        /**
         * Takes over what the wrapper that led here fires: its impressions and tracking events
         * (before this ad's own), click trackers and companions (when this ad has none). An inline
         * ad keeps the wrapper's details as its wrapper, a chained wrapper keeps its own.
         */
        private void inheritFrom(Ad wrapper) {
            AdResponseDetails wrapperDetails = wrapper.request.getWrapper();
            AdResponseDetails own = isWrapper ? request.getWrapper() : request.getInline();
            List<AdKeyValue> trackers = new ArrayList<>(wrapperDetails.getTrackers());
            trackers.addAll(own.getTrackers());
            own.setTrackers(trackers);
            if (!isWrapper) {
                request.setWrapper(wrapperDetails);
            }
            depth = wrapper.depth + 1;
            clickTrackers.addAll(0, wrapper.clickTrackers);
            if (companions.isEmpty()) {
                companions.addAll(wrapper.companions);
            }
            if (sequence == 0) {
                sequence = wrapper.sequence;
            }
        }

        private MediaFile pickMedia(boolean audio, boolean priorityStreaming, final int screenArea) {
            List<MediaFile> candidates = new ArrayList<>();
            for (MediaFile file : mediaFiles) {
                if (file.type != null && file.type.toLowerCase().startsWith(audio ? "audio/" : "video/")
                        && (file.apiFramework == null || file.apiFramework.isEmpty())) {
                    candidates.add(file);
                }
            }
            List<MediaFile> preferred = new ArrayList<>();
            for (MediaFile file : candidates) {
                if ("streaming".equalsIgnoreCase(file.delivery) == priorityStreaming) {
                    preferred.add(file);
                }
            }
            if (!preferred.isEmpty()) {
                candidates = preferred;
            }
            if (candidates.isEmpty()) {
                return null;
            }
            return Collections.min(candidates, new Comparator<MediaFile>() {
                @Override
                public int compare(MediaFile first, MediaFile second) {
                    if (screenArea > 0 && !audio) {
                        int bySize = Long.compare(first.distanceTo(screenArea), second.distanceTo(screenArea));
                        if (bySize != 0) {
                            return bySize;
                        }
                    }
                    return Integer.compare(second.bitrate, first.bitrate);
                }
            });
        }

        /** Click-through URL of the linear creative. */
        public String getClickThrough() {
            return clickThrough;
        }

        public List<String> getClickTrackers() {
            return clickTrackers;
        }

        /** Media file picked by the last getMediaFiles; null when none. */
        public MediaFile getSelectedMedia() {
            return selected;
        }

        /** Milliseconds after which the ad may be skipped; -1 when it is not skippable. */
        public long getSkipOffsetMs() {
            return parseOffset(skipOffset, durationMs);
        }

        /** The error URL of the inline ad, else of the wrapper that led to it. */
        public String getErrorUrl() {
            AdResponseDetails inline = request.getInline();
            if (inline != null && inline.getErrorUrl() != null) {
                return inline.getErrorUrl();
            }
            return request.getWrapper() == null ? null : request.getWrapper().getErrorUrl();
        }

        public List<Companion> getCompanions() {
            return companions;
        }

        /** Title, click-through, creative id and picked media URL of the ad. */
        public AdCreative getCreative() {
            creative.setMediaUrl(selected != null ? selected.url : null);
            return creative;
        }
    }

    /** One MediaFile; width, height and bitrate are -1 when absent. */
    public static final class MediaFile {
        private String url;
        private String type;
        private String delivery;
        private String apiFramework;
        private int width;
        private int height;
        private int bitrate;

        private static MediaFile parse(Element element) {
            MediaFile file = new MediaFile();
            file.url = text(element);
            file.type = element.getAttribute("type");
            file.delivery = element.getAttribute("delivery");
            file.apiFramework = element.getAttribute("apiFramework");
            file.width = number(element, "width");
            file.height = number(element, "height");
            file.bitrate = number(element, "bitrate");
            return file;
        }

        private long distanceTo(int screenArea) {
            return width <= 0 || height <= 0 ? Long.MAX_VALUE : Math.abs((long) width * height - screenArea);
        }

        private String fileName() {
            String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
            return path.substring(path.lastIndexOf('/') + 1);
        }

        public String getUrl() {
            return url;
        }

        /** The MIME type, e.g. "video/mp4". */
        public String getType() {
            return type;
        }
    }

    /** One Companion with its resources; width and height are -1 when absent. */
    public static final class Companion {
        private int width;
        private int height;
        private String staticUrl;
        private String html;
        private String iframeUrl;
        private String clickThrough;
        private final List<String> clickTrackers = new ArrayList<>();
        private final List<AdKeyValue> trackingEvents = new ArrayList<>();

        private static Companion parse(Element element) {
            Companion companion = new Companion();
            companion.width = number(element, "width");
            companion.height = number(element, "height");
            companion.staticUrl = text(element, "StaticResource");
            companion.html = text(element, "HTMLResource");
            companion.iframeUrl = text(element, "IFrameResource");
            companion.clickThrough = text(element, "CompanionClickThrough");
            for (Element click : children(element, "CompanionClickTracking")) {
                if (text(click) != null) {
                    companion.clickTrackers.add(text(click));
                }
            }
            for (Element tracking : children(child(element, "TrackingEvents"), "Tracking")) {
                Ad.addTracker(companion.trackingEvents, tracking.getAttribute("event"), text(tracking));
            }
            return companion;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getStaticUrl() {
            return staticUrl;
        }

        /** The HTML to show: the HTMLResource, or an iframe of the IFrameResource; else null. */
        public String getHtml() {
            if (html != null) {
                return html;
            }
            return iframeUrl == null ? null : "<iframe src=\"" + iframeUrl + "\" width=\"100%\" height=\"100%\" frameborder=\"0\" scrolling=\"no\"></iframe>";
        }

        public String getClickThrough() {
            return clickThrough;
        }

        public List<String> getClickTrackers() {
            return clickTrackers;
        }

        /** (event, URL) pairs, creativeView among them. */
        public List<AdKeyValue> getTrackingEvents() {
            return trackingEvents;
        }
    }
}
