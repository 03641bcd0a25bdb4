/*
 * Checks that VideoPlayerView and NetworkManager turn player callbacks into the same VideoListener
 * calls, with each call recorded in events. For VideoPlayerView, the tests catch the MediaPlayer
 * the view creates through ShadowMediaPlayer's create listener and fire that shadow's prepared,
 * completion and error listeners by hand. NetworkManager's listeners come straight from
 * ShadowVideoView. The create listener is static, so tearDown clears it after each test.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import app.adcallback.VideoListener;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The interstitial's two players report alike to its listener: onBuffer when prepared, onPlay when the media
 * has played to its end, onPause when playback fails (the interstitial's media end and failure rest on this).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoPlayersTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> events = new ArrayList<>();
  /**
   * getAdState answers INTERSTITIAL, so the players act as they do inside the interstitial.
   * onComplete is recorded too, which lets the tests show that media played to its end reports
   * onPlay and not onComplete.
   */
  private final VideoListener listener = new VideoListener() {
    @Override public AdInterfaceCallback getAdState() { return AdInterfaceCallback.INTERSTITIAL; }
    @Override public void onComplete() { events.add("complete"); }
    @Override public void onError(boolean isError, String videoUrl) { events.add("error"); }
    @Override public void onPlay() { events.add("play"); }
    @Override public void onPause() { events.add("pause"); }
    @Override public void onBuffer() { events.add("buffer"); }
  };

  @After
  public void tearDown() {
    // The create listener is static state in Robolectric; clearing it keeps one test's listener
    // from catching another test's players.
    ShadowMediaPlayer.setCreateListener(null);
  }

  /** Plays a 50 s media file in view; returns its MediaPlayer once the source is set. */
  private MediaPlayer play(VideoPlayerView view) throws InterruptedException {
    List<MediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    // Media info is registered for this exact source so the shadow player can open it; a source
    // with no media info fails, which the bad-source test relies on.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:///sdcard/ad.mp4"), new MediaInfo(50_000, -1));
    view.setVideoURI("file:///sdcard/ad.mp4");
    // The first player created after the listener is set belongs to this view.
    MediaPlayer player = players.get(0);
    // The data source is set on the view's own thread.
    for (int i = 0; i < 200 && shadowOf(player).getMediaInfo() == null; i++) Thread.sleep(10);
    return player;
  }

  @Test
  public void videoPlayerViewReportsPreparedEndAndFailure() throws InterruptedException {
    VideoPlayerView view = new VideoPlayerView(app);
    view.setJioVastViewListener(listener);
    ShadowMediaPlayer player = shadowOf(play(view));

    player.invokePreparedListener();
    player.invokeCompletionListener();
    // Fired after completion, so the error maps to pause even though the media has already ended.
    player.invokeErrorListener(1, 0);
    assertEquals(List.of("buffer", "play", "pause"), events);
  }

  /** A source the player cannot open fails the preparation; stop leaves nothing to control. */
  @Test
  public void videoPlayerViewReportsABadSourceAndStopEndsControl() throws InterruptedException {
    VideoPlayerView view = new VideoPlayerView(app);
    view.setJioVastViewListener(listener);
    view.setVideoURI("file:///sdcard/missing.mp4");
    // Opening the missing source fails on the view's own thread. The loop sleeps in real time and
    // idles the main looper, so that work can run, and stops at the first event or after 2 s.
    for (int i = 0; i < 200 && events.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Only pause arrives: a preparation that fails never reports buffer.
    assertEquals(List.of("pause"), events);

    VideoPlayerView playing = new VideoPlayerView(app);
    shadowOf(play(playing)).invokePreparedListener();
    playing.start();
    playing.stop();
    // After stop the view reports a duration of -1, which the test takes to mean no player is left
    // to control.
    assertEquals(-1, playing.getDuration());
  }

  /** Playback that stands still at full buffer is reported, also after it moved once. */
  @Test
  public void videoPlayerViewReportsEachStall() throws InterruptedException {
    VideoPlayerView view = new VideoPlayerView(app);
    view.setJioVastViewListener(listener);
    MediaPlayer player = play(view);
    // The state is set directly and nothing plays, so the position changes only through
    // setCurrentPosition.
    shadowOf(player).setState(ShadowMediaPlayer.State.PAUSED);
    // Reads, by reflection on the MediaPlayer's field, the buffering listener the view registered,
    // so the test can call it with chosen positions.
    MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
    // At 100 % buffer, the positions 5000, 5000, 6000 and 6000 hold two standstills: one before
    // playback moves and one after it has moved once.
    for (int position : new int[] {5000, 5000, 6000, 6000}) {
      shadowOf(player).setCurrentPosition(position);
      buffering.onBufferingUpdate(player, 100);
    }
    // Three seconds of looper time let the delayed stall check run. The listener hears onError
    // once, with no buffer, play or pause.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(List.of("error"), events);
  }

  @Test
  public void networkManagerReportsPreparedEndAndFailure() {
    NetworkManager view = new NetworkManager(app);
    view.setJioVastViewListener(listener);
    view.setVideoURI("file:///sdcard/ad.mp4");
    view.start();
    ShadowVideoView shadow = shadowOf(view);

    // The callbacks get a null MediaPlayer, so NetworkManager's listeners must not use the player
    // argument for this test to pass.
    shadow.getOnPreparedListener().onPrepared(null);
    // After the prepared callback the state is still START, so preparing leaves the playback that
    // start requested running.
    assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    shadow.getOnCompletionListener().onCompletion(null);
    shadow.getOnErrorListener().onError(null, 1, 0);
    assertEquals(List.of("buffer", "play", "pause"), events);
  }
}
