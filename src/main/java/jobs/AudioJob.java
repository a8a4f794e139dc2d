/*
 * Runs on a worker thread and hands its outcome back through the activity's main handler as a
 * ResultPost, so result is answered on that handler's thread. Kind 1 applies config to the
 * activity's shared EchoEngine and processes the given PCM. The second constructor always builds
 * kind 0, which decodes the first audio track of input with MediaExtractor and MediaCodec, writes
 * output as a WAV through writeWav, and answers true or false.
 */
package jobs;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.audio.EchoEngine;

import callbacks.ResultPost;

import com.example.quran_app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import reply.MethodResult;

/** Off-thread audio work: kind 0 decodes a file to WAV, kind 1 runs the offline effects pass. */
public final class AudioJob implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final MethodResult result;
    /**
     * Only kind 1 uses config and pcm, and only kind 0 uses input and output; each constructor
     * sets the fields it doesn't use to null.
     */
    public final Map<?, ?> config;
    public final byte[] pcm;
    public final String input;
    public final String output;

    public AudioJob(MainActivity activity, Map<?, ?> config, byte[] pcm, MethodResult result, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.config = config;
        this.pcm = pcm;
        this.result = result;
        this.input = null;
        this.output = null;
    }

    public AudioJob(String input, String output, MainActivity activity, MethodResult result) {
        this.kind = 0;
        this.input = input;
        this.output = output;
        this.activity = activity;
        this.result = result;
        this.config = null;
        this.pcm = null;
    }

    @Override
    public void run() {
        Object answer;
        if (kind == 1) {
            EchoEngine engine = activity.engine;
            engine.applyConfig(config);
            answer = engine.processPcm(pcm);
        } else {
            answer = decodeToWav(input, output);
        }
        // Posted rather than answered here, so the answer is given on the main handler's thread,
        // not on this worker.
        activity.mainHandler.post(new ResultPost(result, kind, answer));
    }

    /** Decodes the first audio track of input to 16-bit PCM and writes it to output as a WAV file. */
    public static boolean decodeToWav(String input, String output) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(input);
            MediaFormat format = null;
            // Stops at the first track whose MIME type starts with audio/, and selects only that
            // track.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    format = extractor.getTrackFormat(i);
                    extractor.selectTrack(i);
                }
            }
            if (format == null) {
                return false;
            }
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            ByteArrayOutputStream decoded = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    // Feeding and draining alternate with 10 ms timeouts; once the input has
                    // ended, only output is polled.
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        if (size < 0) {
                            // An empty buffer flagged as end of stream; the loop goes on until the
                            // decoder returns the flag on an output buffer.
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                // The decoder's actual output rate and channel count can differ from the
                // container's, so they replace those values for the header.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat decodedFormat = codec.getOutputFormat();
                    sampleRate = decodedFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = decodedFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (out >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    byte[] chunk = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(chunk);
                    // The whole PCM is collected in memory before the file is written.
                    decoded.write(chunk);
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            writeWav(new File(output), decoded.toByteArray(), sampleRate, channels);
            return true;
        } catch (Exception e) {
            // On any failure, the output file is removed so that no partial file stays behind.
            new File(output).delete();
            return false;
        } finally {
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    /** Writes 16-bit PCM as a RIFF/WAV file. */
    public static void writeWav(File file, byte[] pcm, int sampleRate, int channels) throws IOException {
        // A 44-byte header: the 12-byte RIFF header, a 24-byte fmt chunk and the 8-byte header of
        // the data chunk.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes, that is 36 header bytes plus the
        // data: 1,000 PCM bytes give 1,036.
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
        // A 16-byte fmt chunk with format 1, which is integer PCM.
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        // Byte rate and block align for 16-bit samples: 44,100 Hz stereo gives 176,400 bytes per
        // second and 4 bytes per frame.
        header.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.put("data".getBytes()).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm);
        }
    }
}
