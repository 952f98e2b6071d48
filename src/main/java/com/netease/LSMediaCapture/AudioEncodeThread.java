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
        owner.onVideoSendBegin(); // audioEncodePending
        int ret = lsMediaNative.AudioEncode();
        owner.onVideoSendEnd();
        if (ret < 0) {
            LiveStreamCapture.postMessage(9, "AudioEncode Error");
        }
    }
}
