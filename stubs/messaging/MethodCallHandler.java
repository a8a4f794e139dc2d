// Stand-in for Flutter's MethodCallHandler: handles a call from Dart on a channel.
package messaging;

import org.json.JSONException;

import reply.MethodResult;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result) throws JSONException;
}
