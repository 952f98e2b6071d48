/*
 * Per-pass work of the send and MP4 write threads, one video or audio packet per call.
 */
package com.netease.LSMediaCapture;

/**
 * The work of the send and MP4 write threads: one packet each pass.
 */
interface SendCallbackListener {
    void sendVideoPacket();

    void sendAudioPacket();

    void writeVideoToMp4();

    void writeAudioToMp4();
}
