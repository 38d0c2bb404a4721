/*
 * Runs one shared countdown on a Handler, calling a listener at a steady rate until a target time
 * and then once at the end. create() must run first, on a thread with a Looper, because the
 * Handler binds to the thread that builds the instance; configure() then sets the static duration,
 * tick period and listener and returns that instance, and start() begins the chain. Each message
 * schedules the next, and one monitor guards start, stop and message handling, so no tick runs
 * after stop returns.
 */
package funny.song.equalizer.music.player.utils;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public class TickTimer {

    public interface TickListener {

        /**
         * Receives the milliseconds still left before the target time, not the time elapsed.
         */
        void onTick(long ellapedMillies);
        void onFinish();
    }

    private static TickListener callback;
    /**
     * The whole countdown length in milliseconds, added to elapsedRealtime on start; minInterval
     * is the gap between ticks. A new value takes effect on the next start().
     */
    private static long          interval;
    private static long          minInterval;

    private boolean cancelled = false;
    private long    targetTime;

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            synchronized (TickTimer.this) {
                if (!cancelled) {
                    final long millisLeft = targetTime - SystemClock.elapsedRealtime();

                    if (millisLeft <= 0L) {
                        if (null != callback) {
                            callback.onFinish();
                        }
                    } else {
                        final long lastTickStart = SystemClock.elapsedRealtime();
                        if (null != callback) {
                            callback.onTick(millisLeft);
                        }

                        // Time spent inside onTick is taken off the next delay so ticks keep their
                        // pace.
                        long elapsed = SystemClock.elapsedRealtime() - lastTickStart;

                        long delay;
                        // Near the end the last wait is the time left, so onFinish comes on time:
                        // 400 ms left and a 50 ms callback give a 350 ms delay.
                        if (millisLeft < minInterval) {
                            delay = millisLeft - elapsed;

                            if (delay < 0L) {
                                delay = 0L;
                            }
                        } else {
                            delay = minInterval - elapsed;

                            // When onTick overruns, whole periods are added until the delay is no
                            // longer negative, skipping missed ticks: with minInterval 1000 and a
                            // 2300 ms callback the delay goes -1300, -300, 700.
                            while (delay < 0L) {
                                delay += minInterval;
                            }
                        }

                        sendMessageDelayed(obtainMessage(1), delay);
                    }
                }
            }
        }
    };

    private static TickTimer instance;

    public static void create() {
        instance = new TickTimer();
    }

    private TickTimer() {
    }

    public static TickTimer configure(long newInterval, long newMinInterval, TickListener listener) {
        minInterval = newMinInterval;
        interval = newInterval;
        callback = listener;
        return instance;
    }

    public void setInterval(long sec) {
        interval = sec;
    }

    public final synchronized void stop() {
        cancelled = true;
        handler.removeMessages(1);
    }

    public final synchronized TickTimer start() {
        cancelled = false;
        // A restart replaces the running chain of ticks rather than adding a second one.
        handler.removeMessages(1);

        // A zero or negative duration calls onFinish at once, on the calling thread, with no
        // ticks.
        if (0L >= interval) {
            if (null != callback) {
                callback.onFinish();
            }
        } else {
            targetTime = SystemClock.elapsedRealtime() + interval;
            final Message msg = handler.obtainMessage(1);
            handler.sendMessage(msg);
        }
        return this;
    }

    /**
     * Clears the callback if it is still the given one, so a screen that closes does not silence
     * the screen that configured the timer after it.
     */
    public void clearCallback(TickListener listener) {
        if (callback == listener) {
            callback = null;
        }
    }
}
