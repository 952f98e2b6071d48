/*
 * A pipeline thread that sends one audio packet through its owner per pass, between the send begin
 * and end callbacks.
 */
package com.netease.LSMediaCapture;

final class AudioSendThread extends PipelineThread {

    AudioSendThread(LiveStreamCapture owner) {
        super("AudioSendPacketThread", owner);
    }

    @Override
    void pass() {
        owner.onAudioSendBegin(); // audioSendPending
        owner.sendAudioPacket();
        owner.onAudioSendEnd();
    }
}
