/*
 * Applies camera switch results to the shared VideoManager state and forwards a successful switch
 * to its listener.
 */
package com.netease.LSMediaCapture.video;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.vcloud.video.capture.CameraVideoCapturer;

public final class CameraSwitchListener implements CameraVideoCapturer.CameraSwitchHandler {

    final VideoManager videoManager;

    public CameraSwitchListener(VideoManager mgr) {
        videoManager = mgr;
    }

    @Override
    public void onCameraSwitchDone(boolean front) {
        // A switch to the front camera turns mirroring on; a switch to the rear camera leaves
        // mirroring as it was.
        videoManager.frontCamera = front;
        if (videoManager.frontCamera) {
            videoManager.mirrorFrames = true;
        }
        videoManager.pendingReset = true;
        if (videoManager.listener != null) {
            videoManager.listener.onCameraSwitched(front);
        }
        lsLogUtil.instance().i("VideoManager", "switchCamera done isFrontCamera: " + front);
    }

    @Override
    public void onCameraSwitchError(String err) {
        lsLogUtil.instance().i("VideoManager", "switchCamera error: " + err);
        // Success and failure both set the reset flag, so the frame observer drops the next two
        // converted frames.
        videoManager.pendingReset = true;
    }
}
