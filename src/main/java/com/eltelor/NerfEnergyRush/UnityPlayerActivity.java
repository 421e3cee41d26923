/*
 * Hosts the Unity player and adds steps around its lifecycle callbacks. It loads the native
 * "fmodex" library, tracks sessions with LocalyticsPlugin, and pauses or resumes the player unless
 * ViewUtils reports Unity paused. Permission and activity results go to the Bluetooth helpers.
 */
package com.eltelor.NerfEnergyRush;

import android.content.Intent;
import android.os.Bundle;

import com.obsazo.Bluetooth.BKBluetoothUtils;
import com.obsazo.Bluetooth.Client.BKBluetoothClient;
import com.obsazo.Utils.VideoPlayer.VideoPlayerInterface;
import com.obsazo.Utils.ViewUtils;
import com.prime31.LocalyticsPlugin;

public class UnityPlayerActivity extends com.prime31.UnityPlayerActivity
{
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		try 
		{
			// A failed load is only logged to stderr, so startup continues without the library.
			System.loadLibrary("fmodex");
		}
		catch (UnsatisfiedLinkError e)
		{
			System.err.println("Native code library failed to load.\n" + e);
		}
		
		// Runs after super.onCreate so that ViewUtils gets the player that the pause and resume
		// checks below act on.
		ViewUtils.SetViews (mUnityPlayer);
		
	}
	
	public void onPause( )
	{
		super.onPause();
		LocalyticsPlugin.onPause();
		// The player is paused here only when IsUnityPaused returns false.
		if( ViewUtils.IsUnityPaused( ) == false )
			mUnityPlayer.pause();
		
		VideoPlayerInterface.Pause();
	}

	public void onResume( )
	{
		super.onResume( );
		LocalyticsPlugin.onResume();
		// While ViewUtils reports Unity paused, resuming the activity leaves the player paused.
		if( ViewUtils.IsUnityPaused( ) == false )
			mUnityPlayer.resume();
	}

	// Quit Unity
	@Override 
	public void onDestroy() {
		super.onDestroy();
		BKBluetoothClient.getInstance().UnregisterStateDelegate();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		BKBluetoothUtils.DidReceivePermissionResult(this, requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) 
	{
		// The superclass is not called, so every activity result goes only to the Bluetooth
		// client.
		BKBluetoothClient.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	
}
