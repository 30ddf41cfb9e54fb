package ru.quaralix.utranscontrol;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

/**
 * Host card emulation service. Each APDU from a reader is answered by CardEmulator, which hands it
 * to native code.
 */
public class NfcExchService extends HostApduService {

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        return CardEmulator.processCommandApdu(commandApdu, extras);
    }

    @Override
    public void onDeactivated(int reason) {
    }
}
