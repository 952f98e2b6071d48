/*
 * Public entry point of an Android live-streaming capture SDK. The constructor wires up server
 * addresses, the LiveStreamCapture engine, logging, the native layer and DCClient. Most public
 * methods log and then forward to mMediaCaptureImpl behind a null check, so after
 * uninitLsMediaCapture clears that field they do nothing and return 0, 0.0f or false.
 * initLiveStream resolves the push address through GSLB or a result cached by SpeedTestManager. It
 * may change the log level, start a speed test, or run server commands and block on mCMDLock until
 * they finish, then hands the result and a session ID to the engine. Nested types carry video
 * settings, constructor options, stream options and custom data messages.
 */
package com.netease.LSMediaCapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.netease.LSMediaCapture.Proxy.GslbManager;
import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.dc.sdk.DCClient;
import com.netease.LSMediaCapture.dc.sdk.model.ProductInfo;
import com.netease.LSMediaCapture.http.ServerAddress;
import com.netease.LSMediaCapture.http.SpeedCalcThread;
import com.netease.LSMediaCapture.http.SpeedTestManager;
import com.netease.LSMediaCapture.serverCmd.command.ServerCmdCallback;
import com.netease.LSMediaCapture.serverCmd.command.handler.HeartbeatResponseHandler;
import com.netease.LSMediaCapture.util.string.StringUtil;
import com.netease.LSMediaCapture.util.sys.AndroidDeviceUtil;
import com.netease.LSMediaCapture.video.VideoCallback;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.render.NeteaseView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 详见API doxygen文档
 * @ingroup LiveStreaming
 *
 */
public class lsMediaCapture {
    /**
     * Tag passed to every lsLogUtil call in this class.
     */
    private final String TAG="lsMediaCapture";
    /**
     * Returned by getSDKVersion and also sent to DCClient.init as the product version in the
     * constructor.
     */
    public static final String SDK_VERSION = "v3.1.1";

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * Private, so code outside the class must use the constructor that takes LsMediaCapturePara.
     */
    private lsMediaCapture(){
    }
    /**
     * Order matters here: mLsMessageHandler is stored before the engine is built because it is
     * passed into LiveStreamCapture. Logging is initialised before the first log line, and the
     * native layer before DCClient.
     */
    public lsMediaCapture(LsMediaCapturePara lsMediaCapturePara)
    {
        // The Context set on the parameter object must be non-null, or getApplicationContext
        // throws a NullPointerException. Every helper created below receives the application
        // context rather than the caller's context.
        Context applicationContext = lsMediaCapturePara.Context.getApplicationContext();

        // Server addresses are loaded before the engine and the GSLB requests made later in
        // initLiveStream need them.
        ServerAddress.load(applicationContext);

        this.mDeviceUtil = new AndroidDeviceUtil(applicationContext);
        this.mLsMessageHandler = lsMediaCapturePara.lsMessageHandler;
        //创建mediaCapture，sdkCapture
        mMediaCaptureImpl = new LiveStreamCapture(mLsMessageHandler, applicationContext);

        //初始化log文件和日志等级
        lsLogUtil.instance().initLogFile(applicationContext, lsMediaCapturePara.logLevel, lsMediaCapturePara.uploadLog);
        lsLogUtil.instance().i(TAG, "new lsMediaCapture()", true);

        // The native layer is initialised once per instance, after the log file is set up.
        lsMediaNative.InitAll();
        DCClient.init(applicationContext, new ProductInfo("nrtc_live", null, SDK_VERSION));
    }

    /**
     * 设置视频源类型
     */
    public void setSourceType(SourceType sourceType)
    {
        // sourceMode below is stored for every type; only the switch that follows depends on the
        // value.
        lsLogUtil.instance().i(TAG, "setSourceType : " + sourceType, true);
        if(null != mMediaCaptureImpl)
        {
            // The engine reads sourceMode itself; this class only records the choice.
            mMediaCaptureImpl.sourceMode = sourceType;
            switch (sourceType)
            {
                case CustomVideo:  //只有自定义视频或者自定义音视频才修改状态
                case CustomAV:
                    // Only the two custom-video sources set cameraState to CAMERA_OPENED. Selecting
                    // SDK or CustomAudio afterwards does not reset it.
                    mMediaCaptureImpl.cameraState = LiveStreamCapture.CAMERA_OPENED;
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * 退出时资源回收
     * @param uninitNow true:阻塞直到资源回收完成 false:直接返回，后台自行回收
     */
    public void uninitLsMediaCapture(boolean uninitNow)
    {
        // Detaching the speed-test helper's handler stops its later results from reaching the
        // caller's lsMessageHandler after shutdown.
        lsLogUtil.instance().i(TAG, "uninitLsMediaCapture  uninitNow : " + uninitNow, true);

        if(null != mSpeedCalcHelper)
        {
            mSpeedCalcHelper.messageHandler = null;
        }
        if(null != mMediaCaptureImpl)
        {
            // uninitNow decides whether this call blocks until the engine has released its
            // resources.
            mMediaCaptureImpl.uninitLiveStreamCapture(uninitNow);
        }

        // Clearing the field makes every guarded method a no-op from here on. A second uninit call
        // only logs. The speed-test helper is kept, so mSpeedCalcHelper stays non-null.
        mMediaCaptureImpl = null;
    }
    /**
     * Lets the repeated sendCustomYUVData calls log their parameters only on the first call per
     * instance.
     */
    private boolean customYUVLogOnce = true;
    /**
     * 发送自定义编码后yuv数据
     * @param data  YUV buffer 大小为width * height * 3 / 2
     * @param videoWidth  画面宽度
     * @param videoHeight 画面高度
     * @param bitrate     码率
     * @param framerate   帧率
     */
    public void sendCustomYUVData(byte[] data, int videoWidth, int videoHeight, int bitrate, int framerate) {
        if(customYUVLogOnce)
        {
            lsLogUtil.instance().i(TAG, "sendCustomYUVData  videoWidth: " + videoWidth + " videoHeight: " + videoHeight + " bitrate: " + bitrate + " framerate: "+framerate,true);
            customYUVLogOnce = false;
        }
        // The buffer is forwarded unchanged and must hold width * height * 3 / 2 bytes; for
        // 640x480 that is 307200 * 3 / 2 = 460800 bytes. Frames sent after uninit are dropped
        // silently.
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.sendCustomYUVData(data, videoWidth, videoHeight, bitrate, framerate);
        }
    }
    /**
     * Same log-once flag as for YUV data, for the PCM path.
     */
    private boolean customPCMLogOnce = true;
    /**
     * 发送自定义pcm数据,请设置自定义音频源 CustomAudio 或 CustomAV
     * @param data  音频pcm数据
     */
    public void sendCustomPCMData(byte[] data)
    {
        if(customPCMLogOnce)
        {
            lsLogUtil.instance().i(TAG, "sendCustomPCMData", true);
            customPCMLogOnce = false;
        }

        // PCM data is forwarded only while the engine exists; after uninit it is dropped without a
        // log line.
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.sendCustomPCMData(data);
        }
    }

    /**
     * 开始视频预览
     * @param videoView 视频预览视图
     * @param frontCamera 是否使用前置摄像头，true:前置 false:后置
     * @param smooth 是否开启美颜，true:开启 false:关闭
     * @param videoQuality 分辨率
     * @param scale_16x9 宽高比例 true:16:9 false:4:3
     */
    public void startVideoPreview(NeteaseView videoView, boolean frontCamera, boolean smooth,
                                  VideoQuality videoQuality, boolean scale_16x9) {
        lsLogUtil.instance().i(TAG, "startVideoPreview  frontCamera : " + frontCamera + " filter: " + smooth
                +" VideoQuality: "+videoQuality+" scale_16x9: "+scale_16x9+" videoView: "+videoView, true);

        // With no engine, the call only writes the error log below and nothing is previewed.
        if(null != mMediaCaptureImpl)
        {
            // The VideoPara built from quality and aspect ratio is stored on the engine before
            // preview starts, so the engine keeps the same object it previews with.
            mMediaCaptureImpl.videoPara = VideoParaFactory.createVideoPara(videoQuality, scale_16x9);
            mMediaCaptureImpl.startPreview(videoView, frontCamera, smooth, mMediaCaptureImpl.videoPara);
        }
        else
        {
            lsLogUtil.instance().e(TAG, "startVideoPreview failed because uninitLsMediaCapture", true);
        }
    }
    /**
     * 开始视频预览
     * @param videoView 视频预览视图
     * @param frontCamera 是否使用前置摄像头，true:前置 false:后置
     * @param smooth 是否开启美颜，true:开启 false:关闭
     * @param videoPara 分辨率
     */
    public void startVideoPreviewEx(NeteaseView videoView, boolean frontCamera, boolean smooth,
                                    VideoPara videoPara)
    {
        lsLogUtil.instance().i(TAG, "startVideoPreviewEx  frontCamera : " + frontCamera + " filter: " + smooth
                +" VideoPara: "+videoPara+" videoView: "+videoView, true);
        // Unlike startVideoPreview, this overload does not assign mMediaCaptureImpl.videoPara; the
        // caller's object goes straight to startPreview.
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.startPreview(videoView, frontCamera, smooth, videoPara);
        }
        else
        {
            lsLogUtil.instance().e(TAG, "startVideoPreview failed because uninitLsMediaCapture", true);
        }
    }
    /**
     * 停止视频预览
     */
    public void stopVideoPreview()
    {
        lsLogUtil.instance().i(TAG,"stopVideoPreview",true);
        if(null != mMediaCaptureImpl)
        {
            // Only stops the preview; destroyVideoPreview releases the preview resources.
            mMediaCaptureImpl.stopPreview();
        }
    }
    /**
     * 视频预览资源回收
     */
    public void destroyVideoPreview()
    {
        lsLogUtil.instance().i(TAG,"destroyVideoPreview",true);
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.releaseVideoPreview();
        }
    }

    /**
     * Passed to every GSLB request and never reassigned in this class, so requests always go out
     * with false.
     */
    private boolean mGoDirect = false;
    /**
     * 获取推流地址
     * @param inParamUrl 传输url
     * @return GslbOutParam
     */
    private GslbOutParam gslbRequest(String inParamUrl) {
        // A new GslbManager is created per call. It fills outParam in place, using the current
        // network type from mDeviceUtil. Callers check outParam.rules for null before using any
        // rule.
        GslbOutParam outParam = new GslbOutParam();
        GslbManager gslbManager = new GslbManager();
        gslbManager.request(mGoDirect, inParamUrl, null, outParam,mDeviceUtil.getNetWorkType());
        return outParam;
    }

    /**
     * 发送数据到服务器测速
     * @param uploadUrl 服务器地址
     * @param uploadSize 数据大小
     */
    public void startSpeedCalc(String uploadUrl, long uploadSize)
    {
        lsLogUtil.instance().i(TAG, "startSpeedCalc url : " + uploadUrl + " bytes: " + uploadSize, true);
        // The helper is created lazily and shared with the private overload. It is never cleared
        // in this class, so once created it sends every later initLiveStream down the
        // cached-result branch.
        if(mSpeedCalcHelper == null)
        {
            mSpeedCalcHelper = new SpeedTestManager(SpeedCalcThread.SpeedCalcFunc.SPEED_CALC_FUNC_FILEUPLOAD, mDeviceUtil);
            // The helper reports progress through the same lsMessageHandler as the engine.
            mSpeedCalcHelper.messageHandler = mLsMessageHandler;
        }
        // The false flag marks a caller-started test; the server-command overload passes true.
        mSpeedCalcHelper.startSpeedCalc(uploadUrl, uploadSize, false);
    }

    /**
     * 发送数据到服务器测速
     * @param uploadUrl 服务器地址
     */
    private void startSpeedCalc(String uploadUrl)
    {
        // Logged without the upload flag used elsewhere in this class.
        lsLogUtil.instance().i(TAG, "startSpeedCalc by server command url : " + uploadUrl);
        if(mSpeedCalcHelper == null)
        {
            mSpeedCalcHelper = new SpeedTestManager(SpeedCalcThread.SpeedCalcFunc.SPEED_CALC_FUNC_FILEUPLOAD, mDeviceUtil);
            mSpeedCalcHelper.messageHandler = mLsMessageHandler;
        }
        // Speed tests triggered by a GSLB rule always upload a fixed 512000 bytes.
        mSpeedCalcHelper.startSpeedCalc(uploadUrl, 512000, true);
    }
    /**
     * 停止测速
     */
    public void stopSpeedCalc()
    {
        lsLogUtil.instance().i(TAG, "stopSpeedCalc ", true);
        // A no-op if no speed test was ever started, since the helper is only created by
        // startSpeedCalc.
        if(mSpeedCalcHelper != null)
        {
            mSpeedCalcHelper.calcThread.stopCalc();
        }
    }
    /**
     * 初始化推流
     * @param liveStreamingPara 详见LiveStreamingPara构造
     * @param inParamUrl 推流地址
     * @return boolean true:初始化成功 false:初始化失败
     */
    public boolean initLiveStream(LiveStreamingPara liveStreamingPara, String inParamUrl) {
        //0.rtmp推流地址非空判断
        if(StringUtil.isEmpty(inParamUrl))
        {
            lsLogUtil.instance().e(TAG, "推流地址不允许为空", true);
            return false;
        }

        String sessionID;
        boolean result = false;
        lsLogUtil.instance().i(TAG, "initLiveStream url: " + inParamUrl, true);
        // The push URL is recorded with the logger before any lookup, so later log entries can
        // carry it.
        lsLogUtil.instance().setPushUrl(inParamUrl);

        //1.服务器指令
        GslbOutParam gslbOutParam;
        // Reset here so the message-47 check at the end reflects only server commands handled by
        // this call.
        mCMDFinish = false;
        // With no speed-test helper yet, GSLB is queried now. Otherwise the result cached by an
        // earlier speed test is reused if one exists for this URL.
        if(null ==mSpeedCalcHelper) //未测速
        {
            gslbOutParam = gslbRequest(inParamUrl);
            // uploadLog rule 1 raises logging to INFO with upload, and 2 calls
            // changeLogLevel(null, false). Any other value, or missing rules, leaves logging as it
            // is.
            if(gslbOutParam.rules != null && gslbOutParam.rules.uploadLog == 1)//log上报
            {
                lsLogUtil.instance().changeLogLevel(lsLogUtil.LogLevel.INFO,true);
            }
            else if(gslbOutParam.rules != null && gslbOutParam.rules.uploadLog == 2)//log上报
            {
                lsLogUtil.instance().changeLogLevel(null,false);
            }

            // When GSLB asks for a speed test, message 46 goes to the handler first.
            // startSpeedCalc then creates mSpeedCalcHelper, which is why the getCachedParam call
            // below cannot hit a null helper.
            if(gslbOutParam.rules != null && gslbOutParam.rules.speedTest)//测速
            {
                if(null != mLsMessageHandler)
                {
                    mLsMessageHandler.handleMessage(46,null);
                }
                startSpeedCalc(inParamUrl);

                // If the helper already holds a result for this URL, that result is used with the
                // fresh GSLB rules copied onto it, and the helper's session ID replaces the device
                // one. Otherwise the device session ID is used.
                GslbOutParam tmpGslbOutParam = mSpeedCalcHelper.getCachedParam(inParamUrl);
                if(null != tmpGslbOutParam)
                {
                    tmpGslbOutParam.rules = gslbOutParam.rules;//其他字段使用gslb获取到的

                    sessionID = mSpeedCalcHelper.sessionId;
                    gslbOutParam = tmpGslbOutParam;
                }
                else
                {
                    sessionID = mDeviceUtil.getSessionID();
                }
            }
            else
            {
                sessionID = mDeviceUtil.getSessionID();
            }

            // Server commands run only when rules exist and cmds is non-empty. Without them no
            // waiting happens and mCMDFinish stays false.
            if(gslbOutParam.rules != null && !StringUtil.isEmpty(gslbOutParam.rules.cmds))
            {
                // wait() releases mCMDLock, which lets onFinish enter its synchronized block on
                // the callback's thread and call notify to wake this one.
                synchronized (mCMDLock)
                {
                    // Copied to a final local so the anonymous callback can read it. onStart sends
                    // message 46 only when the speed-test branch has not already sent it.
                    final boolean speedTest = gslbOutParam.rules.speedTest;
                    HeartbeatResponseHandler.handle(gslbOutParam.rules.cmds, sessionID, mDeviceUtil.getDeviceID(),inParamUrl ,new ServerCmdCallback() {
                        @Override
                        public void onStart() {
                            if(null != mLsMessageHandler && !speedTest)
                            {
                                mLsMessageHandler.handleMessage(46,null);
                            }
                        }

                        @Override
                        public void onFinish() {
                            synchronized (mCMDLock)
                            {
                                // Setting the flag before notify lets initLiveStream, once woken,
                                // send message 47.
                                mCMDFinish = true;
                                mCMDLock.notify();
                                lsLogUtil.instance().i(TAG, "gslb server cmd notify");
                            }
                        }
                    });
                    try {
                        lsLogUtil.instance().i(TAG, "gslb server cmd wait");
                        // initLiveStream blocks here until notify is called on mCMDLock. That
                        // makes this call unsuitable for a thread that must stay responsive.
                        mCMDLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt only prints the stack trace. The method then goes on, and
                        // mCMDFinish may still be false, so message 47 is skipped.
                        e.printStackTrace();
                    }
                }
            }
        }
        else //测速中
        {
            // In this branch no speed test is started and no server commands are run, even if a
            // fresh GSLB lookup returns such rules; only the log-level rules are applied.
            GslbOutParam outParam = mSpeedCalcHelper.getCachedParam(inParamUrl);
            if(null != outParam)
            {
                sessionID = mSpeedCalcHelper.sessionId;
                gslbOutParam = outParam;
            }
            else
            {
                gslbOutParam = gslbRequest(inParamUrl);
                if(gslbOutParam.rules != null && gslbOutParam.rules.uploadLog == 1)//log上报
                {
                    lsLogUtil.instance().changeLogLevel(lsLogUtil.LogLevel.INFO,true);
                }
                else if(gslbOutParam.rules != null && gslbOutParam.rules.uploadLog == 2)//log上报
                {
                    lsLogUtil.instance().changeLogLevel(null, false);
                }
                sessionID = mDeviceUtil.getSessionID();
            }
        }
        // After uninit the result stays false, even though the lookups above have already run.
        if(mMediaCaptureImpl != null)
        {
            result = mMediaCaptureImpl.initLiveStreaming(liveStreamingPara, gslbOutParam, sessionID);
        }

        // mCMDFinish is true only if the server-command callback finished during this call.
        // Message 47 is then sent from a new thread after a 200 ms sleep, so initLiveStream
        // returns without waiting for it.
        if(mCMDFinish && null != mLsMessageHandler)
        {
            new Thread()
            {
                public void run()
                {
                    SystemClock.sleep(200);
                    mLsMessageHandler.handleMessage(47,null);
                }
            }.start();
        }

        lsLogUtil.instance().i(TAG, "initLiveStream return : " + result, true);
        return result;
    }
    /**
     * 开始推流接口，在收到OnInitStreamDone消息之后，表示推流初始化成功，可以调用此接口开始推流
     */
    public void startLiveStreaming()
    {
        lsLogUtil.instance().i(TAG, "startLiveStreaming", true);
        if(null !=mMediaCaptureImpl)
        {
            // As the method comment says, this should follow the OnInitStreamDone message that
            // initLiveStream leads to; this class itself does not check that order.
            mMediaCaptureImpl.startLiveStreaming();
        }
    }
    /**
     * 停止推流
     */
    public void stopLiveStreaming()
    {
        lsLogUtil.instance().i(TAG, "stopLiveStreaming", true);
        if(null !=mMediaCaptureImpl)
        {
            mMediaCaptureImpl.stopLiveStreaming();
        }
    }

    /**
     * 暂停视频推流
     */
    public void pauseVideoLiveStream()
    {
        lsLogUtil.instance().i(TAG, "pauseVideoLiveStream", true);
        if(null != mMediaCaptureImpl)
        {
            // The pause and resume pairs below each map one-to-one onto engine methods; this class
            // keeps no paused state of its own.
            mMediaCaptureImpl.pauseVideoLiveStream();
        }
    }

    /**
     * 恢复视频编码
     */
    public void resumeVideoLiveStream()
    {
        lsLogUtil.instance().i(TAG, "resumeVideoLiveStream", true);
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.resumeVideoLiveStream();
        }
    }
    /**
     * 暂停音频推流
     */
    public void pauseAudioLiveStream()
    {
        lsLogUtil.instance().i(TAG, "pauseAudioLiveStream", true);
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.pauseAudioLiveStream();
        }
    }

    /**
     * 恢复音频
     */
    public void resumeAudioLiveStream()
    {
        lsLogUtil.instance().i(TAG, "resumeAudioLiveStream", true);
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.resumeAudioLiveStream();
        }
    }
    /**
     　* 暂停音频编码
     　*/
    public void backgroundAudioEncode()
    {
        lsLogUtil.instance().i(TAG, "backgroundAudioEncode", true);
        if(null != mMediaCaptureImpl)
        {
            // Maps to the engine's backgroundAudioEncode, a different engine call from
            // pauseAudioLiveStream.
            mMediaCaptureImpl.backgroundAudioEncode();
        }
    }

    public void resumeAudioEncode()
    {
        lsLogUtil.instance().i(TAG, "resumeAudioEncode", true);
        if(null != mMediaCaptureImpl)
        {
            // Counterpart of backgroundAudioEncode.
            mMediaCaptureImpl.resumeAudioEncode();
        }
    }
    /**
     * 切换摄像头
     */
    public void switchCamera()
    {
        lsLogUtil.instance().i(TAG, "switchCamera", true);
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.switchCamera();
        }
    }

    /**
     * 设置视频数据回调
     */
    public void setCaptureRawDataCB(VideoCallback videoCallback)
    {
        // Set without logging; after uninit the callback is not registered.
        if(null != mMediaCaptureImpl) {
            mMediaCaptureImpl.setCaptureRawDataCB(videoCallback);
        }
    }

    /**
     * 进入GL线程回调
     * @param runnable
     */
    public boolean postOnGLThread(Runnable runnable)
    {
        if(null != mMediaCaptureImpl) {
            // Returns the engine's answer on whether the runnable was queued, or false once the
            // engine is gone.
            return mMediaCaptureImpl.postOnGLThread(runnable);
        }
        return false;
    }
    /**
     * 启动音频数据回调
     * @param audioCaptureCallback
     */
    public void setAudioRawDataCB(lsAudioCaptureCallback audioCaptureCallback)
    {
        if(null != mMediaCaptureImpl) {
            // Like the video callback, this is silently dropped after uninit.
            mMediaCaptureImpl.setAudioRawDataCB(audioCaptureCallback);
        }
    }

    /**
     * 释放lsMessageHandler对象
     */
    public void releaseMessageHandler()
    {
        lsLogUtil.instance().i(TAG, "releaseMessageHandler", true);
        if(mMediaCaptureImpl != null)
        {
            // Only the engine's handler is released. This class still holds mLsMessageHandler,
            // which the speed-test helper and initLiveStream's messages 46 and 47 use.
            mMediaCaptureImpl.releaseMessageHandler();
        }
    }
    /**
     * 开始播放背景音乐
     * @param strMusicFilePath 背景音乐文件路径
     * @param bRepeat 是否循环播放
     */
    public boolean startPlayMusic(String strMusicFilePath, boolean bRepeat)
    {
        lsLogUtil.instance().i(TAG, "startPlayMusic : " + strMusicFilePath + " loop: " + bRepeat, true);
        // Each music method returns false after uninit; otherwise it returns the engine's result.
        boolean result = false;
        if(null != mMediaCaptureImpl)
        {
            result = mMediaCaptureImpl.startPlayMusic(strMusicFilePath, bRepeat);
        }
        return result;
    }
    /**
     * 停止播放背景音乐
     */
    public boolean stopPlayMusic()
    {
        lsLogUtil.instance().i(TAG, "stopPlayMusic" , true);

        boolean result = false;
        if(null != mMediaCaptureImpl)
        {
            // Delegates to the engine's stopBackgroundMusic.
            result = mMediaCaptureImpl.stopBackgroundMusic();
        }
        return result;
    }
    /**
     * 播放背景音乐
     */
    public boolean resumePlayMusic()
    {
        lsLogUtil.instance().i(TAG, "resumePlayMusic" , true);

        boolean result = false;
        if(null != mMediaCaptureImpl)
        {
            // Delegates to the engine's resumeAudioPlayer.
            result = mMediaCaptureImpl.resumeAudioPlayer();
        }
        return result;
    }
    /**
     * 暂停播放背景音乐
     */
    public boolean pausePlayMusic()
    {
        lsLogUtil.instance().i(TAG, "pausePlayMusic" , true);

        boolean result = false;
        if(null != mMediaCaptureImpl)
        {
            // Delegates to the engine's pauseAudioPlayer.
            result = mMediaCaptureImpl.pauseAudioPlayer();
        }
        return result;
    }
    /**
     　* 移除摄像头的数据编码
     */
    public void backgroundVideoEncode()
    {
        lsLogUtil.instance().i(TAG, "backgroundVideoEncode", true);
        if(null != mMediaCaptureImpl)
        {
            // Counterpart of resumeVideoEncode below; both only forward to the engine.
            mMediaCaptureImpl.backgroundVideoEncode();
        }
    }

    /**
     * 添加摄像头的数据编码
     */
    public void resumeVideoEncode()
    {
        lsLogUtil.instance().i(TAG, "resumeVideoEncode", true);
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.resumeVideoEncode();
        }
    }

    /**
     * 设置水印
     * @param waterBitmap
     * @param x
     * @param y
     */
    @Deprecated
    public void setWaterMarkPara(Bitmap waterBitmap, int x, int y)
    {
        lsLogUtil.instance().i(TAG, "setWaterMarkPara bitmap: "+waterBitmap+" x: "+x+" y: "+y, true);
        // The null check guards only the size log; a null bitmap is still passed to the engine.
        if(waterBitmap != null)
            lsLogUtil.instance().i(TAG, "setWaterMarkPara bitmap width:  "+waterBitmap.getWidth()+" height: "+waterBitmap.getHeight(), true);

        if(null != mMediaCaptureImpl)
        {
            // This deprecated overload always anchors the watermark at VideoEffect.Rect.leftTop,
            // with x and y taken from there.
            mMediaCaptureImpl.addWaterMark(waterBitmap, VideoEffect.Rect.leftTop, x, y);
        }
    }

    /**
     * 设置水印
     * @param waterBitmap
     * @param x
     * @param y
     */
    public void setWaterMarkPara(Bitmap waterBitmap, VideoEffect.Rect rect, int x, int y)
    {
        lsLogUtil.instance().i(TAG, "setWaterMarkPara bitmap: "+waterBitmap+" rect: "+rect+" x: "+x+" y: "+y, true);
        if(waterBitmap != null)
            lsLogUtil.instance().i(TAG, "setWaterMarkPara bitmap width:  "+waterBitmap.getWidth()+" height: "+waterBitmap.getHeight(), true);

        if(null != mMediaCaptureImpl)
        {
            // Same as the deprecated overload, but the anchor rectangle comes from the caller.
            mMediaCaptureImpl.addWaterMark(waterBitmap, rect, x, y);
        }
    }

    /**
     　* 设置水印预览
     * @param enabled
     */
    public void setWaterPreview(boolean enabled)
    {
        lsLogUtil.instance().i(TAG, "setWaterPreview: "+enabled, true);
        if(null != mMediaCaptureImpl)
        {
            // Only forwards the flag; the watermark itself is set by setWaterMarkPara.
            mMediaCaptureImpl.setWaterPreview(enabled);
        }
    }

    /**
     * 设置多帧水印
     * @param waterBitmaps
     * @param x
     * @param y
     * @param fps
     * @param repeat
     */
    @Deprecated
    public void setDynamicWaterMarkPara(Bitmap[] waterBitmaps, int x, int y, int fps, boolean repeat)
    {
        // Logged without the upload flag, unlike the static watermark setters.
        lsLogUtil.instance().i(TAG, "setDynamicWaterMarkPara fps: "+fps+" looped: "+repeat+" x: "+x+" y: "+y);
        if(null != mMediaCaptureImpl)
        {
            // Deprecated overload: frames are anchored at leftTop, as in the static version.
            mMediaCaptureImpl.addDynamicWaterMark(waterBitmaps, VideoEffect.Rect.leftTop, x, y, fps, repeat);
        }
    }
    /**
     * 设置多帧水印
     * @param waterBitmaps
     * @param x
     * @param y
     * @param fps
     * @param repeat
     */
    public void setDynamicWaterMarkPara(Bitmap[] waterBitmaps, VideoEffect.Rect rect, int x, int y, int fps, boolean repeat)
    {
        lsLogUtil.instance().i(TAG, "setDynamicWaterMarkPara fps: "+fps+" rect: "+rect+" looped: "+repeat+" x: "+x+" y: "+y);
        if(null != mMediaCaptureImpl)
        {
            // fps and repeat are forwarded unchanged; this layer checks neither.
            mMediaCaptureImpl.addDynamicWaterMark(waterBitmaps, rect, x, y, fps, repeat);
        }
    }

    /**
     * 设置多帧水印预览
     * @param enabled
     */
    public void setDynamicWaterPreview(boolean enabled)
    {
        lsLogUtil.instance().i(TAG, "setDynamicWaterPreview: "+enabled, true);
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.setDynamicWaterPreview(enabled);
        }
    }

    /**
     * setGraffitiPara may be called with many bitmaps, so its parameters are logged only on the
     * first call.
     */
    private boolean graffitiLogOnce = true;

    /**
     * 设置涂鸦
     * @param graffitiBitmap 透明背景的bitmap
     * @param x
     * @param y
     */
    public void setGraffitiPara(Bitmap graffitiBitmap,int x, int y)
    {
        if(graffitiLogOnce){
            lsLogUtil.instance().i(TAG, "setGraffitiPara  bitmap: "+graffitiBitmap+" x: "+x+" y: "+y, true);
            if(graffitiBitmap != null)
                lsLogUtil.instance().i(TAG, "setGraffitiPara bitmap width:  "+graffitiBitmap.getWidth()+" height: "+graffitiBitmap.getHeight(), true);
            graffitiLogOnce = false;
        }
        if(null != mMediaCaptureImpl)
        {
            // Every bitmap is forwarded, including one passed after the first log.
            mMediaCaptureImpl.addGraffiti(graffitiBitmap, x, y);
        }
    }

    /**
     　* 设置涂鸦预览
     * @param enabled
     */
    public void setGraffitiPreview(boolean enabled)
    {
        lsLogUtil.instance().i(TAG, "setGraffitiPreview: "+enabled, true);
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.setGraffitiPreview(enabled);
        }
    }

    /**
     * 设置相机缩放
     * @param value
     */
    public void setCameraZoomPara(int value)
    {
        // No log line here, unlike most setters.
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.setCameraZoom(value);
        }
    }
    /**
     * 获取相机缩放值
     */
    public int getCameraZoomValue()
    {
        // Returns 0 after uninit, which is the same value a camera at its lowest zoom may report.
        int result = 0;
        if(null != mMediaCaptureImpl)
        {
            result = mMediaCaptureImpl.getCameraZoomValue();
        }
        return result;
    }
    /**
     * 获取相机缩放最大值
     */
    public int getCameraMaxZoomValue()
    {
        // Also 0 after uninit, so callers can't tell a missing engine from a camera without zoom.
        int result = 0;
        if(null != mMediaCaptureImpl)
        {
            result = mMediaCaptureImpl.getCameraMaxZoomValue();
        }
        return result;
    }
    /**
     * 设置相机闪光灯
     * @param enabled_flash
     */
    public void setCameraFlashPara(boolean enabled_flash)
    {
        lsLogUtil.instance().i(TAG, "setCameraFlashPara: "+enabled_flash, true);
        if(null != mMediaCaptureImpl)
        {
            // The flag is forwarded without checking whether a camera is open.
            mMediaCaptureImpl.setCameraFlash(enabled_flash);
        }
    }

    /**
     * 设置曝光补偿
     * @param value
     */
    public void setExposureCompensation(int value)
    {
        if(null != mMediaCaptureImpl)
        {
            // The value is forwarded without clamping; getMinExposureCompensation and
            // getMaxExposureCompensation give the range.
            mMediaCaptureImpl.setExposureCompensation(value);
        }
    }

    /**
     * 获取曝光补偿
     */
    public int getExposureCompensation()
    {
        // 0 after uninit, which is also a valid compensation, so this can't signal failure.
        int result = 0;
        if (null != mMediaCaptureImpl)
        {
            result = mMediaCaptureImpl.getExposureCompensation();
        }
        return result;
    }
    /**
     * 获取曝光补偿最大值
     */
    public int getMaxExposureCompensation()
    {
        int result = 0;
        if (null != mMediaCaptureImpl)
        {
            result = mMediaCaptureImpl.getMaxExposureCompensation();
        }
        return result;
    }
    /**
     * 获取曝光补偿最小值
     */
    public int getMinExposureCompensation()
    {
        // Together with getMaxExposureCompensation this gives the range for
        // setExposureCompensation; both read 0 after uninit.
        int result = 0;
        if (null != mMediaCaptureImpl)
        {
            result = mMediaCaptureImpl.getMinExposureCompensation();
        }
        return result;
    }

    /**
     * 设置视频流镜像
     * @param enabled
     */
    public void setVideoMirror(boolean enabled)
    {
        lsLogUtil.instance().i(TAG, "setVideoMirror: "+enabled, true);
        if(null != mMediaCaptureImpl)
        {
            // Mirrors the streamed video; setPreviewMirror below mirrors only the local preview.
            mMediaCaptureImpl.setVideoMirror(enabled);
        }
    }
    /**
     * 设置视频预览流镜像
     * @param enabled
     */
    public void setPreviewMirror(boolean enabled)
    {
        lsLogUtil.instance().i(TAG, "setPreviewMirror: "+enabled, true);
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.setPreviewMirror(enabled);
        }
    }

    /**
     * 开启截图功能
     */
    public void enableScreenShot()
    {
        lsLogUtil.instance().i(TAG, "enableScreenShot", true);
        if(mMediaCaptureImpl != null)
        {
            // Only enables the feature on the engine; this class returns no image.
            mMediaCaptureImpl.enableScreenShot();
        }
    }


    /**
     * 设置预览界面比例
     * @param ratio true:1:1 false:labviewsize
     */
    public void setSizeRatio(boolean ratio)
    {
        lsLogUtil.instance().i(TAG, "setSizeRatio: "+ratio, true);
        if(null != mMediaCaptureImpl)
        {
            // true gives a 1:1 preview, false the view's own size.
            mMediaCaptureImpl.setSizeRatio(ratio);
        }
    }
    /**
     * 自动对焦
     */
    public void setCameraFocus()
    {
        lsLogUtil.instance().i(TAG, "setCameraFocus", true);
        if(null != mMediaCaptureImpl)
        {
            // Asks the engine for a single focus; setCameraAutoFocus toggles continuous focus.
            mMediaCaptureImpl.setCameraFocus();
        }
    }
    /**
     * 开启/关闭自动对焦
     * @param enabled
     */
    public void setCameraAutoFocus(boolean enabled)
    {
        lsLogUtil.instance().i(TAG, "setCameraAutoFocus: "+enabled, true);
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.setCameraAutoFocus(enabled);
        }
    }
    /**
     * 预览界面滤镜
     * @param type
     */
    public void setFilterType(VideoEffect.FilterType type)
    {
        lsLogUtil.instance().i(TAG, "setFilterType: "+type, true);
        if(null != mMediaCaptureImpl)
        {
            // The filter type is forwarded as-is; strength and beauty level are set separately
            // below.
            mMediaCaptureImpl.setFilterType(type);
        }
    }

    /**
     * 预览界面美颜滤镜强度
     * @param level
     */
    public void setFilterStrength(float level)
    {
        if(null != mMediaCaptureImpl)
        {
            // Strength and beauty level are forwarded without range checks or logging.
            mMediaCaptureImpl.setFilterStrength(level);
        }
    }
    /**
     * 预览界面美白强度
     * @param level
     */
    public void setBeautyLevel(int level)
    {
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.setBeautyLevel(level);
        }
    }

    /**
     * 切换视频分辨率
     * @param videoQuality 视频分辨率
     * @param scale_16x9 比例
     */
    public void changeCaptureFormat(VideoQuality videoQuality, boolean scale_16x9)
    {
        lsLogUtil.instance().i(TAG, "changeCaptureFormat: "+videoQuality+"  scale_16x9: "+scale_16x9, true);
        // Unlike changeCaptureFormatEx, this also requires the engine's videoManager. Without it
        // the call changes nothing, not even videoPara.
        if(null != mMediaCaptureImpl && null != mMediaCaptureImpl.videoManager)
        {
            // The new VideoPara replaces the stored one before the preview change, just as
            // startVideoPreview stores it.
            mMediaCaptureImpl.videoPara = VideoParaFactory.createVideoPara(videoQuality, scale_16x9);
            mMediaCaptureImpl.changeVideoPreview(mMediaCaptureImpl.videoPara);
        }
    }
    /**
     * 切换视频参数
     * @param videoPara 视频参数
     */
    public void changeCaptureFormatEx(VideoPara videoPara)
    {
        lsLogUtil.instance().i(TAG, "changeCaptureFormatEx: "+videoPara, true);
        if(null != mMediaCaptureImpl)
        {
            // The engine's stored videoPara is not updated here.
            mMediaCaptureImpl.changeVideoPreview(videoPara);
        }
    }
    /**
     * 横竖屏切换调用此接口刷新SDK渲染界面
     */
    public void onConfigurationChanged()
    {
        lsLogUtil.instance().i(TAG,"onConfigurationChanged", true);
        if(null != mMediaCaptureImpl)
        {
            // Meant to be called after a rotation so the SDK redraws its render view.
            mMediaCaptureImpl.onConfigurationChanged();
        }
    }
    /**
     * 开始mp4录制，会把数据写入path指定的文件
     * @param path
     */
    public void startRecord(String path)
    {
        lsLogUtil.instance().i(TAG, "startRecord: "+path, true);
        if(null != mMediaCaptureImpl)
        {
            // The path is forwarded without checks; an empty path reaches the engine unchanged.
            mMediaCaptureImpl.startRecord(path);
        }
    }
    /**
     * 停止mp4录制功能。
     */
    public void stopRecord()
    {
        lsLogUtil.instance().i(TAG, "stopRecord", true);
        if(null != mMediaCaptureImpl)
        {
            mMediaCaptureImpl.stopRecord();
        }
    }

    public void updateCustomStatistics(JSONObject json)
    {
        lsLogUtil.instance().i(TAG, "updateCutomStatistics: "+json, true);
        if(null != mMediaCaptureImpl)
        {
            // The JSON object is logged whole, then passed to the engine.
            mMediaCaptureImpl.updateCustomStatistics(json);
        }
    }
    public long currentSyncTimestamp()
    {
        // The engine only gates the call; the timestamp itself comes from the native layer.
        if(null != mMediaCaptureImpl)
        {
            return lsMediaNative.getCurrentTimeStamp();
        }
        return 0;
    }
    public long currentStreamTimestamp()
    {
        if(null != mMediaCaptureImpl)
        {
            // Reads the native layer's last stream timestamp, or 0 once the engine is gone.
            return lsMediaNative.getLastTimeStamp();
        }
        return 0;
    }
    public int sendCustomData(CustomData customData)
    {
        lsLogUtil.instance().i(TAG, "sendCustomData: "+customData, true);
        if(null != mMediaCaptureImpl)
        {
            // Returns the engine's enqueue result, or 0 after uninit.
            return mMediaCaptureImpl.enqueueCustomData(customData);
        }
        return 0;
    }
    /**
     * Each FPS and size getter below returns 0 once the engine has been released.
     */
    public float getRenderFps()
    {
        if(null != mMediaCaptureImpl)
        {
            return mMediaCaptureImpl.getRenderFps();
        }
        return 0.0f;
    }
    public float getCameraFps()
    {
        if(null != mMediaCaptureImpl)
        {
            return mMediaCaptureImpl.getCameraFps();
        }
        return 0.0f;
    }
    public float getDecimatedFps()
    {
        if(null != mMediaCaptureImpl)
        {
            return mMediaCaptureImpl.getDecimatedFps();
        }
        return 0.0f;
    }
    public int getCameraWidth()
    {
        if(null != mMediaCaptureImpl)
        {
            return mMediaCaptureImpl.getCameraWidth();
        }
        return 0;
    }
    public int getCameraHeight()
    {
        if(null != mMediaCaptureImpl)
        {
            return mMediaCaptureImpl.getCameraHeight();
        }
        return 0;
    }

    /**
     * 音视频源类型：SDK，CustomAV，CustomAudio，CustomVideo
     */
    public static enum SourceType{
        /**
         * Selected through setSourceType, where only the two custom-video values also mark the
         * camera as open.
         */
        SDK,
        CustomAV,       //自定义音视频
        CustomAudio,    //自定义音频
        CustomVideo     //自定义视频
    }
    /**
     * 推流流类型：音频、视频、音视频
     */
    public enum StreamType{
        AUDIO,           //纯音频
        VIDEO,           //纯视频
        AV,             //音视频
    }
    /**
     * 推流地址类型：mp4、rtmp、rtmp及mp4
     */
    public enum FormatType{
        MP4,             //mp4
        RTMP,            //rtmp
        RTMP_AND_MP4,   //rtmp及mp4
    }
    /**
     * 分辨率优先级：SUPER_HIGH>SUPER>HIGH>MEDIUM
     */
    public enum VideoQuality{
        MEDIUM,
        HIGH,
        SUPER,
        SUPER_HIGH,
    }

    /**
     * Monitor shared by initLiveStream and the server-command callback. mCMDFinish is written only
     * while holding it.
     */
    private final Object mCMDLock = new Object();
    /**
     * True once the server commands started by the current initLiveStream call have finished.
     */
    private boolean mCMDFinish = false;

    /**
     * Kept for the object's lifetime: releaseMessageHandler and uninit clear it only in the engine
     * and the speed helper, not here.
     */
    private lsMessageHandler mLsMessageHandler;
    /**
     * Null after uninitLsMediaCapture; the null checks throughout depend on this.
     */
    private LiveStreamCapture mMediaCaptureImpl;
    /**
     * Created lazily by either startSpeedCalc and never reset; whether it exists selects
     * initLiveStream's branch.
     */
    private SpeedTestManager mSpeedCalcHelper;


	/**
	 * Supplies network type, session ID and device ID to GSLB and server-command handling.
	 */
	private AndroidDeviceUtil mDeviceUtil;

    /**
     * 视频参数：宽、高、帧率、码率
     */
    public static class VideoPara {
        /**
         * All four values default to 0 and are not validated here.
         */
        private int width;
        private int height;
        private int fps;
        private int bitrate;

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setFps(int fps) {
            this.fps = fps;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getFps() {
            return fps;
        }

        public int getBitrate() {
            return bitrate;
        }

        @Override
        public String toString()
        {
            // Used in the startVideoPreviewEx and changeCaptureFormatEx log lines.
            return  " width: " +width+ " height: "+height+" fps: " + fps + " bitrate: "+bitrate;
        }
    }

    /**
     * 初始化参数
     * setContext:上下文，必填字段 *
     * setLogLevel：日志级别*
     * setMessageHandler：关键方法回调*
     * setUploadLog：打印日志*
     */
    public static class LsMediaCapturePara
    {
        /**
         * 见LsMediaCapturePara描述
         * @param context
         */
        public void setContext(Context context)
        {
            // Required: the lsMediaCapture constructor calls getApplicationContext on it.
            this.Context = context;
        }

        /**
         * 见LsMediaCapturePara描述
         * @param lsMessageHandler
         */
        public void setMessageHandler(lsMessageHandler lsMessageHandler)
        {
            // May stay null; every message sent from this class checks for null first.
            this.lsMessageHandler = lsMessageHandler;
        }

        /**
         * 见LsMediaCapturePara描述
         * @param logLevel
         */
        public void setLogLevel(lsLogUtil.LogLevel logLevel)
        {
            this.logLevel = logLevel;
        }

        /**
         * 见LsMediaCapturePara描述
         * @param uploadLog
         */
        public void setUploadLog(boolean uploadLog)
        {
            this.uploadLog = uploadLog;
        }

        private Context Context;
        private lsMessageHandler lsMessageHandler;
        /**
         * Used by the constructor to set up logging; defaults to WARN when not set.
         */
        private lsLogUtil.LogLevel logLevel=lsLogUtil.LogLevel.WARN;
        /**
         * Defaults to false, so logs are not uploaded unless a GSLB rule later turns it on.
         */
        private boolean uploadLog;
    }

    /**
     * 流参数
     * setStreamType：流类型*
     * setFormatType：输出类型*
     * setRecordPath：录制地址
     * setQosOn：qos*
     * setQosEncodeMode：推流分辨率模式*
     * setAutoRecord：是否录制*
     * setStreamTimestampPassthrough：流时间戳
     * setSyncTimestamp：同步时间戳
     */
    public static class LiveStreamingPara {
        /**
         * streamType and formatType have no default and stay null unless set.
         */
        public void setStreamType(StreamType StreamType) {
            this.streamType = StreamType;
        }

        public void setFormatType(FormatType FormatType) {
            this.formatType = FormatType;
        }

        public void setRecordPath(String recordPath) {
            this.recordPath = recordPath;
        }

        public void setQosOn(boolean Qos_on) {
            this.qosOn = Qos_on;
        }


        public void setQosEncodeMode(int mode)
        {
            this.qosEncodeMode = mode;
        }
        public void setAutoRecord(boolean auto_record)
        {
            this.autoRecord = auto_record;
        }
        public void setStreamTimestampPassthrough(boolean passthrough)
        {
            this.streamTimestampPassthrough = passthrough;
        }
        /**
         * Both timestamp flags are set together; absoluteTime is meant to go with syncTimestamp.
         */
        public void setSyncTimestamp(boolean syncTimestamp, boolean syncAbsolute)
        {
            this.syncTimestamp = syncTimestamp;
            this.absoluteTime = syncAbsolute;
        }

        public int getQosEncodeMode()
        {
            return qosEncodeMode;
        }
        public StreamType getStreamType() {
            return streamType;
        }

        public FormatType getFormatType() {
            return formatType;
        }


        public String getRecordPath() {
            return recordPath;
        }

        public boolean isQosOn() {
            return qosOn;
        }
        public boolean isAutoRecord(){
            return autoRecord;
        }
        public boolean isStreamTimestampPassthrough() {
            return streamTimestampPassthrough;
        }
        public boolean isSyncTimestamp() {return syncTimestamp;}
        public boolean isAbsoluteTime() {return absoluteTime;}

        @Override
        public String toString()
        {
            // Leaves out the three timestamp flags.
            return  " streamType: " +streamType+ " fromatType: "+formatType+" recordPath: " + recordPath +
                    " qosOn: "+qosOn+" qosEncodeMode: "+qosEncodeMode + " autoRecord: "+autoRecord;
        }


        private StreamType streamType;
        private FormatType formatType;

        private String recordPath;
        /**
         * QoS and auto-record are on by default; the three timestamp options are off.
         */
        private boolean qosOn = true;
        private boolean autoRecord = true;
        private boolean streamTimestampPassthrough = false;
        private boolean syncTimestamp = false;
        private boolean absoluteTime = false;
        /**
         * The encode mode defaults to 1 and is stored without range checks.
         */
        private int qosEncodeMode = 1;

    }
    public static class CustomData {
        public void setContent(String content) {
            this.content = content;
        }

        public void setInterval(int interval) {
            // Clamps to 0..50: -5 is stored as 0, 80 as 50, and 20 stays 20.
            if (interval < 0)
                interval = 0;
            else if (interval > 50)
                interval = 50;
            this.interval = interval;
        }

        public void setTotalNum(int totalNum) {
            // Only an upper cap: 800 is stored as 500, while 0 or a negative value passes
            // unchanged.
            if (totalNum > 500)
                totalNum = 500;
            this.totalNum = totalNum;
        }

        public String getContent() {
            return content;
        }

        public int getInterval() {
            return interval;
        }

        public int getTotalNum() {
            return totalNum;
        }

        @Override
        public String toString()
        {
            // Formatted with the default locale, which also decides how the numbers are written.
            return  String.format(Locale.getDefault(), "content = %s, interval = %d, totalNum = %d", content, interval, totalNum);
        }

        private String content;
        private int interval;
        /**
         * Defaults to 10 when setTotalNum is never called.
         */
        private int totalNum = 10;

        /**
         * Not read or written in this class; protected, so other code in this package can reach
         * them.
         */
        protected int index = 0;
        protected long timestamp = 0;
    }
}
