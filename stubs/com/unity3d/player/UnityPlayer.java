/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer), which the real
 * game gets from Unity's runtime. It renders nothing: it holds one child view in place of the
 * game's surface, and logs under the tag "Unity" what the Java side hands to the engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    private static final String TAG = "Unity";
    public static Activity currentActivity;

    public UnityPlayer(Activity activity)
    {
        super(activity);
        currentActivity = activity;
        addView(new SurfaceView(activity));
    }

    public static void UnitySendMessage(String objectName, String methodName, String message)
    {
        Log.i(TAG, objectName + "." + methodName + "(" + message + ")");
    }

    public void pause()
    {
        Log.i(TAG, "pause");
    }

    public void resume()
    {
        Log.i(TAG, "resume");
    }
}
