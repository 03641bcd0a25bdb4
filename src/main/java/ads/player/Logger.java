/*
 * Routes log calls from static shortcuts to a shared Companion that checks the SDK's current log
 * level before acting. Several names share one target: debug, d and log go to debug, warn and w go
 * to warn, and the one-argument error passes a null throwable. info writes to the Android log.
 * printLong splits long text into fixed-size pieces and hands each one to debug in order.
 */
package ads.player;

import android.util.Log;

import com.galsavik.jioads.adinterfaces.JioAds;

public final class Logger {

  public final static Companion companion = new Companion();
  /**
   * Both names refer to the same Companion object.
   */
  public final static Companion Companion = companion;

  public static void debug(String message) { companion.debug(message); }
  public static void d(String message) { companion.debug(message); }
  public static void log(String message) { companion.debug(message); }
  public static void info(String message) { companion.info(message); }
  public static void warn(String message) { companion.warn(message); }
  public static void w(String message) { companion.warn(message); }
  public static void error(String message) { companion.error(message, null); }
  public static void error(String message, Throwable throwable) { companion.error(message, throwable); }
  public static void printLong(String message) { companion.printLong(message); }

  public static final class Companion {
    private Companion() {
    }

    public final void debug(String message) {
      if (JioAds.Companion.getInstance().getLogLevel() == JioAds.LogLevel.DEBUG) {
        JioAds.LogLevel level = JioAds.LogLevel.DEBUG;
      }

    }

    public final void log(String message) {
      debug(message);
    }

    public final void logDebug(String message) {
      debug(message);
    }

    public final void logError(String message) {
      error(message, null);
    }

    public final void error(String message, Throwable throwable) {
      if (JioAds.Companion.getInstance().getLogLevel() == JioAds.LogLevel.DEBUG) {
        JioAds.LogLevel level = JioAds.LogLevel.NONE;
      }

    }

    public final void warn(String message) {
      if (JioAds.Companion.getInstance().getLogLevel() == JioAds.LogLevel.DEBUG) {
        JioAds.LogLevel level = JioAds.LogLevel.NONE;
      }

    }

    public final void info(String message) {
      // Any level other than NONE lets the message through, tagged merc. A null message is logged
      // as an empty string.
      if (JioAds.Companion.getInstance().getLogLevel() != JioAds.LogLevel.NONE) {
        Log.i("merc", message == null ? "" : message);
      }

    }

    public final void printLong(String message) {
      try {
        if (message != null) {
          // print the message in chunks of maxLogStringSize characters
          int maxLogStringSize = 4000;
          // For 9500 characters this gives 2 full chunks, [0,4000) and [4000,8000), plus a rest of
          // 1500 sent as a third. For exactly 8000 the rest is 0 and no tail is sent, and an empty
          // string sends nothing.
          int numChunks = message.length() / maxLogStringSize;
          int rest = message.length() % maxLogStringSize;

          for (int index = 0; index < numChunks; ++index) {
            int start = index * maxLogStringSize;
            int end = (index + 1) * maxLogStringSize;
            StringBuilder builder = new StringBuilder();
            String chunk = message.substring(start, end);
            // substring never returns null, so this check always passes.
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(chunk, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
            this.debug(builder.append(chunk).toString());
          }

          if (rest > 0) {
            StringBuilder builder = new StringBuilder();
            String chunk = message.substring(numChunks * maxLogStringSize, message.length());
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(chunk, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
            this.debug(builder.append(chunk).toString());
          }
        } else {
          // A null message still produces one empty debug call.
          this.debug("");
        }

      } catch (Exception ex) {
        // Failures while slicing are reported through warn with the exception's stack trace
        // instead of propagating to the caller.
        this.warn("Error while printing long Response: " + AdUtils.getStackTraceString(ex));
      }
    }
  }
}
