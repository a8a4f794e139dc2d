package media.playback;

/** One block of data queued for a SinkWorker. */
public final class SinkRequest {
    public final byte[] data;

    public SinkRequest(byte[] data) {
        this.data = data;
    }
}
