/*
 * A pipeline thread that runs one engine audio encode per pass between the owner's busy callbacks;
 * a negative result posts message 9.
 */
package com.netease.LSMediaCapture;

/**
 * Encodes the PCM that AudioCapture hands to the engine.
 */
final class AudioEncodeThread extends PipelineThread {

    AudioEncodeThread(LiveStreamCapture owner) {
        super("AudioEncodeThread", owner);
    }

    @Override
    void pass() {
        owner.onAudioEncodeBegin(); // audioEncodePending
        int ret = lsMediaNative.AudioEncode();
        owner.onAudioEncodeEnd();
        // The error is only reported; the thread keeps looping while running is set.
        if (ret < 0) {
            LiveStreamCapture.postMessage(9, "AudioEncode Error");
        }
    }
}
