package app.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import app.adcallback.VideoListener;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback;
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

/**
 * The interstitial's two players report alike to its listener: onBuffer when prepared, onPlay when the media
 * has played to its end, onPause when playback fails (the interstitial's media end and failure rest on this).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoPlayersTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> events = new ArrayList<>();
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
    ShadowMediaPlayer.setCreateListener(null);
  }

  @Test
  public void videoPlayerViewReportsPreparedEndAndFailure() throws InterruptedException {
    List<ShadowMediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:///sdcard/ad.mp4"), new MediaInfo(5000, -1));
    VideoPlayerView view = new VideoPlayerView(app);
    view.setJioVastViewListener(listener);
    view.setVideoURI("file:///sdcard/ad.mp4");
    ShadowMediaPlayer player = players.get(0);
    // The data source is set on the view's own thread.
    for (int i = 0; i < 200 && player.getMediaInfo() == null; i++) Thread.sleep(10);

    player.invokePreparedListener();
    player.invokeCompletionListener();
    player.invokeErrorListener(1, 0);
    assertEquals(List.of("buffer", "play", "pause"), events);
  }

  @Test
  public void networkManagerReportsPreparedEndAndFailure() {
    NetworkManager view = new NetworkManager(app);
    view.setJioVastViewListener(listener);
    view.setVideoURI("file:///sdcard/ad.mp4");
    view.start();
    ShadowVideoView shadow = shadowOf(view);

    shadow.getOnPreparedListener().onPrepared(null);
    assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    shadow.getOnCompletionListener().onCompletion(null);
    shadow.getOnErrorListener().onError(null, 1, 0);
    assertEquals(List.of("buffer", "play", "pause"), events);
  }
}
