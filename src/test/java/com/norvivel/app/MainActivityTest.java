/*
 * Drives MainActivity under Robolectric and checks its WebView wiring from outside. Each test
 * builds the activity, takes the WebView out of the content view, and calls the clients and
 * JavaScript interfaces the activity registered, reading the results through Robolectric shadows.
 * The tests cover loading the packaged page, serving assets, a two-step storage migration on
 * upgrade, handing links and downloads to other apps, the file chooser, microphone permission for
 * the page, and the native recorder bridge. Migration state lives in the app's SharedPreferences
 * and in the package info, so helpers that change these must run before the activity is built.
 */
package com.norvivel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the page every successful launch must end on. The intercept and migration tests also
     * feed it back into the client, so it must match exactly what the activity loads.
     */
    private static final String APP_URL =
        "https://appassets.androidplatform.net/assets/www/index.html";

    /**
     * Assumes the WebView is the first child of android.R.id.content. The Bluetooth test class
     * reuses this helper, so a layout change there breaks both classes.
     */
    static WebView webViewOf(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    /**
     * A single setup() runs create, start and resume, after which the page and both bridges must
     * already be in place. The user agent is checked only by its suffix, so the platform part in
     * front may vary.
     */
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

    /**
     * Only URLs on the packaged asset host and path are intercepted. A matching URL yields the
     * asset bytes as UTF-8 HTML. A foreign host, or a file absent from assets, yields null, which
     * leaves WebView to load the request itself.
     */
    @Test
    public void localAssetsAreServedOnlyForPackagedAppPaths() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        WebResourceResponse page = client.shouldInterceptRequest(webView, APP_URL);
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        // The whole decoded text is compared, so serving another asset or changing its encoding
        // fails here.
        assertEquals(read(activity.getAssets().open("www/index.html")), read(page.getData()));

        assertNull(client.shouldInterceptRequest(webView,
            "https://example.org/assets/www/index.html"));
        assertNull(client.shouldInterceptRequest(webView,
            "https://appassets.androidplatform.net/assets/www/missing.html"));
    }

    /**
     * An install whose update time differs from its first install time is treated as an upgrade
     * here. The activity first opens the old origin to read its storage. A later launch, after
     * migration, goes straight to the local page.
     */
    @Test
    public void upgradeMigratesStorageIntoTheLocalPage() {
        markUpgradeInstall();
        assertMigratesFrom("https://api.sunlit-app.example/");

        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(APP_URL, shadowOf(webViewOf(later)).getLastLoadedUrl());
    }

    @Test
    public void upgradeWithRemoteMigrationDoneMigratesLegacyFilePage() {
        markUpgradeInstall();
        preferences().edit().putBoolean("web_storage_migration_complete", true).commit();
        assertMigratesFrom("file:///android_asset/www/index.html");
    }

    /**
     * A fresh install has nothing to migrate, so both flags are set at once and the local page
     * loads directly.
     */
    @Test
    public void freshInstallOpensLocalPageAndMarksMigrationsComplete() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(APP_URL, shadowOf(webViewOf(activity)).getLastLoadedUrl());
        assertMigrationsComplete();
    }

    /**
     * Edits the package info that Robolectric hands to the activity, so it must run before
     * buildActivity. 1000 and 5000 only need to differ, which is what makes the install look
     * updated.
     */
    private static void markUpgradeInstall() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("com.norvivel.app");
        info.firstInstallTime = 1000;
        info.lastUpdateTime = 5000;
    }

    /**
     * Walks the handshake by hand. When the old page finishes, the activity evaluates a script
     * that reads storage, including the auth token key. The test answers the callback as
     * evaluateJavascript would, and the activity then loads the local page. When that page
     * finishes, the saved values are written back with localStorage.setItem, both flags are set,
     * and the stashed data is removed from preferences.
     */
    private static void assertMigratesFrom(String oldPage) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        assertEquals(oldPage, shadow.getLastLoadedUrl());

        client.onPageFinished(webView, oldPage);
        // The read script is checked for one key name only, so the rest of its text can change
        // freely.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("'carefree-auth-token'"));
        // evaluateJavascript hands back a JSON-encoded value, so the object text is quoted once
        // more to match that.
        shadow.getLastEvaluatedJavascriptCallback()
            .onReceiveValue(JSONObject.quote("{\"carefree-language\":\"zh\"}"));
        assertEquals(APP_URL, shadow.getLastLoadedUrl());
        // Between the two page loads only the first step has happened, so the secure-origin flag
        // must still be false.
        assertFalse(preferences().getBoolean("secure_origin_storage_migration_complete", false));

        client.onPageFinished(webView, APP_URL);
        String injection = shadow.getLastEvaluatedJavascript();
        assertTrue(injection, injection.contains("carefree-language") && injection.contains("zh"));
        assertTrue(injection.contains("localStorage.setItem"));
        assertMigrationsComplete();
        // Once both flags are set, the in-transit copy of the values must be gone.
        assertFalse(preferences().contains("web_storage_migration_data"));
    }

    /**
     * Reads the same preferences file the activity writes, so flags it sets are visible to the
     * assertions.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication()
            .getSharedPreferences("carefree-native", Context.MODE_PRIVATE);
    }

    private static void assertMigrationsComplete() {
        assertTrue(preferences().getBoolean("web_storage_migration_complete", false));
        assertTrue(preferences().getBoolean("secure_origin_storage_migration_complete", false));
    }

    /**
     * shouldOverrideUrlLoading returns false only for pages that stay in the WebView on the asset
     * host. mailto links go out as ACTION_SENDTO. Other hosts open as ACTION_VIEW carrying the
     * original URL, and so does an .apk, even on the asset host. Downloads also become ACTION_VIEW
     * intents for the file URL.
     */
    @Test
    public void linksAndDownloadsAreHandedToOtherApps() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        ShadowActivity started = shadowOf(activity);

        assertFalse(client.shouldOverrideUrlLoading(webView,
            "https://appassets.androidplatform.net/assets/www/other.html"));
        // getNextStartedActivity consumes the queue, so each check below sees only the intent from
        // the call just before it.
        assertNull(started.getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.org"));
        assertEquals(Intent.ACTION_SENDTO, started.getNextStartedActivity().getAction());

        // The .apk sits on the asset host, which shows the decision looks at more than the host.
        String apk = "https://appassets.androidplatform.net/assets/app.apk";
        assertTrue(client.shouldOverrideUrlLoading(webView, apk));
        Intent apkIntent = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apkIntent.getAction());
        assertEquals(Uri.parse(apk), apkIntent.getData());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));
        assertEquals(Intent.ACTION_VIEW, started.getNextStartedActivity().getAction());

        String file = "https://example.org/file.pdf";
        shadow.getDownloadListener().onDownloadStart(file, "agent", "", "application/pdf", 10);
        Intent download = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse(file), download.getData());
    }

    @Test
    public void fileChooserOpensPickerOrRecorderAndHandsBackResult() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ShadowActivity shadow = shadowOf(activity);
        // A one-slot array lets the lambda keep whatever the activity passes back, null included.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;

        assertTrue(chrome.onShowFileChooser(
            webView, callback, chooserParams("audio/*", "audio/mp4")));
        Intent recorder = shadow.getNextStartedActivity();
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorder.getAction());
        // The slot is seeded with an empty array, so the null assertion below proves the callback
        // ran with null rather than never ran.
        received[0] = new Uri[0];
        shadow.receiveResult(recorder, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        assertTrue(chrome.onShowFileChooser(
            webView, callback, chooserParams("audio/*", "image/*")));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Installed only before the OK result. The cancel above passed without any provider, while
        // the picked URI is read back through FileChooserParams.parseResult.
        useFileChooserResultOfSystemWebView();
        Uri picked = Uri.parse("content://media/picked/1");
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] { picked }, received[0]);
    }

    /**
     * These are minimal params for onShowFileChooser: only the accept types vary. createIntent
     * returns a generic GET_CONTENT intent for any type.
     */
    private static WebChromeClient.FileChooserParams chooserParams(String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            }
        };
    }

    /**
     * Stands in for the system WebView, which Robolectric lacks: FileChooserParams.parseResult
     * asks its provider, and this one answers with the result intent's data.
     */
    private static void useFileChooserResultOfSystemWebView() throws Exception {
        // Both proxies answer null to every other method, so only getStatics and
        // parseFileChooserResult do anything. For the latter, args[0] is the result code and
        // args[1] is the result intent.
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader,
            new Class<?>[] { WebViewFactoryProvider.Statics.class },
            (proxy, method, args) -> {
                if (!method.getName().equals("parseFileChooserResult")) return null;
                Intent data = (Intent) args[1];
                // An OK result that carries data gives a one-element array, and anything else
                // gives null.
                return (int) args[0] == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[] { data.getData() } : null;
            });
        Object provider = Proxy.newProxyInstance(loader,
            new Class<?>[] { WebViewFactoryProvider.class },
            (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null);
        // Writing the cached provider field directly makes WebViewFactory hand out this proxy, and
        // it stays set for the rest of the test.
        Field instance = WebViewFactory.class.getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, provider);
    }

    /**
     * A page's audio-capture request is granted at once if RECORD_AUDIO is already held. Otherwise
     * the activity asks for the permission with request code 42 and grants or denies the held
     * request when the result arrives. A request for any other resource is denied outright.
     */
    @Test
    public void pageMicrophoneRequestFollowsRecordAudioPermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebChromeClient chrome = shadowOf(webViewOf(activity)).getWebChromeClient();
        ShadowApplication application = shadowOf(activity.getApplication());
        application.denyPermissions(Manifest.permission.RECORD_AUDIO);

        RecordedPermissionRequest yes = new RecordedPermissionRequest(
            PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(yes);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(42, asked.requestCode);
        assertArrayEquals(
            new String[] { Manifest.permission.RECORD_AUDIO }, asked.requestedPermissions);
        // Nothing is decided until the permission result comes in.
        assertNull(yes.outcome);
        activity.onRequestPermissionsResult(42, asked.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("granted", yes.outcome);

        RecordedPermissionRequest no = new RecordedPermissionRequest(
            PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(no);
        // Reuses the earlier permission array, because only the grant result decides the outcome.
        activity.onRequestPermissionsResult(42, asked.requestedPermissions,
            new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("denied", no.outcome);

        application.grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordedPermissionRequest held = new RecordedPermissionRequest(
            PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(held);
        // Holding the permission skips the prompt, so the answer comes immediately.
        assertEquals("granted", held.outcome);

        RecordedPermissionRequest camera = new RecordedPermissionRequest(
            PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        assertEquals("denied", camera.outcome);
    }

    /**
     * Records whether the activity called grant or deny. grant also asserts it was given exactly
     * the audio resource, so granting anything else fails the test.
     */
    private static class RecordedPermissionRequest extends PermissionRequest {
        private final String resource;
        String outcome;

        RecordedPermissionRequest(String resource) {
            this.resource = resource;
        }

        @Override public Uri getOrigin() { return Uri.parse(APP_URL); }
        @Override public String[] getResources() { return new String[] { resource }; }
        @Override public void grant(String[] resources) {
            assertArrayEquals(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE }, resources);
            outcome = "granted";
        }
        @Override public void deny() { outcome = "denied"; }
    }

    /**
     * The recorder bridge answers with JSON strings. Without RECORD_AUDIO, start reports started
     * false and requests the permission. stop with no recording returns the not_recording error.
     * After a recording, stop returns ok, size, type and the file bytes as a base64 data URL, then
     * deletes the file. cancel also deletes the file and ends the recording, so a later stop fails
     * again.
     */
    @Test
    public void nativeRecorderAnswersRecordingAsDataUrl() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.NativeRecorderBridge recorder = (MainActivity.NativeRecorderBridge)
            shadowOf(webViewOf(activity)).getJavascriptInterface("CarefreeNativeRecorder");
        ShadowApplication application = shadowOf(activity.getApplication());
        application.denyPermissions(Manifest.permission.RECORD_AUDIO);

        JSONObject asked = new JSONObject(recorder.startVoiceRecording());
        assertFalse(asked.getBoolean("started"));
        assertTrue(asked.getBoolean("permissionRequested"));
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("not_recording", error(recorder.stopVoiceRecording()));

        application.grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(new JSONObject(recorder.startVoiceRecording()).getBoolean("started"));
        // Includes 0xff so that a sign or text-encoding slip on the base64 path would change the
        // decoded bytes.
        byte[] sound = { 0, 1, 2, (byte) 0xff };
        File file = speakInto(activity, sound);
        JSONObject stopped = new JSONObject(recorder.stopVoiceRecording());
        assertTrue(stopped.getBoolean("ok"));
        // size is the byte count of the file, here 4.
        assertEquals(sound.length, stopped.getInt("size"));
        assertEquals("audio/mp4", stopped.getString("type"));
        String data = stopped.getString("data");
        assertTrue(data.startsWith("data:audio/mp4;base64,"));
        assertArrayEquals(sound,
            Base64.decode(data.substring("data:audio/mp4;base64,".length()), Base64.DEFAULT));
        assertFalse(file.exists());

        assertTrue(new JSONObject(recorder.startVoiceRecording()).getBoolean("started"));
        File cancelled = speakInto(activity, sound);
        recorder.cancelVoiceRecording();
        assertFalse(cancelled.exists());
        assertEquals("not_recording", error(recorder.stopVoiceRecording()));
    }

    /** Plays the microphone: Robolectric's MediaRecorder writes no file of its own. */
    private static File speakInto(MainActivity activity, byte[] sound) throws Exception {
        // Reads the private nativeVoiceFile field by name, so renaming it in the activity breaks
        // this helper. The bytes written here are what stop later returns.
        Field field = MainActivity.class.getDeclaredField("nativeVoiceFile");
        field.setAccessible(true);
        File file = (File) field.get(activity);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(sound);
        }
        return file;
    }

    private static String error(String answer) throws Exception {
        return new JSONObject(answer).getString("error");
    }

    /**
     * Closes the given stream even when reading fails, and decodes as UTF-8 to match the encoding
     * the intercept response declares.
     */
    private static String read(InputStream input) throws Exception {
        try (InputStream stream = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            stream.transferTo(output);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
