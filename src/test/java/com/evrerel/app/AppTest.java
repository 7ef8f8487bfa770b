/*
 * Robolectric tests that drive MainActivity through the messenger from Start.dart. playDart's
 * handlers log each app-to-Dart call into calls, and call() sends Dart-to-app calls. Pay emulation
 * is checked by feeding APDUs to a new PayHceService, and reading by dispatching a mock tag whose
 * exchange Phone scripts and records.
 */
package com.evrerel.app;

import static com.evrerel.app.MainActivity.parseAction;
import static com.evrerel.app.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.nfc.*;
import android.nfc.tech.*;
import android.os.Bundle;
import android.view.ViewGroup;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Phone.class)
public class AppTest {
  /**
   * The reader's SELECT: header 00 a4 04 00, length 07, the seven AID bytes, and a 00 Le byte.
   */
  static final String SELECT = "00a4040007f0494e4650415900";
  /**
   * Built for each test before playDart runs, so the Dart handlers sit on this activity. A test
   * that relaunches gets an activity without them.
   */
  ActivityController<MainActivity> app = launch(new Intent());
  List<String> calls = new ArrayList<>();

  /** The tapped phone. */
  @Implements(IsoDep.class)
  public static class Phone extends ShadowIsoDep {
    /**
     * Static, so tap can script the response before each tap and tests can read the last command
     * sent.
     */
    static byte[] command, response;

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) {
      command = data;
      return response;
    }
  }

  /** Plays the Dart side's handlers, noting each call as "method:arguments". */
  @Before
  public void playDart() {
    for (String channel : new String[]{"home_widget", "nfc_pay"}) {
      // Byte arrays are logged as lowercase hex, e.g. onPayRead:0102, and null logs as null.
      dart(app).setDartHandler("com.evrerel.app/" + channel, (call, result) -> calls.add(call.method + ":"
          + (call.arguments instanceof byte[] ? HexFormat.of().formatHex((byte[]) call.arguments) : call.arguments)));
    }
  }

  static byte[] hex(String digits) {
    return HexFormat.of().parseHex(digits);
  }

  Object call(String channel, String method, Object arguments) throws Exception {
    return dart(app).call("com.evrerel.app/" + channel, method, arguments);
  }

  static String answer(String command) {
    // A new service handles each command, so nothing carries over in its instance. The reply is
    // hex, e.g. 01029000.
    return HexFormat.of().formatHex(Robolectric.setupService(PayHceService.class).processCommandApdu(hex(command), null));
  }

  @Test
  public void startRegistersChannelsAndHandsOnLaunchActionOnce() throws Exception {
    app = launch(new Intent().putExtra("feature", "Balance"));
    // The launch feature "Balance" is handed over lowercased, and only once.
    assertEquals("balance", call("home_widget", "getPendingAction", null));
    assertNull(call("home_widget", "getPendingAction", null));
    for (String channel : new String[]{"integrity", "home_widget", "nfc_pay"}) {
      assertThrows(UnsupportedOperationException.class, () -> call(channel, "unknown", null));
    }
  }

  @Test
  public void newIntentReachesDartAsOnAction() {
    app.newIntent(new Intent().putExtra("feature", "topup"));
    app.newIntent(new Intent().putExtra("feature", "steal"));
    // "steal" is not an allowed action, so it sends nothing to Dart.
    assertEquals(List.of("onAction:topup"), calls);
  }

  @Test
  public void parseActionRules() {
    // Claim codes drop non-alphanumerics, so "ab-12 3" gives ab123. Codes are kept up to 16
    // characters, and 17 gives null.
    assertEquals("claim:ab123", parseAction(claim("ab-12 3")));
    assertEquals("claim:" + "a".repeat(16), parseAction(claim("a".repeat(16))));
    assertNull(parseAction(claim("a".repeat(17))));
    // A claim link whose code ends up empty gives null even with a valid widget_action, so the
    // extra is not used as a fallback.
    assertNull(parseAction(claim("-").putExtra("widget_action", "pay")));
    // widget_action is trimmed of whitespace (non-breaking space included), lowercased, and wins
    // over feature. An action that is not allowed gives null rather than falling back to feature.
    assertEquals("pay", parseAction(new Intent().putExtra("widget_action", "\u00a0 PaY\t").putExtra("feature", "topup")));
    assertNull(parseAction(new Intent().putExtra("widget_action", "steal").putExtra("feature", "topup")));
    assertEquals("topup", parseAction(new Intent().putExtra("feature", "TOPUP")));
  }

  static Intent claim(String code) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse("evrerel://claim/" + code));
  }

  @Test
  public void integrityHashesApkAndSigningCertificate() throws Exception {
    app.get().getApplicationInfo().sourceDir = "/nonexistent/app.apk";
    Exception error = assertThrows(IllegalStateException.class, () -> call("integrity", "getApkSha256", null));
    // A missing APK reaches Dart as the FileNotFoundException's class name and message.
    assertTrue(error.getMessage().startsWith("FileNotFoundException: /nonexistent/app.apk"));
    File apk = File.createTempFile("app", ".apk");
    Files.writeString(apk.toPath(), "abc");
    app.get().getApplicationInfo().sourceDir = apk.getPath();
    // The SHA-256 of the three bytes "abc", in lowercase hex.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", call("integrity", "getApkSha256", null));
    assertNull(call("integrity", "getSigningCertificateSha256", null));
    SigningInfo signing = new SigningInfo();
    shadowOf(signing).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
    shadowOf(app.get().getPackageManager()).getInternalMutablePackageInfo("com.evrerel.app").signingInfo = signing;
    assertEquals("039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81", call("integrity", "getSigningCertificateSha256", null));
  }

  @Test
  public void widgetButtonsOpenAppOnTheirActions() {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app.get()));
    for (int id : widgets.createWidgets(BalanceWidgetProvider.class, R.layout.balance_widget, 2)) {
      ViewGroup buttons = (ViewGroup) widgets.getViewFor(id);
      for (int i = 0; i < buttons.getChildCount(); i++) {
        buttons.getChildAt(i).performClick();
        // A click only records the started activity, so its intent is delivered as a new intent to
        // reach onAction.
        app.newIntent(new Intent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
      }
    }
    List<String> once = List.of("onAction:pay", "onAction:topup", "onAction:withdraw", "onAction:balance", "onAction:receive", "onAction:panic");
    // Both widgets give the six actions in the same order, so each button kept its own intent.
    assertEquals(once, calls.subList(0, 6));
    assertEquals(once, calls.subList(6, 12));
  }

  @Test
  public void payAnswersSelectWithLatestPayloadAndTellsDart() throws Exception {
    call("nfc_pay", "startPay", hex("0102"));
    assertEquals("01029000", answer(SELECT));
    call("nfc_pay", "startPay", hex("03"));
    // A later startPay replaces the payload, and every answered SELECT sends onPaySent.
    assertEquals("039000", answer(SELECT));
    assertEquals(List.of("onPaySent:null", "onPaySent:null"), calls);
    assertEquals(new ComponentName(app.get(), PayHceService.class), ShadowCardEmulation.getPreferredService());
    app.pause().resume();
    assertEquals("039000", answer(SELECT));
  }

  @Test
  public void payRefusesOtherCommandsAndWhenNotPaying() throws Exception {
    call("nfc_pay", "startPay", hex("01"));
    assertEquals("6a82", answer("00a4040007f0494e4650415800"));
    assertEquals("6a82", answer("00a4040007f0494e"));
    app.pause();
    // While paused, after stopPay and after destroy, even the right SELECT is refused. No refused
    // command sends onPaySent.
    assertEquals("6a82", answer(SELECT));
    app.resume();
    call("nfc_pay", "stopPay", null);
    assertEquals("6a82", answer(SELECT));
    call("nfc_pay", "startPay", hex("01"));
    app.pause().stop().destroy();
    assertEquals("6a82", answer(SELECT));
    assertEquals(List.of(), calls);
  }

  void tap(String response) {
    Phone.response = hex(response);
    Tag tag = Tag.createMockTag(new byte[]{1}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
    shadowOf(NfcAdapter.getDefaultAdapter(app.get())).dispatchTagDiscovered(tag);
  }

  @Test
  public void readerHandsTappedPayloadToDart() throws Exception {
    ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app.get()));
    call("nfc_pay", "startReader", null);
    tap("01029000");
    assertEquals(SELECT, HexFormat.of().formatHex(Phone.command));
    tap("039000");
    // 6a82 lacks the 9000 ending, so it gives no third onPayRead.
    tap("6a82");
    assertEquals(List.of("onPayRead:0102", "onPayRead:03"), calls);
    app.pause();
    // Reader mode is off while paused and back on at resume, until stopReader leaves it off across
    // a resume.
    assertFalse(nfc.isInReaderMode());
    app.resume();
    assertTrue(nfc.isInReaderMode());
    call("nfc_pay", "stopReader", null);
    app.pause().resume();
    assertFalse(nfc.isInReaderMode());
  }
}
