/*
 * Owns the camera capturer, the effect object, the preview view and the flags and buffers that
 * FrameObserver and CameraSwitchListener read and write. The constructor creates the camera with a
 * FrameObserver and, only when filtering is off, starts the handler thread that byte-buffer frames
 * are posted to. startCapture sets the target size and rate before starting the camera, and effect
 * settings are stored so initEffect can replay them when the effect object is first built. An
 * optional background thread resends the latest converted frame at a fixed rate.
 */
package com.netease.LSMediaCapture.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.netease.LSMediaCapture.CustomDataFlusher;
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.video.gl.EglPboHelper;
import com.netease.LSMediaCapture.video.gl.GlRenderer;
import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.capture.VideoCapturerFactory;
import com.netease.vcloud.video.capture.VideoDecimator;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffectFactory;
import com.netease.vcloud.video.render.NeteaseView;

import java.nio.ByteBuffer;

// handles all video processing routines
public final class VideoManager {

    private final String tag = "VideoManager";

    Context context;
    public CameraVideoCapturer camera;
    public NeteaseView view;
    public VideoDecimator decimator;
    public VideoCallback callback;
    public VideoEffect effect;
    public FrameListener frameListener;
    public CustomDataFlusher listener;

    /**
     * Shared with FrameObserver: the capture thread waits on it while the handler thread processes
     * a frame and notifies it when done.
     */
    public final Object lock = new Object();
    /**
     * Created only when filtering is off; while it is null, post returns false.
     */
    public Handler handler;

    /**
     * For original frames with this set, listener and snapshot output come from the second
     * converted frame.
     */
    public boolean dualFrames;
    public boolean filterEnabled;
    /**
     * When set, original frames are drawn to the preview from the second converted frame; a front
     * camera sets it.
     */
    public boolean mirrorFrames;
    boolean frontCamera;

    public int frameWidth;
    public int frameHeight;

    public int targetWidth;
    public int targetHeight;
    public int targetFrameRate;
    public boolean keepAspectRatio;

    public EglPboHelper pboHelper;
    public GlRenderer renderer;

    private VideoEffect.FilterType filterType = VideoEffect.FilterType.none;
    private float filterLevel;
    private int beautyLevel;

    public boolean waterEnabled;
    public boolean dynamicWaterEnabled;
    public boolean graffitiEnabled;

    /**
     * Starts set, so the first two converted frames are dropped; setCaptureConfig and both
     * camera-switch callbacks set it again.
     */
    volatile boolean pendingReset = true;
    /**
     * Counts frames dropped since the last reset; FrameObserver returns it to 0 after the second.
     */
    int skipCount = 0;

    /**
     * Cleared by FrameObserver once a snapshot bitmap has been handed to the listener.
     */
    public volatile boolean snapshotRequested = false;
    /**
     * Latest conversion result; index 1 holds the second frame when one was requested.
     */
    public VideoEffect.YUVData[] yuvFrames;

    public BackgroundCaptureThread captureThread;
    /**
     * Resends the latest converted frame to frameListener at a fixed interval, whether or not a
     * new frame has arrived.
     */
    public final class BackgroundCaptureThread extends Thread {
        private int intervalMs = 50;
        /**
         * Starts false, so run returns at once unless this is set true before the thread starts;
         * clearing it ends the loop after the current sleep.
         */
        public volatile boolean running = false;

        public BackgroundCaptureThread(int fps) {
            super("Background_VideoCaptureThread");
            // Integer division: 15 fps gives 66 ms, 0 fps throws ArithmeticException, and above
            // 1000 fps the interval is 0.
            intervalMs = 1000/fps;
        }

        @Override
        public final void run() {
            while (running) {
                if (frameListener != null) {
                    if(yuvFrames != null) {
                        // Picks the second frame by frontCamera and dualFrames, not by whether the
                        // frame was original as FrameObserver does.
                        if (frontCamera && dualFrames) {
                            frameListener.onFrame(
                                    yuvFrames[1].data,
                                    yuvFrames[1].width,
                                    yuvFrames[1].height
                            );
                        } else {
                            frameListener.onFrame(
                                    yuvFrames[0].data,
                                    yuvFrames[0].width,
                                    yuvFrames[0].height
                            );
                        }
                    }
                }
                SystemClock.sleep(intervalMs);
            }
        }
    }

    public VideoManager(Context context, boolean filter, boolean front) {
        AbstractLog.init(lsLogUtil.instance());
        waterEnabled = true;
        dynamicWaterEnabled = true;
        graffitiEnabled = true;
        keepAspectRatio = true;
        this.filterEnabled = filter;
        // Byte-buffer frames are processed on this thread; with filtering on, no handler exists.
        if (!this.filterEnabled) {
            HandlerThread thread = new HandlerThread("OtherEffectThread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        this.frontCamera = front;
        // A front camera turns mirroring on at construction, as a switch to the front camera does.
        if (this.frontCamera) {
            mirrorFrames = true;
        }
        this.context = context;
        decimator = new VideoDecimator();
        camera = VideoCapturerFactory.createCameraCapturer(frontCamera, new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String s) {
                if (listener != null) {
                    listener.onCameraError();
                }
            }

            @Override
            public void onCameraFreezed(String s) {
            }

            @Override
            public void onCameraOpening(int i) {
            }

            @Override
            public void onFirstFrameAvailable() {
                lsLogUtil.instance().i(tag, "VideoCapturer onFirstFrameAvailable");
            }

            @Override
            public void onCameraClosed() {
            }
        }, filterEnabled);
        camera.initialize(context, new FrameObserver(this), null);
        lsLogUtil.instance().i(tag, "init VideoManager  filter: " + filter + " frontCamera: " + front);
    }

    public final void startCapture(int width, int height, int frameRate) {
        if (camera != null) {
            // Configuring first puts the decimator target, view size and reset flag in place
            // before the camera delivers frames.
            setCaptureConfig(width, height, frameRate);
            camera.setSupportedSizeRatio(keepAspectRatio);
            camera.startCapture(width, height, frameRate);
        }
    }

    public final void stopCapture() {
        if (view != null) {
            // The view is released before the camera stops; an InterruptedException while stopping
            // is only printed.
            view.unInit();
        }
        if (camera != null) {
            try {
                camera.stopCapture();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    public final synchronized void setFilterType (VideoEffect.FilterType type) {
        // A null type leaves the stored type unchanged but is still passed to an existing effect.
        if (type != null) {
            filterType = type;
        }
        // The stored value is replayed by initEffect; it reaches the effect now only if the effect
        // exists and filtering is on.
        if (effect != null && filterEnabled) {
            effect.setFilterType(type);
        }
    }

    public final synchronized void setFilterLevel (float level) {
        filterLevel = level;
        if (effect != null && filterEnabled) {
            effect.setFilterLevel(level);
        }
    }

    public final synchronized void setBeautyLevel (int level) {
        beautyLevel = level;
        if (effect != null && filterEnabled) {
            effect.setBeautyLevel(level);
        }
    }

    /**
     * Reports the input rate the decimator measured from incoming frames, or 0 without a
     * decimator.
     */
    public final float getFrameRate() {
        if (decimator != null) {
            return decimator.getInputFrameRate();
        }
        return 0.f;
    }

    /**
     * Converts a YUV420 frame to a new ARGB_8888 bitmap through a four-bytes-per-pixel buffer,
     * e.g. 921,600 bytes for 640x360; returns null for null input.
     */
    static Bitmap toBitmap(VideoEffect.YUVData data) {
        if (data != null) {
            int size = data.width * data.height * 4;
            byte[] buffer = new byte[size];
            VideoEffect.TOARGB(data.data, VideoEffect.DataFormat.YUV420.ordinal(),
                    data.width, data.height, buffer);
            Bitmap bitmap = Bitmap.createBitmap(data.width, data.height, Bitmap.Config.ARGB_8888);
            ByteBuffer src = ByteBuffer.wrap(buffer);
            bitmap.copyPixelsFromBuffer(src);
            return bitmap;
        }
        return null;
    }

    public final void setCaptureConfig(int width, int height, int frameRate) {
        // Marks a reset so the next two converted frames, made at the new size and rate, are
        // dropped.
        pendingReset = true;
        targetWidth = width;
        targetHeight = height;
        targetFrameRate = frameRate;
        decimator.setTargetFrameRate(frameRate);
        if (view != null) {
            view.init(targetWidth, targetHeight);
        }
    }

    /**
     * Only the first call builds the effect, so its filter and vcloud arguments decide the setup
     * and later arguments are ignored; the stored level, beauty and type are then replayed onto
     * it.
     */
    final void initEffect (Context context, boolean filter, boolean vcloud) {
        if (effect == null) {
            effect = VideoEffectFactory.getVCloudEffect();
            effect.init(context, filter, vcloud);
            setFilterLevel(filterLevel);
            setBeautyLevel(beautyLevel);
            setFilterType(filterType);
            lsLogUtil.instance().i(tag, "initEffect useFilter: " + filter);
        }
    }

    public final boolean post(Runnable r) {
        // Queues the task at the current uptime with this object as token, so it runs after
        // messages already due; returns false when no handler exists.
        return handler != null && handler.postAtTime(r, this, SystemClock.uptimeMillis());
    }

    /**
     * The front flag is passed unchanged to the dynamic watermark; each effect runs only when its
     * flag is on.
     */
    final void applyEffects(VideoEffect.YUVData yuv, boolean front) {
        if (waterEnabled) {
            drawWatermark(yuv);
        }
        if (dynamicWaterEnabled) {
            drawDynamicWatermark(yuv, front);
        }
        if (graffitiEnabled) {
            drawGraffiti(yuv);
        }
    }

    final void applyEffectsFallback(VideoEffect.YUVData yuv) {
        // effects left out of the preview are applied here; all of them for an unmirrored second frame
        boolean needFullFrame = !mirrorFrames && dualFrames;
        // Example: with waterEnabled false the preview frame had no watermark, so the listener
        // frame gets it here; with dual output on and mirroring off, all three effects are drawn.
        if (!waterEnabled || needFullFrame) {
            drawWatermark(yuv);
        }
        if (!dynamicWaterEnabled || needFullFrame) {
            drawDynamicWatermark(yuv, !dynamicWaterEnabled);
        }
        if (!graffitiEnabled || needFullFrame) {
            drawGraffiti(yuv);
        }
    }

    private void drawWatermark(VideoEffect.YUVData yuv) {

        if (effect != null) {
            effect.effectWater(yuv);
        }
    }

    private void drawDynamicWatermark(VideoEffect.YUVData yuv, boolean front) {

        if (effect != null) {
            effect.effectDynamicWater(yuv, front);
        }
    }

    private void drawGraffiti(VideoEffect.YUVData yuv) {
        if (effect != null) {
            effect.effectGraffiti(yuv);
        }
    }

    public final void stopBackgroundThread() {
        if (captureThread != null) {
            try {
                captureThread.running = false;
                // Waits at most 3 seconds; the reference is dropped even if the thread is still
                // running after that or the wait was interrupted.
                captureThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                lsLogUtil.instance().e(tag, "stopBackgroundThread failed after 3s ", e);
            }
            captureThread = null;
            lsLogUtil.instance().i(tag, "stopBackgroundThread");
        }
    }
}
