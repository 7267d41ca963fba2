/*
 * Checks how remote keys reach the page as JavaScript calls: short and held OK presses, Back, and
 * text mode, where keys go to the keyboard instead.
 */
package com.tornelin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    /**
     * Builds a key event whose event time is heldMs after its down time. Then it runs pending
     * main-thread work so that the scripts have been evaluated before the test asserts.
     */
    private static void press(Started s, int action, int code, int repeat, long heldMs) {
        long down = SystemClock.uptimeMillis();
        s.activity.dispatchKeyEvent(new KeyEvent(down, down + heldMs, action, code, repeat));
        Started.idle();
    }

    @Test public void remoteKeysReachThePage() throws Exception {
        Started s = new Started();
        press(s, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0);
        assertEquals("window.Home&&Home.key(\"left\",0)", s.page.getLastEvaluatedJavascript());

        press(s, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0, 0);
        // A repeat of the DOWN event 600 ms in counts as a hold.
        press(s, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 600);
        // Releasing after a hold sends no "ok", so one press never gives both actions.
        press(s, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0, 700);
        assertTrue(s.page.scripts.contains("window.Home&&Home.key(\"hold\",0)"));
        assertFalse(s.page.scripts.contains("window.Home&&Home.key(\"ok\",0)"));

        press(s, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0, 0);
        // A release 100 ms after the press is a short press and gives "ok".
        press(s, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0, 100);
        assertEquals("window.Home&&Home.key(\"ok\",0)", s.page.getLastEvaluatedJavascript());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));   // past the double-back window
        press(s, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0);
        assertEquals("window.Home&&Home.back()", s.page.getLastEvaluatedJavascript());
    }

    @Test public void textModeHandsKeysToTheKeyboardUntilUpOrDown() throws Exception {
        Started s = new Started();
        s.bridge.setTextMode(true);
        int before = s.page.scripts.size();
        press(s, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5, 0, 0);
        // In text mode a digit goes to the keyboard, so no script is evaluated.
        assertEquals(before, s.page.scripts.size());

        press(s, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0, 0);
        // Down leaves text mode. The page gets textBack and then the down key itself.
        assertTrue(s.page.scripts.subList(before, s.page.scripts.size()).containsAll(List.of(
                "window.Home&&Home.textBack()", "window.Home&&Home.key(\"down\",0)")));
        press(s, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5, 0, 0);
        // Once out of text mode, digits reach the page as "d5" and the like.
        assertEquals("window.Home&&Home.key(\"d5\",0)", s.page.getLastEvaluatedJavascript());
    }
}
