/*
 * A pipeline thread that writes one audio packet to the MP4 through its owner per pass, between
 * the write callbacks.
 */
package com.netease.LSMediaCapture;

final class AudioWriteThread extends PipelineThread {

    AudioWriteThread(LiveStreamCapture owner) {
        super("AudioWriteMP4Thread", owner);
    }

    @Override
    void pass() {
        owner.onAudioWriteBegin(); // audioWritePending
        owner.writeAudioToMp4();
        owner.onAudioWriteEnd();
    }
}
