/*
 * Exercises lsMediaCapture through AppHarness: a camera preview whose frames the view exposes,
 * format changes, camera controls, mirroring and screenshots. It also covers marks, filter
 * settings, raw-frame callbacks, background music and release. Frame checks read the Y plane of
 * the view's last frame. Private state (mMediaCaptureImpl, its videoManager and the effect's
 * fields) is reached by reflection, so renaming those fields breaks these tests. Messages sent to
 * the harness are awaited or counted by their numeric codes.
 */
package com.netease.LSMediaCapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.netease.LSMediaCapture.http.ServerAddress;
import com.netease.LSMediaCapture.video.VideoCallback;
import com.netease.LSMediaCapture.video.VideoManager;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.render.NeteaseView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        app.release();
    }

    /**
     * Reads the private mMediaCaptureImpl field by reflection to get at the video pipeline behind
     * the public API.
     */
    private VideoManager videoManager() {
        LiveStreamCapture impl = ReflectionHelpers.getField(app.capture, "mMediaCaptureImpl");
        return impl.videoManager;
    }

    /** The luma of the frame the view shows now, once it has shown a frame of width x height. */
    private byte[] shown(int width, int height) throws InterruptedException {
        // Waits up to 2 s (100 × 20 ms) for the frame area to match. It then idles 200 ms more so
        // the frame returned is one drawn at the new size. Area alone cannot tell 480×360 from
        // 360×480, which is why the width is asserted afterwards.
        for (int i = 0; i < 100 && app.view.getFrameWidth() * app.view.getFrameHeight() != width * height; i++) {
            app.idle(20);
        }
        app.idle(200);
        assertEquals(width, app.view.getFrameWidth());
        return app.view.getLastFrame();
    }

    /** Whether the camera's diagonal stripes run the other way: the frame is mirrored. */
    private static boolean mirrored(int[] pixels, int width, int height) {
        int diagonal = 0;
        int anti = 0;
        // Samples a grid that starts 10 px in, with strides 37 and 41, keeping x+1 and y+1 inside
        // the frame. At 480×360 that is 10 rows (10..343) by 12 columns (10..461), so 120 sample
        // pairs.
        for (int y = 10; y < height - 10; y += 37) {
            for (int x = 10; x < width - 10; x += 41) {
                // diagonal counts equal pixels along a rising line, (x+1,y) against (x,y+1); anti
                // counts them along a falling line, (x,y) against (x+1,y+1).
                diagonal += pixels[y * width + x + 1] == pixels[(y + 1) * width + x] ? 1 : 0;
                anti += pixels[y * width + x] == pixels[(y + 1) * width + x + 1] ? 1 : 0;
            }
        }
        // Exactly one direction may show matches. A frame with matches both ways, or neither,
        // fails here instead of yielding a guess.
        assertTrue(diagonal + " " + anti, diagonal == 0 ^ anti == 0);
        return anti > diagonal;
    }

    /**
     * Takes the first width*height bytes, the Y plane of the 480*360*3/2-byte frames the raw
     * callback also reports. The & 0xFF turns signed bytes into 0..255.
     */
    private static int[] luma(byte[] frame, int width, int height) {
        int[] y = new int[width * height];
        for (int i = 0; i < y.length; i++) {
            y[i] = frame[i] & 0xFF;
        }
        return y;
    }

    /**
     * Row-major with a stride equal to the width, so index y*width+x matches the layout mirrored
     * expects.
     */
    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void creationLoadsTheServersAndStartsTheLog() throws Exception {
        assertEquals("v3.1.1", app.capture.getSDKVersion());
        assertEquals("http://127.0.0.1:18080/gslb", ServerAddress.gslbUrl);
        String log = LogUtilTest.newestLog(new File(android.os.Environment.getExternalStorageDirectory(), "Netease/livelog/com/netease/LSMediaCapture"));
        assertTrue(log.contains("lsMediaCapture: ------------ new lsMediaCapture() ------------"));
        app.capture.setSourceType(lsMediaCapture.SourceType.CustomVideo);
        // Switching to a custom video source must leave cameraState at 2 without any preview being
        // started.
        LiveStreamCapture impl = ReflectionHelpers.getField(app.capture, "mMediaCaptureImpl");
        assertEquals("a custom video source needs no camera", 2, impl.cameraState);

        // a capture made on a thread without a looper hands its messages on from its own thread
        final Throwable[] failure = new Throwable[1];
        // A failure is stored in an array because the lambda cannot assign a local. join makes the
        // stored value visible to the assertion after the thread ends.
        Thread maker = new Thread(() -> {
            try {
                lsMediaCapture.LsMediaCapturePara para = new lsMediaCapture.LsMediaCapturePara();
                para.setContext(app.context);
                para.setMessageHandler(app);
                new lsMediaCapture(para).uninitLsMediaCapture(true);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        maker.start();
        maker.join();
        assertNull(String.valueOf(failure[0]), failure[0]);
    }

    @Test
    public void previewShowsFramesAndFollowsFormatChanges() throws Exception {
        // HIGH previews at 640×480; once message 23 arrives, shown waits for that size.
        app.preview(lsMediaCapture.VideoQuality.HIGH);
        app.await(23, 1, 3000);
        shown(640, 480);
        // 1.5 s of running gives the rate counters something to measure. The camera must outpace
        // the decimated rate, which must land near 20, the fps the quality table gives for these
        // sizes.
        app.idle(1500);
        assertTrue("the camera runs faster than the target", app.capture.getCameraFps() >= 22);
        assertTrue(app.capture.getDecimatedFps() >= 18 && app.capture.getDecimatedFps() <= 21);
        assertTrue(app.capture.getRenderFps() >= 15 && app.capture.getRenderFps() <= 22);
        assertEquals(640, app.capture.getCameraWidth());
        assertEquals(480, app.capture.getCameraHeight());

        // Each change must reach the view at its new size: MEDIUM is 480×360, and SUPER's
        // widescreen para is 960×540.
        app.capture.changeCaptureFormat(lsMediaCapture.VideoQuality.MEDIUM, false);
        shown(480, 360);
        lsMediaCapture.VideoPara para = VideoParaFactory.createVideoPara(lsMediaCapture.VideoQuality.SUPER, true);
        app.capture.changeCaptureFormatEx(para);
        shown(960, 540);
        // A size-ratio change followed by a configuration change must keep the SUPER size.
        app.capture.setSizeRatio(true);
        app.capture.onConfigurationChanged();
        shown(960, 540);

        app.capture.stopVideoPreview();
        // After stopVideoPreview, the draw count must not move for 300 ms.
        int draws = app.view.getDrawCount();
        app.idle(300);
        assertEquals(draws, app.view.getDrawCount());
        app.capture.destroyVideoPreview();
        assertEquals(0, app.capture.getCameraWidth());

        // The same para, now with width 100, starts a preview on a fresh view and is answered with
        // message 7.
        para.setWidth(100);
        app.capture.startVideoPreviewEx(new NeteaseView(app.context), false, false, para);
        app.await(7, 1, 1000);
    }

    @Test
    public void videoParaFollowsQualityAndOrientation() {
        // Each row is width, height, fps and bitrate, in the order of VideoQuality.values().
        // Reordering the enum or changing a preset breaks this table.
        int[][] expected = {{480, 360, 20, 450000}, {640, 480, 20, 600000}, {960, 540, 20, 800000}, {1280, 720, 15, 1200000}};
        lsMediaCapture.VideoQuality[] qualities = lsMediaCapture.VideoQuality.values();
        for (int i = 0; i < qualities.length; i++) {
            lsMediaCapture.VideoPara p = VideoParaFactory.createVideoPara(qualities[i], false);
            assertArrayEquals(expected[i], new int[]{p.getWidth(), p.getHeight(), p.getFps(), p.getBitrate()});
        }
        // Widescreen MEDIUM keeps the 480 width but uses a 272 height and a 400000 bitrate.
        lsMediaCapture.VideoPara wide = VideoParaFactory.createVideoPara(lsMediaCapture.VideoQuality.MEDIUM, true);
        assertArrayEquals(new int[]{480, 272, 400000}, new int[]{wide.getWidth(), wide.getHeight(), wide.getBitrate()});
    }

    @Test
    public void cameraSwitchZoomExposureFlashAndFocus() throws Exception {
        app.preview(lsMediaCapture.VideoQuality.MEDIUM);
        // Out-of-range requests are clamped: a zoom of 99 settles on the max zoom, and an exposure
        // of −99 on the min exposure.
        app.capture.setCameraZoomPara(4);
        assertEquals(4, app.capture.getCameraZoomValue());
        app.capture.setCameraZoomPara(99);
        assertEquals(app.capture.getCameraMaxZoomValue(), app.capture.getCameraZoomValue());
        app.capture.setExposureCompensation(-99);
        assertEquals(app.capture.getMinExposureCompensation(), app.capture.getExposureCompensation());
        assertTrue(app.capture.getMaxExposureCompensation() > 0);
        app.capture.setCameraAutoFocus(false);
        app.capture.setCameraFocus();
        app.capture.setCameraFlashPara(true);
        app.idle(100);
        // Within 100 ms, the flash request on the starting camera must yield no message 34.
        assertTrue("the back camera has a flash", app.received(34).isEmpty());

        app.capture.switchCamera();
        // switchCamera is answered by message 30 carrying true; the same flash request then does
        // yield message 34.
        assertEquals(true, app.await(30, 1, 1000));
        app.capture.setCameraFlashPara(true);
        app.await(34, 1, 1000);
    }

    @Test
    public void mirrorsAndScreenshots() throws Exception {
        app.preview(lsMediaCapture.VideoQuality.MEDIUM);
        assertFalse(mirrored(luma(shown(480, 360), 480, 360), 480, 360));
        // setPreviewMirror flips only what the view shows, so the view's frame turns mirrored.
        app.capture.setPreviewMirror(true);
        app.idle(300);
        assertTrue(mirrored(luma(app.view.getLastFrame(), 480, 360), 480, 360));

        // The screenshot arrives as message 37 with a Bitmap at the preview size, and it stays
        // unmirrored. Only setVideoMirror flips it, so the second shot, awaited as the second 37,
        // runs the other way.
        app.capture.enableScreenShot();
        Bitmap shot = (Bitmap) app.await(37, 1, 2000);
        assertEquals(480, shot.getWidth());
        assertEquals(360, shot.getHeight());
        assertFalse(mirrored(pixels(shot), 480, 360));
        app.capture.setVideoMirror(true);
        app.capture.enableScreenShot();
        assertTrue(mirrored(pixels((Bitmap) app.await(37, 2, 2000)), 480, 360));
    }

    private static Bitmap solid(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void marksAndTheirPreviewSwitches() throws Exception {
        app.preview(lsMediaCapture.VideoQuality.MEDIUM);
        shown(480, 360);
        app.capture.setWaterMarkPara(solid(Color.RED, 16), VideoEffect.Rect.leftTop, 10, 10);
        app.capture.setDynamicWaterMarkPara(new Bitmap[]{solid(Color.WHITE, 8)}, VideoEffect.Rect.rightTop, 0, 0, 15, true);
        app.capture.setGraffitiPara(solid(Color.BLUE, 8), 200, 100);
        app.idle(300);
        byte[] frame = app.view.getLastFrame();
        // The index is y*480+x. (12,12) lies in the 16-px mark placed at (10,10), and (476,4) in
        // the 8-px dynamic mark in the top-right corner with no offset. (204,104) lies in the 8-px
        // graffiti placed at (200,100). Each point must show the luma its solid colour gives.
        assertEquals(82, frame[12 * 480 + 12] & 0xFF);
        assertEquals(235, frame[4 * 480 + 476] & 0xFF);
        assertEquals(41, frame[104 * 480 + 204] & 0xFF);

        // Turning off all three preview switches must remove all three marks from the view.
        app.capture.setWaterPreview(false);
        app.capture.setDynamicWaterPreview(false);
        app.capture.setGraffitiPreview(false);
        app.idle(300);
        frame = app.view.getLastFrame();
        assertTrue(frame[12 * 480 + 12] != 82 && frame[4 * 480 + 476] != (byte) 235 && frame[104 * 480 + 204] != 41);

        // Clearing the graffiti with a null bitmap is answered by message 39.
        app.capture.setGraffitiPara(null, 0, 0);
        app.await(39, 1, 1000);
    }

    @Test
    public void filterSettingsReachTheFilter() throws Exception {
        // A fresh view is made here because app.preview is not used in this test.
        app.view = new NeteaseView(app.context);
        app.capture.startVideoPreview(app.view, false, true, lsMediaCapture.VideoQuality.MEDIUM, false);
        shown(480, 360);
        app.capture.setFilterType(VideoEffect.FilterType.warm);
        app.capture.setFilterStrength(0.6f);
        app.capture.setBeautyLevel(4);
        // The settings are checked on the effect's private fields, read by reflection.
        VideoEffect effect = videoManager().effect;
        assertEquals(VideoEffect.FilterType.warm, ReflectionHelpers.getField(effect, "filterType"));
        assertEquals(0.6f, (Float) ReflectionHelpers.getField(effect, "filterLevel"), 0);
        assertEquals(4, (int) (Integer) ReflectionHelpers.getField(effect, "beautyLevel"));
    }

    @Test
    public void rawFramesAndTheGlThread() throws Exception {
        final List<int[]> frames = new ArrayList<>();
        final List<String> threads = new ArrayList<>();
        app.preview(lsMediaCapture.VideoQuality.MEDIUM);
        app.capture.setCaptureRawDataCB(new VideoCallback() {
            @Override
            public int onVideoCapture(byte[] data, int format, int width, int height, int rotation) {
                // The callback runs off the test thread, so the list is guarded by its own lock
                // both here and where it is read.
                synchronized (frames) {
                    frames.add(new int[]{data.length, width, height});
                }
                return 0;
            }
        });
        // postOnGLThread must accept the task, and the task records the name of the thread it ran
        // on.
        assertTrue(app.capture.postOnGLThread(new Runnable() {
            @Override
            public void run() {
                threads.add(Thread.currentThread().getName());
            }
        }));
        app.idle(500);
        synchronized (frames) {
            // In 500 ms at least 8 frames must arrive, each 480*360*3/2 = 259200 bytes: a full Y
            // plane plus half as much again for chroma.
            assertTrue(frames.size() >= 8);
            assertArrayEquals(new int[]{480 * 360 * 3 / 2, 480, 360}, frames.get(0));
        }
        assertEquals("OtherEffectThread", threads.get(0));
    }

    @Test
    public void backgroundMusicPlaysPausesAndEnds() throws Exception {
        // The song is registered at 500 ms with no preparation delay; the main looper is idled so
        // preparation finishes before the pause.
        assertTrue(app.capture.startPlayMusic(song("song.mp3", 0), false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.capture.pausePlayMusic());
        assertFalse("paused already", app.capture.pausePlayMusic());
        assertTrue(app.capture.resumePlayMusic());
        // Idling 600 ms passes the 500 ms duration, so completion is reported as message 40; a
        // second stop then finds nothing to stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        app.await(40, 1, 1000);
        assertTrue(app.capture.stopPlayMusic());
        assertFalse(app.capture.stopPlayMusic());
    }

    /**
     * Registers the path with Robolectric's MediaPlayer shadow so it plays without a real file. A
     * preparation delay of −1 leaves the player never prepared.
     */
    private String song(String name, int preparationDelay) {
        String path = new File(app.context.getCacheDir(), name).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, preparationDelay));
        return path;
    }

    @Test
    public void aReplacedMusicPlayerIsReleasedAndASongThatNeverPreparesEndsOnce() throws Exception {
        final List<ShadowMediaPlayer> created = new ArrayList<>();
        // Collects each created player's shadow in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));
        AudioPlayer replaced = new AudioPlayer(song("song.mp3", 0), false);
        assertTrue(replaced.play());
        // Playing again on the same AudioPlayer replaces its player, and the first player must
        // have been released, ending in END.
        assertTrue(replaced.play());
        assertEquals("the replaced player is released", ShadowMediaPlayer.State.END, created.get(0).getState());

        // as a broken file does, every player fails while it prepares
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            created.add(shadow);
            // Only the first nine players get an error posted on the main looper.
            if (created.size() < 10) {
                new Handler(Looper.getMainLooper()).post(() -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
            }
        });
        assertTrue(app.capture.startPlayMusic(song("broken.mp3", -1), false));
        app.idle(300);
        // created already holds the two players from above. A size of 3 therefore means the broken
        // song's one player failed and none was made to retry, and message 40 came once.
        assertEquals("no player after the failed one", 3, created.size());
        assertEquals(1, app.received(40).size());
    }

    @Test
    public void releasedHandlerAndCaptureGoQuiet() throws Exception {
        // With the handler released, a full preview must send the harness nothing.
        app.capture.releaseMessageHandler();
        app.preview(lsMediaCapture.VideoQuality.MEDIUM);
        app.idle(300);
        assertTrue(app.messages.isEmpty());
        // After uninit the capture is unusable: camera width 0, initLiveStream refuses, and the
        // inner implementation is null.
        app.capture.uninitLsMediaCapture(true);
        assertEquals(0, app.capture.getCameraWidth());
        assertFalse(app.capture.initLiveStream(AppHarness.para(lsMediaCapture.StreamType.AUDIO, lsMediaCapture.FormatType.RTMP), "rtmp://127.0.0.1/live/x"));
        assertNull(ReflectionHelpers.getField(app.capture, "mMediaCaptureImpl"));
    }
}
