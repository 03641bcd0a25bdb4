/*
 * Drives one audio ad through a MediaPlayer that this class creates and releases. show() starts
 * asynchronous preparation, and the prepared listener marks it ready and plays it if showAd() was
 * already called. Three flags carry state between the callbacks: prepared, playWhenPrepared and
 * shown. releasePlayer resets prepared and shown whenever the player is dropped. The firedEvents
 * set goes with every VastAdController tracking call, so each event is sent once per AdRequest. A
 * main-looper Handler repeats the quartile check each second while the audio plays.
 * setCompanionContainer and setAdSpot must run before showAd to take effect.
 */
package video.player.vast;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ad.view.VastAdController;
import ads.player.Logger;
import app.adcallback.AdController;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;

import java.util.HashSet;
import java.util.Set;

/**
 * An audio ad (in-stream audio, or an audio interstitial): show() prepares the VAST audio file
 * (getVideoUrl(0)) and reports it prepared; showAd() plays it and shows the companion image
 * (or the placeholder) in the publisher's companion container. It fires the ad's VAST trackers once
 * each: impression and start when it plays, the quartiles as it passes them, complete at its end.
 * The end of the audio is reported to the ad view as media end; a failure is reported as an error
 * through the VastAdController.
 */
public class AdRequest {
    private final Context context;
    private final Bundle params;
    private final VastAdController vastAdController;
    private final AdController adController;
    private final boolean isInterstitial;
    private final String adIdentifier;
    private AdInterfaceHost adSpot;
    private ViewGroup companionContainer;
    private int companionWidth;
    private int companionHeight;
    private Drawable placeholder;
    private Drawable adImage;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenPrepared;
    private boolean shown;
    /**
     * This set is never cleared here, so what it recorded survives a second show() on the same
     * object.
     */
    private final Set<String> firedEvents = new HashSet<>();
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * The runnable returns without posting again once the player is null or not playing, which
     * ends the loop. A pause therefore stops it until setPlaying(true) runs it again.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) return;
            vastAdController.fireQuartileEvents(adId(), mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition(),
                    adIdentifier, firedEvents);
            // The check runs at 1000 ms intervals while the audio plays.
            progressHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Nothing is prepared here, and show() must be called to create the player.
     */
    public AdRequest(Context context, Bundle params, VastAdController vastAdController, AdController adController,
                     boolean isInterstitial, String adIdentifier) {
        this.context = context;
        this.params = params;
        this.vastAdController = vastAdController;
        this.adController = adController;
        this.isInterstitial = isInterstitial;
        this.adIdentifier = adIdentifier;
    }

    /** The companion's container and size (dp), its placeholder and its image. */
    public void setCompanionContainer(ViewGroup container, int width, int height, Drawable placeholder, Drawable adImage) {
        this.companionContainer = container;
        this.companionWidth = width;
        this.companionHeight = height;
        this.placeholder = placeholder;
        this.adImage = adImage;
    }

    public void setAdSpot(AdInterfaceHost adSpot) {
        this.adSpot = adSpot;
    }

    private String adSpotId() {
        // Null params give a null id, which the log lines print as "null".
        return params != null ? params.getString("adSpotId") : null;
    }

    private String adId() {
        // Index 0 is the only ad this class reads, and show() takes media URL 0 to match.
        return vastAdController != null ? vastAdController.getAdId(0) : null;
    }

    private void track(String event) {
        // Without a controller, tracking is skipped silently.
        if (vastAdController != null) vastAdController.fireTrackingEventOnce(adId(), event, adIdentifier, firedEvents);
    }

    /** Prepares the audio file; a missing URL or a player failure is reported as an error. */
    public void show() {
        String url = vastAdController != null ? vastAdController.getVideoUrl(0) : null;
        // A blank or whitespace-only URL counts as missing, and the trimmed URL is the one used
        // from here on.
        if (url == null || url.trim().isEmpty()) {
            reportError("Audio ad has no media file");
            return;
        }
        Logger.debug(adSpotId() + ": preparing audio ad " + url.trim() + (isInterstitial ? " (interstitial)" : "")
                + ", identifier " + adIdentifier);
        try {
            // This drops any earlier player and resets prepared and shown. playWhenPrepared is
            // kept, so a showAd() made earlier still plays the new audio once it is prepared.
            releasePlayer();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // adController.release() runs once the audio is ready. If showAd() came early,
            // playback starts from here.
            mediaPlayer.setOnPreparedListener(mp -> {
                prepared = true;
                Logger.debug(adSpotId() + ": audio ad prepared");
                if (adController != null) adController.release();
                if (playWhenPrepared) showAd();
            });
            mediaPlayer.setOnCompletionListener(mp -> {
                Logger.debug(adSpotId() + ": audio ad ended");
                track("complete");
                // Releasing here also stops the progress loop and clears shown, so setPlaying
                // after the end does nothing.
                releasePlayer();
                if (adSpot != null) adSpot.onAdMediaEnd();
                // An audio interstitial has nothing more to show: it closes, its audio completed.
                if (adSpot != null && isInterstitial) adSpot.onAdClosed(true, false);
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                releasePlayer();
                reportError("Audio ad playback error " + what + "," + extra);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            // setDataSource or prepareAsync can throw, for example on a bad URL or a wrong player
            // state. The catch then releases the half-built player and reports the failure.
            mediaPlayer.setDataSource(context, android.net.Uri.parse(url.trim()));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            releasePlayer();
            reportError("Audio ad preparation failed: " + e.getMessage());
        }
    }

    /** Plays the prepared audio (or as soon as it is prepared) and shows its companion. */
    public void showAd() {
        // Without show(), or after a release, there is no player and the request is dropped rather
        // than deferred.
        if (mediaPlayer == null) return;
        if (!prepared) {
            playWhenPrepared = true;
            return;
        }
        playWhenPrepared = false;
        // The companion goes up before start(), and impression and start are sent only after
        // playback has begun.
        showCompanion();
        mediaPlayer.start();
        shown = true;
        if (adSpot != null) adSpot.onAdRendered();
        track("impression");
        track("start");
        // The first quartile check runs at once and schedules the next one a second later.
        progress.run();
    }

    /** The in-stream play/pause: pauses the playing audio, or resumes it. */
    public void setPlaying(boolean play) {
        // Ignored until the ad has been shown. After completion or an error, shown is false again.
        if (mediaPlayer == null || !shown) return;
        if (play) mediaPlayer.start(); else mediaPlayer.pause();
        // Removing pending posts before the direct run stops a resume from starting a second loop
        // beside one still queued.
        progressHandler.removeCallbacks(progress);
        progress.run();
    }

    private void showCompanion() {
        // The ad image wins over the placeholder. With neither set, the container is left
        // untouched.
        Drawable image = adImage != null ? adImage : placeholder;
        if (companionContainer == null || image == null) return;
        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(image);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // On a density 2.0 screen, 300x250 dp becomes 600x500 px, and a size of 0 or less fills
        // the parent.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(toPx(companionWidth), toPx(companionHeight));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Earlier views are cleared, so a repeated showAd leaves only one image.
        companionContainer.removeAllViews();
        companionContainer.addView(imageView, layoutParams);
    }

    private int toPx(int dp) {
        if (dp <= 0) return ViewGroup.LayoutParams.MATCH_PARENT;
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private void reportError(String message) {
        Logger.warn(adSpotId() + ": " + message);
        if (vastAdController != null) {
            // Only the VastAdController is told; this class gives adSpot no callback on an error.
            vastAdController.reportPlayerError(message);
        }
    }

    private void releasePlayer() {
        // Pending polls are removed before the player is released and nulled.
        progressHandler.removeCallbacks(progress);
        prepared = false;
        shown = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
