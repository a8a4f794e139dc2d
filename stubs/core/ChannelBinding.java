// Stand-in for a Flutter method channel: the handler for calls from Dart and the invoker for calls to Dart.
package core;

import b8.o_2;

import messaging.MethodInvoker;

public final class ChannelBinding {
    public o_2 handler;
    public final MethodInvoker invoker = new MethodInvoker();
}
