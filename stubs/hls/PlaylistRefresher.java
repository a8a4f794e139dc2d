// Stand-in for the media library's playlist refresher.
package hls;

import ref.ValueRef;

public final class PlaylistRefresher {
    public final ValueRef trackerRef;

    public PlaylistRefresher(ValueRef trackerRef) {
        this.trackerRef = trackerRef;
    }
}
