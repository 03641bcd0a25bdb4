package com.google.firebase.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.google.firebase.components.n;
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
    f_2 heartbeat =
        new n.Container().put(Context.class, RuntimeEnvironment.getApplication()).get(d_2.b());

    assertEquals(f_2.a_2.COMBINED, heartbeat.a("fire-a"));
    assertEquals(f_2.a_2.NONE, heartbeat.a("fire-a"));
    assertEquals(f_2.a_2.SDK, heartbeat.a("fire-b"));
  }

  @Test
  public void dueAgainFromTheNextDayNotWithin24Hours() {
    g_2 storage = g_2.a(RuntimeEnvironment.getApplication());
    long day = 24 * 60 * 60 * 1000L;

    assertTrue(storage.c(day - 1));
    assertTrue(storage.c(day));
    assertFalse(storage.c(2 * day - 1));
  }
}
