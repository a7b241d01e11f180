/*
 * Checks calls that read from the watch: binding answers, device info, clock setting, day-indexed
 * sport and sleep history, calorie estimates and the toast shown when the watch reports its clock.
 */
package com.fendaza.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

/** Jobs that read from the watch, with the blocking calls on a worker thread. */
public class ReadJobsTest extends WatchTestBase {

	@Test
	public void bindIsAnsweredAndBindByConnectionWaits() throws Exception {
		start();
		// With no connection, deviceBinding gives -1 without asking the watch.
		assertEquals(-1, manager.deviceBinding());
		manager.connect(ADDRESS);
		idle();
		assertEquals(1, (int) call(manager::deviceBinding));
		assertTrue(watch.bound);
		// A watch answer of 0 makes the call return 1; an answer of 1 makes it return 0.
		watch.bindAnswer = 1;
		assertEquals(0, (int) call(manager::deviceBinding));
		manager.disconnect();
		idle();
		// Binding through a new connection must broadcast BIND_WAIT_INTENT.
		viaScan(() -> manager.connectWithReason(BluetoothLeManager.CONNECTREASON_BIND, null));
		assertTrue(sent("com.fendaza.watchassistant.BIND_WAIT_INTENT"));
	}

	@Test
	public void deviceInfoComesFromTheWatch() throws Exception {
		sync();
		// 87, D1W and 23 are the watch model's defaults; version 23 is shown as "1.0.23".
		assertEquals(87, manager.getBatteryLevel());
		assertEquals("D1W", manager.getModel());
		assertEquals(23, (int) call(manager::getFirmwareVersion));
		assertEquals("1.0.23", call(manager::getDisplayFirmwareVersion));
	}

	@Test
	public void deviceTimeSetsTheWatchsClock() {
		connect();
		assertTrue(manager.setDeviceTime(1700000000L));
		assertEquals(1700000000L, watch.clock);
	}

	@Test
	public void sportHistory() throws Exception {
		connect();
		history(watch.sportRecords, 240, manager::getEffectiveSportTagList, manager::getHistorySportRecord,
				manager::clearHistorySportRecord);
	}

	@Test
	public void sleepHistory() throws Exception {
		connect();
		history(watch.sleepRecords, 24, manager::getEffectiveSleepTagList, manager::getHistorySleepRecord,
				manager::clearHistorySleepRecord);
	}

	/** Days 5 and 2 on the watch: the list comes sorted, a day's record whole, and a cleared day leaves the list. */
	static void history(Map<Integer, byte[]> records, int size, Callable<byte[]> tags, Function<Byte, byte[]> record,
			Function<Byte, Boolean> clear) throws Exception {
		// Each record is filled with day * 7 (35 for day 5) and ends in 1; days are stored 5 then
		// 2, so the sorted list { 2, 5 } is the manager's doing.
		for (int day : new int[] { 5, 2 }) {
			byte[] r = new byte[size];
			Arrays.fill(r, (byte) (day * 7));
			r[size - 1] = 1;
			records.put(day, r);
		}
		assertArrayEquals(new byte[] { 2, 5 }, call(tags));
		assertArrayEquals(records.get(5), call(() -> record.apply((byte) 5)));
		// Called directly rather than through call, so clearing must return true without waiting
		// for an answer.
		assertTrue(clear.apply((byte) 2));
		assertArrayEquals(new byte[] { 5 }, call(tags));
	}

	@Test
	public void caloriesFromSteps() {
		start();
		// run: 5000*60*90/3600/27 = 277; walk: 10000*60*30/3600/17 = 294
		assertEquals(571, manager.compute_calorie(10000, 5000, 60));
	}

	@Test
	public void clockReportShowsAToast() {
		connect();
		// The toast must end with the watch clock formatted in local time and the step count after
		// " num ".
		watch.clock = 1700000000L;
		watch.todaySteps = 4321;
		watch.reportClock();
		idle();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(time + " num 4321"));
	}
}
