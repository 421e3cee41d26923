package com.obsazo.Bluetooth.Client;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * One pending GATT operation. It is either a characteristic write or a notification toggle written
 * to all of the characteristic's descriptors.
 */
public class BKBluetoothQueueElement {
	private BluetoothGatt device;
	private BluetoothGattCharacteristic characteristic;
	private byte[] value;
	private int writeType;
	private boolean isDescriptorWrite;
	private boolean isNotifying;
	
	/**
	 * value and writeType are used only for characteristic writes.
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
	
	public void SetDeviceAndCharacteristic(BluetoothGatt _device, BluetoothGattCharacteristic _characteristic){
		device = _device;
		characteristic = _characteristic;
	}

	protected void WriteElementToDevice(){
		// Without both a device and a characteristic the element does nothing.
		if (device == null || characteristic == null) {
			return;
		}
		if (isDescriptorWrite) {
			// This only turns on local delivery. The remote side starts sending once the
			// descriptor write reaches it.
			device.setCharacteristicNotification(characteristic, isNotifying);
			for(BluetoothGattDescriptor descriptor : characteristic.getDescriptors()){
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
