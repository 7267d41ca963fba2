/*
 * Checks that the screensaver starts SaverActivity, which shows the saver page with the stored
 * preferences and closes on a key, and that the dream builds the same page.
 */
package com.tornelin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tornelin.stubs.RecordingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class SaverTest {
    private static final String SAVER = "https://appassets.androidplatform.net/assets/www/saver.html";

    @Test public void theScreensaverShowsTheSaverPageUntilAKey() throws Exception {
        Started s = new Started();
        // These preferences are expected back, unchanged, from the saver page's bridge.
        s.bridge.setSaverPrefs("{\"guide\":true}");
        assertTrue(s.bridge.screensaver());
        Started.idle();
        Intent saver = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(SaverActivity.class.getName(), saver.getComponent().getClassName());

        ActivityController<SaverActivity> c = Robolectric.buildActivity(SaverActivity.class, saver).setup();
        // The saver's WebView is the first child of the content view.
        RecordingWebView page = Shadow.extract(((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(SAVER, page.getLastLoadedUrl());
        assertEquals("{\"guide\":true}", ((Saver.Bridge) page.getJavascriptInterface("RCSaver")).prefs());

        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // A single key release ends the screensaver.
        assertTrue(c.get().isFinishing());
    }

    @Test public void theDreamShowsTheSamePage() {
        WebView web = Saver.page(RuntimeEnvironment.getApplication(), () -> {});
        RecordingWebView page = Shadow.extract(web);
        assertEquals(SAVER, page.getLastLoadedUrl());
        // With no stored preferences, the page gets "{}".
        assertEquals("{}", ((Saver.Bridge) page.getJavascriptInterface("RCSaver")).prefs());
    }
}
