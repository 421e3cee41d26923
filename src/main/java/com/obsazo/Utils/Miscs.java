/*
 * Returns the current Unity activity's horizontal and vertical screen pixel densities joined by a
 * slash, such as 320.0/320.0.
 */
package com.obsazo.Utils;

import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;

public class Miscs
{
    public static String GetScreenDPI()
    {
        DisplayMetrics metrics = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;

        return xdpi + "/" + ydpi;
    }
}
