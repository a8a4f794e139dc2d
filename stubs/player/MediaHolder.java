// Stand-in for the media library's playlist item holder.
package player;

import common.TimelineBase;

public final class MediaHolder {
    public TimelineBase timeline;
}
