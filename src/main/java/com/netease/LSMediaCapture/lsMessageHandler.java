package com.netease.LSMediaCapture;

/**
 * The app's side: every event of the library arrives here as a code and its object.
 */
public interface lsMessageHandler {
    void handleMessage(int code, Object obj);
}
