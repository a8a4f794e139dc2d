// Stand-in for the media library's playback info update.
package player;

public final class PlaybackInfoUpdate {
    public int operationAcks;
    public boolean hasDiscontinuity;
    public int discontinuityReason;
    public Object snapshot;
}
