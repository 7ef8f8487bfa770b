package support;

import java.io.Closeable;
import java.io.IOException;

public final class Closeables {
  /** Closes; a failure to close is added to cause, or thrown when there is no cause. */
  public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
    if (cause == null) {
      closeable.close();
    } else {
      try {
        closeable.close();
      } catch (Throwable t) {
        cause.addSuppressed(t);
      }
    }
  }
}
