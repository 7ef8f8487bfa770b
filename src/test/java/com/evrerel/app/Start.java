/*
 * launch turns on the NFC and host card emulation features, then takes MainActivity through setup,
 * from create to resume. dart returns that activity's messenger for playing the Dart side. start
 * builds a VIEW intent from system properties and prints the pending action.
 */
package com.evrerel.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/** The app's start, not a test (see README): MainActivity on a phone with NFC, and the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  static ActivityController<MainActivity> launch(Intent intent) {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    // Set before buildActivity, so the features are present when the activity is created.
    Shadows.shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
    Shadows.shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static BinaryMessenger dart(ActivityController<MainActivity> app) {
    return app.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
  }

  @Test
  public void start() throws Exception {
    String link = System.getProperty("link");
    // Without a link property the intent has no data, and without widget_action the extra is null.
    Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
    intent.putExtra("widget_action", System.getProperty("widget_action"));
    Object action = dart(launch(intent)).call("com.evrerel.app/home_widget", "getPendingAction", null);
    System.out.println(action == null ? "no pending action" : action);
  }
}
