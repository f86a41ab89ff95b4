/*
 * Moves a progress gauge forward on its own thread until the gauge reaches its maximum,
 * requestStop is called, or an error occurs. It waits 1.5 s between ticks and takes computed steps
 * while the value is at most 75. Above that it moves one step at a time and doubles the wait after
 * each step, so the bar slows near the end.
 */
package unnamed;

import javax.microedition.lcdui.Gauge;

public final class ProgressAnimator extends Thread
{
  private Gauge gauge;
  /**
   * Volatile, so the loop sees a flag that another thread sets.
   */
  private volatile boolean stopRequested = false;

  public ProgressAnimator(Gauge progressGauge) {
    this.gauge = progressGauge;
  }

  public final void requestStop() {
    this.stopRequested = true;
  }

  public final void run()
  {
    long interval = 1500L;

    int progress = 0;
    int endValue = this.gauge.getMaxValue();
    while (true)
    {
      if (this.stopRequested) {
        return;
      }
      try
      {
        Thread.sleep(interval);
        int value = this.gauge.getValue();
        if (value >= endValue) {
          return;
        }
        int step;
        if (value > 75) {
          // near the end: advance one step at a time and double the wait
          step = 1;
          interval += interval;
        }
        else {
          endValue = this.gauge.getMaxValue();
          // With the maximum of 100 that ServiceTask uses, this gives 100 / 50 = 2.
          step = endValue / (endValue / 2);
        }
        // The value is never set past the maximum.
        if (value + step <= endValue) {
          this.gauge.setValue(value + step);
        }
      }
      catch (Throwable t)
      {
        return;
      }
    }
  }
}
