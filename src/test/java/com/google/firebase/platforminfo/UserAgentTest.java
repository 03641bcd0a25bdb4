/*
 * Checks that the user agent joins name/version pairs with a space, taking the injected library
 * set first and then the global registrar, which is read on every call.
 */
package com.google.firebase.platforminfo;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.ComponentContainer;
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
    UserAgentPublisher userAgent =
        new ComponentContainer()
            .putSet(LibraryVersion.class, Set.of(new LibraryVersion("lib", "1")))
            .get(DefaultUserAgentPublisher.component());
    LibraryVersion registered = new LibraryVersion("reg", "2");

    assertEquals("lib/1", userAgent.getUserAgent());
    GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().add(registered);
    try {
      // The registered pair comes after the library pair, and it appears even though it was added
      // after the publisher was built.
      assertEquals("lib/1 reg/2", userAgent.getUserAgent());
    } finally {
      // finally removes the entry even when the assertion fails, so the shared registrar is left
      // as it was found.
      GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().remove(registered);
    }
  }
}
