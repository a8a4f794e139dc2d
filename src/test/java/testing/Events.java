package testing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import messaging.CallDispatcher;

/** The Dart side's event sink: keeps each event, and each error as {code, message}. */
public final class Events implements CallDispatcher {
    public final List<Object> sent = new CopyOnWriteArrayList<>();
    public final List<Object> errors = new CopyOnWriteArrayList<>();

    @Override
    public void send(Object event) {
        sent.add(event);
    }

    @Override
    public void sendError(String code, String message, Object details) {
        errors.add(code + " " + message);
    }
}
