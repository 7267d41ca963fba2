/*
 * An accessibility service that watches window changes and starts HomeActivity when one of the
 * listed stock launchers shows an activity window. Its connected instance is kept in a static weak
 * reference, which running() and act() read so other code can check the service and trigger global
 * actions.
 */
package com.tornelin.home;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;

// Brings the launcher back when a stock TV launcher comes to the front.
public class Keeper extends AccessibilityService {

    private static final String[] STOCK = {
        "com.google.android.apps.tv.launcherx",
        "com.google.android.tvlauncher",
        "com.google.android.leanbacklauncher",
        "com.amazon.tv.launcher",
    };

    /**
     * Uptime of the last relaunch, used for the 800 ms debounce; zero until the first jump.
     */
    private long lastJump;

    @Override
    protected void onServiceConnected() { live = new WeakReference<>(this); }

    @Override
    public boolean onUnbind(Intent intent) { live = new WeakReference<>(null); return super.onUnbind(intent); }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        if (e.getPackageName() == null) return;
        String pkg = e.getPackageName().toString();
        boolean stock = false;
        for (String s : STOCK) if (s.equals(pkg)) { stock = true; break; }
        if (!stock) return;
        // Only react to activity windows, not dialogs or other windows of the stock launcher.
        CharSequence cls = e.getClassName();
        // A null class name still passes and triggers the jump.
        if (cls != null && !cls.toString().contains("Activity")) return;
        long now = SystemClock.uptimeMillis();
        // Events at 1000 and 1500 ms give one jump; an event at 1900 ms is 900 ms after the last
        // jump and jumps again.
        if (now - lastJump < 800) return;            // debounce repeated events
        lastJump = now;
        startActivity(new Intent(this, HomeActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    @Override
    public void onInterrupt() {}

    // ==== state =================================================================================

    private static volatile WeakReference<Keeper> live = new WeakReference<>(null);

    static boolean running()               { return live.get() != null; }

    // "sleep" locks the screen (API 28+), "power" opens the power dialog.
    static boolean act(String what) {
        Keeper k = live.get();
        if (k == null) return false;
        // Below API 28, or for any other word, nothing runs and false is returned.
        if ("sleep".equals(what) && Build.VERSION.SDK_INT >= 28) return k.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
        if ("power".equals(what))  return k.performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
        return false;
    }
}
