/*
 * Callbacks from the video side to its owner: camera start, error and switch, snapshots, processed
 * frames and the flush of pending custom data.
 */
package com.netease.LSMediaCapture;

import android.graphics.Bitmap;

/**
 * What VideoManager tells its owner: the camera's state, snapshots, and each processed frame, on
 * which custom data waiting to go out with the video is flushed.
 */
public interface CustomDataFlusher {
    void onCameraStarted();

    void onCameraError();

    void onCameraSwitched(boolean front);

    void onSnapshot(Bitmap bitmap);

    void onFrameProcessed();

    void flushCustomData();
}
