/*
 * Runs Example inside a test. It marks external storage as mounted, starts the services, RTMP
 * server and microphone the example relies on, and starts the example with an MP4 under target. It
 * then turns the main looper until the example reports done.
 */
package com.netease.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import host.Microphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Rtmp;
import standin.Services;

/**
 * Runs the example under Robolectric (the host): starts the stand-ins it needs (the services and
 * the RTMP server), and turns the main looper, as a device does, until the example is done.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Services.get();
        Rtmp.start();
        Microphone.install();
        Example example = new Example();
        example.start(RuntimeEnvironment.getApplication(), new File("target/example.mp4").getAbsoluteFile());
        // At most 600 turns of 50 ms, about 30 seconds; the five-second stop falls due after about
        // 100 turns.
        for (int i = 0; i < 600 && !example.isDone(); i++) {
            // Advances the paused main looper by 50 ms and runs whatever falls due, such as the
            // delayed stop; the sleep gives background threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
