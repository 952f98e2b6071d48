/*
 * Brackets each statistics pass with a begin call and an end call.
 */
package com.netease.LSMediaCapture;

/**
 * The begin and end of each statistics pass, which StopTask waits on.
 */
interface FlowEventListener {
    void onStatsBegin();

    void onStatsEnd();
}
