/*
 * Robolectric tests for ConnectionService and the boot broadcast handling that starts it. Each
 * test begins with the "connection" preferences holding saved network id 3 and enabled true. The
 * tests fake the current Wi-Fi network id and the Global setting adb_wifi_enabled, drive the
 * service, and read back the status it writes to connection-status.json in the external files
 * directory. The helpers drain the main looper before reading that file, so work the service
 * posted there has run.
 */
package com.syvirio.grabcreator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Written with commit so the values are stored before the service or boot receiver reads them;
     * tests that later flip "enabled" also use commit.
     */
    @Before public void homeSaved() { app.getSharedPreferences("connection", Context.MODE_PRIVATE).edit().putInt("networkId", 3).putBoolean("enabled", true).commit(); }

    /** Puts the device on a Wi-Fi network with this network id, as the default network. */
    static void onWifi(Application app, int id) {
        // The network id is set on the WifiInfo that WifiManager reports, and the transport type
        // on the active network's capabilities, so code checking either source sees the same Wi-Fi
        // network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(id);
        shadowOf((WifiManager)app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities are attached to whatever getActiveNetwork returns, which makes Wi-Fi
        // the transport of the default network.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
    }

    /**
     * Sends a start command (flags 0, start id 1) to a service that is already created, then
     * returns the status that command produced.
     */
    String check(ServiceController<ConnectionService> service) throws Exception {
        service.startCommand(0, 1);
        return status();
    }

    String status() throws Exception {
        // Runs the tasks queued on the main looper so the status file read next reflects them.
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(Files.readString(new File(app.getExternalFilesDir(null), "connection-status.json").toPath())).getString("status");
    }

    @Test public void checkTurnsOnWirelessDebuggingOnlyOnHomeWifi() throws Exception {
        onWifi(app, 3);
        Settings.Global.putInt(app.getContentResolver(), "adb_wifi_enabled", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Only create runs here, with no start command, yet a foreground notification and a first
        // status are expected from it.
        ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class).create();
        Intent tap = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(ImportActivity.class.getName(), tap.getComponent().getClassName());
        // Network id 3 matches the saved id and wireless debugging was off, so creation switches
        // adb_wifi_enabled to 1 and reports the request.
        assertEquals("Requested home wireless connection; approve any headset prompt", status());
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "adb_wifi_enabled", 0));
        // Resetting the setting to 0 makes the next check see it not yet applied, so it reports
        // waiting rather than enabled.
        Settings.Global.putInt(app.getContentResolver(), "adb_wifi_enabled", 0);
        assertEquals("Waiting for wireless approval", check(service));
        Settings.Global.putInt(app.getContentResolver(), "adb_wifi_enabled", 1);
        assertEquals("Home wireless connection enabled", check(service));
        // Id 4 differs from the saved id 3, so the service reports that it is waiting for home
        // Wi-Fi.
        onWifi(app, 4);
        assertEquals("Waiting for saved home Wi-Fi", check(service));
        // With enabled false the next command ends in the service stopping itself; its status is
        // not checked.
        app.getSharedPreferences("connection", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
        check(service);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void bootStartsServiceOnlyWhenEnabled() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the start it returns, so the null check below sees only
        // what the second broadcast did.
        assertEquals(ConnectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        app.getSharedPreferences("connection", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
