/*
 * A Robolectric shadow of ActivityManager that returns one MemoryInfo per pid asked, whose
 * dalvikPss is this JVM's heap in use, in KB. It acts only where the shadow is configured for the
 * test run.
 */
package host;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's answer to getProcessMemoryInfo, which Robolectric leaves null: this JVM's heap in
 * use, in KB, as each process's PSS.
 */
@Implements(ActivityManager.class)
public class ProcessMemoryShadow extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        Runtime runtime = Runtime.getRuntime();
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Used heap is total minus free; for example, 64 MB total and 24 MB free give 40960
            // KB. Every pid gets the same value.
            infos[i].dalvikPss = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
        }
        return infos;
    }
}
