package com.tornelin.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Stand-in for the WebView's renderer: keeps every script Java runs in the page, in order, and
 *  answers each at once with no value. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        // Unlike a real WebView, the callback never receives the script's result.
        if (callback != null) callback.onReceiveValue(null);
    }
}
