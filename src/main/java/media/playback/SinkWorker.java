package media.playback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Writes captured audio to a file on its own thread. Requests wait in the queue until start; after
 * release they are dropped.
 */
public final class SinkWorker implements PlaybackSink {
    public final File file;
    public final ArrayDeque<SinkRequest> queue = new ArrayDeque<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "SinkWorker");
        thread.setDaemon(true);
        return thread;
    });
    /** Negative until start. */
    public int state = -1;
    public boolean released;
    public Semaphore semaphore;
    public FileOutputStream stream;

    public SinkWorker(File file) {
        this.file = file;
    }

    @Override
    public void writeData(byte[] audioData) {
        executor.execute(new SinkTask(this, 0, new SinkRequest(audioData)));
    }

    @Override
    public void start() {
        executor.execute(() -> {
            state = 0;
            process();
        });
    }

    @Override
    public void awaitIdle() throws InterruptedException {
        Semaphore idle = new Semaphore(0);
        executor.execute(new SinkTask(this, 1, idle));
        idle.acquire();
    }

    /** Closes the file; requests that arrive later are dropped. */
    public void release() {
        executor.execute(() -> {
            released = true;
            queue.clear();
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }
        });
    }

    /** Writes the queued data in order, then lets a waiting awaitIdle return. */
    public void process() {
        try {
            while (!queue.isEmpty()) {
                if (stream == null) {
                    stream = new FileOutputStream(file);
                }
                stream.write(queue.poll().data);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (semaphore != null) {
            semaphore.release();
            semaphore = null;
        }
    }
}
