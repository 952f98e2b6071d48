/*
 * Callbacks from audio capture to its owner: capture and record begin/end pairs, a return code to
 * check, and the encoder-ready notice.
 */
package com.netease.LSMediaCapture;

/**
 * What AudioCapture tells its owner: capture running and released, each chunk handed to the
 * engine, errors, and the audio encoder ready.
 */
interface AudioEventHandler {
    void onAudioCaptureBegin();

    void onAudioCaptureEnd();

    void onAudioRecordBegin();

    void onAudioRecordEnd();

    void checkAudioError(int ret);

    void onAudioStarted();
}
