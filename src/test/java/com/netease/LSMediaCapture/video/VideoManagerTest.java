/*
 * Runs a VideoManager with a view, an owner listener and a frame listener, fed by the camera
 * capturer. It checks the I420 frames handed to the frame listener: their size and count per
 * interval, the change after setCaptureConfig, the filter path, mirroring after a camera switch,
 * and static, dynamic and graffiti marks at given places. Frames and events arrive on other
 * threads, so both lists are guarded by their own locks. Tests sleep before measuring so capture
 * can settle, and tearDown stops the background thread and the capture after every test.
 */
package com.netease.LSMediaCapture.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.netease.LSMediaCapture.CustomDataFlusher;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.render.NeteaseView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private VideoManager manager;
    /**
     * Filled on capture and callback threads and read on the test thread; every access holds the
     * list's own lock.
     */
    private final List<byte[]> frames = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    /** A VideoManager with a view, an owner and a frame listener, as LiveStreamCapture sets it up. */
    private VideoManager start(boolean filter, boolean front, int width, int height, int fps) {
        manager = new VideoManager(context, filter, front);
        manager.view = new NeteaseView(context);
        manager.listener = new CustomDataFlusher() {
            @Override public void onCameraStarted() { record("started"); }
            @Override public void onCameraError() { record("error"); }
            @Override public void onCameraSwitched(boolean toFront) { record("switched " + toFront); }
            @Override public void onSnapshot(Bitmap bitmap) { }
            @Override public void onFrameProcessed() { }
            @Override public void flushCustomData() { }
        };
        manager.frameListener = new FrameListener() {
            @Override
            public int onFrame(byte[] buffer, int w, int h) {
                // Every frame must be width*height*3/2 bytes: a full-size luma plane plus two
                // quarter-size chroma planes. For example, 640x480 gives 460800.
                assertEquals(w * h * 3 / 2, buffer.length);
                synchronized (frames) {
                    // Stores a copy, so later changes to the passed buffer cannot alter what the
                    // test compares.
                    frames.add(buffer.clone());
                }
                return 0;
            }
        };
        manager.startCapture(width, height, fps);
        return manager;
    }

    private void record(String event) {
        synchronized (events) {
            events.add(event);
        }
    }

    /** The frames the listener got over the next millis. */
    private List<byte[]> collect(long millis) throws InterruptedException {
        synchronized (frames) {
            // Clearing first means only frames that arrive during this sleep are counted.
            frames.clear();
        }
        Thread.sleep(millis);
        synchronized (frames) {
            // A copy is returned so frames arriving later do not change the caller's list.
            return new ArrayList<>(frames);
        }
    }

    @After
    public void tearDown() {
        if (manager != null) {
            // Runs even when a test fails midway, so no capture thread outlives its test.
            manager.stopBackgroundThread();
            manager.stopCapture();
        }
    }

    private static void assertFramesOf(List<byte[]> got, int width, int height, int min, int max) {
        // min and max bracket the expected count. The first and last frames must also differ, so a
        // frozen stream fails.
        assertTrue("got " + got.size(), got.size() >= min && got.size() <= max);
        for (byte[] f : got) {
            assertEquals(width * height * 3 / 2, f.length);
        }
        assertFalse("frames move", Arrays.equals(got.get(0), got.get(got.size() - 1)));
    }

    @Test
    public void previewDeliversFramesOfTheTargetSizeAtTheTargetRate() throws Exception {
        start(false, false, 640, 480, 20); // the camera runs at 24 fps, decimated to 20
        // Settling time before counting starts.
        Thread.sleep(300);
        // 20 fps for 2 s is 40 frames; the bracket 34 to 44 allows for timing jitter on the host.
        assertFramesOf(collect(2000), 640, 480, 34, 44);
        assertTrue(manager.getFrameRate() >= 20);
        assertEquals(640, manager.view.getFrameWidth());
        assertTrue(manager.view.getDrawCount() > 30);
        assertTrue(events.contains("started"));

        // At 10 fps, 2 s gives 20 frames, checked within 16 to 23 at the new 320x240 size.
        manager.setCaptureConfig(320, 240, 10);
        Thread.sleep(300);
        assertFramesOf(collect(2000), 320, 240, 16, 23);

        manager.stopCapture();
        // After stopCapture, a 300 ms window must stay empty.
        Thread.sleep(100);
        assertTrue(collect(300).isEmpty());
    }

    @Test
    public void filterPathDeliversFramesOfTheTargetSize() throws Exception {
        start(true, false, 480, 360, 15);
        Thread.sleep(300);
        // 15 fps for 2 s is 30 frames, bracketed by 25 to 33.
        assertFramesOf(collect(2000), 480, 360, 25, 33);
        assertEquals(480, manager.view.getFrameWidth());
    }

    @Test
    public void switchingToTheFrontCameraTurnsMirroringOn() throws Exception {
        start(false, false, 352, 288, 15);
        Thread.sleep(300);
        assertFalse(manager.mirrorFrames);
        // The assertions right after this call expect the switch event and mirrorFrames to be set
        // by the time switchCamera returns.
        manager.camera.switchCamera(new CameraSwitchListener(manager));
        assertTrue(events.contains("switched true"));
        assertTrue(manager.mirrorFrames);
        Thread.sleep(300);
        byte[] shown = manager.view.getLastFrame();
        byte[] sent = collect(200).get(0);
        assertFalse("the view shows the mirrored frame", Arrays.equals(shown, sent));
    }

    private static Bitmap solid(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Whether the size x size square at (left, top) of an I420 frame has luma y. */
    private static boolean lumaAt(byte[] frame, int width, int left, int top, int size, int y) {
        // Only the luma plane is read. It comes first, with one byte per pixel at
        // row*width+column, and & 0xFF reads each byte unsigned.
        for (int j = top; j < top + size; j++) {
            for (int i = left; i < left + size; i++) {
                if ((frame[j * width + i] & 0xFF) != y) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void marksShowInTheFramesAtTheirPlace() throws Exception {
        start(false, false, 352, 288, 15);
        Thread.sleep(300);
        // A 16x16 red square placed 8 pixels in from the top-left corner.
        manager.effect.addWaterMark(solid(Color.RED, 16), VideoEffect.Rect.leftTop, 8, 8);
        // Two 8x8 images, white and black, 4 pixels in from the bottom-right corner. Every frame
        // should show one of them.
        manager.effect.addDynamicWaterMark(new Bitmap[]{solid(Color.WHITE, 8), solid(Color.BLACK, 8)},
                VideoEffect.Rect.rightBottom, 4, 4, 15, 15, true);
        manager.effect.addGraffiti(solid(Color.BLUE, 10), 100, 50);
        Thread.sleep(200);
        List<byte[]> got = collect(500);
        int white = 0;
        int black = 0;
        for (byte[] f : got) {
            // 82 and 41 are the luma values expected for the pure red and blue squares; 235 and 16
            // below are those for white and black.
            assertTrue(lumaAt(f, 352, 8, 8, 16, 82)); // red
            assertTrue(lumaAt(f, 352, 100, 50, 10, 41)); // blue
            // 352-12 = 340 and 288-12 = 276, so the 8x8 square ends at 348 and 284, 4 pixels in
            // from the right and bottom edges, as given to addDynamicWaterMark.
            white += lumaAt(f, 352, 352 - 12, 288 - 12, 8, 235) ? 1 : 0;
            black += lumaAt(f, 352, 352 - 12, 288 - 12, 8, 16) ? 1 : 0;
        }
        // Every frame must show exactly one of the two images, and each image must appear at least
        // once.
        assertTrue("the dynamic mark alternates", white > 0 && black > 0 && white + black == got.size());
    }
}
