/*
 * Checks the session path from start to daily totals: dropping old bonds, scanning, connecting
 * with indications, disconnect reasons, a disconnect racing a late connection, the synced step
 * records with their progress, and the watch's day totals saved under its address.
 */
package com.fendaza.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Start, scan, connect, sync and daily totals, through BluetoothLeManager against the stand-in watch. */
public class SessionJobsTest extends WatchTestBase {

	@Test
	public void startDropsTheBondOfWatchesAndListens() {
		// Only the bond of the F4:06:A5 device is expected to go; the headset stays bonded.
		BluetoothDevice oldWatch = adapter.getRemoteDevice("F4:06:A5:00:00:01");
		BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
		for (BluetoothDevice d : new BluetoothDevice[] { oldWatch, headset }) {
			shadowOf(d).setCreatedBond(true);
			shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
		}
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(oldWatch, headset)));
		start();
		assertEquals(BluetoothDevice.BOND_NONE, oldWatch.getBondState());
		assertEquals(BluetoothDevice.BOND_BONDED, headset.getBondState());
		assertFalse(manager.isBinded());
		startWithAddress();
		// An address chosen by the change-device broadcast makes the manager count as bound.
		assertTrue(manager.isBinded());
	}

	@Test
	public void scanReportsTheWatch() {
		start();
		assertTrue(manager.scan());
		watch.advertise(adapter);
		// The watch's address and name as advertised; with the adapter off, scan returns false.
		assertEquals(Arrays.asList("scan " + ADDRESS + " D1"), events);
		shadowOf(adapter).setEnabled(false);
		assertFalse(manager.scan());
	}

	@Test
	public void connectEnablesIndicationsAndDisconnectReports() {
		connect();
		assertTrue(watch.indicating);
		assertTrue(events.contains("connected true 0"));
		manager.disconnect();
		idle();
		assertFalse(manager.isConnected());
		// A disconnect by call reports reason 6; a connect with the adapter off reports reason 4.
		assertTrue(events.contains("connected false 6"));
		shadowOf(adapter).setEnabled(false);
		assertFalse(manager.connect(ADDRESS));
		assertEquals("connected false 4", events.get(events.size() - 1));
	}

	@Test
	public void disconnectOnTheMainThreadDoesNotWaitForAPendingConnection() throws Exception {
		start().connect(ADDRESS);
		// the connection would come two seconds later, on the Bluetooth stack's thread
		ScheduledFuture<?> stack = Executors.newSingleThreadScheduledExecutor().schedule(() ->
				manager.mGattCallback.onConnectionStateChange(null, 0, BluetoothProfile.STATE_CONNECTED), 2, TimeUnit.SECONDS);
		long begin = System.currentTimeMillis();
		manager.disconnect();
		// The disconnect on the main thread must return within a second rather than wait for the
		// late connection.
		assertTrue(System.currentTimeMillis() - begin < 1000);
		assertTrue(events.contains("connected false 6"));
		// Waits for the late callback so that it cannot run during a later test.
		stack.get();
	}

	@Test
	public void syncScansConnectsAndRunsTheSession() {
		// Each record starts where the one before ends, the first at readTime; the watch sends two
		// records a frame, so the first frame gives progress 50 (1 of 2) and the second 100.
		long begin = now() - 7200;
		watch.readTime = begin;
		watch.stepRecords.add(new int[] { (int) begin + 600, 800, 10 });
		watch.stepRecords.add(new int[] { (int) begin + 1200, 1500, 11 });
		watch.stepRecords.add(new int[] { (int) begin + 1800, 300, 10 });
		sync();
		assertEquals(Arrays.asList(
				"step 800 10 " + begin + " " + (begin + 600) + " 50",
				"step 1500 11 " + (begin + 600) + " " + (begin + 1200) + " 50",
				"step 300 10 " + (begin + 1200) + " " + (begin + 1800) + " 100",
				"sync 23 87"), events);
		// The session must have set the watch's clock to within five seconds of now.
		assertTrue(Math.abs(watch.clock - now()) < 5);
	}

	@Test
	public void syncKeepsTheWatchsDailyTotals() {
		watch.todaySteps = 5200;
		watch.todayWalk = 4000;
		watch.todayRun = 1200;
		watch.todayCalories = 210;
		sync();
		DaySportsData today = manager.getDaySportsData(0, ADDRESS, 170, 70);
		assertEquals(5200, today.totalSteps);
		assertEquals(4000, today.walkSteps);
		assertEquals(1200, today.runSteps);
		assertEquals(210, today.totalCalories);
		// Totals are kept per address, so another watch's address has none for today.
		assertNull(manager.getDaySportsData(0, "F4:06:A5:44:55:66", 170, 70));
	}
}
