/*
 * A GLSurfaceView-based camera preview that hosts a FilterRenderer and moves camera setup onto a
 * dedicated HandlerThread. When a MSG_FRAME_AVAILABLE message brings a SurfaceTexture, onMessage
 * registers the view as its frame listener, attaches the texture to the camera and starts preview
 * with a frame rate chosen from the preview size. After that, each new texture frame calls
 * requestRender, and the first such frame after a reset also installs this view as the camera's
 * preview callback, which is used only for one-shot JPEG screenshots. setPreviewSize records the
 * video aspect ratio, and onMeasure uses it to grow the view until it fills the space it is given.
 */
package com.netease.livestreamingFilter.view;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.netease.LSMediaCapture.LsLogUtil;
import com.netease.LSMediaCapture.MediaCapturePara;
import com.netease.LSMediaCapture.VideoCameraManager;
import com.netease.livestreamingFilter.render.FilterRenderer;
import com.netease.livestreamingFilter.render.FrameListener;
import com.netease.livestreamingFilter.engine.FilterEngine;

import java.io.ByteArrayOutputStream;

public class CameraSurfaceView extends GLPreviewView
		implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback, FrameListener {

	/**
	 * Pairs an exact Build.MODEL string with the one API level it is matched against.
	 */
	public class DeviceModel {
	    private String model;
	    private int api;

	    public DeviceModel(String model, int api) {
	        this.model = model;
	        this.api = api;
	    }

	    public String getModel() {
	        return model;
	    }
	    
	    public int getApi() {
	        return api;
	    }
	}
	
	DeviceModel[] whitelist = {
		new DeviceModel("SM-N9009", 19),
		new DeviceModel("XT1060", 19),
		new DeviceModel("HTC E9pw", 21),
		new DeviceModel("OPPO R7t", 19),
		new DeviceModel("HONOR H30-L01", 19),
		new DeviceModel("SM-G9008V", 21),
		new DeviceModel("Nexus 9", 22),
		new DeviceModel("HTC_D820u", 19),
		new DeviceModel("HTC M9w", 21),
		new DeviceModel("Coolpad 8675-W00", 19),
		new DeviceModel("MI 4C", 19),
		new DeviceModel("Redmi Note 2", 21),
	};
	
	/**
	 * Scans every whitelist entry and reports a match only when both the model string and SDK_INT
	 * are equal, so "MI 4C" running API 21 does not match the API 19 entry.
	 */
	public boolean isDeviceInWhitelist(){
		boolean bInWhitelist = false ;
		String model = Build.MODEL;
		int api = Build.VERSION.SDK_INT;
		int listsize = whitelist.length;
		for(int i = 0; i < listsize; i++){
			if(model.equals(whitelist[i].getModel()) && api == whitelist[i].getApi())
				bInWhitelist = true;
		}
		return bInWhitelist;
	}
	
	public class DeviceModelRule {
	    private String model;
	    private int api;

	    public DeviceModelRule(String model, int api) {
	        this.model = model;
	        this.api = api;
	    }

	    public String getModel() {
	        return model;
	    }
	    
	    public int getApi() {
	        return api;
	    }
	}
	
	DeviceModelRule[] specialDevices = {
		new DeviceModelRule("L39h", 19),
	};
	
	private static final String TAG = "CameraSurfaceView";

	private boolean inWhitelist = false;

	private boolean previewCallbackSet = false;

	private VideoCameraManager cameraManager;

	private FilterRenderer renderer;

	private HandlerThread cameraThread;

	private FrameHandler frameHandler;

	private MediaCapturePara mediaCapturePara;

	private WindowManager windowManager;

	private int viewWidth = 0;
	private int viewHeight = 0;

	private int videoWidth = 0;
	private int videoHeight = 0;

	/**
	 * Written by the pause, stop and resume methods; volatile, so a read on another thread sees
	 * the latest write.
	 */
	private volatile boolean paused = false;

	/**
	 * Static, so one count is shared by every instance; resetCaptureCount sets it back to zero.
	 */
	private static int captureCount = 0;

	private boolean screenShotEnabled = false;

	public static final int STATE_IDLE = 0;
	public static final int STATE_ACTIVE = 1;

	public FilterEngine filterEngine;
	private LsLogUtil logUtil;
	public int logLevel;
	public String logPath;

	/**
	 * When true, onMessage reports preview start to mediaCapturePara once the camera preview has
	 * been started.
	 */
	public boolean cameraOpen = false;
	public int captureInterval = 1;

	/**
	 * Some constants describing the filter config.
	 */
	public final static int        FILTER_NONE           = 0x00000000;
	public final static int        FILTER_BLACK_WHITE    = 0x00000001;
	public final static int        FILTER_NIGHT          = 0x00000002;
	public final static int        FILTER_BLUR           = 0x00000004;
	/**
	 * FILTER_FLAG_2 has the same value as FILTER_NIGHT, and FILTER_FLAG_6 equals FILTER_NIGHT |
	 * FILTER_BLUR.
	 */
	public final static int        FILTER_FLAG_8         = 0x00000008;
	public final static int        FILTER_WHITEN         = 0x00000010;
	public final static int        FILTER_FLAG_32        = 0x00000020;
	public final static int        FILTER_FLAG_6         = 0x00000006;
	public final static int        FILTER_FLAG_2         = 0x00000002;

	/**
	 * Zero until setPreviewSize runs; while either is zero, onMeasure falls back to the default
	 * measurement.
	 */
	private int surfaceWidth;
	private int surfaceHeight;
	/**
	 * Video height divided by video width, taken after the frame is turned to match the screen's
	 * orientation.
	 */
	private float aspectRatio;

	public interface PreviewFrameListener{
		void onFrame(byte[] frame, Camera camera, int ViewWidth, int ViewHeight);
	}

	private PreviewFrameListener drawFrameListener;

	public CameraSurfaceView(Context context) {
		super(context);
		initialize(context);
	}

	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {

		if (Build.VERSION.SDK_INT >= 19) {
			this.inWhitelist = true;
		}

		this.inWhitelist = isDeviceInWhitelist();

		// The engine is initialised with this view before the singleton is fetched.
		FilterEngine.init(this);
		this.filterEngine = FilterEngine.getInstance();
		// GLSurfaceView requires the EGL client version to be set before setRenderer is called.
		setEGLContextClientVersion(2);
		cameraThread = new HandlerThread("CameraHandlerThread");
		cameraThread.start();
		// Messages posted to frameHandler are handled on cameraThread and passed back to this
		// view's onMessage.
		frameHandler = new FrameHandler(cameraThread.getLooper(), this);
		renderer = new FilterRenderer(this);
		if(renderer != null){
			// These calls run from the constructor, so logLevel, logPath and logUtil still hold
			// their defaults here; setLogConfig and setLogUtil forward the real values later.
			renderer.setLogConfig(logLevel, logPath);
			renderer.setLogUtil(logUtil);
		}
		setRenderer(renderer);
		// Frames are drawn only when requestRender is called, which onFrameAvailable does for
		// every camera frame.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		if(logUtil != null){
			logUtil.writeLog(4, "init camera surface view", "info");
		}

	}

	public void enableScreenShot() {
		screenShotEnabled = true;
	}

	public void setCameraManager(VideoCameraManager videoCameraManager) {
		this.cameraManager = videoCameraManager;
	}

	public void setWindowManager(WindowManager windowManager) {
		this.windowManager = windowManager;
	}

	public void setVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
	}

	public void setViewSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
	}

	/**
	 * Also pushes the current captureInterval, so a value set earlier through
	 * setStaticTimeInterval reaches the engine again.
	 */
	public void setMediaCapturePara(MediaCapturePara mediacapturePara) {
		this.mediaCapturePara = mediacapturePara;
		filterEngine.setMediaCapturePara(this.mediaCapturePara);
		filterEngine.setCaptureInterval(captureInterval);
	}

	public MediaCapturePara getMediaCapturePara() {
		return this.mediaCapturePara;
	}

	/**
	 * With the flag cleared, the next onFrameAvailable registers this view as the camera's preview
	 * callback again.
	 */
	public void resetPreviewCallback() {
		previewCallbackSet = false;
	}

	public  void pauseRendering() {
		this.paused = true;
		this.previewCallbackSet = false;
		renderer.pause();
	}

	/**
	 * Clears the flags the same way stopRendering does but leaves the renderer running.
	 */
	public void resetCaptureCount(){
		captureCount = 0;
		this.paused = true;
		this.previewCallbackSet = false;
	}

	public void stopRendering(){
		this.paused = true;
		this.previewCallbackSet = false;
	}

	/**
	 * Does not restore previewCallbackSet; the callback is installed again by the next
	 * onFrameAvailable.
	 */
	public void resumeRendering() {
		this.paused = false;
		renderer.resume();
	}

	public void setCameraStatus(boolean cameraStatus){
		cameraOpen = cameraStatus;
	}

	public FilterRenderer getRenderer() {
		return renderer;
	}

	public FrameHandler getFrameHandler() {
		return frameHandler;
	}

	public boolean isInWhitelist(){
		return this.inWhitelist;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
        // Pending camera-thread work is dropped first so that no queued preview setup runs against
        // a paused view.
        frameHandler.removeCallbacksAndMessages(null);
        // queueEvent runs the release on the GL thread, where the renderer's GL objects belong.
        queueEvent(new Runnable(){
            @Override
            public void run() {
            	CameraSurfaceView.this.renderer.release();
            }});
        if(logUtil != null){
			logUtil.writeLog(4, "pause camera surface view", "info");
		}
		super.onPause();
	}

	/**
	 * Stops the camera looper and drops its pending messages; the renderer is not released here.
	 */
	public void destroy(){
		frameHandler.removeCallbacksAndMessages(null);
		if(!cameraThread.isInterrupted()){
			try {
				cameraThread.quit();
				cameraThread.interrupt();
			}catch (Exception e){
				e.printStackTrace();
			}

		}

		if(logUtil != null){
			logUtil.writeLog(4, "destroy camera surface view", "info");
		}

	}

	public void setFilter(int id) {
		renderer.setFilter(id);
	}

	public void setFilterParam(int value) {
		renderer.setFilterParam(value);
	}
	
	public void setLogConfig(int level, String filepath){
		logLevel = level;
		logPath = filepath;
		if(renderer != null)
			renderer.setLogConfig(logLevel, logPath);
		if(filterEngine != null)
			filterEngine.setLogConfig(logLevel, logPath);
	}
	
	public void setLogUtil(LsLogUtil LsLogUtil){
		logUtil = LsLogUtil;
		if(renderer != null)
			renderer.setLogUtil(logUtil);
		if(filterEngine != null)
			filterEngine.setLogUtil(logUtil); 
	}


	/**
	 * Called on each new SurfaceTexture frame. If the camera is not available yet, the flag stays
	 * false and installing the callback is tried again on the next frame.
	 */
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		requestRender();
		if(!previewCallbackSet){
			if(cameraManager != null && cameraManager.getCamera() != null){
				cameraManager.getCamera().setPreviewCallback(this);
				previewCallbackSet = true;
				if(logUtil != null){
					logUtil.writeLog(4,"onFrameAvailable success", "info");
				}
			}else{
				if(logUtil != null){
					logUtil.writeLog(1,"onFrameAvailable error", "error");
				}
			}

		}
	}

	/**
	 * Does work only while a screenshot is requested. It treats the data as NV21 at viewWidth x
	 * viewHeight, which onMessage copies from the camera's preview size, and clears the request so
	 * that each enableScreenShot yields one image.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		if(screenShotEnabled == true ){
			YuvImage yuvimage = new YuvImage(
					data,
					ImageFormat.NV21,
					viewWidth,
					viewHeight,
					null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			yuvimage.compressToJpeg(new Rect(0, 0, viewWidth, viewHeight), 80, baos);// 80--JPG图片的质量[0-100],100最高
			mediaCapturePara.onScreenShot(baos.toByteArray());
			screenShotEnabled = false;
		}
	}

	/**
	 * Static, so the handler holds no reference to the view itself; it forwards every message to
	 * the listener on the looper's thread.
	 */
	public static class FrameHandler extends Handler {

		public final static int MSG_FRAME_AVAILABLE = 1001;
		public final static int MSG_PREVIEW_FRAME = 1002;

		private FrameListener listener;

		public FrameHandler(Looper looper, FrameListener l) {
			super(looper);
			listener = l;
		}

		public void handleMessage(Message msg) {
			listener.onMessage(msg);
		}
	}

	public void onMessage(Message msg) {
		switch (msg.what) {
			case FrameHandler.MSG_FRAME_AVAILABLE: {
				// The message object must be the preview SurfaceTexture.
				final SurfaceTexture surfaceTexture = (SurfaceTexture) msg.obj;
				surfaceTexture.setOnFrameAvailableListener(this);
				// Posted back onto the camera thread, so the camera calls below run there and not
				// on the thread that sent the message.
				frameHandler.post(new Runnable() {

					@Override
					public void run() {
						if(cameraManager != null){
							cameraManager.setPreviewTexture(surfaceTexture);
							viewWidth = cameraManager.getPreviewWidth();
							viewHeight = cameraManager.getPreviewHeight();
						}
						//设置视频采集帧率
						int setCaptureFramerate = 20;
						if (viewWidth == 800 && viewHeight == 600) {
							setCaptureFramerate = 25;
						}

						if (viewWidth == 640 && viewHeight == 480) {
							setCaptureFramerate = 20;
						}

						else if (viewWidth == 320 && viewHeight == 240) {
							setCaptureFramerate = 15;
						}

						try {
							// Blocks the camera thread for one second before preview starts; any
							// other message queued meanwhile waits for it.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if(cameraManager != null){
							// windowManager must have been set through setWindowManager before
							// this message arrives, because the display rotation is read from it.
							cameraManager.startPreview(viewWidth, viewHeight, windowManager.getDefaultDisplay().getRotation(), setCaptureFramerate);
						}

						if(cameraOpen){
							mediaCapturePara.onCameraPreviewStarted();
						}
					}
				});
			}
			break;

			case FrameHandler.MSG_PREVIEW_FRAME: {

				final byte[] rawData = (byte[]) msg.obj;

				frameHandler.post(new Runnable() {

					@Override
					public void run() {
					}
				});
			}
			break;

			default:
				break;
		}
	}

	@Override
	public void setPreviewSize(int w, int h) {

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenW = dm.widthPixels;
		int screenH = dm.heightPixels;

		if (screenW < screenH) {
			surfaceWidth = w < h ? w : h;
			surfaceHeight = w < h ? h : w;
		} else {
			surfaceWidth = w > h ? w : h;
			surfaceHeight = w > h ? h : w;
		}

		aspectRatio = ((float) surfaceHeight / (float) surfaceWidth);
		surfaceWidth = dm.widthPixels;
		surfaceHeight = dm.heightPixels;

		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int previewW = MeasureSpec.getSize(widthMeasureSpec);
		int previewWMode = MeasureSpec.getMode(widthMeasureSpec);
		int previewH = MeasureSpec.getSize(heightMeasureSpec);
		int previewHMode = MeasureSpec.getMode(heightMeasureSpec);

		int width = 0,height = 0;
		int widthR = 0,heightR = 0;
		if (surfaceWidth > 0 && surfaceHeight > 0) {

			width = measureWidth(previewW, previewWMode);
			height = (int) (width * aspectRatio);
			if (previewHMode != View.MeasureSpec.UNSPECIFIED && height > previewH) {
				width = (int) (previewH / aspectRatio);
				height = previewH;
			}

			widthR = measureWidth(previewW, previewWMode);
			heightR = measureHeight(previewH, previewHMode);

			// If the available space is taller than the video, the view takes the full height and
			// widens past the space; otherwise it takes the full width and grows taller. For
			// example, EXACTLY 1080x2160 gives 2.0 > 1.778, so height = 2160 and width = 1215.
			if(heightR * 1.0/widthR > aspectRatio){
				height = measureHeight(previewH, previewHMode);
				width = (int) (height / aspectRatio);

			}else{
				width = measureWidth(previewW, previewWMode);
				height = (int) (width * aspectRatio);
			}

			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * UNSPECIFIED uses the screen width, EXACTLY uses the spec size, and AT_MOST uses the smaller
	 * of the spec size and the screen width.
	 */
	protected int measureWidth(int previewW, int previewWMode) {
		int width;
		if (previewWMode == View.MeasureSpec.UNSPECIFIED) {
			width = (int) (surfaceWidth);
		} else if (previewWMode == View.MeasureSpec.EXACTLY) {
			width = previewW;
		} else {// View.MeasureSpec.AT_MOST :
			width = Math.min(previewW, (int) (surfaceWidth));
		}
		return width;
	}

	/**
	 * Applies the same three measure modes as measureWidth, using the screen height as the limit.
	 */
	protected int measureHeight(int previewH, int previewHMode) {
		int height;
		if (previewHMode == View.MeasureSpec.UNSPECIFIED) {
			height = surfaceHeight;
		} else if (previewHMode == View.MeasureSpec.EXACTLY) {
			height = previewH;
		} else {// View.MeasureSpec.AT_MOST :
			height = Math.min(previewH, surfaceHeight);
		}
		return height;
	}

	public void setOnDrawFrameListener(PreviewFrameListener onDrawFrameListener) {
		this.drawFrameListener = onDrawFrameListener;
	}

	public FilterEngine getFilterEngine(){
		return this.filterEngine;
	}

	/**
	 * Stores the interval and forwards it right away; setMediaCapturePara sends the stored value
	 * again.
	 */
	public void setStaticTimeInterval(int staticsInterval){
		captureInterval = staticsInterval;
		filterEngine.setCaptureInterval(captureInterval);
	}
}
