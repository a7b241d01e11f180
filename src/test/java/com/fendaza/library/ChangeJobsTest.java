/*
 * Drives the manager's calls that change the watch, then checks both what the watch model stored
 * and what the app heard: alarms, push alerts, reminder switches, screen and seat settings,
 * nickname, watch-face picture, transit-card APDUs and a firmware upgrade. Calls that return the
 * watch's answer go through call, while others are followed by idle, which runs the main looper
 * where the watch's answers are posted.
 */
package com.fendaza.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs that change the watch, with the blocking calls on a worker thread. */
public class ChangeJobsTest extends WatchTestBase {

	@Test
	public void alarmsAreSetReadAndRung() throws Exception {
		connect();
		// Arguments are slot, enabled, hour, minute; readAlarm is expected to give the slot count
		// 3 and then four bytes per slot: index, enabled, hour, minute.
		manager.setAlarm(0, 1, 6, 45);
		manager.setAlarm(2, 0, 21, 10);
		// slot 1 is unset on the watch (hour 0xff) and reads as zeros
		assertArrayEquals(new byte[] { 3, 0, 1, 6, 45, 1, 0, 0, 0, 2, 0, 21, 10 }, call(manager::readAlarm));
		// Returns true at once; only after idle should the watch show slot 2 ringing at 7:30 and
		// the app have the confirm broadcast.
		assertTrue(manager.connectforAlarm(2, 7, 30));
		idle();
		assertEquals(Arrays.asList(2, 7, 30), Arrays.asList(watch.ringing, watch.ringHour, watch.ringMinute));
		assertTrue(sent("com.fendaza.watchassistant.ALARM_REMIND_CONFIRM"));
		// Checked with no idle, so the watch must have the stop command by the time this call
		// returns.
		manager.sendCloseAlarmRemind();
		assertEquals(0, watch.ringing);
	}

	@Test
	public void pushAlertsAreShown() throws Exception {
		connect();
		// The order of this list fixes the alert type the watch must show, 1 to 5 in turn, so
		// reordering it breaks the test.
		List<Callable<Boolean>> alerts = Arrays.asList(manager::setWeiRemind, manager::setphoneremind,
				manager::setSMSRemind, manager::closephoneremind, manager::setQQRemind);
		for (int i = 0; i < alerts.size(); i++) {
			assertTrue(call(alerts.get(i)));
			assertEquals(i + 1, watch.alert);
		}
		// After the telephone-ring reason with a number, the next call alert must carry that
		// number as its text.
		manager.connectWithReason(BluetoothLeManager.CONNECTREASON_TELEPHONE_RING, "13800138000");
		assertTrue(call(manager::setphoneremind));
		assertEquals("13800138000", watch.alertText);
	}

	@Test
	public void reminderSwitchesAreConfirmedAndReadBack() throws Exception {
		connect();
		// The four switches land in watch items 6 to 9 as on, on, off, on; getRemindConfig gives
		// items 7, 8 and 9, hence { 1, 0, 1 }.
		assertTrue(call(() -> manager.open_qq_remind(true)));
		assertTrue(call(() -> manager.open_wei_remind(true)));
		assertTrue(call(() -> manager.open_sms_remind(false)));
		assertTrue(call(() -> manager.open_incoming_remind(true)));
		assertEquals(1, watch.settings[6]);
		assertArrayEquals(new byte[] { 1, 0, 1 }, call(manager::getRemindConfig));
	}

	@Test
	public void screenAndSeatReminderFollow() {
		connect();
		// On and then off, so both the open and the close broadcasts of each setting must have
		// been sent by the end.
		for (boolean on : new boolean[] { true, false }) {
			manager.connectforOpenScreen(on);
			manager.connectforOpenSeatRemind(on);
			idle();
			assertEquals(on ? 1 : 0, watch.settings[4]);
			assertEquals(on ? 1 : 0, watch.settings[10]);
		}
		assertTrue(sent("com.fendaza.watchassistant.OPEN_SCREEN_INTENT"));
		assertTrue(sent("com.fendaza.watchassistant.CLOSE_SCREEN_INTENT"));
		assertTrue(sent("com.fendaza.watchassistant.OPEN_SEAT_REMIND_SUCESS"));
		assertTrue(sent("com.fendaza.watchassistant.CLOSE_SEAT_REMIND_SUCESS"));
	}

	@Test
	public void olderWatchGetsNoSettingAndTheCallGoesOn() {
		// An older watch offers fec7 and fec8; the call must still return true even though item 4
		// is never set.
		watch.older = true;
		connect();
		assertTrue(manager.sendScreenSetConfig((byte) 1));
		assertEquals(0, watch.settings[4]);
	}

	@Test
	public void nicknameIsGiven() {
		connect();
		manager.sendnickname("Ada".getBytes());
		assertArrayEquals("Ada".getBytes(), watch.nickname);
	}

	@Test
	public void watchFacePictureIsSetAndCleared() throws Exception {
		connect();
		assertTrue(call(() -> manager.setSnapshot(png(64))));
		// 384 bytes is 64 columns times 6 bands of 8 rows; a 32-wide picture is refused and leaves
		// it unchanged.
		assertArrayEquals(packedPicture(), watch.picture);
		assertFalse(call(() -> manager.setSnapshot(png(32))));
		assertTrue(call(manager::clearSnapshot));
		assertNull(watch.picture);
	}

	/**
	 * Compresses the test picture to PNG and writes it to a temporary file, because setSnapshot is
	 * handed a path.
	 */
	static String png(int width) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture(width).compress(Bitmap.CompressFormat.PNG, 100, out);
		return file(out.toByteArray());
	}

	@Test
	public void transitCardAnswersApdus() throws Exception {
		startWithAddress();
		// Connecting for the traffic reason goes through a scan and must broadcast card_connect
		// and turn the watch's card screen on.
		viaScan(() -> manager.connectWithReason(BluetoothLeManager.CONNECTREASON_TRAFFIC, null));
		assertTrue(sent("card_connect"));
		assertTrue(watch.cardScreen);
		assertTrue(call(manager::open_card));
		// Before SELECT the balance query gets 69 85; after it, 2500 comes back as 00 00 09 C4
		// followed by 90 00.
		byte[] balance = { (byte) 0x80, 0x5C, 0, 2, 4 };
		assertArrayEquals(new byte[] { 0x69, (byte) 0x85 }, call(() -> manager.sendApdu(balance)));
		byte[] select = { 0, (byte) 0xA4, 4, 0, 14, '1', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1' };
		assertArrayEquals(new byte[] { (byte) 0x90, 0 }, call(() -> manager.sendApdu(select)));
		assertArrayEquals(new byte[] { 0, 0, 9, (byte) 0xC4, (byte) 0x90, 0 }, call(() -> manager.sendApdu(balance)));
		// Returns at once, and the watch's card channel must already be closed.
		assertTrue(manager.close_card());
		assertFalse(watch.cardOpen);
		manager.exittrafficui();
		idle();
		assertFalse(watch.cardScreen);
	}

	@Test
	public void firmwareUpgradeSendsTheImage() throws Exception {
		connect();
		// Adding i / 256 shifts each 256-byte block, so a piece written at the wrong offset would
		// not match.
		byte[] image = new byte[3000];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 31 + i / 256);
		}
		assertTrue(manager.beginOTAUpgrade(file(image)));
		idle();
		assertArrayEquals(image, watch.image);
		assertTrue(watch.imageMatchesCrc);
		// The watch asks for 512-byte pieces: 3000 is five pieces of 512 plus one of 440, so
		// progress is reported at 512 to 2560 and the last piece gives complete.
		assertEquals(Arrays.asList("connected true 0", "ota 512 3000", "ota 1024 3000", "ota 1536 3000",
				"ota 2048 3000", "ota 2560 3000", "ota complete"), events);
		assertFalse(sent("com.fendaza.watchassistant.SEND_DEVICES_ROM_OK"));
		// The ROM-OK broadcast comes only after two seconds of main-looper time, and by then the
		// link is dropped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(sent("com.fendaza.watchassistant.SEND_DEVICES_ROM_OK"));
		assertFalse(manager.isConnected());
		assertFalse(manager.beginOTAUpgrade(file(image)));
		assertEquals("ota error 0", events.get(events.size() - 1));
		connect();
		assertFalse(manager.beginOTAUpgrade(file(new byte[91 * 1024])));
	}

	static String file(byte[] content) throws Exception {
		File f = File.createTempFile("rom", ".bin");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content);
		}
		return f.getPath();
	}
}
