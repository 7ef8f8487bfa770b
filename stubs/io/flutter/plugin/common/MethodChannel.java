// Stand-in for Flutter's method channel (see BinaryMessenger).
package io.flutter.plugin.common;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.app.put(name, handler);
  }

  /** App to Dart, if the Dart side has a handler. */
  public void invokeMethod(String method, Object arguments, Result callback) {
    MethodCallHandler handler = messenger.dart.get(name);
    // Runs at once and drops the call without a Dart handler; Flutter's is asynchronous and
    // answers notImplemented then.
    if (handler != null) handler.onMethodCall(new MethodCall(method, arguments), callback);
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);
    void error(String errorCode, String errorMessage, Object errorDetails);
    void notImplemented();
  }
}
