package com.eltelor.NerfEnergyRush;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.obsazo.Bluetooth.Client.AndroidBridge;
import com.obsazo.Utils.Miscs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) launches the game's activity, then the game's scripts call the
 * bridges as Unity would. Not part of the default test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start()
    {
        ShadowLog.stream = System.out;
        // The phone: Bluetooth LE present and switched on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        System.out.println("Screen DPI: " + Miscs.GetScreenDPI());
        AndroidBridge.StartBluetoothManager("BluetoothManager", "OnManagerStarted");
        controller.pause().destroy();
    }
}
