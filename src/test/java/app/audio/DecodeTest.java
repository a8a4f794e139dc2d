/*
 * Checks through Robolectric that the decode channel's decodeToWav call writes a file's audio
 * track out as a 16-bit PCM WAV file. It also checks that the call answers false when the file has
 * no audio track or an argument is missing. Each test registers a fake track with the shadow
 * extractor for a temporary file's path, then sends the call and waits for the reply.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaFormat;

import com.example.quran_app.MainActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import messaging.MethodCall;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import testing.Reply;

@RunWith(RobolectricTestRunner.class)
public class DecodeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds and sets up a fresh activity, passes the input and output paths to its handler, and
     * blocks until the reply carries a value.
     */
    Object decode(String input, String output) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("input", input);
        arguments.put("output", output);
        Reply reply = new Reply();
        activity.channel("com.example.quran_app/decode").handler.onMethodCall(new MethodCall("decodeToWav", arguments), reply);
        return reply.await();
    }

    @Test
    public void decodesTheAudioTrackToAWavFile() throws Exception {
        // 4000 bytes in a repeating (i * 7) pattern, so the byte-for-byte check below catches any
        // reordered or dropped bytes.
        byte[] samples = new byte[4000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (i * 7);
        }
        String input = folder.newFile("in.m4a").getPath();
        // Registers the bytes as a stereo 44100 Hz AAC track for the input path; the test expects
        // the same bytes to come out as the WAV data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), samples);
        File output = new File(folder.getRoot(), "out.wav");
        assertEquals(true, decode(input, output.getPath()));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(output.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // The RIFF size counts everything after its own field: 36 header bytes plus the data, 36 +
        // 4000 = 4036.
        assertEquals(36 + samples.length, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        // Offset 20 holds the format code (1 is PCM), 22 the channel count and 24 the sample rate.
        assertEquals(1, wav.getShort(20));
        assertEquals(2, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        // The byte rate is 44100 × 2 channels × 2 bytes = 176400, so the test expects 16-bit
        // samples.
        assertEquals(44100 * 4, wav.getInt(28));
        assertEquals(samples.length, wav.getInt(40));
        // Data starts at byte 44, the fixed header length, and must equal the input samples
        // exactly.
        assertArrayEquals(samples, Arrays.copyOfRange(wav.array(), 44, wav.capacity()));
    }

    @Test
    public void aFileWithoutAudioOrAMissingArgumentAnswersFalse() throws Exception {
        String input = folder.newFile("in.mp4").getPath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input), MediaFormat.createVideoFormat("video/avc", 64, 64), new byte[100]);
        File output = new File(folder.getRoot(), "out.wav");
        // A video-only input answers false and must leave no output file behind; a null output
        // path also answers false.
        assertEquals(false, decode(input, output.getPath()));
        assertFalse(output.exists());
        assertEquals(false, decode(input, null));
    }
}
