/*
 * Stand-in for the prime31 Unity plug-in's base activity, which the game's UnityPlayerNativeActivity extends.
 * It makes the Unity player in onCreate and sets it as the content view; the rest is Activity's.
 */
package com.prime31;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity
{
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
