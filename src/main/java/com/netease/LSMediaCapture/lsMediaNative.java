/*
 * Declares the static native entry points of the livestreaming library: logging, stream and
 * encoder setup and teardown, statistics, and the per-frame capture, encode, send and MP4-write
 * calls for video and audio. The class holds no Java state; lsLogUtil drives the logging calls.
 */
package com.netease.LSMediaCapture;

import com.netease.LSMediaCapture.muxer.MediaMuxerCore;
import com.netease.LSMediaCapture.video.ResolutionChange;

public class lsMediaNative {
    static {
        // Runs once when the class is first used; if the library can't be loaded,
        // System.loadLibrary throws UnsatisfiedLinkError and none of these methods can be called.
        System.loadLibrary("livestreaming");
    }

    //log相关
    public static native int SetLogLevel(boolean debug, String path);

    /**
     * Receives the 1/2/4/8/16 level flags mapped by lsLogUtil.
     */
    public static native int changeLogLevel(int logLevel);

    /**
     * Gets both the device-info header and each formatted log line from lsLogUtil.
     */
    public static native int writeLog(String msg);

    public static native int sendCustomData(String data);

    public static native int setSEITmp(boolean enable, boolean absoluteTime, long serverTime);

    public static native int setTimestampTransparency(boolean transparent);

    //初始化相关
    public static native int InitAll();

    public static native String InitOutMedia(String url, int formatType, int streamType, int reserved);

    public static native int InitAudio(int channelConfig, int sampleRate, int bitrate, int audioFormat, int mode);

    public static native int InitVideo(int fps, int iframe_interval, int video_bitrate, int bitrate_mode, int video_max_bitrate, int video_min_quality);

    public static native int updateVideoParam(int width, int height, int bitrate, int fps);

    public static native int InitChangeRes(boolean vl, boolean hl, ResolutionChange val);

    public static native int SetReleaseVideo();

    public static native int SetReleaseAudio();

    public static native int UnInitOutMedia(boolean bCalculateSDKScore);

    public static native int UnInitAll();

    //统计相关
    public static native int GetStaticsData(int[] staticsData);

    //编码相关
    public static native int VideoCapture(byte[] data, int w, int h);

    public static native int VideoEncode();

    public static native int VideoSendPacket();

    public static native int VideoWriteMP4();

    public static native int AudioCapture(byte[] data, int audio_frame_size);

    public static native int AudioEncode();

    public static native int AudioSendPacket();

    public static native int AudioWriteMP4();

    public static native int SetMuxer(MediaMuxerCore muxer);

    public static native int ReleaseMuxer();

    public static native long getLastTimeStamp();

    public static native long getCurrentTimeStamp();
}
