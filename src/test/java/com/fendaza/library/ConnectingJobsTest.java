/*
 * Checks jobs that first need a connection: an alarm entry or a picture handed in while connecting
 * must reach the watch, login to another address must move the manager to that watch, logout must
 * leave it unbound and disconnected, and a manager made without a listener must still connect.
 */
package com.fendaza.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** Jobs that go through a connection: the alarm entry and the picture sent on connecting, login and logout switching the watch, a manager made without a listener. */
public class ConnectingJobsTest extends WatchTestBase {

	@Test
	public void alarmEntryIsSentWhenConnectingAndWhenConnected() {
		startWithAddress();
		// Slot 1 should hold { enabled, hour, minute } once the scan has found the watch and the
		// session has run.
		viaScan(() -> manager.connectforAlarmConfig((byte) 1, (byte) 1, (byte) 7, (byte) 30));
		assertArrayEquals(new byte[] { 1, 7, 30 }, watch.alarms[1]);
		// When already connected, the same call returns true and writes slot 2 straight away.
		assertTrue(manager.connectforAlarmConfig((byte) 2, (byte) 0, (byte) 22, (byte) 5));
		assertArrayEquals(new byte[] { 0, 22, 5 }, watch.alarms[2]);
	}

	@Test
	public void pictureHandedInIsSentWhenConnecting() {
		startWithAddress();
		viaScan(() -> manager.connectWithReason(BluetoothLeManager.CONNECTREASON_SET_PIC, picture(64)));
		assertArrayEquals(packedPicture(), watch.picture);
	}

	@Test
	public void loginSwitchesTheWatchAndLogoutEmptiesIt() {
		StandInWatch other = new StandInWatch(adapter, "F4:06:A5:44:55:66", "D2");
		connect();
		// The mac extra has no colons; login with the other watch's address must drop the link to
		// the first watch.
		app.sendBroadcast(new Intent("com.fendaza.watchassistant.LOGIN_IN_INTENT").putExtra("mac", "f406a5445566"));
		idle();
		assertFalse(manager.isConnected());
		manager.connectWithReason(BluetoothLeManager.CONNECTREASON_BIND, null);
		idle();
		// Both watches advertise, but only the one whose address was chosen at login should get
		// its indications turned on.
		watch.advertise(adapter);
		other.advertise(adapter);
		idle();
		assertTrue(other.indicating);
		assertFalse(watch.indicating);
		app.sendBroadcast(new Intent("com.fendaza.watchassistant.LOGIN_OUT_INTENT"));
		idle();
		assertFalse(manager.isBinded());
		assertFalse(manager.isConnected());
	}

	@Test
	public void managerMadeWithoutListenerConnects() {
		manager = BluetoothLeManager.getInstance(app);
		assertTrue(manager.connect(ADDRESS));
		idle();
		assertTrue(manager.isConnected());
		manager.disconnect();
		idle();
		// With the adapter off, connect must return false.
		shadowOf(adapter).setEnabled(false);
		assertFalse(manager.connect(ADDRESS));
	}
}
