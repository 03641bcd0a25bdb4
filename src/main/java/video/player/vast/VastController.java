/*
 * Declares VAST ad playback control: setupAd takes the ad text, tag URI, triggers and linearity,
 * and the other methods drive playback and report position and duration.
 */
package video.player.vast;

import app.adcallback.VideoListener;

import java.util.Map;

public interface VastController {
    void setupAd(String title, String description, String actionText, String adTagUri,
                 Map<String, String> triggers, boolean isLinear);

    void start();

    void pause();

    void release();

    void setJioVastViewListener(VideoListener videoListener);

    void setVideoURI(String mVideoPath);

    int getCurrentPosition();

    int getDuration();
}
