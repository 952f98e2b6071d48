/*
 * Writes the SDK's log lines through the native library into a per-session file on external
 * storage and, when upload is enabled, records that file in an upload_log table so it can be sent
 * to a server later. initLogFile must run first: it sets the context, level and file, writes a
 * device-info header, then starts a background upload of files recorded earlier and a background
 * sweep of week-old files. The level methods filter by mLogLevel and reach printLog, while
 * jsonObject gathers the metadata (push url, device fields) that insertSql stores and sendSDKLog
 * posts as form fields.
 */
package com.netease.LSMediaCapture;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.netease.LSMediaCapture.db.DbHelper;
import com.netease.LSMediaCapture.db.UploadRecord;
import com.netease.LSMediaCapture.http.HttpRequest;
import com.netease.LSMediaCapture.http.ServerAddress;
import com.netease.LSMediaCapture.util.sys.AndroidDeviceUtil;
import com.netease.vcloud.video.AbstractLog;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class lsLogUtil implements AbstractLog.VcloudLog {

    /**
     * The holder class is initialized only on the first instance() call, so the logger is built
     * lazily and class initialization guarantees it is built once.
     */
    private static final class InstanceHolder {
        public static lsLogUtil instance = new lsLogUtil();
    }

    public static lsLogUtil instance() {
        return InstanceHolder.instance;
    }

    /**
     * Order matters: the log methods compare ordinals, so a level also admits every level listed
     * before it; e.g. INFO (ordinal 2) lets e, w and i write but not d or v.
     */
    public enum LogLevel {
        ERROR, WARN, INFO, DEBUG, DETAIL,
    }

    /**
     * Flags passed to the native changeLogLevel; setNativeLogLevel maps each LogLevel to one of
     * them and starts from the warning value.
     */
    private int NATIVE_LOG_ERROR    = 1;
    private int NATIVE_LOG_WARNING  = 2;
    private int NATIVE_LOG_INFO     = 4;
    private int NATIVE_LOG_DEBUG    = 8;
    private int NATIVE_LOG_DETAIL   = 16;

    /**
     * When true, most log methods also send the message to Logcat; the flag is also handed to
     * native SetLogLevel when a new log file is created.
     */
    public static boolean debug = false;

    private static final String TAG = "NeteaseLiveStream";

    /**
     * Names the log file to the second; deleteOldLog parses this same pattern back out of file
     * names, so the two must stay in step.
     */
    private DateFormat formatter_file_name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA);
    private DateFormat formatter_log = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    /**
     * Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000.
     */
    private final long mExpiration = 7 * 24 * 60 * 60 * 1000L;

    private DbHelper mDbHelper;
    private boolean mUpload;
    /**
     * Id of the upload_log row for the current file; -1 means there is none, which sendSDKLog
     * treats as no row to delete.
     */
    private int mCurrentSqlId =  -1;
    private String mCurrentFileName;
    private Context mContext;
    private LogLevel mLogLevel = LogLevel.WARN;

    /**
     * Metadata shared across calls: collectDeviceInfo and setPushUrl fill it, insertSql stores its
     * string form, and unInit sends it with the current file.
     */
    private JSONObject jsonObject;

    private lsLogUtil() {
        jsonObject = new JSONObject();
    }

    /**
     * A null level keeps the current one (WARN by default). Files are named to the second, so two
     * calls within one second reuse the same file, and then neither the native level nor the
     * device header is set again.
     */
    public void initLogFile(Context context, LogLevel level, boolean upload) {

        if (level != null) {
            mLogLevel = level;
        }
        mUpload = upload;
        mContext = context;

        String time = formatter_file_name.format(new Date());

        // The directory mirrors the package name, e.g. a package a.b.c logs under
        // .../Netease/livelog/a/b/c/.
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/Netease/livelog/" + context.getPackageName().replace(".", "/") + "/";
        File dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String filename = "log_android_push_" + time + ".log";

        mCurrentFileName = filePath + filename;

        try {
            File file = new File(mCurrentFileName);

            // Only a newly created file gets the native log level and the device-info header,
            // which goes through lsMediaNative.writeLog like any other line.
            if (!file.exists() && file.createNewFile()) {
                setNativeLogLevel(mLogLevel, mCurrentFileName);
                String deviceInfo = collectDeviceInfo(context);
                lsMediaNative.writeLog(deviceInfo);
            }

            // A placeholder url, so unInit has a value to send before setPushUrl is ever called.
            jsonObject.put("url", "no_push_url");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Uploads left from earlier sessions start before the sweep of old files; each runs on its
        // own thread.
        upLoadPreLog();

        deleteOldLog(filePath);
    }

    private void deleteOldLog(final String dirPath) {

        new Thread() {
            @Override
            public void run() {
                File file = new File(dirPath);
                if (file.exists() && file.isDirectory()) {
                    //判断是否过期
                    long currentTime = System.currentTimeMillis();
                    File[] files = file.listFiles();
                    for (File childFile : files) {
                        try {
                            String filename = childFile.getName();
                            // Index 17 is the length of the "log_android_push_" prefix, so this
                            // cuts out the timestamp; a name without that prefix or ".log" throws
                            // and is only logged.
                            String time = filename.substring(17, filename.indexOf(".log"));
                            long createTime = formatter_file_name.parse(time).getTime();
                            // A file whose name-time lies more than seven days before now is
                            // deleted.
                            if (currentTime - createTime > mExpiration) {
                                //删除
                                childFile.delete();
                            }
                        } catch (Exception e) {
                            w(TAG, "deleteOldLog parse date failed", e);
                        }
                    }
                }
            }
        }.start();
    }


    /**
     * Turning upload on stores a row for the current file; turning it off deletes that row and
     * clears the id. Passing the same upload value as before changes nothing.
     */
    public void changeLogLevel(LogLevel level, boolean upload) {
        if (level != null && level != mLogLevel) {
            w(TAG, "changeLogLevel from " + mLogLevel + " to " + level);
            mLogLevel = level;
            setNativeLogLevel(level, null);
        }

        if (upload != mUpload) {
            if (upload) {
                insertSql(jsonObject, mCurrentFileName);
            } else {
                deleteSql(mCurrentSqlId);
                mCurrentSqlId = -1;
            }
        }
        mUpload = upload;
    }

    /**
     * A null filename means a level change at runtime; otherwise the call comes from initLogFile
     * and hands the native side the debug flag and the file path instead of the mapped level.
     */
    private void setNativeLogLevel(LogLevel level, String filename) {
        int native_level = NATIVE_LOG_WARNING;
        switch (level) {
            case ERROR:
                native_level = NATIVE_LOG_ERROR;
                break;
            case WARN:
                native_level = NATIVE_LOG_WARNING;
                break;
            case INFO:
                native_level = NATIVE_LOG_INFO;
                break;
            case DEBUG:
                native_level = NATIVE_LOG_DEBUG;
                break;
            case DETAIL:
                native_level = NATIVE_LOG_DETAIL;
                break;
        }
        if (filename == null) {
            lsMediaNative.changeLogLevel(native_level);
        } else {
            lsMediaNative.SetLogLevel(debug, filename);
        }
    }

    /**
     * With upload on, each call inserts a new row carrying the updated url, and insertSql trims
     * the older rows.
     */
    public void setPushUrl(String url) {
        try {
            jsonObject.put("url", url);
            if (mUpload) {
                insertSql(jsonObject, mCurrentFileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The query runs on the caller's thread; only the uploads run in the background. A row whose
     * file no longer exists is deleted instead of sent.
     */
    private void upLoadPreLog() {
        final List<UploadRecord> records = selectSql();
        new Thread("sendSDKLogThread") {
            @Override
            public void run() {
                try {
                    for (UploadRecord record : records) {
                        try {
                            JSONObject jsonObject = new JSONObject(record.sdkInfo);
                             File file = new File(record.sdkLog);
                            if (file.exists()) {
                                // 上传
                                sendSDKLog(jsonObject, record.sdkLog, record.id);
                            }
                            else {
                                // 删除对应的sql
                                deleteSql(record.id);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }.start();
    }

    /**
     * With upload on, the current file is sent on a new thread and the database is closed after
     * that; otherwise the database is closed at once. optString yields an empty string for a
     * missing url, so that case skips the send.
     */
    public void unInit() {
        if (mUpload) {
            new Thread("sendSDKLogThread") {
                @Override
                public void run() {
                    if (!"".equals(jsonObject.optString("url"))) {
                        sendSDKLog(jsonObject, mCurrentFileName, mCurrentSqlId);
                    }
                    if (mDbHelper != null) {
                        mDbHelper.close();
                        mDbHelper = null;
                    }
                }
            }.start();
        } else {
            if (mDbHelper != null) {
                mDbHelper.close();
                mDbHelper = null;
            }
        }
    }

    /**
     * Opened lazily with mContext, so initLogFile must have set the context first.
     */
    private DbHelper getDbHelper() {
        if (mDbHelper == null) {
            mDbHelper = new DbHelper();
            mDbHelper.init(mContext);
        }
        return mDbHelper;
    }

    private List<UploadRecord> selectSql() {
        return getDbHelper().queryAll();
    }

    private int getLastSqlId() {
        return getDbHelper().getLastId();
    }

    private void insertSql(JSONObject json, String localLog) {
        UploadRecord record = new UploadRecord();
        record.sdkInfo = json.toString();
        record.sdkLog = localLog;
        record.status = 0;
        record.createTime = json.optString("create_time");
        DbHelper dbHelper = getDbHelper();
        if (dbHelper.database != null) {
            Cursor cursor = null;
            try {
                // Ids come newest first; with more than four rows, the id at position 3 is the
                // fourth newest and every older id is deleted, so five rows remain after the
                // insert. E.g. ids 1..6: position 3 holds 3, ids 1 and 2 go, and the new row joins
                // 3..6.
                cursor = dbHelper.database.rawQuery("SELECT id FROM upload_log ORDER BY id DESC", null);
                // keep only the newest records
                if (cursor.getCount() > 4) {
                    cursor.moveToPosition(3);
                    int oldestKeptId = cursor.getInt(0);
                    dbHelper.database.delete("upload_log", "id < ?", new String[]{String.valueOf(oldestKeptId)});
                }
                dbHelper.database.execSQL("INSERT INTO upload_log(sdkInfo,sdkLog,status,createTime) VALUES(?,?,?,?)",
                        new Object[]{record.sdkInfo, record.sdkLog, record.status, record.createTime});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // The id is read back from DbHelper so that changeLogLevel and unInit can refer to this
        // row; this runs even when the database is null.
        mCurrentSqlId = getLastSqlId();
    }

    private void deleteSql(int id) {
        DbHelper dbHelper = getDbHelper();
        if (dbHelper.database != null) {
            dbHelper.database.delete("upload_log", "id = ?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Every JSON value is sent as a string form field and the file under the sdkLog key. The file
     * and its row are removed only when handleResult returns true; an id of -1 skips the row
     * delete.
     */
    private void sendSDKLog(JSONObject jsonObject, String logFile, int id) {
        Map<String, String> jsonParams = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            jsonParams.put(key, jsonObject.opt(key).toString());
        }
        Map<String, String> fileParams = new HashMap<>();
        fileParams.put("sdkLog", logFile);
        HttpRequest request = new HttpRequest(ServerAddress.uploadLogUrl, jsonParams, fileParams);
        boolean result = request.send();
        boolean sendSdkLogError = request.errors.size() > 0;
        if (result || sendSdkLogError) {
            if (request.handleResult(sendSdkLogError, result)) {
                File file = new File(logFile);
                if (file.exists()) {
                    boolean bDeleted = file.delete();
                    i(TAG, "delete log file: " + bDeleted +"  "+ logFile);
                }
                if (id != -1) {
                    deleteSql(id);
                }
            }
        }
    }
    /**
     * Builds a text header for the log file and, in the same pass, fills jsonObject for uploads;
     * an exception ends the header early and returns what was built so far.
     */
    private String collectDeviceInfo(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            jsonObject.put("type", 0);
            jsonObject.put("platform", 0);

            AndroidDeviceUtil util = new AndroidDeviceUtil(context);
            String time = formatter_log.format(new Date());
            stringBuilder.append("create_time = " + time + "\n");
            jsonObject.put("create_time", System.currentTimeMillis());

            stringBuilder.append("vendor = " + Build.MANUFACTURER + "\n");
            jsonObject.put("manufacturer", Build.MODEL);
            stringBuilder.append("model = " + Build.MODEL + "\n");

            stringBuilder.append("cpuABI = " + Build.CPU_ABI + "\n");

            stringBuilder.append("osVersion = " + Build.VERSION.RELEASE + "\n");

            String device_id = util.getDeviceID();
            stringBuilder.append("device_id = " + device_id + "\n");
            jsonObject.put("device_id", device_id);

            String network = util.getNetWorkType();
            stringBuilder.append("network = " + network + "\n");
            jsonObject.put("network", network);

            String isp = util.getOperators();
            stringBuilder.append("isp = " + isp + "\n");
            // The operator stays out of the upload data when it is null or the text "null", though
            // the header still shows it.
            if (isp != null && !"null".equals(isp)) {
                jsonObject.put("isp", isp);
            }

            stringBuilder.append("sdk_version = " + lsMediaCapture.SDK_VERSION + "\n");
            jsonObject.put("sdk_version", lsMediaCapture.SDK_VERSION + "-and");

            stringBuilder.append("\r\n");

        } catch (Exception e) {
        }
        return stringBuilder.toString();
    }

    /**
     * Each method writes to the file when mLogLevel admits its level and to Logcat when debug is
     * on; the two checks are independent.
     */
    public void v(String tag, String msg){
        if(mLogLevel.ordinal() >= LogLevel.DETAIL.ordinal())
            printLog(msg, "detail", null, tag);
        if(debug)
            Log.v("NeteaseLiveStream_" + tag, msg);
    }

    /**
     * Here the split flag, not debug, controls Logcat, and the message is framed with dashes in
     * both outputs.
     */
    public void i(String tag, String msg, boolean split){
        if(mLogLevel.ordinal() >= LogLevel.INFO.ordinal())
            printLog("------------ " + msg + " ------------", "info", null, tag);
        if(split)
            Log.i("NeteaseLiveStream_" + tag, "------------ " + msg + " ------------");
    }

    public void i(String tag, String msg){
        if(mLogLevel.ordinal() >= LogLevel.INFO.ordinal())
            printLog(msg, "info", null, tag);
        if(debug)
            Log.i("NeteaseLiveStream_" + tag, msg);
    }

    public void d(String tag, String msg){
        if(mLogLevel.ordinal() >= LogLevel.DEBUG.ordinal())
            printLog(msg, "debug", null, tag);
        if(debug)
            Log.d("NeteaseLiveStream_" + tag, msg);
    }

    public void w(String tag, String msg){
        if(mLogLevel.ordinal() >= LogLevel.WARN.ordinal())
            printLog(msg, "warning", null, tag);
        if(debug)
            Log.w("NeteaseLiveStream_" + tag, msg);
    }

    public void w(String tag, String msg, Throwable e){
        if(mLogLevel.ordinal() >= LogLevel.WARN.ordinal())
            printLog(msg, "warning", e, tag);
        if(debug)
            Log.e("NeteaseLiveStream_" + tag, msg, e);
    }

    public void e(String tag, String msg){
        if(mLogLevel.ordinal() >= LogLevel.ERROR.ordinal())
            printLog(msg, "error", null, tag);
        if(debug)
            Log.e("NeteaseLiveStream_" + tag, msg);
    }

    /**
     * As with the split variant of i, Logcat output depends on split instead of debug.
     */
    public void e(String tag, String msg, boolean split){
        if(mLogLevel.ordinal() >= LogLevel.ERROR.ordinal())
            printLog(msg, "error", null, tag);
        if(split)
            Log.e("NeteaseLiveStream_" + tag, msg);
    }

    public void e(String tag, String msg, Throwable e){
        if(mLogLevel.ordinal() >= LogLevel.ERROR.ordinal())
            printLog(msg, "error", e, tag);
        if(debug)
            Log.e("NeteaseLiveStream_" + tag, msg, e);
    }

    // 可能会在不同的线程内使用
    private synchronized void printLog(String msg, String level, Throwable t, String tag){

        // Nothing is written unless external storage is mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            System.out.println("writeLogToFile not ready");
            return;
        }

        String time = formatter_log.format(new Date());

        long threadId = Thread.currentThread().getId();

        // Line format is "[level] time threadId/tag: msg", e.g. "[warning] <time>
        // 12/NeteaseLiveStream: text".
        String logInfo = "[" + level + "] " + time + " " + threadId + "/" + tag + ": " + msg + "\n";

        // With a throwable, the line is replaced by the message and stack trace, without level,
        // time, thread or tag.
        if (t != null) {
            logInfo = msg + "\n" + Log.getStackTraceString(t) + "\n";
        }

        lsMediaNative.writeLog(logInfo);
    }
}
