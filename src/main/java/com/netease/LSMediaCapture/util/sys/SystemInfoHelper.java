/*
 * Samples CPU and memory usage of the device and of the current process, mostly by parsing Linux
 * proc files, and can log both from a background thread. CPU rates come from two snapshots of
 * cumulative tick counters: the share of elapsed total ticks spent busy, and the share spent by
 * this process. getCpuRate takes both snapshots itself with a short sleep between them, while
 * getCpuRateNoSleep keeps the previous snapshot in fields and compares it with the next call.
 * Memory figures come from ActivityManager and /proc/meminfo in KB.
 */
package com.netease.LSMediaCapture.util.sys;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.SystemClock;

import com.netease.LSMediaCapture.lsLogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class SystemInfoHelper {

    private static final String TAG = "SystemInfoHelper";
    /**
     * Volatile so the worker thread sees a stop request written by the caller's thread.
     */
    private volatile boolean mStart = false;
    private Thread mThread;

    private long[] mPreTotalAndIdle;
    private float mPreProcessCpuTime;

    /**
     * Passing true starts at most one worker; passing false clears the flag, then blocks until the
     * current loop pass ends and drops the thread so a later start creates a fresh one.
     */
    public void LogInfo(boolean start, final Context context) {
        mStart = start;
        if (start && mThread == null) {
            mThread = new Thread() {
                @Override
                public void run() {
                    // No explicit delay here: each pass is paced by the 360 ms sleep inside
                    // getCpuRate.
                    while (mStart) {
                        final int cpuNum = getCpuNum();
                        final float[] cpuRate = getCpuRate();

                        if (cpuRate != null)
                            lsLogUtil.instance().i(TAG, String.format(Locale.getDefault(), "CPU num=%d,appUse=%.2f %%,totalUse=%.2f %%",
                                    cpuNum, cpuRate[0], cpuRate[1]));
                        // getAppMemorySize and getFreeMemorySize both return KB, and so does
                        // getTotalMemory, so dividing by 1024 gives MB for all three.
                        lsLogUtil.instance().i(TAG, String.format(Locale.getDefault(), "Memory appUse=%d MB,free=%d MB,total=%d MB",
                                getAppMemorySize(context) / 1024, getFreeMemorySize(context) / 1024,
                                getTotalMemory() / 1024
                        ));
                    }
                }
            };
            mThread.start();
        } else if (!start) {
            if (mThread != null) {
                try {
                    mThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mThread = null;
            }
        }
    }

    /**
     * Measures over the interval since the previous call instead of sleeping; the snapshot is
     * instance state, so calls from several threads would share one baseline.
     */
    public float[] getCpuRateNoSleep() {
        // The first call has no baseline, so it falls back to the sleeping measurement and stores
        // a snapshot for the next call.
        if (mPreTotalAndIdle == null) {
            float[] rate = getCpuRate();
            mPreTotalAndIdle = getTotalCpuTime();
            mPreProcessCpuTime = getAppCpuTime();
            return rate;
        }
        float preTotal = mPreTotalAndIdle[0];
        float preIdle = mPreTotalAndIdle[1];
        float preAppTime = mPreProcessCpuTime;

        long[] statInfoArr2 = getTotalCpuTime();
        if (statInfoArr2 == null) {
            return null;
        }

        float totalTime = statInfoArr2[0];
        float idleTime = statInfoArr2[1];
        float appCpuTime = getAppCpuTime();

        // Example: total ticks 1000 to 1400, idle 600 to 800, app 50 to 90 gives appRate
        // 100*40/400 = 10 and totalRate 100*(400-200)/400 = 50.
        float appRate = 100 * (appCpuTime - preAppTime) / (totalTime - preTotal);
        float totalRate = 100 * ((totalTime - preTotal) - (idleTime - preIdle)) / (totalTime - preTotal);
        // Stores the new snapshot so the next call measures from here.
        mPreTotalAndIdle = statInfoArr2;
        mPreProcessCpuTime = appCpuTime;


        return new float[]{appRate, totalRate};
    }


    public float[] getCpuRate() {

        long[] statInfoArr1 = getTotalCpuTime();
        if (statInfoArr1 == null) {
            return null;
        }
        float preTotal = statInfoArr1[0];
        float preIdle = statInfoArr1[1];
        float preAppTime = getAppCpuTime();

        // The sample window; both rates are percentages of the ticks elapsed across this pause.
        SystemClock.sleep(360);
        long[] statInfoArr2 = getTotalCpuTime();
        if (statInfoArr2 == null) {
            return null;
        }


        float totalTime = statInfoArr2[0];
        float idleTime = statInfoArr2[1];
        float appCpuTime = getAppCpuTime();

        float appRate = 100 * (appCpuTime - preAppTime) / (totalTime - preTotal);
        float totalRate = 100 * ((totalTime - preTotal) - (idleTime - preIdle)) / (totalTime - preTotal);

        return new float[]{appRate, totalRate};
    }


    /**
     * Counts entries of the sysfs cpu directory whose names are "cpu" followed only by digits, and
     * falls back to 1 if listing or counting throws.
     */
    public int getCpuNum() {

        int cores;

        try {
            cores = new File("/sys/devices/system/cpu/").listFiles(CPU_FILTER).length;
        } catch (Exception e) {
            cores = 1;
            e.printStackTrace();
        }

        return cores;
    }


    /**
     * 读取 /proc/stat 的整机CPU时间
     *
     * @return {[0]总的时间, [1]空闲时间}
     */
    private long[] getTotalCpuTime() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
            String readLine = reader.readLine();
            reader.close();
            // Indexes 2 to 8 are user, nice, system, idle, iowait, irq and softirq; only idle
            // counts as free, so iowait counts as busy time.
            String[] statArr = readLine.split(" ");
            // 首行形如 "cpu  user nice system idle ..."，"cpu" 后有两个空格，所以数值从下标 2 开始
            //total 总的时间，idle空闲时间
            long idleTime = Long.parseLong(statArr[5]);
            long totalTime = Long.parseLong(statArr[2])
                    + Long.parseLong(statArr[3])
                    + Long.parseLong(statArr[4])
                    + Long.parseLong(statArr[6])
                    + Long.parseLong(statArr[5])
                    + Long.parseLong(statArr[7])
                    + Long.parseLong(statArr[8]);
            return new long[]{totalTime, idleTime};
        } catch (IOException e) {
            // Returns null when the file can't be read; both rate methods then return null too.
            return null;
        }
    }

    /**
     * 读取 /proc/[pid]/stat 的本进程CPU时间
     *
     * @return 本进程累计占用的CPU时间
     */
    private long getAppCpuTime() {
        try {
            int pid = android.os.Process.myPid();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid + "/stat")), 1000);
            String readLine = reader.readLine();
            reader.close();
            String[] resultUsage = readLine.split(" ");
            // 下标 13~16 为 utime、stime、cutime、cstime
            long appCpuTime = Long.parseLong(resultUsage[13])
                    + Long.parseLong(resultUsage[14])
                    + Long.parseLong(resultUsage[15])
                    + Long.parseLong(resultUsage[16]);
            return appCpuTime;
        } catch (IOException e) {
            // Returns 1 rather than failing when the process stat file can't be read.
            return 1;
        }
    }


    /**
     * Returns the total PSS of this process in KB, taken from the single entry requested for its
     * own pid.
     */
    public int getAppMemorySize(Context context) {

        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] myMemInfoList = activityManager.getProcessMemoryInfo(new int[]{pid});
        return myMemInfoList[0].getTotalPss();
    }

    public long getFreeMemorySize(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes, so this returns KB.
        return mi.availMem / 1024;
    }


    public long getTotalMemory() {
        String memInfoPath = "/proc/meminfo";// 系统内存信息文件
        String line;
        String memTotal = "";
        try {
            FileReader localFileReader = new FileReader(memInfoPath);
            BufferedReader localBufferedReader = new BufferedReader(
                    localFileReader, 8192);
            // Reads every line, so if several lines contain "MemTotal" the last one wins.
            while ((line = localBufferedReader.readLine()) != null) {

                if (line.contains("MemTotal")) {
                    String[] arr = line.split(":");
                    memTotal = arr[1].trim();
                }

            }
            localBufferedReader.close();

            // The value looks like "3891232 kB", so the first space-separated token is the KB
            // count.
            return Long.parseLong(memTotal.split(" ")[0].trim()); // 获得系统总内存，单位是KB
        } catch (IOException e) {
            // Returns 0 when /proc/meminfo can't be read.
            return 0;
        }
    }

    /**
     * Accepts names that start with "cpu" and have only digits after it, such as cpu0 or cpu12,
     * and rejects names such as cpufreq.
     */
    private final FileFilter CPU_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            String name = file.getName();
            if (name.startsWith("cpu")) {
                for (int i = 3; i < name.length(); ++i) {
                    if (name.charAt(i) < '0' || name.charAt(i) > '9') {//核数目
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

}
