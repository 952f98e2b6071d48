/*
 * Begin and end callbacks that the video encode, send and MP4 write threads make around every
 * pass.
 */
package com.netease.LSMediaCapture;

/**
 * The begin and end of each pass of the video threads (encode, send, MP4 write): each pair sets
 * the busy flag that StopTask waits on for that stage.
 */
interface VideoPipelineListener {
    void onVideoEncodeBegin();

    void onVideoEncodeEnd();

    void onVideoSendBegin();

    void onVideoSendEnd();

    void onVideoMuxBegin();

    void onVideoMuxEnd();
}
