package ads.player;

import android.util.Log;

import com.galsavik.jioads.adinterfaces.JioAds;

public final class Logger {

  public final static Companion companion = new Companion();

  public static final class Companion {
    private Companion() {
    }

    public final void debug(String message) {
      if (JioAds.Companion.getInstance().getLogLevel() == JioAds.LogLevel.DEBUG) {
        JioAds.LogLevel level = JioAds.LogLevel.DEBUG;
      }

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

    /**
     * Logs under the tag "merc" at any level except NONE. A null message is logged as an empty
     * string.
     */
    public final void info(String message) {
      if (JioAds.Companion.getInstance().getLogLevel() != JioAds.LogLevel.NONE) {
        Log.i("merc", message == null ? "" : message);
      }

    }

    public final void printLong(String message) {
      try {
        if (message != null) {
          // print the message in chunks of maxLogStringSize characters
          int maxLogStringSize = 4000;
          int numChunks = message.length() / maxLogStringSize;
          int rest = message.length() % maxLogStringSize;

          for (int index = 0; index < numChunks; ++index) {
            int start = index * maxLogStringSize;
            int end = (index + 1) * maxLogStringSize;
            StringBuilder builder = new StringBuilder();
            String chunk = message.substring(start, end);
            f.e0.c.k.c(chunk, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
            this.debug(builder.append(chunk).toString());
          }

          if (rest > 0) {
            StringBuilder builder = new StringBuilder();
            String chunk = message.substring(numChunks * maxLogStringSize, message.length());
            f.e0.c.k.c(chunk, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
            this.debug(builder.append(chunk).toString());
          }
        } else {
          // A null message still produces one empty debug call.
          this.debug("");
        }

      } catch (Exception ex) {
        this.warn("Error while printing long Response: " + AdUtils.getErrorText(ex));
      }
    }
  }
}
