/*
 * Runs a live capture session: VideoManager drives the camera, AudioCapture the microphone, and
 * encode, send and MP4-write threads feed the native engine lsMediaNative, which pushes to the
 * chosen URL or records through a MediaMuxerCore. Calls go startPreview, initLiveStreaming,
 * startLiveStreaming, stopLiveStreaming; start waits on cameraLock for the camera, and stop works
 * on its own thread, then StopTask polls the volatile busy flags that the pipeline callbacks set.
 * Each event becomes an internal code posted to MessageHandler on a dedicated HandlerThread, which
 * forwards the application's code and, on code 3, releases output, restarts or tears down.
 * One-second statistics and ten-second heartbeat timers run while streaming.
 */
package com.netease.LSMediaCapture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;

import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.dc.sdk.DCClient;
import com.netease.LSMediaCapture.dc.sdk.model.NIMCoordinateType;
import com.netease.LSMediaCapture.dc.sdk.model.NIMLocation;
import com.netease.LSMediaCapture.dc.sdk.model.NIMLocationType;
import com.netease.LSMediaCapture.http.ServerAddress;
import com.netease.LSMediaCapture.muxer.MediaMuxerCore;
import com.netease.LSMediaCapture.serverCmd.command.handler.HeartbeatResponseHandler;
import com.netease.LSMediaCapture.util.string.StringUtil;
import com.netease.LSMediaCapture.util.sys.AndroidDeviceUtil;
import com.netease.LSMediaCapture.util.sys.SystemInfoHelper;
import com.netease.LSMediaCapture.video.CameraSwitchListener;
import com.netease.LSMediaCapture.video.VideoCallback;
import com.netease.LSMediaCapture.video.VideoManager;
import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.render.NeteaseView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object takes the callbacks of every pipeline piece: capture, encode, send and write threads
 * report into it through these interfaces, and those callbacks flip the volatile flags below or
 * post codes.
 */
public final class LiveStreamCapture implements CustomDataFlusher, AudioPipelineListener, VideoPipelineListener,
        CaptureEventListener, AudioEventHandler, LiveEventListener, SendCallbackListener, FlowEventListener {

    /**
     * Comes from gslb.url in initLiveStreaming and can gain the noJitter suffix there; the close
     * request in stopLiveStreaming reads this field.
     */
    String pushUrl;
    /**
     * Holds what InitOutMedia returned; an empty value means the output could not be opened and
     * initLiveStreaming fails.
     */
    private String pushAddress;
    /**
     * The application's handler. MessageHandler forwards translated codes to it only while it is
     * non-null; after teardown or releaseMessageHandler nothing reaches the application.
     */
    lsMessageHandler messageHandler;

    /**
     * Made anew by every startVideoLiveStream and hooked to the camera as
     * videoManager.frameListener; stopVideoLiveStream releases and nulls it.
     */
    VideoEncoder videoEncoder;
    AudioCapture audioRecorder;
    VideoManager videoManager;
    AudioPlayer backgroundMusicPlayer;
    MediaMuxerCore muxer;

    /**
     * Each worker thread below is created only when its field is null, started with running set
     * true, and stopped by clearing running and joining for at most 2 s; the field is nulled even
     * when the join times out.
     */
    private VideoEncodeThread videoEncodeThread;
    private AudioEncodeThread audioEncodeThread;

    private VideoSendThread videoSendThread;
    private AudioSendThread audioSendThread;

    private VideoWriteThread videoWriteThread;
    private AudioWriteThread audioWriteThread;

    /**
     * Set only after InitOutMedia returned a non-empty address; startLiveStreaming refuses with
     * code 7 while it is false.
     */
    private boolean initialized = false;

    /**
     * For an AV stream both flags must be set before code 21 is posted; whichever of
     * onVideoStarted and onAudioStarted runs second posts it.
     */
    private volatile boolean videoStarted = false;
    private volatile boolean audioStarted = false;

    /**
     * Queue of custom data guarded by customDataLock, capped at five entries by enqueueCustomData
     * and drained by flushCustomData on each processed frame.
     */
    private List<lsMediaCapture.CustomData> customDataList;
    private final Object customDataLock = new Object();

    /**
     * Passed to the encoder's configure; startVideoLiveStream forces it to 0 when the stream has
     * QoS off, and the 0 stays for later streams of this object.
     */
    int qosMode = 2;
    int profileLevel = 1;
    boolean hardwareEncode = false;

    String mp4Path;

    // default audio parameters
    private final int audioBitrate = 64 * 1000;
    private final int audioSampleRate = 44100;
    private final int audioChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    private final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private final int audioSourceMode = 0;


    private Context context;
    GslbOutParam.SourceType gslbSourceType;
    AndroidDeviceUtil deviceUtil;
    /**
     * Any custom type disables the matching built-in capture; see isCustomVideoSource and
     * isCustomAudioSource.
     */
    lsMediaCapture.SourceType sourceMode = lsMediaCapture.SourceType.SDK;
    lsMediaCapture.LiveStreamingPara liveStreamingPara;
    lsMediaCapture.VideoPara videoPara;
    lsAudioCaptureCallback audioCaptureCallback;
    /**
     * Copied into keepAspectRatio whenever startPreview creates a VideoManager, so setSizeRatio
     * before the preview still takes effect.
     */
    boolean previewFlag = true;
    /**
     * Filled by the lookup thread started in the constructor; initLiveStreaming tries
     * getCurrentLocation if it is still null.
     */
    Location lastLocation;

    private SystemInfoHelper systemInfo;

    /**
     * Set by uninitLiveStreamCapture when no stream runs; from then on a code 3 skips the restart,
     * stop and teardown branches.
     */
    boolean releaseRequested = false;
    /**
     * Set by uninitLiveStreamCapture while a stream runs, so the final code 3 after the stop
     * performs the full teardown.
     */
    boolean mediaInitialized = false;
    /**
     * The busy flags from here to audioCaptureRunning are set and cleared by the begin and end
     * callbacks at the bottom of the class; StopTask waits until the ones used by the stream's
     * format are all false.
     */
    volatile boolean audioRecording = false;
    volatile boolean videoEncoding = false;
    volatile boolean audioEncodePending = false;
    volatile boolean statsSending = false;
    volatile boolean videoSendPending = false;
    volatile boolean audioSendPending = false;
    volatile boolean videoMuxPending = false;
    volatile boolean audioWritePending = false;
    volatile boolean audioCaptureRunning = false;

    /**
     * Created and started in the constructor; it quits during teardown.
     */
    HandlerThread callbackThread;
    /**
     * Static, so the static postMessage reaches the handler of the most recently constructed
     * instance; once nulled at teardown every post is silently dropped.
     */
    static MessageHandler callbackHandler;
    /**
     * releaseMedia acts only when both are true and resets both before its thread starts, so a
     * repeated code 3 cannot release twice.
     */
    boolean videoReleased = false;
    boolean audioReleased = false;
    // mediaReleased is true after UnInitOutMedia called.
    volatile boolean mediaReleased = false;
    // set while stopLiveStreaming is in progress
    volatile boolean stopping = false;
    // flag for reopen
    boolean restartRequested = false;
    /**
     * audioRunning becomes true when a recorder starts and false when it stops or InitAudio fails;
     * videoRunning gates custom data, the preview-change throttle, heartbeats and startRecord.
     */
    boolean audioRunning = false;
    boolean videoRunning = false;
    /**
     * Attached under "custom" to every minute's statistics upload; set by updateCustomStatistics.
     */
    JSONObject customJson;

    /**
     * True while the matching track is paused; getStaticsData then does not count its zero output
     * as bad network, and sendCustomYUVData or sendCustomPCMData drop data.
     */
    boolean videoSkipStats = false;
    boolean audioSkipStats = false;



    // Callback method for the application
    public static void postMessage(int code, Object arg) {
        if (callbackHandler != null) {
            callbackHandler.sendMessage(callbackHandler.obtainMessage(code, arg));
        }
    }

    /**
     * Only starts the callback thread and a location lookup; camera and native output are opened
     * by later calls.
     */
    LiveStreamCapture(lsMessageHandler handler, Context ctx) {
        messageHandler = handler;
        this.context = ctx;

        deviceUtil = new AndroidDeviceUtil(ctx);

        // The callback thread runs at urgent display priority, what a maximum Java thread priority
        // maps to; every message is handled on it, whatever thread constructs this.
        callbackThread = new HandlerThread("Native_callback_thread",
                android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        callbackThread.start();
        // Replaces the static handler, so a previously constructed instance's posts go to this one
        // from now on.
        callbackHandler = new MessageHandler(callbackThread.getLooper());

        // The location lookup runs off the caller's thread; any exception is dropped and
        // lastLocation simply stays null.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (deviceUtil != null) {
                        lastLocation = deviceUtil.getLocation();
                    }
                } catch (Exception ignored) {
                }
            }
        }.start();

        // 获取cpu内存信息
        systemInfo = new SystemInfoHelper();
        // Made here so enqueueCustomData and flushCustomData never see a null list.
        customDataList = new ArrayList<>();

    }

    /**
     * Returns 1 for missing content, content over 1600 characters or a non-positive total count, 2
     * when five entries already wait, and 0 otherwise, including when video is not running and
     * nothing is queued.
     */
    int enqueueCustomData(lsMediaCapture.CustomData customData) {
        // 限制长度和个数
        if ((customData == null) || (customData.getContent() == null) || (customData.getContent().length() > 1600)
                || (customData.getTotalNum() <= 0)) {
            return 1;
        }
        if (videoRunning) {
            synchronized (customDataLock) {
                if (customDataList.size() < 5) { // 限制长度和个数
                    // The native clock is read once here, so every repeated send of this item
                    // carries the time it was queued.
                    customData.timestamp = lsMediaNative.getCurrentTimeStamp();
                    customDataList.add(customData);
                    return 0;
                }
                lsLogUtil.instance().w("lsMediaCaptureImpl", "CustomDataList size >=5, so cancel this request");
                return 2;

            }
        }
        return 0;
    }

    // 发送自定义数据
    @Override
    public void flushCustomData() {
        // The unlocked emptiness test skips taking the lock on frames with nothing queued.
        if (!customDataList.isEmpty()) {
            synchronized (customDataLock) {
                Iterator<lsMediaCapture.CustomData> iter = customDataList.iterator();
                lsMediaCapture.CustomData customDataItem;
                JSONArray customJsonArray = new JSONArray();
                while (iter.hasNext()) {
                    customDataItem = iter.next();
                    if (customDataItem.getTotalNum() > 0) {
                        if (customDataItem.getInterval() == 0) {
                            appendCustomData(customDataItem, customJsonArray);
                        } else if (customDataItem.index % customDataItem.getInterval() == 0) {
                            appendCustomData(customDataItem, customJsonArray);
                        }
                        // The index counts every flush the item has seen, sent or not, which is
                        // what makes the interval a number of frames.
                        customDataItem.index++;
                    } else {
                        // Removing through the iterator is what allows dropping entries while
                        // looping over the list.
                        iter.remove();
                    }
                }
                if (customJsonArray.length() > 0) {
                    lsMediaNative.sendCustomData(customJsonArray.toString());
                }
            }
        }
    }

    /**
     * Builds {"s": session, "u": queue time, "c": Base64 of the content's bytes}; NO_WRAP keeps
     * the Base64 on one line. If building the object throws, the count is not decreased and the
     * item is retried on a later flush.
     */
    private void appendCustomData(lsMediaCapture.CustomData customDataItem, JSONArray customJsonArray) {
        try {
            JSONObject item = new JSONObject();
            // org.json's put with a null value leaves the key out, so without a reporter the entry
            // has no "s".
            item.put("s", statisticsReporter != null ? statisticsReporter.sessionId : null);
            item.put("u", customDataItem.timestamp);
            item.put("c", Base64.encodeToString(customDataItem.getContent().getBytes(), Base64.NO_WRAP));
            customJsonArray.put(item);
            customDataItem.setTotalNum(customDataItem.getTotalNum() - 1);
        } catch (Exception e) {
            lsLogUtil.instance().e("lsMediaCaptureImpl", "sendCustomData exception", e);
        }
    }

    /**
     * Both timer pairs are started by startLiveStreaming and cancelled by stopStaticsTask and
     * stopHeartBeatTask; the MP4-only format never gets the heartbeat pair.
     */
    private Timer statisticsTimer;
    private TimerTask statisticsTask;
    private Timer heartbeatTimer;
    private TimerTask heartbeatTask;
    /**
     * Created by initLiveStreaming when null and set to null by stopLiveStreaming, so each new
     * stream gets a fresh reporter and fresh history arrays.
     */
    StatsLogSender statisticsReporter;
    HeartbeatInfo heartbeatInfo;
    /**
     * Non-null only while the close request in stopLiveStreaming is being sent.
     */
    HeartbeatCommands closeHeartbeatSender;

    /**
     * Runs once a second on statisticsTimer; onStatsBegin and onStatsEnd mark it busy so StopTask
     * waits for a run in progress. recordEnabled is false for MP4-only streams, which then post
     * statistics to the application but upload nothing.
     */
    private class StatisticsTask extends TimerTask {

        private boolean recordEnabled = true;

        StatisticsTask(boolean record) {
            recordEnabled = record;
        }

        @Override
        public void run() {
            onStatsBegin();
            try {
                if (!getStaticsData()) {
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "getStaticsData error");
                }

                // The same Statistics object is posted every second and refilled in place by the
                // next run.
                postMessage(37, statistics);

                // 每隔一定时间发送一次日志
                if (recordEnabled) {
                    recordStatistics();
                }
            } finally {
                onStatsEnd();
            }
        }
    }

    /**
     * Runs once on its own Timer started by stopLiveStreaming. It sleeps in 100 ms steps until the
     * busy flags for the active format are all false, then posts code 3 and cancels the timer that
     * ran it.
     */
    private class StopTask extends TimerTask {
        private Timer timer;

        StopTask(Timer timer) {
            this.timer = timer;
        }

        @Override
        public void run() {
            // 判断编码线程和发送线程是否结束
            if (liveStreamingPara.getFormatType() == lsMediaCapture.FormatType.RTMP_AND_MP4) {
                // 如果开启MP4写入
                while (audioRecording
                        || videoEncoding
                        || audioCaptureRunning
                        || videoSendPending
                        || audioSendPending
                        || audioEncodePending
                        || statsSending
                        || videoMuxPending
                        || audioWritePending
                ) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop keeps waiting on the flags.
                        lsLogUtil.instance().e("lsMediaCaptureImpl", "error : ", e);
                    }
                }
            } else if (liveStreamingPara.getFormatType() == lsMediaCapture.FormatType.RTMP) {
                // 只开启了RTMP
                while (audioRecording
                        || videoEncoding
                        || audioCaptureRunning
                        || videoSendPending
                        || audioSendPending
                        || audioEncodePending
                        || statsSending) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        lsLogUtil.instance().e("lsMediaCaptureImpl", "error : ", e);
                    }
                }
                postMessage(3, null);
                timer.cancel();
                return;
            } else if (liveStreamingPara.getFormatType() == lsMediaCapture.FormatType.MP4) {
                // 只开启了MP4写入
                while (audioRecording
                        || videoEncoding
                        || audioCaptureRunning
                        || videoMuxPending
                        || audioWritePending
                        || audioEncodePending
                        || statsSending) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        lsLogUtil.instance().e("lsMediaCaptureImpl", "error : ", e);
                    }
                }
            }

            postMessage(3, null);
            timer.cancel();
        }
    }

    /**
     * Consecutive seconds without data, used by getStaticsData; noSendCount drives the 10-second
     * bad-network report and noSendSeconds the 30-second RTMP error.
     */
    int noSendCount = 0;
    int noSendSeconds = 0;
    Statistics statistics = null;
    /**
     * Stores one sample per second into slot historyIndex of sixty parallel arrays. When the
     * sixtieth slot is filled the index wraps to 0 and the whole minute is uploaded in one JSON
     * body. It always returns true.
     */
    boolean recordStatistics() {
        int index = historyIndex;
        // Entries of statsBuffer map to fields as in getStaticsData: 0 fps, 1 bitrate, 4 and 5 the
        // set values, 8 to 11 bitrates, 12 to 18 timings, 20 queue count, 21 castate.
        timestamps[index] = System.currentTimeMillis();
        videoFpsHistory[index] = statsBuffer[0];
        videoBitrateHistory[index] = statsBuffer[1];
        setFpsHistory[index] = statsBuffer[4];
        setBitrateHistory[index] = statsBuffer[5];
        audioBitrateHistory[index] = statsBuffer[8];
        videoRealBitrateHistory[index] = statsBuffer[9];
        audioRealBitrateHistory[index] = statsBuffer[10];
        totalRealBitrateHistory[index] = statsBuffer[11];
        if (videoManager != null) {
            cameraCallbackTimes[index] = (long) videoManager.getFrameRate();
        } else {
            cameraCallbackTimes[index] = 0;
        }
        videoPreprocessTimes[index] = statsBuffer[12];
        videoEncodeTimes[index] = statsBuffer[13];
        videoMuxSendTimes[index] = statsBuffer[14];
        audioPreprocessTimes[index] = statsBuffer[15];
        audioEncodeTimes[index] = statsBuffer[16];
        audioMuxSendTimes[index] = statsBuffer[17];
        writeFrameTimes[index] = statsBuffer[18];
        videoSendQueueCounts[index] = statsBuffer[20];
        castateHistory[index] = statsBuffer[21];
        int videoWidth = 0;
        int videoHeight = 0;
        if (videoManager != null) {
            videoWidth = videoManager.frameWidth;
            videoHeight = videoManager.frameHeight;
        }
        // The real size is the engine's encode size; the set size is the camera frame size, not
        // entries 6 and 7 of the buffer.
        realResolutions[index] = statsBuffer[2] + "x" + statsBuffer[3];
        setResolutions[index] = videoWidth + "x" + videoHeight;

        memoryInfos[index] = getMemoryInfo();
        cpuInfos[index] = getCPUInfo();
        sendDelayHistory[index] = sendDelay;

        historyIndex++;
        // The upload runs on the timer thread itself, and Timer.schedule uses fixed delay, so a
        // slow post pushes back every later sample.
        if (historyIndex == HISTORY_LENGTH) {
            historyIndex = 0;
            // 发送日志
            if (statisticsReporter != null) {
                // The local copy keeps one reporter for the whole upload even if stopLiveStreaming
                // nulls the field meanwhile.
                StatsLogSender reporter = statisticsReporter;
                try {
                    JSONObject statsJson = new JSONObject();
                    reporter.fillCommonFields(statsJson);
                    if (reporter.logEnabled) {
                        lsLogUtil.instance().i("lsStaticsLog", "start send statics log deviceID: " + reporter.deviceId
                                + " sessionID: " + reporter.sessionId);
                    }
                    statsJson.put("connectStats", 0);
                    statsJson.put("real_v_resolution", StatsLogSender.joinStrings(realResolutions));
                    statsJson.put("set_v_resolution", StatsLogSender.joinStrings(setResolutions));
                    statsJson.put("filter", reporter.enableStats ? "true" : "false");
                    statsJson.put("print_time", StatsLogSender.joinLongs(timestamps));
                    statsJson.put("real_v_fps", StatsLogSender.joinInts(videoFpsHistory));
                    statsJson.put("real_v_kbps", StatsLogSender.joinInts(videoRealBitrateHistory));
                    statsJson.put("audio_send_kbps", StatsLogSender.joinInts(audioRealBitrateHistory));
                    lsLogUtil.instance().i("lsStaticsLog", "real_v_fps: " + statsJson.getString("real_v_fps"));
                    lsLogUtil.instance().i("lsStaticsLog", "real_v_kbps: " + statsJson.getString("real_v_kbps"));
                    lsLogUtil.instance().i("lsStaticsLog", "real_a_kbps: " + statsJson.getString("audio_send_kbps"));
                    statsJson.put("set_v_fps", StatsLogSender.joinInts(setFpsHistory));
                    statsJson.put("set_v_kbps", StatsLogSender.joinInts(setBitrateHistory));
                    statsJson.put("cam_cb_time", StatsLogSender.joinLongs(cameraCallbackTimes));
                    statsJson.put("v_enc_time", StatsLogSender.joinInts(videoEncodeTimes));
                    statsJson.put("v_send_time", StatsLogSender.joinInts(videoMuxSendTimes));
                    statsJson.put("a_enc_time", StatsLogSender.joinInts(audioEncodeTimes));
                    statsJson.put("a_send_time", StatsLogSender.joinInts(audioMuxSendTimes));
                    statsJson.put("write_frame_time", StatsLogSender.joinInts(writeFrameTimes));
                    statsJson.put("videoSendBufferQueueCount", StatsLogSender.joinInts(videoSendQueueCounts));
                    statsJson.put("bs_content", StatsLogSender.joinInts(sendDelayHistory));
                    statsJson.put("castate", StatsLogSender.joinInts(castateHistory));
                    statsJson.put("cpu", StatsLogSender.joinStrings(cpuInfos));
                    statsJson.put("memory", StatsLogSender.joinStrings(memoryInfos));
                    if (customJson != null) {
                        statsJson.put("custom", customJson);
                    }
                    // A null result is treated as a failed post below.
                    String result = reporter.postLogToCurrentUrl(statsJson.toString());
                    if (result != null) {
                        JSONObject response = new JSONObject(result);
                        if (response.has("interval")) {
                            // The cast throws for a non-integer value, which the catch turns into
                            // onSendResult(false).
                            reporter.serverInterval = (Integer) response.get("interval");
                            if (reporter.serverInterval != reporter.interval) {
                                reporter.interval = reporter.serverInterval;
                            }
                        }
                        if (reporter.logEnabled) {
                            lsLogUtil.instance().i("lsStaticsLog", "send statics log success: " + result);
                        }
                        // A null result is only logged. onSendResult(false) is reached only
                        // through an exception.
                        reporter.onSendResult(true);
                    } else if (reporter.logEnabled) {
                        lsLogUtil.instance().e("lsStaticsLog", "send statics log failed");
                    }
                } catch (Exception e) {
                    reporter.onSendResult(false);
                    if (reporter.logEnabled) {
                        lsLogUtil.instance().e("lsStaticsLog", "send statics log failed", e);
                    }
                }
                reporter.logEnabled = false;
            }
        }

        return true;
    }

    boolean pendingFlag = false;

    // video control methods
    void startPreview(NeteaseView videoView, boolean autoFocus, boolean beautyEnabled,
                      lsMediaCapture.VideoPara videoPara) {
        if (videoPara == null || videoView == null) {
            lsLogUtil.instance().e("lsMediaCaptureImpl", "startPreview failed because videoPara == null or videoView == null");
            onCameraError();
            return;
        }

        this.videoPara = videoPara;
        int reqVideoWidth = videoPara.getWidth();
        int reqVideoHeight = videoPara.getHeight();
        int reqVideoFps = videoPara.getFps();
        int reqVideoBr = videoPara.getBitrate();

        if (reqVideoWidth < 352 || reqVideoWidth > 1920
                || reqVideoHeight < 180 || reqVideoHeight > 1080
                || reqVideoFps <= 5 || reqVideoFps > 30 || reqVideoBr <= 0) {
            lsLogUtil.instance().e("lsMediaCaptureImpl", "startPreview failed because videoPara illegal");
            onCameraError();
            return;
        }

        {
            int[] reSize = alignPreviewSize(reqVideoWidth, reqVideoHeight);
            reqVideoWidth = reSize[0];
            reqVideoHeight = reSize[1];
        }

        // A new manager is made on every call, taking previewFlag for its aspect-ratio setting.
        videoManager = new VideoManager(context, beautyEnabled, autoFocus);
        videoManager.listener = this;
        videoManager.keepAspectRatio = previewFlag;
        lsLogUtil.instance().i("VideoManager", "setRenderView ");
        videoManager.view = videoView;
        // The state must read opening before startCapture, so a fast onCameraStarted or
        // onCameraError is not overwritten and a waiting startLiveStreaming gets its notify.
        synchronized (cameraLock) {
            cameraState = CAMERA_OPENING;
        }
        videoManager.startCapture(reqVideoWidth, reqVideoHeight, reqVideoFps);
    }

    /**
     * Rounds each side up to the next multiple of 4 and leaves multiples alone: width 354 becomes
     * 356, height 270 becomes 272, 720 stays 720. Both limits in startPreview are multiples of 4,
     * so a validated size never rounds past them.
     */
    private static int[] alignPreviewSize(int reqVideoWidth, int reqVideoHeight) {
        if (reqVideoWidth % 4 != 0) {
            lsLogUtil.instance().w("lsMediaCaptureImpl", "startPreview width:" + reqVideoWidth + " is not multiple of 4 so reSet");
            reqVideoWidth = (reqVideoWidth + 4) - (reqVideoWidth % 4);
            lsLogUtil.instance().w("lsMediaCaptureImpl", "startPreview reSet width:" + reqVideoWidth);
        }
        if (reqVideoHeight % 4 != 0) {
            lsLogUtil.instance().w("lsMediaCaptureImpl", "startPreview height:" + reqVideoHeight + " is not multiple of 4 so reSet");
            reqVideoHeight = (reqVideoHeight + 4) - (reqVideoHeight % 4);
            lsLogUtil.instance().w("lsMediaCaptureImpl", "startPreview reSet height:" + reqVideoHeight);
        }
        return new int[]{reqVideoWidth, reqVideoHeight};
    }


    /**
     * Time of the last accepted preview change, used for the 3-second throttle.
     */
    private long lastPreviewChangeTime = 0;

    /**
     * Unlike startPreview there is no range check, only alignment. While video runs, a second
     * change within 3 s is dropped: accepted at 0 ms, dropped at 2500 ms, accepted at 3000 ms.
     * Without a running stream every call goes through. Both muxer tracks are stopped and
     * initMuxer runs again with the same mp4Path before the camera format and the engine's video
     * parameters change.
     */
    void changeVideoPreview(lsMediaCapture.VideoPara videoPara) {
        if (videoPara == null) {
            lsLogUtil.instance().e("lsMediaCaptureImpl", "startPreview failed because videoPara == null");
            onCameraError();
            return;
        }
        long now = System.currentTimeMillis();
        if ((now - lastPreviewChangeTime) < 3000 && videoRunning) {
            lsLogUtil.instance().w("lsMediaCaptureImpl", "changeVideoPreview in 3s,so cancel");
            return;
        }

        this.videoPara = videoPara;
        int[] reSize = alignPreviewSize(this.videoPara.getWidth(), this.videoPara.getHeight());
        int width = reSize[0];
        int height = reSize[1];

        {
            stopMuxerVideo();
            stopMuxerAudio();
            initMuxer();
            int fps = this.videoPara.getFps();
            // The camera format and capture config change only when the manager has a camera, but
            // updateVideoParam below runs either way.
            if (videoManager.camera != null) {
                lsLogUtil.instance().w("VideoManager", "changeCaptureFormat width: " + width + " height: " + height
                        + " framerate: " + fps);
                videoManager.camera.changeCaptureFormat(width, height, fps);
                videoManager.setCaptureConfig(width, height, fps);
            }
        }

        lsMediaNative.updateVideoParam(width, height, this.videoPara.getBitrate(),
                this.videoPara.getFps());
        // Taken after the change, so the throttle counts from the end of the change.
        lastPreviewChangeTime = System.currentTimeMillis();
    }

    /**
     * Keeps the stream's parameters, the push URL and source type that GSLB chose, and the record
     * path, with a muxer handed to the engine when the stream records MP4; then initialises.
     */
    boolean initLiveStreaming(lsMediaCapture.LiveStreamingPara para, GslbOutParam gslb, String sessionID) {
        liveStreamingPara = para;
        pushUrl = gslb.url;
        gslbSourceType = gslb.sourceType;
        mp4Path = para.getRecordPath();
        // So RTMP_AND_MP4 or MP4 with an empty record path starts no muxer, and initMuxer and the
        // write threads then find none.
        if (para.getFormatType() != lsMediaCapture.FormatType.RTMP && !StringUtil.isEmpty(mp4Path)) {
            startMuxer();
        }
        return initLiveStreaming(gslb, sessionID);
    }

    /**
     * The muxer is handed to the engine each time, which makes the next video frame a keyframe to
     * start the file with.
     */
    private void startMuxer() {
        // The same muxer object is kept until releaseMuxer nulls it.
        if (muxer == null) {
            muxer = new MediaMuxerCore();
        }
        lsMediaNative.SetMuxer(muxer);
    }

    /**
     * Also called by the restart in MessageHandler with an empty GslbOutParam. Returns false, and
     * leaves initialized unset, when InitOutMedia gives an empty address; the application then
     * gets code 0.
     */
    boolean initLiveStreaming(GslbOutParam gslb, String sessionID) {
        // A new stream starts with its output not yet released and its RTMP error not yet
        // reported.
        mediaReleased = false;
        rtmpErrorReported = false;

        // Without a session ID the device's session ID is used for statistics and heartbeats.
        final String session = (sessionID == null ? deviceUtil.getSessionID() : sessionID);
        if (statisticsReporter == null) {
            statisticsReporter = new StatsLogSender();
            // Sixty slots per array, one per one-second sample; recordStatistics fills them in
            // step.
            timestamps = new long[HISTORY_LENGTH];
            videoFpsHistory = new int[HISTORY_LENGTH];
            videoBitrateHistory = new int[HISTORY_LENGTH];
            setFpsHistory = new int[HISTORY_LENGTH];
            setBitrateHistory = new int[HISTORY_LENGTH];
            audioBitrateHistory = new int[HISTORY_LENGTH];
            videoRealBitrateHistory = new int[HISTORY_LENGTH];
            audioRealBitrateHistory = new int[HISTORY_LENGTH];
            totalRealBitrateHistory = new int[HISTORY_LENGTH];
            cameraCallbackTimes = new long[HISTORY_LENGTH];
            videoPreprocessTimes = new int[HISTORY_LENGTH];
            videoEncodeTimes = new int[HISTORY_LENGTH];
            videoMuxSendTimes = new int[HISTORY_LENGTH];
            audioPreprocessTimes = new int[HISTORY_LENGTH];
            audioEncodeTimes = new int[HISTORY_LENGTH];
            audioMuxSendTimes = new int[HISTORY_LENGTH];
            writeFrameTimes = new int[HISTORY_LENGTH];
            realResolutions = new String[HISTORY_LENGTH];
            setResolutions = new String[HISTORY_LENGTH];
            memoryInfos = new String[HISTORY_LENGTH];
            cpuInfos = new String[HISTORY_LENGTH];
            videoSendQueueCounts = new int[HISTORY_LENGTH];
            sendDelayHistory = new int[HISTORY_LENGTH];
            castateHistory = new int[HISTORY_LENGTH];

            statisticsReporter.statusReporter = this;
            statisticsReporter.sourceEndpointIp = this.pushAddress;
            statisticsReporter.cdnType = gslbSourceType;
            statisticsReporter.isQos = liveStreamingPara.isQosOn();
            statisticsReporter.setSessionInfo(lsMediaCapture.SDK_VERSION, pushUrl, deviceUtil.getOperators(),
                    deviceUtil.getDeviceID(), deviceUtil.getNetWorkType(), session, videoManager != null && videoManager.filterEnabled);
        }

        // stopLiveStreaming nulls heartbeatInfo, so each stream after a stop gets new heartbeat
        // details.
        if (heartbeatInfo == null) {
            heartbeatInfo = new HeartbeatInfo();
            heartbeatInfo.owner = this;
            String deviceId = deviceUtil.getDeviceID();
            heartbeatInfo.pushUrl = pushUrl;
            heartbeatInfo.sessionId = session;
            heartbeatInfo.deviceId = deviceId;
        }

        {
            long connectStart = System.currentTimeMillis();
            if (liveStreamingPara.isStreamTimestampPassthrough() && (GslbOutParam.SourceType.netease == gslb.sourceType)) {
                // heartbeatInfo and the reporter were given pushUrl above, before this suffix;
                // later reads of the field include it.
                pushUrl += "&noJitter=true";
            }
            // Format and stream type go to the engine as enum ordinals, so reordering the
            // FormatType or StreamType constants changes what the engine is told.
            pushAddress = lsMediaNative.InitOutMedia(pushUrl, liveStreamingPara.getFormatType().ordinal(), liveStreamingPara.getStreamType().ordinal(), 0);
            lsLogUtil.instance().i("lsMediaCaptureImpl", "InitLiveStreaming return push ip: " + pushAddress);
            // With no location known both stay 0 and the connect statistics carry 0, 0.
            double lat = 0;
            double lon = 0;

            if (lastLocation == null && deviceUtil != null) {
                lastLocation = deviceUtil.getCurrentLocation();
            }
            if (lastLocation != null) {
                lat = lastLocation.getLatitude();
                lon = lastLocation.getLongitude();

                // Reported as WGS84 only when a location exists.
                DCClient.notifyGPSCollected(new NIMLocation(NIMLocationType.Google.getValue(),
                        NIMCoordinateType.WGS84.getValue(), lat, lon, lastLocation.getAltitude(),
                        lastLocation.getAccuracy(), lastLocation.getTime()));
            }
            // The connect result is reported either way, failed or succeeded, with the start time,
            // the location and GSLB's timing.
            if (StringUtil.isEmpty(pushAddress)) {
                statisticsReporter.sendRtmpConnectStats(false, connectStart, lat, lon, gslb.useTime,
                        gslb.serverTimes);
                postMessage(4, "InitLiveStreaming Outfile Error");
                return false;
            }
            statisticsReporter.sendRtmpConnectStats(true, connectStart, lat, lon, gslb.useTime,
                    gslb.serverTimes);
            initialized = true;

            // initMuxer does nothing when no muxer was made, so auto-record needs a record path
            // too.
            if (liveStreamingPara.isAutoRecord()) {
                initMuxer();
            }
        }

        // Custom data left from an earlier stream is dropped so it is not sent on this one.
        synchronized (customDataLock) {
            if (customDataList != null && !customDataList.isEmpty()) {
                customDataList.clear();
            }
        }

        lsMediaNative.setSEITmp(liveStreamingPara.isSyncTimestamp(), liveStreamingPara.isAbsoluteTime(), gslb.serverTime);
        lsMediaNative.setTimestampTransparency(liveStreamingPara.isStreamTimestampPassthrough());

        return true;
    }

    /**
     * Needs a successful initLiveStreaming (code 7 otherwise). Streams with video need the camera
     * to be opening or open. While it is still opening, this blocks the caller on cameraLock until
     * onCameraStarted or onCameraError notifies it.
     */
    void startLiveStreaming() {
        if (!initialized) {
            postMessage(7, "StartLiveStreaming Error because initLiveStreaming failed");
            return;
        }
        if (liveStreamingPara.getStreamType() != lsMediaCapture.StreamType.AUDIO) {// audio only do not need camera
            // wait releases cameraLock, letting onCameraStarted or onCameraError take it to set
            // the state and notify; one notify wakes the caller, which then rechecks only that the
            // state is opened.
            synchronized (cameraLock) {

                if (cameraState == CAMERA_IDLE || cameraState == CAMERA_ERROR) {
                    postMessage(7, "StartLiveStreaming Error because camera not opened");
                    lsLogUtil.instance().w("lsMediaCaptureImpl", "StartLiveStreaming Error because camera not opened");
                    return;
                }

                if (cameraState == CAMERA_OPENING) {
                    try {
                        lsLogUtil.instance().i("lsMediaCaptureImpl", "StartLiveStreaming but camera not opened so wait");
                        cameraLock.wait();
                        lsLogUtil.instance().i("lsMediaCaptureImpl", "StartLiveStreaming  wait finished");
                        if (cameraState != CAMERA_OPENED) {
                            postMessage(7, "StartLiveStreaming Error because camera not opened");
                            lsLogUtil.instance().w("lsMediaCaptureImpl", "StartLiveStreaming Error because camera not opened");
                            return;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // AV starts video before audio.
        if (liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.VIDEO) {
            startVideoLiveStream();
        } else if (liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.AUDIO) {
            startAudioLiveStream();
        } else if (liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.AV) {
            startVideoLiveStream();
            startAudioLiveStream();
        }

        // Statistics start from a fresh 23-entry buffer and slot 0 each time; the timer's first
        // run is one second after this.
        statsBuffer = new int[STATS_LENGTH];
        statistics = new Statistics();
        // MP4-only streams neither upload statistics nor send heartbeats.
        boolean record = liveStreamingPara.getFormatType() != lsMediaCapture.FormatType.MP4;
        stopStaticsTask();
        historyIndex = 0;
        statisticsTask = new StatisticsTask(record);
        statisticsTimer = new Timer();
        statisticsTimer.schedule(statisticsTask,1000,1000);
        lsLogUtil.instance().i("lsMediaCaptureImpl", "start statics task");
        if (record) {
            stopHeartBeatTask();
            heartbeatTask = new HeartbeatTask();
            heartbeatTimer = new Timer();
            // The first heartbeat goes out at once, then every 10 s with fixed delay.
            heartbeatTimer.schedule(heartbeatTask,0,10000);
            lsLogUtil.instance().i("lsMediaCaptureImpl", "start heartbeat task");
        }
    }

    /**
     * Returns at once; a call while a stop is in progress or before any initLiveStreaming is
     * ignored. The stop thread ends heartbeats, sends the close request, stops statistics, stops
     * the streams and starts StopTask; stopping is cleared only when the final code 3 is handled.
     */
    void stopLiveStreaming() {

        if (stopping || liveStreamingPara == null) {
            lsLogUtil.instance().w("lsMediaCaptureImpl", "stopLiveStreaming is processing or mLiveStreamingPara == null so cancel this request");
            return;
        }
        stopping = true;

        new Thread("stopLiveStreaming_thread") {
            @Override
            public void run() {
                stopHeartBeatTask();
                // With heartbeatInfo null, a heartbeat run already under way in the timer skips
                // its work.
                heartbeatInfo = null;
                {
                    String url = pushUrl;
                    if (closeHeartbeatSender == null) {
                        closeHeartbeatSender = new HeartbeatCommands();
                        try {
                            lsLogUtil.instance().i("lsSendCloseHeartbeat", "start send close heartbeat");
                            // The domain header is the push URL's src query parameter when
                            // present, otherwise its host. A failed request is only logged and the
                            // stop carries on.
                            URL uploadUrl = new URL(ServerAddress.closeChannelUrl + "?url=" + URLEncoder.encode(url, "UTF-8"));
                            HttpURLConnection connection = (HttpURLConnection) uploadUrl.openConnection();
                            try {
                                Uri pushUri = Uri.parse(url);
                                String domain = pushUri.getHost();
                                String src = pushUri.getQueryParameter("src");
                                if (StringUtil.isEmpty(src)) {
                                    connection.setRequestProperty("domain", domain);
                                } else {
                                    connection.setRequestProperty("domain", src);
                                }
                            } catch (Exception ignored) {
                            }
                            connection.setConnectTimeout(10 * 1000);
                            connection.setReadTimeout(10 * 1000);
                            connection.setDoInput(true);
                            connection.connect();
                            // The response code and first line of the body are read and discarded;
                            // reading them completes the request.
                            connection.getResponseCode();

                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            reader.readLine();
                            reader.close();
                            connection.disconnect();

                            lsLogUtil.instance().i("lsSendCloseHeartbeat", "send close heartbeat finish");
                        } catch (Exception e) {
                            lsLogUtil.instance().w("lsSendCloseHeartbeat",
                                    "send close heartbeat failed", e);
                        }
                        closeHeartbeatSender = null;
                    }
                }
                // Statistics stop before the reporter is nulled, and a run still uploading keeps
                // its own reference.
                stopStaticsTask();

                statisticsReporter = null;
                // Cleared here so that the code 3 from StopTask is what sets them and triggers
                // releaseMedia.
                audioReleased = false;
                videoReleased = false;
                if (liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.VIDEO) {
                    stopVideoLiveStream();
                } else if (liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.AUDIO) {
                    stopAudioLiveStream();
                } else if (liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.AV) {
                    // 1.关闭音频采集
                    stopAudioLiveStream();
                    // 2.关闭视频采集
                    stopVideoLiveStream();
                }

                // StopTask runs on a timer of its own, so this thread ends without waiting for the
                // pipeline to drain.
                Timer timer = new Timer();
                timer.schedule(new StopTask(timer), 0);
            }
        }.start();
    }

    /**
     * TimerTask.cancel returns false when no execution was prevented, such as a task never
     * scheduled or already cancelled. It is tried up to four times with 500 ms between tries, 1.5
     * s at most, before giving up. Timer.cancel then discards any pending runs and lets a running
     * one finish.
     */
    private void stopStaticsTask() {
        if (statisticsTask != null) {
            int count = 0;
            while (!statisticsTask.cancel()) {
                count++;
                if (count > 3) {
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "stopStaticTask failed after 3 times");
                    break;
                }
                SystemClock.sleep(500);
            }
            statisticsTask = null;
        }
        if (statisticsTimer != null) {
            statisticsTimer.cancel();
            statisticsTimer = null;

            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop statics task");
        }
    }

    /**
     * Same retry as stopStaticsTask. Also called by startLiveStreaming before a new timer and by
     * MessageHandler on the first RTMP error.
     */
    void stopHeartBeatTask() {
        if (heartbeatTask != null) {
            int count = 0;
            while (!heartbeatTask.cancel()) {
                count++;
                if (count > 3) {
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "stopHeartBeatTask failed after 3 times");
                    break;
                }
                SystemClock.sleep(500);
            }
            heartbeatTask = null;
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;

            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop heartbeat task");
        }
    }

    /**
     * Sets videoRunning before checking the source. An SDK source without a preview manager fails
     * with code 7. The encode thread always starts, the send thread unless the format is MP4 only,
     * and the write thread only for formats with MP4 and auto-record on. The return value is not
     * read by its callers.
     */
    private boolean startVideoLiveStream() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "startVideoLiveStream");

        videoRunning = true;
        if (videoManager == null && sourceMode == lsMediaCapture.SourceType.SDK) {
            postMessage(7, "StartLiveStreaming Error");
            return false;
        }

        if(!liveStreamingPara.isQosOn()) {
            qosMode = 0;
        }
        // 创建视频编码线程
        if (videoEncodeThread == null) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "start VideoEncodeThread");
            // Frame rate 0 when there is no videoPara yet, as for a custom source before its first
            // frame.
            videoEncodeThread = new VideoEncodeThread(this, videoPara == null ? 0 : videoPara.getFps());
            videoEncodeThread.running = true;
            videoEncodeThread.start();
        }

        // 创建视频发送线程
        if (liveStreamingPara.getFormatType() != lsMediaCapture.FormatType.MP4) {
            if (videoSendThread == null) {
                lsLogUtil.instance().i("lsMediaCaptureImpl", "start VideoSendPacketThread");
                videoSendThread = new VideoSendThread(this);
                videoSendThread.running = true;
                videoSendThread.start();
            }
        }

        if (liveStreamingPara.getFormatType() != lsMediaCapture.FormatType.RTMP) {
            if (videoWriteThread == null && liveStreamingPara.isAutoRecord()) {
                startVideoWriteMp4();
            }
        }


        videoEncoder = new VideoEncoder();
        // Without videoPara the encoder stays unconfigured until sendCustomYUVData configures it
        // on the first custom frame.
        if (videoPara != null) {
            videoEncoder.owner = this;
            videoEncoder.configure(videoPara.getBitrate(), videoPara.getFps(), qosMode, profileLevel, hardwareEncode);
        }

        if (videoManager != null) {
            // Hooked last, so camera frames reach the encoder only after it is configured.
            videoManager.frameListener = videoEncoder;
        }

        return true;
    }

    /**
     * Background music stops with the video. The send thread stops first, then the MP4 write
     * thread, then the encode thread, each joined for up to 2 s; only then is the encoder released
     * in the engine and locally, and the muxer's video track stopped.
     */
    private void stopVideoLiveStream() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "stopVideoLiveStream");
        videoRunning = false;
        stopBackgroundMusic();
        // 停止编码模块发送线程
        if (videoSendThread != null) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop VideoSendPacketThread");
            videoSendThread.running = false;

            try {
                videoSendThread.join(2000, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            videoSendThread = null;
        }

        stopVideoWriteMp4();

        // 停止编码模块编码线程
        if (videoEncodeThread != null) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop VideoEncodeThread");
            videoEncodeThread.running = false;

            try {
                videoEncodeThread.join(2000, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            videoEncodeThread = null;
        }

        videoStarted = false;

        if (videoEncoder != null) {
            // Marked released before the engine's video side is released and the encoder
            // uninitialised.
            videoEncoder.released = true;
            lsLogUtil.instance().i("lsVideoEncodeImpl", "lsVideoEncodeImpl unInit");
            lsLogUtil.instance().i("lsVideoEncodeImpl", "lsMediaNative.SetReleaseVideo()");
            lsMediaNative.SetReleaseVideo();
            videoEncoder.unInit();
            videoEncoder.owner = null;
            videoEncoder = null;
        }

        stopMuxerVideo();
    }

    /**
     * The raw-audio callback is dropped here, so setAudioRawDataCB must be called again for the
     * next stream. The order matches the video side: send, write and encode threads, then the
     * recorder, each joined for up to 2 s, then the muxer's audio track.
     */
    private void stopAudioLiveStream() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "stopAudioLiveStream");
        audioCaptureCallback = null;
        audioStarted = false;
        if (audioSendThread != null) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop AudioSendPacketThread");
            audioSendThread.running = false;

            try {
                audioSendThread.join(2000, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            audioSendThread = null;
        }

        stopAudioWriteMp4();
        // 停止编码模块编码线程
        if (audioEncodeThread != null) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop AudioEncodeThread");
            audioEncodeThread.running = false;

            try {
                audioEncodeThread.join(2000, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            audioEncodeThread = null;
        }

        if (audioRecorder != null) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop AudioRecorder");
            audioRecorder.setAudioCallback(null);
            audioRecorder.setRecording(false);
            // The recorder is detached from its callback and switched to its processing mode
            // before the join.
            audioRecorder.useProcessing = true;

            try {
                audioRecorder.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            audioRecorder = null;
            // audioRunning is cleared only when a recorder existed.
            audioRunning = false;
        }

        stopMuxerAudio();
    }

    /**
     * Needs both release flags, which are reset before the thread starts. The thread closes the
     * output, sets mediaReleased and posts 8 on a non-zero result or 3 on success; that second
     * code 3 finds mediaReleased set and runs the final branch of MessageHandler.
     */
    private void releaseMedia() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "releaseMedia  mVideoRelease: " + videoReleased + " mAudioRelease: " + audioReleased);
        if (videoReleased && audioReleased) {
            videoReleased = false;
            audioReleased = false;
            new Thread("releaseMedia_thread") {
                @Override
                public void run() {
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "releaseMedia call lsMediaNative.UnInitOutMedia()");
                    int ret = lsMediaNative.UnInitOutMedia(restartRequested);
                    mediaReleased = true;
                    if (ret != 0) {
                        postMessage(8, "stop livestreaming errorr");
                    } else {
                        postMessage(3, "stop livestreaming finished");
                    }
                }
            }.start();
        }
    }

    /**
     * Always makes a new thread; callers check videoWriteThread is null first.
     */
    void startVideoWriteMp4() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "start startVideoWriteMP4");
        videoWriteThread = new VideoWriteThread(this);
        videoWriteThread.running = true;
        videoWriteThread.start();
    }

    /**
     * Waits for up to 2 s for the thread, then forgets it either way; a second call does nothing.
     */
    void stopVideoWriteMp4() {
        if (videoWriteThread != null) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop stopVideoWriteMP4");
            videoWriteThread.running = false;

            try {
                videoWriteThread.join(2000, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            videoWriteThread = null;
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop stopVideoWriteMP4 finish");
        }
    }

    /**
     * Both stop helpers do nothing without a muxer.
     */
    void stopMuxerVideo() {
        if (muxer != null) {
            muxer.stopVideo();
        }
    }

    void stopMuxerAudio() {
        if (muxer != null) {
            muxer.stopAudio();
        }
    }

    /**
     * Two tracks for AV, one otherwise, at mp4Path. Width and height are swapped unless the device
     * is in landscape: a 1280x720 videoPara in portrait gives initVideo(720, 1280, fps). Without
     * videoPara no video track is set up.
     */
    void initMuxer() {
        if (muxer != null) {
            muxer.init(mp4Path, liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.AV ? 2 : 1);

            if (videoPara != null) {
                int width = videoPara.getWidth();
                int height = videoPara.getHeight();
                boolean portrait = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                if (portrait) {
                    width = videoPara.getHeight();
                    height = videoPara.getWidth();
                }
                muxer.initVideo(width, height, videoPara.getFps());
            }
        }
    }

    /**
     * The engine drops the muxer before the muxer is uninitialised and forgotten; the next
     * startMuxer makes a new one.
     */
    void releaseMuxer() {
        if (muxer != null) {
            lsMediaNative.ReleaseMuxer();
            muxer.unInit();
            muxer = null;
        }
    }

    /**
     * Works only without an existing recorder; otherwise it fails with code 7. The threads follow
     * the same format rules as video: encode always, send unless MP4 only, write only for formats
     * with MP4 and auto-record on.
     */
    private boolean startAudioLiveStream() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "startAudioLiveStream");
        if (audioRecorder == null) {
            // 1.初始化音频模块
            audioRecorder = new AudioCapture(this);
            // A custom audio source still gets a started recorder with capture disabled, since
            // sendCustomPCMData reads its frame counter and needs it non-null.
            if (isCustomAudioSource()) audioRecorder.enabled = false;
            audioRecorder.setAudioCallback(audioCaptureCallback);
            audioRecorder.bitRate = audioBitrate;
            audioRecorder.sampleRate = audioSampleRate;
            audioRecorder.channelConfig = audioChannelConfig;
            audioRecorder.audioFormat = audioEncoding;
            audioRecorder.initMode = audioSourceMode;
            audioRecorder.setRecording(true);
            audioRecorder.start();
            audioRunning = true;

            // 2.创建音频编码线程
            if (audioEncodeThread == null) {
                lsLogUtil.instance().i("lsMediaCaptureImpl", "start AudioEncodeThread");
                audioEncodeThread = new AudioEncodeThread(this);
                audioEncodeThread.running = true;
                audioEncodeThread.start();
            }

            // 创建音频发送线程
            if (liveStreamingPara.getFormatType() != lsMediaCapture.FormatType.MP4) {
                if (audioSendThread == null) {
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "start AudioSendPacketThread");
                    audioSendThread = new AudioSendThread(this);
                    audioSendThread.running = true;
                    audioSendThread.start();
                }
            }

            if (liveStreamingPara.getFormatType() != lsMediaCapture.FormatType.RTMP) {
                if (audioWriteThread == null && liveStreamingPara.isAutoRecord()) {
                    startAudioWriteMp4();
                }
            }
            return true;
        }
        lsLogUtil.instance().e("lsMediaCaptureImpl", "AudioRecorder is exist so error to startAudioLiveStream");
        postMessage(7, "StartLiveStreaming Error");
        return false;
    }

    /**
     * Always makes a new thread; callers check audioWriteThread is null first.
     */
    void startAudioWriteMp4() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "start startAudioWriteMP4");
        audioWriteThread = new AudioWriteThread(this);
        audioWriteThread.running = true;
        audioWriteThread.start();
    }

    /**
     * Waits up to 2 s for the thread and forgets it; a second call does nothing.
     */
    void stopAudioWriteMp4() {
        if (audioWriteThread != null) {
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop stopAudioWriteMP4");
            audioWriteThread.running = false;

            try {
                audioWriteThread.join(2000, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            audioWriteThread = null;
            lsLogUtil.instance().i("lsMediaCaptureImpl", "stop stopAudioWriteMP4 finish");
        }
    }

    /**
     * Returns true whenever a player was set, even if it was not playing. A playing player is
     * stopped; a paused, prepared or finished one is released too.
     */
    boolean stopBackgroundMusic() {
        if (backgroundMusicPlayer != null) {
            AudioPlayer player = backgroundMusicPlayer;
            if (player.player != null) {
                if (player.player.isPlaying()) {
                    player.player.stop();
                }
                player.player.release();
                player.listener = null;
                player.player = null;
            }
            // The field is cleared whether or not an inner player existed.
            backgroundMusicPlayer = null;
            return true;
        }
        return false;
    }

    /**
     * The record and capture flags are two of those StopTask waits on before posting code 3.
     */
    @Override
    public void onAudioRecordBegin() {
        audioRecording = true;
    }

    @Override
    public void onAudioRecordEnd() {
        audioRecording = false;
    }

    @Override
    public void onAudioCaptureBegin() {
        audioCaptureRunning = true;
    }

    @Override
    public void onAudioCaptureEnd() {
        // Posted before the flag clears, so code 31 is queued before StopTask's code 3 and reaches
        // the application first.
        postMessage(31, "Stop Audio Capture Finished");
        audioCaptureRunning = false;
    }

    @Override
    public void onVideoEncodeBegin() {
        videoEncoding = true;
    }

    @Override
    public void onVideoEncodeEnd() {
        videoEncoding = false;
    }

    /**
     * Maps engine or recorder results to codes: -7 permission denied (application 12, and the
     * stream is stopped), -5, -4, -3 and -2 recorder failures (16, 15, 14, 13), -8 processing
     * error (5, reported once), -9 RTMP error (8, once per stream), -1 init failure, which also
     * clears audioRunning (2). Other values, 0 included, post nothing.
     */
    @Override
    public void checkAudioError(int ret) {
        switch (ret) {
            case -7:
                postMessage(41, "Audio startRecord permission denied");
                break;
            case -5:
                postMessage(27, "Audio startRecording failed");
                break;
            case -4:
                postMessage(26, "Audio new AudioRecord Instance failed");
                break;
            case -3:
                postMessage(25, "Audio parameters are not supported by the hardware");
                break;
            case -2:
                postMessage(24, "Audio sampleRate not support");
                break;
            case -8:
                postMessage(9, "AudioProcess Error");
                break;
            case -9:
                postMessage(11, "RTMP URL Error");
                break;
            case -1:
                audioRunning = false;
                postMessage(6, "InitLiveStreaming Audio Error");
                break;
            default:
                break;
        }
    }

    /**
     * For an audio-only stream this alone completes the start; for AV it posts only if video
     * started first.
     */
    @Override
    public void onAudioStarted() {
        audioStarted = true;
        if (liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.AUDIO) {
            postMessage(21, "Start livestreaming Finished");
        } else if (liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.AV && videoStarted) {
            postMessage(21, "Start livestreaming Finished");
        }

    }

    @Override
    public void onFlashNotSupported() {
        postMessage(36, "Camera Not Support Flash");
    }

    @Override
    public void onCameraStarted() {
        // Any encoder from an earlier stream is uninitialised when the camera comes up.
        if (videoEncoder != null) {
            videoEncoder.unInit();
        }

        // Wakes a startLiveStreaming waiting on the lock; the application gets code 23.
        synchronized (cameraLock) {
            cameraState = CAMERA_OPENED;

            lsLogUtil.instance().i("lsMediaCaptureImpl", "onOpenCameraSuccess notify");
            cameraLock.notify();
        }
        postMessage(14, "Video Preview Finished");
    }

    /**
     * Camera states: idle at first and after stopPreview, opening from startPreview, opened from
     * onCameraStarted, error from onCameraError. startLiveStreaming refuses idle and error for
     * streams with video and waits on opening.
     */
    private static final int CAMERA_IDLE = 0;
    private static final int CAMERA_OPENING = 1;
    static final int CAMERA_OPENED = 2;
    private static final int CAMERA_ERROR = 3;

    /**
     * Written only while holding cameraLock; volatile lets unlocked readers see the last value.
     */
    volatile int cameraState = CAMERA_IDLE;
    final Object cameraLock = new Object();

    @Override
    public void onCameraError() {

        synchronized (cameraLock) {
            cameraState = CAMERA_ERROR;
            lsLogUtil.instance().i("lsMediaCaptureImpl", "onOpenCameraError notify");
            cameraLock.notify();
        }
        postMessage(40, "Video Preview Error");
    }

    /**
     * Clears videoRunning; the application gets code 1.
     */
    @Override
    public void onVideoInitError() {
        videoRunning = false;
        postMessage(5, "InitLiveStreaming Video Error");
    }

    /**
     * Static so postMessage can be reached without an instance; the application gets code 11.
     */
    static void onHeartbeatError() {
        postMessage(35, "Send Heartbeat Log Error");
    }

    @Override
    public void sendVideoPacket() {
        lsMediaNative.VideoSendPacket();
    }

    @Override
    public void writeVideoToMp4() {
        lsMediaNative.VideoWriteMP4();
    }

    @Override
    public void sendAudioPacket() {
        int ret = lsMediaNative.AudioSendPacket();

        if (ret == -1) {
            postMessage(9, "AudioSendPacket Error");
        } else  if (ret == -2) {
            postMessage(11, "RTMP URL Error");
        }
    }

    @Override
    public void writeAudioToMp4() {
        lsMediaNative.AudioWriteMP4();
    }

    /**
     * The application gets code 30 with the Boolean.
     */
    @Override
    public void onCameraSwitched(boolean isFrontCam) {
        postMessage(15, isFrontCam);
    }

    @Override
    public void onVideoStarted() {
        videoStarted = true;
        if (liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.VIDEO) {
            postMessage(21, "Start livestreaming Finished");
        } else if (liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.AV && audioStarted) {
            postMessage(21, "Start livestreaming Finished");
        }
    }

    @Override
    public void onSnapshot(Bitmap bitmap) {
        postMessage(39, bitmap);
    }

    /**
     * Filled by GetStaticsData once a second; allocated by startLiveStreaming together with
     * statistics.
     */
    int[] statsBuffer;
    private final int STATS_LENGTH = 23;
    /**
     * Sixty one-second samples, so statistics are uploaded about once a minute.
     */
    private final int HISTORY_LENGTH = 60;

    /**
     * Parallel history arrays, slot i of each holding the same second's sample; created with the
     * reporter in initLiveStreaming.
     */
    private long[] timestamps;
    private int[] videoFpsHistory;
    private int[] videoBitrateHistory;
    private int[] setFpsHistory;
    private int[] setBitrateHistory;
    private int[] audioBitrateHistory;
    private int[] videoRealBitrateHistory;
    private int[] audioRealBitrateHistory;
    private int[] totalRealBitrateHistory;
    private long[] cameraCallbackTimes;
    private int[] videoPreprocessTimes;
    private int[] videoEncodeTimes;
    private int[] videoMuxSendTimes;
    private int[] audioPreprocessTimes;
    private int[] audioEncodeTimes;
    private int[] audioMuxSendTimes;
    private int[] writeFrameTimes;
    private int[] videoSendQueueCounts;
    private int[] sendDelayHistory;
    int sendDelay;
    private int[] castateHistory;
    private String[] realResolutions;
    private String[] setResolutions;
    private String[] memoryInfos;
    private String[] cpuInfos;
    /**
     * Next slot to write, 0 to 59; recordStatistics wraps it and startLiveStreaming resets it.
     */
    private int historyIndex;
    /**
     * Reset by initLiveStreaming; makes MessageHandler report only the first RTMP error of a
     * stream.
     */
    boolean rtmpErrorReported = false;

    /**
     * Copies the engine's numbers into statistics and checks for a stalled stream, only for
     * formats that push RTMP. A second counts as bad when an unpaused active track encodes
     * nothing, or when the total send rate is 0 even if paused. Returns false only before
     * statistics exist.
     */
    private boolean getStaticsData() {
        if (statistics == null) {
            return false;
        }
        lsMediaNative.GetStaticsData(statsBuffer);
        statistics.videoEncodeFrameRate = statsBuffer[0];
        statistics.videoEncodeBitRate = statsBuffer[1];
        statistics.videoEncodeWidth = statsBuffer[2];
        statistics.videoEncodeHeight = statsBuffer[3];
        statistics.videoSetFrameRate = statsBuffer[4];
        statistics.videoSetBitRate = statsBuffer[5];
        statistics.videoSetWidth = statsBuffer[6];
        statistics.videoSetHeight = statsBuffer[7];
        statistics.audioEncodeBitRate = statsBuffer[8];
        statistics.videoRealSendBitRate = statsBuffer[9];
        statistics.audioRealSendBitRate = statsBuffer[10];
        statistics.totalRealSendBitRate = statsBuffer[11];
        statistics.videoPreProcessTime = statsBuffer[12];
        statistics.videoEncodeTime = statsBuffer[13];
        statistics.videoMuxAndSendTime = statsBuffer[14];
        statistics.audioPreProcessTime = statsBuffer[15];
        statistics.audioEncodeTime = statsBuffer[16];
        statistics.audioMuxAndSendTime = statsBuffer[17];
        statistics.writeFrameTime = statsBuffer[18];
        statistics.networkLevel = statsBuffer[19];
        statistics.videoSendBufferQueueCount = statsBuffer[20];
        statistics.castate = statsBuffer[21];

        // 判断是否有视频帧和音频帧回调，没有数据则算网络差
        if ((liveStreamingPara.getFormatType() == lsMediaCapture.FormatType.RTMP || liveStreamingPara.getFormatType() == lsMediaCapture.FormatType.RTMP_AND_MP4)
                // 音视频都回调没有数据
                && ((liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.AV && !videoSkipStats && !audioSkipStats && statistics.videoEncodeFrameRate == 0 && statistics.videoEncodeBitRate == 0)
                // 只有音频回调而且没有数据
                || (liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.AUDIO && !audioSkipStats && statistics.audioEncodeBitRate == 0)
                // 只有视频回调而且没有数据
                || (liveStreamingPara.getStreamType() == lsMediaCapture.StreamType.VIDEO && !videoSkipStats && statistics.videoEncodeFrameRate == 0 && statistics.videoEncodeBitRate == 0)
                // 或者没有任何数据发送
                || statistics.totalRealSendBitRate == 0)) {
            // Ten bad seconds in a row post code 38 and clear networkOk; at 30 the RTMP error is
            // posted instead. Trace: seconds 10 and 20 post 38 and reset noSendCount; second 30
            // posts 11 and resets only noSendSeconds; second 31 finds noSendCount 11 and posts 38
            // again.
            noSendCount += 1;
            noSendSeconds += 1;
            if (noSendCount >= 10) {
                if (noSendSeconds >= 30) {
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "network error mNoSendData in 30s, so close send heartBeat");
                    postMessage(11, "RTMP URL Error");

                    noSendSeconds = 0;
                } else {
                    postMessage(38, "Bad Network Detect");
                    networkOk = false;
                    noSendCount = 0;
                }
            }
        } else {
            // A good second restores networkOk, letting heartbeats resume, and resets both
            // counters.
            networkOk = true;
            noSendCount = 0;
            noSendSeconds = 0;
        }

        return true;
    }

    /**
     * Each size from the helper is divided by 1024 before being printed as MB; null without the
     * helper or a context.
     */
    private String getMemoryInfo() {
        if (systemInfo != null && context != null) {
            int appMemorySize = systemInfo.getAppMemorySize(context) / 1024;
            return String.format(Locale.getDefault(), "app=%dMB free=%dMB total=%dMB",
                    appMemorySize,
                    systemInfo.getFreeMemorySize(context) / 1024,
                    systemInfo.getTotalMemory() / 1024L);
        }
        return null;
    }

    /**
     * Core count with the helper's app and total rates, in that order; null when the helper gives
     * no rates.
     */
    private String getCPUInfo() {
        int coreNum = systemInfo.getCpuNum();
        float[] cpuRate = systemInfo.getCpuRateNoSleep();
        String info = null;
        if (cpuRate != null) {
            info = String.format(Locale.getDefault(), "num=%d app=%.2f%% total=%.2f%%", coreNum, cpuRate[0], cpuRate[1]);
        }
        return info;
    }

    /**
     * Translates internal codes into the application's codes on the callback thread. The two flags
     * start true and are cleared by the first audio or video processing error, so each of those
     * reaches the application once per handler.
     */
    final class MessageHandler extends Handler {
        private boolean audioErrorReported = true;
        private boolean videoErrorReported = true;

        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Arrives twice per stop. First, with the output still open, it releases media.
                // Second, after releaseMedia's thread closed it, it either restarts
                // (restartRequested), ends the stream and releases the muxer (no uninit pending),
                // or tears everything down (uninit requested while streaming). With
                // releaseRequested set only stopping is cleared.
                case 3:
                    if (!mediaReleased) {
                        videoReleased = true;
                        audioReleased = true;
                        lsLogUtil.instance().i("lsMediaCaptureImpl", "start releaseMedia");
                        releaseMedia();
                        break;
                    }

                    if (messageHandler != null) {
                        // The application gets 25, then the stream is re-initialised with an empty
                        // GslbOutParam and started on this thread, which may wait here for the
                        // camera.
                        if (restartRequested) {
                            messageHandler.handleMessage(25, null);
                            initLiveStreaming(new GslbOutParam(), null);
                            startLiveStreaming();
                            restartRequested = false;
                        } else if (!mediaInitialized && !releaseRequested) {
                            messageHandler.handleMessage(25, null);
                            releaseMuxer();
                        } else if (!releaseRequested) {
                            // Clearing the handler first makes postMessage drop every later post,
                            // including ones from threads still ending.
                            if (callbackHandler != null) {
                                callbackHandler.removeCallbacksAndMessages(null);
                                callbackHandler = null;
                            }
                            // The thread is asked to quit. This runs on it, so it ends once this
                            // message is handled; waiting for it here would only stall 2 s.
                            if (!callbackThread.isInterrupted()) {
                                try {
                                    callbackThread.quit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Muxer, native engine and logger are released after the handler is
                            // gone, then the application gets its last 25 and its handler is
                            // dropped.
                            releaseMuxer();
                            if (mediaInitialized) {
                                lsLogUtil.instance().i("lsMediaCaptureImpl", "call lsMediaNative.UnInitAll()");
                                lsMediaNative.UnInitAll();
                                lsLogUtil.instance().unInit();
                            }
                            messageHandler.handleMessage(25, null);
                            messageHandler = null;
                        }

                        stopping = false;
                        lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case STOP_LIVESTREAMING_FINISHED. mTotalRelease: " + mediaReleased);
                    }
                    break;
                // Codes 4 to 8 become 0 to 4: output init, video init, audio init, start error
                // with its text, stop error.
                case 4:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case INITLIVESTREAMING_OUTFILE_ERROR.");

                    if (messageHandler != null) messageHandler.handleMessage(0, null);
                    break;
                case 5:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case INITLIVESTREAMING_VIDEO_ERROR.");

                    if (messageHandler != null) messageHandler.handleMessage(1, null);
                    break;
                case 6:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case INITLIVESTREAMING_AUDIO_ERROR.");

                    if (messageHandler != null) messageHandler.handleMessage(2, null);
                    break;
                case 7:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case STARTLIVESTREAMING_ERROR.");

                    if (messageHandler != null) messageHandler.handleMessage(3, msg.obj);
                    break;
                case 8:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case STOPLIVESTREAMING_ERROR.");

                    if (messageHandler != null) messageHandler.handleMessage(4, null);
                    break;
                case 9:
                    if (audioErrorReported) {
                        lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case AUDIOPROCESS_ERROR.");

                        if (messageHandler != null) messageHandler.handleMessage(5, null);
                        audioErrorReported = false;
                    }
                    break;
                case 10:
                    if (videoErrorReported) {
                        lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case VIDEOPROCESS_ERROR.");

                        if (messageHandler != null) messageHandler.handleMessage(6, null);
                        videoErrorReported = false;
                    }
                    break;
                case 11:
                    // The first RTMP error of a stream stops heartbeat and statistics, so the
                    // bad-network checks stop repeating it; the stream itself is not stopped here.
                    // Without an application handler nothing is marked and a later error is still
                    // reported.
                    if (!rtmpErrorReported) { // 只上报第一次错误
                        if (messageHandler != null) {
                            lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case RTMP_URL_ERROR.");
                            stopHeartBeatTask();
                            stopStaticsTask();
                            messageHandler.handleMessage(8, null);
                            rtmpErrorReported = true;
                        }
                    }
                    break;
                case 12:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case QoS To Stop LiveStreaming.");

                    if (messageHandler != null) messageHandler.handleMessage(17, null);
                    break;
                case 13:
                    // The output is released right here and a stop begins; the application gets
                    // 18.
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Video Packet for HW Streaming.");
                    if (!mediaReleased) {
                        videoReleased = true;
                        audioReleased = true;
                        stopLiveStreaming();
                        releaseMedia();
                    }

                    if (messageHandler != null) messageHandler.handleMessage(18, null);
                    break;
                case 14:
                    // From here each case forwards msg.obj under a fixed application code, such as
                    // 14 to 23, 21 to 24 and 38 to 36; the application's handler must use those
                    // right-hand codes.
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case VIDEO_PREVIEW_FINISHED.");

                    if (messageHandler != null) messageHandler.handleMessage(23, null);
                    break;
                case 15:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Switch Camera Finished");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(30, msg.obj);
                    }
                    break;
                case 16:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case URL Not Authenticated");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(9, msg.obj);
                    }
                    break;
                case 17:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case WaterMark Init Error");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(19, msg.obj);
                    }
                    break;
                case 18:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case WaterMark Pic Out Of Video Error");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(20, msg.obj);
                    }
                    break;
                case 19:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case WaterMark Para Illegal Error");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(21, msg.obj);
                    }
                    break;
                case 20:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Camera Preview Size Not Support Error");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(22, msg.obj);
                    }
                    break;
                case 21:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Start livestreaming Finished");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(24, msg.obj);
                    }
                    break;
                case 22:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Send Statics Log Finished");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(31, msg.obj);
                    }
                    break;
                case 23:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Send Statics Log Error");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(10, msg.obj);
                    }
                    break;
                case 24:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Audio sampleRate not support");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(13, msg.obj);
                    }
                    break;
                case 25:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Audio parameters are not supported by the hardware");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(14, msg.obj);
                    }
                    break;
                case 26:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Audio new AudioRecord Instance failed");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(15, msg.obj);
                    }
                    break;
                case 27:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Audio startRecording failed");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(16, msg.obj);
                    }
                    break;
                case 29:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Stop Video Capture Finished");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(26, msg.obj);
                    }
                    break;
                case 31:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Stop Audio Capture Finished");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(28, msg.obj);
                    }
                    break;
                case 33:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Server Command Stop Livestreaming");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(32, msg.obj);
                    }
                    break;
                // Heartbeat done (34 to 33), heartbeat error (35 to 11) and per-second statistics
                // (37 to 35) pass through unlogged.
                case 34:
                    if (messageHandler != null) {
                        messageHandler.handleMessage(33, msg.obj);
                    }
                    break;
                case 35:
                    if (messageHandler != null) {
                        messageHandler.handleMessage(11, msg.obj);
                    }
                    break;
                case 36:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Camera Not Support Flash");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(34, msg.obj);
                    }
                    break;
                case 37:
                    if (messageHandler != null) {
                        messageHandler.handleMessage(35, msg.obj);
                    }
                    break;
                case 38:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Bad Network Detect");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(36, msg.obj);
                    }
                    break;
                case 39:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case ScreenShot Finished");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(37, msg.obj);
                    }
                    break;
                case 40:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Video Preview Error");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(7, msg.obj);
                    }
                    break;
                case 41:
                    // Besides the report, a denied microphone stops the stream.
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Audio Record Error, Permission Denied");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(12, msg.obj);
                    }
                    stopLiveStreaming();
                    break;
                case 42:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Set Camera ID Error");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(38, msg.obj);
                    }
                    break;
                case 43:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case Graffiti Parameter Error");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(39, msg.obj);
                    }
                    break;
                case 44:
                    lsLogUtil.instance().i("lsMediaCaptureImpl", "handleMessage......case Mix Audio Finished");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(40, msg.obj);
                    }
                    break;
                case 45:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case URL Format Not Right");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(41, msg.obj);
                    }
                    break;
                case 46:
                    lsLogUtil.instance().e("lsMediaCaptureImpl", "handleMessage......case URL Is Empty");
                    if (messageHandler != null) {
                        messageHandler.handleMessage(42, msg.obj);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    }

    /**
     * Cleared by the bad-network check; HeartbeatTask skips its post while false.
     */
    boolean networkOk = true;

    /**
     * Every 10 s while a track runs, the network is judged good and heartbeatInfo exists, POSTs
     * JSON with the push URL, the SDK version with "-android" appended, and the secure flag as 1
     * or 0. A 200 response is read in full and handed to HeartbeatResponseHandler, then code 34
     * posted; any other code or an exception posts 35.
     */
    private class HeartbeatTask extends TimerTask {

        @Override
        public void run() {
            if ((videoRunning || audioRunning) && networkOk && heartbeatInfo != null) {
                // Local copies keep one HeartbeatInfo and secure flag for the whole post even if
                // stopLiveStreaming nulls the field.
                HeartbeatInfo info = heartbeatInfo;
                boolean secured = secureFlag;
                HttpURLConnection connection = null;
                try {
                    String heartbeatUrl = ServerAddress.heartBeatUrl;
                    if (info.logEnabled) {
                        lsLogUtil.instance().i("lsHeartbeatLog", "start send heartbeat log url: " + heartbeatUrl);
                    }
                    URL url = new URL(heartbeatUrl);
                    JSONObject body = new JSONObject();
                    body.put("push_url", info.pushUrl);
                    body.put("sdkVersion", lsMediaCapture.SDK_VERSION + "-android");
                    body.put("isSafeSecured", secured ? 1 : 0);
                    // org.json escapes "/" as "\/"; undoing it sends the push URL with plain
                    // slashes.
                    String content = body.toString().replace("\\/", "/");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    try {
                        Uri pushUri = Uri.parse(info.pushUrl);
                        String domain = pushUri.getHost();
                        String src = pushUri.getQueryParameter("src");
                        if (StringUtil.isEmpty(src)) {
                            connection.setRequestProperty("domain", domain);
                        } else {
                            connection.setRequestProperty("domain", src);
                        }
                    } catch (Exception ignored) {
                    }
                    // 30 s timeouts on a fixed-delay Timer mean a slow post delays the following
                    // heartbeats.
                    connection.setConnectTimeout(30 * 1000);
                    connection.setReadTimeout(30 * 1000);
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(content.getBytes());
                    outputStream.close();
                    int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        InputStream inputStream = connection.getInputStream();
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] bytes = new byte[1024];
                        int read;
                        while ((read = inputStream.read(bytes)) != -1) {
                            buffer.write(bytes, 0, read);
                        }
                        String response = buffer.toString();
                        buffer.close();
                        inputStream.close();
                        HeartbeatResponseHandler.handleResponse(response, info.sessionId, info.deviceId, info.pushUrl);
                        // Success is logged once; a failure sets logEnabled again so the next
                        // success is logged too.
                        if (info.logEnabled) {
                            lsLogUtil.instance().i("lsHeartbeatLog", "send heartbeat log success\uff1a " + response);
                            info.logEnabled = false;
                        }
                        postMessage(34, "Send Heartbeat Log Finished");
                    } else {
                        lsLogUtil.instance().e("lsHeartbeatLog", "send heartbeat log failed code: " + responseCode);
                        onHeartbeatError();
                        info.logEnabled = true;
                    }
                } catch (Exception e) {
                    onHeartbeatError();
                    info.logEnabled = true;
                    lsLogUtil.instance().e("lsHeartbeatLog", "send heartbeat log failed " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
    }

    /**
     * Sent with each heartbeat as isSafeSecured.
     */
    boolean secureFlag;

    boolean isCustomVideoSource() {
        // CustomAV counts as a custom source for both video and audio.
        return sourceMode == lsMediaCapture.SourceType.CustomAV || sourceMode == lsMediaCapture.SourceType.CustomVideo;
    }

    private boolean isCustomAudioSource() {
        return sourceMode == lsMediaCapture.SourceType.CustomAV || sourceMode == lsMediaCapture.SourceType.CustomAudio;
    }

    /**
     * Does nothing for custom audio, without a running recorder, or while a restart is pending;
     * otherwise sets the recorder's processing switch, the one pauseAudioLiveStream sets, but
     * leaves audioSkipStats alone.
     */
    void backgroundAudioEncode() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "backgroundAudioEncode");
        if (isCustomAudioSource()) return;

        if (!audioRunning) {
            return;
        }

        if (!restartRequested) {
            if (audioRecorder != null) {
                audioRecorder.useProcessing = true;
            }
        }
    }

    /**
     * Clears the processing switch whenever a recorder exists and the audio is not custom.
     */
    void resumeAudioEncode() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "resumeAudioEncode");
        if (isCustomAudioSource()) return;
        if (audioRecorder != null) {
            audioRecorder.useProcessing = false;
        }
    }

    /**
     * Ignored without a preview manager or its effect.
     */
    void addWaterMark(Bitmap bitmap, VideoEffect.Rect rect, int x, int y) {
        if (videoManager != null) {
            if (videoManager.effect != null) {
                videoManager.effect.addWaterMark(bitmap, rect, x, y);
            }
        }
    }

    void addDynamicWaterMark(Bitmap bitmap[], VideoEffect.Rect rect, int x, int y, int fps, boolean showAllTime) {
        if (videoManager != null) {
            if (videoManager.effect != null) {
                // The manager's target frame rate goes along with the mark's own fps.
                videoManager.effect.addDynamicWaterMark(bitmap, rect, x, y, fps, videoManager.targetFrameRate, showAllTime);
            }
        }
    }

    void addGraffiti(Bitmap bitmap, int x, int y) {
        // A null bitmap or negative position posts code 43, which reaches the application as 39.
        if (bitmap == null || x < 0 || y < 0) {
            postMessage(43, "Graffiti Parameter Error");
            return;
        }
        if (videoManager != null && videoManager.effect != null) {
            videoManager.effect.addGraffiti(bitmap, x, y);
        }
    }

    /**
     * The preview switches: whether a mark is drawn into the frames the preview shows; frames
     * that go out get it either way.
     */
    void setWaterPreview(boolean enabled) {
        if (videoManager != null) {
            videoManager.waterEnabled = enabled;
        }
    }

    void setDynamicWaterPreview(boolean enabled) {
        if (videoManager != null) {
            videoManager.dynamicWaterEnabled = enabled;
        }
    }

    void setGraffitiPreview(boolean enabled) {
        if (videoManager != null) {
            videoManager.graffitiEnabled = enabled;
        }
    }

    /**
     * Capture stops and the state goes idle only when a manager exists; a later start with video
     * then fails with code 7.
     */
    void stopPreview() {
        if (videoManager != null) {
            videoManager.stopCapture();
            synchronized (cameraLock) {
                cameraState = CAMERA_IDLE;
            }
        }
    }

    void releaseVideoPreview() {
        if (videoManager != null) {
            // The background frame thread stops before the capture, and the manager is dropped
            // last.
            videoManager.stopBackgroundThread();
            stopPreview();
            // the effect thread that a manager without filtering made ends with it
            if (videoManager.handler != null) {
                videoManager.handler.getLooper().quitSafely();
            }
            videoManager = null;
        }
    }

    void switchCamera() {
        if (videoManager != null) {
            // Needs a manager with a camera.
            videoManager.camera.switchCamera(new CameraSwitchListener(videoManager));
        }
    }

    void setCaptureRawDataCB(VideoCallback callback) {
        // Set only on the current manager; a later startPreview makes a new manager without it.
        if (videoManager != null) {
            videoManager.callback = callback;
        }
    }

    void setAudioRawDataCB(lsAudioCaptureCallback callback) {
        // Kept in a field so a recorder created later by startAudioLiveStream gets it too.
        audioCaptureCallback = callback;
        if (audioRecorder != null) {
            audioRecorder.setAudioCallback(callback);
        }
    }

    boolean postOnGLThread(Runnable runnable) {
        // False without a manager; otherwise whatever the manager's post returns.
        return videoManager != null && videoManager.post(runnable);
    }

    /**
     * A paused stream stops feeding the encoder (video) or sends silence (audio); the stats skip
     * it meanwhile.
     */
    void pauseVideoLiveStream() {
        videoSkipStats = true;
        if (videoManager != null) {
            // Without a frame listener no camera frames reach the encoder.
            videoManager.frameListener = null;
        }
    }

    void resumeVideoLiveStream() {
        videoSkipStats = false;
        if (videoManager != null) {
            // Attaches the current encoder, which is null after stopVideoLiveStream.
            videoManager.frameListener = videoEncoder;
        }
    }

    void pauseAudioLiveStream() {
        audioSkipStats = true;
        if (audioRecorder != null) {
            audioRecorder.useProcessing = true;
        }
    }

    void resumeAudioLiveStream() {
        audioSkipStats = false;
        if (audioRecorder != null) {
            audioRecorder.useProcessing = false;
        }
    }

    /**
     * In the background the camera stops and the last frame keeps going out at the video's rate.
     */
    void backgroundVideoEncode() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "backgroundVideoEncode");
        // Skipped without a manager, when video is not streaming, or when a background thread
        // already runs, so repeated calls start only one.
        if (videoManager == null || !videoRunning || videoManager.captureThread != null) {
            return;
        }
        videoManager.stopCapture();
        videoManager.captureThread = videoManager.new BackgroundCaptureThread(videoManager.targetFrameRate);
        videoManager.captureThread.running = true;
        videoManager.captureThread.start();
    }

    void resumeVideoEncode() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "resumeVideoEncode");
        // Does nothing unless a background thread runs; then it stops that thread and reopens the
        // camera at the target size and frame rate.
        if (videoManager == null || videoManager.captureThread == null) {
            return;
        }
        videoManager.stopBackgroundThread();
        videoManager.startCapture(videoManager.targetWidth, videoManager.targetHeight, videoManager.targetFrameRate);
    }

    /**
     * Any earlier player stops first; finishing posts code 44, which reaches the application as
     * 40. Returns whatever play returns.
     */
    boolean startPlayMusic(String path, boolean loop) {
        stopBackgroundMusic();
        backgroundMusicPlayer = new AudioPlayer(path, loop);
        backgroundMusicPlayer.listener = new MixAudioCompletionListener(this);
        return backgroundMusicPlayer.play();
    }

    boolean pauseAudioPlayer() {
        AudioPlayer player = backgroundMusicPlayer;
        // False unless a player exists and is playing.
        if (player == null || player.player == null || !player.player.isPlaying()) {
            return false;
        }
        player.player.pause();
        return true;
    }

    boolean resumeAudioPlayer() {
        AudioPlayer player = backgroundMusicPlayer;
        // Starts the player in whatever state it is and returns true whenever one exists.
        if (player == null || player.player == null) {
            return false;
        }
        player.player.start();
        return true;
    }

    /**
     * Null without a manager; every camera helper below then does nothing or returns 0.
     */
    private CameraVideoCapturer camera() {
        return videoManager != null ? videoManager.camera : null;
    }

    void setCameraZoom(int value) {
        if (camera() != null) {
            camera().setZoom(value);
        }
    }

    int getCameraZoomValue() {
        return camera() != null ? camera().getZoom() : 0;
    }

    int getCameraMaxZoomValue() {
        return camera() != null ? camera().getMaxZoom() : 0;
    }

    void setCameraFlash(boolean enabled) {
        // A false result from setFlash becomes code 36, which the application gets as 34.
        if (camera() != null && !camera().setFlash(enabled)) {
            onFlashNotSupported();
        }
    }

    void setExposureCompensation(int value) {
        if (camera() != null) {
            camera().setExposureCompensation(value);
        }
    }

    int getExposureCompensation() {
        return camera() != null ? camera().getExposureCompensation() : 0;
    }

    int getMaxExposureCompensation() {
        return camera() != null ? camera().getMaxExposureCompensation() : 0;
    }

    int getMinExposureCompensation() {
        return camera() != null ? camera().getMinExposureCompensation() : 0;
    }

    void setCameraFocus() {
        if (camera() != null) {
            camera().focus();
        }
    }

    void setCameraAutoFocus(boolean enabled) {
        if (camera() != null) {
            camera().setAutoFocus(enabled);
        }
    }

    /**
     * The stream's frames (video mirror) and the preview's (preview mirror) come mirrored.
     */
    void setVideoMirror(boolean enabled) {
        if (videoManager != null) {
            videoManager.dualFrames = enabled;
        }
    }

    void setPreviewMirror(boolean enabled) {
        if (videoManager != null) {
            videoManager.mirrorFrames = enabled;
        }
    }

    void enableScreenShot() {
        if (videoManager != null) {
            // The captured Bitmap comes back through onSnapshot as application code 37.
            videoManager.snapshotRequested = true;
        }
    }

    void setSizeRatio(boolean ratio) {
        // Kept in previewFlag for managers made by later startPreview calls.
        previewFlag = ratio;
        if (videoManager != null) {
            videoManager.keepAspectRatio = ratio;
            videoManager.camera.setSupportedSizeRatio(ratio);
        }
    }

    void setFilterType(VideoEffect.FilterType type) {
        // The filter and beauty setters are ignored without a preview manager.
        if (videoManager != null) {
            videoManager.setFilterType(type);
        }
    }

    void setFilterStrength(float level) {
        if (videoManager != null) {
            videoManager.setFilterLevel(level);
        }
    }

    void setBeautyLevel(int level) {
        if (videoManager != null) {
            videoManager.setBeautyLevel(level);
        }
    }

    /**
     * The view is set up again for the frames it shows, after the screen turned.
     */
    void onConfigurationChanged() {
        if (videoManager != null && videoManager.view != null) {
            videoManager.view.init(videoManager.targetWidth, videoManager.targetHeight);
        }
    }

    /**
     * Records the running stream into an MP4 at path until stopRecord.
     */
    void startRecord(String path) {
        // Needs a prior initLiveStreaming; an empty path or no parameters does nothing.
        if (StringUtil.isEmpty(path) || liveStreamingPara == null) {
            return;
        }
        mp4Path = path;
        // Makes a muxer even for an RTMP-only stream, then starts a write thread for each running
        // track that lacks one, since auto-record may already have started it.
        startMuxer();
        initMuxer();
        if (videoRunning && videoWriteThread == null) {
            startVideoWriteMp4();
        }
        if (audioRunning && audioWriteThread == null) {
            startAudioWriteMp4();
        }
    }

    void stopRecord() {
        // Writers stop before the muxer is released, so none is still writing when it goes.
        stopVideoWriteMp4();
        stopAudioWriteMp4();
        releaseMuxer();
    }

    void updateCustomStatistics(JSONObject json) {
        // Sent with the next minute's statistics upload.
        customJson = json;
    }

    /**
     * A frame of a custom video source; the first one sets the video parameters.
     */
    void sendCustomYUVData(byte[] data, int width, int height, int bitrate, int framerate) {
        VideoEncoder encoder = videoEncoder;
        // Frames are dropped unless the source is custom video, an encoder exists (the stream
        // started) and video is not paused.
        if (!isCustomVideoSource() || encoder == null || videoSkipStats) {
            return;
        }
        // Only the first frame, with no videoPara yet, sets the parameters and configures the
        // encoder; later frames' bitrate and frame rate are ignored.
        if (videoPara == null) {
            videoPara = new lsMediaCapture.VideoPara();
            videoPara.setWidth(width);
            videoPara.setHeight(height);
            videoPara.setBitrate(bitrate);
            videoPara.setFps(framerate);
            encoder.owner = this;
            encoder.configure(bitrate, framerate, qosMode, profileLevel, hardwareEncode);
        }
        encoder.onFrame(data, width, height);
    }

    /**
     * PCM of a custom audio source; the first buffer initialises the encoder, as the capture loop
     * does for recorded audio.
     */
    void sendCustomPCMData(byte[] data) {
        AudioCapture recorder = audioRecorder;
        // Data is dropped unless the source is custom audio, a recorder exists and audio is not
        // paused.
        if (!isCustomAudioSource() || recorder == null || audioSkipStats) {
            return;
        }
        // The post-increment makes the first buffer see 0. If InitAudio then fails, the counter is
        // already 1, so later buffers go straight to AudioCapture.
        if (recorder.frameCount++ == 0) {
            if (lsMediaNative.InitAudio(audioChannelConfig, audioSampleRate, audioBitrate, audioEncoding, audioSourceMode) != 0) {
                checkAudioError(-1);
                return;
            }
            onAudioStarted();
        }
        // -2 becomes an RTMP error, reported once per stream.
        if (lsMediaNative.AudioCapture(data, data.length) == -2) {
            checkAudioError(-9);
        }
    }

    /**
     * One-second window for the render rate; the start is 0 until the first processed frame.
     */
    private int framesProcessed;
    private long renderWindowStart;
    private float renderFps;

    /**
     * Custom data waiting goes out with the frame just processed; the frames are counted for the
     * render rate.
     */
    @Override
    public void onFrameProcessed() {
        flushCustomData();
        long now = System.currentTimeMillis();
        framesProcessed++;
        // Averaged over each window of at least 1 s: 31 frames in 1033 ms gives 30.0. The first
        // call sees a window starting at 0, yields almost 0 and resets the window.
        if (now - renderWindowStart >= 1000) {
            renderFps = framesProcessed * 1000f / (now - renderWindowStart);
            framesProcessed = 0;
            renderWindowStart = now;
        }
    }

    float getRenderFps() {
        // 0 without a manager; otherwise the last full window's rate.
        return videoManager != null ? renderFps : 0;
    }

    float getCameraFps() {
        return videoManager != null ? videoManager.getFrameRate() : 0;
    }

    float getDecimatedFps() {
        return videoManager != null ? videoManager.decimator.getDecimatedFrameRate() : 0;
    }

    int getCameraWidth() {
        return videoManager != null ? videoManager.frameWidth : 0;
    }

    int getCameraHeight() {
        return videoManager != null ? videoManager.frameHeight : 0;
    }

    void releaseMessageHandler() {
        // Internal codes are still handled but nothing is forwarded, and the final code 3 branches
        // need this handler, so they no longer run.
        messageHandler = null;
    }

    /**
     * With a stream running, it is stopped and the end of the stop (code 3) releases the rest.
     * Otherwise the release runs here (uninitNow) or on a thread of its own.
     */
    void uninitLiveStreamCapture(boolean uninitNow) {
        lsLogUtil.instance().i("lsMediaCaptureImpl", "uninitLiveStreamCapture uninitNow: " + uninitNow);
        // Music and preview are always released first.
        stopBackgroundMusic();
        releaseVideoPreview();
        if (videoRunning || audioRunning) {
            // Marks that the final code 3 of this stop should tear everything down.
            mediaInitialized = true;
            stopLiveStreaming();
            return;
        }
        // From here a code 3 no longer restarts or tears down; the release below does it.
        releaseRequested = true;
        Runnable release = new Runnable() {
            @Override
            public void run() {
                releaseMuxer();
                lsMediaNative.UnInitAll();
                // Clearing the handler drops later posts before the thread quits.
                if (callbackHandler != null) {
                    callbackHandler.removeCallbacksAndMessages(null);
                    callbackHandler = null;
                }
                callbackThread.quit();
                lsLogUtil.instance().unInit();
            }
        };
        if (uninitNow) {
            release.run();
        } else {
            new Thread(release, "uninitLiveStreamCapture_thread").start();
        }
    }

    @Override
    public void onAudioSendBegin() {
        audioSendPending = true;
    }

    @Override
    public void onAudioSendEnd() {
        audioSendPending = false;
    }

    @Override
    public void onAudioEncodeBegin() {
        audioEncodePending = true;
    }

    @Override
    public void onAudioEncodeEnd() {
        audioEncodePending = false;
    }

    @Override
    public void onStatsBegin() {
        statsSending = true;
    }

    @Override
    public void onStatsEnd() {
        statsSending = false;
    }

    @Override
    public void onVideoMuxBegin() {
        videoMuxPending = true;
    }

    @Override
    public void onVideoMuxEnd() {
        videoMuxPending = false;
    }

    @Override
    public void onAudioWriteBegin() {
        audioWritePending = true;
    }

    @Override
    public void onAudioWriteEnd() {
        audioWritePending = false;
    }

    @Override
    public void onVideoSendBegin() {
        videoSendPending = true;
    }

    @Override
    public void onVideoSendEnd() {
        videoSendPending = false;
    }
}
