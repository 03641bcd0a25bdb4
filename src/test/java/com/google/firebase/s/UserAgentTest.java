package com.google.firebase.s;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.n;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserAgentTest {

  @Test
  public void joinsLibrariesAndRegisteredVersions() {
    i_2 userAgent =
        new n.Container().putSet(g_2.class, Set.of(new g_2("lib", "1"))).get(d_2.b());
    g_2 registered = new g_2("reg", "2");

    assertEquals("lib/1", userAgent.a());
    e_2.a().b().add(registered);
    try {
      assertEquals("lib/1 reg/2", userAgent.a());
    } finally {
      e_2.a().b().remove(registered);
    }
  }
}
