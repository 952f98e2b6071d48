/*
 * Checks how rules and commands served by the shared Services change a capture. It covers GSLB
 * rules that turn on log upload, run commands and run a speed test, and a heartbeat command that
 * asks the app to stop. It also covers a standalone speed calculation and the network alarms
 * raised by seconds with no data. Services' rules and heartbeatCmds are reset after each test
 * because the instance is shared.
 */
package com.netease.LSMediaCapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.netease.LSMediaCapture.db.DbHelper;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.Services;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private AppHarness app;

    @After
    public void tearDown() throws Exception {
        Services.get().rules = "{}";
        Services.get().heartbeatCmds = "[]";
        // app is created inside each test, so a test that failed earlier can leave it null.
        if (app != null) {
            app.release();
        }
    }

    private static lsMediaCapture.LiveStreamingPara audio() {
        return AppHarness.para(lsMediaCapture.StreamType.AUDIO, lsMediaCapture.FormatType.RTMP);
    }

    @Test
    public void gslbRulesTurnOnLogUploadAndRunServerCommands() throws Exception {
        app = new AppHarness();
        app.services.rules = new JSONObject().put("uploadLog", 1).put("cmds",
                "[{\"id\":1,\"cmd\":\"log\",\"level\":\"DEBUG\",\"upload\":true},{\"id\":2,\"cmd\":\"reboot\"}]").toString();
        int reports = app.services.received("/cmds").size();
        // The nanoTime suffix makes each URL unique, so no GSLB result cached for an earlier URL
        // is reused; the speed-test test shows results are cached per URL.
        assertTrue(app.capture.initLiveStream(audio(), "rtmp://127.0.0.1/live/rules" + System.nanoTime()));
        app.await(46, 1, 100);
        // After message 46, waits up to 3 s for message 47. By then both commands must have been
        // reported to /cmds in order: the log command as a success and reboot as unsupported.
        app.await(47, 1, 3000);
        assertEquals(reports + 2, app.services.received("/cmds").size());
        assertTrue(app.services.received("/cmds").get(reports).body.contains("\"result\":\"success\""));
        assertTrue(app.services.received("/cmds").get(reports + 1).body.contains("\"result\":\"unsupported\""));
        DbHelper db = new DbHelper();
        db.init(app.context);
        assertEquals("uploadLog 1: the log waits for upload", 1, db.queryAll().size());
        db.close();
        // The log command's DEBUG level must appear as a level change in the newest log file.
        String log = LogUtilTest.newestLog(new File(Environment.getExternalStorageDirectory(), "Netease/livelog/com/netease/LSMediaCapture"));
        assertTrue(log.contains("changeLogLevel from INFO to DEBUG"));
    }

    @Test
    public void speedTestRuleMeasuresFirstAndLaterInitsReuseTheResult() throws Exception {
        app = new AppHarness();
        app.services.rules = "{\"speedTest\":true}";
        String url = "rtmp://127.0.0.1/live/speed" + System.nanoTime();
        int uploads = app.services.received("/upload").size();
        int logs = app.services.received("/speedtest").size();
        assertTrue(app.capture.initLiveStream(audio(), url));
        app.await(46, 1, 100);
        // The speed test must upload to /upload and, within 300 ms more, report exactly once to
        // /speedtest.
        assertTrue(app.services.received("/upload").size() > uploads);
        app.idle(300);
        assertEquals(logs + 1, app.services.received("/speedtest").size());
        int gslb = app.services.received("/gslb").size();
        // A second init with the same URL must not ask /gslb again.
        assertTrue(app.capture.initLiveStream(audio(), url));
        assertEquals("the cached result is used", gslb, app.services.received("/gslb").size());
    }

    @Test
    public void speedCalcReportsItsResultsOrItsFailure() throws Exception {
        app = new AppHarness();
        // Results arrive as message 44, a text that starts with the host address. After
        // stopSpeedCalc, a host given by name instead ends with message 45.
        app.capture.startSpeedCalc("rtmp://127.0.0.1/live/calc", 100000);
        String results = (String) app.await(44, 1, 10000);
        assertTrue(results, results.startsWith("127.0.0.1: speed: "));
        app.capture.stopSpeedCalc();
        app.capture.startSpeedCalc("rtmp://localhost/live/calc", 100000);
        app.await(45, 1, 10000);
    }

    @Test
    public void aHeartbeatCommandAsksTheAppToStop() throws Exception {
        app = new AppHarness();
        // The heartbeat carries a stopLiveStreaming command with id 7. The app is told through
        // message 32, and the report to /cmds names id 7.
        app.services.heartbeatCmds = "[{\"id\":7,\"cmd\":\"stopLiveStreaming\"}]";
        int reports = app.services.received("/cmds").size();
        assertTrue(app.capture.initLiveStream(audio(), "rtmp://127.0.0.1/live/cmd" + System.nanoTime()));
        app.capture.startLiveStreaming();
        app.await(32, 1, 5000);
        assertTrue(app.services.received("/cmds").get(reports).body.contains("\"id\":7"));
        app.stop();
    }

    @Test
    public void emptySecondsReportABadNetworkThenAnRtmpError() throws Exception {
        app = new AppHarness();
        // The implementation is set up by hand so getStaticsData can be called directly, each call
        // standing for one second. It gets an AV para, fresh Statistics and a zeroed 23-entry
        // statsBuffer, so every second carries no data.
        LiveStreamCapture impl = ReflectionHelpers.getField(app.capture, "mMediaCaptureImpl");
        impl.liveStreamingPara = AppHarness.para(lsMediaCapture.StreamType.AV, lsMediaCapture.FormatType.RTMP);
        impl.statistics = new Statistics();
        impl.statsBuffer = new int[23];
        for (int second = 1; second <= 30; second++) {
            ReflectionHelpers.callInstanceMethod(impl, "getStaticsData");
            // At second 9 nothing has fired yet and networkOk is still true; message 36 first
            // appears at second 10.
            if (second == 9) {
                app.idle(50);
                assertTrue(app.received(36).isEmpty() && impl.networkOk);
            }
        }
        app.idle(100);
        assertEquals("at 10 and 20 s", 2, app.received(36).size());
        assertFalse(impl.networkOk);
        assertEquals("at 30 s", 1, app.received(8).size());
    }
}
