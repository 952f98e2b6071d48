package com.netease.LSMediaCapture;

/**
 * The begin and end of each pass of the video threads (encode, send, MP4 write): each pair sets
 * the busy flag that StopTask waits on for that stage.
 */
interface VideoPipelineListener {
    void onAudioEncodeBegin();

    void onAudioEncodeEnd();

    void onAudioMuxBegin();

    void onAudioMuxEnd();

    void onVideoMuxBegin();

    void onVideoMuxEnd();
}
