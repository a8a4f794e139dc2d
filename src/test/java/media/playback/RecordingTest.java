/*
 * Tests the recording path. SinkWorker holds byte blocks in a queue and writes them to its file
 * only after start, and ignores writes after release. RecordingSession captures into its file
 * across record, pause, resume and stop, and posts each state code to an Events sink. An encoder
 * factory that throws produces an error plus a lone STOP. SinkTask kinds 14, 15 and 16 deliver
 * bytes, states and errors to a dispatcher, and can run without throwing while none is set.
 */
package media.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import capture.RecordStateStream;

import binding.ChannelBinding;

import capture.RecordState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recorder.RecordingSession;

import testing.Events;
import testing.Reply;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void workerWritesQueuedDataInOrderOnlyAfterStartAndDropsItAfterRelease() throws Exception {
        File file = new File(folder.getRoot(), "out.pcm");
        SinkWorker worker = new SinkWorker(file);
        worker.writeData(new byte[] {1, 2});
        worker.writeData(new byte[] {3});
        // Waits on a no-op task on the worker's executor, as a barrier for the two writes
        // submitted before it.
        worker.executor.submit(() -> { }).get();
        // Before start, the data stays queued: no file exists yet, and both blocks are still
        // waiting.
        assertFalse(file.exists());
        assertEquals(2, worker.queue.size());
        worker.start();
        worker.awaitIdle();
        // Start flushes the queue in submission order, so {1, 2} then {3} give the bytes 1, 2, 3.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
        worker.release();
        // After release this block is dropped rather than queued, so the queue stays empty and the
        // file keeps its three bytes.
        worker.writeData(new byte[] {4});
        worker.awaitIdle();
        assertTrue(worker.queue.isEmpty());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void sessionRecordsIntoItsFilePausesResumesAndStops() throws Exception {
        File file = new File(folder.getRoot(), "rec.pcm");
        RecordingSession session = new RecordingSession(file);
        Events events = new Events();
        // The sink is attached before start so the RECORD code is not missed.
        session.listener.events.sink = events;
        session.start();
        Reply.idleUntil(() -> file.length() > 0);
        session.pause();
        Reply.idleUntil(() -> events.sent.contains(RecordState.PAUSE.code));
        // Two 100 ms waits with the same length in between show that nothing is written while
        // paused.
        Thread.sleep(100);
        long paused = file.length();
        Thread.sleep(100);
        assertEquals(paused, file.length());
        session.resume();
        Reply.idleUntil(() -> file.length() > paused);
        session.stop();
        // The released latch is awaited before the checks, so the capture is gone by the time they
        // run.
        session.released.await();
        Reply.idleUntil(() -> events.sent.contains(RecordState.STOP.code));
        // By the RecordState stub, this sequence is the codes 1, 0, 2.
        assertEquals(Arrays.asList(RecordState.RECORD.code, RecordState.PAUSE.code, RecordState.STOP.code), events.sent);
        assertNull(session.activeCapture);
        // Samples are 16-bit PCM, two bytes each, so an odd length would mean a torn sample.
        assertEquals(0, file.length() % 2);
    }

    @Test
    public void aFailingEncoderReachesOnErrorAndReleases() throws Exception {
        RecordingSession session = new RecordingSession(new File(folder.getRoot(), "none.pcm"));
        Events events = new Events();
        session.listener.events.sink = events;
        // Replaces the encoder factory with one that always throws, to drive the failure branch.
        session.factory = (config, s) -> {
            throw new IOException("no encoder");
        };
        session.start();
        session.released.await();
        Reply.idleUntil(() -> !events.errors.isEmpty());
        // Events joins code and message, so this is code -1 with the exception's message. Only
        // STOP follows, and no RECORD is sent.
        assertEquals(Arrays.asList("-1 no encoder"), events.errors);
        assertEquals(Arrays.asList(RecordState.STOP.code), events.sent);
    }

    @Test
    public void bytesStatesAndErrorsReachADispatcherAndPassOverAMissingOne() {
        ChannelBinding binding = new ChannelBinding();
        RecordStateStream states = new RecordStateStream();
        // These first runs have no dispatcher or sink set; they must return without throwing.
        new SinkTask(binding, 14, new byte[] {7}).run();
        new SinkTask(states, 15, RecordState.PAUSE).run();
        new SinkTask(states, 16, new IOException("x")).run();
        Events events = new Events();
        binding.dispatcher = events;
        states.sink = events;
        // Kind 14 hands bytes to the binding's dispatcher. Kind 15 sends a state as its code. Kind
        // 16 sends an exception as an error.
        new SinkTask(binding, 14, new byte[] {7}).run();
        new SinkTask(states, 15, RecordState.PAUSE).run();
        new SinkTask(states, 16, new IOException("x")).run();
        assertArrayEquals(new byte[] {7}, (byte[]) events.sent.get(0));
        assertEquals(RecordState.PAUSE.code, events.sent.get(1));
        assertEquals(Arrays.asList("-1 x"), events.errors);
    }
}
