package com.obsazo.Bluetooth.Client;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * One pending GATT operation: a characteristic write, a notification toggle written to the
 * characteristic's client configuration descriptor, a descriptor write, or a read.
 */
public class BKBluetoothQueueElement {
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private BluetoothGatt device;
	private BluetoothGattCharacteristic characteristic;
	private byte[] value;
	private int writeType;
	private boolean isDescriptorWrite;
	private boolean isNotifying;
	private BluetoothGattDescriptor descriptor;
	private boolean isRead;
	
	/**
	 * writeType is used only for characteristic writes, and value also for descriptor writes.
	 */
	public BKBluetoothQueueElement(BluetoothGatt _device, BluetoothGattCharacteristic _characteristic, byte[] _value, int _writeType) {
		super();
		SetDeviceAndCharacteristic(_device, _characteristic);
		value = _value;
		writeType = _writeType;
		isDescriptorWrite = false;
	}

	public BKBluetoothQueueElement(BluetoothGatt _device, BluetoothGattCharacteristic _characteristic, boolean _isNotifying) {
		super();
		SetDeviceAndCharacteristic(_device, _characteristic);
		isNotifying = _isNotifying;
		isDescriptorWrite = true;
	}
	
	/**
	 * A read of the characteristic, or of the descriptor when one is given.
	 */
	public BKBluetoothQueueElement(BluetoothGatt _device, BluetoothGattCharacteristic _characteristic, BluetoothGattDescriptor _descriptor) {
		super();
		SetDeviceAndCharacteristic(_device, _characteristic);
		descriptor = _descriptor;
		isRead = true;
	}

	public BKBluetoothQueueElement(BluetoothGatt _device, BluetoothGattDescriptor _descriptor, byte[] _value) {
		super();
		SetDeviceAndCharacteristic(_device, _descriptor.getCharacteristic());
		descriptor = _descriptor;
		value = _value;
	}
	
	public void SetDeviceAndCharacteristic(BluetoothGatt _device, BluetoothGattCharacteristic _characteristic){
		device = _device;
		characteristic = _characteristic;
	}

	protected void WriteElementToDevice(){
		// Without both a device and a characteristic the element does nothing.
		if (device == null || characteristic == null) {
			return;
		}
		if (isRead) {
			if (descriptor != null) {
				device.readDescriptor(descriptor);
			} else {
				device.readCharacteristic(characteristic);
			}
		} else if (descriptor != null) {
			descriptor.setValue(value);
			device.writeDescriptor(descriptor);
		} else if (isDescriptorWrite) {
			// This only turns on local delivery. The remote side starts sending once the
			// descriptor write reaches it.
			device.setCharacteristicNotification(characteristic, isNotifying);
			for(BluetoothGattDescriptor descriptor : characteristic.getDescriptors()){
				// Only the client configuration descriptor switches notifications. Writing others
				// too would send a second write before the first is answered, and it is refused.
				if (!descriptor.getUuid().equals(CLIENT_CONFIG)) {
					continue;
				}
				descriptor.setValue(isNotifying ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				device.writeDescriptor(descriptor);
			}
		}else{
			// writeCharacteristic sends the type and value stored on the characteristic, so both
			// must be set first.
			characteristic.setWriteType(writeType);
			characteristic.setValue(value);
			device.writeCharacteristic(characteristic);
		}
	}
}
