// Stand-in for Flutter's messenger, which is not here: no Dart runs and nothing is encoded. It holds the
// handlers of each channel's two sides; whoever plays the Dart side sets its own and calls the app's.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> app = new HashMap<>(), dart = new HashMap<>();

  public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
    dart.put(channel, handler);
  }

  /** Dart to app: the app's answer; its error or not-implemented is thrown. */
  public Object call(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    // A channel with no app handler throws NullPointerException here, where Flutter answers with
    // an empty reply.
    app.get(channel).onMethodCall(new MethodCall(method, arguments), reply);
    if (reply.error != null) throw reply.error;
    return reply.result;
  }

  static final class Reply implements MethodChannel.Result {
    Object result;
    RuntimeException error;

    public void success(Object result) {
      this.result = result;
    }

    public void error(String errorCode, String errorMessage, Object errorDetails) {
      error = new IllegalStateException(errorCode + ": " + errorMessage);
    }

    public void notImplemented() {
      error = new UnsupportedOperationException();
    }
  }
}
