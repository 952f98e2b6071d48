/*
 * Runs one muxer session against a real file in a JUnit temporary folder: init, video format,
 * track, samples, then unInit. It then reads the whole file back to see which payloads were
 * written. The samples are plain ASCII marker strings, so the test can find them in the file if
 * their bytes are stored unchanged.
 */
package com.netease.LSMediaCapture.muxer;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaMuxerCoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void samplesBetweenInitAndUnInitLandInTheFile() throws Exception {
        File mp4 = new File(folder.getRoot(), "out.mp4");
        MediaMuxerCore muxer = new MediaMuxerCore();
        muxer.init(mp4.getPath(), 1);
        muxer.initVideo(64, 48, 15);
        // Written after initVideo but before addVideoTrack, so the test expects this sample to be
        // discarded.
        muxer.writeVideo("dropped before the track".getBytes(), 0, true);
        // Two five-byte arrays are passed as the track's parameters; samples written after this
        // call are expected to be kept.
        muxer.addVideoTrack(new byte[]{0, 0, 0, 1, 0x67}, new byte[]{0, 0, 0, 1, 0x68});
        muxer.writeVideo("first sample".getBytes(), 0, true);
        muxer.writeVideo("second sample".getBytes(), 66000, false);
        muxer.unInit();
        // A write after unInit must leave the finished file untouched, and the last assertion
        // checks that its bytes are absent.
        muxer.writeVideo("after unInit".getBytes(), 132000, false);

        // ISO-8859-1 maps each byte to one char, so any container bytes decode without loss and
        // the ASCII markers stay searchable.
        String content = new String(Files.readAllBytes(mp4.toPath()), "ISO-8859-1");
        assertTrue(content.contains("first sample"));
        assertTrue(content.contains("second sample"));
        assertTrue(!content.contains("dropped") && !content.contains("after unInit"));
    }
}
