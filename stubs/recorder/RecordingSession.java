// Stand-in for the recording plugin's recorder: runs SinkTask kind 12 on its own thread, from start to stop.
package recorder;

import android.media.MediaFormat;

import capture.AudioCapture;
import capture.RecordState;
import capture.RecordStateStream;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import media.playback.PlaybackSink;
import media.playback.SinkTask;
import media.playback.SinkWorker;

import util.MapEntry;

public final class RecordingSession {
    public interface EncoderFactory {
        MapEntry create(File config, RecordingSession session) throws Exception;
    }

    public static final class Listener {
        public final RecordStateStream events = new RecordStateStream();

        public void onError(Exception error) {
            events.error(error);
        }
    }

    /** The output file. */
    public final File config;
    public final Listener listener = new Listener();
    public EncoderFactory factory = (config, session) ->
            new MapEntry(new SinkWorker(config), MediaFormat.createAudioFormat("audio/raw", 48000, 1));
    public volatile AudioCapture activeCapture;
    public Object pauseRequester = this;
    public final AtomicBoolean paused = new AtomicBoolean();
    public final Semaphore resumeSignal = new Semaphore(0);
    public final AtomicBoolean active = new AtomicBoolean();
    public final CountDownLatch released = new CountDownLatch(1);
    /** Set once the sink has started; only a started sink can be waited on. */
    public volatile boolean sinkStarted;

    public RecordingSession(File config) {
        this.config = config;
    }

    public EncoderFactory encoderFactory() {
        return factory;
    }

    public void start() throws InterruptedException {
        active.set(true);
        sinkStarted = false;
        CountDownLatch started = new CountDownLatch(1);
        new Thread(new SinkTask(this, 12, started), "Recorder").start();
        started.await();
    }

    public void onStarted() {
        sinkStarted = true;
        listener.events.emit(RecordState.RECORD);
    }

    public boolean isActive() {
        return active.get();
    }

    public void pause() {
        paused.set(true);
    }

    public void resume() {
        paused.set(false);
        resumeSignal.release();
    }

    public void stop() {
        active.set(false);
        resumeSignal.release();
    }

    public void release(AudioCapture capture, PlaybackSink sink) {
        try {
            if (capture != null) {
                capture.release();
            }
            if (sink != null) {
                if (sinkStarted) {
                    sink.awaitIdle();
                }
                ((SinkWorker) sink).release();
            }
        } catch (InterruptedException ignored) {
        }
        listener.events.emit(RecordState.STOP);
        released.countDown();
    }
}
