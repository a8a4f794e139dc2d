// Stand-in for the media library's video event dispatcher.
package video;

import player.PlayerCallback;

public final class VideoOutputState {
    public PlayerCallback listener;
}
