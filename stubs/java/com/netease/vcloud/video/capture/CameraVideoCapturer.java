package com.netease.vcloud.video.capture;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.netease.vcloud.video.effect.VideoEffect;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the video library (see the README): a synthetic camera. After startCapture it
 * delivers frames of the asked size on its own thread at the lowest of its rates (15, 24, 30) that
 * is not below the asked one, each a moving pattern, as NV21 bytes, or in textureMode as a texture
 * whose content textureFrame gives. Zoom, exposure, flash and focus hold their state within the
 * limits it reports, and show in the frames; the front camera has no flash.
 */
public final class CameraVideoCapturer {
    private static final int[] RATES = {15, 24, 30};
    private static final int MAX_ZOOM = 10;
    private static final int MIN_EXPOSURE = -3;
    private static final int MAX_EXPOSURE = 3;
    private static final Map<Integer, TextureFrame> TEXTURES = new HashMap<>();
    private static int lastTexture;

    public interface CameraEventsHandler {
        void onCameraError(String error);

        void onCameraFreezed(String error);

        void onCameraOpening(int cameraId);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean front);

        void onCameraSwitchError(String error);
    }

    /** What a camera texture holds: its latest frame. */
    public static final class TextureFrame {
        public final byte[] nv21;
        public final int width;
        public final int height;

        TextureFrame(byte[] nv21, int width, int height) {
            this.nv21 = nv21;
            this.width = width;
            this.height = height;
        }
    }

    private final CameraEventsHandler events;
    private final boolean textureMode;
    private volatile boolean front;
    private CapturerObserver observer;
    private volatile CaptureConfig config;
    private Thread thread;
    private volatile boolean running;
    private SurfaceTexture surfaceTexture;
    private int texture;
    private int zoom;
    private int exposure;
    private boolean flash;
    private boolean autoFocus = true;

    CameraVideoCapturer(boolean front, CameraEventsHandler events, boolean textureMode) {
        this.front = front;
        this.events = events;
        this.textureMode = textureMode;
    }

    /** The frame in a camera texture, or null. */
    public static TextureFrame textureFrame(int texture) {
        synchronized (TEXTURES) {
            return TEXTURES.get(texture);
        }
    }

    /** handler is unused here: frames come on the camera's own thread. */
    public void initialize(Context context, CapturerObserver observer, Object handler) {
        this.observer = observer;
        if (textureMode) {
            synchronized (TEXTURES) {
                texture = ++lastTexture;
            }
            surfaceTexture = new SurfaceTexture(texture);
        }
    }

    /** Every size is delivered exactly as asked, so its ratio is always kept. */
    public void setSupportedSizeRatio(boolean keep) {
    }

    public SurfaceTexture getCameraTexture() {
        return surfaceTexture;
    }

    public synchronized void startCapture(int width, int height, int fps) {
        if (running) {
            return;
        }
        config = new CaptureConfig(width, height, rateFor(fps));
        running = true;
        events.onCameraOpening(front ? 1 : 0);
        thread = new Thread(this::deliver, "SyntheticCamera");
        thread.start();
        observer.onCapturerStarted(true);
    }

    public void stopCapture() throws InterruptedException {
        Thread t;
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            t = thread;
        }
        t.join();
        observer.onCapturerStopped();
        events.onCameraClosed();
    }

    public void changeCaptureFormat(int width, int height, int fps) {
        config = new CaptureConfig(width, height, rateFor(fps));
    }

    public void switchCamera(CameraSwitchHandler handler) {
        if (!running) {
            handler.onCameraSwitchError("camera is not capturing");
            return;
        }
        front = !front;
        if (front) {
            flash = false;
        }
        handler.onCameraSwitchDone(front);
    }

    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    public synchronized void setZoom(int value) {
        zoom = Math.max(0, Math.min(MAX_ZOOM, value));
    }

    public synchronized int getZoom() {
        return zoom;
    }

    public int getMaxExposureCompensation() {
        return MAX_EXPOSURE;
    }

    public int getMinExposureCompensation() {
        return MIN_EXPOSURE;
    }

    public synchronized void setExposureCompensation(int value) {
        exposure = Math.max(MIN_EXPOSURE, Math.min(MAX_EXPOSURE, value));
    }

    public synchronized int getExposureCompensation() {
        return exposure;
    }

    /** False when the camera has no flash (the front one). */
    public synchronized boolean setFlash(boolean on) {
        if (front) {
            return false;
        }
        flash = on;
        return true;
    }

    public synchronized void setAutoFocus(boolean enabled) {
        autoFocus = enabled;
    }

    /** One focus run; false while auto focus runs on its own. */
    public synchronized boolean focus() {
        return !autoFocus;
    }

    private static int rateFor(int fps) {
        for (int rate : RATES) {
            if (rate >= fps) {
                return rate;
            }
        }
        return RATES[RATES.length - 1];
    }

    private void deliver() {
        long start = System.nanoTime();
        for (int n = 0; running; n++) {
            CaptureConfig c = config;
            byte[] frame = pattern(c.width, c.height, n);
            long now = System.nanoTime();
            if (n == 0) {
                events.onFirstFrameAvailable();
            }
            if (textureMode) {
                synchronized (TEXTURES) {
                    TEXTURES.put(texture, new TextureFrame(frame, c.width, c.height));
                }
                observer.onTextureFrameCaptured(texture, surfaceTexture, c.width, c.height, 0, 0, true, now);
            } else {
                observer.onByteBufferFrameCaptured(VideoEffect.DataFormat.NV21.ordinal(), frame, c, 0, 0, true, now);
            }
            long due = start + (n + 1) * 1000000000L / c.fps;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                start -= wait; // late: the next frames keep the rate from now on
            }
        }
    }

    /**
     * Frame n: diagonal stripes that move with n and widen with the zoom, brighter with the
     * exposure and the flash, tinted by the facing.
     */
    private synchronized byte[] pattern(int width, int height, int n) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        int light = 40 + exposure * 10 + (flash ? 24 : 0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = (byte) (light + (((x + y) * 10 / (10 + zoom) + 4 * n) & 0x7F));
            }
        }
        byte v = (byte) (front ? 160 : 96);
        for (int i = width * height; i < nv21.length; i += 2) {
            nv21[i] = v;
            nv21[i + 1] = (byte) 128;
        }
        return nv21;
    }
}
