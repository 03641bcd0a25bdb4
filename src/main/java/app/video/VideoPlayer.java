/*
 * Declares what a video view offers its callers: play, pause, stop and seek control, a source
 * given as one URI, a URI list or a playlist, queries for position, duration, volume and state,
 * and a VideoListener for events.
 */
package app.video;

import android.view.ViewParent;

import app.adcallback.VideoListener;
import app.tornevan.ErrorLogFlags;

import java.util.ArrayList;
import java.util.Map;

public interface VideoPlayer {
    void pause();

    void release();

    void reset();

    void resume();

    void setVideoURI(String url) ;

    void start();

    void setVideoURIs(ArrayList<String> playUrlList);
    void setJioVastViewListener(VideoListener videoListener);


    int getCurrentPosition();
    ViewParent getParent();
    int getDuration();

    Integer getVolume();

    boolean isPlaying();

    void setPlaylist(ArrayList<String> playlist);

    void seekToProgress(long progress);

    void setObjectNo(int objectNo);

    void setFullScreen(boolean isFull);

    void stop();

    void prepare();

    void setVolume(float volume);

    boolean isShown();

    int getPlayerState();

    void setVisibility(int visibility);

    /**
     * Takes all ad data in one call: display text, the ad tag URI, a trigger map, a boxed and so
     * nullable linearity flag, ad and VMAP identifiers, and error-log flags.
     */
    void loadAd(String title, String description, String actionText, String adTagUri, Map<String, String> triggers, Boolean isLinear, String ad_id, ErrorLogFlags errorLogFlags,
                String vmap_ad_tag,
                String vmap_id);
}
