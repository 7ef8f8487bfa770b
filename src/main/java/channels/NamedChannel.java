package channels;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.function.Consumer;

public final class NamedChannel {
  private final FlutterEngine.Messenger messenger;
  private final String name;

  public NamedChannel(FlutterEngine.Messenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setHandler(FlutterEngine.Handler handler) {
    messenger.setHandler(name, handler);
  }

  public void invoke(String method, Object arguments, Consumer<Object> reply) {
    messenger.invoke(name, method, arguments, reply);
  }
}
