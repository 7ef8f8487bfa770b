/*
 * Handles each tap on the reader-mode thread and uses the UI thread only to reach nfc_pay, which
 * is skipped while null.
 */
package bridge;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import io.flutter.plugin.common.MethodChannel;

import kotlin.ResultKt;
import kotlin.collections.ArraysKt;

import com.evrerel.app.MainActivity;
import com.evrerel.app.PayHceService;

import java.io.IOException;

/** SELECTs the pay AID on a tapped phone and hands a payload answered with 9000 to the Dart side. */
public final class TagReaderCallback implements NfcAdapter.ReaderCallback {
  private final MainActivity activity;

  public TagReaderCallback(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onTagDiscovered(Tag tag) {
    try (IsoDep isoDep = IsoDep.get(tag)) {
      if (isoDep == null) return;
      isoDep.connect();
      // SELECT by name: 00 A4 04 00, a length byte of 7, the AID, then a zero Le byte.
      byte[] answer = isoDep.transceive(ArraysKt.plus(ArraysKt.plus(new byte[]{0, (byte) 0xA4, 4, 0, 7}, PayHceService.PAY_AID), new byte[1]));
      int end = answer.length - 2;
      // The reply must end in status 90 00, which is cut off: 01 02 90 00 yields payload 01 02,
      // while 6A 82 or a reply under two bytes is dropped.
      if (end < 0 || answer[end] != (byte) 0x90 || answer[end + 1] != 0) return;
      byte[] payload = ArraysKt.copyOfRange(answer, 0, end);
      activity.runOnUiThread(() -> {
        MethodChannel channel = activity.nfcPayChannel;
        if (channel != null) channel.invokeMethod("onPayRead", payload, null);
      });
    } catch (IOException e) {
      // A lost tag or failed exchange ends the tap without telling Dart.
      ResultKt.createFailure(e);
    }
  }
}
