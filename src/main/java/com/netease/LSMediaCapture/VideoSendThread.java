/*
 * A pipeline thread that sends one video packet through its owner per pass, between the send begin
 * and end callbacks.
 */
package com.netease.LSMediaCapture;

final class VideoSendThread extends PipelineThread {

    VideoSendThread(LiveStreamCapture owner) {
        super("VideoSendPacketThread", owner);
    }

    @Override
    void pass() {
        owner.onVideoSendBegin(); // videoSendPending
        owner.sendVideoPacket();
        owner.onVideoSendEnd();
    }
}
