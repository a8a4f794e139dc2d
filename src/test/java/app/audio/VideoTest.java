package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.example.quran_app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jobs.AudioJob;

import messaging.MethodCall;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;

import testing.Reply;

/**
 * Checks the video channel's makeVideo call, which turns a PNG picture and a WAV file into an MP4,
 * optionally over a repeating background video. RecordingMuxer shadows the platform muxer and
 * keeps each written sample's track, timestamp and bytes, so the tests can count frames and
 * compare their times and contents. The arguments helper writes a 4×8 red PNG and 16000 bytes of
 * silence at 8000 Hz mono (one second at 16-bit). It also sets a 16×16 output size, names the
 * output path and clears the recorded samples, so each test sees only its own writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoTest.RecordingMuxer.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
    /** The host's muxer, which also keeps each sample's track, time and bytes. */
    @Implements(MediaMuxer.class)
    public static class RecordingMuxer extends ShadowMediaMuxer {
        /**
         * Static because the shadow method is static; arguments() clears it before each run.
         */
        static final List<Object[]> samples = new ArrayList<>();

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size, long timeUs, int flags) {
            byte[] bytes = new byte[size];
            data.duplicate().get(bytes);
            samples.add(new Object[] {track, timeUs, bytes});
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, timeUs, flags);
        }

        /**
         * Returns the recorded samples for one track index, in the order they were written.
         */
        static List<Object[]> of(int track) {
            List<Object[]> found = new ArrayList<>();
            samples.stream().filter(sample -> (int) sample[0] == track).forEach(found::add);
            return found;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Map<?, ?> makeVideo(Map<String, Object> arguments) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Reply reply = new Reply();
        activity.channel("com.example.quran_app/video").handler.onMethodCall(new MethodCall("makeVideo", arguments), reply);
        return (Map<?, ?>) reply.await();
    }

    Map<String, Object> arguments(String video) throws Exception {
        Bitmap picture = Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        File wav = folder.newFile("in.wav");
        AudioJob.writeWav(wav, new byte[8000 * 2], 8000, 1);
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("image", png.toByteArray());
        arguments.put("wav", wav.getPath());
        arguments.put("out", new File(folder.getRoot(), "out.mp4").getPath());
        arguments.put("video", video);
        arguments.put("width", 16);
        arguments.put("height", 16);
        RecordingMuxer.samples.clear();
        return arguments;
    }

    @Test
    public void makesAnMp4OfThePictureForAsLongAsTheAudio() throws Exception {
        Map<String, Object> arguments = arguments(null);
        Map<?, ?> answer = makeVideo(arguments);
        assertEquals(answer.toString(), true, answer.get("ok"));
        assertEquals(null, answer.get("error"));
        assertTrue(new File((String) arguments.get("out")).length() > 0);
        // The test expects video on track 0 and audio on track 1.
        List<Object[]> video = RecordingMuxer.of(0);
        List<Object[]> audio = RecordingMuxer.of(1);
        // One second at 30 frames per second gives 30 frames, and the last one starts at 29/30 s =
        // 966666 µs.
        assertEquals(30, video.size());
        assertEquals(0L, video.get(0)[1]);
        assertEquals(966666L, video.get(29)[1]);
        assertEquals(0L, audio.get(0)[1]);
        long last = (long) audio.get(audio.size() - 1)[1];
        // The last audio sample must start inside the final 100 ms of the one-second WAV.
        assertTrue(last > 900000 && last < 1000000);
    }

    @Test
    public void aShortBackgroundVideoRepeatsUnderThePicture() throws Exception {
        String background = folder.newFile("back.mp4").getPath();
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 16, 16);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Three 384-byte 16×16 semi-planar frames: 256 luma bytes set to 30, 120 and 210 for
        // frames 0, 1 and 2, then 128 chroma bytes at 128.
        byte[] frames = new byte[3 * 384];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = (byte) (i % 384 < 256 ? 30 + 90 * (i / 384) : 128);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(background), format, frames);
        // The decoder copies each input buffer to its output unchanged, so the three distinct
        // frames reach the rest of the pipeline as they are.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(384, 384, (in, out) -> out.put(in)));
        Map<?, ?> answer = makeVideo(arguments(background));
        assertEquals(answer.toString(), true, answer.get("ok"));
        List<Object[]> video = RecordingMuxer.of(0);
        assertEquals(30, video.size());
        // Neighbouring frames differ, frame 3 equals frame 0, and frame 29 equals frame 2 because
        // 29 mod 3 = 2, so the three-frame background repeats.
        assertFalse(Arrays.equals((byte[]) video.get(0)[2], (byte[]) video.get(1)[2]));
        assertFalse(Arrays.equals((byte[]) video.get(1)[2], (byte[]) video.get(2)[2]));
        assertArrayEquals((byte[]) video.get(0)[2], (byte[]) video.get(3)[2]);
        assertArrayEquals((byte[]) video.get(2)[2], (byte[]) video.get(29)[2]);
    }

    @Test
    public void aFileThatIsNoWavOrMissingArgumentsAnswerFalse() throws Exception {
        Map<String, Object> arguments = arguments(null);
        File notWav = folder.newFile("not.wav");
        // Plain text in place of a WAV must yield ok false with the error "not a WAV file".
        java.nio.file.Files.write(notWav.toPath(), "text".getBytes());
        arguments.put("wav", notWav.getPath());
        Map<?, ?> answer = makeVideo(arguments);
        assertEquals(false, answer.get("ok"));
        assertEquals("not a WAV file", answer.get("error"));
        // With the image removed, the error becomes "missing args".
        arguments.remove("image");
        assertEquals("missing args", makeVideo(arguments).get("error"));
    }
}
