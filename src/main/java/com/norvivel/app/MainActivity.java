/*
 * Hosts a single-page web app in a WebView and gives it native microphone recording, file picking
 * and Bluetooth LE writing. On start it picks one of three URLs: a fresh install loads the bundled
 * page, while an upgraded install first loads the remote or file-based page so its localStorage
 * can be copied into the bundled page. Bundled files are served from the APK assets under a fixed
 * https origin by intercepting requests. The two JavaScript bridges run on a non-UI thread, so
 * they post Bluetooth and permission work to the UI thread and guard recorder fields with the
 * activity's monitor. Bluetooth progress goes back to the page as JSON events rather than return
 * values.
 */
package com.norvivel.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only lifecycle callbacks, WebView client callbacks and work posted with runOnUiThread run on the
 * UI thread; GATT callbacks and bridge methods do not, which is why events go through
 * emitBluetoothEvent and recorder state is read and written inside synchronized blocks.
 */
public class MainActivity extends Activity {
    /**
     * Requests to this origin under /assets/ are answered by localAssetResponse from the APK, so
     * the bundled page gets an https origin instead of a file URL.
     */
    private static final String APP_ORIGIN = "https://appassets.androidplatform.net";
    private static final String APP_URL = APP_ORIGIN + "/assets/www/index.html";
    /**
     * Earlier file-based entry page; it is loaded once on upgrade so its localStorage can be read
     * before switching to APP_URL.
     */
    private static final String LEGACY_FILE_APP_URL = "file:///android_asset/www/index.html";
    /**
     * Remote entry page; on an upgrade with the first migration pending it is loaded so its
     * localStorage can be read.
     */
    private static final String REMOTE_APP_URL = "https://api.sunlit-app.example/";
    private static final String PREFS_NAME = "carefree-native";
    /**
     * Each flag is set once its migration has been done, or set straight away on a fresh install,
     * so later launches load APP_URL directly.
     */
    private static final String PREF_MIGRATION_COMPLETE = "web_storage_migration_complete";
    /**
     * Holds the JSON text captured from the old page's localStorage between
     * captureStorageAndOpenLocal and injectMigratedStorage; it is removed once injected.
     */
    private static final String PREF_MIGRATION_DATA = "web_storage_migration_data";
    private static final String PREF_SECURE_ORIGIN_MIGRATION_COMPLETE =
        "secure_origin_storage_migration_complete";
    /**
     * Used as a fallback by onServicesDiscovered when the caller names one of these two services
     * but no matching writable characteristic is found; the first pair is preferred when the
     * device offers both.
     */
    private static final UUID LOVENSE_LEGACY_SERVICE =
        UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID LOVENSE_LEGACY_WRITE =
        UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID LOVENSE_NUS_SERVICE =
        UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID LOVENSE_NUS_WRITE =
        UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Separate request codes keep the file chooser, the microphone request and the Bluetooth
     * request apart in the shared result callbacks.
     */
    private static final int FILE_CHOOSER_REQUEST = 41;
    private static final int AUDIO_PERMISSION_REQUEST = 42;
    private static final int BLUETOOTH_PERMISSION_REQUEST = 43;
    private WebView webView;
    /**
     * Holds at most one pending WebView file chooser; it must get exactly one onReceiveValue,
     * either a result or null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * A WebView audio request waiting for the system RECORD_AUDIO prompt; it is only set by
     * handleWebPermissionRequest, so the bridge's own permission request is never answered through
     * it.
     */
    private PermissionRequest pendingAudioPermissionRequest;
    private BluetoothLeScanner bluetoothScanner;
    private ScanCallback bluetoothScanCallback;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic bluetoothWriteCharacteristic;
    /**
     * Selects the scan mode: empty lists every device, "*" auto-probes, and anything else is an
     * exact name or, with a trailing "*", a prefix, both compared case-insensitively.
     */
    private String bluetoothDeviceName = "";
    /**
     * True only when the name is exactly "*": the first device seen that has not been rejected is
     * connected, and any device without a writable characteristic is rejected and scanning
     * restarts.
     */
    private boolean bluetoothAutoProbe;
    private UUID bluetoothServiceUuid;
    private UUID bluetoothCharacteristicUuid;
    private MediaRecorder nativeVoiceRecorder;
    private File nativeVoiceFile;
    private long nativeVoiceStartedAt;
    /**
     * Addresses found unusable during auto-probe; they are skipped by later probe scans until
     * scanAndConnect is called with "*" again.
     */
    private final Set<String> rejectedBluetoothDevices = new HashSet<>();
    /**
     * Counts scan results reported in list mode, so the timeout can tell "nothing found" from
     * "choose a device".
     */
    private int bluetoothDevicesFound;
    private SharedPreferences preferences;
    /**
     * True while the page must still be read from REMOTE_APP_URL; it is cleared before the capture
     * starts so a second page finish cannot capture twice.
     */
    private boolean startupMigrationPending;
    private boolean secureOriginMigrationPending;
    /**
     * Per activity instance; stops the reload that the injected script triggers from injecting
     * again.
     */
    private boolean localStateInjected;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        // DOM storage must be enabled because the migration reads and writes localStorage on each
        // origin.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Adds an app marker to the default user agent instead of replacing the string.
        settings.setUserAgentString(settings.getUserAgentString() + " CarefreeApp/1.3.17");

        preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A fresh install has nothing to migrate, so both flags are written as done and APP_URL is
        // loaded at once.
        boolean upgradingInstall = isUpgradeInstallation();
        startupMigrationPending =
            upgradingInstall && !preferences.getBoolean(PREF_MIGRATION_COMPLETE, false);
        secureOriginMigrationPending =
            upgradingInstall && !preferences.getBoolean(
                PREF_SECURE_ORIGIN_MIGRATION_COMPLETE, false
            );
        if (!upgradingInstall) {
            preferences.edit()
                .putBoolean(PREF_MIGRATION_COMPLETE, true)
                .putBoolean(PREF_SECURE_ORIGIN_MIGRATION_COMPLETE, true)
                .apply();
        }

        // Both shouldOverrideUrlLoading overloads send the URL to openExternalUrl, so older and
        // newer WebViews handle links the same way.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openExternalUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openExternalUrl(request.getUrl().toString());
            }

            // A null from localAssetResponse means the URL is not a bundled asset, and the request
            // then follows WebView's default handling.
            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView view,
                WebResourceRequest request
            ) {
                WebResourceResponse response = localAssetResponse(request.getUrl());
                return response == null ? super.shouldInterceptRequest(view, request) : response;
            }

            // The deprecated overload covers WebViews that only call the String form.
            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = localAssetResponse(Uri.parse(url));
                return response == null ? super.shouldInterceptRequest(view, url) : response;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The remote capture takes precedence and also clears the file-origin flag,
                // because the one capture already moves the data to APP_URL.
                if (startupMigrationPending
                    && url != null
                    && url.startsWith(REMOTE_APP_URL)) {
                    startupMigrationPending = false;
                    secureOriginMigrationPending = false;
                    captureStorageAndOpenLocal(view);
                    return;
                }
                // Reached only when the remote migration was already done, so only the file-origin
                // storage has to be moved.
                if (secureOriginMigrationPending
                    && url != null
                    && url.startsWith(LEGACY_FILE_APP_URL)) {
                    secureOriginMigrationPending = false;
                    captureStorageAndOpenLocal(view);
                    return;
                }
                // Runs on every APP_URL page finish, but injectMigratedStorage works only once per
                // activity.
                if (url != null && url.startsWith(APP_URL)) {
                    injectMigratedStorage(view);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // WebView may call this off the UI thread, and the permission prompt must start
                // from the UI thread.
                runOnUiThread(() -> handleWebPermissionRequest(request));
            }

            @Override
            public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> callback,
                FileChooserParams params
            ) {
                // Any earlier chooser is answered with null before it is replaced, so no callback
                // is left unanswered.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                try {
                    Intent intent = buildFileIntent(params);
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception exception) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                    return false;
                }
            }
        });
        webView.addJavascriptInterface(new NativeRecorderBridge(), "CarefreeNativeRecorder");
        webView.addJavascriptInterface(new NativeBluetoothBridge(), "CarefreeNativeBluetooth");
        // Downloads are handed to whatever app views the URL; when none exists the error is
        // ignored and nothing happens.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {}
        });
        // Order matters: the remote migration comes first, the file-origin migration second, and
        // otherwise the bundled page.
        webView.loadUrl(startupMigrationPending
            ? REMOTE_APP_URL
            : secureOriginMigrationPending ? LEGACY_FILE_APP_URL : APP_URL);
        setContentView(webView);
    }

    /**
     * Below Android M permissions are granted at install time; from S the scan and connect
     * permissions are both needed; in between, fine location is what allows BLE scans.
     */
    private boolean hasBluetoothPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        }
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Mirrors hasBluetoothPermissions so the requested set always matches the checked set; the
     * answer comes back in onRequestPermissionsResult.
     */
    private void requestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(
                new String[] {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                },
                BLUETOOTH_PERMISSION_REQUEST
            );
        } else {
            requestPermissions(
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                BLUETOOTH_PERMISSION_REQUEST
            );
        }
    }

    @SuppressLint("MissingPermission")
    private void startBluetoothScan() {
        // Ends any running scan and connection first, so only one scan callback and one GATT exist
        // at a time.
        closeBluetooth();
        bluetoothDevicesFound = 0;
        BluetoothManager manager = (BluetoothManager)
            getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A missing manager or adapter and a disabled adapter both get the same bluetooth_disabled
        // event, and no scan is started.
        if (adapter == null || !adapter.isEnabled()) {
            emitBluetoothEvent(
                "error",
                "请先开启手机蓝牙。",
                "bluetooth_disabled"
            );
            return;
        }
        bluetoothScanner = adapter.getBluetoothLeScanner();
        if (bluetoothScanner == null) {
            emitBluetoothEvent(
                "error",
                "此手机不支持 BLE 扫描。",
                "scanner_unavailable"
            );
            return;
        }

        // A new callback object is made for every scan; the timeout below uses its identity to
        // tell whether this scan is still the current one.
        bluetoothScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result == null ? null : result.getDevice();
                if (device == null) return;
                // In auto-probe mode, devices already found without a writable characteristic are
                // ignored so the probe moves on.
                if (bluetoothAutoProbe
                    && rejectedBluetoothDevices.contains(device.getAddress())) {
                    return;
                }
                // Falls back to the name in the advertisement record when the cached device name
                // is missing or blank.
                String name = device.getName();
                if ((name == null || name.trim().isEmpty())
                    && result.getScanRecord() != null) {
                    name = result.getScanRecord().getDeviceName();
                }
                // List mode and name matching only apply when not auto-probing; auto-probe
                // connects whatever device passes the check above.
                if (!bluetoothAutoProbe) {
                    // List mode only reports devices, with the address as the event code, and
                    // never connects; the scan keeps going until the timeout.
                    if (bluetoothDeviceName.isEmpty()) {
                        bluetoothDevicesFound++;
                        String display = name == null || name.trim().isEmpty()
                            ? "未命名 BLE 设备" : name.trim();
                        emitBluetoothEvent(
                            "device",
                            display + " (" + device.getAddress() + ")",
                            device.getAddress()
                        );
                        return;
                    }
                    // With a name filter, devices that have no name at all can never match.
                    if (name == null) return;
                    String expected = bluetoothDeviceName.trim();
                    // Example: filter "Abc*" gives prefix "abc", so " ABCd-2 " matches after trim
                    // and lower-casing; filter "Abc" matches only a name equal to "abc" ignoring
                    // case.
                    boolean prefix = expected.endsWith("*");
                    if (prefix) expected = expected.substring(0, expected.length() - 1);
                    boolean matches = prefix
                        ? name.trim().toLowerCase().startsWith(expected.toLowerCase())
                        : expected.equalsIgnoreCase(name.trim());
                    if (!matches) return;
                }
                // The scan is stopped before connecting, which also nulls the callback so the
                // timeout sees this scan as finished.
                stopBluetoothScan();
                emitBluetoothEvent(
                    "connecting",
                    "已发现设备，正在连接…",
                    "connecting"
                );
                // Direct connection (autoConnect false) over the LE transport; progress arrives in
                // bluetoothGattCallback.
                bluetoothGatt = device.connectGatt(
                    MainActivity.this,
                    false,
                    bluetoothGattCallback,
                    BluetoothDevice.TRANSPORT_LE
                );
            }

            @Override
            public void onScanFailed(int errorCode) {
                emitBluetoothEvent(
                    "error",
                    "蓝牙扫描失败（" + errorCode + "）。",
                    "scan_failed"
                );
            }
        };
        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();
        // A null filter list scans every advertising device; filtering is done in the callback.
        bluetoothScanner.startScan(null, settings, bluetoothScanCallback);
        emitBluetoothEvent(
            "scanning",
            "正在扫描附近 BLE 设备（连接后核验协议）…",
            "scanning"
        );
        // Example: scan A starts, connects after 5 s and clears the callback, so at 15 s the check
        // fails and no timeout event is sent; an auto-probe restart that installs callback B also
        // disables A's timer.
        ScanCallback scanCallback = bluetoothScanCallback;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (bluetoothScanCallback == scanCallback) {
                stopBluetoothScan();
                // An error is reported when a name or auto-probe target was never connected, or
                // when list mode found nothing; list mode with results reports scan_complete
                // instead.
                if (!bluetoothDeviceName.isEmpty() || bluetoothDevicesFound <= 0) {
                    emitBluetoothEvent(
                        "error",
                        "未找到匹配设备，请检查名称、距离和开机状态。",
                        "scan_timeout"
                    );
                } else {
                    emitBluetoothEvent(
                        "scan_complete",
                        "扫描完成，请选择设备后连接。",
                        "scan_complete"
                    );
                }
            }
        }, 15000);
    }

    /**
     * Runs on a Binder thread, so it only changes fields and posts events; nothing here touches
     * the WebView directly.
     */
    private final BluetoothGattCallback bluetoothGattCallback =
        new BluetoothGattCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onConnectionStateChange(
                BluetoothGatt gatt,
                int status,
                int newState
            ) {
                // Service discovery starts only after a successful connection; its result arrives
                // in onServicesDiscovered.
                if (status == BluetoothGatt.GATT_SUCCESS
                    && newState == BluetoothProfile.STATE_CONNECTED) {
                    emitBluetoothEvent(
                        "discovering",
                        "蓝牙已连接，正在发现服务…",
                        "discovering"
                    );
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    bluetoothWriteCharacteristic = null;
                    emitBluetoothEvent(
                        "disconnected",
                        "蓝牙设备已断开。",
                        "disconnected"
                    );
                } else if (status != BluetoothGatt.GATT_SUCCESS) {
                    emitBluetoothEvent(
                        "error",
                        "蓝牙连接失败（" + status + "）。",
                        "gatt_error"
                    );
                    closeBluetooth();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Step one: use the exact service and characteristic UUIDs when both are given and
                // discovery succeeded.
                BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS
                    && bluetoothServiceUuid != null
                    ? gatt.getService(bluetoothServiceUuid) : null;
                BluetoothGattCharacteristic characteristic =
                    service == null || bluetoothCharacteristicUuid == null
                        ? null : service.getCharacteristic(bluetoothCharacteristicUuid);
                // Step two, only when neither UUID was given: take the first characteristic on any
                // service that allows either kind of write.
                if (status == BluetoothGatt.GATT_SUCCESS
                    && bluetoothServiceUuid == null
                    && bluetoothCharacteristicUuid == null) {
                    for (BluetoothGattService item : gatt.getServices()) {
                        for (BluetoothGattCharacteristic itemCharacteristic
                            : item.getCharacteristics()) {
                            int properties = itemCharacteristic.getProperties();
                            if ((properties
                                & (BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                                characteristic = itemCharacteristic;
                                break;
                            }
                        }
                        if (characteristic != null) break;
                    }
                }
                // Step three: when the named service is one of the two built-in services but step
                // one failed (for instance no characteristic UUID was given), try the built-in
                // write characteristics.
                if (characteristic == null
                    && bluetoothServiceUuid != null
                    && isLovenseProtocol(bluetoothServiceUuid)) {
                    BluetoothGattService legacyService =
                        gatt.getService(LOVENSE_LEGACY_SERVICE);
                    BluetoothGattService nusService =
                        gatt.getService(LOVENSE_NUS_SERVICE);
                    if (legacyService != null) {
                        characteristic =
                            legacyService.getCharacteristic(LOVENSE_LEGACY_WRITE);
                    } else if (nusService != null) {
                        characteristic =
                            nusService.getCharacteristic(LOVENSE_NUS_WRITE);
                    }
                }
                // The chosen characteristic must still allow a write, so a UUID that points to a
                // read-only characteristic is refused as well.
                if (characteristic == null
                    || (characteristic.getProperties()
                        & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
                    // In auto-probe mode the device is rejected by address and scanning resumes
                    // after 300 ms instead of reporting an error.
                    if (bluetoothAutoProbe && gatt.getDevice() != null) {
                        rejectedBluetoothDevices.add(gatt.getDevice().getAddress());
                        emitBluetoothEvent(
                            "probing",
                            "该设备没有兼容控制特征，继续自动识别其他设备…",
                            "probe_next"
                        );
                        closeBluetooth();
                        // The short delay lets closeBluetooth finish before the next scan starts;
                        // restartAutoProbe checks the mode again when it fires.
                        new Handler(Looper.getMainLooper()).postDelayed(
                            MainActivity.this::restartAutoProbe,
                            300
                        );
                        return;
                    }
                    emitBluetoothEvent(
                        "error",
                        "没有找到可写特征，请核对服务和特征 UUID。",
                        "characteristic_not_found"
                    );
                    closeBluetooth();
                    return;
                }
                // Setting this field is what enables writeHex and writeText; it is the last step
                // and is followed by the ready event.
                bluetoothWriteCharacteristic = characteristic;
                emitBluetoothEvent(
                    "connected",
                    "蓝牙设备已连接，可发送控制指令。",
                    "ready"
                );
            }

            @Override
            public void onCharacteristicWrite(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status
            ) {
                // A write result arrives here after writeBluetoothValue has already returned
                // write_queued; the page learns the real outcome from this event.
                emitBluetoothEvent(
                    status == BluetoothGatt.GATT_SUCCESS ? "write" : "error",
                    status == BluetoothGatt.GATT_SUCCESS
                        ? "控制指令写入成功。"
                        : "控制指令写入失败（" + status + "）。",
                    status == BluetoothGatt.GATT_SUCCESS
                        ? "write_success" : "write_failed"
                );
            }
        };

    /**
     * If a later scanAndConnect has switched off auto-probe during the delay, the scheduled
     * restart does nothing.
     */
    private void restartAutoProbe() {
        if (bluetoothAutoProbe) startBluetoothScan();
    }

    /**
     * Used to pick the write type so that characteristics that allow it are written without
     * waiting for a response.
     */
    private boolean supportsWriteWithoutResponse(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties()
            & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }

    private boolean isLovenseProtocol(UUID serviceUuid) {
        return LOVENSE_LEGACY_SERVICE.equals(serviceUuid)
            || LOVENSE_NUS_SERVICE.equals(serviceUuid);
    }

    /**
     * Every non-hex character is stripped first, then pairs are parsed. Example: "0A ff" becomes
     * "0Aff" and the bytes 10 and -1; "0A f" becomes "0Af", which has odd length and throws.
     */
    private byte[] decodeHex(String value) {
        String clean = value == null ? "" : value.replaceAll("[^0-9A-Fa-f]", "");
        if (clean.isEmpty() || clean.length() % 2 != 0) {
            throw new IllegalArgumentException("invalid hex");
        }
        byte[] bytes = new byte[clean.length() / 2];
        for (int index = 0; index < bytes.length; index++) {
            int start = index * 2;
            // Each two-digit value from 0 to 255 is cast to a signed byte, so 255 is stored as -1.
            bytes[index] = (byte) Integer.parseInt(clean.substring(start, start + 2), 16);
        }
        return bytes;
    }

    /**
     * Result text returned straight to the JavaScript caller; a failed put is ignored and may
     * leave out a key.
     */
    private String bluetoothResult(boolean ok, String message, String code) {
        JSONObject object = new JSONObject();
        try {
            object.put("ok", ok);
            object.put("message", message);
            object.put("code", code);
        } catch (Exception ignored) {}
        return object.toString();
    }

    /**
     * Safe to call from any thread because the script is run through runOnUiThread.
     */
    private void emitBluetoothEvent(String type, String message, String code) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);
            object.put("message", message);
            object.put("code", code);
        } catch (Exception ignored) {}
        // The JSON text is quoted again, so the page handler gets one string argument and must
        // parse it; nothing happens if the page has defined no handler.
        String script = "window.onCarefreeBluetoothEvent && window.onCarefreeBluetoothEvent("
            + JSONObject.quote(object.toString()) + ");";
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * The callback is nulled even when stopScan is skipped or throws, which is how the timeout
     * check and later scans see this scan as ended.
     */
    @SuppressLint("MissingPermission")
    private void stopBluetoothScan() {
        if (bluetoothScanner != null
            && bluetoothScanCallback != null
            && hasBluetoothPermissions()) {
            try {
                bluetoothScanner.stopScan(bluetoothScanCallback);
            } catch (Exception ignored) {}
        }
        bluetoothScanCallback = null;
    }

    /**
     * Disconnects and closes the GATT, each in its own try so a failed disconnect still lets close
     * run; the write target is cleared before anything else.
     */
    @SuppressLint("MissingPermission")
    private void closeBluetooth() {
        stopBluetoothScan();
        bluetoothWriteCharacteristic = null;
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
            } catch (Exception ignored) {}
            try {
                bluetoothGatt.close();
            } catch (Exception ignored) {}
        }
        bluetoothGatt = null;
    }

    /**
     * Methods here are called from page JavaScript on the bridge thread and return JSON strings
     * made by bluetoothResult.
     */
    public class NativeBluetoothBridge {
        @JavascriptInterface
        public String scanAndConnect(
            String namePrefix,
            String serviceUuid,
            String characteristicUuid
        ) {
            try {
                // The filter is stored trimmed, so " * " still selects auto-probe.
                bluetoothDeviceName = namePrefix == null ? "" : namePrefix.trim();
                bluetoothAutoProbe = "*".equals(bluetoothDeviceName);
                if (bluetoothAutoProbe) rejectedBluetoothDevices.clear();
                // Blank UUID strings mean "not given"; a malformed one throws and returns
                // invalid_uuid, but name and mode have already been updated by then.
                bluetoothServiceUuid = serviceUuid == null || serviceUuid.trim().isEmpty()
                    ? null : UUID.fromString(serviceUuid.trim());
                bluetoothCharacteristicUuid = characteristicUuid == null
                    || characteristicUuid.trim().isEmpty()
                        ? null : UUID.fromString(characteristicUuid.trim());
            } catch (Exception exception) {
                return bluetoothResult(false, "UUID 格式不正确。", "invalid_uuid");
            }
            // Without permission no scan is started; the page is told the prompt was requested and
            // must call again once permission_granted arrives.
            if (!hasBluetoothPermissions()) {
                runOnUiThread(MainActivity.this::requestBluetoothPermissions);
                return bluetoothResult(
                    false,
                    "请允许附近设备/蓝牙权限，然后再次点击连接。",
                    "permission_requested"
                );
            }
            // The scan starts later on the UI thread, so "scanning" here only means the request
            // was accepted; real progress arrives as events.
            runOnUiThread(MainActivity.this::startBluetoothScan);
            return bluetoothResult(true, "正在扫描匹配的蓝牙设备…", "scanning");
        }

        @JavascriptInterface
        public String writeHex(String value) {
            if (!hasBluetoothPermissions()) {
                return bluetoothResult(false, "缺少蓝牙权限。", "permission_denied");
            }
            // Fields are copied to locals once, so a disconnect on another thread cannot change
            // them between the check and the use.
            BluetoothGatt gatt = bluetoothGatt;
            BluetoothGattCharacteristic characteristic = bluetoothWriteCharacteristic;
            if (gatt == null || characteristic == null) {
                return bluetoothResult(false, "蓝牙设备尚未准备好。", "not_connected");
            }
            byte[] bytes;
            try {
                bytes = decodeHex(value);
            } catch (Exception exception) {
                return bluetoothResult(false, "HEX 指令格式不正确。", "invalid_hex");
            }
            return writeBluetoothValue(bytes);
        }

        /**
         * The text is sent as UTF-8 bytes; an empty string is refused because it would write
         * nothing.
         */
        @JavascriptInterface
        public String writeText(String value) {
            if (!hasBluetoothPermissions()) {
                return bluetoothResult(false, "缺少蓝牙权限。", "permission_denied");
            }
            if (value == null || value.isEmpty()) {
                return bluetoothResult(false, "文本指令不能为空。", "invalid_text");
            }
            return writeBluetoothValue(value.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * ok only means the stack accepted the write; the device's answer comes later in
         * onCharacteristicWrite.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("MissingPermission")
        private String writeBluetoothValue(byte[] bytes) {
            BluetoothGatt gatt = bluetoothGatt;
            BluetoothGattCharacteristic characteristic = bluetoothWriteCharacteristic;
            if (gatt == null || characteristic == null) {
                return bluetoothResult(false, "蓝牙设备尚未准备好。", "not_connected");
            }
            boolean ok;
            // From Android 13 the value and write type are passed in the call and a status code is
            // returned; before that they are set on the characteristic and a boolean is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int type = supportsWriteWithoutResponse(characteristic)
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                ok = gatt.writeCharacteristic(characteristic, bytes, type)
                    == BluetoothGatt.GATT_SUCCESS;
            } else {
                characteristic.setWriteType(supportsWriteWithoutResponse(characteristic)
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                characteristic.setValue(bytes);
                ok = gatt.writeCharacteristic(characteristic);
            }
            return bluetoothResult(
                ok,
                ok ? "指令已提交到蓝牙设备。" : "蓝牙设备拒绝写入指令。",
                ok ? "write_queued" : "write_failed"
            );
        }

        /**
         * Runs closeBluetooth on the UI thread; it does not reset the filter or the auto-probe
         * flag.
         */
        @JavascriptInterface
        public void disconnect() {
            runOnUiThread(MainActivity.this::closeBluetooth);
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BLUETOOTH_PERMISSION_REQUEST) {
            // Granted only when at least one result came back and all of them are granted; an
            // empty array from a cancelled prompt counts as denied. The scan is not restarted
            // here.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            emitBluetoothEvent(
                granted ? "permission" : "error",
                granted
                    ? "蓝牙权限已允许，请再次点击扫描并连接。"
                    : "蓝牙权限被拒绝，无法扫描设备。",
                granted ? "permission_granted" : "permission_denied"
            );
            return;
        }
        // Microphone results only matter for a pending WebView request; a result from the bridge's
        // own request reaches this line with no pending request and is dropped.
        if (requestCode != AUDIO_PERMISSION_REQUEST || pendingAudioPermissionRequest == null) return;
        // Only the first result is checked because exactly one permission, RECORD_AUDIO, was
        // requested.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pendingAudioPermissionRequest.grant(
                new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE }
            );
        } else {
            pendingAudioPermissionRequest.deny();
        }
        pendingAudioPermissionRequest = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignored unless it answers the chooser that is still waiting.
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) return;
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            // Some pickers return a single URI in getData that parseResult does not pick up, so it
            // is used as a fallback.
            if (results == null && data != null && data.getData() != null) {
                results = new Uri[] { data.getData() };
            }
        }
        // A cancelled picker passes null, which tells WebView no file was chosen.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    @Override
    protected void onDestroy() {
        // Bluetooth is closed and any recording is discarded, with its file deleted, before the
        // activity goes away.
        closeBluetooth();
        synchronized (this) {
            releaseNativeVoiceRecorder(true);
        }
        super.onDestroy();
    }

    /**
     * Audio-only inputs open a sound recorder app; everything else uses the page's own intent
     * inside a chooser.
     */
    private Intent buildFileIntent(WebChromeClient.FileChooserParams params) {
        if (acceptsOnlyAudio(params)) {
            return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        }
        // Adding CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
        Intent intent = params.createIntent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return Intent.createChooser(intent, "Choose file");
    }

    private boolean acceptsOnlyAudio(WebChromeClient.FileChooserParams params) {
        String[] types = params.getAcceptTypes();
        if (types == null || types.length == 0) return false;
        boolean sawAudio = false;
        for (String type : types) {
            if (type == null || type.trim().isEmpty()) continue;
            if (!type.trim().toLowerCase().startsWith("audio/")) {
                return false;
            }
            sawAudio = true;
        }
        return sawAudio;
    }


    /**
     * Only microphone capture is ever granted; a request without it is denied outright, and one
     * that asks for more gets only the audio part.
     */
    private void handleWebPermissionRequest(PermissionRequest request) {
        boolean audio = false;
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                audio = true;
                break;
            }
        }
        if (!audio) {
            request.deny();
            return;
        }
        // When the app itself lacks RECORD_AUDIO the web request waits here until
        // onRequestPermissionsResult grants or denies it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            pendingAudioPermissionRequest = request;
            requestPermissions(
                new String[] { Manifest.permission.RECORD_AUDIO },
                AUDIO_PERMISSION_REQUEST
            );
            return;
        }
        request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
    }

    /**
     * Records audio natively to a cache file and hands the result to the page as a base64 data
     * URL; every recorder field is touched only while holding the activity's monitor.
     */
    public class NativeRecorderBridge {
        @JavascriptInterface
        public boolean hasMicrophonePermission() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        }

        @SuppressLint("WrongConstant")
        @JavascriptInterface
        public String startVoiceRecording() {
            JSONObject result = new JSONObject();
            try {
                // Without permission a prompt is started and the call returns at once;
                // onRequestPermissionsResult does not call back, so the page must call again.
                if (!hasMicrophonePermission()) {
                    runOnUiThread(() -> requestPermissions(
                        new String[] { Manifest.permission.RECORD_AUDIO },
                        AUDIO_PERMISSION_REQUEST
                    ));
                    result.put("started", false);
                    result.put("permissionRequested", true);
                    return result.toString();
                }
                // Any earlier recording is discarded and its file deleted before a new one starts.
                synchronized (MainActivity.this) {
                    releaseNativeVoiceRecorder(true);
                    nativeVoiceFile = new File(getCacheDir(),
                        "voice-" + System.currentTimeMillis() + ".m4a");
                    // From Android S the recorder is built with a Context; older versions only
                    // have the constructor without arguments.
                    nativeVoiceRecorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? new MediaRecorder(MainActivity.this) : new MediaRecorder();
                    // MediaRecorder needs source, format and encoder set in this order, and output
                    // set before prepare and start.
                    nativeVoiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    nativeVoiceRecorder.setOutputFormat(
                        MediaRecorder.OutputFormat.MPEG_4
                    );
                    nativeVoiceRecorder.setAudioEncoder(
                        MediaRecorder.AudioEncoder.AAC
                    );
                    nativeVoiceRecorder.setAudioEncodingBitRate(64000);
                    nativeVoiceRecorder.setAudioSamplingRate(44100);
                    // The recording is capped at 60000 ms, one minute.
                    nativeVoiceRecorder.setMaxDuration(60000);
                    nativeVoiceRecorder.setOutputFile(nativeVoiceFile.getAbsolutePath());
                    nativeVoiceRecorder.prepare();
                    nativeVoiceRecorder.start();
                    nativeVoiceStartedAt = System.currentTimeMillis();
                }
                result.put("started", true);
            } catch (Exception ignored) {
                synchronized (MainActivity.this) {
                    releaseNativeVoiceRecorder(true);
                }
                try {
                    result.put("started", false);
                    result.put("error", "native_recorder_start_failed");
                } catch (Exception ignoredToo) {}
            }
            return result.toString();
        }

        /**
         * The recorder is stopped and released, then the file is read whole, deleted and returned
         * as a data URL with its length in seconds.
         */
        @JavascriptInterface
        public String stopVoiceRecording() {
            JSONObject result = new JSONObject();
            synchronized (MainActivity.this) {
                // Nothing is being recorded when either field is null, and not_recording is
                // returned.
                if (nativeVoiceRecorder == null || nativeVoiceFile == null) {
                    try {
                        result.put("ok", false);
                        result.put("error", "not_recording");
                    } catch (Exception ignored) {}
                    return result.toString();
                }
                // Duration is measured before stopping; for example 2500 ms gives duration 2.5.
                // Math.max stops a negative value if the clock moved back.
                long duration = Math.max(
                    0,
                    System.currentTimeMillis() - nativeVoiceStartedAt
                );
                File file = nativeVoiceFile;
                try {
                    // The recorder is released and the fields nulled before the file is read, so
                    // later start or cancel calls do not touch a released recorder.
                    nativeVoiceRecorder.stop();
                    nativeVoiceRecorder.reset();
                    nativeVoiceRecorder.release();
                    nativeVoiceRecorder = null;
                    nativeVoiceFile = null;
                    // ok is false when the file is empty, but data is still filled with an empty
                    // base64 payload.
                    byte[] bytes = readAllBytes(file);
                    file.delete();
                    result.put("ok", bytes.length > 0);
                    result.put("duration", duration / 1000d);
                    result.put("size", bytes.length);
                    result.put("type", "audio/mp4");
                    result.put(
                        "data",
                        "data:audio/mp4;base64,"
                            + Base64.encodeToString(bytes, Base64.NO_WRAP)
                    );
                } catch (Exception ignored) {
                    releaseNativeVoiceRecorder(true);
                    try {
                        result.put("ok", false);
                        result.put("error", "native_recorder_stop_failed");
                    } catch (Exception ignoredToo) {}
                }
            }
            return result.toString();
        }

        /**
         * Discards a recording in progress along with its file; it does nothing when no recording
         * is running.
         */
        @JavascriptInterface
        public void cancelVoiceRecording() {
            synchronized (MainActivity.this) {
                releaseNativeVoiceRecorder(true);
            }
        }
    }

    /**
     * Copies the file through an 8 KB buffer; both streams are closed by try-with-resources even
     * when reading fails.
     */
    private byte[] readAllBytes(File file) throws Exception {
        try (FileInputStream input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        }
    }

    /**
     * Each of reset and release has its own try, so one failing does not skip the other or the
     * field clearing below.
     */
    private void releaseNativeVoiceRecorder(boolean deleteFile) {
        if (nativeVoiceRecorder != null) {
            try { nativeVoiceRecorder.reset(); } catch (Exception ignored) {}
            try { nativeVoiceRecorder.release(); } catch (Exception ignored) {}
        }
        nativeVoiceRecorder = null;
        if (deleteFile && nativeVoiceFile != null) {
            try { nativeVoiceFile.delete(); } catch (Exception ignored) {}
        }
        nativeVoiceFile = null;
        nativeVoiceStartedAt = 0;
    }

    /**
     * Maps a URL such as APP_ORIGIN + "/assets/www/index.html" to the asset "www/index.html";
     * returns null for other hosts, other paths, paths with "..", or missing assets.
     */
    private WebResourceResponse localAssetResponse(Uri uri) {
        if (uri == null || !"appassets.androidplatform.net".equalsIgnoreCase(uri.getHost())) {
            return null;
        }
        String path = uri.getPath();
        if (path == null || !path.startsWith("/assets/") || path.contains("..")) return null;
        String assetName = path.substring("/assets/".length());
        try {
            InputStream stream = getAssets().open(assetName);
            // Types the platform map does not know get a fixed fallback, and anything still
            // unknown is served as application/octet-stream.
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension);
            if (mimeType == null && path.endsWith(".webmanifest")) {
                mimeType = "application/manifest+json";
            }
            if (mimeType == null && path.endsWith(".js")) mimeType = "text/javascript";
            if (mimeType == null && path.endsWith(".svg")) mimeType = "image/svg+xml";
            if (mimeType == null) mimeType = "application/octet-stream";
            // Only text-like types get a UTF-8 charset; binary types get a null encoding.
            String encoding = mimeType.startsWith("text/")
                || mimeType.contains("json")
                || mimeType.contains("javascript")
                || mimeType.contains("svg") ? "UTF-8" : null;
            return new WebResourceResponse(mimeType, encoding, stream);
        } catch (Exception ignored) {
            // A missing asset gives null, so the request falls through to default WebView loading.
            return null;
        }
    }

    /**
     * Compares install times from PackageInfo in milliseconds. Example: first install 1,000,000
     * and last update 1,000,500 is only 500 ms apart, so it is not treated as an upgrade; a 1000
     * ms margin is required. Lookup errors count as a fresh install.
     */
    private boolean isUpgradeInstallation() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.lastUpdateTime > info.firstInstallTime + 1000;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads a fixed list of localStorage keys from the page currently shown, stores them as one
     * JSON string and then opens APP_URL, where injectMigratedStorage writes them back.
     */
    private void captureStorageAndOpenLocal(WebView view) {
        String script = "(function(){var keys=["
            + "'carefree-auth-token','carefree-current-account',"
            + "'carefree-accounts','carefree-account-identifiers',"
            + "'carefree-billing','carefree-language',"
            + "'carefree-youth-mode','carefree-youth-pin'];"
            + "var out={};keys.forEach(function(key){out[key]=localStorage.getItem(key);});"
            + "return JSON.stringify(out);})()";
        // The callback runs after the script finishes, so APP_URL is loaded only once the data has
        // been saved.
        view.evaluateJavascript(script, value -> {
            // The evaluation result is a JSON-encoded string, so it has to be decoded once to
            // recover the JSON object text.
            String decoded = decodeJavascriptString(value);
            preferences.edit()
                .putString(PREF_MIGRATION_DATA, decoded == null ? "" : decoded)
                .apply();
            view.loadUrl(APP_URL);
        });
    }

    /**
     * Writes the saved values into APP_URL's localStorage and reloads the page; when nothing was
     * saved it only marks both migrations done.
     */
    private void injectMigratedStorage(WebView view) {
        if (localStateInjected) return;
        localStateInjected = true;
        String data = preferences.getString(PREF_MIGRATION_DATA, "");
        // No saved data, for example when capture failed or on a normal launch, just marks both
        // flags done so no migration runs again.
        if (data == null || data.isEmpty()) {
            preferences.edit()
                .putBoolean(PREF_MIGRATION_COMPLETE, true)
                .putBoolean(PREF_SECURE_ORIGIN_MIGRATION_COMPLETE, true)
                .remove(PREF_MIGRATION_DATA)
                .apply();
            return;
        }
        // Keys that were missing on the old page were captured as null and are skipped rather than
        // stored; the reload in finally runs even if parsing fails, so the page restarts with
        // whatever was written.
        String script = "(function(){try{var values=JSON.parse("
            + JSONObject.quote(data)
            + ");Object.keys(values).forEach(function(key){"
            + "if(values[key]!==null){localStorage.setItem(key,values[key]);}"
            + "});}finally{location.reload();}})()";
        // The flags are set and the data removed before the script runs, so the migration is
        // attempted at most once even if the script fails.
        preferences.edit()
            .putBoolean(PREF_MIGRATION_COMPLETE, true)
            .putBoolean(PREF_SECURE_ORIGIN_MIGRATION_COMPLETE, true)
            .remove(PREF_MIGRATION_DATA)
            .apply();
        view.evaluateJavascript(script, null);
    }

    /**
     * Wrapping the value in brackets lets JSONArray parse a quoted JSON string. Example: a result
     * of "\"{}\"" yields "{}"; "null" or invalid text yields "".
     */
    private String decodeJavascriptString(String value) {
        if (value == null || "null".equals(value)) return "";
        try {
            JSONArray array = new JSONArray("[" + value + "]");
            return array.getString(0);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns true when WebView must not load the URL itself. Links to mail and to .apk files
     * always go to another app; app pages stay in the WebView; any other URL is handed to an
     * external app.
     */
    private boolean openExternalUrl(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        boolean mail = "mailto".equals(scheme);
        // The path is lowercased, so "/Setup.APK" also counts as an APK link.
        boolean apk = ("http".equals(scheme) || "https".equals(scheme))
            && path.endsWith(".apk");
        // Mail and APK links skip this check, so an APK under an app origin still opens outside
        // the WebView.
        if (!mail && !apk && isAppPage(value)) return false;
        try {
            Intent intent = new Intent(
                mail ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW,
                uri
            );
            // CATEGORY_BROWSABLE limits the handlers to apps that accept links opened from a
            // browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
            return true;
        } catch (Exception ignored) {
            // When no app handles the link, other URLs stay blocked, while mail and APK links
            // return false and fall back to the WebView.
            return !mail && !apk;
        }
    }

    /**
     * Matches on string prefixes of the three entry origins, so every page under them stays inside
     * the WebView.
     */
    private boolean isAppPage(String value) {
        return value.startsWith(APP_ORIGIN + "/")
            || value.startsWith(REMOTE_APP_URL)
            || value.startsWith(LEGACY_FILE_APP_URL);
    }
}
