/*
 * Gives Robolectric's ShadowAudioRecord a source that yields a 1 kHz 16-bit tone at real-time
 * pace. install must run before an AudioRecord is created, so that the provider builds one
 * Microphone per record from its sample rate and channel count. Each read sleeps until the wall
 * clock has caught up with all frames delivered so far.
 */
package host;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The host's microphone: every AudioRecord reads a 1 kHz tone (16-bit), delivered at the pace a
 * device's recording has, where Robolectric's default source answers at once with silence.
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final int rate;
    private final int channels;
    /**
     * -1 until the first read, which sets the time origin; delivered counts the frames handed out
     * since then.
     */
    private long start = -1;
    private long delivered;

    private Microphone(AudioRecord record) {
        rate = record.getSampleRate();
        channels = record.getChannelCount();
    }

    public static void install() {
        ShadowAudioRecord.setSourceProvider(Microphone::new);
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        // Bytes to frames at two bytes per sample per channel; a trailing partial frame is left
        // unfilled and is not counted in the return value.
        int frames = size / (2 * channels);
        if (start < 0) {
            start = System.nanoTime();
        }
        // The due time of the last frame in this read, measured from start. For example, at 16000
        // Hz with 640 frames delivered and 640 asked, the read returns 80 ms after start.
        long wait = start + (delivered + frames) * 1000000000L / rate - System.nanoTime();
        if (wait > 0) {
            try {
                // The wait is split into whole milliseconds and leftover nanoseconds for
                // Thread.sleep.
                Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still fills and returns the data.
                Thread.currentThread().interrupt();
            }
        }
        for (int i = 0; i < frames; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 1000 * (delivered + i) / rate));
            for (int c = 0; c < channels; c++) {
                // Interleaved: every channel gets the same sample, low byte first.
                int o = offset + (i * channels + c) * 2;
                data[o] = (byte) v;
                data[o + 1] = (byte) (v >> 8);
            }
        }
        delivered += frames;
        return frames * 2 * channels;
    }
}
