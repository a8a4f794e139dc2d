// Stand-in for the media library's audio routing listener.
package routing;

public final class AudioRouteMonitor {
    public Object handler;
    public Object listener;
    public Object owner;
}
