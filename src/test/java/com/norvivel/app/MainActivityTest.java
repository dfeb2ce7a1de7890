package com.norvivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APP_URL =
        "https://appassets.androidplatform.net/assets/www/index.html";

    static WebView webViewOf(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void launchLoadsLocalPageWithBridges() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        ShadowWebView shadow = shadowOf(webView);

        assertEquals("com.norvivel.app", activity.getPackageName());
        assertEquals(APP_URL, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" CarefreeApp/1.3.17"));
        assertNotNull(shadow.getJavascriptInterface("CarefreeNativeRecorder"));
        assertNotNull(shadow.getJavascriptInterface("CarefreeNativeBluetooth"));
    }

    @Test
    public void localAssetsAreServedOnlyForPackagedAppPaths() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        WebResourceResponse page = client.shouldInterceptRequest(webView, APP_URL);
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        assertEquals(read(activity.getAssets().open("www/index.html")), read(page.getData()));

        assertNull(client.shouldInterceptRequest(webView, "https://example.org/assets/www/index.html"));
        assertNull(client.shouldInterceptRequest(webView,
            "https://appassets.androidplatform.net/assets/www/../www/index.html"));
        assertNull(client.shouldInterceptRequest(webView,
            "https://appassets.androidplatform.net/assets/www/missing.html"));
    }

    private static String read(InputStream input) throws Exception {
        try (InputStream stream = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            stream.transferTo(output);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
