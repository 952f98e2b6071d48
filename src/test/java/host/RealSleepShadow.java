/*
 * A Robolectric shadow of SystemClock whose sleep checks the calling thread's looper. On the main
 * looper it defers to the paused clock; on any other thread it blocks with Thread.sleep.
 */
package host;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's SystemClock.sleep: a worker thread really sleeps, as on a device, so that the
 * library's paced threads keep their pace; the main thread keeps Robolectric's fake clock.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepShadow extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        // A worker thread without a looper gets null here, which differs from the main looper, so
        // that thread really sleeps.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set so the caller's loop can see it and stop.
            Thread.currentThread().interrupt();
        }
    }
}
