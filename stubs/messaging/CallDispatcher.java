// Stand-in for Flutter's event sink: the Dart side's receiver of a stream's events.
package messaging;

public interface CallDispatcher {
    void send(Object event);

    void sendError(String code, String message, Object details);
}
