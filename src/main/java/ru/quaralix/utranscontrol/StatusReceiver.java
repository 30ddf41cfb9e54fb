package ru.quaralix.utranscontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each status intent it receives to native code.
 */
public class StatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BroadcastProcessApi.processStatusIntent(intent);
    }
}
