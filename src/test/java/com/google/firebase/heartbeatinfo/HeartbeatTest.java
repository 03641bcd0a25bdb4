/*
 * Checks the heartbeat rules: the first code for a name also carries the global heartbeat once per
 * day, and day boundaries, not 24-hour gaps, decide when the global one is due again.
 */
package com.google.firebase.heartbeatinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.google.firebase.components.ComponentContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HeartbeatTest {

  @Test
  public void codeFollowsStoredTimes() {
    HeartBeatInfo heartbeat =
        new ComponentContainer().put(Context.class, RuntimeEnvironment.getApplication()).get(DefaultHeartBeatInfo.component());

    // The first call for fire-a finds both the global and the SDK heartbeat due, which gives
    // COMBINED. An immediate repeat finds neither due. fire-b is new, but the global heartbeat was
    // already sent today, which gives SDK alone.
    assertEquals(HeartBeatInfo.HeartBeat.COMBINED, heartbeat.getHeartBeatCode("fire-a"));
    assertEquals(HeartBeatInfo.HeartBeat.NONE, heartbeat.getHeartBeatCode("fire-a"));
    assertEquals(HeartBeatInfo.HeartBeat.SDK, heartbeat.getHeartBeatCode("fire-b"));
  }

  @Test
  public void dueAgainFromTheNextDayNotWithin24Hours() {
    HeartBeatInfoStorage storage = HeartBeatInfoStorage.getInstance(RuntimeEnvironment.getApplication());
    // One day is 86,400,000 milliseconds.
    long day = 24 * 60 * 60 * 1000L;

    // day - 1 falls on day 0 and day falls on day 1, so both are due although they are only 1 ms
    // apart.
    assertTrue(storage.shouldSendGlobalHeartBeat(day - 1));
    assertTrue(storage.shouldSendGlobalHeartBeat(day));
    // 2 * day - 1 is still day 1, the day of the last stored send, so it is not due even though
    // almost 24 hours have passed.
    assertFalse(storage.shouldSendGlobalHeartBeat(2 * day - 1));
  }
}
