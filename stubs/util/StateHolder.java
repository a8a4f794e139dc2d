// Stand-in for the media library's state holder; posted records the state that reached the looper thread.
package util;

public final class StateHolder {
    public Object state;
    public Object handlerWrapper;
    public volatile Object posted;
}
