/*
 * Takes frames from the video source and passes them to the engine once configure has set the
 * engine up. The first frame the engine accepts triggers onVideoStarted. After released is set,
 * every frame is refused.
 */
package com.netease.LSMediaCapture;

import com.netease.LSMediaCapture.video.FrameListener;

/**
 * The frame listener that feeds the engine: each I420 frame goes to lsMediaNative.VideoCapture;
 * the first one taken tells the owner that video started.
 */
final class VideoEncoder implements FrameListener {
    LiveEventListener owner;
    volatile boolean released = false;
    private volatile boolean started = false;

    /**
     * The engine encodes H.264 in software with its own profile, so profileLevel and
     * hardwareEncode only reach the log; qosMode is the bitrate mode, and a keyframe comes every
     * two seconds.
     */
    void configure(int bitrate, int fps, int qosMode, int profileLevel, boolean hardwareEncode) {
        lsLogUtil.instance().i("lsVideoEncodeImpl", "configure bitrate: " + bitrate + " fps: " + fps + " qosMode: "
                + qosMode + " profile: " + profileLevel + " hardware: " + hardwareEncode);
        // At 15 fps the engine gets an interval of 30 frames. A nonzero result is reported only
        // when an owner is set.
        if (lsMediaNative.InitVideo(fps, fps * 2, bitrate, qosMode, bitrate, 0) != 0 && owner != null) {
            owner.onVideoInitError();
        }
    }

    @Override
    public int onFrame(byte[] buffer, int width, int height) {
        if (released) {
            // Refused frames return -1 without reaching the engine.
            return -1;
        }
        int ret = lsMediaNative.VideoCapture(buffer, width, height);
        // owner is read once, so the null check and the call use the same listener even if owner
        // changes meanwhile.
        LiveEventListener listener = owner;
        // Only a zero result counts as taken. started stays set until unInit, so the notice fires
        // once per start.
        if (ret == 0 && !started && listener != null) {
            started = true;
            listener.onVideoStarted();
        }
        return ret;
    }

    /**
     * Forgets that video started, so that the next frame taken reports it again.
     */
    void unInit() {
        started = false;
    }
}
