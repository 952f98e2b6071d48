/*
 * Feeds 16-bit little-endian PCM at RATE through the enhancer in 1280-byte chunks and measures
 * what comes out. A 500 Hz tone in Gaussian noise must keep its energy while the noise drops. A
 * tone at full scale must not wrap to the opposite sign. Odd and tiny byte counts must be handled.
 * Each signal test calls reset(2) first, so state from an earlier test does not carry over.
 */
package com.netease.multimedia.vop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeechEnhancementTest {
    private static final int RATE = 16000;
    private static final double TONE = 500;

    /** energy at the tone's frequency and all the rest, over samples [from, to) */
    private static double[] toneAndRest(short[] s, int from, int to) {
        // Correlating with a cosine and a sine at TONE gives c²+d² ≈ (A·N/2)² for a tone of
        // amplitude A over N samples. 2(c²+d²)/N is then A²N/2, the tone's energy, and the rest is
        // the total energy minus that.
        double c = 0, d = 0, total = 0;
        for (int i = from; i < to; i++) {
            double w = 2 * Math.PI * TONE * i / RATE;
            c += s[i] * Math.cos(w);
            d += s[i] * Math.sin(w);
            total += (double) s[i] * s[i];
        }
        double tone = 2 * (c * c + d * d) / (to - from);
        return new double[]{tone, total - tone};
    }

    @Test
    public void steadyNoiseIsWeakenedAndTheToneStays() {
        SpeechEnhancement.reset(2);
        Random random = new Random(1);
        // Two seconds of samples: a tone of amplitude 6000 plus noise with standard deviation
        // 1500, from a seeded generator so runs repeat.
        short[] in = new short[RATE * 2];
        short[] out = new short[in.length];
        for (int i = 0; i < in.length; i++) {
            in[i] = (short) (6000 * Math.sin(2 * Math.PI * TONE * i / RATE) + random.nextGaussian() * 1500);
        }
        int chunk = 1280; // bytes, as the capture thread hands them on
        // off counts samples, so each step advances chunk/2 = 640 samples; 32000 samples are
        // exactly 50 chunks.
        for (int off = 0; off < in.length; off += chunk / 2) {
            byte[] pcm = new byte[chunk];
            for (int i = 0; i < chunk / 2; i++) {
                // Low byte first, then high byte, which is little-endian.
                pcm[2 * i] = (byte) in[off + i];
                pcm[2 * i + 1] = (byte) (in[off + i] >> 8);
            }
            byte[] clean = SpeechEnhancement.getInstance().enhance(pcm, chunk);
            assertEquals(chunk, clean.length);
            for (int i = 0; i < chunk / 2; i++) {
                // & 0xFF stops the low byte's sign from spreading into the high bits, while the
                // high byte keeps its sign.
                out[off + i] = (short) ((clean[2 * i] & 0xFF) | clean[2 * i + 1] << 8);
            }
        }
        int delay = 64; // the enhancer's frame of latency
        // The first half second is skipped so the enhancer can adapt. Both spans are shifted by
        // delay so they cover the same samples.
        double[] before = toneAndRest(in, RATE / 2, RATE * 2 - delay);
        double[] after = toneAndRest(out, RATE / 2 + delay, RATE * 2);
        // Noise energy must fall below a quarter (6 dB), while the tone keeps 90 percent of its
        // energy.
        assertTrue("noise weaker", after[1] < before[1] / 4);
        assertTrue("tone stays", after[0] > before[0] * 0.9);
    }

    @Test
    public void loudSpeechIsClippedWhereItWouldWrapToTheOtherSign() {
        SpeechEnhancement.reset(2);
        Random random = new Random(2);
        int chunk = 1280;
        int worstStep = 0;
        short last = 0;
        for (int off = 0; off < RATE; off += chunk / 2) {
            byte[] pcm = new byte[chunk];
            for (int i = 0; i < chunk / 2; i++) {
                double v = 32767 * Math.sin(2 * Math.PI * TONE * (off + i) / RATE) + random.nextGaussian() * 3000;
                // A full-scale tone plus noise pushes many values past the 16-bit range. They are
                // clamped before the cast so the input itself never wraps.
                short in = (short) Math.max(-32768, Math.min(32767, v));
                pcm[2 * i] = (byte) in;
                pcm[2 * i + 1] = (byte) (in >> 8);
            }
            byte[] clean = SpeechEnhancement.getInstance().enhance(pcm, chunk);
            for (int i = 0; i < chunk / 2; i++) {
                short out = (short) ((clean[2 * i] & 0xFF) | clean[2 * i + 1] << 8);
                // The largest jump between consecutive output samples, across chunk boundaries
                // too, since last carries over.
                worstStep = Math.max(worstStep, Math.abs(out - last));
                last = out;
            }
        }
        // a 500 Hz tone moves at most about 6500 a sample; a wrap jumps about 65000
        assertTrue("largest step " + worstStep, worstStep < 30000);
    }

    @Test
    public void oddCountDropsTheLastByteAndNothingToEnhanceHandsTheInputBack() {
        // Five bytes hold two whole samples and a stray byte, so 4 bytes are expected back. With a
        // count of 1 no whole sample exists, and the same array must come back.
        byte[] pcm = {1, 0, 2, 0, 3};
        assertEquals(4, SpeechEnhancement.getInstance().enhance(pcm, 5).length);
        assertSame(pcm, SpeechEnhancement.getInstance().enhance(pcm, 1));
    }
}
