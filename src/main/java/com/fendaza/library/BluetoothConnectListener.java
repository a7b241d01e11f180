package com.fendaza.library;

/**
 * What the app hands to BluetoothLeManager.getInstance to hear of the link, scans, syncs and upgrades.
 */
public interface BluetoothConnectListener extends OTAProgressListener {
	public void isConnected(boolean connected, int reason);
	public void onScanResult(String address, String name);
	public void onSyncFinished(int firmwareVersion, int battery);
	public void onSyncStepData(int steps, int stepType, long startTime, long endTime, int progress);
}
