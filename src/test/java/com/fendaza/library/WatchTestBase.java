package com.fendaza.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** One set-up for the job tests: a new manager each test, the stand-in watch, and what the app hears. */
@RunWith(RobolectricTestRunner.class)
public abstract class WatchTestBase {
	static final String ADDRESS = "F4:06:A5:11:22:33";
	Application app;
	BluetoothAdapter adapter;
	StandInWatch watch;
	BluetoothLeManager manager;
	final List<String> events = new ArrayList<String>();

	final BluetoothConnectListener listener = new BluetoothConnectListener() {
		public void isConnected(boolean connected, int reason) {
			events.add("connected " + connected + " " + reason);
		}
		public void onScanResult(String address, String name) {
			events.add("scan " + address + " " + name);
		}
		public void onSyncFinished(int firmwareVersion, int battery) {
			events.add("sync " + firmwareVersion + " " + battery);
		}
		public void onSyncStepData(int steps, int stepType, long startTime, long endTime, int progress) {
			events.add("step " + steps + " " + stepType + " " + startTime + " " + endTime + " " + progress);
		}
		public void onOTAProgress(int percentComplete, int steps) {
			events.add("ota " + percentComplete + " " + steps);
		}
		public void onOTAError(int errorCode) {
			events.add("ota error " + errorCode);
		}
		public void onOTAComplete() {
			events.add("ota complete");
		}
	};

	@Before
	public void setUp() throws Exception {
		// Robolectric keeps static fields between tests: each test starts with no manager.
		Field instance = BluetoothLeManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		watch = new StandInWatch(adapter, ADDRESS, "D1");
	}

	BluetoothLeManager start() {
		return manager = BluetoothLeManager.getInstance(app, listener, true);
	}

	void connect() {
		start().connect(ADDRESS);
		idle();
		assertTrue(manager.isConnected());
	}

	/** Starts with the watch's address chosen, as the app does after login. */
	void startWithAddress() {
		start();
		app.sendBroadcast(new Intent("com.fendaza.watchassistant.CHANGE_DEVICE_INTENT").putExtra("mac", "f406a5112233"));
		idle();
	}

	/** A call that connects first: it scans, the watch advertises, and the session runs. */
	void viaScan(Runnable call) {
		call.run();
		idle();
		watch.advertise(adapter);
		idle();
	}

	void sync() {
		startWithAddress();
		manager.setSyncFlag(true);
		viaScan(() -> manager.connectWithReason(BluetoothLeManager.CONNECTREASON_SYNC, null));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	boolean sent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs a blocking call on a worker thread. The main looper, where the watch's answers arrive, is
	 * idled only while the call sleeps in its wait loop, after it has cleared its wait flag.
	 */
	static <T> T call(Callable<T> blocking) throws Exception {
		FutureTask<T> task = new FutureTask<T>(blocking);
		Thread worker = new Thread(task);
		worker.start();
		while (worker.isAlive()) {
			if (worker.getState() == Thread.State.TIMED_WAITING) {
				idle();
			}
			Thread.sleep(5);
		}
		return task.get();
	}

	/** 64x48: a dark 16x8 block at the top left and a dark line in row 9, columns 32 to 47. */
	static Bitmap picture(int width) {
		Bitmap b = Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < width; x++) {
				boolean dark = (x < 16 && y < 8) || (y == 9 && x >= 32 && x < 48);
				b.setPixel(x, y, dark ? Color.BLACK : Color.WHITE);
			}
		}
		return b;
	}

	/** The same picture packed: one byte per column of 8 rows, bit set for a dark pixel. */
	static byte[] packedPicture() {
		byte[] p = new byte[384];
		for (int x = 0; x < 16; x++) {
			p[x] = (byte) 0xff;
			p[64 + 32 + x] = 0x02;
		}
		return p;
	}
}
