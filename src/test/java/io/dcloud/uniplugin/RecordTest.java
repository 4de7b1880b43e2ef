/*
 * Records clips through a fresh Host whose surface is turned on before each test, then checks the
 * files, the encoder formats and the finish events. It also tests MediaMuxerThread.toEncoderFrame
 * on its own, using a 4x2 NV21 frame small enough to trace by hand. record() is the common path:
 * start, read the path while recording, feed frames, stop, and expect the success event.
 */
package io.dcloud.uniplugin;

import android.graphics.Color;
import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import device.Device;
import host.Host;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Recording video with the overlay and the microphone's sound, and the frame conversion's rules. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        host.surface(true);
    }

    private File record(int frames) {
        host.camera.startRecord();
        String path = host.camera.getFullPath(2);
        host.frames(frames);
        host.camera.stopRecord();
        // Any outcome but a successful save fails the caller here, before its file is used.
        assertEquals("onRecordSuccess {code=200, message=录制视频保存成功！}", host.lastEvent());
        return new File(path);
    }

    @Test
    public void recordingWritesAFileThatGrowsWithItsFrames() {
        host.camera.setTagWaterMark(List.of(Map.of("text", "Tag A")));
        File short_ = record(3);
        File long_ = record(30);
        // Two recordings in a row give two different paths, so a second start never overwrites the
        // first file.
        assertNotEquals(short_, long_);
        assertTrue(short_.length() > 0);
        // Thirty frames must give more than three times the bytes of three frames, because
        // Device's Deflater encoders make the size follow the content.
        assertTrue(long_.length() > short_.length() * 3);
        // watermarks removed while recording leave the frames that follow
        host.camera.startRecord();
        host.frames(1);
        host.camera.setTagWaterMark(null);
        host.frames(1);
        assertNull(host.camera.lastWaterMark);
        host.camera.stopRecord();
    }

    @Test
    public void propsConfigureTheEncoder() {
        host.camera.frameRate(15);
        host.camera.bitRate(3);
        host.camera.sizeLevel(2);
        host.camera.isSave2Album(true);
        File file = record(2);
        MediaFormat video = Device.configured("video/avc");
        // sizeLevel(2) gives a portrait video, 480 wide by 852 tall.
        assertEquals(480, video.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(852, video.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(15, video.getInteger(MediaFormat.KEY_FRAME_RATE));
        // bitRate counts megabits per second, so 3 reaches the encoder as 3_000_000.
        assertEquals(3_000_000, video.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(44100, Device.configured("audio/mp4a-latm").getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // isSave2Album(true) puts the file under DCIM/Camera and passes it to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        assertTrue(file.getPath().contains("DCIM/Camera"));
    }

    @Test
    public void closingTheSurfaceOrThePageFinishesTheFile() {
        host.camera.startRecord();
        File first = new File(host.camera.getFullPath(2));
        host.frames(5);
        // Closing the surface mid-recording saves the file with the same success event.
        host.surface(false);
        assertEquals("onRecordSuccess {code=200, message=录制视频保存成功！}", host.lastEvent());
        host.surface(true);
        host.camera.startRecord();
        File second = new File(host.camera.getFullPath(2));
        host.frames(5);
        host.camera.onActivityDestroy();
        // The success event is second to last, because one more event follows it on destroy.
        assertTrue(host.events.get(host.events.size() - 2).startsWith("onRecordSuccess"));
        assertTrue(first.length() > 0 && second.length() > 0);
    }

    // A 4x2 NV21 frame: Y is 0..7 row by row, then one row of V, U pairs (10, 20) and (30, 40).
    private static final byte[] FRAME = {0, 1, 2, 3, 4, 5, 6, 7, 10, 20, 30, 40};

    @Test
    public void framesAreTurnedClockwiseMirroredForTheFrontAndScaled() {
        // The output here is 2 wide and 4 tall. Output row r is input column r read bottom up:
        // column 0 holds 0 over 4, so the row is 4, 0.
        byte[] upright = MediaMuxerThread.toEncoderFrame(FRAME, 4, 2, 2, 4, false, null);
        // Y: the left column, bottom up, becomes the top row; then U, V (NV12) per 2x2 block.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 20, 10, 40, 30}, upright);
        byte[] mirrored = MediaMuxerThread.toEncoderFrame(FRAME, 4, 2, 2, 4, true, null);
        // Mirroring reads column 3 - r instead, so the rows run from 7, 3 down to 4, 0 and the
        // chroma blocks swap places.
        assertArrayEquals(new byte[]{7, 3, 6, 2, 5, 1, 4, 0, 40, 30, 20, 10}, mirrored);
        byte[] half = MediaMuxerThread.toEncoderFrame(FRAME, 4, 2, 2, 2, false, null);
        // A 2 by 2 output keeps rows 0 and 2 of the full-size result, so samples are picked, not
        // averaged.
        assertArrayEquals(new byte[]{4, 0, 6, 2, 20, 10}, half);
    }

    @Test
    public void watermarkPixelsAreBlendedByTheirAlpha() {
        // One ARGB colour per output pixel, indexed like the output Y plane; 0 is fully
        // transparent.
        int[] waterMark = new int[8];
        waterMark[0] = Color.WHITE;
        waterMark[1] = 0x80000000; // half-transparent black
        byte[] out = MediaMuxerThread.toEncoderFrame(FRAME, 4, 2, 2, 4, false, waterMark);
        assertEquals(235, out[0] & 0xff);
        // Alpha 128 weighs black's Y of 16 against the frame's Y of 0 at this pixel, which gets
        // weight 127: 2048 / 255 = 8.
        assertEquals((16 * 128 + 0 * 127) / 255, out[1]);
        assertEquals(128, out[8] & 0xff); // white has neutral U and V
        assertEquals(128, out[9] & 0xff);
        assertEquals(5, out[2]); // transparent: the frame as it is
    }
}
