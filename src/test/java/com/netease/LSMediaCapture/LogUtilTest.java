/*
 * Checks the shared lsLogUtil singleton against the files it writes under external storage. A log
 * file opens with a header and keeps only lines at or above the current level, and week-old files
 * are dropped. A log marked for upload on one initLogFile call is sent and removed on the next
 * call. Each test leaves the singleton at WARN and uninitialised, so no level or open file carries
 * into the next test. newestLog is also used by other tests to read the latest log.
 */
package com.netease.LSMediaCapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.netease.LSMediaCapture.db.DbHelper;
import com.netease.LSMediaCapture.db.UploadRecord;
import com.netease.LSMediaCapture.http.ServerAddress;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Services;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {
    private Context context;
    private File dir;

    @Before
    public void setUp() {
        // Storage must read as mounted before the log directory under getExternalStorageDirectory
        // is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        ServerAddress.load(context);
        dir = new File(Environment.getExternalStorageDirectory(), "Netease/livelog/com/netease/LSMediaCapture");
    }

    @After
    public void tearDown() {
        lsLogUtil.instance().changeLogLevel(lsLogUtil.LogLevel.WARN, false);
        lsLogUtil.instance().unInit();
    }

    /**
     * Picks the file with the lexically greatest name. Names carry a
     * year-month-day-hour-minute-second stamp, so that file is the latest: for example, a name
     * ending in 2000-01-01-00-00-00.log loses to any file made now. Throws if the directory is
     * missing or empty.
     */
    public static String newestLog(File dir) throws Exception {
        File newest = null;
        for (File f : dir.listFiles()) {
            if (newest == null || f.getName().compareTo(newest.getName()) > 0) {
                newest = f;
            }
        }
        return new String(Files.readAllBytes(newest.toPath()), "UTF-8");
    }

    @Test
    public void logFileHoldsHeaderAndLinesUpToItsLevel() throws Exception {
        // The file is created now, so only its name dates it to long ago.
        File old = new File(dir, "log_android_push_2000-01-01-00-00-00.log");
        dir.mkdirs();
        assertTrue(old.createNewFile());

        lsLogUtil.instance().initLogFile(context, lsLogUtil.LogLevel.INFO, false);
        lsLogUtil.instance().i("T", "an info line");
        lsLogUtil.instance().d("T", "a debug line");
        lsLogUtil.instance().changeLogLevel(lsLogUtil.LogLevel.DEBUG, false);
        lsLogUtil.instance().d("T", "a later debug line");

        String log = newestLog(dir);
        assertTrue(log, log.startsWith("create_time = "));
        assertTrue(log.contains("sdk_version = v3.1.1"));
        assertTrue(log.contains("/T: an info line"));
        // At INFO the first debug line is dropped; the later one passes only because the level was
        // lowered to DEBUG first.
        assertFalse(log.contains("a debug line"));
        assertTrue(log.contains("/T: a later debug line"));
        // Polls the purge for up to 5 s (50 × 100 ms), since the deletion may land after
        // initLogFile returns.
        for (int i = 0; i < 50 && old.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse("a week-old log is purged", old.exists());
    }

    @Test
    public void pendingUploadIsSentOnNextInit() throws Exception {
        Services services = Services.get();
        // Services is shared across tests, so the count before this test is kept and only the
        // growth is checked.
        int before = services.received("/uploadlog").size();
        lsLogUtil.instance().initLogFile(context, lsLogUtil.LogLevel.INFO, true);
        lsLogUtil.instance().setPushUrl("rtmp://127.0.0.1/live/upload");
        lsLogUtil.instance().i("T", "to be uploaded");
        DbHelper db = new DbHelper();
        db.init(context);
        List<UploadRecord> pending = db.queryAll();
        assertEquals(1, pending.size());
        // The single database record points at the log file waiting to be sent.
        File file = new File(pending.get(0).sdkLog);
        assertTrue(file.exists());

        Thread.sleep(1100); // the next file gets its own name
        // Re-initialising with false sends the pending file; the loop then waits up to 5 s for the
        // file to be deleted.
        lsLogUtil.instance().initLogFile(context, lsLogUtil.LogLevel.INFO, false);
        for (int i = 0; i < 50 && file.exists(); i++) {
            Thread.sleep(100);
        }
        List<Services.Request> uploads = services.received("/uploadlog");
        assertEquals(before + 1, uploads.size());
        String body = uploads.get(uploads.size() - 1).body;
        assertTrue(body.contains("to be uploaded"));
        assertTrue(body.contains("rtmp://127.0.0.1/live/upload"));
        assertFalse(file.exists());
        assertTrue(db.queryAll().isEmpty());
        db.close();
    }
}
