/*
 * Collects the 128-bit UUID strings for the notify, write and sensor services and the standard
 * client characteristic configuration descriptor. It also holds a one-byte failure value and a
 * private name table that is filled once when the class is initialized.
 */
package com.elsalia.tpms.utility;

import java.util.HashMap;

public class BleUuids {

	public static String notifyServiceUuid = "0000fd01-0000-1000-8000-00805f9b34fb";
	public static String writeServiceUuid = "0000fd02-0000-1000-8000-00805f9b34fb";

	public static String sensorServiceUuid = "0000ed01-0000-1000-8000-00805f9b34fb";

	public static String clientConfigDescriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

	public static final byte[] failureNotifyValue = new byte[] { (byte) 0xFF };

	private static HashMap<String, String> serviceNames = new HashMap<String, String>();
	static {
		serviceNames.put(BleUuids.writeServiceUuid, "Writer Controller Service");

		serviceNames.put(BleUuids.notifyServiceUuid, "Notify Controller Service");
	}
}
