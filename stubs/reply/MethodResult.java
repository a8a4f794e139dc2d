// Stand-in for Flutter's MethodChannel.Result: the reply to one call from Dart.
package reply;

public interface MethodResult {
    void success(Object result);

    void notImplemented();
}
