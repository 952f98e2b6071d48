/*
 * Checks that AudioCapture shuts down when its engine cannot start or when its recorder stops
 * under it. start builds a capture with a handler that records only end and error events, sets
 * bitRate and the recording flag and starts its thread. assertEndedAfter then joins that thread
 * and the private processThread, read by reflection, and expects the given error, with the end as
 * the last event.
 */
package com.netease.LSMediaCapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {
    /**
     * Synchronized because the handler is called from the capture's threads while the test reads
     * the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private AudioCapture start(int bitRate) {
        AudioCapture capture = new AudioCapture(new AudioEventHandler() {
            @Override public void onAudioCaptureBegin() { }
            @Override public void onAudioCaptureEnd() { events.add("end"); }
            @Override public void onAudioRecordBegin() { }
            @Override public void onAudioRecordEnd() { }
            @Override public void checkAudioError(int ret) { events.add("error " + ret); }
            @Override public void onAudioStarted() { }
        });
        capture.bitRate = bitRate;
        capture.setRecording(true);
        capture.start();
        return capture;
    }

    /** The capture and its processing thread have ended after error, and the owner was told of the end. */
    private void assertEndedAfter(AudioCapture capture, String error) throws InterruptedException {
        // Each join waits at most 5 s, so a hung thread fails the isAlive check instead of
        // stalling the test.
        capture.join(5000);
        Thread process = ReflectionHelpers.getField(capture, "processThread");
        process.join(5000);
        assertFalse("threads still running", capture.isAlive() || process.isAlive());
        assertTrue(events.toString(), events.contains(error) && events.get(events.size() - 1).equals("end"));
    }

    @Test
    public void aFailedEngineInitOrALostRecorderEndsTheCaptureAndReleasesTheRecorder() throws Exception {
        assertEndedAfter(start(0), "error -1"); // the engine takes no bitrate of 0

        events.clear();
        final List<AudioRecord> recorders = new ArrayList<>();
        // The provider is called for each recorder that needs a source, so keeping each one lets
        // the test check afterwards that the capture released it.
        ShadowAudioRecord.setSourceProvider(record -> {
            recorders.add(record);
            record.stop(); // the recorder leaves the recording state under the capture
            return new ShadowAudioRecord.AudioRecordSource() { };
        });
        assertEndedAfter(start(64000), "error -7");
        // STATE_UNINITIALIZED on the first recorder shows it was released after error -7.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorders.get(0).getState());
    }
}
