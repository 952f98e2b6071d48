/*
 * Plain holder of a stream's heartbeat data: owner, push URL, session id and device id.
 */
package com.netease.LSMediaCapture;

/**
 * What each heartbeat of a stream carries; logEnabled makes the next one log in detail.
 */
final class HeartbeatInfo {
    LiveStreamCapture owner;
    String pushUrl;
    String sessionId;
    String deviceId;
    /**
     * Starts true, so the first heartbeat logs in detail.
     */
    boolean logEnabled = true;
}
