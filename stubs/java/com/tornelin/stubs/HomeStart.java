package com.tornelin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.tornelin.home.Keeper;
import com.tornelin.home.Notifs;
import com.tornelin.home.SaverActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWifiInfo;

/** Stand-in for the TV device and its WebView's renderer: puts the device of stubs/device.json on
 *  Robolectric, starts Home from the HOME intent, and serves the front activity's page on
 *  http://127.0.0.1:PORT/ to a browser, whose RCHome / RCSaver calls and keys reach the real
 *  bridge and activity over HTTP. Prints what leaves Home. Run: mvn -q test -Dtest=HomeStart */
@RunWith(RobolectricTestRunner.class)
public class HomeStart {
    private static final File STUBS = new File("stubs");
    private static final String HOST = "https://appassets.androidplatform.net";

    private final Application app = RuntimeEnvironment.getApplication();
    /** work from the browser, run one at a time on the main thread */
    private final BlockingQueue<FutureTask<?>> calls = new LinkedBlockingQueue<>();
    private final Map<Integer, Long> downAt = new HashMap<>();
    private JSONObject device;
    private ActivityController<? extends Activity> home, saver;
    /** the services the system keeps bound, held here as the system holds them */
    private Notifs notifs;
    private Keeper keeper;

    @Test public void run() throws Exception {
        device = new JSONObject(Files.readString(new File(STUBS, "device.json").toPath()));
        apps();
        services();
        String server = updateServer();
        app.getSharedPreferences("home", 0).edit().putString("updateServer", server).apply();

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        home = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), intent).setup();

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("port", 8765)), 0);
        http.createContext("/", this::serve);
        http.start();
        System.out.println("Home runs at http://127.0.0.1:" + http.getAddress().getPort() + "/  (update server " + server + ")");

        // the main looper keeps real time; calls from the browser run between its tasks
        for (long last = System.nanoTime(); ; ) {
            FutureTask<?> call = calls.poll(10, TimeUnit.MILLISECONDS);
            if (call != null) call.run();
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            leaving();
        }
    }

    // ── the device ───────────────────────────────────────────────────────────────────────────

    private void apps() throws Exception {
        JSONArray apps = device.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            String id = a.getString("id");
            Device.app(id, a.getString("label"), "1.0");
            Device.icon(id, Color.parseColor(a.getString("color")));
            Device.activity(id, id + ".Main", Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER);
            if (a.optBoolean("search")) Device.activity(id, id + ".Search", Intent.ACTION_SEARCH, Intent.CATEGORY_DEFAULT);
            if (a.optBoolean("webSearch")) Device.activity(id, id + ".WebSearch", Intent.ACTION_WEB_SEARCH, Intent.CATEGORY_DEFAULT);
            if (a.optBoolean("voice")) Device.activity(id, id + ".Listen", RecognizerIntent.ACTION_RECOGNIZE_SPEECH, Intent.CATEGORY_DEFAULT);
            if (a.optBoolean("assistant")) Device.activity(id, id + ".Assist", Intent.ACTION_ASSIST, Intent.CATEGORY_DEFAULT);
            if (a.optBoolean("store")) {
                IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
                f.addCategory(Intent.CATEGORY_DEFAULT);
                f.addDataScheme("market");
                Device.activity(id, id + ".Store", f);
            }
        }
        JSONObject settings = device.getJSONObject("settings");
        String pkg = settings.getString("package");
        Device.app(pkg, "Settings", "1.0");
        JSONArray actions = settings.getJSONArray("actions");
        for (int i = 0; i < actions.length(); i++)
            Device.activity(pkg, pkg + ".Settings" + i, actions.getString(i), Intent.CATEGORY_DEFAULT);
        Tornelin.install();
    }

    private void services() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "com.tornelin.home/com.tornelin.home.Notifs");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.tornelin.home/com.tornelin.home.Keeper");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        JSONObject wifi = device.getJSONObject("wifi");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + wifi.getString("ssid") + "\"");
        shadowOf(info).setRssi(wifi.getInt("rssi"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);

        JSONObject disk = device.getJSONObject("storage");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), disk.getInt("totalBlocks"), disk.getInt("freeBlocks"), disk.getInt("freeBlocks"));

        long now = System.currentTimeMillis();
        JSONArray usage = device.getJSONArray("usage");
        for (int i = 0; i < usage.length(); i++) {
            JSONObject u = usage.getJSONObject(i);
            shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                    UsageStatsBuilder.newBuilder().setPackageName(u.getString("pkg"))
                            .setFirstTimeStamp(now - 86_400_000).setLastTimeStamp(now)
                            .setLastTimeUsed(now - u.getLong("minutesAgo") * 60_000)
                            .setTotalTimeInForeground(u.getLong("foregroundMs")).build());
        }

        TvProvider.install();
        File poster = new File(STUBS, "device/poster.png");
        JSONArray rows = device.getJSONArray("watchNext");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject w = rows.getJSONObject(i);
            ContentValues v = new ContentValues();
            v.put(WatchNextPrograms.COLUMN_PACKAGE_NAME, w.getString("pkg"));
            v.put(WatchNextPrograms.COLUMN_TITLE, w.getString("title"));
            v.put(WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER, w.optString("season", null));
            v.put(WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, w.optString("episode", null));
            v.put(WatchNextPrograms.COLUMN_EPISODE_TITLE, w.optString("episodeTitle", null));
            v.put(WatchNextPrograms.COLUMN_POSTER_ART_URI, w.getString("poster"));
            v.put(WatchNextPrograms.COLUMN_INTENT_URI, w.getString("intent"));
            v.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, now - w.getLong("minutesAgo") * 60_000);
            v.put(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, w.getLong("posMs"));
            v.put(WatchNextPrograms.COLUMN_DURATION_MILLIS, w.getLong("durMs"));
            v.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
            app.getContentResolver().insert(WatchNextPrograms.CONTENT_URI, v);
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse(w.getString("poster")), () -> {
                try { return new FileInputStream(poster); } catch (FileNotFoundException e) { throw new IllegalStateException(e); }
            });
        }

        // the system binds Home's notification listener and accessibility service
        notifs = Robolectric.setupService(Notifs.class);
        JSONArray posted = device.getJSONArray("notifications");
        for (int i = 0; i < posted.length(); i++) {
            JSONObject n = posted.getJSONObject(i);
            Notification.Builder b = new Notification.Builder(app, "device").setContentTitle(n.getString("title"))
                    .setContentText(n.getString("text")).setWhen(now).setAutoCancel(true);
            if (n.has("open")) b.setContentIntent(PendingIntent.getActivity(app, i,
                    new Intent(n.getString("open")).setPackage(n.getString("pkg")), PendingIntent.FLAG_IMMUTABLE));
            shadowOf(notifs).addActiveNotification(n.getString("pkg"), i, b.build());
        }
        notifs.onListenerConnected();
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(keeper = Robolectric.setupService(Keeper.class));

        app.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) {}
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean active) {}
            @Override public void onProgressChanged(int id, float progress) {}
            @Override public void onFinished(int id, boolean ok) { System.out.println("Home committed install session " + id); }
        });
    }

    /** the update server's stand-in, serving update.json, the APK and guide.json from device.json */
    private String updateServer() throws Exception {
        File dir = Files.createTempDirectory("update").toFile();
        JSONObject update = device.getJSONObject("update");
        Files.writeString(new File(dir, "update.json").toPath(), update.toString());
        Files.write(new File(dir, update.getString("apk")).toPath(), new byte[]{'P', 'K', 3, 4});
        Files.writeString(new File(dir, "guide.json").toPath(), device.getJSONObject("guide").toString());
        return new UpdateServer(dir).url();
    }

    // ── what leaves Home ─────────────────────────────────────────────────────────────────────

    private void leaving() throws Exception {
        if (saver != null && saver.get().isFinishing()) {
            saver.pause().stop().destroy();
            saver = null;
            home.restart().start().resume();
        }
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("Home started " + i.toUri(Intent.URI_INTENT_SCHEME));
            if (i.getComponent() != null && i.getComponent().getClassName().equals(SaverActivity.class.getName())) {
                home.pause().stop();
                saver = Robolectric.buildActivity(SaverActivity.class, i).setup();
            } else if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(i.getAction())) {
                ArrayList<String> heard = new ArrayList<>(List.of(device.getString("phrase")));
                // Every speech-recognition intent is answered at once with RESULT_OK and the
                // phrase from device.json; the system's recognizer would first listen and could
                // also cancel or fail.
                shadowOf(home.get()).receiveResult(i, Activity.RESULT_OK,
                        new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
            }
        }
    }

    // ── the renderer: the front page, its bridge and its keys, over HTTP ─────────────────────

    private Activity front() { return (saver != null ? saver : home).get(); }

    private static WebView web(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = web(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }

    private WebView page() { return web(front().getWindow().getDecorView()); }

    private static RecordingWebView renderer(WebView web) { return Shadow.extract(web); }

    private <T> T onMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        calls.add(task);
        return task.get();
    }

    private void serve(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            JSONObject in = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            Object out;
            if (path.equals("/")) {
                x.getResponseHeaders().set("Location", onMain(() -> Uri.parse(renderer(page()).getLastLoadedUrl()).getPath()));
                x.sendResponseHeaders(302, -1);
                x.close();
                return;
            } else if (path.equals("/rc/bridge.js")) {
                send(x, 200, "text/javascript", Files.readAllBytes(new File(STUBS, "bridge.js").toPath()));
                return;
            } else if (path.equals("/rc/events")) {
                out = onMain(() -> events(in));
            } else if (path.equals("/rc/call")) {
                // Page calls reach the bridge on the main thread through onMain, whereas a WebView
                // runs JavaScript interface methods on its own background thread.
                out = onMain(() -> call(in));
            } else if (path.equals("/rc/key")) {
                out = onMain(() -> key(in.getInt("action"), in.getInt("code"), in.getInt("repeat")));
            } else {
                asset(x);
                return;
            }
            send(x, 200, "application/json", new JSONArray().put(out).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            e.printStackTrace();
            try { send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
        }
    }

    /** the front page's scripts from index "from" on, and which WebView is in front */
    private JSONObject events(JSONObject in) throws Exception {
        WebView web = page();
        List<String> scripts = renderer(web).scripts;
        JSONObject out = new JSONObject().put("front", System.identityHashCode(web)).put("count", scripts.size());
        if (in.optInt("front") == System.identityHashCode(web))
            return out.put("scripts", new JSONArray(scripts.subList(Math.min(in.getInt("from"), scripts.size()), scripts.size())));
        JSONObject bridges = new JSONObject();
        for (String name : new String[]{"RCHome", "RCSaver"}) {
            Object b = renderer(web).getJavascriptInterface(name);
            if (b == null) continue;
            JSONArray methods = new JSONArray();
            for (Method m : b.getClass().getMethods()) if (m.isAnnotationPresent(JavascriptInterface.class)) methods.put(m.getName());
            bridges.put(name, methods);
        }
        return out.put("bridges", bridges);
    }

    /** a call of the page on the front WebView's JavaScript interface */
    private Object call(JSONObject in) throws Exception {
        Object bridge = renderer(page()).getJavascriptInterface(in.getString("name"));
        JSONArray args = in.getJSONArray("args");
        for (Method m : bridge.getClass().getMethods()) {
            // Any public method with this name and argument count is taken, annotated or not, and
            // the first match wins; a WebView exposes only methods marked @JavascriptInterface.
            if (!m.getName().equals(in.getString("method")) || m.getParameterCount() != args.length()) continue;
            Object[] a = new Object[args.length()];
            for (int i = 0; i < a.length; i++) {
                Class<?> t = m.getParameterTypes()[i];
                // Only boolean and int parameters get converted values; every other parameter type
                // is handed a String or null, whereas a WebView also converts JavaScript numbers
                // to long, double and the other numeric types.
                a[i] = t == boolean.class ? args.getBoolean(i) : t == int.class ? args.getInt(i) : args.isNull(i) ? null : args.getString(i);
            }
            m.setAccessible(true);
            return m.invoke(bridge, a);
        }
        throw new NoSuchMethodException(in.toString());
    }

    /** a browser key as the remote's key event; false when Java leaves it to the page's text field */
    private boolean key(int action, int code, int repeat) {
        long now = SystemClock.uptimeMillis();
        if (action == KeyEvent.ACTION_DOWN && repeat == 0) downAt.put(code, now);
        return front().dispatchKeyEvent(new KeyEvent(downAt.getOrDefault(code, now), now, action, code, repeat));
    }

    /** any other path, as the front WebView's client answers it for the appassets host */
    private void asset(HttpExchange x) throws Exception {
        Uri url = Uri.parse(HOST + x.getRequestURI());
        WebResourceResponse r = onMain(() -> {
            WebView web = page();
            return renderer(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
                @Override public Uri getUrl() { return url; }
                // Unlike a WebView, this request reports every .html path as the main frame,
                // always uses GET, and carries no headers and no gesture, whatever the browser
                // actually sent.
                @Override public boolean isForMainFrame() { return url.getPath().endsWith(".html"); }
                @Override public boolean isRedirect() { return false; }
                @Override public boolean hasGesture() { return false; }
                @Override public String getMethod() { return "GET"; }
                @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
            });
        });
        if (r == null) { send(x, 404, "text/plain", new byte[0]); return; }
        byte[] data = r.getData() == null ? new byte[0] : r.getData().readAllBytes();
        if ("text/html".equals(r.getMimeType()))
            data = new String(data, StandardCharsets.UTF_8)
                    .replaceFirst("<head>", "<head><script src=\"/rc/bridge.js\"></script>").getBytes(StandardCharsets.UTF_8);
        // A status of 0 becomes 200, since the client may build its response without setting a
        // status.
        send(x, r.getStatusCode() == 0 ? 200 : r.getStatusCode(), r.getMimeType(), data);   // 0: the WebView's default
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Cache-Control", "no-store");
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
}
