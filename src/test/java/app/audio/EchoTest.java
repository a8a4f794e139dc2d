/*
 * Exercises the echo channel and the activity's EchoEngine: starting and stopping the live loop,
 * strength and config, sample playback, offline processing and the limiter. setUp builds a fresh
 * activity for each test. The call helper turns a notImplemented reply into that string, so
 * rejected and answered methods can be compared with the same assertion.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.quran_app.MainActivity;

import java.util.HashMap;
import java.util.Map;

import messaging.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Events;
import testing.Reply;

@RunWith(RobolectricTestRunner.class)
public class EchoTest {
    MainActivity activity;
    EchoEngine engine;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.engine;
    }

    Object call(String method, Object arguments) throws Exception {
        Reply reply = new Reply();
        activity.channel("com.example.quran_app/echo").handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply.notImplemented ? "notImplemented" : reply.await();
    }

    /**
     * Builds a map from alternating keys and values; an odd number of arguments throws on the last
     * key's missing value.
     */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Reads the index-th little-endian signed 16-bit sample: the low byte is masked to unsigned
     * and the high byte keeps its sign, so 0x10, 0x27 gives 0x2710 = 10000.
     */
    static short sample(byte[] pcm, int index) {
        return (short) ((pcm[2 * index] & 0xFF) | (pcm[2 * index + 1] << 8));
    }

    @Test
    public void liveLoopStartsCountsBlocksStreamsThemAndStops() throws Exception {
        Events events = new Events();
        activity.dispatcher = events;
        assertEquals(true, call("start", map("strength", 0.8, "silent", true)));
        assertEquals("EchoEngine", engine.thread.getName());
        assertEquals(true, call("isActive", null));
        // Waits until the engine has counted more than two frames, so captureFrames has something
        // to report.
        Reply.idleUntil(() -> engine.frameCount > 2);
        assertTrue((Integer) call("captureFrames", null) > 2);
        // A start while already running still answers true and takes the new strength as the wet
        // level.
        assertEquals(true, call("start", map("strength", 0.2)));
        assertEquals(0.2f, engine.wet, 1e-6);
        assertEquals(true, call("stop", null));
        assertEquals(false, call("isActive", null));
        // Idling the main looper delivers posted events; the first one sent must be a byte array.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.sent.isEmpty());
        assertTrue(events.sent.get(0) instanceof byte[]);
        assertEquals("notImplemented", call("unknown", null));
    }

    @Test
    public void strengthAndConfigSetTheEngine() throws Exception {
        // A strength of 1.5 is held to a wet level of 1, and feedback comes out as 0.6.
        assertEquals(true, call("setStrength", map("strength", 1.5)));
        assertEquals(1f, engine.wet, 0f);
        assertEquals(0.6f, engine.feedback, 1e-6);
        // delayMs 900 is held to 400 and limitCeiling 10 raised to 1000; wet and compRatio pass
        // through, and feedback keeps 0.6 because it is not given.
        assertEquals(true, call("setConfig", map("wet", 0.25, "delayMs", 900, "limitCeiling", 10, "compRatio", 4)));
        assertEquals(0.25f, engine.wet, 0f);
        assertEquals(400, engine.delayMs);
        assertEquals(1000, engine.limitCeiling);
        assertEquals(4f, engine.compRatio, 0f);
        assertEquals(0.6f, engine.feedback, 1e-6);
        // A config that is not a map still answers true but leaves the engine's values as they
        // were.
        assertEquals(true, call("setConfig", "not a map"));
        assertEquals(0.25f, engine.wet, 0f);
    }

    @Test
    public void playSampleLoopsBytesThroughTheOutputChain() throws Exception {
        // Four bytes are two 16-bit samples; they play on a thread named EchoSample.
        assertEquals(true, call("playSample", new byte[] {0, 16, 0, -16}));
        assertEquals("EchoSample", engine.thread.getName());
        assertTrue(engine.running);
        call("stop", null);
        // After stop the sample thread must no longer be alive, or it must have been cleared to
        // null.
        assertFalse(engine.thread != null && engine.thread.isAlive());
        assertEquals(false, call("playSample", new byte[0]));
        assertEquals(false, call("playSample", null));
    }

    @Test
    public void processOfflineEchoesAnImpulseAfterTheDelay() throws Exception {
        // 9600 bytes are 4800 mono samples, or 100 ms at 48000 Hz, with a single impulse of 10000
        // at sample 0.
        byte[] pcm = new byte[9600];
        pcm[0] = 0x10;
        pcm[1] = 0x27;
        Map<String, Object> config = map("wet", 0.5, "feedback", 0, "delayMs", 50, "reverbSend", 0);
        byte[] out = (byte[]) call("processOffline", map("pcm", pcm, "config", config));
        // The output is the input plus a two-second tail: 2 seconds × 48000 samples × 2 bytes.
        assertEquals(pcm.length + 2 * 48000 * 2, out.length);
        assertEquals(10000, sample(out, 0));
        assertEquals(0, sample(out, 2399));
        // With feedback 0 and a 50 ms delay, the impulse repeats once at 50 × 48 = 2400 samples,
        // scaled by wet 0.5 to 5000; nothing follows at 4800.
        assertEquals(5000, sample(out, 2400));
        assertEquals(0, sample(out, 4800));
        // Without pcm, processOffline answers null.
        assertNull(call("processOffline", map()));
    }

    @Test
    public void limiterHoldsTheCeiling() {
        // With wet and reverb send at 0, the inputs 0x4E20 = 20000 and 0xB1E0 = -20000 are clipped
        // to ±1000, while 100 stays below the ceiling and passes unchanged.
        engine.applyConfig(map("limitCeiling", 1000, "reverbSend", 0, "wet", 0));
        byte[] out = engine.processPcm(new byte[] {0x20, 0x4E, (byte) 0xE0, (byte) 0xB1, 100, 0});
        assertEquals(1000, sample(out, 0));
        assertEquals(-1000, sample(out, 1));
        assertEquals(100, sample(out, 2));
    }
}
