/*
 * Runs the capture library through one short session. start() builds the capture with this object
 * as message handler, starts a camera preview, and sets up a stream that both pushes to URL and
 * records to the given MP4. If that works, streaming starts and a stop is posted to the main
 * looper five seconds later. handleMessage prints every message and keeps the newest Statistics.
 * On message 25 it prints a summary, uninitialises the capture and sets done, which isDone reports
 * to whoever is polling.
 */
package com.netease.example;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.LSMediaCapture.Statistics;
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaCapture;
import com.netease.LSMediaCapture.lsMessageHandler;
import com.netease.vcloud.video.render.NeteaseView;

import java.io.File;

/**
 * The library in use, as an app would: it previews the back camera, pushes an AV stream with an
 * MP4 recorded beside it, stops after a few seconds and prints the last statistics. Every message
 * of the library is printed as it comes.
 */
public final class Example implements lsMessageHandler {
    static final String URL = "rtmp://127.0.0.1:1935/live/example";

    /**
     * Bound to the main looper, so the delayed stop runs only when that looper is turned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private lsMediaCapture capture;
    /**
     * Newest statistics received; it stays null if none arrived before message 25, and the summary
     * line is then skipped.
     */
    private Statistics last;
    private File mp4;
    /**
     * Set on a failed init and on message 25; volatile so a caller polling isDone from another
     * thread sees the write.
     */
    private volatile boolean done;

    public void start(Context context, File mp4) {
        this.mp4 = mp4;
        lsMediaCapture.LsMediaCapturePara para = new lsMediaCapture.LsMediaCapturePara();
        para.setContext(context);
        // Registered before the capture is built, so messages raised from its start reach
        // handleMessage.
        para.setMessageHandler(this);
        para.setLogLevel(lsLogUtil.LogLevel.INFO);
        capture = new lsMediaCapture(para);
        capture.startVideoPreview(new NeteaseView(context), false, false, lsMediaCapture.VideoQuality.HIGH, false);

        lsMediaCapture.LiveStreamingPara stream = new lsMediaCapture.LiveStreamingPara();
        stream.setStreamType(lsMediaCapture.StreamType.AV);
        stream.setFormatType(lsMediaCapture.FormatType.RTMP_AND_MP4);
        stream.setRecordPath(mp4.getPath());
        if (!capture.initLiveStream(stream, URL)) {
            System.out.println("initLiveStream failed: is the RTMP server at " + URL + " running?");
            // Set here as well, so a caller polling isDone stops waiting even though streaming
            // never started.
            done = true;
            return;
        }
        capture.startLiveStreaming();
        // Only the stop is requested here; the summary and cleanup wait for message 25 in
        // handleMessage.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                capture.stopLiveStreaming();
            }
        }, 5000);
    }

    public boolean isDone() {
        return done;
    }

    @Override
    public void handleMessage(int code, Object obj) {
        if (obj instanceof Statistics) {
            last = (Statistics) obj;
            System.out.println("message " + code + ": statistics");
        } else {
            System.out.println("message " + code + (obj != null ? ": " + obj : ""));
        }
        if (code == 25) { // stopped
            if (last != null) {
                System.out.println("last statistics: video " + last.videoEncodeWidth + "x" + last.videoEncodeHeight
                        + " " + last.videoEncodeFrameRate + " fps " + last.videoEncodeBitRate + " kbps, audio "
                        + last.audioEncodeBitRate + " kbps, sent " + last.totalRealSendBitRate + " kbps");
            }
            System.out.println("pushed to " + URL + ", recorded " + mp4 + " (" + mp4.length() + " bytes)");
            capture.uninitLsMediaCapture(false);
            done = true;
        }
    }
}
