// Stand-in for Flutter's MethodCallHandler: handles a call from Dart on a channel.
package b8;

import messaging.MethodCall;

import org.json.JSONException;

import reply.MethodResult;

public interface o_2 {
    void onMethodCall(MethodCall call, MethodResult result) throws JSONException;
}
