/*
 * Static entry points for Unity scripts that forward each Bluetooth request to the
 * BKBluetoothClient singleton. Where Unity wants an answer, the caller passes a game object name
 * and a method name, and the bridge wraps them in a CallBack whose result string is delivered with
 * UnitySendMessage. Permission requests go through BKBluetoothUtils instead, using Unity's current
 * activity. Destroy drops the singleton through DestroyInstance, while Reset calls into the
 * existing instance.
 */
package com.obsazo.Bluetooth.Client;

import com.obsazo.Bluetooth.BKBluetoothUtils;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class AndroidBridge {
	
	/**
	 * The answer reaches Unity only once the activity forwards its permission result to
	 * BKBluetoothUtils.DidReceivePermissionResult; below API 23 it arrives immediately as "true".
	 */
	public static void RequestLocationPermission(final String callbackObjectName, final String callbackMethodName){
		BKBluetoothUtils.RequestLocationPermission(UnityPlayer.currentActivity, 
		new BKBluetoothUtils.CallBack() {
		    @Override
			public void callBack(String result) {
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
			}
		});
	}
	
	public static void AddAcceptedDeviceName(String name){
		BKBluetoothClient.getInstance().AddAcceptedDeviceName(name);
	}
	
	public static void ClearAcceptedDeviceNames(){
		BKBluetoothClient.getInstance().ClearAcceptedDeviceNames();
	}
	
	/**
	 * A four-character short UUID is widened with the Bluetooth base UUID, so "180D" becomes
	 * "0000180D-0000-1000-8000-00805F9B34FB"; any other string must already be a full UUID, or
	 * UUID.fromString throws IllegalArgumentException.
	 */
	public static void AddServicesUUID(String sUUID){
        if (sUUID.length() == 4) {
            sUUID = "0000" + sUUID + "-0000-1000-8000-00805F9B34FB";
        }
		BKBluetoothClient.getInstance().AddServicesUUID(UUID.fromString(sUUID));
    }
	
	public static void ClearServicesUUID(){
		BKBluetoothClient.getInstance().ClearServicesUUID();
	}
	

	/**
	 * The flag arrives as text, and Boolean.parseBoolean treats only "true", in any case, as true,
	 * so "1" or "yes" pass false.
	 */
	public static void RegisterBluetoothNotificationCharacteristic(final String callbackObjectName, final String callbackMethodName, String characteristicUUID, String serviceUUID, String deviceName, String isNotifying){
	    BKBluetoothClient.getInstance().RegisterCharacteristic(characteristicUUID, serviceUUID, deviceName, Boolean.parseBoolean(isNotifying));
	}
	
	/**
	 * No callback is passed, so this call itself sends Unity no reply.
	 */
	public static void ReadDescriptor(String descriptorUUID, String characteristicUUID, String serviceUUID, String deviceName){
		BKBluetoothClient.getInstance().ReadDescriptor(descriptorUUID, characteristicUUID, serviceUUID, deviceName);
	}
	
	public static void WriteDescriptor(final String callbackObjectName, final String callbackMethodName, String descriptorUUID, String characteristicUUID, String serviceUUID, String deviceName, String value){
        BKBluetoothClient.getInstance().WriteDescriptor(descriptorUUID, characteristicUUID, serviceUUID, deviceName, value, new BKBluetoothUtils.CallBack() {
			
			@Override
			public void callBack(String result) {
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
			}
		});
    }
	
	/**
	 * The object and method names are captured when the wrapper is built, so changing the Unity
	 * target means calling this again.
	 */
	public static void BluetoothMessageReceivedCallback(final String callbackObjectName, final String callbackMethodName){
		BKBluetoothClient.getInstance().SetConnectedDevicesMessagesCallBack(new BKBluetoothUtils.CallBack() {
			
			@Override
			public void callBack(String result) {
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
			}
		});
	}
	
	public static void SetDisconnectedDeviceCallBack(final String callbackObjectName, final String callbackMethodName){
		BKBluetoothClient.getInstance().SetDisconnectedDeviceCallback(new BKBluetoothUtils.CallBack() {
			
			@Override
			public void callBack(String result) {
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
			}
		});
	}
	
	public static void StartBluetoothManager(final String callbackObjectName, final String callbackMethodName){
		BKBluetoothClient.getInstance().StartBluetoothManager(new BKBluetoothUtils.CallBack() {
			
			@Override
			public void callBack(String result) {
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
			}
		});
	}
	
	/**
	 * Scan results reach Unity through the callback passed here; StopBluetoothScanning takes none.
	 */
	public static void StartBluetoothScanning(final String callbackObjectName, final String callbackMethodName){
		BKBluetoothClient.getInstance().StartBluetoothScan(new BKBluetoothUtils.CallBack() {
			
			@Override
			public void callBack(String result) {
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
			}
		});
	}
	
	public static void StopBluetoothScanning(){
		BKBluetoothClient.getInstance().StopBluetoothScan();
	}
	
	public static void ConnnectBluetoothWithDevice(String deviceName){
		BKBluetoothClient.getInstance().ConnectBluetoothWithDevice(deviceName);
	}
	
	/**
	 * Connecting takes no callback of its own, while disconnecting reports through the one passed
	 * here.
	 */
	public static void DisonnnectBluetoothWithDevice(final String callbackObjectName, final String callbackMethodName, String deviceName){
		BKBluetoothClient.getInstance().DisconnectFromDevice(deviceName, new BKBluetoothUtils.CallBack() {
			
			@Override
			public void callBack(String result) {
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
			}
		});
	}
	
	public static void WriteCharacteristic(final String callbackObjectName, final String callbackMethodName, String characteristicUUID, String serviceUUID, String deviceName, String writeValue){
		BKBluetoothClient.getInstance().WriteBluetoothCharacteristic(characteristicUUID, serviceUUID, deviceName, writeValue, 
		new BKBluetoothUtils.CallBack() {
			
			@Override
			public void callBack(String result) {
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
			}
		});
	}
	
	public static void ReadCharacteristic(String characteristicUUID, String serviceUUID, String deviceName){
		BKBluetoothClient.getInstance().ReadBluetoothCharacteristic(characteristicUUID, serviceUUID, deviceName);
	}
	
	/**
	 * The only call that answers synchronously: the boolean goes straight back to the Unity caller
	 * rather than through a message.
	 */
	public static boolean IsWriteCharacteristic(String characteristicUUID, String serviceUUID, String deviceName){
		return BKBluetoothClient.getInstance().IsWriteCharacteristic(characteristicUUID, serviceUUID, deviceName);
	}
	
	public static void SetConnectCallback(final String callbackObjectName, final String callbackMethodName){
		BKBluetoothClient.getInstance().SetConnectCallback(new BKBluetoothUtils.CallBack() {
			@Override
			public void callBack(String result) {
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
			}
		});
	}
	
	public static void SetStopDiscoveringCallback(final String callbackObjectName, final String callbackMethodName){
		BKBluetoothClient.getInstance().SetStopDiscoveringCallback(new BKBluetoothUtils.CallBack() {
			@Override
			public void callBack(String result) {
				// The client's result is ignored, and Unity always receives an empty string.
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "");
			}
		});
	}
	
	public static void SetFailToConnectCallback(final String callbackObjectName, final String callbackMethodName){
		BKBluetoothClient.getInstance().SetFailToConnectCallback(new BKBluetoothUtils.CallBack() {
			@Override
			public void callBack(String result) {
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
			}
		});
	}
	
	/**
	 * Unlike the other methods, the device name comes before the Unity target names.
	 */
	public static void EnableRSSIUpdate(String device, final String callbackObjectName, final String callbackMethodName){
		BKBluetoothClient.getInstance().EnableRSSIUpdate(device, new BKBluetoothUtils.CallBack() {
			@Override
			public void callBack(String result) {
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
			}
		});
	}
	
	public static void DisableRSSIUpdate(){
		BKBluetoothClient.getInstance().DisableRSSIUpdate();
	}
	
	public static void Reset(){
		BKBluetoothClient.getInstance().Reset();
	}
	
	public static void Destroy(){
		BKBluetoothClient.DestroyInstance();
	}
	
	
}
