/*
 * Holds an activity and a kind. call() does nothing unless kind is 5, and then posts onPaySent to
 * the nfc_pay channel on the UI thread, skipped while that channel is null.
 */
package callbacks;

import io.flutter.plugin.common.MethodChannel;

import com.evrerel.app.MainActivity;

public final class ActivityCallback {
  private final MainActivity activity;
  private final int kind;

  public ActivityCallback(MainActivity activity, int kind) {
    this.activity = activity;
    this.kind = kind;
  }

  /** Kind 5 tells the Dart side that a payment was sent. */
  public void call() {
    if (kind != 5) return;
    activity.runOnUiThread(() -> {
      MethodChannel channel = activity.nfcPayChannel;
      if (channel != null) channel.invokeMethod("onPaySent", null, null);
    });
  }
}
