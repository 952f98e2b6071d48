/*
 * A pipeline thread that runs one engine video encode per pass between the owner's encode
 * callbacks; a negative result posts message 10 and the loop goes on.
 */
package com.netease.LSMediaCapture;

/**
 * Encodes the frames VideoEncoder hands to the engine; fps is the video's rate, 0 for a custom
 * source that sets its own.
 */
final class VideoEncodeThread extends PipelineThread {

    VideoEncodeThread(LiveStreamCapture owner, int fps) {
        // fps only names the thread; for example, 25 gives VideoEncodeThread_25fps.
        super("VideoEncodeThread_" + fps + "fps", owner);
    }

    @Override
    void pass() {
        owner.onVideoEncodeBegin(); // videoEncoding
        int ret = lsMediaNative.VideoEncode();
        owner.onVideoEncodeEnd();
        if (ret < 0) {
            LiveStreamCapture.postMessage(10, "VideoProcess Error");
        }
    }
}
