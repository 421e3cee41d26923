/*
 * Static helpers that add or remove views in the activity's content frame on the UI thread, look
 * up resources by name, and pause or hide the Unity player. SetViews must run first, since
 * HideView, PauseUnity and ShowUnity read the player and view it stores. unityPaused remembers the
 * last state so repeated requests do nothing.
 */
package com.obsazo.Utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class ViewUtils
{
    public enum ResourceType { layout, drawable, string, anim, raw, id, xml }
    private static UnityPlayer unityPlayer;
    private static View unityView;
    private static boolean unityPaused = false;

    public static void SetViews(UnityPlayer _unityPlayer)
    {
        unityPlayer = _unityPlayer;
        // The player's first child is the view ShowUnity hides and shows and HideView redraws.
        unityView = unityPlayer.getChildAt(0);
    }

    public static FrameLayout GetCurrentMainLayout(Activity activity)
    {
        return ((FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    public static void ShowView(final Activity activity, final View view)
    {
        // Adding a view is only allowed on the UI thread, so it is posted there and may happen
        // after this method returns.
        activity.runOnUiThread(new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                GetCurrentMainLayout(activity).addView(view);
            }
        }));
    }

    public static void ShowView(final Activity activity, final View view, final ViewGroup.LayoutParams layout)
    {
        activity.runOnUiThread(new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                GetCurrentMainLayout(activity).addView(view, layout);
            }
        }));
    }

    public static void HideView(final Activity activity, final View view)
    {
        activity.runOnUiThread(new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                GetCurrentMainLayout(activity).removeView(view);
                // Redraws the Unity view after the removed view stops covering it.
                unityView.invalidate();
            }
        }));
    }

    public static int GetResourceId(final Activity activity, String resourceName, ResourceType type)
    {
        // Gives 0 when no resource of that name and type exists in the app's package.
        return activity.getResources().getIdentifier(resourceName, type.toString(), activity.getPackageName());
    }

    public static String GetString(final Activity activity, String stringName)
    {
        return activity.getApplicationContext().getString(GetResourceId(activity, stringName, ResourceType.string));
    }

    public static View ViewFromLayout(final Activity activity, String layoutName)
    {
        return activity.getLayoutInflater().inflate(ViewUtils.GetResourceId(activity, layoutName, ResourceType.layout), null);
    }

    public static int GetChildViewIdFromLayout(final Activity activity, String layoutName, String childViewName)
    {
        return ViewUtils.ViewFromLayout(activity, layoutName).getResources().getIdentifier(childViewName, ResourceType.id.toString(), activity.getPackageName());
    }

    public static boolean IsUnityPaused()
    {
        return unityPaused;
    }

    public static void PauseUnity(boolean state)
    {
        // A repeated request returns early, so pause or resume reaches the player only when the
        // state changes.
        if (unityPaused == state)
            return;

        if (state)
            unityPlayer.pause();
        else
            unityPlayer.resume();

        unityPaused = state;
    }

    public static void ShowUnity(boolean state)
    {
        // INVISIBLE hides Unity but keeps its place in the layout.
        unityView.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
    }
}
