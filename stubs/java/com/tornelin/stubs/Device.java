package com.tornelin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Stand-in for the apps installed on a TV: puts packages and their activities on the Robolectric
 *  device, as the system's package manager would hold them. */
public final class Device {
    private Device() {}

    static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** installs a package with a label and a version name */
    public static PackageInfo app(String pkg, String label, String version) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionName = version;
        p.applicationInfo = ai;
        packages().installPackage(p);
        return p;
    }

    /** gives an installed package a plain icon of one colour */
    public static void icon(String pkg, int color) {
        packages().setApplicationIcon(pkg, new ColorDrawable(color));
    }

    /** adds an activity to an installed package, answering the action with the categories given */
    public static ActivityInfo activity(String pkg, String cls, String action, String... categories)
            throws PackageManager.NameNotFoundException {
        IntentFilter f = new IntentFilter(action);
        for (String c : categories) f.addCategory(c);
        return activity(pkg, cls, f);
    }

    /** adds an activity to an installed package, answering the filter */
    public static ActivityInfo activity(String pkg, String cls, IntentFilter f) throws PackageManager.NameNotFoundException {
        ActivityInfo a = new ActivityInfo();
        a.packageName = pkg;
        a.name = cls;
        // Every activity added here is marked exported, whatever the app's own manifest would
        // declare.
        a.exported = true;
        a.applicationInfo = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
        packages().addOrUpdateActivity(a);
        packages().addIntentFilterForActivity(new ComponentName(pkg, cls), f);
        return a;
    }
}
