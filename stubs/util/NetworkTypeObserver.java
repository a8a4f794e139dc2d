// Stand-in for the media library's network type observer; networkType records the last type.
package util;

public final class NetworkTypeObserver {
    public volatile int networkType = -1;

    public void updateNetworkType(int type) {
        networkType = type;
    }
}
