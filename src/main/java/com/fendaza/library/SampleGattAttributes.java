/*
 * Holds the standard UUID of the descriptor that switches a characteristic's notifications and
 * indications on or off.
 */
package com.fendaza.library;

public class SampleGattAttributes {
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
