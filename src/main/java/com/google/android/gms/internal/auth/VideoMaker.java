/*
 * Renders a still picture, alone or over a looping background video, into an H.264 track, and
 * encodes a WAV file's PCM into an AAC track, then muxes both into an MP4. build reads the WAV
 * first, because its length fixes the frame count. encode then runs one MediaCodec per track to
 * the end of its stream, pulling input from a Feed lambda and keeping every output sample in
 * memory. Only after both tracks are finished does the muxer write them, interleaved by timestamp.
 * Background owns its own extractor and decoder, which build releases in its finally; a failure
 * returns false and leaves a message in lastError.
 */
package com.google.android.gms.internal.auth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds an MP4 from a picture and a WAV file: the picture fitted into a w×h frame (over the frames
 * of a background video, repeated, when one is given) as H.264 for as long as the audio lasts, and
 * the WAV's PCM as AAC.
 */
public final class VideoMaker {
    /** Why the last build failed; null after a success. */
    public static volatile String lastError;

    /**
     * Frame rate of the output, and the step of both the video timestamps and the background
     * decoder's input times: 1,000,000 / 30 gives 33,333 µs per frame.
     */
    private static final int FPS = 30;
    /**
     * Color format requested from the H.264 encoder, so toNv12 must produce exactly this layout;
     * it is also the layout assumed for background frames whose format doesn't report one.
     */
    private static final int NV12 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    /**
     * The planar layout that toBitmap reads separately; every other reported format is read as
     * semi-planar.
     */
    private static final int I420 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;

    /**
     * Draws the picture on black for as long as the WAV lasts.
     */
    public static boolean makeVideo(byte[] image, String wav, String out, int width, int height) {
        return build(image, null, wav, out, width, height);
    }

    /**
     * Like makeVideo, but under the picture each frame shows the next frame of the video at path
     * video, stretched to width×height and looped.
     */
    public static boolean makeVideoOverBackground(byte[] image, String video, String wav, String out, int width, int height) {
        return build(image, video, wav, out, width, height);
    }

    /** Fills the codec's input buffer with the next input and returns its time, or -1 at the end. */
    private interface Feed {
        /**
         * encode takes buffer.position() after this call as the number of bytes written, so fill
         * must advance the position by exactly what it put.
         */
        long fill(ByteBuffer buffer) throws IOException;
    }

    /** An encoder's output: its format and its samples. */
    private static final class Encoded {
        /**
         * Set from the codec's output format after the end of the stream; this format is how the
         * muxer gets the config data that encode leaves out of samples.
         */
        MediaFormat format;
        /**
         * Parallel lists: infos.get(i) describes samples.get(i), with offset 0 into that sample's
         * own copy.
         */
        final List<byte[]> samples = new ArrayList<>();
        final List<MediaCodec.BufferInfo> infos = new ArrayList<>();
    }

    /**
     * The WAV is read and measured before any frame is drawn, because its duration sets the frame
     * count; the video is encoded fully before the audio, so both tracks sit in memory until
     * muxing.
     */
    private static boolean build(byte[] image, String video, String wavPath, String out, int width, int height) {
        // Cleared first, so a message from an earlier failure doesn't outlive this call.
        lastError = null;
        // Declared outside the try so that the outer finally can release the decoder even when a
        // later step throws.
        Background background = null;
        try {
            // BitmapFactory returns null, rather than throwing, for bytes it can't decode, hence
            // the explicit check.
            Bitmap picture = BitmapFactory.decodeByteArray(image, 0, image.length);
            if (picture == null) {
                throw new IOException("the image can't be read");
            }
            ByteBuffer pcm;
            try (FileChannel channel = FileChannel.open(Paths.get(wavPath))) {
                // The whole WAV is memory-mapped and read little-endian, as RIFF requires; readWav
                // then moves position and limit onto the PCM bytes.
                pcm = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()).order(ByteOrder.LITTLE_ENDIAN);
            }
            int[] fmt = readWav(pcm);
            int rate = fmt[0];
            int channels = fmt[1];
            int bytesPerFrame = channels * 2;
            // Sample frames of 16-bit samples divided by the rate, in microseconds; dividing
            // before multiplying drops a trailing partial frame. Example: 88,200 bytes of stereo
            // at 44,100 Hz are 22,050 frames, which gives 500,000 µs.
            long durationUs = (long) pcm.remaining() / bytesPerFrame * 1_000_000L / rate;
            // Rounds up to whole video frames, never fewer than one: 500,000 µs × 30 + 999,999,
            // divided by 1,000,000, gives 15 frames, while 510,000 µs gives 16. An empty data
            // chunk still yields one frame.
            int frames = (int) Math.max(1, (durationUs * FPS + 999_999) / 1_000_000);

            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // The scale that fits the whole picture inside the frame while keeping its aspect
            // ratio: a 1000×500 picture in 640×480 gives min(0.64, 0.96) = 0.64, so it becomes
            // 640×320.
            float scale = Math.min((float) width / picture.getWidth(), (float) height / picture.getHeight());
            int fitW = Math.round(picture.getWidth() * scale);
            int fitH = Math.round(picture.getHeight() * scale);
            // Centers the fitted picture. In the example, top is (480 − 320) / 2 = 80 and bottom
            // is 400, and the bands left uncovered show black or the background.
            Rect fit = new Rect((width - fitW) / 2, (height - fitH) / 2, (width + fitW) / 2, (height + fitH) / 2);
            Rect whole = new Rect(0, 0, width, height);
            // Without a background every frame is identical, so it is converted to NV12 once and
            // reused for each frame.
            byte[] still = null;
            if (video == null) {
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(picture, null, fit, paint);
                still = toNv12(frame);
            } else {
                background = new Background(video);
            }

            MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, NV12);
            // width × height × 4 bit/s, with a floor of 64,000; 640×480 gives 1,228,800.
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(width * height * 4, 64000));
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
            // One key frame each second.
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            // The lambdas can capture only effectively final locals, hence these copies, and next
            // is a one-element array so that the lambda can advance the frame counter.
            final byte[] stillFrame = still;
            final Background back = background;
            final int[] next = {0};
            Encoded videoTrack = encode(videoFormat, buffer -> {
                // Ends the stream after exactly frames frames, so the video stops where the audio
                // duration, rounded up, ends.
                if (next[0] == frames) {
                    return -1;
                }
                if (stillFrame != null) {
                    buffer.put(stillFrame);
                } else {
                    // The background frame is stretched over the whole frame without keeping its
                    // aspect ratio, the picture is drawn on top, and the result is converted to
                    // NV12 anew for each frame.
                    canvas.drawBitmap(back.next(), null, whole, paint);
                    canvas.drawBitmap(picture, null, fit, paint);
                    buffer.put(toNv12(frame));
                }
                // Frame n is stamped n × 1,000,000 / 30 µs, so frame 3 gets 100,000 µs; the
                // counter advances after the stamp is computed.
                return next[0]++ * 1_000_000L / FPS;
            });

            // Uses the WAV's own rate and channel count, so the PCM goes to the encoder unchanged.
            MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            // The offset of the first PCM byte in the mapped file, so that audio timestamps count
            // from zero.
            final int start = pcm.position();
            Encoded audioTrack = encode(audioFormat, buffer -> {
                if (!pcm.hasRemaining()) {
                    return -1;
                }
                // Timestamp of the first sample frame in this chunk: 176,400 bytes into 16-bit
                // stereo at 44,100 Hz is 44,100 frames, which gives 1,000,000 µs.
                long timeUs = (long) (pcm.position() - start) / bytesPerFrame * 1_000_000L / rate;
                // Takes as much as the input buffer holds, rounded down to whole sample frames so
                // that no chunk splits a frame; for stereo, a 4,095-byte buffer takes 4,092 bytes.
                int size = Math.min(buffer.remaining(), pcm.remaining()) / bytesPerFrame * bytesPerFrame;
                // slice starts at pcm's current position; limiting the slice and advancing pcm
                // separately leaves pcm's own limit in place for the next call.
                ByteBuffer chunk = pcm.slice();
                chunk.limit(size);
                buffer.put(chunk);
                pcm.position(pcm.position() + size);
                return timeUs;
            });

            MediaMuxer muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            try {
                // Both tracks are added before start, because MediaMuxer takes no tracks after
                // start; the formats come from the finished encoders.
                int videoIndex = muxer.addTrack(videoTrack.format);
                int audioIndex = muxer.addTrack(audioTrack.format);
                muxer.start();
                int v = 0;
                int a = 0;
                // Interleaved by time.
                while (v < videoTrack.samples.size() || a < audioTrack.samples.size()) {
                    // Takes video when audio is used up, or when the next video time is no later
                    // than the next audio time, so ties go to video. Once video runs out, audio is
                    // taken. Example: video at 0 and 33,333 with audio at 0 and 20,000 writes
                    // video 0, audio 0, audio 20,000, then video 33,333.
                    boolean takeVideo = a == audioTrack.samples.size() || (v < videoTrack.samples.size()
                            && videoTrack.infos.get(v).presentationTimeUs <= audioTrack.infos.get(a).presentationTimeUs);
                    if (takeVideo) {
                        muxer.writeSampleData(videoIndex, ByteBuffer.wrap(videoTrack.samples.get(v)), videoTrack.infos.get(v++));
                    } else {
                        muxer.writeSampleData(audioIndex, ByteBuffer.wrap(audioTrack.samples.get(a)), audioTrack.infos.get(a++));
                    }
                }
                // stop finishes the file; release in the finally runs even when a write throws.
                muxer.stop();
            } finally {
                muxer.release();
            }
            return true;
        } catch (Exception e) {
            // Some exceptions carry no message, so their toString is used instead.
            lastError = e.getMessage() != null ? e.getMessage() : e.toString();
            return false;
        } finally {
            if (background != null) {
                // Runs on success and failure alike.
                background.release();
            }
        }
    }

    /** Reads a RIFF/WAV header: returns {rate, channels} and leaves the buffer on the PCM data. */
    private static int[] readWav(ByteBuffer wav) throws IOException {
        // Rejects a file shorter than 12 bytes, or one without the two expected marker words at
        // offsets 0 and 8.
        if (wav.remaining() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            throw new IOException("not a WAV file");
        }
        int[] fmt = null;
        // Chunks start after the 12-byte file header, each with an id, a 32-bit size and then a
        // body.
        int at = 12;
        while (at + 8 <= wav.limit()) {
            int id = wav.getInt(at);
            int size = wav.getInt(at + 4);
            if (id == 0x20746d66) {
                // Takes the rate from 4 bytes into the body and the channel count from 2 bytes
                // into it; the sample size is never read, and build counts 2 bytes per sample.
                fmt = new int[] {wav.getInt(at + 12), wav.getShort(at + 10)};
            } else if (id == 0x61746164 && fmt != null) {
                wav.position(at + 8);
                // The limit is clamped to the end of the file, so a size field larger than the
                // file doesn't extend the PCM past the mapped bytes.
                wav.limit(Math.min(wav.limit(), at + 8 + size));
                return fmt;
            }
            // A body of odd length is followed by one pad byte, so a 17-byte chunk advances at by
            // 8 + 17 + 1 = 26.
            at += 8 + size + (size & 1);
        }
        throw new IOException("the WAV file has no PCM data");
    }

    /**
     * Runs one encoder synchronously to the end of its stream. Each pass feeds at most one input
     * buffer and drains at most one output buffer, with 10 ms timeouts, so neither side stalls
     * while the other fills.
     */
    private static Encoded encode(MediaFormat format, Feed feed) throws IOException {
        MediaCodec codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        Encoded encoded = new Encoded();
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            long lastTimeUs = 0;
            while (true) {
                // After the end of the stream has been queued, only output is drained.
                int in = inputDone ? -1 : codec.dequeueInputBuffer(10000);
                if (in >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(in);
                    long timeUs = feed.fill(buffer);
                    if (timeUs < 0) {
                        // The end-of-stream buffer is empty and reuses the last real timestamp, so
                        // time never steps backwards.
                        codec.queueInputBuffer(in, 0, 0, lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(in, 0, buffer.position(), timeUs, 0);
                        lastTimeUs = timeUs;
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out >= 0) {
                    // Codec config buffers are skipped because that data reaches the muxer through
                    // the output format; empty buffers, such as a bare end-of-stream one, are
                    // dropped too.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        // Copied out because the codec reuses the buffer once it has been
                        // released.
                        byte[] data = new byte[info.size];
                        ByteBuffer buffer = codec.getOutputBuffer(out);
                        buffer.position(info.offset);
                        buffer.get(data);
                        MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
                        // Offset is 0 because the sample is its own copy; the flags keep key-frame
                        // marks for the muxer.
                        sample.set(0, info.size, info.presentationTimeUs, info.flags);
                        encoded.samples.add(data);
                        encoded.infos.add(sample);
                    }
                    codec.releaseOutputBuffer(out, false);
                    // Only the encoder's end-of-stream flag ends the loop, and it arrives after
                    // the output for every queued input.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            // Read after draining, once the format carries the config data that the muxer needs.
            encoded.format = codec.getOutputFormat();
            codec.stop();
        } finally {
            codec.release();
        }
        return encoded;
    }

    /** ARGB to YUV 4:2:0 semi-planar (NV12). */
    private static byte[] toNv12(Bitmap frame) {
        // Chroma is sampled once per 2×2 block, from its top-left pixel.
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        // A Y plane of w×h bytes followed by interleaved U,V pairs at quarter resolution: 640×480
        // gives 307,200 + 153,600 = 460,800 bytes.
        byte[] yuv = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8) & 0xFF;
                int b = p & 0xFF;
                // Integer BT.601 limited-range luma: white gives ((220 × 255 + 128) >> 8) + 16 =
                // 235, and black gives 16.
                yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // Row y/2 of the chroma plane, which is w bytes wide; an even x lands on the U
                    // byte, and x + 1 holds its V.
                    int uv = w * h + (y / 2) * w + x;
                    // U and V are centered on 128, so a grey pixel, with r = g = b, gives 128 for
                    // both.
                    yuv[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    /** The frames of a video, decoded in order, from its start again after its end. */
    private static final class Background {
        final String path;
        final MediaCodec decoder;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        /**
         * Replaced each time the video loops, so it isn't final.
         */
        MediaExtractor extractor;
        /**
         * Set once by the first open; on reopen the search loop is skipped, because track is
         * already set, and the same index is selected again.
         */
        int track = -1;
        int width;
        int height;
        /**
         * Row pitch and rows per plane of the decoder output, which can exceed width and height;
         * each defaults to its width or height when the format doesn't give it.
         */
        int stride;
        int sliceHeight;
        int colorFormat;
        /**
         * Input timestamp made up here and stepped one frame per sample, so it keeps rising across
         * loops.
         */
        long timeUs;

        /**
         * Opens the extractor first, because the decoder is configured from the chosen track's
         * format.
         */
        Background(String path) throws IOException {
            this.path = path;
            open();
            MediaFormat format = extractor.getTrackFormat(track);
            readFormat(format);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            // No output surface, so decoded frames arrive as bytes in output buffers.
            decoder.configure(format, null, null, 0);
            decoder.start();
        }

        void open() throws IOException {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            // Stops at the first track whose MIME type starts with video/.
            for (int i = 0; i < extractor.getTrackCount() && track < 0; i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    track = i;
                }
            }
            if (track < 0) {
                throw new IOException("the background has no video track");
            }
            extractor.selectTrack(track);
        }

        void readFormat(MediaFormat format) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            stride = format.containsKey(MediaFormat.KEY_STRIDE) ? format.getInteger(MediaFormat.KEY_STRIDE) : width;
            sliceHeight = format.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : height;
            colorFormat = format.containsKey(MediaFormat.KEY_COLOR_FORMAT) ? format.getInteger(MediaFormat.KEY_COLOR_FORMAT) : NV12;
        }

        /**
         * Each pass feeds at most one compressed sample and then polls for one output, until a
         * non-empty frame comes out; each call returns the next decoded frame.
         */
        Bitmap next() throws IOException {
            while (true) {
                int in = decoder.dequeueInputBuffer(10000);
                if (in >= 0) {
                    ByteBuffer buffer = decoder.getInputBuffer(in);
                    int size = extractor.readSampleData(buffer, 0);
                    if (size < 0) {
                        // The video has ended: read it again from its start.
                        extractor.release();
                        open();
                        size = extractor.readSampleData(buffer, 0);
                        if (size < 0) {
                            throw new IOException("the background video has no frames");
                        }
                    }
                    // Timestamps are made up, 33,333 µs apart starting at 33,333, instead of taken
                    // from the file, so a looped video never goes back in time.
                    decoder.queueInputBuffer(in, 0, size, timeUs += 1_000_000L / FPS, 0);
                    extractor.advance();
                }
                int out = decoder.dequeueOutputBuffer(info, 10000);
                // A format change can alter the size, stride, slice height and color layout that
                // toBitmap depends on.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = decoder.getOutputFormat();
                    if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                        readFormat(format);
                    }
                } else if (out >= 0) {
                    byte[] yuv = new byte[info.size];
                    ByteBuffer buffer = decoder.getOutputBuffer(out);
                    buffer.position(info.offset);
                    buffer.get(yuv);
                    // The frame is copied out before the buffer goes back to the decoder.
                    decoder.releaseOutputBuffer(out, false);
                    if (yuv.length > 0) {
                        return toBitmap(yuv);
                    }
                }
            }
        }

        /** YUV 4:2:0, planar or semi-planar, to ARGB. */
        Bitmap toBitmap(byte[] yuv) {
            int[] argb = new int[width * height];
            // Size of the Y plane including padding, which is where chroma starts: stride 640 ×
            // slice height 480 = 307,200.
            int chroma = stride * sliceHeight;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int luma = (yuv[y * stride + x] & 0xFF) - 16;
                    int u;
                    int v;
                    if (colorFormat == I420) {
                        // Planar: the U and V planes each have rows of half the stride, and V
                        // starts a quarter of the Y plane after U.
                        int at = (y / 2) * (stride / 2) + x / 2;
                        u = yuv[chroma + at] & 0xFF;
                        v = yuv[chroma + chroma / 4 + at] & 0xFF;
                    } else {
                        // Semi-planar: U,V pairs sit on full-stride rows, and x is rounded down to
                        // even to land on U.
                        int at = chroma + (y / 2) * stride + (x & ~1);
                        u = yuv[at] & 0xFF;
                        v = yuv[at + 1] & 0xFF;
                    }
                    u -= 128;
                    v -= 128;
                    // Inverse of the integer BT.601 transform: luma 219 with neutral chroma gives
                    // (298 × 219 + 128) >> 8 = 255.
                    int r = clamp((298 * luma + 409 * v + 128) >> 8);
                    int g = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8);
                    int b = clamp((298 * luma + 516 * u + 128) >> 8);
                    argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            }
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        }

        static int clamp(int value) {
            // Keeps each channel within 0..255, so the shifts into ARGB never spill into a
            // neighboring channel.
            return value < 0 ? 0 : Math.min(value, 255);
        }

        void release() {
            decoder.release();
            extractor.release();
        }
    }
}
