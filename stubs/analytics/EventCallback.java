// Stand-in for the media library's analytics listener call.
package analytics;

public final class EventCallback {
    public final int kind;

    public EventCallback(int kind) {
        this.kind = kind;
    }
}
