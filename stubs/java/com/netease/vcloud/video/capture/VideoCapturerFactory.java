package com.netease.vcloud.video.capture;

/**
 * Stand-in of the video library (see the README): makes the synthetic camera.
 */
public final class VideoCapturerFactory {

    /**
     * textureMode: frames come as textures (for the filter path) rather than as bytes.
     */
    public static CameraVideoCapturer createCameraCapturer(boolean front, CameraVideoCapturer.CameraEventsHandler handler, boolean textureMode) {
        return new CameraVideoCapturer(front, handler, textureMode);
    }
}
