package com.obsazo.Bluetooth.Client;

import com.obsazo.Bluetooth.BKBluetoothUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits a raw scan record into its length-type-data structures and looks up fields by type.
 */
public class BKBluetoothAdvData {
	private final int NAME_TYPE = 0x09;
	private final int UUID16_TYPE = 0x03;
	private final int UUID128_TYPE = 0x07;
	// Record types are read as signed bytes, so 0xFF appears as -1
	private final int DATA_TYPE = -1;
	
	List<BluetoothAdvRecord> records;
	public BKBluetoothAdvData(byte[] raw_data){
		records = parseScanRecord(raw_data);
	}
	
    /**
     * Each structure is one length byte, then a type byte, then length-1 data bytes. For example
     * 05 09 41 42 43 44 yields type 9 and data "ABCD", and the next structure starts 5 bytes after
     * the type byte.
     */
    public static List<BluetoothAdvRecord> parseScanRecord(byte[] scanRecord) {
        List<BluetoothAdvRecord> records = new ArrayList<BluetoothAdvRecord>();

        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index++] & 0xFF;
            //Zero value indicates that we are done with the record now
            if (length == 0) break;
            //A record that runs past the end of the data cannot be read
            if (length > scanRecord.length - index) break;

            // Read as a signed byte, so types above 0x7F come out negative.
            int type = scanRecord[index];
            //if the type is zero, then we are past the significant section of the data,
            // and we are thus done
            if (type == 0) break;
            byte[] data = Arrays.copyOfRange(scanRecord, index+1, index+length);

            records.add(new BluetoothAdvRecord(length, type, data));
            //Advance
            index += length;
        }

        return records;
    }
    
    /**
     * Returns the first matching record, or "" when none matches; the getters below behave the
     * same way.
     */
    public String GetName(){
    	String result = "";
    	for (int i = 0; i < records.size(); i++) {
			if (records.get(i).type == NAME_TYPE) {
				result = records.get(i).stringData;
				break;
			}
		}
    	return result;
    }
    
    public String GetUUID16(){
    	String result = "";
    	for (int i = 0; i < records.size(); i++) {
			if (records.get(i).type == UUID16_TYPE) {
				// LittleToBigEndian reverses in place, so it gets a copy and the stored data stays
				// as received.
				result = BKBluetoothUtils.BytesToString(BKBluetoothUtils.LittleToBigEndian(records.get(i).data.clone()));
				break;
			}
		}
    	return result;
    }
    
    public String GetUUID128(){
    	String result = "";
    	for (int i = 0; i < records.size(); i++) {
			if (records.get(i).type == UUID128_TYPE) {
				result = BKBluetoothUtils.BytesToString(BKBluetoothUtils.LittleToBigEndian(records.get(i).data.clone()));
				break;
			}
		}
    	return result;
    }
    
    public String GetData(){
    	String result = "";
    	for (int i = 0; i < records.size(); i++) {
			if (records.get(i).type == DATA_TYPE) {
				result = BKBluetoothUtils.BytesToString(records.get(i).data);
				break;
			}
		}
    	return result;
    }
    
    
    public static class BluetoothAdvRecord{
        public int length;
        public int type;
        public byte[] data;
        public String stringData;
        public BluetoothAdvRecord(int _length, int _type, byte[] _data){
            stringData = "";
            length = _length;
            type = _type;
            data = _data;
            try {
                // UTF-8 is always supported, so the catch is not reached. Malformed bytes are
                // replaced instead of raising an error.
                stringData = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                stringData = "";
                e.printStackTrace();
            }
        }
    }
}
