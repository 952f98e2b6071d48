/*
 * Wraps a native speech-enhancement library that is loaded when the class initializes. A single
 * lazily created instance records the platform byte order. enhance uses that order to decode
 * 16-bit PCM into floats scaled by Short.MAX_VALUE, passes them to the native enhanceSpeech, and
 * re-encodes the result in the same order.
 */
package com.netease.multimedia.vop;

import java.nio.ByteOrder;

public class SpeechEnhancement {

    static {
        // Must run before any native method here is called; a missing library raises
        // UnsatisfiedLinkError.
        System.loadLibrary("SpeechEnhance");
    }

    private boolean littleEndian = true;
    private static SpeechEnhancement instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SpeechEnhancement getInstance() {
        if (instance == null) {
            instance = new SpeechEnhancement();
        }
        return instance;
    }

    /**
     * Any byte order other than these two keeps the default of true.
     */
    private SpeechEnhancement() {
        ByteOrder order = ByteOrder.nativeOrder();
        if (order == ByteOrder.BIG_ENDIAN) {
            littleEndian = false;
        } else if (order == ByteOrder.LITTLE_ENDIAN) {
            littleEndian = true;
        }
    }

    /**
     * The native call's boolean result is discarded.
     */
    public static void reset(int mode) {
        resetSpeechEnhancer(mode);
    }

    public static native boolean resetSpeechEnhancer(int mode);

    // Converts 16-bit PCM to normalized floats, enhances them natively and converts back;
    // returns the input unchanged if the native call yields nothing.
    public final byte[] enhance(final byte[] pcm, int count) {
        // count must not exceed pcm.length, and an odd count drops its last byte.
        float[] audio = new float[count / 2];

        if (littleEndian) {
            for (int i=0; i<audio.length; i++) {
                // For example, bytes 0x00, 0x80 give 0x8000, which the cast makes -32768, or about
                // -1.00003 after division.
                int out = pcm[i*2] & 0xFF | (pcm[i*2 + 1] & 0xFF) << 8;
                out = (short)out;
                audio[i] = (float) out / Short.MAX_VALUE;
            }
        } else {
            for (int i=0; i<audio.length; i++) {
                int out = ((pcm[i*2] & 0xFF) << 8) | (pcm[i*2 + 1] & 0xFF);
                out = (short) out;
                audio[i] = (float) out / Short.MAX_VALUE;
            }
        }
        float[] clean = enhanceSpeech(audio);

        if (clean == null) {
            return pcm;
        } else {
            // Output length follows the native result, not count.
            byte[] ret = new byte[clean.length*2];
            if (littleEndian) {
                for (int i=0; i<clean.length; i++) {
                    // Values outside [-1, 1] are clipped to the 16-bit range before the cast.
                    short s = (short) Math.max(Short.MIN_VALUE,
                            Math.min(Short.MAX_VALUE, clean[i]*Short.MAX_VALUE));
                    ret[i * 2] = (byte) (s & 0x00FF);
                    ret[i * 2 + 1] = (byte) ((s >> 8) & 0x00FF);
                }
            } else {
                for (int i=0; i<clean.length; i++) {
                    short s = (short) Math.max(Short.MIN_VALUE,
                            Math.min(Short.MAX_VALUE, clean[i]*Short.MAX_VALUE));
                    ret[i * 2] = (byte) ((s >> 8) & 0x00FF);
                    ret[i * 2 + 1] = (byte) (s & 0x00FF);
                }
            }
            return ret;
        }
    }

    public static native float[] enhanceSpeech(final float[] pcm);
}
