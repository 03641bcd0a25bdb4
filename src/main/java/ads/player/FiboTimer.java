/*
 * Runs one Android CountDownTimer at a time, ticking each second, whose length in minutes follows
 * a Fibonacci-like series, and calls the given FinishListener when it ends. The series state lives
 * in the fields and survives stop, so each start call takes the next step.
 */
package ads.player;

import android.os.CountDownTimer;

public final class FiboTimer {

  private double startMarker = -1.0;

  private double previousDelay = 1.0;
  private double lastDelay = 1.0;
  private double currentDelay;

  private final double baseDelay = 1.0;
  private final double maxDelay = 24 * 60.0;

  private long elapsedMs = 1000;

  private CountDownTimer timer;
  private long durationMs;

  private boolean running;

  private FinishListener finishListener;

  public interface FinishListener {
    void onFinish();
  }

  public final boolean isRunning() {
    return this.running;
  }

  public final void start(String packageName, final FinishListener onFiboFinish) {

    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(packageName, "packageName");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onFiboFinish, "onFiboFinish");

    finishListener = onFiboFinish;
    running = true;

    // Delay in minutes; it grows along the Fibonacci sequence until maxDelay is reached
    double currentDelay;
    // Successive calls give 1, 1, 2, 3, 5 minutes and so on. The first call uses baseDelay, and
    // the second finds currentDelay still 0 and sets it to baseDelay. Later calls add
    // previousDelay and lastDelay, e.g. 1+2 gives 3 and shifts the pair to 2 and 3. Once the value
    // is no longer below maxDelay it stops changing.
    if (startMarker == -1.0) {
      currentDelay = baseDelay;
      startMarker = 0.0;
    } else {
      if (this.currentDelay == 0.0) {
        this.currentDelay = baseDelay;
      } else if (this.currentDelay < maxDelay) {
        this.currentDelay = (previousDelay + lastDelay);
        previousDelay = lastDelay;
        lastDelay = this.currentDelay;
      }
      else if(this.currentDelay == maxDelay){
        this.currentDelay = maxDelay;
      }
      currentDelay = this.currentDelay;
    }

    // Minutes become milliseconds here, e.g. 3 becomes 180000.
    final long delayMillis = (long) (currentDelay * 60 * 1000);

    durationMs = delayMillis;

    // Any earlier countdown is cancelled first, so its onFinish cannot fire after the new one
    // starts.
    if (timer != null) {
      timer.cancel();
      timer = null;
    }

    if (durationMs > 0) {
      timer = new CountDownTimer(durationMs, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
          elapsedMs += 1000;
        }

        @Override
        public void onFinish() {
          elapsedMs += 1000;
          timer = null;
          running = false;
          if (onFiboFinish != null) {
            onFiboFinish.onFinish();
          }
        }
      };

      timer.start();
    }
  }

  public final void stop() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    running = false;
  }
}
