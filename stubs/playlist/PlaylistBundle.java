// Stand-in for the media library's playlist bundle; loads counts each load.
package playlist;

public final class PlaylistBundle {
    public int loads;

    public void loadPlaylist(boolean allowDeferred) {
        loads++;
    }
}
