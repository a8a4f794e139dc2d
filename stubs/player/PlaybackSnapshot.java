// Stand-in for the media library's playback info.
package player;

import common.TimelineBase;

import source.PeriodId;

/**
 * Keeps only four of the library's many playback info fields.
 */
public final class PlaybackSnapshot {
    public final TimelineBase timeline;
    public final PeriodId periodId;
    public final long requestedPosition;
    public final long position;

    public PlaybackSnapshot(TimelineBase timeline, PeriodId periodId, long requestedPosition, long position) {
        this.timeline = timeline;
        this.periodId = periodId;
        this.requestedPosition = requestedPosition;
        this.position = position;
    }
}
