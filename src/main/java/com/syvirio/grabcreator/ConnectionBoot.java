/*
 * Restarts the connection foreground service when a broadcast arrives, but only if the shared
 * "connection" preferences still mark it enabled.
 */
package com.syvirio.grabcreator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ConnectionBoot extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (context.getSharedPreferences("connection", Context.MODE_PRIVATE).getBoolean("enabled", false)) {
            context.startForegroundService(new Intent(context, ConnectionService.class));
        }
    }
}
