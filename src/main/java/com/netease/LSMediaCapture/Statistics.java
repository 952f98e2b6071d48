/*
 * Plain data holder for streaming statistics: actual and configured video encoder values, audio
 * and send bitrates, per-stage processing times and traffic counters. It has no logic; every field
 * is public and mutable, and stays zero until a caller assigns it.
 */
package com.netease.LSMediaCapture;

/*统计信息*/
public class Statistics {
    
    public int videoEncodeFrameRate; /* 编码器实际帧率*/
    public int videoEncodeBitRate;   /* 编码器实际码率*/
    public int videoEncodeWidth;     /* 编码器实际宽*/
    public int videoEncodeHeight;    /* 编码器实际高*/
    
    /**
     * Configured counterparts of the four actual encoder fields above, field for field.
     */
    public int videoSetFrameRate; /* 编码器设置帧率*/
    public int videoSetBitRate;   /* 编码器设置码率*/
    public int videoSetWidth;     /* 编码器设置宽*/
    public int videoSetHeight;    /* 编码器设置高*/
    
    public int audioEncodeBitRate;      /* 音频编码码率*/
    public int videoRealSendBitRate;    /* 视频真实发送码率*/
    public int audioRealSendBitRate;    /* 音频真实发送码率*/
    public int totalRealSendBitRate;    /* 总真实发送码率*/
    
    public int videoPreProcessTime; /* 视频前处理耗时(转码->缩放->镜像->水印)*/
    public int videoEncodeTime;     /* 视频编码耗时*/
    public int videoMuxAndSendTime; /* 视频封装发送耗时*/
    
    public int audioPreProcessTime; /* 音频前处理耗时(音量探测->缓存)*/
    public int audioEncodeTime;     /* 音频编码耗时*/
    public int audioMuxAndSendTime; /* 音频封装发送耗时*/
    
    public int UidTxBytes;
    public int UidRxBytes;
    public int TotalTxBytes;
    
    public int percent;
    
    public int writeFrameTime;
    
    public int networkLevel;
    
    public int videoSendBufferQueueCount;

    public int castate;
}
