/*
 * Runs a launcher as one full-screen WebView page and couples it to Android in both directions.
 * The page calls native code through the inner Bridge, exposed as window.RCHome, and native code
 * feeds it events through emit, which builds a `window.Home` call. Remote keys are turned into
 * short names in dispatchKeyEvent and sent with key. Package broadcasts, notification changes,
 * periodic update checks, lifecycle steps and activity results all become emit events. Bridge
 * methods run on the WebView's JavaScript thread, so any work that touches views, `queued` or
 * `pageReady` is posted to the main-thread handler `ui`.
 */
package com.tornelin.home;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Home.
 *
 *  One WebView holds every screen; the page draws them all. Anything the web layer asks for goes
 *  through window.RCHome. Nothing here renders interface. */
public class HomeActivity extends Activity {

   /**
    * Address that buildPage loads into each new WebView.
    */
   private static final String PAGE = "https://appassets.androidplatform.net/assets/www/index.html";

   /**
    * 15 × 60 × 1000 = 900,000 ms, the interval at which periodicCheck reposts itself after its
    * first run at 15 s.
    */
   private static final long UPDATE_CHECK_MS = 15 * 60 * 1000;
   /**
    * An OK repeat counts as a hold once its event time is at least this far past its down time,
    * even if isLongPress is still false. For example, a down at 1000 and a repeat at 1560 give 560
    * ≥ 550, so the page gets "hold".
    */
   private static final long LONG_PRESS_MS   = 550;

   /**
    * Request codes that tell the callbacks apart: VOICE and ROLE return through onActivityResult,
    * and BT returns through onRequestPermissionsResult.
    */
   private static final int REQ_VOICE = 1;
   private static final int REQ_ROLE  = 2;
   private static final int REQ_BT    = 3;

   /**
    * Replaced on each buildPage. It is null only before the first build.
    */
   private WebView web;
   private FrameLayout root;

   /**
    * Main-thread handler. Posting here is how bridge and worker threads reach the WebView and the
    * `queued` and `pageReady` fields.
    */
   private final Handler ui = new Handler(Looper.getMainLooper());
   /**
    * Worker threads for fetchGuide, so that the download blocks neither the bridge thread nor the
    * main thread.
    */
   private final ExecutorService io = Executors.newCachedThreadPool();

   private SharedPreferences prefs;
   private Apps apps;
   private Updater updater;

   /** the most recently created instance, for code outside this activity */
   private static WeakReference<HomeActivity> current = new WeakReference<>(null);
   /**
    * Returns null once the last instance has been garbage collected, so callers must check for
    * null.
    */
   static HomeActivity current() { return current.get(); }

   // page → us
   /** a settings intent waiting on the Bluetooth permission */
   private Intent pendingSettings;

   // us → page, held until the page has said ready
   private final ArrayList<String> queued = new ArrayList<>();
   /**
    * Each buildPage sets this to false, and only Bridge.ready sets it to true, on the main thread.
    * While it is false, emit queues events and key drops them.
    */
   private boolean pageReady = false;

   /** edit mode under a TV keyboard: BACK, UP and DOWN leave it, everything else is the keyboard's */
   private volatile boolean textMode = false;

   /** one key call in flight at a time. Repeats that arrive while it runs are dropped. */
   private boolean keyInFlight = false;

   /**
    * Set once a held OK has sent "hold", so that the release does not also send "ok". Each fresh
    * down with repeat count 0 clears it.
    */
   private boolean okLong;
   /**
    * Uptime of the last back that onBack accepted, used for its 150 ms window.
    */
   private long    lastBackEvent;

   // ── lifecycle ────────────────────────────────────────────────────────────────────────────

   @Override protected void onCreate(Bundle b) {
      super.onCreate(b);
      current = new WeakReference<>(this);

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

      // The "home" preferences hold "bootSeen" for firstSinceBoot and "saverPrefs" from the
      // bridge.
      prefs = getSharedPreferences("home", MODE_PRIVATE);
      apps = new Apps(this);
      // Updater gets emit as its callback, so its results reach the page as events.
      updater = new Updater(this, this::emit);

      root = new FrameLayout(this);
      root.setBackgroundColor(0xFF000000);
      // Plain black frame that the WebView is added to and removed from, so buildPage can swap the
      // WebView without setting the content view again.
      setContentView(root);

      buildPage();

      // package changes trigger a fresh apps snapshot
      IntentFilter pf = new IntentFilter();
      pf.addAction(Intent.ACTION_PACKAGE_ADDED);
      pf.addAction(Intent.ACTION_PACKAGE_REMOVED);
      pf.addAction(Intent.ACTION_PACKAGE_CHANGED);
      pf.addAction(Intent.ACTION_PACKAGE_REPLACED);
      // Package broadcasts carry package: URIs, so without this scheme the filter would match none
      // of them.
      pf.addDataScheme("package");
      registerReceiver(packages, pf);

      // Any notification change becomes a "notifs" event with no data. onDestroy clears this
      // callback.
      Notifs.setOnChange(() -> emit("notifs", null));

      // first update check after 15 s, then every 15 min
      ui.postDelayed(periodicCheck, 15_000);

      // From API 33 back also arrives through this dispatcher, and below 33 it comes only as a
      // key. onBack's 150 ms window drops the copy when both arrive.
      if (Build.VERSION.SDK_INT >= 33) {
         getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
               OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBack);
      }
   }

   /** (re)creates the page's WebView; the callback handed to Web.make builds it again */
   private void buildPage() {
      // The old WebView is removed and destroyed first. Clearing pageReady makes emits queue until
      // the new page calls ready, and anything already in `queued` is flushed to the new page.
      if (web != null) { root.removeView(web); web.destroy(); }
      pageReady = false;

      // The rebuild callback is posted, so it runs on the main thread after the current call
      // returns, whichever thread invokes it.
      web = Web.make(this, apps, () -> ui.post(this::buildPage));
      // Registered before loadUrl, because an added interface becomes visible to the page only on
      // the next load.
      web.addJavascriptInterface(new Bridge(), "RCHome");

      root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

      web.loadUrl(PAGE);
      web.requestFocus();
   }

   /** a home press while this is already running tells the page */
   @Override protected void onNewIntent(Intent i) {
      super.onNewIntent(i);
      // Only an intent with the HOME category counts. Other new intents reach the page as nothing.
      if (i != null && i.hasCategory(Intent.CATEGORY_HOME)) {
         emit("home", null);
      }
   }

   @Override protected void onResume() {
      super.onResume();
      web.onResume();
      // resumeTimers is process-wide and undoes a pauseTimers made anywhere in the app.
      web.resumeTimers();
      updater.onResume();
      // The WebView is resumed before the "resume" event, so the page is running when the event
      // arrives.
      emit("resume", null);
   }

   @Override protected void onPause() {
      super.onPause();
      // Only an event here. The WebView itself is paused in onStop, so the page keeps running
      // while the activity is partly covered.
      emit("pause", null);
   }

   @Override protected void onStop() {
      super.onStop();
      web.onPause();
   }

   @Override protected void onDestroy() {
      // Drops periodicCheck and every pending post, including emits and key work not yet run.
      ui.removeCallbacksAndMessages(null);
      Notifs.setOnChange(null);
      // unregisterReceiver throws if the receiver is not registered. Any such failure is ignored.
      try { unregisterReceiver(packages); }
      catch (Exception ignored) {}
      web.destroy();
      super.onDestroy();
   }


   @Override public void onTrimMemory(int level) {
      super.onTrimMemory(level);
      // JSONObject.put declares a checked JSONException, hence the try.
      try { emit("trim", new JSONObject().put("level", level)); }
      catch (Exception ignored) {}
   }

   // ── input ─────────────────────────────────────────────────────────────────────────────────
   // The remote's keys are read here and handled in the page.

   @Override public boolean dispatchKeyEvent(KeyEvent e) {
      // Checks run in this order: BACK, then text mode, then OK, then mapped keys, and anything
      // unmapped goes to the system.
      int code = e.getKeyCode();
      int act  = e.getAction();

      if (code == KeyEvent.KEYCODE_BACK) {
         // BACK is consumed on both down and up but acts only on an up that was not canceled.
         if (act == KeyEvent.ACTION_UP && !e.isCanceled()) onBack();
         return true;
      }

      // in text mode UP and DOWN leave the input; every other key goes to it
      if (textMode) {
         // Only the down of UP or DOWN leaves text mode. Its matching up then reaches the
         // mapped-key branch with textMode already false, where it is consumed without sending a
         // second key.
         if ((code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)
               && act == KeyEvent.ACTION_DOWN) {
            textMode = false;
            // textBack is queued before key, so the page leaves the input before it moves. key is
            // dropped if the page is not ready.
            js("window.Home&&Home.textBack()");
            key(code == KeyEvent.KEYCODE_DPAD_UP ? "up" : "down", 0);
            return true;
         }
         // Every other key goes to normal dispatch, which lets the focused WebView and the
         // keyboard have it.
         return super.dispatchKeyEvent(e);
      }

      if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
            || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
         if (act == KeyEvent.ACTION_DOWN) {
            // the first down only resets; a repeat held long enough is a hold
            if (e.getRepeatCount() == 0) okLong = false;
            else if (!okLong && (e.isLongPress()
                  || e.getEventTime() - e.getDownTime() >= LONG_PRESS_MS)) {
               okLong = true;
               key("hold", 0);
            }
         } else if (act == KeyEvent.ACTION_UP) {
            // A short press sends "ok" on release. A press that already sent "hold", or whose up
            // was canceled, sends nothing.
            if (!okLong && !e.isCanceled()) key("ok", 0);
         }
         return true;
      }

      String name = keyName(code);
      if (name == null) return super.dispatchKeyEvent(e);   // volume, power: the system's

      // Only downs are sent, and the repeat count goes along, so a held arrow reaches the page as
      // repeats 1, 2, 3 and so on. Ups of mapped keys are still consumed.
      if (act == KeyEvent.ACTION_DOWN) key(name, e.getRepeatCount());
      return true;
   }

   /** every key the guide reads except BACK and OK, which dispatchKeyEvent handles itself */
   private static String keyName(int code) {
      // The digit key codes are contiguous, so KEYCODE_7 gives "d7".
      if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) return "d" + (code - KeyEvent.KEYCODE_0);
      switch (code) {
         case KeyEvent.KEYCODE_DPAD_UP:    return "up";
         case KeyEvent.KEYCODE_DPAD_DOWN:  return "down";
         case KeyEvent.KEYCODE_DPAD_LEFT:  return "left";
         case KeyEvent.KEYCODE_DPAD_RIGHT: return "right";
         // MENU and SETTINGS share one name, as do the pairs under "tv", "pageup" and "pagedown",
         // so the page cannot tell them apart.
         case KeyEvent.KEYCODE_MENU:
         case KeyEvent.KEYCODE_SETTINGS:   return "menu";
         case KeyEvent.KEYCODE_NOTIFICATION: return "notifications";
         case KeyEvent.KEYCODE_SEARCH:     return "search";
         case KeyEvent.KEYCODE_INFO:       return "info";
         case KeyEvent.KEYCODE_GUIDE:      return "guide";
         case KeyEvent.KEYCODE_TV:
         case KeyEvent.KEYCODE_LAST_CHANNEL: return "tv";
         case KeyEvent.KEYCODE_PAGE_UP:
         case KeyEvent.KEYCODE_CHANNEL_UP:    return "pageup";
         case KeyEvent.KEYCODE_PAGE_DOWN:
         case KeyEvent.KEYCODE_CHANNEL_DOWN:  return "pagedown";
         default:                          return null;
      }
   }

   /** sends a key to the page; repeats are dropped while the previous call is still running */
   private void key(String name, int repeat) {
      // Unlike emit, keys pressed before ready are lost rather than queued.
      if (web == null || !pageReady) return;
      // A first press (repeat 0) is sent even while a call is in flight. Only repeats are dropped,
      // and keyInFlight clears in the evaluateJavascript callback on the main thread.
      if (repeat > 0 && keyInFlight) return;
      keyInFlight = true;
      web.evaluateJavascript(
            "window.Home&&Home.key(" + JSONObject.quote(name) + "," + repeat + ")",
            r -> keyInFlight = false);
   }

   /** back can arrive both as a key and through the back dispatcher; a second one within 150 ms
    *  is dropped */
   private void onBack() {
      // Uses uptimeMillis, which wall-clock changes do not affect. A key up at 1000 followed by
      // the dispatcher at 1080 drops the second back.
      long now = SystemClock.uptimeMillis();
      if (now - lastBackEvent < 150) return;
      lastBackEvent = now;

      // In text mode back only asks the page to leave the input. textMode itself is left as it is
      // here.
      if (textMode) { js("window.Home&&Home.textBack()"); return; }
      js("window.Home&&Home.back()");
   }

   // ── us → page ─────────────────────────────────────────────────────────────────────────────

   /** feed an event into the page, from any thread. Held until the page has said ready. */
   void emit(String event, JSONObject data) {
      // The script is built on the caller's thread. quote escapes the event name, and
      // JSONObject.toString yields a JavaScript literal: emit("trim", {level: 20}) becomes
      // `window.Home&&Home.emit("trim",{"level":20})`.
      final String js = "window.Home&&Home.emit(" + JSONObject.quote(event) + "," + (data == null ? "null" : data) + ")";
      ui.post(() -> {
         if (web == null) return;
         // `queued` is touched only inside main-thread posts, so the plain ArrayList needs no
         // lock. Queued scripts keep their order.
         if (!pageReady) queued.add(js);
         else web.evaluateJavascript(js, null);
      });
   }

   private void js(String code) {
      // Not held before ready, unlike emit. A call made before the page defines Home does nothing,
      // because of the `window.Home&&` guard.
      ui.post(() -> { if (web != null) web.evaluateJavascript(code, null); });
   }

   /**
    * Package-level entry point for code outside the activity, reached through current().
    */
   void updateFailed(String reason) { updater.installFailed(reason); }

   private File cacheFile(String key) {
      // Strips every character except ASCII letters, digits and '-', so "my_key!" maps to
      // cache-mykey.json and "../x" to cache-x.json inside the app's files dir. Different keys can
      // map to one file.
      return new File(getFilesDir(), "cache-" + key.replaceAll("[^a-zA-Z0-9-]", "") + ".json");
   }

   /**
    * Returns false on a null intent or any start failure and logs the failure. Callers that post
    * start ignore the result.
    */
   private boolean start(Intent i) {
      if (i == null) return false;
      try {
         startActivity(i);
         return true;
      } catch (Exception e) {
         Log.w("TorneLinHome", "couldn't open " + i, e);
         return false;
      }
   }

   // ── results ───────────────────────────────────────────────────────────────────────────────

   @Override protected void onActivityResult(int req, int res, Intent data) {
      super.onActivityResult(req, res, data);
      if (req == REQ_VOICE) {
         String text = "";
         // A cancelled or empty recognition still sends "voice", with text "", so the page always
         // gets an answer.
         if (res == RESULT_OK && data != null) {
            ArrayList<String> r =
                  data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (r != null && !r.isEmpty()) text = r.get(0);
         }
         try { emit("voice", new JSONObject().put("text", text)); }
         catch (Exception ignored) {}
      } else if (req == REQ_ROLE) {
         // The page is told to re-read its status whatever the role request returned.
         emit("status", null);
      }
   }

   @Override public void onRequestPermissionsResult(int req, String[] perm, int[] gr) {
      super.onRequestPermissionsResult(req, perm, gr);
      // Handled only when a settings intent is waiting. The grant array may be empty if the
      // request was interrupted, which counts as denial and sends "toast" with no data.
      if (req == REQ_BT && pendingSettings != null) {
         if (gr.length > 0 && gr[0] == PackageManager.PERMISSION_GRANTED) start(pendingSettings);
         else emit("toast", null);
         pendingSettings = null;
      }
   }

   // ── boot ──────────────────────────────────────────────────────────────────────────────────

   private boolean firstSinceBoot() {
      // Boot time on the wall clock, derived as now minus time since boot. The 60 s tolerance
      // absorbs clock adjustments. If stored 1,000,000 and computed 1,030,000, the difference of
      // 30,000 < 60,000 means the same boot, so false.
      long boot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
      if (Math.abs(prefs.getLong("bootSeen", 0) - boot) < 60_000) return false;
      // A new boot is recorded even when it is too late to count. A first call 20 minutes after
      // boot stores it and returns false, and every later call for that boot returns false at the
      // check above.
      prefs.edit().putLong("bootSeen", boot).apply();
      // 10 × 60 × 1000 = 600,000 ms since boot, with deep sleep counted.
      return SystemClock.elapsedRealtime() < 10 * 60 * 1000;
   }

   /**
    * Reposts itself after each check. onDestroy's removeCallbacksAndMessages ends the cycle.
    */
   private final Runnable periodicCheck = new Runnable() {
      @Override public void run() {
         updater.check(false);
         ui.postDelayed(this, UPDATE_CHECK_MS);
      }
   };

   private final BroadcastReceiver packages = new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
         // For a URI of package:com.x the scheme-specific part is com.x, whose cached entry Apps
         // drops before the page is told to reload its list.
         if (i.getData() != null) apps.forget(i.getData().getSchemeSpecificPart());
         emit("apps", null);
      }
   };

   // ── the bridge the page speaks ────────────────────────────────────────────────────────────

   final class Bridge {

      /**
       * Called from the bridge thread, so the flush is posted. Each queued script runs once, in
       * order, and a rebuilt page calls this again.
       */
      @JavascriptInterface public void ready() {
         ui.post(() -> {
            pageReady = true;
            for (String s : queued) web.evaluateJavascript(s, null);
            queued.clear();
         });
      }

      /**
       * Built synchronously on the bridge thread. Any exception yields "{}", so the page must
       * allow for missing fields.
       */
      @JavascriptInterface public String info() {
         HomeActivity a = HomeActivity.this;
         try {
            return new JSONObject()
                  .put("version", "1.0.2")
                  .put("versionCode", 2)

                  .put("sdk", Build.VERSION.SDK_INT)
                  .put("android", Build.VERSION.RELEASE)
                  .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                  .put("home", Sys.isDefaultHome(a))
                  .put("notifs", Sys.notifAccess(a))
                  // whether the listener is actually connected, as against whether access is granted
                  .put("notifsLive", Notifs.connected())
                  .put("keeper", Sys.keeperOn(a))
                  .put("keeperLive", Keeper.running())
                  .put("usage", Sys.usageAccess(a))
                  .put("saver", Sys.screensaver(a))
                  .put("ourSaver", new ComponentName(HomeActivity.this, Saver.class).flattenToString())
                  // null when RetroTV is absent, not a failure
                  .put("retro", Sys.retroVersion(a) == null ? JSONObject.NULL : Sys.retroVersion(a))
                  .toString();
         } catch (Exception e) { return "{}"; }
      }

      /** true once per boot, and only within ten minutes of it */
      @JavascriptInterface public boolean bootStart() { return firstSinceBoot(); }

      // ── apps ──────────────────────────────────────────────────────────────────────────────

      @JavascriptInterface public String apps() { return apps.list(); }

      /**
       * The intent is resolved on the bridge thread so that the page gets an answer at once. True
       * means an intent was found, not that the activity started, since start runs later.
       */
      @JavascriptInterface public boolean launch(String id) {
         Intent i = apps.launchIntent(id);
         if (i == null) return false;
         ui.post(() -> start(i));
         return true;
      }

      @JavascriptInterface public void appInfo(String id) {
         // A null intent from infoIntent reaches start, which returns false, so nothing opens.
         ui.post(() -> start(Apps.infoIntent(id)));
      }

      @JavascriptInterface public void uninstall(String id) {
         ui.post(() -> start(Apps.uninstallIntent(id)));
      }

      // ── settings ──────────────────────────────────────────────────────────────────────────

      /** opens the Android settings page the row asked for. Returns false when there is nothing
       *  to open. */
      @JavascriptInterface public boolean settings(String pane) {
         Intent i = Sys.settings(HomeActivity.this, pane);
         if (i == null) return false;

         // From API 31 BLUETOOTH_CONNECT is a runtime permission. The remotes pane waits for the
         // answer in onRequestPermissionsResult, and true is returned before anything opens.
         if ("remotes".equals(pane) && Build.VERSION.SDK_INT >= 31
               && checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                  != PackageManager.PERMISSION_GRANTED) {
            pendingSettings = i;
            ui.post(() -> requestPermissions(
                  new String[]{ android.Manifest.permission.BLUETOOTH_CONNECT }, REQ_BT));
            return true;
         }
         ui.post(() -> start(i));
         return true;
      }

      @JavascriptInterface public String network() {
         // Any failure reaches the page as "{}".
         try { return Sys.network(HomeActivity.this).toString(); }
         catch (Exception e) { return "{}"; }
      }

      @JavascriptInterface public String storage() {
         try { return Sys.storage().toString(); }
         catch (Exception e) { return "{}"; }
      }

      @JavascriptInterface public String notifications() {
         // The app's own package name is passed along with the PackageManager.
         return Notifs.list(getPackageManager(), getPackageName());
      }

      @JavascriptInterface public boolean openNotification(String key) {
         return Notifs.open(key);
      }

      @JavascriptInterface public void dismissNotification(String key) {
         Notifs.dismiss(key);
      }

      @JavascriptInterface public void dismissAllNotifications() {
         Notifs.dismissAll();
      }

      @JavascriptInterface public String recent() { return Sys.recent(HomeActivity.this); }

      @JavascriptInterface public String watchNext() {
         return Sys.watchNext(HomeActivity.this);
      }

      @JavascriptInterface public boolean openIntent(String spec) {
         Intent i = Sys.watchNextIntent(HomeActivity.this, spec);
         if (i == null) return false;
         ui.post(() -> start(i));
         return true;
      }

      @JavascriptInterface public String retro(String name) {
         return Sys.retroFile(HomeActivity.this, name);
      }

      @JavascriptInterface public boolean watch(String id, String genre) {
         Intent i = Sys.watch(HomeActivity.this, id, genre);
         if (i == null) return false;
         ui.post(() -> start(i));
         return true;
      }

      /** fetches the guide off the main thread; the result arrives as a "guide" event */
      @JavascriptInterface public void fetchGuide() {
         io.execute(() -> {
            File f = cacheFile("epg");
            // The download runs on an io thread, and only an ok flag goes back to the page. The
            // data lands in the file that cacheRead("epg") reads.
            boolean ok = updater.fetchGuide(f);
            try { emit("guide", new JSONObject().put("ok", ok)); }
            catch (Exception ignored) {}
         });
      }

      /**
       * Returns null for a missing file or any read failure, which the page receives as null.
       */
      @JavascriptInterface public String cacheRead(String key) {
         try {
            File f = cacheFile(key);
            if (!f.exists()) return null;
            return new String(Files.readAllBytes(f.toPath()),
                  StandardCharsets.UTF_8);
         } catch (Exception e) { return null; }
      }

      @JavascriptInterface public void cacheWrite(String key, String value) {
         // Opening the stream truncates any existing file before the write. Any failure is dropped
         // without a word to the page.
         try (FileOutputStream f = new FileOutputStream(cacheFile(key))) {
            f.write(value.getBytes(StandardCharsets.UTF_8));
         } catch (Exception ignored) {}
      }

      @JavascriptInterface public void voice() {
         ui.post(() -> {
            // The result arrives in onActivityResult under REQ_VOICE.
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                  .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                  .putExtra(RecognizerIntent.EXTRA_PROMPT, "Search");
            try { startActivityForResult(i, REQ_VOICE); }
            catch (Exception e) {
               // Without a recognizer, startActivityForResult throws, and the page still gets a
               // "voice" event with empty text and an error.
               try { emit("voice", new JSONObject().put("text", "").put("error", "NO VOICE SEARCH ON THIS DEVICE")); }
               catch (Exception ignored) {}
            }
         });
      }

      /** the assistant, or voice command when there is none. False when neither resolves. */
      @JavascriptInterface public boolean assistant() {
         Intent i = new Intent(Intent.ACTION_ASSIST).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         // resolveActivity checks for a handler beforehand, so false can be returned synchronously
         // instead of start failing later.
         if (i.resolveActivity(getPackageManager()) == null) {
            i = new Intent(Intent.ACTION_VOICE_COMMAND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (i.resolveActivity(getPackageManager()) == null) return false;
         }
         final Intent go = i;
         ui.post(() -> start(go));
         return true;
      }

      @JavascriptInterface public String searchApps() { return Search.apps(HomeActivity.this); }

      @JavascriptInterface public boolean searchIn(String target, String query) {
         Intent i = Search.intent(HomeActivity.this, target, query);
         if (i == null) return false;
         ui.post(() -> start(i));
         return true;
      }

      @JavascriptInterface public boolean screensaver() {
         // Always returns true. A failure to start only shows in the log.
         ui.post(() -> start(new Intent(HomeActivity.this, SaverActivity.class)));
         return true;
      }

      @JavascriptInterface public String settingsList() {
         return Sys.settingsList(HomeActivity.this);
      }

      @JavascriptInterface public boolean power(String action) {
         // Whatever Keeper.act returns goes straight to the page.
         return Keeper.act(action);
      }

      /** asks for the home role where the system offers it, otherwise opens the home settings */
      @JavascriptInterface public boolean requestHome() {
         // RoleManager exists from API 29. The role is requested only when the system offers it
         // and this app does not hold it, so every other case falls through to the settings pane.
         if (Build.VERSION.SDK_INT >= 29) {
            RoleManager rm = getSystemService(RoleManager.class);
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)
                  && !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
               Intent i = rm.createRequestRoleIntent(RoleManager.ROLE_HOME);
               ui.post(() -> {
                  try { startActivityForResult(i, REQ_ROLE); }
                  catch (Exception e) { settings("home"); }
               });
               return true;
            }
         }
         return settings("home");
      }

      // ── updates ───────────────────────────────────────────────────────────────────────────

      @JavascriptInterface public void checkUpdate(boolean force) {
         // A forced check comes from the page. The periodic check passes false.
         updater.check(force);
      }

      @JavascriptInterface public void installUpdate() {
         updater.install();
      }

      @JavascriptInterface public void setUpdateServer(String url) {
         updater.setServer(url);
      }

      // ── text input ────────────────────────────────────────────────────────────────────────

      @JavascriptInterface public void setTextMode(boolean on) {
         // Written on the bridge thread and read in dispatchKeyEvent on the main thread, which is
         // why the field is volatile. Leaving text mode only clears the flag.
         textMode = on;
         // entering text mode focuses the page and asks for the soft keyboard
         if (on) ui.post(() -> {
            web.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT is a request that the system may decline, so the keyboard is not
            // certain to appear.
            if (imm != null) imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
         });
      }

      // ── the screensaver's settings ────────────────────────────────────────────────────────

      @JavascriptInterface public void setSaverPrefs(String json) {
         // The JSON text is stored as given, and apply writes it to disk asynchronously.
         prefs.edit().putString("saverPrefs", json).apply();
      }

      /**
       * Page messages go to the log with a "[page]" prefix.
       */
      @JavascriptInterface public void log(String msg) { Log.i("TorneLinHome", "[page] " + msg); }

      /**
       * A BCP 47 tag such as "en-US", read on each call, so a locale change shows up on the next
       * call.
       */
      @JavascriptInterface public String lang() { return Locale.getDefault().toLanguageTag(); }
   }

}
