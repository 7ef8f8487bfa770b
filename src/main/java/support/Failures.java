package support;

import android.util.Log;

public final class Failures {
  public static void capture(Throwable throwable) {
    Log.e("evrerel", "failure", throwable);
  }
}
