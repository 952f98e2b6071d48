/*
 * Lets the video encoder report its first accepted frame or a failed start.
 */
package com.netease.LSMediaCapture;

/**
 * What VideoEncoder tells its owner: the first frame taken by the engine, or a failed start.
 */
interface LiveEventListener {
    void onVideoStarted();

    void onVideoInitError();
}
