// Stand-in for the media library's holder of a channel's sink and a resource (wake lock, video output).
package binding;

import java.util.List;
import java.util.function.Consumer;

public final class ChannelBinding {
    public Object dispatcher;
    public Object resource;

    public static void deliver(List<Consumer<Object>> listeners, Object value) {
        listeners.forEach(listener -> listener.accept(value));
    }
}
