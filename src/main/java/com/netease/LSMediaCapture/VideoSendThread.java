package com.netease.LSMediaCapture;

final class VideoSendThread extends PipelineThread {

    VideoSendThread(LiveStreamCapture owner) {
        super("VideoSendPacketThread", owner);
    }

    @Override
    void pass() {
        owner.onAudioMuxBegin(); // videoSendPending
        owner.sendVideoPacket();
        owner.onAudioMuxEnd();
    }
}
