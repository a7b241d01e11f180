/*
 * Checks the library's fixed rules with no watch: the CRC-16 check value and how
 * DaySportsDataManager folds step records into local days, estimates times, calories and
 * distances, clamps height and weight, keeps each address separate, and skips stored records that
 * lack fourteen fields.
 */
package com.fendaza.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	Application app;
	DaySportsDataManager days;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		days = new DaySportsDataManager(app);
	}

	/**
	 * The given hour of today in local time, as epoch seconds; milliseconds are left as they are
	 * and dropped by the division.
	 */
	static long todayAt(int hour) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	@Test
	public void crc16IsCcittFalse() {
		// 0x29B1 is the published check value of CRC-16/CCITT-FALSE for the ASCII digits 1 to 9.
		assertEquals((short) 0x29B1, CRC16.crc16_compute("123456789".getBytes()));
	}

	@Test
	public void pendingRecordsFoldIntoTheirLocalDay() {
		long noon = todayAt(12);
		// The expectations below show a record counting at most 3600 seconds (the 5000-second run
		// counts 3600, so total time is 600 + 3600 = 4200), type 12 left out of the totals, and
		// the record from a day earlier landing in day 1.
		days.addPendingData(10000, 10, noon, noon + 600);
		days.addPendingData(5000, 11, noon + 700, noon + 700 + 5000);
		days.addPendingData(999, 12, noon, noon + 60);
		days.addPendingData(30, 10, noon - 86400, noon - 86400 + 60);
		days.savePendingData("A");

		// Arguments are days back, address, height and weight; 500 kg is out of range.
		DaySportsData today = days.getData(0, "A", 170, 500);
		assertEquals(10000, today.walkSteps);
		assertEquals(600, today.walkTime);
		assertEquals(5000, today.runSteps);
		assertEquals(3600, today.runTime);
		assertEquals(15000, today.totalSteps);
		assertEquals(4200, today.totalTime);
		// an out-of-range weight counts as 70 kg
		assertEquals(10000 * 70 * 30 / 61200, today.walkCalories);
		// 10000 * 70 * 30 / 61200 is 343 and 5000 * 70 * 90 / 97200 is 324.
		assertEquals(5000 * 70 * 90 / 97200, today.runCalories);
		assertEquals(30, days.getData(1, "A", 170, 70).walkSteps);
		// each device address keeps its own history
		assertNull(days.getData(0, "B", 170, 70));
		assertEquals(15000, days.getData(0, "A", 170, 70).totalSteps);
	}

	@Test
	public void todayStepsOverwriteAndEstimate() {
		long now = System.currentTimeMillis() / 1000;
		days.addPendingData(500, 10, now, now);
		// Overwrites the pending 500 steps; times are estimated at 0.8 s a walking step and 0.4 s
		// a running step, so 2000 and 1000 give 1600 and 400.
		days.changeTodaySteps("A", 3000, 0, 2000, 1000);
		days.savePendingData("A");

		DaySportsData today = days.getData(0, "A", 170, 70);
		assertEquals(3000, today.totalSteps);
		assertEquals(2000, today.walkSteps);
		assertEquals(1600, today.walkTime);
		assertEquals(400, today.runTime);
		assertEquals(2000, today.totalTime);
		// These expectations use 65 in place of the weight 70 passed to getData: 60 run and 63
		// walk calories, 123 in all.
		assertEquals(1000 * 65 * 90 / 97200, today.runCalories);
		assertEquals(2000 * 65 * 30 / 61200, today.walkCalories);
		assertEquals(today.walkCalories + today.runCalories, today.totalCalories);

		// later in the day the estimates grow with the steps
		days.changeTodaySteps("A", 6000, 0, 4000, 2000);
		today = days.getData(0, "A", 170, 70);
		// 4000 * 0.8 + 2000 * 0.4 = 3200 + 800.
		assertEquals(4000, today.totalTime);
		assertEquals(2000 * 65 * 90 / 97200 + 4000 * 65 * 30 / 61200, today.totalCalories);
	}

	@Test
	public void distancesFollowTheHeightAndDaysAreBounded() {
		days.changeTodaySteps("A", 3000, 100, 2000, 1000);
		DaySportsData today = days.getData(0, "A", 200, 70);
		// 2000 * 65 * 200 / 17000 is 1529 and 1000 * 86 * 200 / 17000 is 1011.
		assertEquals(2000 * 65 * 200 / 17000, today.walkDistance);
		assertEquals(1000 * 86 * 200 / 17000, today.runDistance);
		// A height of 50 is out of range and counts as 170.
		today = days.getData(0, "A", 50, 70);
		assertEquals(2000 * 65 * 170 / 17000 + 1000 * 86 * 170 / 17000, today.totalDistance);
		// Only 0 to 30 days back give data.
		assertNull(days.getData(-1, "A", 170, 70));
		assertNull(days.getData(31, "A", 170, 70));
	}

	@Test
	public void storedRecordWithoutFourteenFieldsIsSkipped() {
		// Records are ';'-separated lists of fourteen comma fields under the prefix plus the
		// address; the first record has thirteen, so only the 120 steps count.
		String good = "120,60,0,0,120,60,0,0,0,0,0,0," + todayAt(0) + ",0";
		app.getSharedPreferences("fastfox", Context.MODE_PRIVATE).edit()
				.putString("fastfox_d1_C", "999,60,0,0,999,60,0,0,0,0,0," + todayAt(0) + ",0;" + good).commit();
		assertEquals(120, days.getData(0, "C", 170, 70).totalSteps);
	}
}
