package com.netease.vcloud.video.capture;

import android.graphics.SurfaceTexture;

/**
 * Stand-in of the video library (see the README): receives what a camera delivers.
 */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    /** A frame as bytes; format is a VideoEffect.DataFormat ordinal. */
    void onByteBufferFrameCaptured(int format, byte[] data, CaptureConfig config, int rotation, int previewSkip, boolean original, long timeStamp);

    /** A frame in the texture glTexture of st. */
    void onTextureFrameCaptured(int glTexture, SurfaceTexture st, int width, int height, int rotation, int previewSkip, boolean original, long timeStamp);

    void onOutputFormatRequest(int fourcc, int width, int height);
}
