/*
 * Keeps a foreground service running that turns on the global adb_wifi_enabled setting whenever
 * the active network is Wi-Fi with the network id saved as home. The static configureHome and
 * toggle methods own the "enabled" flag and the saved "networkId" in the shared "connection"
 * preferences, and they start or stop the service; the boot receiver reads the same flag. Once
 * created, the service runs check on the main-thread handler every minute and whenever the default
 * network changes. Each check rewrites a small JSON status file in the app's external files
 * directory.
 */
package com.syvirio.grabcreator;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Foreground service that requests wireless debugging while connected to the saved home Wi-Fi. */
public final class ConnectionService extends Service {
    /**
     * All checks run on this main-looper handler, so lastAttempt is only read and written from one
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback callback;
    /**
     * Elapsed-realtime time of the last write of adb_wifi_enabled=1; it starts at zero, so once
     * uptime exceeds ten seconds the first home check requests at once.
     */
    private long lastAttempt;

    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("connection", MODE_PRIVATE); }
    /**
     * Returns -1 when no WifiManager is available, otherwise the id of the current Wi-Fi
     * connection; configureHome treats a negative id as no usable network.
     */
    private static int networkId(Context context) {
        WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(WIFI_SERVICE);
        return wifi == null ? -1 : wifi.getConnectionInfo().getNetworkId();
    }

    /**
     * Returns false without the secure-settings permission, since the service could not change
     * adb_wifi_enabled. On the first call it saves the current Wi-Fi id as home and enables; later
     * calls keep the stored id and flag and start the service only when enabled. Example:
     * permission granted, no saved id, Wi-Fi id 3 gives networkId=3, enabled=true, service
     * started, true returned.
     */
    public static boolean configureHome(Context context) {
        if (context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) return false;
        SharedPreferences p = prefs(context);
        if (!p.contains("networkId")) {
            int id = networkId(context);
            if (id < 0) return false;
            p.edit().putInt("networkId", id).putBoolean("enabled", true).apply();
        }
        boolean enabled = p.getBoolean("enabled", false);
        if (enabled) context.startForegroundService(new Intent(context, ConnectionService.class));
        return enabled;
    }

    public static boolean toggle(Context context) {
        SharedPreferences p = prefs(context);
        // Without a saved home network, toggling means first-time setup, so the result comes from
        // configureHome rather than from flipping the flag.
        if (!p.contains("networkId")) return configureHome(context);
        boolean enabled = !p.getBoolean("enabled", false);
        p.edit().putBoolean("enabled", enabled).apply();
        if (enabled) context.startForegroundService(new Intent(context, ConnectionService.class));
        else {
            // Pausing also writes 0 to adb_wifi_enabled so wireless debugging does not stay on
            // after the service stops; a refused write is ignored and the flag stays off.
            context.stopService(new Intent(context, ConnectionService.class));
            try { Settings.Global.putInt(context.getContentResolver(), "adb_wifi_enabled", 0); }
            catch (Exception ignored) { /* writing secure settings may be refused */ }
        }
        return enabled;
    }

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("quest-connection", "GRAB home connection", NotificationManager.IMPORTANCE_LOW));
        Notification notice = new Notification.Builder(this, "quest-connection").setContentTitle("GRAB Creator connection")
            .setContentText("Ready on your saved home Wi-Fi. Tap to pause.").setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ImportActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
        // Both static starters and the boot receiver use startForegroundService, so the
        // notification must be posted here, as soon as the service is created.
        startForeground(7, notice);
        manager = getSystemService(ConnectivityManager.class);
        // Network callbacks may arrive off the main thread, so they only post check to the
        // handler.
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { handler.post(ConnectionService.this::check); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { handler.post(ConnectionService.this::check); }
        };
        manager.registerDefaultNetworkCallback(callback);
        handler.post(tick);
    }

    /**
     * Runs a check and re-posts itself every 60 seconds until onDestroy clears the handler.
     */
    private final Runnable tick = new Runnable() { @Override public void run() { check(); handler.postDelayed(this, 60000); } };

    private void check() {
        try {
            SharedPreferences p = prefs(this);
            // The flag is the shared off switch: a check that finds it false stops the service,
            // which also covers a pause made while a callback was still queued.
            if (!p.getBoolean("enabled", false)) { stopSelf(); return; }
            NetworkCapabilities c = manager.getNetworkCapabilities(manager.getActiveNetwork());
            // Home requires Wi-Fi transport and a current network id equal to the saved one; the
            // default -2 can never match the -1 returned without a WifiManager.
            boolean home = c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && networkId(this) == p.getInt("networkId", -2);
            String status;
            if (!home) status = "Waiting for saved home Wi-Fi";
            else if (Settings.Global.getInt(getContentResolver(), "adb_wifi_enabled", 0) == 1) status = "Home wireless connection enabled";
            else {
                // The setting is rewritten at most once per 10 seconds; for example, lastAttempt
                // 50000 ms and a check at 55000 ms gives 5000, so the status reads waiting and
                // nothing is written.
                if (SystemClock.elapsedRealtime() - lastAttempt > 10000) { lastAttempt = SystemClock.elapsedRealtime(); Settings.Global.putInt(getContentResolver(), "adb_wifi_enabled", 1); status = "Requested home wireless connection; approve any headset prompt"; }
                else status = "Waiting for wireless approval";
            }
            // Each check overwrites the status file; enabled is always true here because disabled
            // checks returned earlier.
            JSONObject s = new JSONObject().put("enabled", true).put("homeNetwork", home).put("status", status)
                .put("checkedAt", System.currentTimeMillis()).put("bootCount", Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, -1));
            File dir = getExternalFilesDir(null);
            if (dir != null) try (FileOutputStream out = new FileOutputStream(new File(dir, "connection-status.json"))) { out.write(s.toString().getBytes(StandardCharsets.UTF_8)); }
        } catch (Exception error) { Log.w("GrabConnection", "Connection setup needs attention: " + error.getClass().getSimpleName()); }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and every start
     * command also triggers an immediate check.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { handler.post(this::check); return START_STICKY; }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Removing every handler message stops the tick loop and any queued checks before the network
     * callback is unregistered.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); if (callback != null) manager.unregisterNetworkCallback(callback); super.onDestroy(); }
}
