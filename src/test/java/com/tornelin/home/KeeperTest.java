/*
 * Checks that the accessibility service brings the home activity back to the front when a stock
 * launcher window appears, and that the bridge's power action works only while the service is
 * connected.
 */
package com.tornelin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class KeeperTest {
    @Test public void aStockLauncherBringsHomeBackAndPowerNeedsTheKeeper() throws Exception {
        Started s = new Started();
        // Before the service exists, the bridge reports that the power action is unavailable.
        assertFalse(s.bridge.power("power"));
        Keeper k = Robolectric.setupService(Keeper.class);
        k.onServiceConnected();
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName("com.google.android.tvlauncher");
        e.setClassName("com.google.android.tvlauncher.MainActivity");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));   // a device's uptime is past the debounce
        k.onAccessibilityEvent(e);
        Intent home = shadowOf(k).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The home activity is brought back to the front rather than started as a new instance.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        assertTrue(s.bridge.power("power"));
        // With the service connected, the power action opens the system power dialog.
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG), shadowOf(k).getGlobalActionsPerformed());
        k.onUnbind(new Intent());
        // After unbind, the bridge reports the power action as unavailable again.
        assertFalse(s.bridge.power("power"));
    }
}
