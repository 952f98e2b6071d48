/*
 * Wraps MediaMuxer to build an MP4 from encoded H.264 and AAC samples. The expected order is init
 * with a path and track count, then initVideo with the video size and rate, then the track calls
 * with codec config. When the added tracks reach the count, the muxer starts. Samples are written
 * only while started, and only for tracks that were added. Every public method locks this object,
 * so video and audio threads take turns.
 */
package com.netease.LSMediaCapture.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.netease.LSMediaCapture.lsLogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the encoded samples that the native engine hands over into an MP4 file. The file is
 * started once trackCount tracks are added (samples before that are dropped) and finished when
 * as many tracks are stopped, or on unInit.
 */
public final class MediaMuxerCore {
    private static final String TAG = "MediaMuxerCore";

    private MediaMuxer muxer;
    /**
     * With trackCount 2, adding video leaves addedTracks at 1 and nothing is written yet; adding
     * audio brings it to 2 and starts the file.
     */
    private int trackCount;
    private int addedTracks;
    private int stoppedTracks;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean started;
    private int width;
    private int height;
    private int fps;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public synchronized void init(String path, int trackCount) {
        // Finishes any file still open before this one replaces it.
        release();
        this.trackCount = trackCount;
        addedTracks = 0;
        stoppedTracks = 0;
        videoTrack = -1;
        audioTrack = -1;
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            lsLogUtil.instance().i(TAG, "init mp4: " + path + " tracks: " + trackCount);
        } catch (IOException | RuntimeException e) {
            lsLogUtil.instance().e(TAG, "init mp4 failed: " + path, e);
        }
    }

    /**
     * Must come before addVideoTrack, whose format reads these values.
     */
    public synchronized void initVideo(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    /**
     * The H.264 parameter sets of the encoder: csd0 the SPS, csd1 the PPS.
     */
    public synchronized void addVideoTrack(byte[] csd0, byte[] csd1) {
        // A second video track, or one offered after start, is ignored, since MediaMuxer takes no
        // tracks once started.
        if (muxer == null || videoTrack >= 0 || started) {
            return;
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(csd1));
        videoTrack = muxer.addTrack(format);
        startWhenReady();
    }

    /**
     * The AAC AudioSpecificConfig of the encoder as csd0.
     */
    public synchronized void addAudioTrack(int sampleRate, int channels, byte[] csd0) {
        if (muxer == null || audioTrack >= 0 || started) {
            return;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
        audioTrack = muxer.addTrack(format);
        startWhenReady();
    }

    public synchronized void writeVideo(byte[] data, long timeUs, boolean keyFrame) {
        write(videoTrack, data, timeUs, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    public synchronized void writeAudio(byte[] data, long timeUs) {
        write(audioTrack, data, timeUs, 0);
    }

    public synchronized void stopVideo() {
        stopTrack();
    }

    public synchronized void stopAudio() {
        stopTrack();
    }

    public synchronized void unInit() {
        release();
    }

    private void startWhenReady() {
        if (++addedTracks >= trackCount) {
            muxer.start();
            started = true;
        }
    }

    private void write(int track, byte[] data, long timeUs, int flags) {
        // Samples that arrive before all tracks are added, or after release, are dropped.
        if (!started || track < 0) {
            return;
        }
        // The whole array is one sample, starting at offset 0.
        info.set(0, data.length, timeUs, flags);
        muxer.writeSampleData(track, ByteBuffer.wrap(data), info);
    }

    private void stopTrack() {
        // Video and audio stops share one counter, so with trackCount 2 the second stop of either
        // kind finishes the file.
        if (muxer != null && ++stoppedTracks >= trackCount) {
            release();
        }
    }

    private void release() {
        if (muxer == null) {
            return;
        }
        try {
            // stop is only valid on a started muxer; a file that never started is just released.
            if (started) {
                muxer.stop();
            }
        } catch (IllegalStateException e) {
            lsLogUtil.instance().e(TAG, "stop mp4 failed", e);
        }
        muxer.release();
        muxer = null;
        started = false;
        lsLogUtil.instance().i(TAG, "mp4 finished");
    }
}
