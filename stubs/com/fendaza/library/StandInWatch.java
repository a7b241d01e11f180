/*
 * Stand-in for the fitness watch, which is a Bluetooth LE device that can't be had here. It is not
 * the watch's firmware: it was written for the tests from what BluetoothLeManager sends and parses,
 * and runs under Robolectric. It is a remote device with an address and a name, advertises to the
 * registered LE scan callbacks when told to, offers the watch's GATT service on connectGatt, gathers
 * the phone's writes into whole frames, keeps them, and answers from the state it holds. Its answers
 * are posted to the main looper, as a real watch answers a moment later.
 */
package com.fendaza.library;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInWatch {
	static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	static final UUID INDICATE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	static final UUID OLDER_WRITE = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
	static final UUID OLDER_INDICATE = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
	static final UUID CARD = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	static final int RECORDS_PER_FRAME = 2;
	static final int PIECE = 512;

	public final BluetoothDevice device;
	public String model = "D1W";
	public int version = 23;
	public int battery = 87;
	public long clock;
	public int timezone;
	/** start of the first step record; each record is {end time, steps, type} */
	public long readTime;
	public final List<int[]> stepRecords = new ArrayList<int[]>();
	public int todaySteps, todayWalk, todayRun, todayCalories;
	public int bindAnswer = 0;
	/** an older watch offers fec7 and fec8 in place of fff1 and fff2 */
	public boolean older;
	public boolean bound, indicating;
	public int alert;
	public String alertText;
	/** alarm slots {enabled, hour, minute}; an hour of 0xff is unset */
	public final byte[][] alarms = { { 0, -1, -1 }, { 0, -1, -1 }, { 0, -1, -1 } };
	public int ringing, ringHour, ringMinute;
	/** settings by item: 4 screen, 6 to 9 reminder switches (QQ, WeChat, SMS, calls), 10 seat reminder */
	public final int[] settings = new int[11];
	public byte[] nickname;
	public byte[] picture;
	public final Map<Integer, byte[]> sportRecords = new LinkedHashMap<Integer, byte[]>();
	public final Map<Integer, byte[]> sleepRecords = new LinkedHashMap<Integer, byte[]>();
	public boolean cardScreen, cardOpen, cardSelected;
	public int cardBalance = 2500;
	public byte[] image;
	public int imageCrc;
	public boolean imageMatchesCrc;
	/** every whole frame the phone sent, in order */
	public final List<byte[]> received = new ArrayList<byte[]>();

	private final Handler main = new Handler(Looper.getMainLooper());
	private final ByteArrayOutputStream writeBuf = new ByteArrayOutputStream();
	private final ByteArrayOutputStream cardBuf = new ByteArrayOutputStream();
	private BluetoothGatt gatt;
	private BluetoothGattCallback phone;
	private BluetoothGattCharacteristic indicate, card;
	private int nextRecord;

	public StandInWatch(BluetoothAdapter adapter, String address, String name) {
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onConnect);
	}

	public void advertise(BluetoothAdapter adapter) {
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			cb.onLeScan(device, -60, new byte[0]);
		}
	}

	/** 10002 type 20: the watch's clock and today's step count, little-endian. */
	public void reportClock() {
		byte[] p = new byte[10];
		p[1] = 20;
		le(p, 2, clock, 4);
		le(p, 6, todaySteps, 4);
		send(indicate, 10002, p);
	}

	private void onConnect(BluetoothGatt g) {
		gatt = g;
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(older ? OLDER_WRITE : WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		indicate = characteristic(service, older ? OLDER_INDICATE : INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE);
		card = characteristic(service, CARD,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		shadowOf(g).addDiscoverableService(service);
		phone = shadowOf(g).getGattCallback();
		shadowOf(g).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				indicating = false;
				phone.onConnectionStateChange(gatt, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				phone.onServicesDiscovered(gatt, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
				byte[] frame = gather(c == card ? cardBuf : writeBuf, c.getValue());
				if (frame != null) {
					onFrame(c == card, frame);
				}
				phone.onCharacteristicWrite(gatt, c, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
				boolean on = d.getValue()[0] != 0;
				if (d.getCharacteristic() == card) {
					if (on) {
						cardOpen = true;
						send(card, 100, new byte[0]);
					}
				} else if (on) {
					indicating = true;
					send(indicate, 10002, new byte[] { 0, 1, (byte) (version >> 8), (byte) version,
							(byte) model.charAt(0), (byte) model.charAt(1), (byte) model.charAt(2) });
					send(indicate, 10002, new byte[] { 0, 8,
							(byte) model.charAt(0), (byte) model.charAt(1), (byte) model.charAt(2) });
				}
			}
		});
		main.post(() -> shadowOf(g).notifyConnection(device.getAddress()));
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService s, UUID uuid, int props) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, props,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(c);
		return c;
	}

	private byte[] gather(ByteArrayOutputStream buf, byte[] piece) {
		buf.write(piece, 0, piece.length);
		byte[] all = buf.toByteArray();
		if (all.length < 8 || all.length < u(all, 2, 2)) {
			return null;
		}
		buf.reset();
		received.add(all);
		return all;
	}

	private void onFrame(boolean onCard, byte[] frame) {
		int cmdId = (int) u(frame, 4, 2);
		byte[] p = Arrays.copyOfRange(frame, 8, frame.length);
		if (onCard) {
			if (cmdId == 1) {
				send(card, 101, apdu(p));
			} else if (cmdId == 2) {
				cardOpen = false;
			}
		} else if (cmdId == 20002) {
			onAnswer(p);
		} else if (cmdId == 4005) {
			onCommand(p);
		}
	}

	/** The phone's 20002 answers in the session and the firmware upgrade. */
	private void onAnswer(byte[] p) {
		switch (p[1]) {
		case 3:
			clock = u(p, 2, 4);
			timezone = p[6];
			nextRecord = 0;
			sendRecords();
			break;
		case 13:
			sendRecords();
			break;
		case 4:
			image = new byte[(int) u(p, 2, 4)];
			imageCrc = (int) u(p, 6, 2);
			imageMatchesCrc = false;
			requestPiece(0);
			break;
		case 7: {
			int size = (int) u(p, 2, 4);
			int offset = (int) u(p, 6, 4);
			System.arraycopy(p, 10, image, offset, size);
			if (offset + size < image.length) {
				requestPiece(offset + size);
			} else {
				imageMatchesCrc = (CRC16.crc16_compute(image) & 0xffff) == imageCrc;
			}
			break;
		}
		default:
			break;
		}
	}

	private void sendRecords() {
		int n = stepRecords.size();
		if (nextRecord < n) {
			int count = Math.min(RECORDS_PER_FRAME, n - nextRecord);
			byte[] p = new byte[8 + 8 * count + 4];
			p[1] = 13;
			be(p, 2, count, 2);
			be(p, 4, nextRecord == 0 ? readTime : stepRecords.get(nextRecord - 1)[0], 4);
			for (int i = 0; i < count; i++) {
				int[] r = stepRecords.get(nextRecord + i);
				be(p, 8 + 8 * i, r[0], 4);
				be(p, 12 + 8 * i, r[1], 2);
				be(p, 14 + 8 * i, r[2], 2);
			}
			nextRecord += count;
			be(p, 8 + 8 * count, (nextRecord + RECORDS_PER_FRAME - 1) / RECORDS_PER_FRAME, 2);
			be(p, 10 + 8 * count, (n + RECORDS_PER_FRAME - 1) / RECORDS_PER_FRAME, 2);
			send(indicate, 10002, p);
			return;
		}
		byte[] b = new byte[13];
		b[1] = 2;
		b[2] = (byte) battery;
		b[12] = 1;
		send(indicate, 10002, b);
		byte[] t = new byte[14];
		t[1] = 101;
		le(t, 2, todaySteps, 2);
		le(t, 4, clock, 4);
		le(t, 8, todayWalk, 2);
		le(t, 10, todayRun, 2);
		le(t, 12, todayCalories, 2);
		send(indicate, 10002, t);
	}

	private void requestPiece(int offset) {
		byte[] p = new byte[18];
		p[1] = 6;
		be(p, 10, offset, 4);
		be(p, 14, Math.min(PIECE, image.length - offset), 4);
		send(indicate, 10002, p);
	}

	/** The phone's 4005 commands. */
	private void onCommand(byte[] p) {
		int day = p.length > 2 ? p[2] : 0;
		switch (p[1]) {
		case 24:
			bound = bindAnswer == 0;
			reply(24, bindAnswer);
			break;
		case 25:
			alert = p[2];
			alertText = new String(p, 3, p.length - 3);
			reply(25, p[2]);
			break;
		case 30:
			if (p[2] == 1) {
				ringing = p[3];
				ringHour = p.length > 4 ? p[4] : 0;
				ringMinute = p.length > 5 ? p[5] : 0;
			} else if (p[2] == 3) {
				alarms[p[4]] = new byte[] { p[5], p[6], p[7] };
			} else {
				settings[p[2]] = p[3];
			}
			reply(30, p[2], p[3]);
			break;
		case 34:
			if (p[2] == 3) {
				byte[] r = new byte[4 + 4 * alarms.length];
				r[1] = 34;
				r[2] = 3;
				r[3] = (byte) alarms.length;
				for (int i = 0; i < alarms.length; i++) {
					r[4 + 4 * i] = (byte) i;
					System.arraycopy(alarms[i], 0, r, 5 + 4 * i, 3);
				}
				send(indicate, 4005, r);
			} else if (p[2] == 11) {
				reply(34, 11, settings[7], settings[8], settings[9]);
			}
			break;
		case 35:
			nickname = Arrays.copyOfRange(p, 2, p.length);
			break;
		case 36:
			picture = p[2] == 1 ? new byte[384] : null;
			reply(36, p[2]);
			break;
		case 37:
			System.arraycopy(p, 6, picture, (int) u(p, 2, 4), 48);
			reply(37);
			break;
		case 52:
			reply(52, version);
			break;
		case 53:
			clock = u(p, 2, 4);
			timezone = p[6];
			break;
		case 54:
		case 57:
			send(indicate, 4005, concat(new byte[] { 0, p[1] },
					p[1] == 54 ? sportRecords.getOrDefault(day, new byte[240]) : sleepRecords.getOrDefault(day, new byte[24])));
			break;
		case 55:
		case 58: {
			Map<Integer, byte[]> records = p[1] == 55 ? sportRecords : sleepRecords;
			byte[] r = new byte[3 + records.size()];
			r[1] = p[1];
			r[2] = (byte) records.size();
			int i = 3;
			for (int d : records.keySet()) {
				r[i++] = (byte) d;
			}
			send(indicate, 4005, r);
			break;
		}
		case 56:
			sportRecords.remove(day);
			break;
		case 59:
			sleepRecords.remove(day);
			break;
		case 0x21:
			cardScreen = p[2] == 1;
			break;
		default:
			break;
		}
	}

	/** A transit card that keeps a balance: SELECT, then GET BALANCE; other commands are not supported. */
	private byte[] apdu(byte[] a) {
		if (a.length >= 4 && a[1] == (byte) 0xA4) {
			cardSelected = true;
			return new byte[] { (byte) 0x90, 0 };
		}
		if (a.length >= 4 && a[0] == (byte) 0x80 && a[1] == 0x5C) {
			if (!cardSelected) {
				return new byte[] { 0x69, (byte) 0x85 };
			}
			byte[] r = new byte[6];
			be(r, 0, cardBalance, 4);
			r[4] = (byte) 0x90;
			return r;
		}
		return new byte[] { 0x6D, 0 };
	}

	private void reply(int... values) {
		byte[] p = new byte[values.length + 1];
		for (int i = 0; i < values.length; i++) {
			p[i + 1] = (byte) values[i];
		}
		send(indicate, 4005, p);
	}

	/** Sends one frame as changes of the characteristic, in pieces of at most 20 bytes. */
	private void send(BluetoothGattCharacteristic c, int cmdId, byte[] payload) {
		byte[] frame = Utils.mergeFromFac(payload, cmdId, 0);
		main.post(() -> {
			for (int i = 0; i < frame.length; i += 20) {
				c.setValue(Arrays.copyOfRange(frame, i, Math.min(i + 20, frame.length)));
				phone.onCharacteristicChanged(gatt, c);
			}
		});
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static long u(byte[] b, int off, int n) {
		long v = 0;
		for (int i = 0; i < n; i++) {
			v = (v << 8) | (b[off + i] & 0xff);
		}
		return v;
	}

	private static void be(byte[] b, int off, long v, int n) {
		for (int i = 0; i < n; i++) {
			b[off + i] = (byte) (v >> (8 * (n - 1 - i)));
		}
	}

	private static void le(byte[] b, int off, long v, int n) {
		for (int i = 0; i < n; i++) {
			b[off + i] = (byte) (v >> (8 * i));
		}
	}
}
