// Stand-in for the media library's routing change listener.
package audio;

public final class RouteListener {
}
