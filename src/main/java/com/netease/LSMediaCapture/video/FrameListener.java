/*
 * Receives processed frame bytes with their width and height; the callers shown ignore the
 * returned int.
 */
package com.netease.LSMediaCapture.video;

public interface FrameListener {

    /**
     * 预览数据回调
     */
    int onFrame(byte[] buffer, int width, int height);

}
