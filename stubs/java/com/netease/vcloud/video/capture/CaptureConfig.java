package com.netease.vcloud.video.capture;

/**
 * Stand-in of the video library (see the README): the size and rate a camera delivers.
 */
public final class CaptureConfig {
    public final int width;
    public final int height;
    public final int fps;

    public CaptureConfig(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
