// Stand-in for a Flutter method channel: the handler for calls from Dart and the invoker for calls to Dart.
package core;

import messaging.MethodCallHandler;

import messaging.MethodInvoker;

public final class ChannelBinding {
    public MethodCallHandler handler;
    public final MethodInvoker invoker = new MethodInvoker();
}
