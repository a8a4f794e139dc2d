// Stand-in for the media library's playlist timeline: one child timeline per media holder.
package player;

import common.TimelineBase;

public final class PlaylistTimeline extends TimelineBase {
    public final TimelineBase[] timelines;

    public PlaylistTimeline(TimelineBase... timelines) {
        this.timelines = timelines;
    }
}
