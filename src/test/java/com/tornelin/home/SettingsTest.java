/*
 * Checks the settings entries: which ones are listed, which app opens them, the Bluetooth
 * permission step for remotes, the home role request, and the network and storage status.
 */
package com.tornelin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.tornelin.stubs.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static void settingsApp(String pkg, String... actions) throws Exception {
        Device.app(pkg, "Settings", "1");
        // Each activity is named after the last part of its action, so the Wi-Fi action in
        // "com.android.settings" becomes "com.android.settings.WIFI_SETTINGS".
        for (String a : actions) Device.activity(pkg, pkg + "." + a.substring(a.lastIndexOf('.') + 1), a, Intent.CATEGORY_DEFAULT);
    }

    @Test public void settingsOpenTheTvSettingsWhenTwoAnswer() throws Exception {
        settingsApp("com.android.settings", Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS);
        settingsApp("com.android.tv.settings", Settings.ACTION_WIFI_SETTINGS);
        Started s = new Started();
        // One entry is listed for each settings screen that some app handles: Wi-Fi gives
        // "network" and Bluetooth gives "remotes".
        assertEquals("[\"network\",\"remotes\"]", s.bridge.settingsList());

        assertTrue(s.bridge.settings("network"));
        Started.idle();
        // Two apps handle Wi-Fi, and the TV settings app is the one chosen.
        assertEquals("com.android.tv.settings", shadowOf(s.activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test public void remotesAskForBluetoothAndARefusalToasts() throws Exception {
        settingsApp("com.android.settings", Settings.ACTION_BLUETOOTH_SETTINGS);
        Started s = new Started();
        assertTrue(s.bridge.settings("remotes"));
        Started.idle();
        // Opening remotes asks for BLUETOOTH_CONNECT before anything else.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(s.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(s.activity).getNextStartedActivity();   // the system's permission request
        // The refusal is delivered with request code 3.
        s.activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_DENIED});
        s.await("Home.emit(\"toast\",null)");
        // After a refusal, no settings screen is opened.
        assertNull(shadowOf(s.activity).getNextStartedActivity());
    }

    @Test public void requestHomeAsksForTheHomeRole() throws Exception {
        Started s = new Started();
        // The request is only made when the home role is available.
        shadowOf(s.activity.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
        assertTrue(s.bridge.requestHome());
        Started.idle();
        assertEquals("android.app.role.action.REQUEST_ROLE",
                shadowOf(s.activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test public void statusGivesNetworkAndStorage() throws Exception {
        Started s = new Started();
        ConnectivityManager cm = s.activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID carries the system's quotes, and the status removes them, giving "Lounge".
        shadowOf(wifi).setSSID("\"Lounge\"");
        shadowOf(wifi).setRssi(-50);
        shadowOf((WifiManager) s.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        JSONObject net = new JSONObject(s.bridge.network());
        assertEquals("wifi", net.getString("type"));
        assertTrue(net.getBoolean("online"));
        assertEquals("Lounge", net.getString("name"));
        // A signal of -50 dBm is shown as 3 bars.
        assertEquals(3, net.getInt("bars"));
        JSONObject disk = new JSONObject(s.bridge.storage());
        // Free space never exceeds the total.
        assertTrue(disk.getLong("total") >= disk.getLong("free"));
    }
}
