package com.netease.vcloud.video.capture;

/**
 * Stand-in of the video library (see the README): keeps the frames a camera delivers at or below
 * a target rate, dropping the ones that come too early, and measures the rates over the last
 * second.
 */
public final class VideoDecimator {
    private int intervalMs;
    private long nextDueMs = -1;
    private final RateMeter input = new RateMeter();
    private final RateMeter output = new RateMeter();
    private long frameMs;

    public synchronized void setTargetFrameRate(int fps) {
        intervalMs = fps > 0 ? 1000 / fps : 0;
        nextDueMs = -1;
    }

    public synchronized void updateIncomingFrame() {
        frameMs = nowMs();
        input.add(frameMs);
    }

    /**
     * Whether the frame counted last comes too early for the target rate; a kept frame is due
     * one interval after the previous due time.
     */
    public synchronized boolean dropFrame() {
        if (intervalMs > 0 && nextDueMs >= 0 && frameMs < nextDueMs - intervalMs / 2) {
            return true;
        }
        nextDueMs = nextDueMs < 0 || frameMs > nextDueMs + intervalMs ? frameMs + intervalMs : nextDueMs + intervalMs;
        output.add(frameMs);
        return false;
    }

    public synchronized float getInputFrameRate() {
        return input.rate(nowMs());
    }

    public synchronized float getDecimatedFrameRate() {
        return output.rate(nowMs());
    }

    static long nowMs() {
        return System.nanoTime() / 1000000;
    }

    /** Frames counted over the last second. */
    static final class RateMeter {
        private final long[] times = new long[128];
        private int count;
        private int head;

        void add(long ms) {
            times[(head + count) % times.length] = ms;
            if (count < times.length) {
                count++;
            } else {
                head = (head + 1) % times.length;
            }
        }

        float rate(long now) {
            while (count > 0 && now - times[head] > 1000) {
                head = (head + 1) % times.length;
                count--;
            }
            return count;
        }
    }
}
