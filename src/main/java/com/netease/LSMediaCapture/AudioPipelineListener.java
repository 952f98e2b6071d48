/*
 * Begin and end callbacks that the audio encode, send and MP4 write threads make around every
 * pass.
 */
package com.netease.LSMediaCapture;

/**
 * The begin and end of each pass of the audio threads (encode, send, MP4 write): each pair sets
 * the busy flag that StopTask waits on for that stage.
 */
interface AudioPipelineListener {
    void onAudioEncodeBegin();

    void onAudioEncodeEnd();

    void onAudioSendBegin();

    void onAudioSendEnd();

    void onAudioWriteBegin();

    void onAudioWriteEnd();
}
