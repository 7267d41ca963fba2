package com.tornelin.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

// Runs the saver page as an activity; any key or touch closes it.
public class SaverActivity extends Activity {
    private WebView web;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Keep the screen on while the saver is showing.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The reload callback checks web for null, which covers a call after onDestroy.
        setContentView(web = Saver.page(this, () -> { if (web != null) web.reload(); }));
    }

    // Any key or touch release closes the saver; input never reaches the page.
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Returning true consumes every key, Back included. Only the release closes the saver, so
        // one press closes it once.
        if (e.getAction() == KeyEvent.ACTION_UP) finish();
        return true;
    }
    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) finish();
        return true;
    }

    // Close rather than linger in the background once hidden.
    @Override protected void onStop() { super.onStop(); finish(); }

    @Override protected void onDestroy() {
        // Destroyed here; onStop always finishes, so this runs soon after the saver is hidden.
        if (web != null) web.destroy();
        web = null;
        super.onDestroy();
    }
}
