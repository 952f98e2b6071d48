/*
 * Exercises several utility classes under Robolectric: native library loading and its error
 * message, clipboard copy, private member access through reflection, CPU and memory sampling with
 * periodic logging, and a location request made from a worker thread. Each test uses the
 * application context from RuntimeEnvironment. The logging test needs the external storage state
 * set to mounted and the log file initialised before LogInfo runs. It calls unInit in finally so
 * that later tests start without an open log.
 */
package com.netease.LSMediaCapture.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.Context;
import android.os.Build;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.netease.LSMediaCapture.LogUtilTest;
import com.netease.LSMediaCapture.Utils;
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.util.sys.ClipboardUtil;
import com.netease.LSMediaCapture.util.sys.AndroidDeviceUtil;
import com.netease.LSMediaCapture.util.sys.ReflectionUtil;
import com.netease.LSMediaCapture.util.sys.SystemInfoHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadLibraryLoadsTheEngineAndNamesTheAbisOfAMissingOne() {
        // The first load is expected to succeed; the second names a library that does not exist,
        // so reaching fail() means no error was thrown.
        Utils.loadLibrary(context, "livestreaming");
        try {
            Utils.loadLibrary(context, "nosuchlibrary");
            fail();
        } catch (UnsatisfiedLinkError e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Can not load nosuchlibrary"));
            // The error message is expected to name every ABI in Build.SUPPORTED_ABIS, not just
            // the first.
            for (String abi : Build.SUPPORTED_ABIS) {
                assertTrue(e.getMessage().contains(abi));
            }
        }
    }

    @Test
    public void clipboardCopiesText() {
        ClipboardUtil.clipboardCopyText(context, "hello");
        // 5 is the length of "hello"; the copy and the read both go through the same context's
        // clipboard.
        assertEquals(5, ClipboardUtil.clipboardTextLength(context));
    }

    /**
     * Base holds the private field and Derived the private method, so the lookup of secret must
     * walk up from the runtime class into the superclass.
     */
    static class Base {
        private int secret = 7;
    }

    static class Derived extends Base {
        private String greet(String name) {
            return "hi " + name;
        }
    }

    @Test
    public void reflectionReachesPrivateMembersUpTheHierarchy() {
        Derived d = new Derived();
        assertEquals("hi you", ReflectionUtil.invokeMethod(d, "greet", new Object[]{"you"}));
        // An Integer argument matches no greet(String), and the expected result is null rather
        // than an exception.
        assertNull(ReflectionUtil.invokeMethod(d, "greet", new Object[]{1}));
        assertEquals(7, ReflectionUtil.getFieldValue(d, "secret"));
        ReflectionUtil.setFieldValue(d, "secret", 9);
        assertEquals(9, ReflectionUtil.getFieldValue(d, "secret"));
        // A field name found nowhere in the hierarchy likewise gives null.
        assertNull(ReflectionUtil.getFieldValue(d, "missing"));
    }

    @Test
    public void systemInfoMeasuresAndLogsUntilStopped() throws Exception {
        SystemInfoHelper info = new SystemInfoHelper();
        assertEquals(Runtime.getRuntime().availableProcessors(), info.getCpuNum());
        info.getCpuRateNoSleep(); // the first call only sets the baseline
        // The 300 ms between the two samples gives the second call an interval to measure.
        Thread.sleep(300);
        float[] rate = info.getCpuRateNoSleep();
        // Both values must be percentages, with the first not above the second; the message prints
        // both when the check fails.
        assertTrue(rate[0] + " " + rate[1], rate[0] >= 0 && rate[1] >= rate[0] && rate[1] <= 100);
        assertTrue(info.getTotalMemory() > 0);

        // The log is read from external storage below, so the shadowed storage state is set to
        // mounted before the log is initialised.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        lsLogUtil.instance().initLogFile(context, lsLogUtil.LogLevel.INFO, false);
        try {
            // Starts the periodic logging; the 100 ms sleep lets it begin before the second start
            // is tried.
            info.LogInfo(true, context);
            Thread.sleep(100);
            // A second start from another thread must return within two seconds. A join with a
            // timeout followed by isAlive detects this without hanging the test.
            Thread again = new Thread(() -> info.LogInfo(true, context));
            again.start();
            again.join(2000);
            assertFalse("a second start while it runs returns at once", again.isAlive());
            // false stops the logging before unInit closes the log, so the file is complete when
            // it is read.
            info.LogInfo(false, context);
        } finally {
            lsLogUtil.instance().unInit();
        }
        // The directory is the package path beneath external storage, read only after unInit in
        // the finally block has run.
        String log = LogUtilTest.newestLog(new File(Environment.getExternalStorageDirectory(), "Netease/livelog/com/netease/LSMediaCapture"));
        assertTrue(log, log.contains("SystemInfoHelper: CPU num=" + info.getCpuNum()));
        assertTrue(log, log.contains("SystemInfoHelper: Memory appUse="));
    }

    @Test
    public void aLocationAskedForOffTheMainThreadArrivesAndItsListenerLeaves() throws Exception {
        // Both location permissions are granted on the shadow application so the request is not
        // refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        final AndroidDeviceUtil util = new AndroidDeviceUtil(context);
        Thread worker = new Thread(util::getLocation); // no fix yet: it asks for one
        worker.start();
        // join makes sure the request has been made before the listeners are counted.
        worker.join();
        ShadowLocationManager locations = shadowOf(context.getSystemService(LocationManager.class));
        // The request is expected to register exactly one update listener.
        assertEquals(1, locations.getLocationUpdateListeners().size());
        // A location is simulated on every provider, so the test does not depend on which provider
        // the listener chose.
        for (String provider : context.getSystemService(LocationManager.class).getAllProviders()) {
            Location fix = new Location(provider);
            fix.setLatitude(30.25);
            locations.simulateLocation(fix);
        }
        // Idling the main looper delivers the queued location callbacks. The test then expects the
        // location to be stored and the listener removed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30.25, util.getCurrentLocation().getLatitude(), 0);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
