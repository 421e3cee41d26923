/*
 * Robolectric tests for the Bluetooth LE client as the game reaches it through AndroidBridge. They
 * cover permission and adapter-state answers, scanning with de-duplication, name filtering and a
 * discovery timer, connecting after service discovery, a queue of GATT operations, notifications,
 * RSSI polling, reset and destroy, and advertisement parsing. Robolectric's shadow GATT plays the
 * peripheral. The helpers build state in order: scan, then connectPad, which fills the
 * characteristic and descriptor fields that later tests drive directly. Every answer to the game
 * is read back through sent() as ordered "Object.Method(argument)" strings.
 */
package com.obsazo.Bluetooth.Client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.eltelor.NerfEnergyRush.UnityPlayerActivity;
import com.eltelor.NerfEnergyRush.UnityPlayerActivityTest;
import com.obsazo.Bluetooth.BKBluetoothUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothClientTest
{
    /**
     * UUIDs of the fake GATT service: one characteristic that can be read, written and notified,
     * one write-without-response characteristic, and two descriptors on the first one.
     */
    static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    static final String CHAR = "00002a37-0000-1000-8000-00805f9b34fb";
    static final String WRITE_ONLY_CHAR = "00002a38-0000-1000-8000-00805f9b34fb";
    static final String DESC = "00002902-0000-1000-8000-00805f9b34fb";
    static final String USER_DESC = "00002901-0000-1000-8000-00805f9b34fb";
    /**
     * The game addresses Pad as its advertised name plus its 6-byte id, as the scan answers show;
     * Gun carries no id and is addressed by its MAC address instead.
     */
    static final String PAD = "Pad/a1b2c3d4e5f6";

    Activity activity;
    BluetoothAdapter adapter;
    BluetoothDevice pad, gun;
    /**
     * Filled by connectPad; tests set their values or pass them straight to the client's GATT
     * callbacks.
     */
    BluetoothGattCharacteristic characteristic;
    BluetoothGattDescriptor descriptor;
    /**
     * Set by scan, so tearDown only stops a scan that a test actually started.
     */
    boolean scanning;

    @Before
    public void setUp()
    {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Both devices come from the shadow adapter, so shadowOf(pad) and shadowOf(gun) later
        // return the GATT connections the client opened.
        pad = adapter.getRemoteDevice("00:11:22:33:44:01");
        gun = adapter.getRemoteDevice("00:11:22:33:44:02");
    }

    @After
    public void tearDown()
    {
        // RSSI polling keeps reporting until it is disabled, as the RSSI test shows, so it is
        // switched off before the client is destroyed.
        AndroidBridge.DisableRSSIUpdate();
        if (scanning)
            AndroidBridge.StopBluetoothScanning();
        AndroidBridge.Destroy();
    }

    /** What the game received through UnitySendMessage. */
    static List<String> sent()
    {
        List<String> messages = new ArrayList<>(UnityPlayerActivityTest.unityLog());
        // The activity's pause and resume are logged under the same tag; removeAll strips every
        // occurrence, leaving only messages sent to game objects.
        messages.removeAll(List.of("pause", "resume"));
        return messages;
    }

    /** A scan result carrying a raw advertisement, given in hex. */
    static ScanResult result(BluetoothDevice device, String advertisement)
    {
        // parseFromBytes is not public API, so it is called through reflection on the bytes that
        // StringToBytes makes from the hex.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, BKBluetoothUtils.StringToBytes(advertisement)));
        // The RSSI of -60 and the timestamp of 0 are never asserted.
        return new ScanResult(device, record, -60, 0);
    }

    ShadowBluetoothLeScanner scanner()
    {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** Starts a scan in which Pad (with a 6-byte id) and Gun (none) advertise, each twice. */
    void scan()
    {
        scanning = true;
        AndroidBridge.SetStopDiscoveringCallback("Scan", "OnStop");
        AndroidBridge.StartBluetoothScanning("Scan", "OnDevice");
        // The client registers one callback with the shadow scanner, and results are fed to it by
        // hand.
        ScanCallback callback = scanner().getScanCallbacks().iterator().next();
        // Each device advertises twice so the tests can check that repeats produce no second
        // message.
        for (int i = 0; i < 2; i++)
        {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(pad, "0409506164" + "07ffa1b2c3d4e5f6"));
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(gun, "040947756e"));
        }
    }

    /** Scans, connects to Pad, and lets it be discovered with one service. */
    BluetoothGatt connectPad()
    {
        scan();
        AndroidBridge.SetConnectCallback("Conn", "OnConnected");
        AndroidBridge.ConnnectBluetoothWithDevice(PAD);
        // The shadow device records the GATT connection that ConnnectBluetoothWithDevice opened;
        // get(0) is that connection.
        BluetoothGatt gatt = shadowOf(pad).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHAR),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        descriptor = new BluetoothGattDescriptor(UUID.fromString(DESC), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(USER_DESC), BluetoothGattDescriptor.PERMISSION_READ));
        characteristic.addDescriptor(descriptor);
        service.addCharacteristic(characteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(WRITE_ONLY_CHAR),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service is registered before notifyConnection because the connect answer only comes
        // once discovery has found services.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(pad.getAddress());
        return gatt;
    }

    /** A peripheral that is gone answers no disconnect (see the GATT trap in NOTES). */
    static void peripheralGone(BluetoothGatt gatt)
    {
        // isConnected is private to the shadow, hence the reflection; tests then drive the
        // state-change or failure callbacks themselves.
        ReflectionHelpers.setField(shadowOf(gatt), "isConnected", false);
    }

    @Test
    public void locationPermissionAnswersTrueWhenGrantedAndFalseWhenDenied()
    {
        // Granted, then denied, each on a fresh activity; the request the bridge made is read back
        // from the shadow and answered with that result.
        for (int grant : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED})
        {
            Activity current = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
            AndroidBridge.RequestLocationPermission("Perm", "OnResult");
            ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant});
        }
        // A cancelled request comes back empty.
        activity.onRequestPermissionsResult(BKBluetoothUtils.REQUEST_LOCATION_BT, new String[0], new int[0]);
        // A granted result gives true, while denied and the empty, cancelled result both give
        // false.
        assertEquals(List.of("Perm.OnResult(true)", "Perm.OnResult(false)", "Perm.OnResult(false)"), sent());
    }

    @Test
    public void startBluetoothManagerAnswersItsState()
    {
        // Starting without the LE feature and then with it must give two different first answers.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        AndroidBridge.StartBluetoothManager("Manager", "OnState");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        AndroidBridge.StartBluetoothManager("Manager", "OnState");

        // Once started, the adapter's state changes reach the game.
        for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON})
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Broadcasts are delivered on the main looper, so it is idled before any state message can
        // arrive.
        shadowOf(Looper.getMainLooper()).idle();

        // Adapter off: Android is asked to enable it, and the activity forwards the answer.
        for (int answer : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED})
        {
            // Each round turns the adapter off so that starting the manager asks Android to enable
            // it; the adapter is switched to match the answer before the activity receives the
            // result.
            shadowOf(adapter).setEnabled(false);
            AndroidBridge.StartBluetoothManager("Manager", "OnState");
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
            shadowOf(adapter).setEnabled(answer == Activity.RESULT_OK);
            shadowOf(activity).receiveResult(request, answer, null);
        }

        // Eight triggers yield six answers, so some triggers send the game nothing.
        assertEquals(List.of("Manager.OnState(2)", "Manager.OnState(5)", "Manager.OnState(4)", "Manager.OnState(5)",
                "Manager.OnState(5)", "Manager.OnState(3)"), sent());
    }

    @Test
    public void scanReportsEachDeviceOnceAndEndsWhenTheTimerDoes() throws InterruptedException
    {
        scan();
        // The two advertisements per device give one message each: Pad named with its id, Gun with
        // its address.
        assertEquals(List.of("Scan.OnDevice(Pad/a1b2c3d4e5f6)", "Scan.OnDevice(Gun/00:11:22:33:44:02)"), sent());

        // 12 s after the last new device, discovery ends.
        long end = System.currentTimeMillis() + 14000;
        // The loop allows 14 s against the 12 s timer and polls in real time, because the stop
        // message arrives from a timer rather than from the looper.
        while (!sent().contains("Scan.OnStop()") && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertTrue(sent().contains("Scan.OnStop()"));
    }

    @Test
    public void acceptedNamesFilterTheScanAndStopForgetsTheScan()
    {
        scan();
        AndroidBridge.StopBluetoothScanning();
        // Stopping must remove the scan from the shadow scanner.
        assertTrue(scanner().getActiveScans().isEmpty());

        // With Gun as the accepted name, the second scan reports Gun once more but neither Pad nor
        // the unnamed device at another address. That Gun is reported again also shows that
        // stopping forgot the devices already seen.
        AndroidBridge.AddAcceptedDeviceName("Gun");
        scan();
        ScanCallback callback = scanner().getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(adapter.getRemoteDevice("00:11:22:33:44:03"), ""));
        assertEquals(List.of("Scan.OnDevice(Pad/a1b2c3d4e5f6)", "Scan.OnDevice(Gun/00:11:22:33:44:02)",
                "Scan.OnDevice(Gun/00:11:22:33:44:02)"), sent());
    }

    @Test
    public void aFailedScanEndsDiscoveryAtOnce()
    {
        scan();
        ScanCallback callback = scanner().getScanCallbacks().iterator().next();
        // An already-started failure leaves discovery running, but an internal error ends it at
        // once with OnStop.
        callback.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
        assertFalse(sent().contains("Scan.OnStop()"));
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertTrue(sent().contains("Scan.OnStop()"));
    }

    @Test
    public void connectAnswersAfterDiscoveryAndFailuresAndDropsAreReported()
    {
        AndroidBridge.SetFailToConnectCallback("Conn", "OnFail");
        AndroidBridge.SetDisconnectedDeviceCallBack("Conn", "OnDropped");
        // A string that names no scanned device fails straight away, echoing the string it was
        // given.
        AndroidBridge.ConnnectBluetoothWithDevice("Nobody/0");
        BluetoothGatt gatt = connectPad();

        // Gun's discovery fails, and the client reports this as a failure to connect, not as a
        // connection.
        AndroidBridge.ConnnectBluetoothWithDevice("Gun/00:11:22:33:44:02");
        BluetoothGatt gunGatt = shadowOf(gun).getBluetoothGatts().get(0);
        peripheralGone(gunGatt);
        shadowOf(gunGatt).getGattCallback().onServicesDiscovered(gunGatt, BluetoothGatt.GATT_FAILURE);

        // A disconnect from the peripheral closes the GATT and reports the drop.
        peripheralGone(gatt);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        // The connect answer appends the device address to the name and id, the failure echoes the
        // given string, and the drop reports the name alone.
        assertEquals(List.of("Conn.OnFail(Nobody/0)", "Scan.OnDevice(Pad/a1b2c3d4e5f6)", "Scan.OnDevice(Gun/00:11:22:33:44:02)",
                "Conn.OnConnected(Pad/a1b2c3d4e5f6/00:11:22:33:44:01)", "Conn.OnFail(Gun/00:11:22:33:44:02)",
                "Conn.OnDropped(Pad/a1b2c3d4e5f6)"), sent());
    }

    @Test
    public void disconnectClosesTheLinkAndAnswersWithTheName()
    {
        BluetoothGatt gatt = connectPad();
        peripheralGone(gatt);
        // Disconnect closes the GATT and forgets Pad's services, so the characteristic no longer
        // counts as writable.
        AndroidBridge.DisonnnectBluetoothWithDevice("Conn", "OnDisconnected", PAD);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(AndroidBridge.IsWriteCharacteristic(CHAR, SERVICE, PAD));
        assertEquals("Conn.OnDisconnected(" + PAD + ")", sent().get(sent().size() - 1));
    }

    @Test
    public void characteristicWritesQueueAndReadsAndNotificationsReachTheGame()
    {
        BluetoothGatt gatt = connectPad();
        ShadowBluetoothGatt peripheral = shadowOf(gatt);
        AndroidBridge.BluetoothMessageReceivedCallback("Msg", "OnMessage");

        // The peripheral holds its answer to the first write: the second waits in the queue.
        BluetoothGattCallback client = peripheral.getGattCallback();
        // An empty callback hides the first write's completion from the client, so the second
        // write must queue. Restoring the client's callback and replaying onCharacteristicWrite
        // releases it.
        peripheral.setGattCallback(new BluetoothGattCallback() {});
        AndroidBridge.WriteCharacteristic("W", "OnWritten", CHAR, SERVICE, PAD, "0102");
        AndroidBridge.WriteCharacteristic("W", "OnWritten", CHAR, SERVICE, PAD, "0304");
        assertArrayEquals(new byte[] {1, 2}, peripheral.getLatestWrittenBytes());
        peripheral.setGattCallback(client);
        client.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals(new byte[] {3, 4}, peripheral.getLatestWrittenBytes());

        // A read sends the current value to the message callback as lowercase hex, here "0aff";
        // the notification then sends the new value "01".
        characteristic.setValue(new byte[] {0x0a, (byte) 0xff});
        AndroidBridge.ReadCharacteristic(CHAR, SERVICE, PAD);
        characteristic.setValue(new byte[] {0x01});
        client.onCharacteristicChanged(gatt, characteristic);

        // True for the characteristic with the write property, false for the
        // write-without-response one.
        assertTrue(AndroidBridge.IsWriteCharacteristic(CHAR, SERVICE, PAD));
        assertFalse(AndroidBridge.IsWriteCharacteristic(WRITE_ONLY_CHAR, SERVICE, PAD));

        String prefix = "Msg.OnMessage(" + PAD + "/" + SERVICE + "/" + CHAR + "/";
        List<String> messages = sent();
        // Each completed write answers with the GATT status, 0 for success.
        assertEquals(List.of("W.OnWritten(0)", "W.OnWritten(0)", prefix + "0aff)", prefix + "01)"),
                messages.subList(messages.size() - 4, messages.size()));
    }

    @Test
    public void notificationsTurnOnThenOff()
    {
        BluetoothGatt gatt = connectPad();
        // The string "true" or "false" chooses between enabling and disabling; the standard value
        // is written to the configuration descriptor.
        AndroidBridge.RegisterBluetoothNotificationCharacteristic("N", "OnNotify", CHAR, SERVICE, PAD, "true");
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        AndroidBridge.RegisterBluetoothNotificationCharacteristic("N", "OnNotify", CHAR, SERVICE, PAD, "false");
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // Only the client configuration descriptor is written.
        assertNull(characteristic.getDescriptor(UUID.fromString(USER_DESC)).getValue());
    }

    @Test
    public void descriptorReadReachesTheMessageCallbackAndWriteTheWriteCallback()
    {
        BluetoothGatt gatt = connectPad();
        AndroidBridge.BluetoothMessageReceivedCallback("Msg", "OnMessage");
        // The descriptor read reaches the message callback with the descriptor UUID added to the
        // path, and the descriptor write answers the write callback with status 0.
        descriptor.setValue(new byte[] {0x01, 0x00});
        AndroidBridge.ReadDescriptor(DESC, CHAR, SERVICE, PAD);
        AndroidBridge.WriteDescriptor("W", "OnWritten", DESC, CHAR, SERVICE, PAD, "0200");
        assertArrayEquals(new byte[] {0x02, 0x00}, shadowOf(gatt).getLatestWrittenBytes());
        List<String> messages = sent();
        assertEquals(List.of("Msg.OnMessage(" + PAD + "/" + SERVICE + "/" + CHAR + "/" + DESC + "/0100)", "W.OnWritten(0)"),
                messages.subList(messages.size() - 2, messages.size()));
    }

    @Test
    public void readsAndDescriptorWritesWaitForTheOperationInFlight()
    {
        BluetoothGatt gatt = connectPad();
        ShadowBluetoothGatt peripheral = shadowOf(gatt);
        BluetoothGattCallback client = peripheral.getGattCallback();
        // With completions hidden, the read holds up both writes: nothing is written until the
        // read completes, and the descriptor write then waits for the characteristic write.
        peripheral.setGattCallback(new BluetoothGattCallback() {});
        AndroidBridge.ReadCharacteristic(CHAR, SERVICE, PAD);
        AndroidBridge.WriteCharacteristic("W", "OnWritten", CHAR, SERVICE, PAD, "0102");
        AndroidBridge.WriteDescriptor("W", "OnWritten", DESC, CHAR, SERVICE, PAD, "0200");
        assertNull(peripheral.getLatestWrittenBytes());
        client.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals(new byte[] {1, 2}, peripheral.getLatestWrittenBytes());
        client.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals(new byte[] {2, 0}, peripheral.getLatestWrittenBytes());
    }

    @Test
    public void aConnectionOutlivesTheScanTimer() throws InterruptedException
    {
        scan();
        // As the game does, the end of discovery stops the scan.
        BKBluetoothClient.getInstance().SetStopDiscoveringCallback(result -> AndroidBridge.StopBluetoothScanning());
        AndroidBridge.SetConnectCallback("Conn", "OnConnected");
        AndroidBridge.ConnnectBluetoothWithDevice("Gun/00:11:22:33:44:02");
        BluetoothGatt gatt = shadowOf(gun).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Sleeping past the 12 s timer lets it fire and stop the scan before any services are
        // found; the connect answer must still arrive afterwards.
        Thread.sleep(12500);
        shadowOf(gatt).addDiscoverableService(service);
        // Discovery is started by hand because this link was never notified as connected.
        gatt.discoverServices();
        assertEquals("Conn.OnConnected(Gun/00:11:22:33:44:02/00:11:22:33:44:02)", sent().get(sent().size() - 1));
    }

    @Test
    public void rssiIsReportedEachSecondUntilDisabled() throws InterruptedException
    {
        BluetoothGatt gatt = connectPad();
        shadowOf(gatt).setRssi(-42);
        AndroidBridge.EnableRSSIUpdate(PAD, "Rssi", "OnRssi");
        // 2.5 s of one-second polling gives at least two reports; after disabling and a short
        // settle, no further report may arrive over the next 1.2 s.
        Thread.sleep(2500);
        AndroidBridge.DisableRSSIUpdate();
        Thread.sleep(200);
        long reports = sent().stream().filter("Rssi.OnRssi(0/-42)"::equals).count();
        assertTrue(reports >= 2);
        Thread.sleep(1200);
        assertEquals(reports, sent().stream().filter("Rssi.OnRssi(0/-42)"::equals).count());
    }

    @Test
    public void resetForgetsDevicesAndDestroyMakesANewClient()
    {
        connectPad();
        AndroidBridge.Reset();
        // Reset forgets the connected devices, so Pad's characteristic is no longer writable.
        assertFalse(AndroidBridge.IsWriteCharacteristic(CHAR, SERVICE, PAD));
        BKBluetoothClient client = BKBluetoothClient.getInstance();
        AndroidBridge.StopBluetoothScanning();
        // The scan is stopped here and the flag cleared so that tearDown skips stopping it again.
        scanning = false;
        AndroidBridge.Destroy();
        // Destroy drops the instance, so getInstance builds a new client.
        assertNotSame(client, BKBluetoothClient.getInstance());
    }

    @Test
    public void advertisementDataGivesNameServiceUuidsAndManufacturerData()
    {
        // One raw record carries all the fields that are asserted below: name, 16-bit and 128-bit
        // service UUIDs, and manufacturer data.
        byte[] raw = BKBluetoothUtils.StringToBytes("020106" + "0409506164" + "03030d18"
                + "1107" + "fb349b5f80000080001000000d180000" + "05ff01020304" + "00");
        BKBluetoothAdvData data = new BKBluetoothAdvData(raw);
        assertEquals("Pad", data.GetName());
        // Each getter is called twice to check that reading neither consumes nor changes the
        // parsed values.
        for (int i = 0; i < 2; i++)
        {
            assertEquals("180d", data.GetUUID16());
            // The 128-bit UUID comes back as 32 hex digits without dashes.
            assertEquals("0000180d00001000800000805f9b34fb", data.GetUUID128());
        }
        assertEquals("01020304", data.GetData());
    }
}
