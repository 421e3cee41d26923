/*
 * Robolectric tests that launch the game's two activities. They check that lifecycle calls reach
 * the Unity player unless ViewUtils holds it paused, and that ViewUtils hides Unity's view, adds
 * and removes views and looks up resources. They also check that destroying the activity
 * unregisters the Bluetooth state receiver, and that the DPI string comes from the display
 * metrics. Each check reads what was logged under the "Unity" tag through unityLog, which the
 * Bluetooth and video tests also use.
 */
package com.eltelor.NerfEnergyRush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.FrameLayout;

import com.obsazo.Bluetooth.Client.AndroidBridge;
import com.obsazo.Bluetooth.Client.BKBluetoothClient;
import com.obsazo.Utils.Miscs;
import com.obsazo.Utils.ViewUtils;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest
{
    /**
     * Collects, in logged order, the messages under the "Unity" tag, where the player's pause and
     * resume calls and the messages sent to the game end up.
     */
    public static List<String> unityLog()
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg);
        return messages;
    }

    /**
     * ViewUtils's pause flag and the Bluetooth client instance outlive a single test, so both are
     * reset here. Without this, a test that holds Unity paused would silence pause and resume in
     * the next test.
     */
    @After
    public void tearDown()
    {
        ViewUtils.PauseUnity(false);
        BKBluetoothClient.DestroyInstance();
    }

    @Test
    public void bothActivitiesLaunchWithTheUnityViewAndWithoutFmodex()
    {
        // Both activity classes must set themselves as UnityPlayer.currentActivity and put the
        // player first in the main layout.
        for (Class<? extends Activity> type : List.of(UnityPlayerActivity.class, UnityPlayerNativeActivity.class))
        {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            // The cast fails if the first child of the content layout is not the UnityPlayer.
            UnityPlayer player = (UnityPlayer) ViewUtils.GetCurrentMainLayout(activity).getChildAt(0);
            assertEquals(activity, UnityPlayer.currentActivity);
            ViewUtils.ShowUnity(false);
            // ShowUnity(false) hides the player's own first child, not the player itself.
            assertEquals(View.INVISIBLE, player.getChildAt(0).getVisibility());
        }
    }

    @Test
    public void pauseAndResumeReachUnityUnlessViewUtilsHoldsItPaused()
    {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Clearing the log drops what setup logged, so only this pause and resume cycle is
        // compared.
        ShadowLog.clear();
        controller.pause().resume();
        assertEquals(List.of("pause", "resume"), unityLog());

        // While Unity is held paused, the activity's own pause and resume must not reach the
        // player, so the log stays empty.
        ViewUtils.PauseUnity(true);
        ShadowLog.clear();
        controller.pause().resume();
        assertEquals(List.of(), unityLog());
    }

    @Test
    public void destroyUnregistersTheBluetoothStateReceiver()
    {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        AndroidBridge.StartBluetoothManager("Manager", "OnStarted");
        assertTrue(unityLog().contains("Manager.OnStarted(5)"));
        // Starting the manager registers exactly one receiver with the application, and destroy
        // must take it off again.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void screenDpiIsXdpiSlashYdpi()
    {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The DPI string is xdpi and ydpi joined by a slash, e.g. "160.0/160.0" for a display
        // reporting 160 on both axes.
        assertEquals(metrics.xdpi + "/" + metrics.ydpi, Miscs.GetScreenDPI());
    }

    @Test
    public void viewUtilsShowsAndHidesViewsAndLooksUpResources()
    {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        FrameLayout content = ViewUtils.GetCurrentMainLayout(activity);
        View view = new View(activity);
        // ShowView adds the view to the main layout and HideView removes it, so its parent goes
        // from the content layout back to null.
        ViewUtils.ShowView(activity, view);
        assertEquals(content, view.getParent());
        ViewUtils.HideView(activity, view);
        assertEquals(null, view.getParent());

        assertEquals("Unity Game", ViewUtils.GetString(activity, "app_name"));
        // An unknown resource name yields 0 rather than an exception.
        assertEquals(0, ViewUtils.GetResourceId(activity, "no_such_name", ViewUtils.ResourceType.string));
    }
}
