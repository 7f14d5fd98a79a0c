package com.ss.android.test;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock whose sleep() waits for real, as on a device. Robolectric's own sleep() only moves
 * its clock on, so a thread that paces itself with SystemClock.sleep (the GIF draw thread) would
 * spin and flood the main looper. Use with @Config(shadows = DeviceSleepSystemClock.class).
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class DeviceSleepSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt flag. Setting it again lets the sleeping thread
            // still see the interrupt and stop.
            Thread.currentThread().interrupt();
        }
    }
}
