/*
 * A pipeline thread that writes one video packet to the MP4 through its owner per pass, between
 * the mux callbacks.
 */
package com.netease.LSMediaCapture;

final class VideoWriteThread extends PipelineThread {

    VideoWriteThread(LiveStreamCapture owner) {
        super("VideoWriteMP4Thread", owner);
    }

    @Override
    void pass() {
        owner.onVideoMuxBegin(); // videoMuxPending
        owner.writeVideoToMp4();
        owner.onVideoMuxEnd();
    }
}
