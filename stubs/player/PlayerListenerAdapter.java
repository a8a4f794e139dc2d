// Stand-in for the media library's listener that holds the player.
package player;

public final class PlayerListenerAdapter {
    public final PlayerCore player;

    public PlayerListenerAdapter(PlayerCore player) {
        this.player = player;
    }
}
