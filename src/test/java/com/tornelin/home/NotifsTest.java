/*
 * Checks the notification tray through the bridge: listing newest first without group summaries,
 * opening an entry through its content intent, and clearing them all.
 */
package com.tornelin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationListenerService;

@RunWith(RobolectricTestRunner.class)
public class NotifsTest {
    @Test public void theTrayIsListedOpenedAndCleared() throws Exception {
        Started s = new Started();
        Notifs n = Robolectric.setupService(Notifs.class);
        n.onListenerConnected();
        ShadowNotificationListenerService tray = shadowOf(n);
        Intent open = new Intent("com.example.mail.OPEN");
        tray.addActiveNotification("com.example.mail", 1, new Notification.Builder(s.activity, "c")
                .setContentTitle("Old").setContentText("first").setWhen(1).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(s.activity, 0, open, PendingIntent.FLAG_IMMUTABLE)).build());
        tray.addActiveNotification("com.example.mail", 2, new Notification.Builder(s.activity, "c")
                .setContentTitle("Group").setGroup("g").setGroupSummary(true).build());
        // Makes the chat notification's post time later, so it is listed first.
        Thread.sleep(5);
        tray.addActiveNotification("com.example.chat", 3, new Notification.Builder(s.activity, "c")
                .setContentTitle("New").setContentText("second").build());

        JSONArray list = new JSONArray(s.bridge.notifications());
        assertEquals(2, list.length());
        assertEquals("New", list.getJSONObject(0).getString("title"));
        String old = list.getJSONObject(1).getString("key");

        assertTrue(s.bridge.openNotification(old));
        assertEquals("com.example.mail.OPEN", shadowOf(s.activity.getApplication()).getNextStartedActivity().getAction());
        // The opened notification was auto-cancel, so only one is left.
        assertEquals(1, new JSONArray(s.bridge.notifications()).length());

        n.onNotificationRemoved(null);
        // A removal sends a "notifs" event with no data to the page.
        s.await("Home.emit(\"notifs\",null)");
        s.bridge.dismissAllNotifications();
        assertEquals("[]", s.bridge.notifications());
    }
}
