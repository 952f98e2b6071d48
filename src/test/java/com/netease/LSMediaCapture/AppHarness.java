/*
 * Builds the app side of a live-streaming test. The constructor marks external storage as mounted,
 * gets the services and the local RTMP server's record folder and installs the microphone, then
 * creates lsMediaCapture with itself as message handler. Tests then call preview, start and stop,
 * which drive the capture and block on the matching messages through await, and finish with
 * release. Every message is kept with its code, so a test can wait for the n-th one even if it
 * came before the wait began.
 */
package com.netease.LSMediaCapture;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.netease.vcloud.video.render.NeteaseView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import host.Microphone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Rtmp;
import standin.Services;

/**
 * What an app does around lsMediaCapture, for the tests: a handler that keeps every message (they
 * come from the library's callback thread), the main looper idled while waiting for one, a
 * preview, the stand-ins running.
 */
final class AppHarness implements lsMessageHandler {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Guarded by its own monitor, because handleMessage runs on the library's thread while the
     * test thread reads the list.
     */
    final List<Object[]> messages = new ArrayList<>();
    final Services services;
    final File records;
    final lsMediaCapture capture;
    NeteaseView view;

    AppHarness() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        services = Services.get();
        // The folder where the server writes each pushed stream as name.flv; recorded looks for
        // files in it.
        records = Rtmp.start();
        Microphone.install();
        lsMediaCapture.LsMediaCapturePara para = new lsMediaCapture.LsMediaCapturePara();
        para.setContext(context);
        para.setMessageHandler(this);
        para.setLogLevel(lsLogUtil.LogLevel.INFO);
        capture = new lsMediaCapture(para);
    }

    @Override
    public void handleMessage(int code, Object obj) {
        synchronized (messages) {
            messages.add(new Object[]{code, obj});
        }
    }

    /** The objects of the messages with code so far. */
    List<Object> received(int code) {
        List<Object> objects = new ArrayList<>();
        synchronized (messages) {
            for (Object[] m : messages) {
                // Codes are stored boxed in m[0] and unboxed here for the comparison.
                if ((Integer) m[0] == code) {
                    objects.add(m[1]);
                }
            }
        }
        return objects;
    }

    /** Idles the main looper (where media players and listeners of the main thread run) for ms. */
    void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // Runs whatever is queued on the shadowed main looper and then sleeps briefly,
            // repeating until ms have passed; the loop runs at least once, even for 0.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** The object of the n-th message with code, once it came within ms; fails the test if none. */
    Object await(int code, int n, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Polls between 50 ms spells of idling, which also runs the main looper so messages posted
        // there can arrive.
        while (received(code).size() < n) {
            if (System.currentTimeMillis() > end) {
                // The error lists every code received so far, in order, to show what came instead.
                throw new AssertionError("no message " + code + " (#" + n + ") in " + ms + " ms; got " + codes());
            }
            idle(50);
        }
        // n counts from 1, so the n-th object sits at index n - 1.
        return received(code).get(n - 1);
    }

    /** The next message with code; one that may already have come is awaited by its number. */
    Object await(int code, long ms) throws InterruptedException {
        // With two messages of this code already kept, this waits for the third.
        return await(code, received(code).size() + 1, ms);
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        synchronized (messages) {
            for (Object[] m : messages) {
                codes.add((Integer) m[0]);
            }
        }
        return codes;
    }

    /** The preview of a back camera at quality, as 4:3. */
    NeteaseView preview(lsMediaCapture.VideoQuality quality) {
        view = new NeteaseView(context);
        capture.startVideoPreview(view, false, false, quality, false);
        return view;
    }

    static lsMediaCapture.LiveStreamingPara para(lsMediaCapture.StreamType streams, lsMediaCapture.FormatType format) {
        lsMediaCapture.LiveStreamingPara para = new lsMediaCapture.LiveStreamingPara();
        para.setStreamType(streams);
        para.setFormatType(format);
        return para;
    }

    /** Inits a stream of streams to url, starts it and waits until it runs (24). */
    void start(lsMediaCapture.StreamType streams, lsMediaCapture.FormatType format, String url) throws InterruptedException {
        start(para(streams, format), url);
    }

    void start(lsMediaCapture.LiveStreamingPara para, String url) throws InterruptedException {
        if (!capture.initLiveStream(para, url)) {
            throw new AssertionError("initLiveStream " + url);
        }
        // Counted before the start so that a 24 left from an earlier stream cannot satisfy the
        // wait.
        int started = received(24).size();
        capture.startLiveStreaming();
        await(24, started + 1, 8000);
    }

    /** Stops the stream and waits for its end (25). */
    void stop() throws InterruptedException {
        int stopped = received(25).size();
        capture.stopLiveStreaming();
        await(25, stopped + 1, 15000);
    }

    /** The stream file that nginx recorded for name, once closed. */
    File recorded(String name) throws InterruptedException {
        File flv = new File(records, name + ".flv");
        // Checks up to 50 times at 100 ms intervals and returns the file whether or not it has
        // appeared.
        for (int i = 0; i < 50 && !flv.exists(); i++) {
            Thread.sleep(100);
        }
        return flv;
    }

    /** codec,width,height of each stream of a media file, as ffprobe reads them. */
    static String probe(File media) throws Exception {
        // csv=p=0 prints one line per stream with its fields joined by commas and no section name;
        // an audio stream has no size, so its line ends in empty fields, which callers strip.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height",
                "-of", "csv=p=0", media.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The output is read in full before waitFor, so the process never stalls on a full pipe.
        p.waitFor();
        return out;
    }

    void release() {
        capture.uninitLsMediaCapture(true);
    }
}
