/*
 * Accepts chunks of audio bytes once started, and lets callers wait until idle.
 */
package media.playback;

public interface PlaybackSink {
    void writeData(byte[] audioData) throws Exception;

    void start();

    void awaitIdle() throws InterruptedException;
}
