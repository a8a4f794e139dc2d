// Stand-in for the media library's playlist tracker: its playlists by uri.
package hls;

import java.util.HashMap;

public final class PlaylistTracker {
    public static final class Source {
        public final HashMap<Object, Object> bundles = new HashMap<>();
    }

    public final Source source = new Source();
}
