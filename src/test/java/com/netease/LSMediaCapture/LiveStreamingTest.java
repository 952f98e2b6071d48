/*
 * Runs lsMediaCapture end to end through a fresh AppHarness and the local RTMP server. Each stream
 * is started, kept running by idling the main looper, stopped, and then checked by probing the
 * recorded FLV or MP4 file, by the statistics messages (35) and by the requests the services
 * received. setUp builds the harness and tearDown releases it, so each test gets its own capture.
 * Stream names carry System.nanoTime so that every recording gets a file of its own.
 */
package com.netease.LSMediaCapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Services;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamingTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        app.release();
    }

    @Test
    public void avStreamIsPushedReportedAndClosed() throws Exception {
        // A unique name keeps this run's recording and close request apart from those of earlier
        // runs.
        String name = "av" + System.nanoTime();
        String url = "rtmp://127.0.0.1/live/" + name;
        app.preview(lsMediaCapture.VideoQuality.HIGH);
        // Waits for the first message 23 after the preview starts, before the stream is
        // initialised.
        app.await(23, 1, 3000);
        assertTrue(app.capture.initLiveStream(AppHarness.para(lsMediaCapture.StreamType.AV, lsMediaCapture.FormatType.RTMP), url));
        // Both counts are taken before the start, so the comparisons afterwards count only
        // requests from this stream.
        int heartbeats = app.services.received("/heartbeat").size();
        int closes = app.services.received("/closechannel").size();
        app.capture.startLiveStreaming();
        app.await(24, 1, 8000);
        Statistics stats;
        // Early statistics can report a video encode frame rate of 0, so each pass waits for the
        // next 35 until video encoding shows.
        do {
            stats = (Statistics) app.await(35, 5000);
        } while (stats.videoEncodeFrameRate == 0);
        assertTrue(stats.videoEncodeBitRate > 0 && stats.audioEncodeBitRate > 0 && stats.totalRealSendBitRate > 0);
        app.await(33, 1, 5000); // the first heartbeat goes out as the stream starts
        assertTrue(app.services.received("/heartbeat").size() > heartbeats);
        app.idle(2000);
        app.stop();
        assertEquals(closes + 1, app.services.received("/closechannel").size());
        Services.Request close = app.services.received("/closechannel").get(closes);
        assertTrue(close.query, close.query.contains(name));
        // HIGH gives 640 by 480 H.264 here; the audio line is aac with empty size fields, and the
        // replace removes them.
        assertEquals("h264,640,480\naac", AppHarness.probe(app.recorded(name)).replace(",,", ""));
    }

    private static String newStream(String prefix) {
        return "rtmp://127.0.0.1/live/" + prefix + System.nanoTime();
    }

    private static String nameOf(String url) {
        // The stream name is everything after the last slash of the URL, which is the name the
        // server records under.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    @Test
    public void audioOnlyAndVideoOnlyStreamsWithTheirTimestamps() throws Exception {
        String audio = newStream("audio");
        app.start(lsMediaCapture.StreamType.AUDIO, lsMediaCapture.FormatType.RTMP, audio);
        app.idle(1500);
        long sync = app.capture.currentSyncTimestamp();
        long sent = app.capture.currentStreamTimestamp();
        // After 1.5 s of streaming, the sync timestamp must be at least 1000, and the sent
        // timestamp must be positive and no more than 200 above it.
        assertTrue(sync + " " + sent, sync >= 1000 && sent > 0 && sent <= sync + 200);
        app.stop();
        assertEquals("aac", AppHarness.probe(app.recorded(nameOf(audio))));

        String video = newStream("video");
        app.preview(lsMediaCapture.VideoQuality.MEDIUM);
        app.start(lsMediaCapture.StreamType.VIDEO, lsMediaCapture.FormatType.RTMP, video);
        app.idle(1500);
        app.stop();
        // MEDIUM gives 480 by 360 here, and a video-only stream has no audio line.
        assertEquals("h264,480,360", AppHarness.probe(app.recorded(nameOf(video))));
        app.release();
        // After release, the sync timestamp reads 0.
        assertEquals(0, app.capture.currentSyncTimestamp());
    }

    @Test
    public void initFailsWithoutAServerOrAUrl() throws Exception {
        lsMediaCapture.LiveStreamingPara para = AppHarness.para(lsMediaCapture.StreamType.AUDIO, lsMediaCapture.FormatType.RTMP);
        // An empty URL and a port with no server both fail init, and message 0 is expected to
        // follow.
        assertFalse(app.capture.initLiveStream(para, ""));
        assertFalse(app.capture.initLiveStream(para, "rtmp://127.0.0.1:1936/live/nobody"));
        app.await(0, 1, 3000);
        app.capture.startLiveStreaming();
        app.await(3, 1, 3000); // start refused: init failed
    }

    @Test
    public void customDataGoesOutWithTheVideo() throws Exception {
        String url = newStream("custom");
        app.preview(lsMediaCapture.VideoQuality.MEDIUM);
        app.start(lsMediaCapture.StreamType.VIDEO, lsMediaCapture.FormatType.RTMP, url);
        lsMediaCapture.CustomData data = new lsMediaCapture.CustomData();
        data.setContent("hello custom data");
        // 0 means the data was accepted; data with no content set gets 1.
        assertEquals(0, app.capture.sendCustomData(data));
        assertEquals(1, app.capture.sendCustomData(new lsMediaCapture.CustomData()));
        for (int i = 0; i < 4; i++) {
            lsMediaCapture.CustomData more = new lsMediaCapture.CustomData();
            more.setContent("more " + i);
            // Each of these asks for two sends, 50 apart.
            more.setInterval(50);
            more.setTotalNum(2);
            assertEquals(0, app.capture.sendCustomData(more));
        }
        assertEquals("five are queued", 2, app.capture.sendCustomData(data));
        app.idle(1500);
        app.stop();
        // ISO-8859-1 maps every byte to one char, so the binary FLV can be searched as text
        // without decoding errors.
        String flv = new String(Files.readAllBytes(app.recorded(nameOf(url)).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(flv.contains("\"c\":\"aGVsbG8gY3VzdG9tIGRhdGE=\""));
    }

    @Test
    public void customSourcesAreEncodedAndPushed() throws Exception {
        String url = newStream("source");
        app.capture.setSourceType(lsMediaCapture.SourceType.CustomAV);
        assertTrue(app.capture.initLiveStream(AppHarness.para(lsMediaCapture.StreamType.AV, lsMediaCapture.FormatType.RTMP), url));
        app.capture.startLiveStreaming();
        // One 368 by 240 frame in a 4:2:0 layout: a luma plane of 368 * 240 = 88,320 bytes
        // followed by half as much chroma, 132,480 bytes in all.
        byte[] frame = new byte[368 * 240 * 3 / 2];
        byte[] pcm = new byte[4096];
        for (int i = 0; i < 40; i++) {
            // Only the luma plane changes, by 4 per frame, so successive frames differ.
            Arrays.fill(frame, 0, 368 * 240, (byte) (i * 4));
            app.capture.sendCustomYUVData(frame, 368, 240, 300000, 20);
            // One 4096-byte PCM block every other frame gives 20 blocks over the 40 frames.
            if (i % 2 == 0) {
                app.capture.sendCustomPCMData(pcm);
            }
            app.idle(50);
        }
        // The start here was not awaited, so message 24 is checked only after the frames have been
        // sent.
        app.await(24, 1, 1000);
        app.stop();
        assertEquals("h264,368,240\naac", AppHarness.probe(app.recorded(nameOf(url))).replace(",,", ""));
    }

    @Test
    public void recordsMp4BesideTheStream() throws Exception {
        File auto = new File(app.context.getCacheDir(), "auto.mp4");
        File later = new File(app.context.getCacheDir(), "later.mp4");
        app.preview(lsMediaCapture.VideoQuality.MEDIUM);
        lsMediaCapture.LiveStreamingPara para = AppHarness.para(lsMediaCapture.StreamType.AV, lsMediaCapture.FormatType.RTMP_AND_MP4);
        // setRecordPath names the MP4 file that is written while an RTMP_AND_MP4 stream runs.
        para.setRecordPath(auto.getPath());
        app.start(para, newStream("mp4"));
        app.idle(1500);
        app.stop();
        // A file above 20000 bytes after 1.5 s of streaming counts as recorded media.
        assertTrue("auto record: " + auto.length(), auto.length() > 20000);

        File only = new File(app.context.getCacheDir(), "only.mp4");
        para = AppHarness.para(lsMediaCapture.StreamType.AV, lsMediaCapture.FormatType.MP4);
        para.setRecordPath(only.getPath());
        String url = newStream("mp4");
        app.start(para, url);
        app.idle(1500);
        app.stop();
        assertTrue("MP4 alone: " + only.length(), only.length() > 20000);
        // Checked right after stop without recorded's wait, since this file is expected never to
        // appear.
        assertFalse("nothing pushed", new File(app.records, nameOf(url) + ".flv").exists());

        app.start(lsMediaCapture.StreamType.AV, lsMediaCapture.FormatType.RTMP, newStream("mp4"));
        // startRecord begins an MP4 file on a stream that was started as RTMP only.
        app.capture.startRecord(later.getPath());
        app.idle(1500);
        app.capture.stopRecord();
        // The size is taken at stopRecord and compared 500 ms later; any growth would mean writing
        // went on after the stop.
        long recorded = later.length();
        assertTrue("startRecord: " + recorded, recorded > 20000);
        app.idle(500);
        assertEquals("nothing after stopRecord", recorded, later.length());
        app.stop();
    }

    private static boolean silent(byte[] pcm) {
        for (byte b : pcm) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void pausedAndBackgroundStreams() throws Exception {
        // A one-slot array, so that the anonymous callback can replace the last PCM block held by
        // a final local.
        final byte[][] lastPcm = new byte[1][];
        app.preview(lsMediaCapture.VideoQuality.MEDIUM);
        app.start(lsMediaCapture.StreamType.AV, lsMediaCapture.FormatType.RTMP, newStream("pause"));
        app.capture.setAudioRawDataCB(new lsAudioCaptureCallback() {
            @Override
            public void onAudioCapture(byte[] data, int size) {
                // The copy keeps only size bytes, so silent checks exactly what was delivered.
                lastPcm[0] = Arrays.copyOf(data, size);
            }
        });
        app.capture.pauseVideoLiveStream();
        app.capture.pauseAudioLiveStream();
        app.idle(1500);
        // 1.5 s of idling lets the pause take effect before the next statistics, which must show
        // no video frames encoded.
        assertEquals(0, ((Statistics) app.await(35, 2000)).videoEncodeFrameRate);
        assertTrue("paused audio is silent", silent(lastPcm[0]));
        app.capture.resumeVideoLiveStream();
        app.capture.resumeAudioLiveStream();
        app.idle(1500);
        assertTrue(((Statistics) app.await(35, 2000)).videoEncodeFrameRate > 10);
        assertFalse(silent(lastPcm[0]));

        app.capture.backgroundAudioEncode();
        app.capture.backgroundVideoEncode();
        // Preview draws are counted to tell whether the camera still delivers frames.
        int draws = app.view.getDrawCount();
        app.idle(1500);
        assertEquals("the camera is off", draws, app.view.getDrawCount());
        assertTrue("the last frame goes on", ((Statistics) app.await(35, 2000)).videoEncodeFrameRate > 10);
        assertTrue(silent(lastPcm[0]));
        app.capture.resumeAudioEncode();
        app.capture.resumeVideoEncode();
        app.idle(1000);
        assertTrue(app.view.getDrawCount() > draws);
        assertFalse(silent(lastPcm[0]));
        app.stop();
    }

    @Test
    public void theMinuteUploadCarriesTheCustomStatistics() throws Exception {
        app.preview(lsMediaCapture.VideoQuality.MEDIUM);
        assertTrue(app.capture.initLiveStream(AppHarness.para(lsMediaCapture.StreamType.AV, lsMediaCapture.FormatType.RTMP), newStream("stats")));
        int uploads = app.services.received("/stats").size();
        app.capture.updateCustomStatistics(new JSONObject().put("room", "r1"));
        app.capture.startLiveStreaming();
        app.await(24, 1, 8000);
        app.await(35, 3000);
        // Moves the private sample counter ahead so that the upload falls due after the next two
        // statistics messages (35), not a minute in.
        LiveStreamCapture impl = ReflectionHelpers.getField(app.capture, "mMediaCaptureImpl");
        ReflectionHelpers.setField(impl, "historyIndex", 58); // a minute's samples, less two
        app.await(35, 3000);
        app.await(35, 3000);
        app.await(31, 1, 5000); // the upload went out
        JSONObject upload = null;
        // Among this run's /stats requests, the last one whose body holds real_v_fps is taken as
        // the minute upload.
        for (Services.Request r : app.services.received("/stats").subList(uploads, app.services.received("/stats").size())) {
            if (r.body.contains("real_v_fps")) {
                upload = new JSONObject(r.body);
            }
        }
        // The custom object set before the start comes back inside the upload.
        assertEquals("r1", upload.getJSONObject("custom").getString("room"));
        // real_v_fps holds one comma-separated value per sample, 60 for the minute.
        assertEquals(60, upload.getString("real_v_fps").split(",").length);
        app.stop();
    }
}
