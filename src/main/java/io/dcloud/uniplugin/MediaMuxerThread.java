/*
 * Records on three threads: the camera's thread queues copied frames, this thread converts and
 * encodes them, and an audio thread reads the microphone and encodes that. Each encoder's output
 * passes through its Track, which adds its track to the single MediaMuxer on the first format
 * change, and samples wait in pending until both tracks exist and the muxer has started. camera
 * must be set before startMuxer; stopMuxer tells both threads to finish, waits for them, then
 * closes the encoders and the file. current holds the recording that frames and stopMuxer go to.
 */
package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records one video: the NV21 preview frames, turned upright with the watermark drawn in, are
 * encoded to H.264 and the microphone's sound to AAC, both into the MP4 at camera.getFullPath(2).
 * The component's props set the encoder: frameRate (frames a second), bitRate (megabits a second)
 * and sizeLevel (1, 2 or 3: a third, two thirds or all of the preview's size).
 */
public class MediaMuxerThread extends Thread {

    private static final String VIDEO_MIME = "video/avc";
    private static final String AUDIO_MIME = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    /**
     * How long feed waits for a free input buffer, in microseconds (10 ms), before draining and
     * trying again.
     */
    private static final long TIMEOUT_US = 10_000;

    /** The component that records: its video path and props. Set before startMuxer. */
    static EvbeVelCamera camera;
    /**
     * Null when no recording is running, and after stopMuxer or a failed start.
     */
    private static MediaMuxerThread current;

    /**
     * Holds at most 30 frames; when full, offer drops the new frame instead of blocking the
     * camera.
     */
    private final BlockingQueue<Object[]> frames = new LinkedBlockingQueue<>(30);
    private final MediaMuxer muxer;
    private final Track video;
    private final Track audio;
    private final Thread audioThread;
    private final int outWidth;
    private final int outHeight;
    private final boolean mirror;
    /**
     * Video timestamps are microseconds since this moment.
     */
    private final long startNs = System.nanoTime();
    /**
     * Volatile because stopMuxer writes it from the caller's thread while both worker threads read
     * it.
     */
    private volatile boolean stopping;
    /**
     * The watermark bitmap last scaled and, below, its scaled pixels; both are used only on this
     * thread.
     */
    private Bitmap scaledFrom;
    private int[] waterMarkPixels;
    // samples held until both tracks are added and the muxer has started
    private final List<Object[]> pending = new ArrayList<>();
    /**
     * Counts addTrack calls; the muxer starts at the second.
     */
    private int tracksAdded;
    private boolean muxerStarted;

    private MediaMuxerThread(String path) throws IOException {
        super("MediaMuxerThread");
        // sizeLevel is clamped to 1..3, width and height swap because frames are turned upright,
        // and each side is rounded down to even: a 1920x1080 preview at level 2 gives 1080*2/3 =
        // 720 by 1920*2/3 = 1280, at level 1 360 by 640.
        int level = Math.max(1, Math.min(3, camera.sizeLevel));
        outWidth = App.previewHeight * level / 3 / 2 * 2;
        outHeight = App.previewWidth * level / 3 / 2 * 2;
        // Frames from camera type 1, the front one, are mirrored.
        mirror = camera.cameraType == 1;
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, outWidth, outHeight);
        // Semi-planar YUV 4:2:0, the layout toEncoderFrame writes.
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // bitRate is in megabits, e.g. 4 gives 4,000,000 bits a second.
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, camera.bitRate * 1_000_000);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, camera.frameRate);
        // A key frame every second.
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        video = new Track(VIDEO_MIME, videoFormat);

        // Mono AAC at 44.1 kHz and 64 kbit/s.
        MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME, SAMPLE_RATE, 1);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64_000);
        audio = new Track(AUDIO_MIME, audioFormat);
        // Made here; startMuxer starts it after this thread.
        audioThread = new Thread(this::recordAudio, "MediaMuxerThread-audio");
        UniLogUtils.e("录像参数：" + outWidth + "x" + outHeight + " " + camera.frameRate + "fps " + camera.bitRate + "Mbps -> " + path);
    }

    public static synchronized void startMuxer() {
        try {
            // The path comes from the component, so it is the one getFullPath(2) fixed until
            // reset.
            current = new MediaMuxerThread(camera.getFullPath(2));
            current.start();
            current.audioThread.start();
        } catch (IOException e) {
            UniLogUtils.e("录像启动失败：" + e);
            // If the muxer or an encoder cannot be made, current stays null and addVideoFrameData
            // and stopMuxer do nothing.
            current = null;
        }
    }

    /** Takes a copy of the frame, since the camera fills the same buffer again. */
    public static void addVideoFrameData(byte[] nv21, Bitmap waterMark) {
        // Read once, so a concurrent stopMuxer setting current to null cannot change it between
        // the check and the offer.
        MediaMuxerThread thread = current;
        if (thread != null && !thread.stopping) {
            // Each entry holds the frame copy, the watermark bitmap as passed, and the timestamp
            // in microseconds.
            thread.frames.offer(new Object[]{nv21.clone(), waterMark, (System.nanoTime() - thread.startNs) / 1000});
        }
    }

    /** Returns once every queued frame and the sound are written and the file is complete. */
    public static synchronized void stopMuxer() {
        MediaMuxerThread thread = current;
        // Cleared first, so frames arriving during the stop are no longer queued.
        current = null;
        if (thread == null) {
            return;
        }
        // This thread first empties its queue; the audio thread stops at its next read.
        thread.stopping = true;
        try {
            // Both threads must end before the encoders are released and the muxer stopped, since
            // they still feed and drain them.
            thread.join();
            thread.audioThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread.video.codec.release();
        thread.audio.codec.release();
        // stop is called only if the muxer started, that is, once both encoders reported a format.
        if (thread.muxerStarted) {
            thread.muxer.stop();
        }
        thread.muxer.release();
    }

    @Override
    public void run() {
        try {
            // Runs until stop is asked and the queue is empty, so frames queued before the stop
            // are all encoded; the 20 ms poll lets the loop see stopping even when no frames come.
            while (!stopping || !frames.isEmpty()) {
                Object[] frame = frames.poll(20, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    byte[] data = toEncoderFrame((byte[]) frame[0], App.previewWidth, App.previewHeight,
                            outWidth, outHeight, mirror, waterMarkPixels((Bitmap) frame[1]));
                    video.feed(data, data.length, (long) frame[2], false);
                }
                // Drained every turn, frame or not, so encoded output keeps reaching the muxer.
                video.drain();
            }
            // An empty buffer with the end flag closes the video stream; drainToEnd then waits for
            // the encoder's last sample.
            video.feed(new byte[0], 0, (System.nanoTime() - startNs) / 1000, true);
            video.drainToEnd();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void recordAudio() {
        // At least 4096 bytes, or the platform's minimum if larger.
        int size = Math.max(4096, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        // A full read is 2048 bytes, 1024 16-bit mono samples.
        byte[] pcm = new byte[2048];
        long samples = 0;
        record.startRecording();
        try {
            while (!stopping) {
                int read = record.read(pcm, 0, pcm.length);
                if (read > 0) {
                    // The timestamp counts samples, not the clock: after 44,100 samples the next
                    // buffer is at 1,000,000 µs, and each full read adds 1024 samples, about
                    // 23,219 µs.
                    audio.feed(pcm, read, samples * 1_000_000 / SAMPLE_RATE, false);
                    samples += read / 2;
                }
                audio.drain();
            }
        } finally {
            // The recorder is stopped and released even if encoding throws.
            record.stop();
            record.release();
        }
        // The end marker's time follows the last sample.
        audio.feed(new byte[0], 0, samples * 1_000_000 / SAMPLE_RATE, true);
        audio.drainToEnd();
    }

    /** The watermark's pixels at the video's size, made again only when the page changed it. */
    private int[] waterMarkPixels(Bitmap waterMark) {
        if (waterMark == null || waterMark.isRecycled()) {
            return null;
        }
        // Rescaled only when a different Bitmap object arrives; the same object reuses the cached
        // pixels.
        if (waterMark != scaledFrom) {
            Bitmap scaled = Bitmap.createScaledBitmap(waterMark, outWidth, outHeight, true);
            waterMarkPixels = new int[outWidth * outHeight];
            scaled.getPixels(waterMarkPixels, 0, outWidth, 0, 0, outWidth, outHeight);
            scaledFrom = waterMark;
        }
        return waterMarkPixels;
    }

    /**
     * Turns an NV21 frame of width x height (the camera's landscape sides) upright, 90 degrees
     * clockwise as the photos are, mirrored top to bottom for the front camera as its photos are,
     * scales it to outWidth x outHeight and draws the watermark's ARGB pixels (of that size, or
     * null) over it. The result is NV12 (a Y plane, then U and V interleaved), the encoder's format.
     */
    static byte[] toEncoderFrame(byte[] nv21, int width, int height, int outWidth, int outHeight,
                                 boolean mirror, int[] waterMark) {
        // Y takes outWidth*outHeight bytes and the interleaved chroma half that, e.g. 720x1280
        // gives 921,600 + 460,800 bytes.
        byte[] out = new byte[outWidth * outHeight * 3 / 2];
        int chroma = width * height;
        int outChroma = outWidth * outHeight;
        for (int oy = 0; oy < outHeight; oy++) {
            // Output row oy reads source column v, and output column ox reads source row
            // height-1-ox*height/outWidth, turning the frame clockwise so the output's top-left
            // comes from the source's bottom-left; mirroring reads column width-1-v, which flips
            // the output top to bottom.
            int v = oy * width / outHeight;
            int x = mirror ? width - 1 - v : v;
            for (int ox = 0; ox < outWidth; ox++) {
                // E.g. a 640x480 source scaled to 480x640: ox 0 reads row 479 and ox 479 reads row
                // 0, while oy 0 reads column 0.
                int y = height - 1 - ox * height / outWidth;
                int luma = nv21[y * width + x] & 0xff;
                // One chroma pair per 2x2 output block, written at the block's top-left pixel.
                boolean chromaSample = (ox & 1) == 0 && (oy & 1) == 0;
                // NV21 stores V before U for each 2x2 source block, hence cv at c and cu at c+1;
                // (x/2)*2 lands on the even byte of the pair.
                int c = chroma + (y / 2) * width + (x / 2) * 2;
                int cv = nv21[c] & 0xff;
                int cu = nv21[c + 1] & 0xff;
                // Watermark pixels are ARGB; fully transparent ones (alpha 0) leave the frame
                // untouched.
                int argb = waterMark == null ? 0 : waterMark[oy * outWidth + ox];
                int a = argb >>> 24;
                if (a > 0) {
                    int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
                    // The watermark colour becomes Y, U and V by the usual BT.601 integer
                    // formulas, and each is mixed with the frame's value by alpha.
                    luma = blend(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16, luma, a);
                    cu = blend(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128, cu, a);
                    cv = blend(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128, cv, a);
                }
                out[oy * outWidth + ox] = (byte) luma;
                if (chromaSample) {
                    // NV12 puts U then V for the block at even column ox of chroma row oy/2.
                    int o = outChroma + (oy / 2) * outWidth + ox;
                    out[o] = (byte) cu;
                    out[o + 1] = (byte) cv;
                }
            }
        }
        return out;
    }

    private static int blend(int over, int under, int alpha) {
        // Linear mix by alpha out of 255: over 200, under 100, alpha 128 gives (25,600 +
        // 12,700)/255 = 150.
        return (over * alpha + under * (255 - alpha)) / 255;
    }

    /** Writes a sample, holding it until both tracks are known and the muxer has started. */
    private synchronized void write(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Copied into its own buffer starting at offset 0, because the codec's output buffer is
        // released straight after.
        ByteBuffer copy = ByteBuffer.allocate(info.size);
        data.position(info.offset);
        data.limit(info.offset + info.size);
        copy.put(data).flip();
        MediaCodec.BufferInfo held = new MediaCodec.BufferInfo();
        held.set(0, info.size, info.presentationTimeUs, info.flags);
        // Synchronized with addTrack, as the video and audio threads both write; a sample arriving
        // before the muxer starts is held.
        if (!muxerStarted) {
            pending.add(new Object[]{track, copy, held});
            return;
        }
        muxer.writeSampleData(track, copy, held);
    }

    private synchronized int addTrack(MediaFormat format) {
        // MediaMuxer needs every track added before start, so the second track starts it and the
        // held samples are written in arrival order.
        int track = muxer.addTrack(format);
        if (++tracksAdded == 2) {
            muxer.start();
            muxerStarted = true;
            for (Object[] sample : pending) {
                muxer.writeSampleData((int) sample[0], (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
            }
            pending.clear();
        }
        return track;
    }

    /** One encoder and its track in the file. */
    private class Track {
        final MediaCodec codec;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        /**
         * -1 until the encoder reports its output format.
         */
        private int track = -1;
        private boolean ended;

        Track(String mime, MediaFormat format) throws IOException {
            codec = MediaCodec.createEncoderByType(mime);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        }

        void feed(byte[] data, int length, long presentationTimeUs, boolean end) {
            int index;
            // While no input buffer frees up within TIMEOUT_US, output is drained so the encoder
            // can make room.
            while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                drain();
            }
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffer.clear();
            buffer.put(data, 0, length);
            // The end flag marks the last input; nothing is fed after it.
            codec.queueInputBuffer(index, 0, length, presentationTimeUs, end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        }

        /** Writes what the encoder has ready; true once it has given its last sample. */
        boolean drain() {
            int index;
            // Timeout 0 takes only output already ready; stops at INFO_TRY_AGAIN_LATER or after
            // the end sample, and other negative codes are passed over.
            while (!ended && (index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = addTrack(codec.getOutputFormat());
                } else if (index >= 0) {
                    // Codec-config and empty buffers are not written as samples.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        write(track, codec.getOutputBuffer(index), info);
                    }
                    ended = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(index, false);
                }
            }
            return ended;
        }

        void drainToEnd() {
            // Retries up to 500 times, 2 ms apart (at least about a second), until drain reports
            // the end sample; past that it returns without it.
            for (int tries = 0; !drain() && tries < 500; tries++) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
