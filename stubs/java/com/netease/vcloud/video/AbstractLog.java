package com.netease.vcloud.video;

/**
 * Stand-in for the video library's log hook (see the README): the library writes its lines
 * through the VcloudLog that the app hands to init.
 */
public abstract class AbstractLog {

    private static volatile VcloudLog log;

    public interface VcloudLog {
        void i(String tag, String msg);

        void e(String tag, String msg);
    }

    public static void init(VcloudLog vcloudLog) {
        log = vcloudLog;
    }

    static void i(String tag, String msg) {
        VcloudLog l = log;
        if (l != null) {
            l.i(tag, msg);
        }
    }

    static void e(String tag, String msg) {
        VcloudLog l = log;
        if (l != null) {
            l.e(tag, msg);
        }
    }
}
