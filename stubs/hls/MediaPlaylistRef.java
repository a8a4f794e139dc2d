// Stand-in for the media library's playlist reference.
package hls;

public final class MediaPlaylistRef {
    public final Object uri;

    public MediaPlaylistRef(Object uri) {
        this.uri = uri;
    }
}
