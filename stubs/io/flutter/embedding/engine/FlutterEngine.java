// Stand-in for the Flutter engine, which is not here: no Dart runs. Its messenger passes method calls
// (channel, method, plain Java arguments) between the app's channels and whoever plays the Dart side.
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class FlutterEngine {
  public final Executor c = new Executor();

  public FlutterEngine(Context context) {
  }

  public static final class Executor {
    public final Messenger messenger = new Messenger();
  }

  /** Answers the calls on one channel; what it throws is the caller's error. */
  public interface Handler {
    Object onCall(String method, Object arguments) throws Exception;
  }

  public static final class Messenger {
    private final Map<String, Handler> app = new HashMap<>(), dart = new HashMap<>();

    public void setHandler(String channel, Handler handler) {
      app.put(channel, handler);
    }

    /** App to Dart. */
    public void invoke(String channel, String method, Object arguments, Consumer<Object> reply) {
      try {
        Object result = dart.containsKey(channel) ? dart.get(channel).onCall(method, arguments) : null;
        if (reply != null) reply.accept(result);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    public void setDartHandler(String channel, Handler handler) {
      dart.put(channel, handler);
    }

    /** Dart to app. */
    public Object call(String channel, String method, Object arguments) throws Exception {
      return app.get(channel).onCall(method, arguments);
    }
  }
}
