/*
 * Tests SpeedCalcThread's file-upload measurement against the shared Services by replacing the
 * thread's region provider and result callback. upload builds the thread with those hooks. measure
 * starts one run, takes its single answer from a queue, stops the thread, and checks that the
 * start URL was the only region asked for.
 */
package com.netease.LSMediaCapture.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Services;

@RunWith(RobolectricTestRunner.class)
public class SpeedCalcThreadTest {

    /** An upload measurement over targets: it notes the regions it is asked for and hands its answer on. */
    private static SpeedCalcThread upload(final List<String> asked, final BlockingQueue<List<SpeedCalcThread.CalcResult>> answers,
            final SpeedCalcThread.CalcParams... targets) throws Exception {
        // The return value is dropped; the call only makes sure the shared Services instance
        // exists before the run contacts it.
        Services.get();
        SpeedCalcThread calc = new SpeedCalcThread(SpeedCalcThread.SpeedCalcFunc.SPEED_CALC_FUNC_FILEUPLOAD);
        calc.provider = new SpeedCalcThread.RegionProvider() {
            @Override
            public int selectRegion(String region) {
                asked.add(region);
                return 0;
            }

            @Override
            public List<SpeedCalcThread.CalcParams> getParams() {
                // A fresh list on every call, so the thread may change it without touching the
                // caller's targets.
                List<SpeedCalcThread.CalcParams> list = new ArrayList<>();
                Collections.addAll(list, targets);
                return list;
            }
        };
        calc.callback = new SpeedCalcThread.ResultCallback() {
            @Override
            public void onResult(List<SpeedCalcThread.CalcResult> results) {
                // ArrayBlockingQueue refuses null, so a null result becomes an empty list. Copying
                // keeps later changes to the thread's list out of the queue.
                answers.add(results == null ? Collections.<SpeedCalcThread.CalcResult>emptyList() : new ArrayList<>(results));
            }
        };
        return calc;
    }

    /** Runs one upload measurement over the given targets and hands back what the callback got. */
    private static List<SpeedCalcThread.CalcResult> measure(final SpeedCalcThread.CalcParams... targets) throws Exception {
        // Capacity 1, because a run hands back exactly one answer.
        final BlockingQueue<List<SpeedCalcThread.CalcResult>> answers = new ArrayBlockingQueue<>(1);
        final List<String> asked = new ArrayList<>();
        SpeedCalcThread calc = upload(asked, answers, targets);
        calc.startCalc("rtmp://127.0.0.1/live/speed");
        // Waits up to 20 s. stopCalc comes after the answer, so the thread is ended before the
        // next test.
        List<SpeedCalcThread.CalcResult> results = answers.poll(20, TimeUnit.SECONDS);
        calc.stopCalc();
        assertEquals(Collections.singletonList("rtmp://127.0.0.1/live/speed"), asked);
        // An empty answer is turned back into null, so a failed run reads as null to callers.
        return results.isEmpty() ? null : results;
    }

    private static SpeedCalcThread.CalcParams target(String url, SpeedCalcThread.CDNType type) {
        SpeedCalcThread.CalcParams params = new SpeedCalcThread.CalcParams();
        params.url = url;
        params.cdnType = type;
        return params;
    }

    @Test
    public void uploadToTheSrsTargetGivesASpeed() throws Exception {
        int before = Services.get().received("/upload").size();
        List<SpeedCalcThread.CalcResult> results = measure(target("rtmp://127.0.0.1/live/speed", SpeedCalcThread.CDNType.CDN_TYPE_SRS));
        // One target gives one result: a positive speed, 512 * 1000 bytes sent, and the target's
        // CDN type. Services sees two /upload calls.
        assertEquals(1, results.size());
        assertTrue(results.get(0).speed > 0);
        assertEquals(512 * 1000, results.get(0).totalSize);
        assertEquals(SpeedCalcThread.CDNType.CDN_TYPE_SRS, results.get(0).cdnType);
        assertEquals("probe, then upload", before + 2, Services.get().received("/upload").size());
    }

    @Test
    public void aFailingCdnTargetFailsTheRun() throws Exception {
        // A DILIAN target fails, so the run answers empty, which measure returns as null.
        assertNull(measure(target("rtmp://127.0.0.1/live/speed", SpeedCalcThread.CDNType.CDN_TYPE_DILIAN)));
    }

    @Test
    public void aStopRightAfterTheStartEndsTheRunWithoutAnAnswer() throws Exception {
        // Capacity 2 leaves room for a late answer. Even so, none may arrive within 2 s when the
        // stop comes right after the start.
        BlockingQueue<List<SpeedCalcThread.CalcResult>> answers = new ArrayBlockingQueue<>(2);
        SpeedCalcThread calc = upload(new ArrayList<String>(), answers, target("rtmp://127.0.0.1/live/speed", SpeedCalcThread.CDNType.CDN_TYPE_SRS));
        calc.startCalc("rtmp://127.0.0.1/live/speed");
        calc.stopCalc();
        assertNull(answers.poll(2, TimeUnit.SECONDS));
    }
}
