/*
 * Prints results instead of asserting them. It shows heartbeat codes for a repeated name and a
 * different name, and the user agent before and after a version is added to the global registrar.
 * The heartbeat lines depend on the send times already stored for the application, so a second run
 * in the same storage can print different codes.
 */
package com.google.firebase;

import android.content.Context;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;
import com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar;
import com.google.firebase.platforminfo.KotlinDetector;
import com.google.firebase.platforminfo.LibraryVersion;
import com.google.firebase.platforminfo.UserAgentPublisher;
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
    // The container supplies the two things the components take from it: the application Context
    // and the set of library versions, here kotlin with its detected version.
    ComponentContainer container =
        new ComponentContainer()
            .put(Context.class, RuntimeEnvironment.getApplication())
            .putSet(LibraryVersion.class, Set.of(new LibraryVersion("kotlin", KotlinDetector.detectVersion())));
    HeartBeatInfo heartbeat = container.get(DefaultHeartBeatInfo.component());
    UserAgentPublisher userAgent = container.get(DefaultUserAgentPublisher.component());

    System.out.println("heartbeat fire-example: " + heartbeat.getHeartBeatCode("fire-example"));
    // HeartbeatTest shows that a second call for the same name right away yields NONE.
    System.out.println("heartbeat fire-example again: " + heartbeat.getHeartBeatCode("fire-example"));
    System.out.println("heartbeat fire-other: " + heartbeat.getHeartBeatCode("fire-other"));
    System.out.println("user agent: " + userAgent.getUserAgent());
    LibraryVersion registered = new LibraryVersion("fire-example", "1.0");
    // The registrar is read each time the user agent is built, so the added entry shows up without
    // rebuilding the component.
    GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().add(registered);
    System.out.println("user agent after registering: " + userAgent.getUserAgent());
    // The entry is removed again so the shared registrar is left as it was found.
    GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().remove(registered);
  }
}
