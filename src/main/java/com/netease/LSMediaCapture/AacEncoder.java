/*
 * Configures and starts a platform AAC encoder from a sample rate, bitrate, channel mask and
 * profile, and keeps it in codec; any failure is logged and reported as -1.
 */
package com.netease.LSMediaCapture;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * The platform's AAC encoder (MediaCodec), for capture that doesn't use the engine's own.
 */
final class AacEncoder {
    private MediaCodec codec;

    /**
     * channelConfig is an AudioFormat input channel mask; profile a CodecProfileLevel AAC object
     * type. Returns 0, or -1 when the platform has no such encoder.
     */
    int InitAacencoder(int sampleRate, int bitRate, int channelConfig, int profile) {
        // Only the stereo input mask gives two channels; every other mask, mono included, is
        // treated as one.
        int channels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            return 0;
        } catch (Exception e) {
            lsLogUtil.instance().e("AacEncoder", "init aac encoder failed", e);
            codec = null;
            return -1;
        }
    }
}
