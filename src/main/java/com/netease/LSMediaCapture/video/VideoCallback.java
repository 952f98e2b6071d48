/*
 * Declares the hook through which raw camera frames reach the app and through which a replacement
 * texture can come back.
 */
package com.netease.LSMediaCapture.video;

/**
 * Raw data callback: gets each camera frame (format a VideoEffect.DataFormat ordinal) before it
 * is processed. Returning a texture id above 0 hands back the frame to use instead, as a GL
 * texture; 0 or less keeps the camera's frame.
 */
public interface VideoCallback {
    int onVideoCapture(byte[] data, int format, int width, int height, int rotation);
}
