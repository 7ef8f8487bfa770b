/*
 * Flutter host activity that turns launch intents into actions for the Dart side and drives NFC
 * card emulation and reader mode. configureFlutterEngine registers three method channels with
 * ChannelHandler variants and stores the action parsed from the launch intent in pendingAction.
 * Later intents go through onNewIntent, which sends the action over the home_widget channel or
 * queues it. Payment data is shared with PayHceService through that class's static fields:
 * registerPayService sets them, onPause clears the payload and drops the preferred service and
 * reader mode, and onResume restores both from pendingPayData and readerModeEnabled.
 */
package com.evrerel.app;

import callbacks.ActivityCallback;
import callbacks.ByteFormatter;

import bridge.ChannelHandler;
import bridge.TagReaderCallback;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;

import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;

@SuppressWarnings("deprecation")
public final class MainActivity extends FlutterActivity {

    /**
     * parseAction returns null for any trimmed, lowercased extra outside this set.
     */
    public static final Set<String> ALLOWED_ACTIONS = ArraysKt.toSet(new String[]{"pay", "topup", "withdraw", "balance", "receive", "panic"});
    /**
     * Holds the launch intent's action, or the latest one that arrived before the home_widget
     * channel existed; null when none parsed.
     */
    public String pendingAction;
    public MethodChannel homeWidgetChannel;
    public MethodChannel nfcPayChannel;
    /**
     * When true, resumeReaderMode turns NFC reader mode on at every onResume.
     */
    public boolean readerModeEnabled;
    /**
     * Kept here because onPause clears PayHceService.responsePayload, so onResume can register the
     * payload again.
     */
    public byte[] pendingPayData;

    public static String parseAction(Intent intent) {
        if (intent == null) return null;
        Uri data = intent.getData();
        if (data != null && "evrerel".equals(data.getScheme()) && "claim".equals(data.getHost())) {
            String raw = data.getLastPathSegment();
            if (raw == null) raw = "";
            // keep only letters and digits of the claim code
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (Character.isLetterOrDigit(c)) builder.append(c);
            }
            String sanitised = builder.toString();
            // An empty or over-long code rejects the whole intent; the extras are not consulted as
            // a fallback.
            if (sanitised.length() == 0 || sanitised.length() > 16) return null;
            return "claim:" + sanitised;
        }
        String action = intent.getStringExtra("widget_action");
        if (action == null) action = intent.getStringExtra("feature");
        String normalised = null;
        if (action != null) {
            // trim whitespace and space separators from both ends
            int start = 0;
            int end = action.length();
            while (start < end && (Character.isWhitespace(action.charAt(start)) || Character.isSpaceChar(action.charAt(start)))) start++;
            while (end > start && (Character.isWhitespace(action.charAt(end - 1)) || Character.isSpaceChar(action.charAt(end - 1)))) end--;
            // Locale.ROOT keeps the match independent of the device locale, so a Turkish locale
            // cannot change how "I" is lowercased.
            normalised = action.substring(start, end).toLowerCase(Locale.ROOT);
        }
        return normalised != null && CollectionsKt.contains(ALLOWED_ACTIONS, normalised) ? normalised : null;
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks, so large files are never loaded whole,
     * and closes the stream on both the success and the failure path.
     */
    public static String fileSha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream stream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            while (true) {
                int r = stream.read(buffer);
                if (r < 0) break;
                digest.update(buffer, 0, r);
            }
        } catch (Throwable e) {
            // On failure the stream is passed to CloseableKt.closeFinally with the original error,
            // which is then rethrown; the success path closes it below.
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(stream, e);
            }
        }
        stream.close();
        byte[] h = digest.digest();
        // Empty separator, prefix and postfix join the 32 digest bytes, each rendered by
        // ByteFormatter, into one string; a limit of -1 means no truncation, so "..." is never
        // appended.
        return ArraysKt.joinToString(h, "", "", "", -1, "...", new ByteFormatter(8));
    }

    /**
     * On API 28 and above this reads SigningInfo, taking the first APK contents signer when there
     * are several and otherwise the first certificate-history entry. Older versions take the first
     * entry of the legacy signatures. Returns null when no signature is found.
     */
    public final String signingCertificateSha256() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        Signature signature;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            if (signingInfo == null) return null;
            Signature[] signers = signingInfo.hasMultipleSigners()
                    ? signingInfo.getApkContentsSigners()
                    : signingInfo.getSigningCertificateHistory();
            signature = signers.length != 0 ? signers[0] : null;
        } else {
            Signature[] signatures = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            signature = signatures != null && signatures.length != 0 ? signatures[0] : null;
        }
        if (signature == null) return null;
        byte[] h = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
        return ArraysKt.joinToString(h, "", "", "", -1, "...", new ByteFormatter(8));
    }

    /**
     * The payload and callback are stored before any NFC call, so they stay set even when there is
     * no adapter or setting the preferred service throws, because every exception is caught.
     */
    public final void registerPayService(byte[] data) {
        PayHceService.responsePayload = data;
        PayHceService.paymentCallback = new ActivityCallback(this, 5);
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            if (adapter == null) return;
            CardEmulation.getInstance(adapter).setPreferredService(
                    this, new ComponentName(this, PayHceService.class));
        } catch (Throwable t) {
            ResultKt.createFailure(t);
        }
    }

    /**
     * Clearing the statics stops PayHceService from answering with this session's payload and from
     * calling back into a destroyed activity.
     */
    @Override
    public final void onDestroy() {
        PayHceService.responsePayload = null;
        PayHceService.paymentCallback = null;
        nfcPayChannel = null;
        homeWidgetChannel = null;
        super.onDestroy();
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.evrerel.app/integrity")
                .setMethodCallHandler(new ChannelHandler(this, 0));
        // This overwrites any action that onNewIntent queued earlier, even with null. It runs
        // before homeWidgetChannel is assigned, so intents arriving until then are queued.
        pendingAction = parseAction(getIntent());
        homeWidgetChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.evrerel.app/home_widget");
        homeWidgetChannel.setMethodCallHandler(new ChannelHandler(this, 1));
        nfcPayChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.evrerel.app/nfc_pay");
        nfcPayChannel.setMethodCallHandler(new ChannelHandler(this, 2));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = parseAction(intent);
        // Unrecognised intents leave both the intent and pendingAction untouched.
        if (action == null) return;
        // Removing the extras and data after parsing leaves the intent no longer carrying the
        // action.
        intent.removeExtra("widget_action");
        intent.removeExtra("feature");
        intent.setData(null);
        // Before configureFlutterEngine has run there is no channel, so the action is queued, replacing
        // any earlier one.
        if (homeWidgetChannel == null) {
            pendingAction = action;
        } else {
            // A null result callback makes this a one-way notification.
            homeWidgetChannel.invokeMethod("onAction", action, null);
        }
    }

    /**
     * Only the payload is cleared, so PayHceService answers 6A 82 while paused. Reader mode and
     * the preferred service are torn down in separate try blocks, so a failure in one does not
     * skip the other.
     */
    @Override
    public final void onPause() {
        PayHceService.responsePayload = null;
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            try {
                adapter.disableReaderMode(this);
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
        }
        try {
            if (adapter != null) {
                CardEmulation.getInstance(adapter).unsetPreferredService(this);
            }
        } catch (Throwable t) {
            ResultKt.createFailure(t);
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // This reinstates the payload and preferred service that onPause removed.
        if (pendingPayData != null) registerPayService(pendingPayData);
        resumeReaderMode();
    }

    public final void resumeReaderMode() {
        if (this.readerModeEnabled) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            if (adapter != null) {
                try {
                    // Reader mode polls NFC-A and NFC-B with platform sounds off, and each
                    // discovered tag goes to a TagReaderCallback bound to this activity.
                    adapter.enableReaderMode(this, new TagReaderCallback(this), NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
            }
        }
    }
}
