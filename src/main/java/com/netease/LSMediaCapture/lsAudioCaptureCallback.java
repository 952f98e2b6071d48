package com.netease.LSMediaCapture;

/**
 * Raw audio callback: gets each captured PCM buffer, of which the first size bytes are valid.
 */
public interface lsAudioCaptureCallback {
    void onAudioCapture(byte[] data, int size);
}
