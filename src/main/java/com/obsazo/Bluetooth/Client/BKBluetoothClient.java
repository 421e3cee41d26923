/*
 * Wraps Android BLE in a single client that a Unity host drives: it starts the adapter, scans for
 * advertisers, connects over GATT and queues reads, writes and notification registrations. Results
 * return through BKBluetoothUtils.CallBack objects as slash-separated strings. Devices move from
 * detected lists, filled by HandleNewScanResult, to connected lists, filled by
 * onServicesDiscovered. Most public calls find a device by the key AddressFromFullName derives
 * from a given name. GATT operations share one FIFO queue whose head is started on enqueue when
 * alone, and each completion callback starts the next.
 */
package com.obsazo.Bluetooth.Client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obsazo.Bluetooth.BKBluetoothUtils;
import com.obsazo.Bluetooth.BKBluetoothUtils.CallBack;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * NewApi lint is suppressed for the whole class; the Lollipop scanner calls here sit behind
 * apiLollipopAndMore checks.
 */
@SuppressLint("NewApi")
public class BKBluetoothClient {
	/**
	 * Single shared client, created lazily by getInstance and dropped by DestroyInstance.
	 */
	private  static BKBluetoothClient instance = null;
	/**
	 * Each holds the last callback handed in by its setter or by the operation it reports on, so a
	 * later call replaces the receiver for every pending result of that kind.
	 */
	private BKBluetoothUtils.CallBack	deviceConnectedCallback,
										deviceDisconnectedCallback,
										deviceWasDisconnectedCallback,
										deviceSentMessageCallback,
										messageWasWrittenCallback,
										deviceFailToConnectCallback,
										deviceStopDiscoveringCallback,
										deviceDetectedCallback,
										managerStartedCallback,
										updateRSSIForDeviceCallback;
	/**
	 * Receives adapter on/off broadcasts once RegisterStateDelegate has registered it; it is only
	 * built in the constructor.
	 */
	private BroadcastReceiver				  	stateDelegate;
	/**
	 * Start-state codes sent to managerStartedCallback as decimal strings, so ON arrives as "5".
	 */
	public final int	kBluetoothManagerStartStateUNKNOWN    	= 0;
	public final int	kBluetoothManagerStartStateRESETTING  	= 1;
	public final int	kBluetoothManagerStartStateUNSUPPORTED	= 2;
	public final int	kBluetoothManagerStartStateUNAUTHORIZED = 3;
    public final int	kBluetoothManagerStartStateOFF        	= 4;
    public final int	kBluetoothManagerStartStateON         	= 5;
	
	/**
	 * Request code that ties the enable-Bluetooth prompt to its answer in onActivityResult.
	 */
	private int REQUEST_ENABLE_BT = BKBluetoothUtils.REQUEST_ENABLE_BT;
	
	/**
	 * Connected devices: gattDevices, gattDevicesID and gattDevicesName are index-aligned, so an
	 * entry is added or removed at the same index in all three.
	 */
	private List<BluetoothGatt> gattDevices = new ArrayList<BluetoothGatt>();  
	private ArrayList<String> gattDevicesID = new ArrayList<String>();
	private ArrayList<String> gattDevicesName = new ArrayList<String>();
	private List<UUID> servicesUUIDS = new ArrayList<UUID>();
	/**
	 * Name filter for scan results; when empty, any device with a non-empty advertised name is
	 * accepted.
	 */
	private List<String> acceptedDeviceNames = new ArrayList<String>();
	/**
	 * One FIFO shared by every GATT operation on every connected device; only its head has been
	 * started.
	 */
	private Queue<BKBluetoothQueueElement> writeQueue = new LinkedList<BKBluetoothQueueElement>();
			
	/**
	 * Pre-Lollipop scan callback, kept so the same object can be passed to stopLeScan.
	 */
	private BluetoothAdapter.LeScanCallback   scanCallBack;
	/**
	 * Lollipop scan callback, also the handle that stopScan needs.
	 */
	private ScanCallback                	  newApiScanCallBack;
	private BluetoothAdapter 			 	  bluetoothAdapter;
	private ScanSettings				 	  newApiScanSettings;
	private BluetoothLeScanner           	  newApiScanner;
	/**
	 * Nothing is added to this list, so the Lollipop scan reports every advertiser and filtering
	 * happens in HandleNewScanResult.
	 */
	private List<ScanFilter>                  newApiScanFilters;

	/**
	 * Detected but not yet connected devices, index-aligned with detectedDevicesID and
	 * detectedDevicesName; the ID list is the lookup key.
	 */
	private ArrayList<BluetoothDevice>   	  detectedDevices = new ArrayList<BluetoothDevice>();
	private ArrayList<String>                 detectedDevicesID = new ArrayList<String>();
	private ArrayList<String>                 detectedDevicesName = new ArrayList<String>();

	/**
	 * Chooses between the BluetoothLeScanner API and the older startLeScan API.
	 */
	private boolean apiLollipopAndMore = false;
	/**
	 * Scan timeout timer; StartTimer explains why it fires once.
	 */
	private Timer scanTimer;
	private TimerTask scanTimerTask;
	
	/**
	 * Polls the RSSI of rssiDevice once a second while set.
	 */
	private Timer rssiTimer;
	private TimerTask rssiTimerTask;
	
	private BluetoothGatt rssiDevice;
	
	private Activity mainActivity;
	
	/**
	 * Protected so instances come from getInstance; the state receiver is built here but only
	 * registered later.
	 */
	protected BKBluetoothClient (Activity activity) {
		newApiScanFilters = new ArrayList<ScanFilter>();
		this.mainActivity = activity;
		apiLollipopAndMore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		SetBluetoothStateDelegate();
	}
	
	/**
	 * The first call builds the client with UnityPlayer.currentActivity under a class lock,
	 * rechecking null inside it; later calls return that same object.
	 */
	public static BKBluetoothClient getInstance(){
		if (instance == null){
			synchronized (BKBluetoothClient.class) {
				if (instance == null) {
					instance = new BKBluetoothClient(UnityPlayer.currentActivity);
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Only the static reference is dropped; the next getInstance builds a new client for whatever
	 * activity is current then.
	 */
	public static void DestroyInstance() {
		instance = null;
	}
	
	/**
	 * Results come by two paths: a refused readRemoteRssi request reports "0/0" from the timer
	 * thread, and an accepted one reports "status/rssi" from onReadRemoteRssi, such as "0/-67". A
	 * name with no connected entry leaves no poll running.
	 */
	public void EnableRSSIUpdate(String deviceName, CallBack callback) {
		// A poll that is still running stops before the new one starts.
		DisableRSSIUpdate();
		updateRSSIForDeviceCallback = callback;
		rssiDevice = getGattWithDevice(deviceName);
		if (rssiDevice != null) {
			rssiTimer = new Timer();
			rssiTimerTask = new TimerTask() {					
				public void run() {				
					if (rssiDevice != null) {
						if (!rssiDevice.readRemoteRssi()) {
							if (updateRSSIForDeviceCallback != null) {
								updateRSSIForDeviceCallback.callBack("0/0");
							}
						}
					} else {
						BKBluetoothClient.this.DisableRSSIUpdate();
					}				
				}
				
			};
			// First read after one second, then one read per second.
			rssiTimer.scheduleAtFixedRate(rssiTimerTask, 1000, 1000);				
		}
	}

	/**
	 * Does nothing when no poll is running; otherwise it cancels the task and ends the timer
	 * thread.
	 */
	public void DisableRSSIUpdate() {
		if (rssiTimer != null) {
			rssiTimerTask.cancel();
			rssiTimerTask = null;
	
			rssiTimer.cancel();
			rssiTimer.purge();
			rssiTimer = null;
		}
	}
	
	/**
	 * Only list and queue contents are emptied; GATT connections, scans, timers and callbacks stay
	 * as they are.
	 */
	public void Reset() {
		gattDevices.clear();
		gattDevicesID.clear();
		gattDevicesName.clear();
		detectedDevices.clear();
		detectedDevicesID.clear();
		detectedDevicesName.clear();
		writeQueue.clear();
	}
	
	public void SetFailToConnectCallback(CallBack callback){
		deviceFailToConnectCallback = callback;
	}
	
	public void SetStopDiscoveringCallback(CallBack callback){
		deviceStopDiscoveringCallback = callback;
	}
	
	/**
	 * Only STATE_OFF and STATE_ON are reported, as codes 4 and 5; the turning states and ERROR
	 * fall through the switch without a callback.
	 */
	private void SetBluetoothStateDelegate() {
		stateDelegate = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        final String action = intent.getAction();
		        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
		            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
		                                                 BluetoothAdapter.ERROR);
		            switch (state) {
		            case BluetoothAdapter.STATE_OFF:
		                if (managerStartedCallback != null) {
		                	managerStartedCallback.callBack(String.valueOf(kBluetoothManagerStartStateOFF));
	                }
		                break;
		            case BluetoothAdapter.STATE_ON:
		            	if (managerStartedCallback != null) {
			                managerStartedCallback.callBack(String.valueOf(kBluetoothManagerStartStateON));
			            }
		            break;
		            }
		        }
		    }
		};
	}
	
	public void AddServicesUUID(UUID serviceUUID){
		if (servicesUUIDS.contains(serviceUUID)) {
		}
		servicesUUIDS.add(serviceUUID);
	}

	public void AddAcceptedDeviceName(String name){
		if (acceptedDeviceNames.contains(name)) {
		}
		acceptedDeviceNames.add(name);
	}
	
	public void ClearAcceptedDeviceNames(){
		acceptedDeviceNames.clear();
	}

	public void ClearServicesUUID(){
		servicesUUIDS.clear();
	}
	
	/**
	 * isNotifying is handed to the queue element as given. An unknown device, service or
	 * characteristic drops the request with no callback.
	 */
	public void RegisterCharacteristic(final String characteristicUUID, final String serviceUUID, final String deviceName, final Boolean isNotifying){
		BluetoothGatt gatt = getGattWithDevice(deviceName);
		if (gatt != null){
			BluetoothGattCharacteristic characteristic = getCharacteristic(characteristicUUID, serviceUUID, gatt);
			
			if (characteristic != null){
				// Shares the write queue with writes and reads. It is sent at once only when it is
				// the sole element; otherwise a write or read callback starts it later.
				final BKBluetoothQueueElement queueElement = new BKBluetoothQueueElement(gatt, characteristic, isNotifying);
				synchronized (writeQueue){
					writeQueue.add(queueElement);
					if (writeQueue.size() == 1){
						queueElement.WriteElementToDevice();
					}
				}
			}
		}
	}
	
	/**
	 * Receives notifications, characteristic reads and descriptor reads, each as a slash-separated
	 * string.
	 */
	public void SetConnectedDevicesMessagesCallBack(CallBack callBack){
		deviceSentMessageCallback = callBack;
	}
	
	/**
	 * Fired from the GATT disconnect event for a device still in the connected lists, with the
	 * full name given to ConnectBluetoothWithDevice.
	 */
	public void SetDisconnectedDeviceCallback(CallBack callBack){
		deviceWasDisconnectedCallback = callBack;
	}
	
	/**
	 * Reports one start state, except when Bluetooth is off: then it asks the user to enable it
	 * and the answer is reported from onActivityResult. The state receiver is registered only on
	 * the paths that report ON.
	 */
	public void StartBluetoothManager(CallBack callBack) {
		managerStartedCallback = callBack;

		// Devices without the BLE feature get UNSUPPORTED (2) before the adapter is touched.
		if (!mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			managerStartedCallback.callBack(String.valueOf(kBluetoothManagerStartStateUNSUPPORTED));
		} 
		else
		 {
		    final BluetoothManager bluetoothManager = (BluetoothManager) this.mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
			
			// Checks if has Bluetooth module.
			if (bluetoothAdapter == null) {
				if (managerStartedCallback != null) {
					managerStartedCallback.callBack(String.valueOf(kBluetoothManagerStartStateUNSUPPORTED));
				}
			}
			else if (bluetoothAdapter.isEnabled() == false) {
		        // No callback is made here; the outcome is reported when onActivityResult receives
		        // REQUEST_ENABLE_BT.
		        Intent enableBtIntent = new Intent (BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        mainActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		    }
			else if (apiLollipopAndMore && bluetoothAdapter.getBluetoothLeScanner() == null) {
				if (managerStartedCallback != null) {
					managerStartedCallback.callBack(String.valueOf(kBluetoothManagerStartStateUNSUPPORTED));
				}
			}
		    else {
		    	RegisterStateDelegate();
				if (managerStartedCallback != null) {
					managerStartedCallback.callBack(String.valueOf(kBluetoothManagerStartStateON));
				}
			}
		}
	}
	
	/**
	 * Ignored unless StartBluetoothManager has set a callback and the request code matches; a
	 * refusal reports UNAUTHORIZED (3).
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (managerStartedCallback != null) {
			if (requestCode == REQUEST_ENABLE_BT) {
				if (resultCode == Activity.RESULT_OK) {
					if (apiLollipopAndMore && bluetoothAdapter.getBluetoothLeScanner() == null) {
						if (managerStartedCallback != null) {
							managerStartedCallback.callBack(String.valueOf(kBluetoothManagerStartStateUNSUPPORTED));
						}
					} 
					else {
				    	// ON is reported here before the receiver is registered, the reverse of
				    	// StartBluetoothManager's order.
				    	managerStartedCallback.callBack(String.valueOf(kBluetoothManagerStartStateON));
						RegisterStateDelegate();
					}
				}
				else {
					managerStartedCallback.callBack(String.valueOf(kBluetoothManagerStartStateUNAUTHORIZED));
				}
			}
		}
	}
	
	/**
	 * An IllegalArgumentException is printed and swallowed, so the caller sees no failure.
	 */
	public void RegisterStateDelegate(){
		try{
	        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	        mainActivity.registerReceiver(stateDelegate, filter);
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Android throws IllegalArgumentException for a receiver that is not registered; it is printed
	 * and ignored, so a second call has no effect.
	 */
	public void UnregisterStateDelegate(){
		try{
			mainActivity.unregisterReceiver(stateDelegate);
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		}
	}

	/**
	 * On older APIs this needs StartBluetoothManager first, since bluetoothAdapter is set there.
	 * Each accepted device is reported as "name/ID", and the scan ends when 12 seconds pass
	 * without a new accepted device.
	 */
	public void StartBluetoothScan(CallBack callBack) {
		deviceDetectedCallback = callBack;
		// A scan still running is stopped before its callback is replaced, or it could not be
		// stopped later.
		StopTimer();
		if (newApiScanCallBack != null) {
			newApiScanner.stopScan(newApiScanCallBack);
		}
		if (scanCallBack != null) {
			bluetoothAdapter.stopLeScan(scanCallBack);
		}
		if (apiLollipopAndMore){
			ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
			scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
			newApiScanSettings = scanSettingsBuilder.build();
			newApiScanCallBack = new ScanCallback(){
			    public void onBatchScanResults(List<ScanResult> results) {
			    	super.onBatchScanResults(results);
			    	// Each batched result goes through the same path as a single one.
			    	for (int i = 0; i < results.size(); i++){
			    		HandleNewScanResult(results.get(i).getDevice(), results.get(i).getRssi(), results.get(i).getScanRecord().getBytes());
			    	}
			    }
			    public void onScanResult(int callbackType, ScanResult result) {
			    	super.onScanResult(callbackType, result);
			    	HandleNewScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
			    }
			    public void onScanFailed(int errorCode) {
			    	super.onScanFailed(errorCode);
			    	// ALREADY_STARTED is ignored; FEATURE_UNSUPPORTED stops the scan and leaves
			    	// the timer to report the stop; every other code reports the stop at once
			    	// through ScanningError.
			    	if (errorCode != ScanCallback.SCAN_FAILED_ALREADY_STARTED){
			    		if (errorCode ==  ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED){
				    		ScanningError();
				    	}else if (errorCode ==  ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED ){
					    	newApiScanner.stopScan(newApiScanCallBack);
				    	} else if (errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR ){
					    	ScanningError();
				    	}
				    	else{ // default case
					    	ScanningError();
				    	}
			    	}
			    }
			}; 
		// Uses the default adapter rather than bluetoothAdapter, so this branch works without
		// StartBluetoothManager having set that field.
		newApiScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		newApiScanner.startScan(newApiScanFilters, newApiScanSettings, newApiScanCallBack);
		} else {
			boolean error;
			scanCallBack = new BluetoothAdapter.LeScanCallback(){
			    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord){
			    	HandleNewScanResult(device, rssi, scanRecord);
			    }
			};
		// startLeScan returns false when the scan could not start, which reports the stop through
		// ScanningError.
		error = !bluetoothAdapter.startLeScan(scanCallBack);
			if (error){
				ScanningError();
			}
		}
		StartTimer();
	}
	
	/**
	 * Shares the instance lock with StartTimer; does nothing when no timer is set.
	 */
	private synchronized void StopTimer(){
		if (scanTimer != null) {
			scanTimerTask.cancel();
			scanTimerTask = null;

			scanTimer.cancel();
			scanTimer.purge();
			scanTimer = null;
		}
	}
	
	/**
	 * Although scheduled at a fixed rate, the task runs once: after 12 seconds it reports the
	 * stop, or stops the scan itself when no stop callback is set, then cancels itself and the
	 * timer. With a stop callback set, the scan is not stopped here.
	 */
	private synchronized void StartTimer(){
		scanTimer = new Timer();
		scanTimerTask = new TimerTask() {					
			public void run() {				
		    	if (deviceStopDiscoveringCallback != null){
		    		deviceStopDiscoveringCallback.callBack("");
		    	} else{
			    	if (apiLollipopAndMore) {
						newApiScanner.stopScan(newApiScanCallBack);

			    	} else {
			        	bluetoothAdapter.stopLeScan(scanCallBack);
			        }
		    	}
		    	cancel();
		    	BKBluetoothClient.this.StopTimer();
			}
			
		};
		scanTimer.scheduleAtFixedRate(scanTimerTask, 12000, 1000);
	}
	
	/**
	 * Ends the scan timeout and reports the stop with an empty string, the same payload the timer
	 * sends.
	 */
	private void ScanningError(){
		StopTimer();
		if (deviceStopDiscoveringCallback != null){
			deviceStopDiscoveringCallback.callBack("");
		}
	}
	
	/**
	 * A device already in the detected list is skipped, so each is reported once until removed. By
	 * Java precedence, a result is accepted when its name is non-empty and there is no filter, or
	 * the name is in the filter. With no filter "Pad" passes and "" fails; with filter ["Pad"],
	 * "Pad" passes and "Cam" fails. The ID is the advertisement data string when it has exactly 12
	 * characters, otherwise the MAC address.
	 */
	private void HandleNewScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord){
		if (!detectedDevices.contains(device)){
			BKBluetoothAdvData advertisementData = new BKBluetoothAdvData(scanRecord);
			String name = advertisementData.GetName();
			
			if ((!name.equals("")) && acceptedDeviceNames.size() == 0 || acceptedDeviceNames.contains(name)){
				String advertisementString = advertisementData.GetData();
				String deviceID;
				if (advertisementString.length() == 12){
					deviceID = advertisementString;
				}
				else {
					deviceID = device.getAddress();
				}
				detectedDevices.add(device);
				detectedDevicesID.add(deviceID);
				detectedDevicesName.add(name);
				
				if (deviceDetectedCallback != null){
					deviceDetectedCallback.callBack(name + "/" + deviceID);
				}
				// Each new accepted device pushes the 12-second end of the scan back.
				this.StopTimer();
				this.StartTimer();
			}
		}
	}
	
	/**
	 * Uses the scanner or callback that StartBluetoothScan created, so a scan must have been
	 * started first. It also clears the detected devices and both filters, so names and UUIDs must
	 * be added again before the next scan.
	 */
	public void StopBluetoothScan(){
		this.StopTimer();
		if (apiLollipopAndMore) {
			newApiScanner.stopScan(newApiScanCallBack);
		} else {
			bluetoothAdapter.stopLeScan(scanCallBack);
		}	
		detectedDevices.clear();
		detectedDevicesID.clear();
		detectedDevicesName.clear();
		servicesUUIDS.clear();
		acceptedDeviceNames.clear();
	}
	
	public void SetConnectCallback(CallBack callback){
		deviceConnectedCallback = callback;
	}

	/**
	 * deviceFullName must resolve to an entry in the detected lists; otherwise only the fail
	 * callback fires, with that name. Success is reported after service discovery as
	 * "name/ID/MAC".
	 */
	public void ConnectBluetoothWithDevice( final String deviceFullName ){
		BluetoothDevice detectedDevice = getDetectedDevice(deviceFullName);
		if (detectedDevice != null){
			 // autoConnect is false, so this is a direct connection attempt; connect() is still
			 // called after the cache refresh.
			 BluetoothGatt mGatt = detectedDevice.connectGatt(mainActivity.getBaseContext(), false, new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
					// If a device is connected, start service discovery.
					 if (newState == BluetoothProfile.STATE_CONNECTED) {
						 //Stop the scan here
						 if (apiLollipopAndMore) {
							newApiScanner.stopScan(newApiScanCallBack);
						 } else {
							bluetoothAdapter.stopLeScan(scanCallBack);
					     }
						 // The scan's timer ends with the scan, so its stop callback cannot clear
						 // the detected lists while services are discovered.
						 StopTimer();
						 // When services are already cached, discovery is skipped and the success
						 // path runs at once.
						 if (gatt.getServices().size() == 0){
							 gatt.discoverServices();
						 } else{
							 this.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
						 }
					     
					// If a device is disconnected, close the GATT client.
					 } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						 // Removes the device from whichever list set holds it, at the shared
						 // index, then closes the client; the was-disconnected callback fires only
						 // for a device that had finished connecting.
						 if (detectedDevices.contains(gatt.getDevice())){
							 int index = detectedDevices.indexOf(gatt.getDevice());
							 detectedDevicesName.remove(index);
							 detectedDevicesID.remove(index);
							 detectedDevices.remove(index);
						 }
						 if (gattDevices.contains(gatt)){
							 int index = gattDevices.indexOf(gatt);
							 gattDevicesName.remove(index);
							 gattDevicesID.remove(index);
							 gattDevices.remove(gatt);
							 if (deviceWasDisconnectedCallback != null) {
								 deviceWasDisconnectedCallback.callBack(deviceFullName);
							 }
						 }
						 
						 gatt.disconnect();
						 gatt.close();
						 
					 }
				}
			
				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					// Relies on the device still being in the detected lists, at an index shared
					// by all three.
					int index = detectedDevices.indexOf(gatt.getDevice());
					String deviceID = detectedDevicesID.get(index);
					String deviceName = detectedDevicesName.get(index);
					if (status == BluetoothGatt.GATT_SUCCESS) {
						StopTimer();
						// Moves the entry from the detected lists to the connected ones, keeping
						// its ID and name, so getGattWithDevice can find it from now on.
						detectedDevices.remove(index);
						detectedDevicesID.remove(index);
						detectedDevicesName.remove(index);
						gattDevices.add(gatt);
						gattDevicesID.add(deviceID);
						gattDevicesName.add(deviceName);
						if (deviceConnectedCallback != null){
							deviceConnectedCallback.callBack(deviceName + "/" + deviceID + "/" + gatt.getDevice().getAddress());
						}
					} else {
						// On failure the entry stays in the detected lists, and the client is
						// closed after the fail callback.
						if (deviceFailToConnectCallback != null){
							deviceFailToConnectCallback.callBack(deviceName + "/" + deviceID);
						}
						gatt.disconnect();
						gatt.close();
				    }
				}

				@Override
				public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
					if (updateRSSIForDeviceCallback != null) {
						updateRSSIForDeviceCallback.callBack(status + "/" + rssi);
					}
				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
					if (deviceSentMessageCallback != null){
						deviceSentMessageCallback.callBack(characteristicResponse(characteristic, gatt));
					}
				}

				@Override
				public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
					synchronized (writeQueue){
						// A finished read advances the queue like a finished write.
						writeQueue.poll();
						if (writeQueue.size() > 0){
							writeQueue.peek().WriteElementToDevice();
						}
					}
					if (deviceSentMessageCallback != null){
						deviceSentMessageCallback.callBack(characteristicResponse(characteristic, gatt));
				    }
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
					synchronized (writeQueue){
						// Removes the finished head, then starts the next element. This chaining
						// is what drains the queue, so every queued operation must end in a write
						// or read callback or the queue stalls.
						writeQueue.poll();
						if (writeQueue.size() > 0){
							writeQueue.peek().WriteElementToDevice();
						}
					}
					if (messageWasWrittenCallback != null) {
						messageWasWrittenCallback.callBack(Integer.toString(status));
					}
				}
				
				// Descriptor completions advance the shared queue the same way characteristic
				// completions do.
				public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
					synchronized (writeQueue){
						writeQueue.poll();
						if (writeQueue.size() > 0){
							writeQueue.peek().WriteElementToDevice();
						}
					}
					if (deviceSentMessageCallback != null){
						deviceSentMessageCallback.callBack(descriptorResponse(descriptor, gatt));
				    }
				}
				  
				// The GATT status is reported as a decimal string through
				// messageWasWrittenCallback, as for characteristic writes.
				public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
					synchronized (writeQueue){
						writeQueue.poll();
						if (writeQueue.size() > 0){
							writeQueue.peek().WriteElementToDevice();
						}
					}
					if (messageWasWrittenCallback != null) {
						messageWasWrittenCallback.callBack(Integer.toString(status));
					}
				}
				
			});
			BKBluetoothUtils.RefreshDeviceCache(mGatt);
			mGatt.connect();
		} else {
			if (deviceFailToConnectCallback != null){
				deviceFailToConnectCallback.callBack(deviceFullName);
			}
		}
	}
	
	/**
	 * The callback fires with the given name even when no list held the device. A connected entry
	 * is closed and removed here, so a later disconnect event, if one arrives, finds no connected
	 * entry and does not call the was-disconnected callback.
	 */
	public void DisconnectFromDevice(final String deviceName, final CallBack callBack){
		deviceDisconnectedCallback = callBack;
		String deviceID = BKBluetoothUtils.AddressFromFullName(deviceName);
		
		// The contains check rules out -1, so the index below is valid.
		if (gattDevicesID.contains(deviceID)){
			int index = gattDevicesID.indexOf(deviceID);
			if (index>-1) {
				BluetoothGatt gatt = gattDevices.get(index);
				gatt.disconnect();
				gatt.close();
				
				gattDevicesID.remove(index);
				gattDevicesName.remove(index);
				gattDevices.remove(index);
			}
		}
		if (detectedDevicesID.contains(deviceID)){
			int index = detectedDevicesID.indexOf(deviceID);
			if (index>-1) {
				detectedDevicesID.remove(index);
				detectedDevicesName.remove(index);
				detectedDevices.remove(index);
			}
		}
		if (deviceDisconnectedCallback != null) {
			deviceDisconnectedCallback.callBack(deviceName);
		}
	}
	
	/**
	 * PROPERTY_WRITE gives WRITE_TYPE_DEFAULT, with a response; any other characteristic gets
	 * WRITE_TYPE_NO_RESPONSE. writeValue is converted by BKBluetoothUtils.StringToBytes. An
	 * unknown device, service or characteristic drops the write with no callback, and a malformed
	 * UUID string makes UUID.fromString throw.
	 */
	public synchronized void WriteBluetoothCharacteristic(String characteristicUUID, String serviceUUID, String deviceName, String writeValue, CallBack callback) {
		messageWasWrittenCallback = callback;
		BluetoothGatt gatt = getGattWithDevice(deviceName);
		if (gatt != null) {
			BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));
			if (service != null) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
				if (characteristic != null){
					int characteristicType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
					if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0){
						characteristicType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
					}
					final BKBluetoothQueueElement queueElement = new BKBluetoothQueueElement(gatt, characteristic, BKBluetoothUtils.StringToBytes(writeValue), characteristicType);
					synchronized (writeQueue){
						writeQueue.add(queueElement);
						if (writeQueue.size() == 1){
							queueElement.WriteElementToDevice();
						}
					}
				}
			}
		}
	}
	
	/**
	 * The value arrives later through onCharacteristicRead and deviceSentMessageCallback, in
	 * characteristicResponse format.
	 */
	public void ReadBluetoothCharacteristic(String characteristicUUID, String serviceUUID, String deviceName) {
		BluetoothGatt gatt = getGattWithDevice(deviceName);
		if (gatt != null) {
			BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));
			if (service != null) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
				if (characteristic != null){
					final BKBluetoothQueueElement queueElement = new BKBluetoothQueueElement(gatt, characteristic, null);
					synchronized (writeQueue){
						writeQueue.add(queueElement);
						if (writeQueue.size() == 1){
							queueElement.WriteElementToDevice();
						}
					}
				}
			}
		}
	}
	
	/**
	 * True only for PROPERTY_WRITE, so a characteristic that allows only write-without-response
	 * returns false, as does an unknown device, service or characteristic.
	 */
	public boolean IsWriteCharacteristic(String characteristicUUID, String serviceUUID, String deviceName) {
		boolean isWriteCharacteristic = false;
		BluetoothGatt gatt = getGattWithDevice(deviceName);
		if (gatt != null) {
			BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));
			if (service != null) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
				if (characteristic != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
					isWriteCharacteristic = true;
				}
			}
		}
		return isWriteCharacteristic;
	}
	
	/**
	 * The value arrives through onDescriptorRead as
	 * name/ID/service/characteristic/descriptor/value.
	 */
	public void ReadDescriptor(String descriptorUUID, String characteristicUUID, String serviceUUID, String deviceName) {
		BluetoothGatt gatt = getGattWithDevice(deviceName);
		if (gatt != null) {
			BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));
			if (service != null) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
				if (characteristic != null){
					BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUUID));
					if (descriptor != null){
						final BKBluetoothQueueElement queueElement = new BKBluetoothQueueElement(gatt, characteristic, descriptor);
						synchronized (writeQueue){
							writeQueue.add(queueElement);
							if (writeQueue.size() == 1){
								queueElement.WriteElementToDevice();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Unlike WriteBluetoothCharacteristic, this method is not synchronized; the queue lock alone
	 * orders the enqueue.
	 */
	public void WriteDescriptor(String descriptorUUID, String characteristicUUID, String serviceUUID, String deviceName, String writeValue, CallBack callback) {
		messageWasWrittenCallback = callback;
		BluetoothGatt gatt = getGattWithDevice(deviceName);
		if (gatt != null) {
			BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));
			if (service != null) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
				if (characteristic != null){
					BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUUID));
					if (descriptor != null){
						final BKBluetoothQueueElement queueElement = new BKBluetoothQueueElement(gatt, descriptor, BKBluetoothUtils.StringToBytes(writeValue));
						synchronized (writeQueue){
							writeQueue.add(queueElement);
							if (writeQueue.size() == 1){
								queueElement.WriteElementToDevice();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when the derived key is not among the detected IDs.
	 */
	private BluetoothDevice getDetectedDevice(String fullname){
		String deviceID = BKBluetoothUtils.AddressFromFullName(fullname);
		BluetoothDevice detectedDevice = null;
		if (detectedDevicesID.contains(deviceID)){
			detectedDevice = detectedDevices.get(detectedDevicesID.indexOf(deviceID));
		}
		return detectedDevice;
	}
	
	/**
	 * Returns null unless the key BKBluetoothUtils.AddressFromFullName gives for the name matches a
	 * connected entry.
	 */
	private BluetoothGatt getGattWithDevice(String deviceName){
		String deviceID = BKBluetoothUtils.AddressFromFullName(deviceName);
		BluetoothGatt gatt = null;
		if (gattDevicesID.contains(deviceID)){
			gatt = gattDevices.get(gattDevicesID.indexOf(deviceID));
		}
		return gatt;
	}
	
	/**
	 * Returns null when the service or characteristic is absent.
	 */
	private BluetoothGattCharacteristic getCharacteristic(String characteristicUUID, String serviceUUID, BluetoothGatt gatt){
		BluetoothGattCharacteristic characteristic = null;
		BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));
		
		if (gatt != null && service != null){
			characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
		}
		return characteristic;
	}
	
	/**
	 * Finds name and ID by the client's index in the connected lists. The payload is
	 * name/ID/serviceUUID/characteristicUUID/value, where value is BytesToString of the bytes,
	 * trimmed.
	 */
	public String characteristicResponse (BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
		int index = gattDevices.indexOf(gatt);
		String deviceID = gattDevicesID.get(index);
		String deviceName = gattDevicesName.get(index);
		return deviceName + "/" + deviceID + "/" + characteristic.getService().getUuid().toString() + "/" + characteristic.getUuid().toString() + "/" + BKBluetoothUtils.BytesToString(characteristic.getValue()).trim(); 
	}
	
	/**
	 * Same lookup as characteristicResponse, with the descriptor's UUID inserted before the value.
	 */
	public String descriptorResponse(BluetoothGattDescriptor descriptor, BluetoothGatt gatt) {
		int index = gattDevices.indexOf(gatt);
		String deviceID = gattDevicesID.get(index);
		String deviceName = gattDevicesName.get(index);
		return deviceName + "/" + deviceID + "/" + descriptor.getCharacteristic().getService().getUuid().toString() + "/" + descriptor.getCharacteristic().getUuid().toString() +
		                     "/" + descriptor.getUuid().toString() + "/" + BKBluetoothUtils.BytesToString(descriptor.getValue()).trim();
	}
	
}
