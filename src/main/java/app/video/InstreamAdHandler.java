/*
 * Two RendererUtility instances named FIRST and SECOND share the pod's state: podUrls, podIndex,
 * the single podTimer, and the flag currentRendererUtility, which current() and other() read to
 * tell the playing renderer from the waiting one. The host calls start(), either directly or
 * through update() after a pod has finished. It then calls setupLayout() to choose the video
 * container and loadAd() to attach the view and enable playback, and nothing plays until
 * playbackEnabled is set. Player callbacks are posted to the main looper and lead into
 * onRendererDone(), which advances podIndex, swaps the renderers and calls showCurrent(), until
 * finishPod() walks up the view tree to the AdInterfaceHost.
 */
package app.video;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import ad.view.AdViewController;
import ad.view.VastAdController;
import ads.player.Logger;
import app.adcallback.AdController;
import app.adcallback.VideoListener;
import app.ads.core.common.base.data.AdSizeSpec;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays an in-stream video ad pod inside the ad view. The pod's media URLs come from the
 * VastAdController (getVideoUrl(0), (1), ... until null). Two renderers take turns: while one
 * plays ad N the other prepares ad N+1, so the pod runs without a gap. An in-stream video spot is
 * prepared once its first ad's media is, and rendered when the pod starts; each ad fires its own
 * VAST trackers as it plays. When the last ad ends the ad view is told that the media ended; a
 * failed ad is reported and skipped.
 */
public class InstreamAdHandler extends RelativeLayout {
    /**
     * These are the values of currentRendererUtility and the renderers' names; FIRST also gives
     * its player object number 1, and SECOND gives 2.
     */
    private static final String FIRST = "FIRST";
    private static final String SECOND = "SECOND";

    private Bundle params;
    private VastAdController vastAdController;
    private AdController adController;
    private final String adIdentifier;
    /**
     * At start the even renderer takes ad 0 and the odd one ad 1. After each swap the freed
     * renderer prepares podIndex + 1, so in a pod of 3 the even one plays ads 0 and 2 and the odd
     * one plays ad 1.
     */
    private RendererUtility evenAdRenderer;
    private RendererUtility oddAdRenderer;
    /**
     * Null before start(); current() treats any value but SECOND as FIRST.
     */
    private String currentRendererUtility;
    private final List<String> podUrls = new ArrayList<>();
    /**
     * Index into podUrls of the ad the current renderer holds; it reaches podUrls.size() when the
     * pod finishes.
     */
    private int podIndex;
    private ViewGroup parentContainer;
    private ViewGroup videoContainer;
    private boolean active;
    private boolean finished;
    private boolean playbackEnabled;
    private boolean landscape;
    /**
     * Nothing in the code resets it, so the prepared signal goes to adController at most once for
     * this handler, even across restarts.
     */
    private boolean preparedReported;
    /**
     * In seconds; null or 0 means no pod timer is started.
     */
    private Integer podDuration;
    private CountDownTimer podTimer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public InstreamAdHandler(Context context, Bundle params, VastAdController vastAdController,
                             AdController adController, String adIdentifier) {
        super(context);
        this.adIdentifier = adIdentifier;
        update(context, params, vastAdController, adController);
    }

    /** A looping pod hands in the next round's ad; a finished pod starts again with it. */
    public void update(Context context, Bundle params, VastAdController vastAdController, AdController adController) {
        this.params = params;
        this.vastAdController = vastAdController;
        this.adController = adController;
        // Only a finished pod restarts; an active pod keeps its podUrls until the next start(),
        // though later prepare(int) calls read ad ids from the new controller.
        if (finished) {
            finished = false;
            start();
        }
    }

    /** Reads the pod and prepares its first ad (and the second, on the other renderer). */
    public void start() {
        podUrls.clear();
        try {
            // Reading stops at the first null or blank URL or at an IndexOutOfBoundsException; if
            // getVideoUrl gives two URLs and then null, the pod has 2 ads.
            for (int i = 0; ; i++) {
                String url = vastAdController != null ? vastAdController.getVideoUrl(i) : null;
                if (url == null || url.trim().isEmpty()) break;
                podUrls.add(url.trim());
            }
        } catch (IndexOutOfBoundsException e) {
            // The list ends here.
        }
        Logger.debug(adSpotId() + ": instream pod of " + podUrls.size() + " ads, identifier " + adIdentifier);
        // An empty pod is marked finished right away, so a later update() calls start() again.
        if (podUrls.isEmpty()) {
            finished = true;
            reportError("Instream pod has no media");
            return;
        }
        active = true;
        podIndex = 0;
        // Earlier renderers and any running pod timer go before new ones are made, so a restarted
        // pod gets a fresh timer.
        releaseRenderers();
        evenAdRenderer = new RendererUtility(getContext(), FIRST);
        evenAdRenderer.prepare(0);
        currentRendererUtility = FIRST;
        // A single-ad pod has no odd renderer; its one ad ends the pod in onRendererDone before
        // any swap is needed.
        if (podUrls.size() > 1) {
            oddAdRenderer = new RendererUtility(getContext(), SECOND);
            oddAdRenderer.prepare(1);
        }
    }

    private String adSpotId() {
        return params != null ? params.getString("adSpotId") : null;
    }

    /** The ad view this pod's ad belongs to. */
    private AdInterfaceHost adSpot() {
        // A null controller or request gives null here, and loadAd then leaves the view where it
        // is unless a container is given.
        AdViewController request = adController != null ? adController.getAdRequest() : null;
        return request != null ? AdViewController.Companion.getAdSpot(request) : null;
    }

    private RendererUtility current() {
        return SECOND.equals(currentRendererUtility) ? oddAdRenderer : evenAdRenderer;
    }

    private RendererUtility other() {
        return SECOND.equals(currentRendererUtility) ? evenAdRenderer : oddAdRenderer;
    }

    /**
     * Builds the ad's layout: the publisher's container when given, else layoutId inflated into
     * this view (its jio_native_video_container holds the video), else this view itself.
     */
    public void setupLayout(Integer layoutId, AdInterfaceHost.AdInterfaceCallback adType, ViewGroup publisherContainer) {
        // Any earlier layout is dropped; showCurrent() below puts the current player back into the
        // new container.
        removeAllViews();
        if (publisherContainer != null) {
            // A view that already has a parent cannot be added to another one (Android throws
            // IllegalStateException), hence the detach first.
            detach(publisherContainer);
            addView(publisherContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            videoContainer = publisherContainer;
        } else if (layoutId != null && layoutId > 0) {
            View layout = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
            addView(layout);
            // The id is looked up by name at run time; a layout without it, or where that view is
            // not a ViewGroup, falls back to this view.
            int containerId = getResources().getIdentifier("jio_native_video_container", "id", getContext().getPackageName());
            View container = containerId != 0 ? layout.findViewById(containerId) : null;
            videoContainer = container instanceof ViewGroup ? (ViewGroup) container : this;
        } else {
            videoContainer = this;
        }
        Logger.debug(adSpotId() + ": instream layout set up for " + adType);
        showCurrent();
    }

    private static void detach(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
    }

    private void showCurrent() {
        RendererUtility renderer = current();
        // Nothing is shown until start() has made a renderer and a container has been chosen.
        if (renderer == null || videoContainer == null) return;
        RendererUtility waiting = other();
        // Only the current renderer's player stays attached, so just one video is on screen.
        if (waiting != null) detach(waiting.player);
        // The player is moved only when it is not already in the container.
        if (renderer.player.getParent() != videoContainer) {
            detach(renderer.player);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(CENTER_IN_PARENT);
            videoContainer.addView(renderer.player, params);
        }
        // Every showCurrent() while enabled calls play() again, but firedEvents and the podTimer
        // null check keep trackers and the timer from repeating.
        if (playbackEnabled) renderer.play();
    }

    /** Shows the pod in container (else the parent container, else the ad view) and plays it for duration seconds. */
    public void loadAd(Integer duration, AdInterfaceHost.AdInterfaceCallback adType, ViewGroup container) {
        // Priority is the given container, then the parent container, then the ad view; when all
        // are null the view stays where it is.
        ViewGroup target = container != null ? container : parentContainer != null ? parentContainer : adSpot();
        // Stored before showCurrent() so the first play() can start the timer with it; a later
        // loadAd does not restart a timer that is already running.
        podDuration = duration;
        if (target != null && getParent() != target) {
            detach(this);
            target.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // A loadAd without setupLayout plays the video in this view.
        if (videoContainer == null) videoContainer = this;
        playbackEnabled = true;
        Logger.debug(adSpotId() + ": loading instream " + adType + " for " + duration);
        showCurrent();
    }

    public void setParentContainer(ViewGroup parentContainer) {
        this.parentContainer = parentContainer;
    }

    public ViewGroup getParentContainer() {
        return parentContainer;
    }

    public void setPlaybackEnabled(boolean enabled) {
        playbackEnabled = enabled;
        RendererUtility renderer = current();
        if (renderer == null) return;
        // Enabling goes through showCurrent() so a detached player is attached before it plays;
        // disabling only pauses the current renderer.
        if (enabled) showCurrent();
        else renderer.pause();
    }

    public boolean isPlaybackActive() {
        RendererUtility renderer = current();
        return renderer != null && renderer.isMediaPlaying();
    }

    /** The host's pause of an in-stream ad. */
    public void pause() {
        setPlaybackEnabled(false);
    }

    /** The host's resume of an in-stream ad. */
    public void resume() {
        setPlaybackEnabled(true);
    }

    /** The device turned: in landscape the video fills the screen, in portrait it fits the view. */
    public void setLandscape(boolean landscape) {
        // Stored so renderers made later in start() pick up the same mode in their constructor.
        this.landscape = landscape;
        if (evenAdRenderer != null) evenAdRenderer.player.setFullScreen(landscape);
        if (oddAdRenderer != null) oddAdRenderer.player.setFullScreen(landscape);
        requestLayout();
    }

    /** Prepares the cached file on the renderer still waiting for its media. */
    public void prepareFromCache(String path) {
        // The even renderer is checked first, and only the first one that is neither prepared nor
        // playing takes the path, so one call prepares at most one renderer.
        for (RendererUtility renderer : new RendererUtility[]{evenAdRenderer, oddAdRenderer}) {
            if (renderer != null && !renderer.isMediaPrepared() && !renderer.isMediaPlaying()) {
                renderer.prepare(path);
                return;
            }
        }
    }

    private void onRendererDone(RendererUtility renderer, boolean failed) {
        // Only the playing renderer advances the pod; posts from the waiting one are dropped.
        if (renderer != current()) return;
        if (failed) reportError("Instream ad " + podIndex + " failed to play");
        // A failed ad counts as played, so the pod moves on to the next one.
        podIndex++;
        if (podIndex >= podUrls.size()) {
            finishPod();
            return;
        }
        RendererUtility next = other();
        if (next == null) {
            // With no second renderer, the same one loads the next ad and waits for its
            // preparation.
            renderer.prepare(podIndex);
        } else {
            // Swap: the waiting renderer becomes current and the finished one loads the ad after
            // it. In a pod of 3, when ad 1 ends podIndex is 2, the even renderer becomes current
            // and the odd one is cleaned, and since 3 < 3 is false it prepares nothing.
            currentRendererUtility = next == evenAdRenderer ? FIRST : SECOND;
            renderer.cleanUp();
            if (podIndex + 1 < podUrls.size()) renderer.prepare(podIndex + 1);
        }
        showCurrent();
    }

    private void finishPod() {
        Logger.debug(adSpotId() + ": instream pod finished");
        finished = true;
        active = false;
        if (podTimer != null) {
            podTimer.cancel();
            podTimer = null;
        }
        // The end signal goes to the nearest AdInterfaceHost ancestor; if none is found, none is
        // sent.
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof AdInterfaceHost)) parent = parent.getParent();
        if (parent != null) ((AdInterfaceHost) parent).onAdMediaEnd();
    }

    private void reportError(String message) {
        Logger.warn(adSpotId() + ": " + message);
        if (vastAdController != null) {
            vastAdController.reportPlayerError(message);
        }
    }

    private void releaseRenderers() {
        if (podTimer != null) {
            podTimer.cancel();
            podTimer = null;
        }
        if (evenAdRenderer != null) evenAdRenderer.cleanUp();
        if (oddAdRenderer != null) oddAdRenderer.cleanUp();
        evenAdRenderer = null;
        oddAdRenderer = null;
    }

    public void release() {
        releaseRenderers();
        removeAllViews();
        detach(this);
        active = false;
        playbackEnabled = false;
    }

    public int getAdPodCount() {
        return podUrls.size();
    }

    /** The current ad's length in seconds (0 until it is prepared). */
    public Integer getDuration() {
        Integer millis = getVideoAdDuration();
        // 2500 ms gives 2; getVideoAdDuration has already clamped negative durations to 0.
        return millis > 0 ? millis / 1000 : 0;
    }

    public Integer getVideoAdDuration() {
        RendererUtility renderer = current();
        return renderer != null ? Math.max(renderer.player.getDuration(), 0) : 0;
    }

    public Integer getVideoCurrentPosition() {
        RendererUtility renderer = current();
        return renderer != null ? renderer.player.getCurrentPosition() : 0;
    }

    /** A VAST in-stream ad brings no call-to-action text of its own. */
    public String getAdCtaText() {
        return null;
    }

    /** No mediation partner plays this pod (their adapters are absent). */
    public AdSizeSpec getCurrentMediationVideoController() {
        return null;
    }

    public boolean isActive() {
        return active;
    }

    public Boolean isFinished() {
        return finished;
    }

    public String getCurrentRendererUtility() {
        return currentRendererUtility;
    }

    public RendererUtility getEvenAdRenderer() {
        return evenAdRenderer;
    }

    public RendererUtility getOddAdRenderer() {
        return oddAdRenderer;
    }

    /**
     * One of the pod's two players. It plays one ad at a time and fires that ad's trackers once each:
     * impression and start when it plays, the quartiles as it passes them, complete at its end. Its
     * first play starts the pod timer: when the pod's duration (loadAd) runs out, the playing ad and
     * the pod end.
     */
    public final class RendererUtility implements VideoListener {
        private final VideoPlayerView player;
        private final String name;
        private final Set<String> firedEvents = new HashSet<>();
        private String adId;
        private String currentUrl;
        private boolean mediaPrepared;
        private boolean mediaPlaying;

        RendererUtility(Context context, String name) {
            this.name = name;
            player = new VideoPlayerView(context);
            player.setObjectNo(FIRST.equals(name) ? 1 : 2);
            player.setFullScreen(landscape);
        }

        /** Prepares the pod's ad at index. */
        void prepare(int index) {
            adId = vastAdController != null ? vastAdController.getAdId(index) : null;
            firedEvents.clear();
            prepare(podUrls.get(index));
        }

        void prepare(String url) {
            currentUrl = url;
            mediaPrepared = false;
            mediaPlaying = false;
            player.setJioVastViewListener(this);
            player.setVideoURI(url);
        }

        void play() {
            // A renderer whose ad was ended by endAd() or cleanUp() does not start again until it
            // is prepared.
            if (currentUrl == null) return;
            player.start();
            mediaPlaying = true;
            if (adController != null) adController.start();
            track("impression");
            track("start");
            if (podTimer == null && podDuration != null && podDuration > 0) {
                // One timer serves the whole pod, made by the first play: 30 seconds gives 30000
                // ms. The 1000L keeps the multiplication in long.
                podTimer = new CountDownTimer(podDuration * 1000L, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        podTimer = null;
                        RendererUtility renderer = current();
                        if (renderer != null) renderer.endAd();
                        finishPod();
                    }
                }.start();
            }
        }

        void pause() {
            player.pause();
            mediaPlaying = false;
        }

        private void track(String event) {
            // Passing firedEvents makes each event fire once per ad, and prepare(int) clears it
            // for the next ad.
            if (vastAdController != null) vastAdController.fireTrackingEventOnce(adId, event, adIdentifier, firedEvents);
        }

        /** The media this renderer holds (its URL or cached path), or null when it holds none. */
        public String getCurrentAdIdOrNull() {
            return currentUrl;
        }

        public boolean isMediaPrepared() {
            return mediaPrepared;
        }

        public boolean isMediaPlaying() {
            return mediaPlaying;
        }

        public void closePodTimer() {
            if (podTimer != null) {
                podTimer.cancel();
                podTimer = null;
            }
        }

        /** Ends this renderer's ad now, as if it had played to its end. */
        public void endAd() {
            // This cancels the shared pod timer, not only a timer of this renderer.
            closePodTimer();
            player.pause();
            mediaPlaying = false;
            currentUrl = null;
        }

        /** Frees this renderer for the pod's next ad; the pod timer runs on across the pod. */
        public void cleanUp() {
            player.prepare();
            detach(player);
            currentUrl = null;
            mediaPrepared = false;
            mediaPlaying = false;
        }

        @Override
        public AdInterfaceHost.AdInterfaceCallback getAdState() {
            return AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO;
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onError(boolean isError, String videoUrl) {
            // Errors take the same path as onPause, so the ad is reported and skipped.
            onPause();
        }

        /** VideoPlayerView's end of media. */
        @Override
        public void onPlay() {
            mediaPlaying = false;
            track("complete");
            // Posted so the swap runs on the main thread after this callback returns.
            mainHandler.post(() -> onRendererDone(this, false));
        }

        /** VideoPlayerView's playback error. */
        @Override
        public void onPause() {
            mediaPlaying = false;
            // A failed renderer no longer counts as prepared, so prepareFromCache may choose it.
            mediaPrepared = false;
            mainHandler.post(() -> onRendererDone(this, true));
        }

        /** VideoPlayerView's end of preparation. */
        public void onBuffer() {
            mediaPrepared = true;
            Logger.debug(adSpotId() + ": instream renderer " + name + " prepared");
            AdInterfaceHost adSpot = adSpot();
            // Only the first ad of the pod, on the current renderer, and only for an in-stream
            // video host, sends the prepared signal.
            if (!preparedReported && this == current() && podIndex == 0 && adSpot != null
                    && adSpot.getAdType() == AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO) {
                preparedReported = true;
                adController.release();
            }
        }

        public void onTimeUpdate(long duration, long position) {
            // Quartiles share the same firedEvents set, so each one fires once for this ad.
            if (vastAdController != null) vastAdController.fireQuartileEvents(adId, duration, position, adIdentifier, firedEvents);
        }
    }
}
