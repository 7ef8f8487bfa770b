/*
 * Serves the Dart calls of one channel. Integrity calls return hashes, getPendingAction hands over
 * the activity's stored action, and the pay and reader calls set MainActivity fields and start or
 * stop NFC work before answering with null. Any exception is sent back as a Dart error.
 */
package bridge;

import android.nfc.NfcAdapter;

import com.evrerel.app.MainActivity;
import com.evrerel.app.PayHceService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

/** Answers the Dart side on channel 0 (integrity), 1 (home_widget) or 2 (nfc_pay). */
public final class ChannelHandler implements MethodChannel.MethodCallHandler {
  private final MainActivity activity;
  private final int channel;

  public ChannelHandler(MainActivity activity, int channel) {
    this.activity = activity;
    this.channel = channel;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    try {
      // The channel number is prefixed to the method name, so channel 2 with "startPay" gives
      // "2startPay". The same name sent on channel 0 falls to default and answers notImplemented.
      switch (channel + call.method) {
        case "0getApkSha256":
          result.success(MainActivity.fileSha256(new File(activity.getApplicationInfo().sourceDir)));
          return;
        case "0getSigningCertificateSha256":
          result.success(activity.signingCertificateSha256());
          return;
        case "1getPendingAction":
          result.success(activity.pendingAction);
          // Cleared after reading, so the action is handed over once.
          activity.pendingAction = null;
          return;
        case "2startPay":
          activity.pendingPayData = (byte[]) call.arguments;
          activity.registerPayService(activity.pendingPayData);
          break;
        case "2stopPay":
          activity.pendingPayData = null;
          PayHceService.responsePayload = null;
          break;
        case "2startReader":
          activity.readerModeEnabled = true;
          activity.resumeReaderMode();
          break;
        case "2stopReader":
          activity.readerModeEnabled = false;
          NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
          if (adapter != null) adapter.disableReaderMode(activity);
          break;
        default:
          result.notImplemented();
          return;
      }
      result.success(null);
    } catch (Exception e) {
      // The exception's simple class name becomes the error code.
      result.error(e.getClass().getSimpleName(), e.getMessage(), null);
    }
  }
}
