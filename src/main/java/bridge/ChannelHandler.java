package bridge;

import android.nfc.NfcAdapter;

import com.evrerel.app.MainActivity;
import com.evrerel.app.PayHceService;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.File;

/** Answers the Dart side on channel 0 (integrity), 1 (home_widget) or 2 (nfc_pay). */
public final class ChannelHandler implements FlutterEngine.Handler {
  private final MainActivity activity;
  private final int channel;

  public ChannelHandler(MainActivity activity, int channel) {
    this.activity = activity;
    this.channel = channel;
  }

  @Override
  public Object onCall(String method, Object arguments) throws Exception {
    switch (channel + method) {
      case "0getApkSha256":
        return MainActivity.fileSha256(new File(activity.getApplicationInfo().sourceDir));
      case "0getSigningCertificateSha256":
        return activity.signingCertificateSha256();
      case "1getPendingAction":
        String action = activity.pendingAction;
        activity.pendingAction = null;
        return action;
      case "2startPay":
        activity.pendingPayData = (byte[]) arguments;
        activity.registerPayService(activity.pendingPayData);
        return null;
      case "2stopPay":
        activity.pendingPayData = null;
        PayHceService.responsePayload = null;
        return null;
      case "2startReader":
        activity.readerModeEnabled = true;
        activity.resumeReaderMode();
        return null;
      case "2stopReader":
        activity.readerModeEnabled = false;
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) adapter.disableReaderMode(activity);
        return null;
    }
    throw new UnsupportedOperationException("not implemented: " + method);
  }
}
