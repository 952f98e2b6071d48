/*
 * Turns each camera frame into YUV output for the preview view, the frame listener and snapshots,
 * reading and writing VideoManager's shared fields. Byte-buffer frames are posted to
 * VideoManager's handler thread while the capturing thread waits on the shared lock until the task
 * notifies it, so only one such frame is in flight at a time. That task reads back an RGBA texture
 * returned by the capture callback or uses the raw buffer. It then converts through the effect
 * object, drops frames for rate control or after a reset, draws watermarks and graffiti, and
 * delivers the result. Texture frames go through the same stages directly on the calling thread.
 */
package com.netease.LSMediaCapture.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.video.gl.EglPboHelper;
import com.netease.LSMediaCapture.video.gl.GlRenderer;
import com.netease.vcloud.video.capture.CaptureConfig;
import com.netease.vcloud.video.capture.CapturerObserver;
import com.netease.vcloud.video.effect.VideoEffect;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class FrameObserver implements CapturerObserver {

    final VideoManager videoManager;

    FrameObserver(VideoManager mgr) {
        videoManager = mgr;
    }

    /**
     * Only a successful start is reported to the listener; a failed start is just logged.
     */
    @Override
    public void onCapturerStarted(boolean success) {
        lsLogUtil.instance().i("VideoManager", "VideoCapturer onCapturerStarted : " + success);
        if (success) {
            if (videoManager.listener != null) {
                videoManager.listener.onCameraStarted();
            }
        }
    }

    @Override
    public void onCapturerStopped() {
        lsLogUtil.instance().i("VideoManager", "VideoCapturer onCapturerStopped : ");
    }

    @Override
    public void onByteBufferFrameCaptured(int format, final byte[] data, CaptureConfig config, int rotation, int previewSkip, boolean original, long timeStamp) {
        // The lock is taken before posting, so the task's notify cannot run until the wait below
        // has released the lock; a notify sent before the wait began would be lost and leave this
        // thread blocked.
        synchronized (videoManager.lock) {
            videoManager.post(new Runnable() {
                @Override
                public final void run() {
                    final int width = config.width;
                    final int height = config.height;
                    int textureId = 0;
                    // The renderer and read-back helper are built once, on the first frame that
                    // reaches the handler thread, sized to that frame; the shared lock is held
                    // while they are created.
                    if (videoManager.renderer == null) {
                        synchronized (videoManager.lock) {
                            videoManager.renderer = GlRenderer.create();
                            videoManager.renderer.setSize(width, height);
                            videoManager.renderer.init();
                            videoManager.pboHelper = new EglPboHelper();
                            videoManager.pboHelper.init(width, height);
                        }

                    }

                    // The camera texture is latched before the drop check, so even dropped frames
                    // advance it to the newest camera image.
                    SurfaceTexture st = videoManager.camera.getCameraTexture();
                    try {
                        // failures of the texture update are ignored
                        st.updateTexImage();
                    } catch (Exception e) {
                    }

                    // Every arriving frame is counted before the decimator decides whether to skip
                    // it to stay near the target rate set in setCaptureConfig; a dropped frame
                    // still notifies so the capture thread resumes.
                    videoManager.decimator.updateIncomingFrame();
                    if (videoManager.decimator.dropFrame()) {
                        synchronized (videoManager.lock) {
                            videoManager.lock.notify();
                        }
                        return;
                    }
                    if (videoManager.callback != null) {
                        // A positive return is used as a GL texture holding the frame; zero, or no
                        // callback at all, selects the raw-buffer path below.
                        textureId = videoManager.callback.onVideoCapture(data, format, width, height, rotation);
                    }

                    if (textureId > 0) {
                        // render the returned texture into the helper's framebuffer and read it back as RGBA
                        EglPboHelper pbo = videoManager.pboHelper;
                        // The helper is rebuilt when the capture size changes, for example from
                        // 1280x720 to 640x480, so its framebuffer and buffers match the read size.
                        if (pbo.width != width || pbo.height != height) {
                            pbo.release();
                            pbo.init(width, height);
                        }
                        if (pbo.pixels == null) {
                            // RGBA needs four bytes per pixel, so a 1280x720 frame needs a
                            // 3,686,400-byte array; it is allocated once and reused.
                            pbo.pixels = new byte[width * height * 4];
                        }
                        // Draws a four-vertex triangle strip with the returned texture on unit 0
                        // into the helper's framebuffer at the frame size, then resets the
                        // bindings before the read-back.
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, pbo.frameBuffer);
                        GLES20.glViewport(0, 0, width, height);
                        GLES20.glUseProgram(pbo.handles.get("program"));
                        pbo.vertexBuffer.position(0);
                        int positionHandle = pbo.handles.get("position");
                        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, pbo.vertexBuffer);
                        GLES20.glEnableVertexAttribArray(positionHandle);
                        pbo.textureBuffer.position(0);
                        int coordHandle = pbo.handles.get("inputTextureCoordinate");
                        GLES20.glVertexAttribPointer(coordHandle, 2, GLES20.GL_FLOAT, false, 0, pbo.textureBuffer);
                        GLES20.glEnableVertexAttribArray(coordHandle);
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                        GLES20.glUniform1i(pbo.handles.get("inputImageTexture"), 0);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                        GLES20.glDisableVertexAttribArray(positionHandle);
                        GLES20.glDisableVertexAttribArray(coordHandle);
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, pbo.frameBuffer);
                        if (pbo.usePbo) {
                            // two PBOs alternate: read into one, map the other
                            pbo.pboIndex = (pbo.pboIndex + 1) % 2;
                            int nextIndex = (pbo.pboIndex + 1) % 2;
                            GLES30.glReadBuffer(GLES30.GL_COLOR_ATTACHMENT0);
                            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo.pboIds[pbo.pboIndex]);
                            VideoEffect.glReadPixelsPBO(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
                            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo.pboIds[nextIndex]);
                            Buffer mapped = GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, width * height * 4, GLES30.GL_MAP_READ_BIT);
                            if (mapped != null) {
                                ((ByteBuffer) mapped).order(ByteOrder.nativeOrder()).get(pbo.pixels, 0, width * height * 4);
                            } else {
                                lsLogUtil.instance().e("EglPBOHelper", "this device is not support PBO so use glReadPixels");
                                // When mapping fails the flag is cleared, so later frames use
                                // glReadPixels; this frame keeps whatever the pixels array held
                                // before.
                                pbo.usePbo = false;
                            }
                            GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
                            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
                        } else {
                            // Without PBOs the pixels are read synchronously straight into the
                            // reusable array.
                            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pbo.pixels).position(0));
                        }
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        // Starts as the read-back RGBA bytes; the filter step may replace it with
                        // its own output.
                        byte[] pixels = pbo.pixels;

                        videoManager.frameWidth = config.width;
                        videoManager.frameHeight = config.height;

                        // With no view attached nothing is converted or delivered, but the capture
                        // thread is still released at the end of the task.
                        if (videoManager.view != null) {
                            // Only the first call builds the effect object, here with the vcloud
                            // option on; later calls return at once.
                            videoManager.initEffect(videoManager.context, videoManager.filterEnabled, true);
                            // a second frame is produced only when mirroring or dual output is on
                            final boolean secondFrame = original && (videoManager.mirrorFrames || videoManager.dualFrames);
                            // With filtering on, the RGBA pixels are filtered first and the
                            // filtered bytes are converted; otherwise the read-back pixels go
                            // straight to conversion with the same arguments.
                            if (videoManager.filterEnabled) {
                                pixels = videoManager.effect.filterBufferToRGBA(VideoEffect.DataFormat.RGBA
                                        , pixels
                                        , videoManager.frameWidth
                                        , videoManager.frameHeight);
                                // The conversion takes rotation, preview skip and the target size;
                                // when secondFrame is true, index 1 of the result is used as the
                                // second frame below.
                                videoManager.yuvFrames = videoManager.effect.TOYUV420(pixels
                                        , VideoEffect.DataFormat.RGBA
                                        , videoManager.frameWidth
                                        , videoManager.frameHeight
                                        , rotation
                                        , previewSkip
                                        , videoManager.targetWidth
                                        , videoManager.targetHeight
                                        , secondFrame
                                        , false);
                            } else {
                                videoManager.yuvFrames = videoManager.effect.TOYUV420(pixels
                                        , VideoEffect.DataFormat.RGBA
                                        , videoManager.frameWidth
                                        , videoManager.frameHeight
                                        , rotation
                                        , previewSkip
                                        , videoManager.targetWidth
                                        , videoManager.targetHeight
                                        , secondFrame
                                        , false);
                            }

                            if (videoManager.yuvFrames != null) {
                                // Worked case: on the first frame after a reset skipCount 0 fails
                                // the test and becomes 1; on the second, 1 passes, the flag clears
                                // and the count returns to 0; both frames are dropped and the
                                // third is delivered.
                                if (videoManager.pendingReset) {
                                    // drop the first frames after a reset
                                    if (videoManager.skipCount++ > 0) {
                                        videoManager.pendingReset = false;
                                        videoManager.skipCount = 0;
                                    }
                                    synchronized (videoManager.lock) {
                                        videoManager.lock.notify();
                                    }
                                    return;
                                }

                                // The snapshot is taken before any watermark or graffiti is drawn,
                                // from the second frame when this frame is original and dual
                                // output is on.
                                if (videoManager.snapshotRequested) {
                                    if (original && videoManager.dualFrames) {
                                        videoManager.listener.onSnapshot(VideoManager.toBitmap(videoManager.yuvFrames[1]));
                                    } else {
                                        videoManager.listener.onSnapshot(VideoManager.toBitmap(videoManager.yuvFrames[0]));
                                    }
                                    videoManager.snapshotRequested = false;
                                }
                                // The primary frame always gets the effects enabled for the
                                // preview; on an original frame with mirroring on, the second
                                // frame also gets them, with the dynamic watermark flag inverted,
                                // and is the one drawn.
                                videoManager.applyEffects(videoManager.yuvFrames[0], videoManager.dynamicWaterEnabled);
                                if (original && videoManager.mirrorFrames) {
                                    videoManager.applyEffects(videoManager.yuvFrames[1], !videoManager.dynamicWaterEnabled);
                                    videoManager.view.draw(videoManager.yuvFrames[1].data, videoManager.yuvFrames[1].width, videoManager.yuvFrames[1].height);
                                } else {
                                    videoManager.view.draw(videoManager.yuvFrames[0].data, videoManager.yuvFrames[0].width, videoManager.yuvFrames[0].height);
                                }

                                //回调数据给观察者
                                if (videoManager.frameListener != null) {
                                    // For original frames with dual output on, the listener gets
                                    // the second frame; the effects left out of the preview are
                                    // drawn onto the delivered frame first.
                                    if (original && videoManager.dualFrames) {
                                        videoManager.applyEffectsFallback(videoManager.yuvFrames[1]);
                                        videoManager.frameListener.onFrame(videoManager.yuvFrames[1].data, videoManager.yuvFrames[1].width, videoManager.yuvFrames[1].height);
                                    } else {
                                        videoManager.applyEffectsFallback(videoManager.yuvFrames[0]);
                                        videoManager.frameListener.onFrame(videoManager.yuvFrames[0].data, videoManager.yuvFrames[0].width, videoManager.yuvFrames[0].height);
                                    }
                                }
                                if (videoManager.listener != null) {
                                    videoManager.listener.onFrameProcessed();
                                }
                            }
                        }
                    } else {
                        // Raw-buffer path: the incoming bytes are handled as NV21 at the
                        // configured size.
                        videoManager.frameWidth = config.width;
                        videoManager.frameHeight = config.height;

                        if (videoManager.view != null) {
                            videoManager.initEffect(videoManager.context, videoManager.filterEnabled, true);
                            // a second frame is produced only when mirroring or dual output is on
                            final boolean secondFrame = original && (videoManager.mirrorFrames || videoManager.dualFrames);
                            if (videoManager.filterEnabled) {
                                // The filter turns NV21 into RGBA, so the conversion is told RGBA;
                                // without the filter the NV21 bytes are converted directly.
                                byte[] pixels = videoManager.effect.filterBufferToRGBA(VideoEffect.DataFormat.NV21
                                        , data
                                        , videoManager.frameWidth
                                        , videoManager.frameHeight);
                                videoManager.yuvFrames = videoManager.effect.TOYUV420(pixels
                                        , VideoEffect.DataFormat.RGBA
                                        , videoManager.frameWidth
                                        , videoManager.frameHeight
                                        , rotation
                                        , previewSkip
                                        , videoManager.targetWidth
                                        , videoManager.targetHeight
                                        , secondFrame
                                        , false);
                            } else {
                                videoManager.yuvFrames = videoManager.effect.TOYUV420(data
                                        , VideoEffect.DataFormat.NV21
                                        , videoManager.frameWidth
                                        , videoManager.frameHeight
                                        , rotation
                                        , previewSkip
                                        , videoManager.targetWidth
                                        , videoManager.targetHeight
                                        , secondFrame
                                        , false);
                            }

                            if (videoManager.yuvFrames != null) {
                                // Same two-frame drop after a reset as in the texture branch,
                                // releasing the capture thread before returning.
                                if (videoManager.pendingReset) {
                                    // drop the first frames after a reset
                                    if (videoManager.skipCount++ > 0) {
                                        videoManager.pendingReset = false;
                                        videoManager.skipCount = 0;
                                    }
                                    synchronized (videoManager.lock) {
                                        videoManager.lock.notify();
                                    }
                                    return;
                                }

                                // Snapshot, effects, preview and listener delivery follow the same
                                // rules as the texture branch above.
                                if (videoManager.snapshotRequested) {
                                    if (original && videoManager.dualFrames) {
                                        videoManager.listener.onSnapshot(VideoManager.toBitmap(videoManager.yuvFrames[1]));
                                    } else {
                                        videoManager.listener.onSnapshot(VideoManager.toBitmap(videoManager.yuvFrames[0]));
                                    }
                                    videoManager.snapshotRequested = false;
                                }
                                videoManager.applyEffects(videoManager.yuvFrames[0], videoManager.dynamicWaterEnabled);
                                if (original && videoManager.mirrorFrames) {
                                    videoManager.applyEffects(videoManager.yuvFrames[1], !videoManager.dynamicWaterEnabled);
                                    videoManager.view.draw(videoManager.yuvFrames[1].data, videoManager.yuvFrames[1].width, videoManager.yuvFrames[1].height);
                                } else {
                                    videoManager.view.draw(videoManager.yuvFrames[0].data, videoManager.yuvFrames[0].width, videoManager.yuvFrames[0].height);
                                }

                                //返回数据给观察者
                                if (videoManager.frameListener != null) {
                                    if (original && videoManager.dualFrames) {
                                        videoManager.applyEffectsFallback(videoManager.yuvFrames[1]);
                                        videoManager.frameListener.onFrame(videoManager.yuvFrames[1].data, videoManager.yuvFrames[1].width, videoManager.yuvFrames[1].height);
                                    } else {
                                        videoManager.applyEffectsFallback(videoManager.yuvFrames[0]);
                                        videoManager.frameListener.onFrame(videoManager.yuvFrames[0].data, videoManager.yuvFrames[0].width, videoManager.yuvFrames[0].height);
                                    }
                                }
                                if (videoManager.listener != null) {
                                    videoManager.listener.onFrameProcessed();
                                }
                            }
                        }
                    }

                    // Releases the capture thread waiting below; reached after every frame that
                    // was not dropped, including when no view is set.
                    synchronized (videoManager.lock) {
                        videoManager.lock.notify();
                    }

                }
            });

            try {
                // Blocks until the posted task notifies; if interrupted, the trace is printed and
                // the method returns without waiting further.
                videoManager.lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Texture frames are processed inline on the calling thread, with no handler hop and no lock,
     * so drops and resets send no notify.
     */
    @Override
    public void onTextureFrameCaptured(int glTexture, SurfaceTexture st, int width, int height, int rotation, int previewSkip, boolean original, long timeStamp) {

        // The effect is built here without the vcloud option, unlike the byte-buffer path;
        // whichever path runs first decides, since later calls do nothing.
        videoManager.initEffect(videoManager.context, videoManager.filterEnabled, false);
        videoManager.frameWidth = width;
        videoManager.frameHeight = height;

        videoManager.decimator.updateIncomingFrame();
        // Latched before the drop check so dropped frames still advance the texture to the newest
        // camera image.
        st.updateTexImage();
        if (videoManager.decimator.dropFrame()) {
            return;
        }
        if (videoManager.view != null) {
            int w = width;
            int h = height;
            // The read is scaled to the target only when the width differs and the aspect ratios
            // are exactly equal: 1280x720 with a 640x360 target gives 1.7777778 for both and reads
            // 640x360, while a 640x480 target keeps 1280x720. Equal integer ratios always give
            // equal floats because each division rounds the same exact value; a zero target height
            // gives Infinity or NaN, never an exception.
            final float inputAspect = (float) width / height;
            final float targetAspect = (float) videoManager.targetWidth / videoManager.targetHeight;
            if ((width != videoManager.targetWidth) && (targetAspect == inputAspect)) {
                w = videoManager.targetWidth;
                h = videoManager.targetHeight;
            }
            // a second frame is produced only when mirroring or dual output is on
            final boolean secondFrame = original && (videoManager.mirrorFrames || videoManager.dualFrames);
            // The filter renders the texture at w by h and returns its RGBA bytes for conversion.
            byte[] pixels = videoManager.effect.filterTextureToRGBA(glTexture, w, h);

            videoManager.yuvFrames = videoManager.effect.TOYUV420(pixels
                    , VideoEffect.DataFormat.RGBA
                    , w
                    , h
                    , rotation
                    , previewSkip
                    , videoManager.targetWidth
                    , videoManager.targetHeight
                    , secondFrame
                    , false);

            if (videoManager.yuvFrames != null) {
                // Same two-frame drop after a reset as the byte-buffer path, without a notify.
                if (videoManager.pendingReset) {
                    // drop the first frames after a reset
                    if (videoManager.skipCount++ > 0) {
                        videoManager.pendingReset = false;
                        videoManager.skipCount = 0;
                    }
                    return;
                }

                // Snapshot, effects, preview and listener delivery follow the same rules as the
                // byte-buffer path.
                if (videoManager.snapshotRequested) {
                    if (original && videoManager.dualFrames) {
                        videoManager.listener.onSnapshot(VideoManager.toBitmap(videoManager.yuvFrames[1]));
                    } else {
                        videoManager.listener.onSnapshot(VideoManager.toBitmap(videoManager.yuvFrames[0]));
                    }
                    videoManager.snapshotRequested = false;
                }
                videoManager.applyEffects(videoManager.yuvFrames[0], videoManager.dynamicWaterEnabled);
                if (original && videoManager.mirrorFrames) {
                    videoManager.applyEffects(videoManager.yuvFrames[1], !videoManager.dynamicWaterEnabled);
                    videoManager.view.draw(videoManager.yuvFrames[1].data, videoManager.yuvFrames[1].width, videoManager.yuvFrames[1].height);
                } else {
                    videoManager.view.draw(videoManager.yuvFrames[0].data, videoManager.yuvFrames[0].width, videoManager.yuvFrames[0].height);
                }

                if (videoManager.frameListener != null) {
                    if (original && videoManager.dualFrames) {
                        videoManager.applyEffectsFallback(videoManager.yuvFrames[1]);
                        videoManager.frameListener.onFrame(videoManager.yuvFrames[1].data, videoManager.yuvFrames[1].width, videoManager.yuvFrames[1].height);
                    } else {
                        videoManager.applyEffectsFallback(videoManager.yuvFrames[0]);
                        videoManager.frameListener.onFrame(videoManager.yuvFrames[0].data, videoManager.yuvFrames[0].width, videoManager.yuvFrames[0].height);
                    }
                }
                if (videoManager.listener != null) {
                    videoManager.listener.onFrameProcessed();
                }
            }
        }
    }

    @Override
    public void onOutputFormatRequest(int fourcc, int width, int height) {
    }
}
