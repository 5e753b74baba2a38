package com.sellevex.saas.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sellevex.saas.boss.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** Launches MainActivity and calls BtPrinter as the web app does, through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    protected static final String[] BLUETOOTH = { Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN };
    protected MainActivity activity;
    protected BluetoothAdapter adapter;
    private WebView webView;
    private int lastId;

    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** Posts a call the way native-bridge.js does and returns its callback id. */
    protected String post(String method, String options) throws Exception {
        String id = String.valueOf(++lastId);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", "BtPrinter").put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** The answer to call id, as the bridge hands it to window.Capacitor.fromNative. */
    protected JSONObject answer(String id) throws Exception {
        String tag = "\"callbackId\":\"" + id + "\"";
        waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(tag));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    protected JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    /** The message of a rejected call's answer. */
    protected static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    /** Idles the main looper until the condition holds, since plugin calls run on their own thread. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
