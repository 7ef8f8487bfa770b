/*
 * Host card emulation service that answers a reader's SELECT for PAY_AID with the payload
 * MainActivity placed in responsePayload followed by 90 00, then runs paymentCallback. Any other
 * command, or that SELECT while no payload is set, gets 6A 82.
 */
package com.evrerel.app;

import callbacks.ActivityCallback;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import kotlin.collections.ArraysKt;

import java.util.Arrays;

public final class PayHceService extends HostApduService {
    public static final byte[] PAY_AID = {(byte) 0xF0, 0x49, 0x4E, 0x46, 0x50, 0x41, 0x59};
    public static final byte[] STATUS_SUCCESS = {(byte) 0x90, 0x00};
    public static final byte[] STATUS_FILE_NOT_FOUND = {(byte) 0x6A, (byte) 0x82};
    public static volatile byte[] responsePayload;
    public static volatile ActivityCallback paymentCallback;

    @Override
    public final byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        byte[] response = STATUS_FILE_NOT_FOUND;
        // SELECT by AID with a 7-byte AID
        if (commandApdu.length >= 12 && commandApdu[0] == 0 && commandApdu[1] == (byte) 0xA4 && commandApdu[2] == 4 && commandApdu[4] == 7) {
            byte[] aid = ArraysKt.copyOfRange(commandApdu, 5, 12);
            if (Arrays.equals(aid, PAY_AID)) {
                // Each volatile static is read once into a local, so the activity clearing it
                // concurrently cannot cause a null between the check and the use.
                byte[] data = responsePayload;
                if (data != null) {
                    response = ArraysKt.plus(data, STATUS_SUCCESS);
                    ActivityCallback callback = paymentCallback;
                    if (callback != null) callback.call();
                }
            }
        }
        return response;
    }

    @Override
    public final void onDeactivated(int reason) {
    }
}
