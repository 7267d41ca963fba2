/*
 * Starts Home as the system would and hands tests the pieces they need. It resolves the HOME
 * intent, builds whatever activity answers it, and digs out the WebView, whose RecordingWebView
 * shadow keeps every script Java sends. It then takes the RCHome bridge and calls ready(), so held
 * events reach the page before a test begins. await then polls those recorded scripts with real
 * time, running the main looper on each round.
 */
package com.tornelin.home;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tornelin.stubs.RecordingWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Home started as the system starts it, its page's bridge, and what Java sends the page. */
final class Started {
    final ActivityController<? extends HomeActivity> controller;
    final HomeActivity activity;
    final WebView web;
    final HomeActivity.Bridge bridge;
    final RecordingWebView page;

    /** the HOME intent, resolved and started; the page has said ready */
    Started() throws Exception {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Resolving HOME instead of naming HomeActivity makes these tests fail if the manifest
        // stops answering HOME; the class found must still extend HomeActivity, or asSubclass
        // throws.
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(home, 0);
        home.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        controller = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(HomeActivity.class), home).setup();
        activity = controller.get();
        web = page(activity);
        page = Shadow.extract(web);
        bridge = (HomeActivity.Bridge) page.getJavascriptInterface("RCHome");
        // ready() comes before idle(), because scripts Home holds until the page is ready are only
        // sent once both have happened.
        bridge.ready();
        idle();
    }

    /** the WebView that HomeActivity shows now */
    static WebView page(HomeActivity a) {
        // Assumes the content view's first child is a ViewGroup whose first child is the WebView;
        // changing that layout breaks this cast.
        return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** waits for a script sent to the page that holds all of the given parts, and returns it */
    String await(String... parts) throws InterruptedException {
        // Polls every 20 ms for up to ten seconds of wall time and runs the main looper on each
        // round, so work posted by other threads gets delivered.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            // The list is locked while scanned so it is not iterated during an append.
            synchronized (page.scripts) {
                for (String s : page.scripts) {
                    boolean all = true;
                    // Parts are plain substrings in any order; with no parts, the first recorded
                    // script is returned.
                    for (String p : parts) all &= s.contains(p);
                    if (all) return s;
                }
            }
        }
        fail("the page never got " + String.join(" ", parts) + " in " + page.scripts);
        // fail throws, so this return is never reached.
        return null;
    }
}
