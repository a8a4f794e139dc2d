// Stand-in for Flutter's channel invoker: keeps each call made to Dart so the Dart side can read it.
package messaging;

import java.util.ArrayList;
import java.util.List;

import reply.MethodResult;

public final class MethodInvoker {
    public final List<MethodCall> sent = new ArrayList<>();

    public void invokeMethod(String method, Object arguments, MethodResult result) {
        sent.add(new MethodCall(method, arguments));
    }
}
