// Stand-in for the media library's player: the fields its events touch; updated records the last playback info update.
package player;

import analytics.EventCollector;

import common.FrameSize;
import common.MediaFormatInfo;
import common.PeriodInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class PlayerCore {
    public static final class Listeners {
        public final List<Object[]> sent = new ArrayList<>();

        public void sendEvent(int eventId, Object event) {
            sent.add(new Object[] {eventId, event});
        }
    }

    public final List<Consumer<Object>> videoStatsListeners = new ArrayList<>();
    public final List<Consumer<Object>> audioStatsListeners = new ArrayList<>();
    public final Listeners listeners = new Listeners();
    public final EventCollector analytics = new EventCollector();
    public FrameSize frameSize;
    public MediaFormatInfo videoFormat;
    public int pendingOperationAcks;
    public int pendingDiscontinuityReason;
    public boolean pendingDiscontinuity;
    public PlaybackSnapshot snapshot;
    public int maskingWindowIndex;
    public long maskingPositionMs;
    public final List<MediaHolder> mediaHolders = new ArrayList<>();
    public final PeriodInfo period = new PeriodInfo();
    public int windowIndex;
    public Object[] updated;

    public int currentWindowIndex() {
        return windowIndex;
    }

    /**
     * Only stores the snapshot and records four arguments in updated; unlike the library's player,
     * it ignores changeReason and repeat and notifies no listeners.
     */
    public void updatePlaybackInfo(PlaybackSnapshot snapshot, int changeReason, boolean positionDiscontinuity,
            int discontinuityReason, long discontinuityPosition, int windowIndex, boolean repeat) {
        this.snapshot = snapshot;
        updated = new Object[] {positionDiscontinuity, discontinuityReason, discontinuityPosition, windowIndex};
    }
}
