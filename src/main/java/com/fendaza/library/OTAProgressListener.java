/*
 * Callbacks that report an OTA update's percent and steps, error codes and completion.
 */
package com.fendaza.library;

public interface OTAProgressListener {

	public void onOTAProgress(int percentComplete, int steps);
	public void onOTAError(int errorCode);
	public void onOTAComplete();
}
