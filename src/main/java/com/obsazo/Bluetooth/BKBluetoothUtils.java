/*
 * Static helpers for a Bluetooth LE client. They split "name/address" strings, find a GATT service
 * by UUID, force a GATT cache refresh, convert between bytes and hex text, reverse byte order and
 * log raw bytes. The runtime location-permission request spans two calls:
 * RequestLocationPermission stores the caller's callback in a static field, and
 * DidReceivePermissionResult later reports the outcome through it.
 */
package com.obsazo.Bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class BKBluetoothUtils {
	public static final int ANDROID_MARSHMALLOW = 23;
	public static final int ANDROID_LOLLIPOP = 21;
	public static final int REQUEST_ENABLE_BT = 3038;
	public static final int REQUEST_LOCATION_BT = 3038;
	
	private static final String PERMISSION = Manifest.permission.ACCESS_COARSE_LOCATION;
	
	/**
	 * Only a string with exactly one slash gives a result: "Sensor/AA:BB" gives "Sensor", while
	 * "Sensor" or "a/b/c" give an empty string.
	 */
	public static String NameFromFullName(String fullName){
		String name = "";
		String[] deviceInfo = fullName.split("/");
		if (deviceInfo.length == 2) {
			name = deviceInfo[0];
		}
		return name;
	}
	
	public static String AddressFromFullName(String fullName){
		String name = "";
		String[] deviceInfo = fullName.split("/");
		if (deviceInfo.length == 2) {
			name = deviceInfo[1];
		}
		return name;
	}
	
	/**
	 * Linear search that returns the first service whose UUID equals the given one, or null when
	 * none matches.
	 */
	public static BluetoothGattService GetService(List<BluetoothGattService> services, UUID  uuid){
		BluetoothGattService service = null;
		for(int i = 0; i < services.size(); i++){
			if (services.get(i).getUuid().equals(uuid)) {
				service = services.get(i);
				break;
			}
		}
		return service;
	}
	
	/**
	 * Calls the hidden refresh method of BluetoothGatt through reflection; any failure, including
	 * a missing method, is logged and yields false.
	 */
	public static boolean RefreshDeviceCache(BluetoothGatt gatt){
        boolean isRefreshed = false;
        try {
            Method method = gatt.getClass().getMethod("refresh");
            if (method != null) {
                isRefreshed = (Boolean) method.invoke(gatt);
            }
        }
        catch (Exception e) {
            Log.e("BluetoothCache", "An exception occured while refreshing device");
        }
        return isRefreshed;
    }
	
	/**
	 * Masking with 0xff turns signed bytes into 0-255 before formatting, so -1 becomes "ff"; each
	 * byte gives two lowercase hex digits.
	 */
	public static String BytesToString(final byte[] b) {
      StringBuilder sb = new StringBuilder();
      for (byte i : b) {
         sb.append(String.format("%02x", i & 0xff));
      }
      return sb.toString();
   }
	
	/**
	 * Expects an even-length string and reads it as pairs of hex digits, the first shifted four
	 * bits up: "0aff" gives 0x0a, 0xff.
	 */
	public static byte[] StringToBytes(String writeValue) {
		int len = writeValue.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(writeValue.charAt(i), 16) << 4)
	                             + Character.digit(writeValue.charAt(i+1), 16));
	    }
	    return data;
	}
	
	/**
	 * Swaps the ends inward until the indices meet, reversing the array in place and returning the
	 * same array: {1,2,3} becomes {3,2,1}, and empty or one-byte arrays are left as they are.
	 */
	public static byte[] LittleToBigEndian(byte[] b) {
		byte by;
		int i = 0;
		int j = (b.length -1);
		do{
			if (i < j) {
				by = b[i];
				b[i] = b[j];
				b[j] = by;
				i++;
				j--;
			}else{
				break;
			}
		}while(true);
		return b;
	}
	
	/**
	 * Bytes are logged as signed decimals separated by spaces, so 0xff shows as -1.
	 */
	public static void LogData(String TAG, String id, byte [] data){
		String s = "";
		for (int i = 0; i < data.length; i++) {
			s = s + Byte.toString(data[i]) + " ";
		}
		
		Log.v(TAG,id + " = " + s);
	}
	
	@SuppressLint("NewApi")
	public static void RequestLocationPermission(
		            final Activity currentActivity,
		            final CallBack callback) {
		        // Below API 23, location permission is granted at install time, so success is
		        // reported at once and no callback is stored.
		        if (Build.VERSION.SDK_INT < ANDROID_MARSHMALLOW) {
		            callback.callBack("true");
		            return;
		        }
		        // Only one request can be pending: a new call replaces the stored callback, which
		        // receives the result routed through DidReceivePermissionResult.
		        permissionCallback = callback;
		        String[] permissions = {PERMISSION};
		        currentActivity.requestPermissions(permissions, REQUEST_LOCATION_BT);
		    }
	
	 private static CallBack permissionCallback;
	 /**
	  * Must be called from the activity's permission-result handler. Reports "false" if any
	  * permission in the result was denied, or if the request was cancelled and the result is empty.
	  */
	 public static void DidReceivePermissionResult(final Activity a, final int requestCode, String []permissions, final int[] grantResults){
        if ((requestCode == REQUEST_LOCATION_BT) && (permissions.length == 0 || permissions[0].equals(PERMISSION))) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                	permissionCallback.callBack("false");
                	return;
                }
            }
        	permissionCallback.callBack(permissions.length == 0 ? "false" : "true");
        }
    }
	
	/**
	 * Single-method listener that carries every asynchronous result as a string, such as the
	 * "true" and "false" of the permission check.
	 */
	public interface CallBack{
		public void callBack(String result);
	}
}
