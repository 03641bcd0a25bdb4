package com.google.firebase;

import android.content.Context;
import com.google.firebase.components.n;
import com.google.firebase.s.e_2;
import com.google.firebase.s.g_2;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the component runtime's part: builds the heartbeat and user-agent components through the
 * stand-in container, calls them and prints the results. Run alone:
 * {@code mvn -q test -Dtest=FirebaseComponentsExample}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FirebaseComponentsExample {

  @Test
  public void run() {
    n.Container container =
        new n.Container()
            .put(Context.class, RuntimeEnvironment.getApplication())
            .putSet(g_2.class, Set.of(new g_2("kotlin", com.google.firebase.s.f_2.a())));
    com.google.firebase.p.f_2 heartbeat = container.get(com.google.firebase.p.d_2.b());
    com.google.firebase.s.i_2 userAgent = container.get(com.google.firebase.s.d_2.b());

    System.out.println("heartbeat fire-example: " + heartbeat.a("fire-example"));
    System.out.println("heartbeat fire-example again: " + heartbeat.a("fire-example"));
    System.out.println("heartbeat fire-other: " + heartbeat.a("fire-other"));
    System.out.println("user agent: " + userAgent.a());
    g_2 registered = new g_2("fire-example", "1.0");
    e_2.a().b().add(registered);
    System.out.println("user agent after registering: " + userAgent.a());
    e_2.a().b().remove(registered);
  }
}
