// Stand-in for the media library's analytics event with its data.
package events;

public final class EventPayload {
    public final Object stamp;
    public final Object data;
    public final int kind;

    public EventPayload(Object stamp, Object data, int kind) {
        this.stamp = stamp;
        this.data = data;
        this.kind = kind;
    }
}
