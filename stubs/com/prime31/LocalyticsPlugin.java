/*
 * Stand-in for the prime31 Localytics analytics plug-in. Analytics can't be had here: it does nothing.
 */
package com.prime31;

public class LocalyticsPlugin
{
    public static void onPause()
    {
    }

    public static void onResume()
    {
    }
}
