// Stand-in for the media library's player component listener.
package video;

import player.PlayerListenerAdapter;

public final class PlayerEventBridge {
    public final PlayerListenerAdapter adapter;

    public PlayerEventBridge(PlayerListenerAdapter adapter) {
        this.adapter = adapter;
    }
}
