/*
 * A notification listener that other code queries through static methods: list() renders the
 * active notifications as JSON, open() and dismiss() act on one by its key, and dismissAll()
 * clears the tray. Each call goes through the live reference, which is set on connect and cleared
 * on disconnect. While the listener is unbound they do nothing or return an empty or false result.
 * Connect, disconnect, post and remove events all run the single onChange callback.
 */
package com.tornelin.home;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

// Reads the system's status-bar notifications so the launcher can list, open and dismiss them. The
// system starts the listener; a static WeakReference points at the running instance.
public class Notifs extends NotificationListenerService {

    private static volatile WeakReference<Notifs> live = new WeakReference<>(null);
    private static volatile Runnable onChange;     // called whenever the tray changes

    static void setOnChange(Runnable r) { onChange = r; }
    static boolean connected()          { return live.get() != null; }

    @Override public void onListenerConnected() { live = new WeakReference<>(this); changed(); }
    @Override public void onListenerDisconnected() { live = new WeakReference<>(null); changed(); }
    @Override public void onNotificationPosted(StatusBarNotification sbn) { changed(); }
    @Override public void onNotificationRemoved(StatusBarNotification sbn) { changed(); }

    /**
     * Reads the volatile field once, so a concurrent setOnChange(null) can't null it between the
     * check and the call.
     */
    private static void changed() { Runnable r = onChange; if (r != null) r.run(); }

    // All current notifications as a JSON array, newest first, skipping our own and group summaries.
    static String list(PackageManager pm, String self) {
        JSONArray out = new JSONArray();
        Notifs n = live.get();
        if (n == null) return out.toString();
        try {
            StatusBarNotification[] all = n.getActiveNotifications();
            if (all == null) return out.toString();
            // Sorts by descending post time, so a notification posted at 5000 comes before one
            // posted at 3000.
            Arrays.sort(all, (a, b) -> Long.compare(b.getPostTime(), a.getPostTime()));
            for (StatusBarNotification sbn : all) {
                Notification note = sbn.getNotification();
                if (sbn.getPackageName().equals(self)) continue;                       // not our own
                if ((note.flags & Notification.FLAG_GROUP_SUMMARY) != 0) continue;     // skip the collapsed summary
                Bundle b = note.extras;
                CharSequence title = b == null ? null : b.getCharSequence(Notification.EXTRA_TITLE);
                CharSequence body  = b == null ? null : b.getCharSequence(Notification.EXTRA_TEXT);
                CharSequence big   = b == null ? null : b.getCharSequence(Notification.EXTRA_BIG_TEXT);
                // Notifications with neither a title nor a text have nothing to show and are left
                // out.
                if (title == null && body == null) continue;
                String label;
                // Falls back to the package name when the app's label can't be looked up.
                try { label = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(sbn.getPackageName(), 0))); }
                catch (Exception e) { label = sbn.getPackageName(); }
                // The text field prefers the expanded big text over the short text, and missing
                // strings become empty.
                out.put(new JSONObject()
                    .put("key", sbn.getKey())
                    .put("pkg", sbn.getPackageName())
                    .put("app", label)
                    .put("title", title == null ? "" : title.toString())
                    .put("text", big != null ? big.toString() : (body == null ? "" : body.toString()))
                    .put("time", sbn.getPostTime())
                    .put("ongoing", sbn.isOngoing())
                    .put("clearable", sbn.isClearable())
                    .put("canOpen", note.contentIntent != null));
            }
        } catch (Exception ignored) { }
        // An exception part-way stops the loop, and the entries added so far are still returned.
        return out.toString();
    }

    // Fire the notification's content intent and, if it auto-cancels, cancel it, as tapping it on
    // the shade would.
    static boolean open(String key) {
        Notifs n = live.get();
        if (n == null) return false;
        try {
            // A linear search by key: an unknown key falls through to false, and a failed send,
            // such as a cancelled PendingIntent, returns false from the catch.
            for (StatusBarNotification sbn : n.getActiveNotifications()) {
                if (!sbn.getKey().equals(key)) continue;
                PendingIntent pi = sbn.getNotification().contentIntent;
                if (pi == null) return false;
                pi.send();
                // The cancel comes after send, so a send that throws leaves the notification in
                // place.
                if ((sbn.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    n.cancelNotification(key);
                return true;
            }
        } catch (Exception e) { return false; }
        return false;
    }

    /**
     * Failures are swallowed, so the caller gets no sign of whether the notification was removed.
     */
    static void dismiss(String key) {
        Notifs n = live.get();
        if (n == null) return;
        try { n.cancelNotification(key); } catch (Exception ignored) { }
    }

    static void dismissAll() {
        Notifs n = live.get();
        if (n == null) return;
        try { n.cancelAllNotifications(); } catch (Exception ignored) { }
    }
}
