/*
 * Exercises the Bluetooth bridge that the activity exposes to the page, with Robolectric shadows
 * playing the adapter, the scanner and the remote devices. Each bridge call returns a JSON string
 * holding a code. Progress that happens later is reported by evaluating
 * window.onCarefreeBluetoothEvent in the WebView, and lastEvent recovers the most recent such
 * event. Scans are driven by feeding results to the single registered ScanCallback. Connections
 * are driven by taking the BluetoothGatt the bridge opened and firing its connection callback.
 * Timeouts are driven by advancing the main looper's clock.
 */
package com.norvivel.app;

import static android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class NativeBluetoothBridgeTest {
    /**
     * The bridge is given this service and write characteristic by name, and fake devices offer
     * them.
     */
    private static final String SERVICE = "0000aaa0-0000-1000-8000-00805f9b34fb";
    private static final String WRITE = "0000aaa1-0000-1000-8000-00805f9b34fb";
    /**
     * This pair is offered by a device while only the service is named, to show the bridge finds
     * that service's write characteristic by itself.
     */
    private static final String LEGACY_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String LEGACY_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

    private MainActivity activity;
    private WebView webView;
    private MainActivity.NativeBluetoothBridge bridge;
    private BluetoothAdapter adapter;

    /**
     * Each test starts with scan and connect permissions granted and the radio on, so a test only
     * undoes what it checks.
     */
    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = MainActivityTest.webViewOf(activity);
        bridge = (MainActivity.NativeBluetoothBridge)
            shadowOf(webView).getJavascriptInterface("CarefreeNativeBluetooth");
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE))
            .getAdapter();
        shadowOf(activity.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Missing permissions return permission_requested and ask for both permissions. The result
     * arrives as a permission event, which is granted only when every result is granted. The UUID
     * is checked even while permissions are still denied, so that check comes first. With
     * permissions restored but the adapter off, the failure arrives as an event, not as a return
     * value.
     */
    @Test
    public void scanNeedsPermissionsValidUuidsAndRadio() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("permission_requested", code(bridge.scanAndConnect("", "", "")));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        }, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertEquals("permission", lastEvent().getString("type"));
        assertEquals("permission_granted", lastEvent().getString("code"));
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        assertEquals("permission_denied", lastEvent().getString("code"));

        assertEquals("invalid_uuid", code(bridge.scanAndConnect("", "not-a-uuid", "")));

        shadowOf(activity.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(false);
        // The return value is ignored here, because the disabled-radio failure is asserted through
        // the event channel.
        bridge.scanAndConnect("", "", "");
        assertEquals("bluetooth_disabled", lastEvent().getString("code"));
    }

    /**
     * An empty name lists every device seen as "name (address)" and ends with scan_complete
     * exactly 15000 ms after the start. At 14999 ms the last event is still the device.
     */
    @Test
    public void emptyNameListsDevicesAndNamedScanTimesOutFifteenSecondsAfterItsStart() throws Exception {
        assertEquals("scanning", code(bridge.scanAndConnect("", "", "")));
        see(device("AA:00:00:00:00:01", "Toy"));
        JSONObject found = lastEvent();
        assertEquals("device", found.getString("type"));
        assertEquals("Toy (AA:00:00:00:00:01)", found.getString("message"));
        idle(14999);
        assertEquals("device", lastEvent().getString("type"));
        idle(1);
        assertEquals("scan_complete", lastEvent().getString("code"));

        bridge.scanAndConnect("", "", "");
        idle(10000);
        // The first scan of this pair started at t=0 and this named scan starts at t=10000.
        bridge.scanAndConnect("Nothing", "", "");
        idle(5000);
        // At t=15000 the first scan's timer would be due. The last event is still this scan's
        // scanning event, so starting a new scan replaced the old timer.
        assertEquals("scanning", lastEvent().getString("code"));
        see(device("AA:00:00:00:00:02", "Toy"));
        // The non-matching Toy does not end the scan, and timeout arrives at t=25000, which is 15
        // s after the named scan began.
        idle(10000);
        assertEquals("scan_timeout", lastEvent().getString("code"));
    }

    /**
     * A trailing * makes the name a prefix that ignores case. "Other" gets no GATT opened at all.
     * "TOY-2" matches "toy*", and once its service offers the given write characteristic the
     * bridge reports connected with code ready.
     */
    @Test
    public void prefixConnectsMatchingDeviceToGivenCharacteristic() throws Exception {
        bridge.scanAndConnect("toy*", SERVICE, WRITE);
        BluetoothDevice other = device("AA:00:00:00:00:01", "Other");
        see(other);
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());

        connect(device("AA:00:00:00:00:02", "TOY-2"),
            service(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE));
        assertEquals("connected", lastEvent().getString("type"));
        assertEquals("ready", lastEvent().getString("code"));
    }

    /**
     * A bare * tries every device. A device whose only characteristic is read-only is dropped with
     * probe_next. Seen again 300 ms later, it still has a single GATT, so it is not reconnected.
     * An unnamed device with a write-without-response characteristic is then accepted.
     */
    @Test
    public void probeSkipsDevicesWithoutWritableCharacteristic() throws Exception {
        bridge.scanAndConnect("*", "", "");
        BluetoothDevice silent = device("AA:00:00:00:00:01", "Silent");
        connect(silent, service(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_READ));
        assertEquals("probe_next", lastEvent().getString("code"));

        idle(300);
        see(silent);
        assertEquals(1, shadowOf(silent).getBluetoothGatts().size());
        connect(device("AA:00:00:00:00:02", ""),
            service(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        assertEquals("ready", lastEvent().getString("code"));
    }

    /**
     * Only the service UUID is passed, yet the device is ready, so the bridge supplies
     * LEGACY_WRITE itself.
     */
    @Test
    public void knownServiceFindsItsWriteCharacteristic() throws Exception {
        bridge.scanAndConnect("Toy", LEGACY_SERVICE, "");
        connect(device("AA:00:00:00:00:01", "Toy"),
            service(LEGACY_SERVICE, LEGACY_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE));
        assertEquals("ready", lastEvent().getString("code"));
    }

    /**
     * Both writes need a live connection. writeHex takes two-digit hex bytes, with spaces allowed
     * and either case, so "A0 01 ff" becomes a0 01 ff. The lone digit in "A0 1" and an empty
     * string are both rejected. writeText sends UTF-8 bytes and rejects empty text. disconnect
     * closes the GATT, after which writes fail again.
     */
    @Test
    public void commandsWriteToConnectedDeviceOnly() throws Exception {
        assertEquals("not_connected", code(bridge.writeHex("01")));
        assertEquals("not_connected", code(bridge.writeText("hi")));

        bridge.scanAndConnect("Toy", "", "");
        BluetoothGatt gatt = connect(device("AA:00:00:00:00:01", "Toy"),
            service(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE));

        assertEquals("write_queued", code(bridge.writeHex("A0 01 ff")));
        assertArrayEquals(new byte[] { (byte) 0xa0, 1, (byte) 0xff },
            shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("invalid_hex", code(bridge.writeHex("A0 1")));
        assertEquals("invalid_hex", code(bridge.writeHex("")));
        assertEquals("write_queued", code(bridge.writeText("ping 5")));
        assertArrayEquals("ping 5".getBytes(StandardCharsets.UTF_8),
            shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("invalid_text", code(bridge.writeText("")));

        bridge.disconnect();
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("not_connected", code(bridge.writeHex("01")));
    }

    /**
     * Exactly one callback must be registered, so a scan that never started, or one that left an
     * old callback behind, fails here.
     */
    private ScanCallback scanCallback() {
        List<ScanCallback> callbacks = List.copyOf(
            shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        assertEquals(1, callbacks.size());
        return callbacks.get(0);
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * The scan record is null and the signal and timestamp values are fixed, so the device itself
     * is the only thing that varies.
     */
    private void see(BluetoothDevice device) {
        scanCallback().onScanResult(
            CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
    }

    /**
     * Builds a primary service with one characteristic whose properties decide whether the bridge
     * can treat it as writable.
     */
    private static BluetoothGattService service(String service, String write, int properties) {
        BluetoothGattService gattService = new BluetoothGattService(
            UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(
            UUID.fromString(write), properties, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return gattService;
    }

    /** Plays the device: it is seen, offers the service, then reports the link up. */
    private BluetoothGatt connect(BluetoothDevice device, BluetoothGattService service) {
        // Seeing the device is what makes the bridge open a GATT. The newest GATT is taken because
        // the device may have been seen before.
        see(device);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The service is added before the connected callback fires, so it is already there
        // whenever the bridge looks for services.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(
            gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /**
     * Advances the main looper's clock and runs every task that falls due, which is how the scan
     * timeouts fire.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String code(String answer) throws Exception {
        return new JSONObject(answer).getString("code");
    }

    /**
     * Takes the last window.onCarefreeBluetoothEvent( call in the last evaluated script and cuts
     * up to the final ");". The argument there is a JSON string that holds the event object, so it
     * is parsed as an array element first and then as an object.
     */
    private JSONObject lastEvent() throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String call = "window.onCarefreeBluetoothEvent(";
        String quoted = script.substring(script.lastIndexOf(call) + call.length(),
            script.lastIndexOf(");"));
        return new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
    }
}
