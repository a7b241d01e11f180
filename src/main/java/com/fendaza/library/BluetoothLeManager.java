/*
 * Keeps one Bluetooth LE link from the phone to a watch. It scans for a stored address, connects
 * over GATT, picks the write, notify and card characteristics by UUID, and exchanges framed
 * commands over them. Outgoing frames go through writeRXCharacteristic or the card-side
 * equivalent, which write 20 bytes and let onCharacteristicWrite send the rest. Incoming
 * notifications are rebroadcast as intents to mLocalReceiver, which reassembles frames that start
 * with an 8-byte header, dispatches on cmdId and sub-command, replies, fills result fields and
 * clears wait flags. GATT callbacks post to the handler so the connection steps run in order on
 * its looper, and connect_reason, set before connecting, decides what is sent once the watch's
 * sub-command 8 frame arrives. The blocking getters send a request and then poll a flag once a
 * second while holding the class lock, so they must run on a thread other than the one that
 * delivers broadcasts.
 */
package com.fendaza.library;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

@SuppressLint("SdCardPath")
public class BluetoothLeManager {
	private final static String TAG = BluetoothLeManager.class.getSimpleName();
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Address of the target device. It is set by connect and by the login and change-device
	 * intents, and it is matched against scan results and the system's connected devices; null or
	 * empty makes isBinded return false.
	 */
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;

	/**
	 * Holds one of the STATE_* values below. connect sets it to CONNECTING,
	 * onConnectionStateChange sets it to CONNECTED, and a drop or disconnect() resets it to
	 * DISCONNECTED; most command methods refuse to run unless it is CONNECTED.
	 */
	private int mConnectionState = STATE_DISCONNECTED;
	
	private boolean mJustScan = false;
	/**
	 * False while a multi-step exchange with the watch is running. It goes false when a sync
	 * starts and true when the battery or today-steps frame ends it, or when the card screen is
	 * left; the connectfor* methods and the account intents check it before they send or
	 * disconnect.
	 */
	private boolean mCommandFinished = true;
	
	/**
	 * Three-character model code taken from the sub-command 8 frame; it is cleared on disconnect
	 * and returned by getModel.
	 */
	private String cacheModel = "";
	
	private boolean mSyncing = false;
	
	/**
	 * Battery and firmware values reported during a sync by sub-commands 2 and 1; onSyncFinished
	 * receives both.
	 */
	private int mBattery = 0;
	private int mFirmver = 0;


	/**
	 * 设置可以进行连接的类型
	 */
	public static final int CONNECTREASON_UNKOWN = 99;
	public static final int CONNECTREASON_SYNC = 100;
	public static final int CONNECTREASON_TELEPHONE_RING = 101;
	public static final int CONNECTREASON_TELEPHONE_CLOSE = 108;
	public static final int CONNECTREASON_SMS = 102;
	public static final int CONNECTREASON_BIND = 103;
	public static final int CONNECTREASON_TRAFFIC = 104;
	public static final int CONNECTREASON_WEIXIN = 105;
	public static final int CONNECTREASON_ALARM = 106;
	public static final int CLOSE_ALARM = 107;
	public static final int CONNECTREASON_READ_ALARM = 109;
	public static final int CONNECTREASON_ALARM_SET_CONFIG = 110;
	public static final int CONNECTREASON_OPEN_SCREEN_SET_CONFIG = 111;
	public static final int CONNECTREASON_QQ = 112;
	
	public static final int CONNECTREASON_SET_PIC =113;
	public static final int CONNECTREASON_CLEAR_PIC =114;

	public static final int CONNECTREASON_OPEN_SEAT_REMIND = 115;


	/**
	 * Chooses what the receiver sends when the watch's sub-command 8 frame arrives after a
	 * connect. connectWithReason, setSyncFlag and the connectfor* methods set it.
	 */
	private int connect_reason = CONNECTREASON_UNKOWN;

	// 在客户端实现一个各种连接状态的常量表示
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	
	/**
	 * Message codes for the handler below. The handler also accepts the value 10000, which has no
	 * constant here.
	 */
	private static final int BLUETOOTHLESEVICE_DISCONNECT = 10001;
	private static final int UPDATE_ROM = 10002;
	private static final int STOP_LE_SCAN = 10003;
	private static final int CONNECT_DEVICE = 10004;
	private static final int BLUETOOTHLESEVICE_CLOSE = 10005;
	private static final int BLUETOOTHLESEVICE_START_SCAN = 10006;
	private static final int BLUETOOTHLESEVICE_DISCOVER_SERVICE = 10007;
	private static final int BLUETOOTHLESEVICE_SERVICE_DISCOVERED = 10008;
	private static final int BLUETOOTHLESEVICE_DISCONNECT_DELAY = 10009;
	
	private static final int BLUETOOTHLESEVICE_RESET_TRAFFICCARD = 10010;
	private static final int BLUETOOTHLESEVICE_CLOSE_TRAFFICCARD = 10011;
	private static final int BLUETOOTHLESEVICE_TEST_TRAFFICCARD = 10012;
	private static final int BLUETOOTHLESEVICE_NOTIFY_DEVICE = 10013;

	private boolean isnewdevice = false;
	
	public int getConnecttionState(){
		return mConnectionState;
	}
	public boolean isConnected() {
		if (mConnectionState== STATE_CONNECTED){
			return true;
		}
		return false;
	}

	/**
	 * Single instance created by the first getInstance call that is given a context; later calls
	 * ignore their arguments.
	 */
	private static BluetoothLeManager sInstance;

	/**
	 * Stores per-day step records gathered during a sync and serves them back through
	 * getDaySportsData.
	 */
	DaySportsDataManager mDaySportsDataManager;

	private BluetoothConnectListener mConnectListener;
	/**
	 * Sets the debug log flag on every call. The listener is installed only when the instance is
	 * first created, so a later call with another listener does not replace it; use
	 * setmConnectListener for that.
	 */
	public static BluetoothLeManager getInstance(Context context,BluetoothConnectListener listener,boolean isDebug) {
		FFLog.DEBUG = isDebug;
		if (sInstance == null) {
			sInstance = new BluetoothLeManager(context);
			sInstance.setmConnectListener(listener);
			sInstance.mDaySportsDataManager = new DaySportsDataManager(context);
		}
		return sInstance;
	}
	/**
	 * Same as the overload above but without a listener, so no callbacks are delivered until
	 * setmConnectListener is called.
	 */
	public static BluetoothLeManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new BluetoothLeManager(context);
			sInstance.mDaySportsDataManager = new DaySportsDataManager(context);
		}
		return sInstance;
	}
	/**
	 * Returns null until one of the context-taking overloads has run.
	 */
	public static BluetoothLeManager getInstance() {
		return sInstance;
	}
	private Context mContext;

	/**
	 * init() fetches the adapter and registers mLocalReceiver on the application context, so the
	 * receiver lives as long as the application context and not the context passed in.
	 */
	private BluetoothLeManager(Context context){
		mContext = context;
		init();
	}
	public boolean isBinded(){
		if(mBluetoothDeviceAddress!=null&&!mBluetoothDeviceAddress.isEmpty()){
			return true;
		}
		return false;
	}
	
	private boolean incomingFlag = false;
	private boolean smscomingFlag = false;
	private boolean hookcomingFlag = false;
	/**
	 * True between a successful beginOTAUpgrade and the last firmware chunk. While it is set, a
	 * disconnect or a connect attempt with Bluetooth off reports onOTAError(0) and clears it.
	 */
	private boolean updaterom = false;
	
	private String incoming_number = null;
	
	private int ledcorlor = 1;
	
	private int cycle_max = 3;

	/**
	 * Argument passed with connectWithReason: a Bitmap for SET_PIC or a String number for
	 * setphoneremind. The connectfor* methods clear it.
	 */
	private Object mExtra;
	/**
	 * Epoch milliseconds. It is reset to now on each sub-command 8 frame and then lowered to the
	 * earliest read_time*1000 seen in step frames.
	 */
	private long cacheTime = new Date().getTime();
	/**
	 * Set by displayGattServices when the fff2 characteristic is present. Most command builders
	 * only frame their payload when it is true.
	 */
	private boolean usenewchar = false;
	
	/**
	 * The descriptor write is done on the handler's looper. Completion shows later as a cmdId 100
	 * card frame that sets trafficreseted.
	 */
	public void resetTrafficCard(){
		FFLog.d(TAG,"send BLUETOOTHLESEVICE_RESET_TRAFFICCARD");
		handler.sendEmptyMessage(BLUETOOTHLESEVICE_RESET_TRAFFICCARD);
		
	}
	
	/**
	 * Outgoing buffer for the card characteristic; gvalue plays the same role for the main write
	 * characteristic. A frame longer than CACHE_SIZE makes the copy throw.
	 */
	byte[] gtrafficvalue = new byte[CACHE_SIZE];
	/**
	 * cacheTrafficCount is the frame length and sendTrafficIndex is how many bytes have been
	 * handed to the stack; onCharacteristicWrite moves the index up to the count.
	 */
	int cacheTrafficCount = 0;
	int sendTrafficIndex = 0;
	
    /**
     * Copies the frame, writes its first 20 bytes or fewer, and leaves the rest to
     * onCharacteristicWrite. Example: a 50-byte frame goes out as 20 here, then 20 and 10 in two
     * callbacks, and the third callback resets both counters. A new call before the previous frame
     * finishes overwrites the buffer and the index.
     */
    public void sendTrafficData(byte[] value){
    	cacheTrafficCount = value.length;
		sendTrafficIndex = 0;
		for (int i=0;i<value.length;i++){
			gtrafficvalue[i]=value[i];
		}
		
		if(cacheTrafficCount>MAX_BLE_LEN){
			sendTrafficIndex = MAX_BLE_LEN;
		}else{
			sendTrafficIndex = cacheTrafficCount;
		}
		
		byte[]added = new byte[sendTrafficIndex];
		for(int i=0;i<added.length;i++){
			added[i] = gtrafficvalue[i];
		}
		FFLog.d("fudan", "DATA: len "+added.length);
		// Requires service discovery to have found the fff6 characteristic, because the field is
		// only set there.
		mTrafficCharacteristic.setValue(added);
		if (mBluetoothGatt != null) {
			mBluetoothGatt.writeCharacteristic(mTrafficCharacteristic);
		}
    	
    }

	private void setIncomingFlag(boolean flag) {
		incomingFlag = flag;
	}
	private void setSmsFlag(boolean flag) {
		smscomingFlag = flag;
	}
	public boolean isUpdateRom() {
		return updaterom;
	}
	// 实现了各种连接状态改变时的回调函数
	//
	protected final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Runs on a Bluetooth binder thread. It does little work itself: it posts handler messages
		// or broadcasts, so GATT calls and parsing happen elsewhere.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {

			FFLog.d(TAG, "newState:" + newState);
			// Service discovery is started from the handler, not here, so it runs in message order
			// with the other connection steps.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				
				/**通知连接成功*/
				mConnectionState = STATE_CONNECTED;
				handler.sendEmptyMessage(BLUETOOTHLESEVICE_DISCOVER_SERVICE);

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				
				/**通知连接中断*/
				mRecvCount = 0;
				cacheModel = "";
			
				// The GATT object is closed on the handler thread; connect also closes any old one
				// before opening a new one.
				handler.sendEmptyMessage(BLUETOOTHLESEVICE_CLOSE);
				if(mConnectListener!=null){
					// The reason code tells the listener whether the link failed while connecting
					// (1) or dropped after connecting (3). The state is read here before it is
					// reset below.
					if(mConnectionState == STATE_CONNECTING){
						mConnectListener.isConnected(false, 1);
					}else if(mConnectionState == STATE_CONNECTED){
						mConnectListener.isConnected(false, 3);
					}
					// An interrupted firmware transfer is reported as one OTA error, and then the
					// flag is cleared.
					if(updaterom){
						updaterom = false;
						if(mConnectListener!=null){
							mConnectListener.onOTAError(0);
						}
					}
				}
				mConnectionState = STATE_DISCONNECTED;

				
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// status is only logged. The handler reads the service list whether or not discovery
			// succeeded.
			FFLog.w(TAG, "onServicesDiscovered received: " + status);
			handler.sendEmptyMessage(BLUETOOTHLESEVICE_SERVICE_DISCOVERED);

		}
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			FFLog.w(TAG, "onCharacteristicRead received: ");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Read results are broadcast as a text-plus-hex string, unlike notifications,
				// which carry raw bytes.
				broadcastUpdate("com.fendaza.library.ACTION_DATA_AVAILABLE", characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			FFLog.w(TAG, "onCharacteristicChanged received: " + characteristic);
			// Identity comparison works because the stack passes back the characteristic object
			// found during discovery. Card data and sync data use different actions, and
			// mLocalReceiver keeps a separate reassembly buffer for each.
			if (characteristic == mTrafficCharacteristic){
				FFLog.d(TAG, "traffic data");
				broadcastUpdateIndicate("com.fendaza.library.TRAFFIC_INDI_ACTION_DATA_AVAILABLE",characteristic);
			}else{
				FFLog.d(TAG, "sync data");
				broadcastUpdateIndicate("com.fendaza.library.LE_INDI_ACTION_DATA_AVAILABLE", characteristic);
			}

		}
		boolean init = false;
		// Runs after each write completes. It sends the next chunk of whichever buffer belongs to
		// the written characteristic, so chunk n+1 of a frame is written only after chunk n is
		// acknowledged.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			init = true;

			// Send the rest of a cached buffer in chunks of at most 20 bytes
			if(mTrafficCharacteristic == characteristic){
				FFLog.d(TAG,"meet traffic write");
				if(sendTrafficIndex < cacheTrafficCount ){			
					// Example: for a 45-byte frame with sendTrafficIndex 20, 25 bytes remain,
					// which is more than 20, so bytes 20..39 are written. The next callback finds
					// 5 left and writes 40..44, and the callback after that finds index equal to
					// count and resets.
					if((cacheTrafficCount-sendTrafficIndex)>MAX_BLE_LEN){
						byte[]added = new byte[MAX_BLE_LEN];
						for(int i=0;i<added.length;i++){
							added[i] = gtrafficvalue[sendTrafficIndex+i];
						}
						sendTrafficIndex+=MAX_BLE_LEN;
		
						characteristic.setValue(added);
						FFLog.d("fudan", "again: len "+added.length);
						mBluetoothGatt.writeCharacteristic(characteristic);
						return;
					}else{
						byte[]added = new byte[cacheTrafficCount-sendTrafficIndex];
						for(int i=0;i<added.length;i++){
							added[i] = gtrafficvalue[sendTrafficIndex+i];
						}
						sendTrafficIndex+=(cacheTrafficCount-sendTrafficIndex);
						characteristic.setValue(added);
						FFLog.d("fudan", "again: len "+added.length);

						mBluetoothGatt.writeCharacteristic(characteristic);
						return;

						
					}
				}else{
					// Reaching this branch means the whole frame has been sent; zeroing both
					// counters marks the buffer free.
					cacheTrafficCount = 0;
					sendTrafficIndex = 0;
				}
				return;
			}else{
				// Writes to any other characteristic continue the gvalue buffer filled by
				// writeRXCharacteristic, with the same 20-byte steps.
				if(sendIndex < cacheCount ){			
					if((cacheCount-sendIndex)>MAX_BLE_LEN){
						byte[]added = new byte[MAX_BLE_LEN];
						for(int i=0;i<added.length;i++){
							added[i] = gvalue[sendIndex+i];
						}
						sendIndex+=MAX_BLE_LEN;

						characteristic.setValue(added);
						mBluetoothGatt.writeCharacteristic(characteristic);
						return;
					}else{
						byte[]added = new byte[cacheCount-sendIndex];
						for(int i=0;i<added.length;i++){
							added[i] = gvalue[sendIndex+i];
						}
						sendIndex+=(cacheCount-sendIndex);
						characteristic.setValue(added);
						mBluetoothGatt.writeCharacteristic(characteristic);
						return;
		
						
					}
				}else{
					cacheCount = 0;
					sendIndex = 0;
				}

			}
		}
	};

	/**
	 * Largest chunk per GATT write, which matches the 20-byte attribute payload of the default
	 * 23-byte ATT MTU.
	 */
	private static final int MAX_BLE_LEN = 20;

	/**
	 * Chosen by displayGattServices: the notify characteristic receives sync frames, the write
	 * characteristic takes command frames, and the traffic characteristic carries card frames in
	 * both directions.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic;

	private BluetoothGattCharacteristic mWriteCharacteristic;
	private BluetoothGattCharacteristic mTrafficCharacteristic;

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		mContext.sendBroadcast(intent);
	}
	private void broadcastUpdateIndicate(final String action) {
		final Intent intent = new Intent(action);
		mContext.sendBroadcast(intent);

	}
	/**
	 * Raw value bytes go into the extra unchanged. An empty value sends the intent with no extra,
	 * which the receiver reads as null and ignores.
	 */
	@SuppressLint("NewApi")
	private void broadcastUpdateIndicate(final String action,
			final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);

		final byte[] data = characteristic.getValue();
		if (data != null && data.length > 0) {
			intent.putExtra("com.fendaza.library.EXTRA_DATA", data);
		}

		mContext.sendBroadcast(intent);

	}

	/**
	 * Packs the value as its bytes decoded with the platform charset, a newline, and
	 * space-separated two-digit hex; for example {0x41,0x42} becomes "AB", newline, "41 42 ".
	 */
	@SuppressLint("NewApi")
	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);

		final byte[] data = characteristic.getValue();
		if (data != null && data.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder(data.length);
			for (byte byteChar : data)
				stringBuilder.append(String.format("%02X ", byteChar));
			intent.putExtra("com.fendaza.library.EXTRA_DATA", new String(data)+"\n"+stringBuilder.toString());

			
		}

		mContext.sendBroadcast(intent);

	}

	/**
	 * Returns false only when the Bluetooth system service or adapter is missing. It runs once,
	 * from init in the constructor, and unbonds matching devices each time it runs.
	 */
	@SuppressLint("NewApi")
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through
		// BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				FFLog.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			FFLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}


		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (pairedDevices != null && pairedDevices.size() > 0) {
			// Drop the system bond of paired devices with this address prefix.
			for (BluetoothDevice device : pairedDevices) {
				String deviceHardwareAddress = device.getAddress(); // MAC
																	// address
				if(deviceHardwareAddress.startsWith("F4:06:A5")){
					// removeBond is reached through reflection, and any exception from it is
					// ignored so that one device cannot stop initialization.
					try {
						removeBond(device);
					} catch (Exception e) {
					}	
				}

			}
		}
		
		return true;
	}

	
	/**
	 * Calls the hidden BluetoothDevice.removeBond by reflection and returns its result. A missing
	 * method, a failed call or a null result surfaces to the caller as an exception.
	 */
	public boolean removeBond(BluetoothDevice btDevice) throws Exception {
		
		Class btClass = Class.forName("android.bluetooth.BluetoothDevice");
		Method removeBondMethod = btClass.getMethod("removeBond");
		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);	
		return returnValue.booleanValue();
	}
	
	
	/**
	 * Used only by scan and stopScan. It reports every advertisement to the listener and never
	 * connects, unlike mLeCallback, which connects when it sees the bound address.
	 */
	BluetoothAdapter.LeScanCallback scanOnlyCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			 if(mConnectListener!=null){
				 mConnectListener.onScanResult(device.getAddress(), device.getName());
			 }
		}
	};

	/**
	 * 
	 * @Description:停止扫描
	 */
	@SuppressLint("NewApi")
	public boolean stopScan() {
		// Both scan methods lock the class object, the same lock the blocking getters hold while
		// they poll, so they can stall until such a getter times out.
		synchronized (BluetoothLeManager.class) {
			if (mBluetoothManager == null || mBluetoothAdapter == null) {
				FFLog.w(TAG, "mBluetoothManager is null!");
				return false;
			}
			if (!mBluetoothAdapter.isEnabled()) {
				FFLog.w(TAG, "BluetoothAdapter not  enabled");
				return false;
			}
			// The stop only matches a scan that was started with this same callback object.
			mBluetoothAdapter.stopLeScan(scanOnlyCallback);
			return true;
		}
	}
	
	/**
	 * 
	 * @Description:开始扫描
	 */
	@SuppressLint("NewApi")
	public boolean scan() {
		synchronized (BluetoothLeManager.class) {
			if (mBluetoothManager == null || mBluetoothAdapter == null) {
				FFLog.w(TAG, "mBluetoothManager is null!");
				return false;
			}
			if (!mBluetoothAdapter.isEnabled()) {
				FFLog.w(TAG, "BluetoothAdapter not  enabled");
				return false;
			}
			mBluetoothAdapter.startLeScan(scanOnlyCallback);
			return true;
		}
	}
	
	/**
	 * Only sets connect_reason; nothing is sent until the next sub-command 8 frame arrives or
	 * connectWithReason runs.
	 */
	@SuppressLint("NewApi")
	public boolean setSyncFlag(boolean sync) {
		synchronized (BluetoothLeManager.class) {
			if(sync){
				connect_reason = CONNECTREASON_SYNC;
			}else{
				connect_reason = CONNECTREASON_UNKOWN;
			}
			return true;
		}
	}

	/**
	 * 通过指定的地址连接一个设备.
	 * 
	 * @param address
	 *            蓝牙设备的物理地址.
	 * @return Return true 连接成功，失败返回false.
	 */
	@SuppressLint("NewApi")
	public boolean connect(final String address) {
		// Returns true once a connectGatt attempt has been made; the outcome arrives later in
		// onConnectionStateChange. It returns false when the adapter is missing or off, the
		// address is empty, the device is unknown, or a GATT object for the same address already
		// exists.
		synchronized (BluetoothLeManager.class) {
			// Pending step records from an earlier sync are discarded before any check, even when
			// the call then returns false.
			mDaySportsDataManager.clearPendingData();
			if (mBluetoothAdapter == null || address == null || address.isEmpty()) {
				FFLog.w(TAG,
						"BluetoothAdapter not initialized or unspecified address.");
				return false;
			}
	
			if (!mBluetoothAdapter.isEnabled()) {
				FFLog.w(TAG, "BluetoothAdapter not  enabled");
				if(mConnectListener!=null){
					mConnectListener.isConnected(false, 4);
				}
				if(updaterom){
					updaterom = false;
					if(mConnectListener!=null){
						mConnectListener.onOTAError(0);
					}
				}
				return false;
			}
	
	
			FFLog.w(TAG, "mBluetoothDeviceAddress:"+mBluetoothDeviceAddress + "  address:"+address + "  mBluetoothGatt:"+mBluetoothGatt);
	
			// Addresses that differ only in letter case count as the same device. An existing GATT
			// for that address is kept, and nothing new is started.
			if (mBluetoothDeviceAddress != null
					&& address.equalsIgnoreCase(mBluetoothDeviceAddress)
					&& mBluetoothGatt != null) {
				FFLog.d(TAG, " already connected, just return");
				return false;
			}
	
	
			final BluetoothDevice device = mBluetoothAdapter
					.getRemoteDevice(address);
			if (device == null) {
				FFLog.w(TAG, "Device not found.  Unable to connect.");
				return false;
			}
	
			FFLog.d(TAG, "begin connect");
			// Any previous GATT object is closed first so callbacks come from one connection only.
			// autoConnect false asks for a direct attempt instead of waiting in the background.
			close();
			mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
			FFLog.d(TAG, "Trying to create a new connection. mBluetoothGatt " + mBluetoothGatt);
	
			if (mBluetoothGatt != null) {
				mConnectionState = STATE_CONNECTING;
			}else{
				mConnectionState = STATE_DISCONNECTED;
			}
			// The address is stored even when connectGatt returned null, so later scans and
			// retries target it.
			mBluetoothDeviceAddress = address;
	
	
			return true;
		}
	}
	
	/**
	 * Returns true in every path. Without a GATT object it only marks the state disconnected;
	 * otherwise it waits out a pending connect (off the main thread), stops any connect-scan, asks
	 * the stack to disconnect and reports code 6 to the listener. The GATT object is not closed
	 * here; the close is posted when the link actually drops.
	 */
	public boolean disconnect() {
		synchronized (BluetoothLeManager.class) {
			if (mBluetoothAdapter == null || mBluetoothGatt == null) {
				FFLog.w(TAG,
						"BluetoothAdapter not initialized, force to disconnect, mBluetoothGatt " + mBluetoothGatt);
				mConnectionState = STATE_DISCONNECTED;
				return true;
			}
			FFLog.w(TAG, "mConnectionState is " + mConnectionState);
			// On the main thread a pending attempt is not waited for: mBluetoothGatt.disconnect() cancels it.
			while (mConnectionState == STATE_CONNECTING && Looper.myLooper() != Looper.getMainLooper()) {
				try {
					// Polls every 500 ms until the connection callback moves the state out of
					// CONNECTING.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
	
			// Stops the connect-scan so mLeCallback does not start a new connection right after
			// this disconnect.
			if(mScaning) {
				mBluetoothAdapter.stopLeScan(mLeCallback);
				mScaning = false;
			}
			FFLog.w(TAG, "call mBluetoothGatt.disconnect()");
			mBluetoothGatt.disconnect();
			mConnectionState = STATE_DISCONNECTED;
			if(mConnectListener!=null){
				mConnectListener.isConnected(false,6);
			}
			return true;
		}
	}
	
	public DaySportsData getDaySportsData(int day, String sn, int height, int weight) {
		return mDaySportsDataManager.getData(day, sn, height, weight);
	}

	/**
	 * Releases the GATT client. Setting the field to null is how connect and connectWithReason
	 * know that no link object exists.
	 */
	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		FFLog.w(TAG, "mBluetoothGatt.close()");
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	/**
	 * 读动作回调.
	 * 
	 * @param characteristic
	 *            特征属性.
	 */
	@SuppressLint("NewApi")
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		// The value comes back later through onCharacteristicRead as a broadcast, not as a return
		// value.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			FFLog.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * 启用或禁用通知提醒。
	 * 
	 * @param characteristic
	 *            启用或禁用通知
	 * @param enabled
	 */
	@SuppressLint("NewApi")
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Sets local delivery and then writes the client configuration descriptor. Enabling writes
		// the indication value, not the notification value, so the peer must support indications
		// on this characteristic. If the descriptor is missing, only the local flag changes.
		if (mBluetoothAdapter == null || mBluetoothGatt == null
				|| characteristic == null) {
			FFLog.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		
		boolean res = mBluetoothGatt.setCharacteristicNotification(characteristic,
				enabled);
		FFLog.w(TAG, "setCharacteristicNotification res " +res+" enabled "+enabled);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(UUID
						.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		FFLog.d(TAG,
				"setCharacteristicNotification descriptor :" + descriptor);
		if (descriptor != null) {
			if (enabled) {
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
			} else {
				descriptor
						.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
			}
		}

	}

	/**
	 * 获取该设备支持gatt通讯服务。
	 * 
	 * @return 返回该设备支持的服务.
	 */
	@SuppressLint("NewApi")
	public List<BluetoothGattService> getSupportedGattServices() {
		// Returns null when no GATT object exists, which displayGattServices treats as nothing to
		// scan.
		if (mBluetoothGatt == null)
			return null;

		return mBluetoothGatt.getServices();
	}

	byte[] gvalue = new byte[CACHE_SIZE];
	int cacheCount = 0;
	int sendIndex = 0;
	/**
	 * Returns at once; completion is driven by onCharacteristicWrite. A null value is ignored, and
	 * a value longer than CACHE_SIZE throws. Example: a 28-byte frame sends bytes 0..19 now, and
	 * bytes 20..27 go out from the callback.
	 */
	@SuppressLint("NewApi")
	public void writeRXCharacteristic(
			BluetoothGattCharacteristic characteristic, byte[] value) {
		if (value == null) {
			return;
		}
		cacheCount = value.length;
		sendIndex=0;
		for(int i=0;i<value.length;i++){
			gvalue[i]=value[i];
		}
		if(cacheCount>MAX_BLE_LEN){
			sendIndex = MAX_BLE_LEN;
		}else{
			sendIndex = cacheCount;
		}
		
		byte[] added = new byte[sendIndex];
		for(int i=0;i<added.length;i++){
			added[i] = gvalue[i];
		}

		FFLog.d(TAG, "write TXchar - len "+value.length);
		characteristic.setValue(added);
		// Without a GATT object the first chunk is only set on the characteristic, and cacheCount
		// stays nonzero until the next call resets it.
		if (mBluetoothGatt != null) {
			boolean status = mBluetoothGatt.writeCharacteristic(characteristic);
			FFLog.d(TAG, " status " +status+" characteristic "+characteristic);
		}
		return;

	}

	/**
	 * Capacity of each send and receive buffer. Incoming bytes beyond it are dropped.
	 */
	public static final int CACHE_SIZE = 1024;
	
	/**
	 * Reassembly buffer for sync frames. Bytes from successive notifications are appended until
	 * the length in the header is reached.
	 */
	byte[] mArray = new byte[CACHE_SIZE];
	private int mRecvCount = 0;
	int mIndex = 0;
	/**
	 * Makes the SYNCING broadcast go out once per connection; it is reset when services are
	 * discovered.
	 */
	boolean hassentsyncing = false;
	
	/**
	 * Reassembly buffer for card frames, kept apart from mArray so the two streams never mix.
	 */
	byte[] mTrafficArray = new byte[CACHE_SIZE];
	private int mTrafficRecvCount = 0;

	/**
	 * Set by the receiver when cmdId 100 and 101 card frames arrive. trafficdata holds the payload
	 * after the 8-byte header.
	 */
	private boolean trafficreseted = false;

	public boolean trafficgotdata = false;

	public byte[] trafficdata = null;
	
	public boolean isTrafficReseted(){
		return trafficreseted;
	}
	public boolean isTrafficGotData(){
		return trafficgotdata;
	}
	public void closeTrafficcard(){
		handler.sendEmptyMessage(BLUETOOTHLESEVICE_CLOSE_TRAFFICCARD);
	}

	/**
	 * Registered in init with no handler, so onReceive runs on the main thread. It handles account
	 * and device intents by changing the target address and disconnecting, and it parses the
	 * frames forwarded from the GATT callback.
	 */
	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			FFLog.d(TAG, "################"+action+"#####################");
			if ("com.fendaza.watchassistant.LOGIN_IN_INTENT".equalsIgnoreCase(action)) {

				// getExtras() is null when the intent carries no extras, so senders must include
				// the mac string.
				Bundle arguments = intent.getExtras();
				String mac = arguments.getString("mac");
				if(mac!=null&&!mac.isEmpty()){
					String cache = Utils.addColons(mac);
					FFLog.d(TAG, "change to mac address:"+cache);
					// The converted address is compared with equals here, so letter case matters,
					// unlike in connect.
					if (mBluetoothDeviceAddress != null
							&& !mBluetoothDeviceAddress.isEmpty()
							&& cache.equals(mBluetoothDeviceAddress)) {
						FFLog.d(TAG, " mac not changed");
					} else {
						mBluetoothDeviceAddress = cache;
						// When a link exists, it disconnects at once if no exchange is running.
						// Otherwise it rechecks every 1.5 s through
						// BLUETOOTHLESEVICE_DISCONNECT_DELAY until mCommandFinished becomes true.
						if (mConnectionState != STATE_DISCONNECTED) {
							// 准备disconnect
							if(mCommandFinished){
								FFLog.d(TAG, " already finish comand disconnect current");
								handler.sendEmptyMessage(BLUETOOTHLESEVICE_DISCONNECT);
							}else{
								FFLog.d(TAG, " in  running comand, send delay check commnd");
								handler.sendEmptyMessageDelayed(BLUETOOTHLESEVICE_DISCONNECT_DELAY,1500);
							}

						}
					}					
				}else{
					FFLog.d(TAG, " FFLogin in mac empty");

				}

			} else if ("com.fendaza.watchassistant.LOGIN_OUT_INTENT".equalsIgnoreCase(action)) {

				// An empty address makes isBinded false, and mLeCallback then matches no scanned
				// device.
				mBluetoothDeviceAddress = "";
				FFLog.d(TAG, "change to mac address to empty");
				/**
				 * 在有连接设备的情况下需要启动一个定时器去一个个判断命令是否执行完，
				 */
				if (mConnectionState != STATE_DISCONNECTED) {
					//准备disconnect
					if(mCommandFinished){
						FFLog.d(TAG, " already finish comand disconnect current");
						handler.sendEmptyMessage(BLUETOOTHLESEVICE_DISCONNECT);
					}else{
						FFLog.d(TAG, " in  running comand, send delay check commnd");
						handler.sendEmptyMessageDelayed(BLUETOOTHLESEVICE_DISCONNECT_DELAY,1500);
					}

				}				
			} else if ("com.fendaza.watchassistant.CHANGE_DEVICE_INTENT".equalsIgnoreCase(action)) {

				Bundle arguments = intent.getExtras();
				String mac = arguments.getString("mac");
				// Unlike the login case, the address is replaced without comparing, so a live link
				// is dropped even when the same mac is sent again.
				mBluetoothDeviceAddress = Utils.addColons(mac);
				FFLog.d(TAG, "change to mac address:"+mBluetoothDeviceAddress);
				if (mConnectionState != STATE_DISCONNECTED) {
					//准备disconnect
					if(mCommandFinished){
						FFLog.d(TAG, " already finish comand disconnect current");
						handler.sendEmptyMessage(BLUETOOTHLESEVICE_DISCONNECT);
					}else{
						FFLog.d(TAG, " in  running comand, send delay check commnd");
						handler.sendEmptyMessageDelayed(BLUETOOTHLESEVICE_DISCONNECT_DELAY,1500);
					}

				}				
			} else if ("com.fendaza.watchassistant.CLOSE_DEBUG_INTENT".equalsIgnoreCase(action)) {
				handler.sendEmptyMessage(BLUETOOTHLESEVICE_DISCONNECT);
			} else if ("com.fendaza.watchassistant.RETRY_COUNT".equalsIgnoreCase(action)) {
				// Retries the stored address directly. connect returns false for an empty address
				// or for a GATT object that is already open to it.
				connect(mBluetoothDeviceAddress);
			}  else if ("com.fendaza.library.TRAFFIC_INDI_ACTION_DATA_AVAILABLE".equals(action)) {
				
				byte[] array = intent.getByteArrayExtra("com.fendaza.library.EXTRA_DATA");

				
				if (array!=null&&array.length > 0) {

					 String res = Utils.bytesToHexString(array);
					 FFLog.d(TAG, "meett trafffic indicate extra data "+res);

				}
				
				if(array==null){
					return;
				}
				// Bytes that would overflow the 1024-byte buffer are dropped. Once the buffer is
				// full, each further chunk returns here without parsing.
				int copy_count = array.length;
			    if(mTrafficRecvCount+array.length>CACHE_SIZE){
			    	copy_count = CACHE_SIZE - mTrafficRecvCount;
			    }
			    if(copy_count<=0){
			    	return;
			    }
			    
				for(int i=0;i<copy_count;i++){
					mTrafficArray[i+mTrafficRecvCount]=array[i];
				}
				mTrafficRecvCount = mTrafficRecvCount + copy_count;

				// 8-byte header: magic, version, length, cmdId, seq
				if(mTrafficRecvCount >= 8){
				    short length = (short)((mTrafficArray[2]&0xff) << 8 | (mTrafficArray[3]&0xff) << 0);
				    short cmdId = (short)((mTrafficArray[4]&0xff) << 8 | (mTrafficArray[5]&0xff) << 0);
				    short seq = (short)((mTrafficArray[6]&0xff) << 8 | (mTrafficArray[7]&0xff) << 0);

					FFLog.d(TAG, "Traffic cmdId:"+cmdId);
					// A complete frame is dispatched and the buffer emptied. An incomplete one
					// falls through, and the next notification appends to it.
					if (mTrafficRecvCount >= length) {
						switch (cmdId) {

						case 100: {
							FFLog.d(TAG, "100 atr response");
							
							// trafficreseted is what isTrafficReseted reports, and
							// waittrafficreset ends open_card's wait.
							trafficreseted = true;
							waittrafficreset = true;
						}
							break;
						case 101:
						{
							FFLog.d(TAG, "101 normal data");

							// The payload is every buffered byte after the header.
							trafficdata = new byte[mTrafficRecvCount-8];
							for(int i=0;i<mTrafficRecvCount-8;i++){
								trafficdata[i] = mTrafficArray[8+i];
							}
							trafficgotdata = true;
							waittrafficdata = true;
						}
						break;
						default:
							break;
						
						}
						mTrafficRecvCount = 0;
						
						return;
					}
				}
				
				
			} else if ("com.fendaza.library.LE_INDI_ACTION_DATA_AVAILABLE".equals(action)) {
				
				// The SYNCING broadcast goes out on the first sync frame of a connection, before
				// the frame is checked.
				if(!hassentsyncing){
					hassentsyncing = true;
					final Intent syncingIntent = new Intent("com.fendaza.watchassistant.SYNCING");
					mContext.sendBroadcast(syncingIntent);
				}
				
				byte[] array = intent.getByteArrayExtra("com.fendaza.library.EXTRA_DATA");

				
				if (array!=null&&array.length > 0) {

					 String res = Utils.bytesToHexString(array);
					 FFLog.d(TAG, "meet indicate extra data "+res);

				}
				if(array==null){
					return;
				}
			    int copy_count = array.length;
			    // Same 1024-byte cap as the card buffer; overflow bytes are discarded.
			    if(mRecvCount+array.length>CACHE_SIZE){
			    	copy_count = CACHE_SIZE - mRecvCount;
			    }
			    if(copy_count<=0){
			    	return;
			    }
			    
				for(int i=0;i<copy_count;i++){
					mArray[i+mRecvCount]=array[i];
				}
				mRecvCount = mRecvCount + copy_count;

				// 8-byte header: magic, version, length, cmdId, seq
				if(mRecvCount >= 8){
				    short length = (short)((mArray[2]&0xff) << 8 | (mArray[3]&0xff) << 0);
				    short cmdId = (short)((mArray[4]&0xff) << 8 | (mArray[5]&0xff) << 0);
				    short seq = (short)((mArray[6]&0xff) << 8 | (mArray[7]&0xff) << 0);

					FFLog.d(TAG, "cmdId:"+cmdId);
					if (mRecvCount >= length) {
						// cmdId 10002 frames carry sub-commands in facData[1] that this side
						// answers with cmdId 20002 frames using the watch's seq. cmdId 4005 frames
						// carry results for the sub-commands this class sends under 4005.
						if (cmdId == 10002) {
							FFLog.d(TAG, "meet ECI_req_sendDataToManufacturerSvr request");
							// facData is the payload after the header. Byte 0 is never read here,
							// and byte 1 selects the case.
							byte[] facData = new byte[mRecvCount-8];
							for(int i=0;i<mRecvCount-8;i++){
								facData[i] = mArray[8+i];
							}
							if(facData.length<2){
								mRecvCount = 0;
								return;
							}
							switch (facData[1]) {
							case 1:
							{
								if(facData.length<7){
									break;
								}
								// The version is big-endian in bytes 2..3 and is acknowledged with
								// a zero result under the incoming seq.
								short localVersion = (short)(((facData[2]&0xff) << 8) | (facData[3]&0xff));
								mFirmver = localVersion;
								FFLog.d(TAG, "watch version "+localVersion);
								sendCMDResponse((byte)0,facData[1],(short)0,seq);
							}
								break;
							case 2:
							{
								if(facData.length<3){
									break;
								}
								byte bl = facData[2];
								mBattery = bl;
								FFLog.d(TAG, "battery "+bl);
								sendCMDResponse((byte)0,facData[1],(short)0,seq);								
								// After the acknowledgement, pending step records are saved under
								// the current address.
								mDaySportsDataManager.savePendingData(mBluetoothDeviceAddress);

								// When byte 12 is present and equals 1, nothing more happens here
								// and mCommandFinished stays false. Otherwise onSyncFinished fires
								// with the stored version and battery, and the exchange is marked
								// finished.
								if((facData.length)>12&&facData[12] == 1){
									
								}else{
									if(mConnectListener!=null){
										mConnectListener.onSyncFinished(mFirmver,mBattery);
									}
									mCommandFinished = true;
								}
							}
								break;
							case 6:
							{
								FFLog.d(TAG, "---FENDAZA_CmdId__FIRMWAREREQUEST---");
								if(facData.length<18){
									break;
								}
	                            // Offset and size of the requested firmware chunk are big-endian
	                            // in bytes 10..13 and 14..17. Progress is reported as offset+size:
	                            // offset 4000 and size 200 in a 10000-byte file gives 4200 of
	                            // 10000. Once offset+size reaches the file size, completion is
	                            // reported instead.
	                            int offset = ((facData[10]&0xff) << 24) | ((facData[11]&0xff) << 16) | ((facData[12]&0xff) << 8) | ((facData[13]&0xff) << 0);  
	                            int size = ((facData[14]&0xff) << 24) | ((facData[15]&0xff) << 16) | ((facData[16]&0xff) << 8) | ((facData[17]&0xff) << 0);  
	                            sendRomPackage((byte)0,otapath, offset, size, seq);

	                            if(mConnectListener!=null){
									File f = new File(otapath); 
									long fsize = Utils.getFileSize(f);
									if((offset+size)>=fsize){
										mConnectListener.onOTAComplete();									    
										updaterom = false;
									}else{
										mConnectListener.onOTAProgress(offset+size, (int) fsize);
									}
	                            }
	                            
							}
							break;
							case 8:
							{
								if(facData.length<5){
									break;
								}
								// Bytes 2..4 become one character each, giving the three-character
								// model string.
								char[] model = new char[3];
								model[0] = (char)facData[2];
								model[1] = (char)facData[3];
								model[2] = (char)facData[4];
								cacheTime = new Date().getTime();
								cacheModel = String.copyValueOf(model);
								
								FFLog.d(TAG, "FENDAZA_CmdId__REQUESTTIME");
								// This frame is where the reason chosen before connecting is acted
								// on. Each listed reason sends its command or broadcast, the
								// reasons with empty branches send nothing, and any unlisted
								// reason reports a successful connection to the listener.
								if(connect_reason == CONNECTREASON_OPEN_SCREEN_SET_CONFIG){

									if(mOpenScreen){
										sendScreenSetConfig((byte)1);
										
										final Intent open_screen = new Intent("com.fendaza.watchassistant.OPEN_SCREEN_INTENT");
										mContext.sendBroadcast(open_screen);
									}else{
										sendScreenSetConfig((byte)0);
										
										final Intent close_screen = new Intent("com.fendaza.watchassistant.CLOSE_SCREEN_INTENT");
										mContext.sendBroadcast(close_screen);
										

									}

								}
								else if(connect_reason == CONNECTREASON_READ_ALARM){
									sendReadAlarm();
								}
								else if(connect_reason == CONNECTREASON_ALARM_SET_CONFIG){
									sendAlarmSetConfig(mAlarmIndex, mAlarmEnabled, mAlarmHour, mAlarmMinute);
								}
								else if((connect_reason == CONNECTREASON_QQ) || (connect_reason == CONNECTREASON_WEIXIN)){
									
								}else if(connect_reason == CONNECTREASON_SET_PIC){
									
									FFLog.d(TAG, "mLocalReciver CONNECTREASON_SET_PIC ");
									FFLog.d(TAG, "mExtra:"+mExtra);

									// mExtra must be the Bitmap given to connectWithReason; any
									// other type throws ClassCastException.
									beginsendpic((Bitmap) mExtra);
								}else if(connect_reason == CONNECTREASON_CLEAR_PIC){
									
									beginclearpic();
								}								
								else if(connect_reason == CONNECTREASON_BIND){
									final Intent bind_wait = new Intent("com.fendaza.watchassistant.BIND_WAIT_INTENT");
									mContext.sendBroadcast(bind_wait);
								}else if(connect_reason==CONNECTREASON_SMS || connect_reason == CONNECTREASON_TELEPHONE_CLOSE || connect_reason == CONNECTREASON_TELEPHONE_RING ){
									
								}else if(connect_reason == CONNECTREASON_ALARM){
									FFLog.d(TAG, "connect_reason == CONNECTREASON_ALARM");

									sendAlarmRemind(alarmdetail,mHour,mMinute);
								}
								else if(connect_reason == CONNECTREASON_OPEN_SEAT_REMIND){
									FFLog.d(TAG, "connect_reason == CONNECTREASON_OPEN_SEAT_REMIND");
									if(mOpenSeatRemind){
										sendSeatRemindSetConfig((byte)1);
										final Intent open_seat_remind = new Intent("com.fendaza.watchassistant.OPEN_SEAT_REMIND_INTENT");
										mContext.sendBroadcast(open_seat_remind);
									}else{
										sendSeatRemindSetConfig((byte)0);
										final Intent close_seat_remind = new Intent("com.fendaza.watchassistant.CLOSE_SEAT_REMIND_INTENT");
										mContext.sendBroadcast(close_seat_remind);
										
									}
									
								}
								else if(connect_reason == CLOSE_ALARM){
									FFLog.d(TAG, "connect_reason == CLOSE_ALARM");

									sendCloseAlarmRemind();
								}else if(CONNECTREASON_SYNC == connect_reason){
									// Reply sub-command 3: seconds since the epoch, big-endian in
									// bytes 2..5, and the local UTC offset in whole hours in byte
									// 6, sent as cmdId 20002 with the watch's seq.
									// mCommandFinished goes false here and back to true when the
									// battery or today-steps frame closes the sync.
									byte[] data = new byte[7];									
									data[0] = 0;
									data[1] = 3;
									mCommandFinished = false;

									long now = new Date().getTime()/1000;
									data[2] = (byte) ((now >> 24) & 0xff);
									data[3] = (byte) ((now >> 16) & 0xff);
									data[4] = (byte) ((now >> 8) & 0xff);
									data[5] = (byte) ((now >> 0) & 0xff);
									
									TimeZone tz = TimeZone.getDefault();
									int offset = tz.getOffset(now * 1000);
									// Integer division drops fractions: +8 h (28,800,000 ms) gives
									// 8 and +5:30 gives 5. A negative zone such as -5 is sent as
									// its low byte, 0xFB.
									offset = offset/60/60/1000;
									FFLog.d(TAG, "timezone offset "+offset+" zone "+tz);
									data[6] = (byte) ((offset >> 0) & 0xff);
									
									byte[] merged = Utils.mergeFromFac(data, 20002, seq);	
								    String resultHex = Utils.bytesToHexString(merged);
								    FFLog.d(TAG, "resultHex "+resultHex);
								    FFLog.d(TAG, "incomingFlag:"+incomingFlag+" smscomingFlag:"+smscomingFlag+" usenewchar "+usenewchar);									
								    if(mWriteCharacteristic!=null){									    
									    FFLog.d(TAG, "write fac response to watch ");
										writeRXCharacteristic(mWriteCharacteristic,merged);								    	
								    }
								}else if(mConnectListener!=null){
									mConnectListener.isConnected(true, 0);

								}
							}
								break;
							case 13:
							{
								if(facData.length<8){
									break;
								}
								// Layout: bytes 2..3 hold the record count and bytes 4..7
								// read_time in seconds. Then come count records of 8 bytes each
								// (end time, steps, type), and optionally 4 bytes of current and
								// total block numbers used for progress.
								short stepCount = (short)(((facData[2]&0xff)<<8) | ((facData[3]&0xff) << 0));
								FFLog.d("step", "stepCount " + stepCount)	;
								// A negative count, or a payload too short for all records, drops
								// the frame without a reply.
								if(stepCount<0 || facData.length<(8+8*stepCount)){
									break;
								}
								
								long read_time = ((facData[4]&0xff)<<24) | ((facData[5]&0xff) << 16)  | ((facData[6]&0xff) << 8) | ((facData[7]&0xff) << 0);
								
								// cacheTime keeps the oldest read_time seen, converted to
								// milliseconds.
								if(cacheTime>read_time*1000){
									cacheTime = read_time*1000;
								}
								
								int cur_cnt = 0;
								if(facData.length>=(8+8*stepCount+4)){
									short currentblock = (short)(((facData[(8+8*stepCount)]&0xff) << 8) | ((facData[(8+8*stepCount+1)]&0xff) << 0));
									short wholeblock = (short)(((facData[(8+8*stepCount+2)]&0xff) << 8) | ((facData[(8+8*stepCount+3)]&0xff) << 0));
									FFLog.d("whole", "currentblock: "+currentblock +"wholeblock"+wholeblock);
									if(wholeblock!=0){
										// Progress percent: block 3 of 12 gives 25. A zero total
										// gives 0, and results above 100 are clamped.
										cur_cnt = currentblock*100/wholeblock;
									}else{
										cur_cnt = 0;
									}
									if(cur_cnt>100){
										cur_cnt = 100;
									}
								}
								long lastEndTime = 0;

								// Each record spans from the previous record's end time, or
								// read_time for the first record, to its own end time ts.
								for(int i=0;i<stepCount;i++){
									int pos = 8+8*i;
									byte[] endandsteptime = new byte[8];
									endandsteptime[0] = facData[i*8+8+0];
									endandsteptime[1] = facData[i*8+8+1];
									endandsteptime[2] = facData[i*8+8+2];
									endandsteptime[3] = facData[i*8+8+3];
									endandsteptime[4] = facData[i*8+8+4];
									endandsteptime[5] = facData[i*8+8+5];
									endandsteptime[6] = facData[i*8+8+6];
									endandsteptime[7] = facData[i*8+8+7];
									 String endandsteptimestr = Utils.bytesToHexString(endandsteptime);
									 FFLog.d("step", " endandsteptimestr "+endandsteptimestr);
									long ts = ((facData[pos]&0xff) << 24) | ((facData[pos+1]&0xff) << 16) | ((facData[pos+2]&0xff) << 8) | ((facData[pos+3]&0xff) << 0);
									short steps = (short)(((facData[pos+4]&0xff) << 8) | (facData[pos+5]&0xff));
									short stepType = (short)(((facData[pos+6]&0xff) << 8) | (facData[pos+7]&0xff));
								
									// Records are stored only when a listener is set, because
									// addPendingData sits inside the listener check.
									if(mConnectListener!=null){
										if(i==0){
											mConnectListener.onSyncStepData(steps, stepType, read_time, ts,cur_cnt);
											mDaySportsDataManager.addPendingData(steps, stepType, read_time, ts);
										}else{
											mConnectListener.onSyncStepData(steps, stepType, lastEndTime, ts,cur_cnt);
											mDaySportsDataManager.addPendingData(steps, stepType, lastEndTime, ts);
										}

									}
									lastEndTime = ts;								

								}
								
					        	// Acknowledges sub-command 13 with a zero result, echoing the
					        	// watch's seq.
					        	byte[] data = new byte[4];									
								data[0] = 0;
								data[1] = 13;
								data[2] = 0;
								data[3] = 0;
								
								byte[] merged = Utils.mergeFromFac(data, 20002, seq);	
								String resultHex = Utils.bytesToHexString(merged);
								FFLog.d(TAG, "resultHex "+resultHex);
								if(mWriteCharacteristic!=null){									    
									FFLog.d(TAG, "write step response to watch ");
									writeRXCharacteristic(mWriteCharacteristic,merged);								    	
								}

							}
							
								break;
							case 20:
							{
								if(facData.length<10){
									break;
								}
								// The fields here are little-endian, unlike in the sub-command 13
								// frame: ts comes from bytes 2..5 and a count from bytes 6..9.
								// Both are shown in a long toast after the fixed text.
								long ts = ((facData[5]&0xff) << 24) | ((facData[4]&0xff) << 16) | ((facData[3]&0xff) << 8) | ((facData[2]&0xff) << 0);
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								String time = sdf.format(new java.util.Date(ts*1000));   
								long totalcount = ((facData[9]&0xff) << 24) | ((facData[8]&0xff) << 16) | ((facData[7]&0xff) << 8) | ((facData[6]&0xff) << 0);
								
								Toast.makeText(mContext, "\u93b5\u5b2c\u5e46\u93c3\u5815\u68ff-"+time+" num "+totalcount, Toast.LENGTH_LONG).show();
								FFLog.d(TAG, "---FENDAZA_CmdId__READTIME---"+ts+" count "+totalcount);
							}
								break;
							case 101:   
							{
								  if(facData.length<12){
									  break;
								  }
								  // Little-endian fields: steps at bytes 2..3, tick at 4..7, walk
								  // and run steps at 8..11, and optional calories at 12..13, which
								  // stay 0 for a 12- or 13-byte payload. This frame also ends the
								  // sync: onSyncFinished fires and mCommandFinished is set.
								  int steps = (((facData[3]&0xff) << 8) | (facData[2]&0xff)) << 0;
								  int wsteps = (((facData[9]&0xff) << 8) | (facData[8]&0xff)) << 0;
								  int rsteps = (((facData[11]&0xff) << 8) | (facData[10]&0xff)) << 0;
								  int calories = 0;
								  long tick = ((facData[7]&0xff) << 24) | ((facData[6]&0xff) << 16) | ((facData[5]&0xff) << 8) | ((facData[4]&0xff) << 0);
					        	  if(facData.length>=14){
					        		  calories  = (((facData[13]&0xff) << 8) | (facData[12]&0xff)) << 0;
					        	  }
					              if(mConnectListener!=null){
					            	  mConnectListener.onSyncFinished(mFirmver,mBattery);
					              }
					              mDaySportsDataManager.changeTodaySteps(mBluetoothDeviceAddress, steps, calories, wsteps, rsteps);
					              FFLog.d(TAG, "today step: tick "+tick+", steps "+steps+", walk steps "+wsteps+", run steps "+rsteps);
								  mCommandFinished = true;
							}
								break;
							default:
								break;
							}
						}else if(cmdId == 4005){
							FFLog.d(TAG, "meet 4005 cmd");
							byte[] facData = new byte[mRecvCount-8];
							for(int i=0;i<mRecvCount-8;i++){
								facData[i] = mArray[8+i];
							}
							if(facData.length<2){
								mRecvCount = 0;
								return;
							}
							switch (facData[1]) {
							case 24:
								if(facData.length<3){
									break;
								}
								FFLog.d(TAG, "meet FENDAZA_CmdId_BIND res:"+facData[2]);
								// Any reply value other than 5 ends deviceBinding's wait.
								bindres = facData[2];
								break;
							case 25:
								FFLog.d(TAG, "FENDAZA_CmdId_REMIND got");
								if(facData.length<3){
									break;
								}
								if(facData[2]==1){
									FFLog.d(TAG, "weixin confirm");
								}
								// Values 1 through 5 end wait_real_remind_confirm.
								if(facData[2]>=1&&facData[2]<=5){
									m_remind_confirm_comes=true;
								}
								break;
							case 30:
								FFLog.d(TAG, "FENDAZA_CmdId_ALARM_REMIND got");
								if(facData.length<3){
									break;
								}
								if(facData[2]==1)
								{
									FFLog.d(TAG, " Alarm confirm ");
									final Intent alarm_confirm = new Intent("com.fendaza.watchassistant.ALARM_REMIND_CONFIRM");
									mContext.sendBroadcast(alarm_confirm);			
								} else if (facData[2] == 3) {
									FFLog.d(TAG, " Alarm ALARM_SET_CONFIG ");
									final Intent alarm_set_config = new Intent("com.fendaza.watchassistant.ALARM_SET_CONFIG");
									mContext.sendBroadcast(alarm_set_config);
								} else if (facData[2] == 10) { // Seat remind confirm
									if(facData.length<4){
										break;
									}
									// Byte 3 is 1 for opened and 0 for closed; any other value
									// sends nothing.
									FFLog.d(TAG, "facData[3]: "+facData[3]);
									if(facData[3]==1){
										FFLog.d(TAG, "Open Seat Remind confirm");
										final Intent open_success = new Intent("com.fendaza.watchassistant.OPEN_SEAT_REMIND_SUCESS");
										mContext.sendBroadcast(open_success);
									}else if(facData[3]==0){
										FFLog.d(TAG, "Close Seat Remind confirm");
										final Intent close_success = new Intent("com.fendaza.watchassistant.CLOSE_SEAT_REMIND_SUCESS");
										mContext.sendBroadcast(close_success);
									}

								}
								else if(facData[2] >= 6 && facData[2] <= 9){
									remind_confirm_got = true;
								}
								break;
							case 34:
							{
								if(facData.length<3){
									break;
								}
								FFLog.d(TAG, "config item:"+facData[2]);
								if(facData[2] == 3){
									if(facData.length<4){
										break;
									}
									// Byte 3 is the alarm count, followed by 4 bytes per alarm.
									// retalarmdata holds the count followed by the same 4-byte
									// entries, so a count of 2 gives a 9-byte array.
									int alarm_cnt = facData[3];
									if(alarm_cnt<0 || facData.length<(4+4*alarm_cnt)){
										break;
									}
									retalarmdata = new byte[1+4*alarm_cnt];
									retalarmdata[0]=(byte)alarm_cnt;
									for(int i=0;i<alarm_cnt;i++){
										retalarmdata[1+i*4+0] = facData[4+i*4+0];
										// an hour of 0xff marks an unset alarm
										if(facData[4+i*4+2]==(byte)0xff){
											retalarmdata[1+i*4+1] = 0;
											retalarmdata[1+i*4+2] = 0;
											retalarmdata[1+i*4+3] = 0;
										}else{
											retalarmdata[1+i*4+1] = facData[4+i*4+1];
											retalarmdata[1+i*4+2] = facData[4+i*4+2];
											retalarmdata[1+i*4+3] = facData[4+i*4+3];
										}
									}
									// Marks that alarm data has arrived; readAlarm's loop runs
									// while this flag is false.
									waitreadalarm = true;
								}else if(facData[2] == 11){
									if(facData.length<6){
										break;
									}
									// Three configuration bytes from bytes 3..5. Clearing
									// waitreadremind ends getRemindConfig's loop.
									retreminddata = new byte[3];
									retreminddata[0]=facData[3];
									retreminddata[1]=facData[4];
									retreminddata[2]=facData[5];
									waitreadremind = false;
								}
							}
								break;
							case 36:
								
								if(facData.length<3){
									break;
								}
								// A result of 1 means the watch accepted the start of a picture,
								// which begins the chunk chain at offset 0. Any other value is
								// taken as the clear having finished.
								if(facData[2]==1)
								{
									FFLog.d(TAG, "open pic ok");
									mPicOffset = 0;
									if(mGlobalpic!=null){
										sendpic2(mPicOffset, mGlobalpic);
									}else{
										FFLog.d(TAG, "mGlobalpic is null");
									}
									// The offset advances after each send, so it always names the
									// next chunk to send.
									mPicOffset += 48;
								}
								else
								{
									FFLog.d(TAG, "clear pic ok");
									clear_snapshot_ok=true;
								}
								break;
								
							case 37:
								FFLog.d(TAG, "pic confirm");
								if(mGlobalpic == null){
									FFLog.d(TAG, "mGlobalpic is null");
									break;
								}
								// 384 bytes in 48-byte chunks makes 8 chunks at offsets 0..336.
								// The confirmation after the eighth chunk finds the offset at 384
								// and marks the picture done.
								if(mPicOffset < 384){
									sendpic2(mPicOffset, mGlobalpic);
									mPicOffset += 48;
								}else{
									FFLog.d(TAG, "pic finish");
									set_snapshot_ok = true;
								}
								break;
							case 51:
								if(facData.length<3){
									break;
								}
								// Stores the single battery byte. getBatteryLevel does not return
								// this field; it returns mBattery.
								battery_level = facData[2];
								waitbattery = false;	
								break;
							case 52:
								if(facData.length<3){
									break;
								}
								// Clearing waitversion ends the polls in getFirmwareVersion and
								// getDisplayFirmwareVersion.
								firmwareversion =  facData[2];	
								waitversion = false;
								break;								

							case 57:
							{
								if(facData.length<26){
									break;
								}
								// A sleep record is a fixed 24 bytes from byte 2; the sport record
								// below is a fixed 240 bytes.
								retsleepdata = new byte[24];
								for(int i=0;i<24;i++){
									retsleepdata[i] = facData[2+i];
								}
								waithistorysleeprecord = false;	
							}
								break;
							case 54:
							{
								if(facData.length<242){
									break;
								}
								retsportdata = new byte[240];
								for(int i=0;i<240;i++){
									retsportdata[i] = facData[2+i];
								}
								waithistorysportrecord = false;	
							}
								break;
							case 55:
							{
								// Byte 2 is the tag count, followed by one byte per tag. A
								// negative count or a short payload leaves the caller to time out.
								if(facData.length<3 || facData[2]<0 || facData.length<(3+facData[2])){
									break;
								}
								retsporttaglist = new byte[facData[2]];
								for(int i=0;i<facData[2];i++){
									retsporttaglist[i] = facData[3+i];
								}
								waitsporttaglist = false;	
							}
								break;
							case 58:
							{
								if(facData.length<3 || facData[2]<0 || facData.length<(3+facData[2])){
									break;
								}
								retsleeptaglist = new byte[facData[2]];
								for(int i=0;i<facData[2];i++){
									retsleeptaglist[i] = facData[3+i];
								}
								waitsleeptaglist = false;	
							}
								break;
							case 88:
							{
								if(facData.length<5){
									break;
								}
								// The three version bytes are used as characters and joined with
								// dots, so the bytes '1','2','3' give "1.2.3".
								readversion = new char[5];
								readversion[0]=(char)(facData[2]);
								readversion[1]='.';
								readversion[2]=(char)(facData[3]);
								readversion[3]='.';
								readversion[4]=(char)(facData[4]);
								waitreadversion = false;
							}
								break;
							default:
								break;
							}
						} else {
							// An unknown cmdId is only logged; the buffer is still cleared below.
							FFLog.d(TAG, "meet unknown  request " + cmdId);
						}
						mRecvCount = 0;
						return;
					}
				}

			}
		}
	};

	/**
	 * Set by the 4005 reply to sub-command 30 with values 6..9, and polled by wait_remind_confirm.
	 */
	boolean remind_confirm_got = false;

	/**
	 * Checks every characteristic of every service. fff2 and fff1 take priority: once fff2 is
	 * seen, usenewchar is set and later fec8 or fec7 matches are skipped, while fff1 replaces the
	 * write characteristic whenever it appears. Fields are not cleared first, so characteristics
	 * from an earlier device remain if the new one lacks them.
	 */
	@SuppressLint("NewApi")
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		// Loops through available GATT Services.
		usenewchar = false;
		for (BluetoothGattService gattService : gattServices) {

			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();

			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				String uuid = gattCharacteristic.getUuid().toString();
			    FFLog.d(TAG, " Characteristic-"+uuid);
			    if(usenewchar==false) {
			    	if (uuid.equalsIgnoreCase("0000fec8-0000-1000-8000-00805f9b34fb")) {
			    		FFLog.d(TAG, " meet notify character ");
			    		mNotifyCharacteristic = gattCharacteristic;
			    	}
			    	if(uuid.equalsIgnoreCase("0000fec7-0000-1000-8000-00805f9b34fb")) {
			    		mWriteCharacteristic = gattCharacteristic;		
			    		FFLog.d(TAG, " meet write character ");
			    	}
				}
				
			    if(uuid.equalsIgnoreCase("0000fff2-0000-1000-8000-00805f9b34fb")) {
			        FFLog.d(TAG, " meet notify character ");
			        mNotifyCharacteristic = gattCharacteristic;
			        usenewchar = true;
			    }
			    if(uuid.equalsIgnoreCase("0000fff1-0000-1000-8000-00805f9b34fb")) {
			    	mWriteCharacteristic = gattCharacteristic;		
			    	FFLog.d(TAG, " meet write character ");
			    }
			    if(uuid.equalsIgnoreCase("0000fff6-0000-1000-8000-00805f9b34fb")){
			    	mTrafficCharacteristic = gattCharacteristic;		
			    	FFLog.d(TAG, " meet traffic character ");
			    }

			}

		}

	}

	/**
	 * Combines the two actions this class broadcasts to itself with the account and control
	 * actions that other components send.
	 */
	private static IntentFilter makeLocalIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.fendaza.library.LE_INDI_ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.fendaza.library.TRAFFIC_INDI_ACTION_DATA_AVAILABLE");

		intentFilter.addAction("com.fendaza.watchassistant.CHANGE_DEVICE_INTENT");
		intentFilter.addAction("com.fendaza.watchassistant.LOGIN_IN_INTENT");
		intentFilter.addAction("com.fendaza.watchassistant.LOGIN_OUT_INTENT");
		intentFilter.addAction("com.fendaza.watchassistant.CLOSE_DEBUG_INTENT");
		intentFilter.addAction("com.fendaza.watchassistant.RETRY_COUNT");

		return intentFilter;
	}


	/**
	 * Rejects a missing file, a size of 0 or more than 92,160 bytes (90 KiB), and an offset
	 * outside the file. It reads the whole file on every call and sends bytes offset..offset+size
	 * as sub-command 7, with big-endian size and offset, under the watch's seq. Example: fsize
	 * 1000 with offset 960 and size 100 trims size to 40 and marks this as the last chunk.
	 */
	private boolean sendRomPackage(byte cmd_version,String fname,int offset,int size,int seq){		

		
		if (!Utils.checkFileExistence(fname)){
			FFLog.d(TAG, "ROM file "+fname+" does not exists!");
			return false;			
		}
		
		File f = new File(fname); 
		long fsize = Utils.getFileSize(f);
		if(!(fsize>0&&fsize<=(1024*90))){
			FFLog.d(TAG, "File size "+fsize+"  is invalid!");
			return false;
		}
		if(!(offset<fsize&&offset>=0&&size>0)){
			FFLog.d(TAG, "offset is bigger than file size.");
			return false;
		}
		
		byte[] fbuf = Utils.readFileBinary(fname, (int)fsize);
		if(fbuf == null){
			FFLog.d(TAG, "Read file binary failed! size "+ fsize);
			return false;
		}
		boolean willdisconnect = false;
		FFLog.d(TAG, " offset "+offset+" size "+size+" fsize "+fsize);
		if((offset+size)>=fsize){
			//最后一包
			size = (int) (fsize-offset);
			willdisconnect = true;
		}
		byte[] cmd=new byte[10+size];
		 cmd[0]= cmd_version;
		 cmd[1]=7;
		 cmd[2]=(byte) ((size >> 24) & 0xff);
		 cmd[3]=(byte) ((size >> 16) & 0xff);
		 cmd[4]=(byte) ((size >> 8) & 0xff);
		 cmd[5]=(byte) ((size >> 0) & 0xff);
		 cmd[6]= (byte) ((offset >> 24) & 0xff); 
		 cmd[7]= (byte) ((offset >> 16) & 0xff);
		 cmd[8]= (byte) ((offset >> 8) & 0xff);
		 cmd[9]= (byte) ((offset >> 0) & 0xff);

		 
		 for(int j=0;j<size;j++){
			 cmd[10+j]=fbuf[j+offset];
		 }

		 
		 byte[] merged = Utils.mergeFromFac(cmd, 20002, seq);	
		 String resultHex = Utils.bytesToHexString(merged);
	 	 FFLog.d(TAG, "resultHex "+resultHex);
	     if(mWriteCharacteristic!=null){
			    
			 FFLog.d(TAG, "send firmware ");
			 writeRXCharacteristic(mWriteCharacteristic,merged);
	     }
	     // After the last chunk, updaterom is cleared so the coming disconnect is not reported as
	     // an OTA error. Two seconds later the handler broadcasts the ROM-sent intent and
	     // disconnects.
	     if(willdisconnect){
	    	 updaterom = false;
	    	 handler.sendEmptyMessageDelayed(UPDATE_ROM, 2000);
	     }
	     return true;
	}

	/**
	 * Sends sub-command 36 with 0. The watch's reply reaches case 36, which sets clear_snapshot_ok
	 * for clearSnapshot.
	 */
	public boolean beginclearpic() {
		synchronized (BluetoothLeManager.class) {
			if (mConnectionState != STATE_CONNECTED) {
				return false;
			}
			FFLog.d(TAG, "=== beginclearpic ===");
			byte[] cmd = new byte[3];
			cmd[0] = 0;
			cmd[1] = 36;
			cmd[2] = 0;// clearpic
	
			byte[] merged = Utils.mergeFromFac(cmd, 4005, 100);
	
			String resultHex = Utils.bytesToHexString(merged);
			FFLog.d(TAG, "clearpicarea2: resultHex " + resultHex);
	
			if (mWriteCharacteristic != null) {
	
				FFLog.d(TAG, "clearpicarea2 to watch");
				writeRXCharacteristic(mWriteCharacteristic, merged);
	
			}
			return true;
		}
	}
	
	/**
	 * Converts the bitmap into 384 bytes in mGlobalpic and asks the watch to open the picture area
	 * (sub-command 36 with 1). The chunks themselves go out only as the watch answers, through the
	 * receiver's cases 36 and 37. The bitmap must be at least 64x48, or getPixels throws.
	 */
	public boolean beginsendpic(Bitmap bitmap) {
		synchronized (BluetoothLeManager.class) {
			if (mConnectionState != STATE_CONNECTED) {
				return false;
			}
			FFLog.d(TAG, "=== beginsendpic ===");
			if (bitmap == null) {
				return false;
			}
	
			mGlobalpic = getBitmapBytes(bitmap);
			
			FFLog.d(TAG, "globalpic, len:" + mGlobalpic.length);
	
			byte[] cmd = new byte[3];
			cmd[0] = 0;
			cmd[1] = 36;
			cmd[2] = 1;
	
			byte[] merged = Utils.mergeFromFac(cmd, 4005, 100);
	
			String resultHex = Utils.bytesToHexString(merged);
			FFLog.d(TAG, "clearpicarea: resultHex " + resultHex);
	
			if (mWriteCharacteristic != null) {
	
				FFLog.d(TAG, "clearpicarea to watch");
				writeRXCharacteristic(mWriteCharacteristic, merged);
			}
			return true;
		}
	}
	
	/**
	 * Sub-command 30 with selector 4 and the on/off byte. It returns true whether or not anything
	 * was written.
	 */
	public boolean sendScreenSetConfig(byte screen) {

		FFLog.d(TAG, "=== sendScreenSetConfig ===");
		byte[] cmd = new byte[4];
		cmd[0] = 0;
		cmd[1] = 30;
		cmd[2] = 4;
		cmd[3] = screen;

		byte[] merged = null;

		if(usenewchar){
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		
		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "sendScreenSetConfig: resultHex " + resultHex);

		if (mWriteCharacteristic != null) {

			FFLog.d(TAG, "sendScreenSetConfig to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);

		}
		return true;
	}

	/**
	 * Polls remind_confirm_got once a second and gives up after 11 sleeps (count reaches 11),
	 * about 11 s. It takes no lock itself; the callers decide whether the wait holds the class
	 * lock.
	 */
	private boolean wait_remind_confirm() {
		int count = 0;
		remind_confirm_got = false;
		while (!remind_confirm_got && count <= 10) {

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count++;
		}
		
		if (count > 10){
			return false;
		}
		return true;
	}
	
	/**
	 * This method and the next three differ only in the selector in cmd[2] (6, 7, 8 and 9). Each
	 * waits for the 4005 sub-command 30 reply with a value in 6..9.
	 */
	public boolean open_qq_remind(boolean open) {
		FFLog.d(TAG, "=== sendScreenSetConfig ===");
		byte[] cmd = new byte[4];
		cmd[0] = 0;
		cmd[1] = 30;
		cmd[2] = 6;
		if (open) {
			cmd[3] = 1;
		} else {
			cmd[3] = 0;
		}

		byte[] merged = null;

		if(usenewchar){
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}

		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "sendScreenSetConfig: resultHex " + resultHex);

		if (mWriteCharacteristic != null) {

			FFLog.d(TAG, "sendScreenSetConfig to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);

		}
		return wait_remind_confirm();
	}
	
	public boolean open_wei_remind(boolean open) {
		FFLog.d(TAG, "=== sendScreenSetConfig ===");
		byte[] cmd = new byte[4];
		cmd[0] = 0;
		cmd[1] = 30;
		cmd[2] = 7;
		if (open) {
			cmd[3] = 1;
		} else {
			cmd[3] = 0;
		}

		byte[] merged = null;
		if(usenewchar){
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}

		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "sendScreenSetConfig: resultHex " + resultHex);

		if (mWriteCharacteristic != null) {

			FFLog.d(TAG, "sendScreenSetConfig to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);

		}
		return wait_remind_confirm();
	}
	
	public boolean open_sms_remind(boolean open) {
		FFLog.d(TAG, "=== sendScreenSetConfig ===");
		byte[] cmd = new byte[4];
		cmd[0] = 0;
		cmd[1] = 30;
		cmd[2] = 8;
		if (open) {
			cmd[3] = 1;
		} else {
			cmd[3] = 0;
		}

		byte[] merged = null;
		if(usenewchar){
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}

		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "sendScreenSetConfig: resultHex " + resultHex);

		if (mWriteCharacteristic != null) {

			FFLog.d(TAG, "sendScreenSetConfig to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);

		}
		return wait_remind_confirm();
	}
	
	public boolean open_incoming_remind(boolean open) {
		// Unlike the three methods before it, this one holds the class lock during its wait.
		synchronized (BluetoothLeManager.class) {
			FFLog.d(TAG, "=== sendScreenSetConfig ===");
			byte[] cmd = new byte[4];
			cmd[0] = 0;
			cmd[1] = 30;
			cmd[2] = 9;
			if (open) {
				cmd[3] = 1;
			} else {
				cmd[3] = 0;
			}
	
			byte[] merged = null;
			if(usenewchar){
				merged = Utils.mergeFromFac(cmd, 4005, 100);
			}
	
			String resultHex = Utils.bytesToHexString(merged);
			FFLog.d(TAG, "sendScreenSetConfig: resultHex " + resultHex);
	
			if (mWriteCharacteristic != null) {
	
				FFLog.d(TAG, "sendScreenSetConfig to watch");
				writeRXCharacteristic(mWriteCharacteristic, merged);
	
			}
			return wait_remind_confirm();
		}
	}

	/**
	 * Selector 10 with the on/off byte. The watch's confirmation comes back as sub-command 30 with
	 * value 10 and is turned into the open or close success broadcast.
	 */
	public boolean sendSeatRemindSetConfig(byte screen) {

		FFLog.d(TAG, "=== sendSeatRemindSetConfig === screen:"+screen);
		byte[] cmd = new byte[4];
		cmd[0] = 0;
		cmd[1] = 30;
		cmd[2] = 10;
		cmd[3] = screen;

		byte[] merged = null;

		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}

		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "sendSeatRemindSetConfig: resultHex " + resultHex);

		if (mWriteCharacteristic != null) {

			FFLog.d(TAG, "sendSeatRemindSetConfig to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);

		}
		return true;
	}
	
	/**
	 * Sub-command 30, selector 3, one entry (cmd[3] = 1) of index, enabled, hour and minute.
	 * setAlarm builds the same frame from ints while holding the class lock.
	 */
	public boolean sendAlarmSetConfig(byte index, byte enabled, byte hour, byte minute) {
		FFLog.d(TAG, "=== sendAlarmSetConfig ===");
		byte[] cmd = new byte[8];
		cmd[0] = 0;
		cmd[1] = 30;
		cmd[2] = 3;
		cmd[3] = 1;
		cmd[4] = (byte) (index & 0xff);
		cmd[5] = (byte) (enabled & 0xff);
		cmd[6] = (byte) (hour & 0xff);
		cmd[7] = (byte) (minute & 0xff);
		FFLog.d(TAG, " hour 4:" + hour + "  minute 5:" + minute);

		byte[] merged = null;
		
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}

		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "sendAlarmRemind: resultHex " + resultHex);

		if (mWriteCharacteristic != null) {

			FFLog.d(TAG, "sendAlarmRemind to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);

		}
		return true;
	}
	
	/**
	 * Selector 1 followed by the reminder value, hour and minute, each cut to its low byte.
	 */
	public boolean sendAlarmRemind(int val,int hour,int minute) {

		FFLog.d(TAG, "=== sendAlarmRemind ===");
		byte[] cmd = new byte[6];
		cmd[0] = 0;
		cmd[1] = 30;
		cmd[2] = 1;
		cmd[3] = (byte) (val & 0xff);
		cmd[4] = (byte) (hour & 0xff);  
		cmd[5] = (byte) (minute & 0xff); 
		FFLog.d(TAG, " cmd 4:"+cmd[4] + "  cmd 5:"+cmd[5]);

		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}

		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "sendAlarmRemind: resultHex " + resultHex);

		if (mWriteCharacteristic != null) {

			FFLog.d(TAG, "sendAlarmRemind to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);

		}
		return true;
	}
	
	/**
	 * Selector 1 with a zero value and no time bytes, the form connectforAlarm uses when detail is
	 * 0.
	 */
	public boolean sendCloseAlarmRemind() {

		FFLog.d(TAG, "=== sendCloseAlarmRemind ===");
		byte[] cmd = new byte[4];
		cmd[0] = 0;
		cmd[1] = 30;
		cmd[2] = 1;
		cmd[3] = 0;

		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}

		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "sendCloseAlarmRemind: resultHex " + resultHex);

		if (mWriteCharacteristic != null) {

			FFLog.d(TAG, "sendCloseAlarmRemind to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);

		}
		return true;
	}


	/**
	 * Does not wait for an answer, unlike readAlarm; the reply still fills retalarmdata through
	 * the receiver's sub-command 34 case.
	 */
	public boolean sendReadAlarm() {
		FFLog.d(TAG, "=== sendReadAlarm ===");
		byte[] cmd = new byte[3];
		cmd[0] = 0;
		cmd[1] = 34;
		cmd[2] = 3;

		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "sendCloseAlarmRemind: resultHex " + resultHex);
		if (mWriteCharacteristic != null) {
			FFLog.d(TAG, "sendReadAlarm to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * The caller's bytes follow sub-command 35 unchanged; array must not be null.
	 */
	public boolean sendnickname(byte[] array) {
		FFLog.d(TAG, "=== sendnickname ===");
		byte[] cmd = new byte[2+array.length];
		cmd[0] = 0;
		cmd[1] = 35;
		for(int i=0;i<array.length;i++){
			cmd[2+i]=array[i];
		}

		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "sendnickname: resultHex " + resultHex);
		if (mWriteCharacteristic != null) {
			FFLog.d(TAG, "sendnickname to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}
	
	/**
	 * Frames a payload the caller has already built as cmdId 4005. setSMSRemind, closephoneremind
	 * and setphoneremind use it.
	 */
	public boolean sendIncomingRemind(byte[] array) {
		FFLog.d(TAG, "sendIncomingRemind");

		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(array, 4005, 100);
		}

		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "resultHex " + resultHex);

		if (mWriteCharacteristic != null) {

			FFLog.d(TAG, "sendIncomingRemind to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);

		}
		return true;
	}
	
	/**
	 * Sub-command 0x21 with 1 to enter the card screen and 0 to leave it.
	 */
	private boolean entertrafficui(boolean enter){

		byte[] cmd = new byte[3];
		cmd[0] = 0;
		cmd[1] = 0X21;
		if(enter){
			cmd[2] = 1;
		}else{
			cmd[2] = 0;
		}

		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}

		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "resultHex " + resultHex);

		if (mWriteCharacteristic != null) {

			FFLog.d(TAG, "entertrafficui to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);

		}
		
		return true;
		
	}

	/**
	 * Weight and height are sent as 16-bit big-endian values, followed by the sex byte and a
	 * trailing 0xFF.
	 */
	private boolean oldsendBindRequest(short weight, short height, int sex) {

		byte[] cmd = new byte[8];
		cmd[0] = 0;
		cmd[1] = 24;// bind
		cmd[2] = (byte) ((weight >> 8) & 0xff);// weight
		cmd[3] = (byte) ((weight >> 0) & 0xff);// weight
		cmd[4] = (byte) ((height >> 8) & 0xff);// height
		cmd[5] = (byte) ((height >> 0) & 0xff);// height
		cmd[6] = (byte) sex;

		cmd[7] = -1;

		byte[] merged = Utils
				.mergeFromFac(
						cmd,
						4005,
						100);

		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "resultHex " + resultHex);

		if (mWriteCharacteristic != null) {

			FFLog.d(TAG, "sendBindRequest to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);

		}
		
		return true;
	}
	/**
	 * Generic acknowledgement: echoes the sub-command, a 16-bit big-endian result and the watch's
	 * seq in a cmdId 20002 frame.
	 */
	private boolean sendCMDResponse(byte cmd_version,byte cmd_type,short res,int seq) {
		
		byte[] cmd = new byte[4];
		cmd[0] = cmd_version;
		cmd[1] = cmd_type;
		cmd[2] = (byte) ((res >> 8) & 0xff);
		cmd[3] = (byte) ((res >> 0) & 0xff);
		
		byte[] merged = Utils
				.mergeFromFac(cmd,20002, seq);

		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "resultHex " + resultHex);

		if (mWriteCharacteristic != null) {

			FFLog.d(TAG, "write step response to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);

		}		
	
		
		return true;
	}

	/**
	 * Runs from the constructor. No code here unregisters the receiver, so it stays registered on
	 * the application context.
	 */
	public void init(){
    	initialize();
		
		//注册广播
    	mContext.getApplicationContext().registerReceiver(mLocalReceiver, makeLocalIntentFilter());	
			
	}
	
	/**
	 * True while the connect-scan with mLeCallback runs; connectWithReason refuses to start
	 * anything while it is set.
	 */
	private boolean mScaning = false;
	/**
	 * Parameters saved by the connectfor* methods so the receiver can send them when the
	 * sub-command 8 frame arrives after connecting.
	 */
	private int mHour;
	private int mMinute;
	private int alarmdetail;
	byte mAlarmIndex;
	byte mAlarmEnabled;
	byte mAlarmHour;
	byte mAlarmMinute;
	boolean mOpenScreen;
	boolean mOpenSeatRemind;

	/**
	 * When disconnected it only starts a scan, and the alarm goes out later from the receiver.
	 * When connected and idle it sends now; detail 0 closes the reminder. When an exchange is
	 * running it returns false, but connect_reason has already been changed.
	 */
	public boolean connectforAlarm(int detail,int hour,int minute) {
		mHour = hour;
		mMinute = minute;
		FFLog.d(TAG, "mBluetoothDeviceAddress:" + mBluetoothDeviceAddress);
		connect_reason = CONNECTREASON_ALARM;
		mExtra = null;
		alarmdetail = detail;
		if (mConnectionState == STATE_DISCONNECTED) {
			handler.sendEmptyMessage(BLUETOOTHLESEVICE_START_SCAN);
		} else {
			
			if(mCommandFinished){
				if(detail == 0){
					sendCloseAlarmRemind();
				}else{
					sendAlarmRemind(detail,hour,minute);
				}
			}else{
				FFLog.d(TAG, "mCommandFinished:" + mCommandFinished);
				return false;
			}

		}	
		return true;
	}	

	/**
	 * Same pattern as connectforAlarm. On an immediate send, the open or close screen broadcast
	 * follows the write without waiting for the watch.
	 */
	public boolean connectforOpenScreen(boolean openscreen) {
		mOpenScreen = openscreen;
		FFLog.d(TAG, "mBluetoothDeviceAddress:" + mBluetoothDeviceAddress);
		connect_reason = CONNECTREASON_OPEN_SCREEN_SET_CONFIG;
		mExtra = null;
		if (mConnectionState == STATE_DISCONNECTED) {
			handler.sendEmptyMessage(BLUETOOTHLESEVICE_START_SCAN);
		} else {
			
			if(mCommandFinished){
				if(openscreen){
					sendScreenSetConfig((byte)1);
					final Intent open_screen = new Intent("com.fendaza.watchassistant.OPEN_SCREEN_INTENT");
					mContext.sendBroadcast(open_screen);
				}else{
					sendScreenSetConfig((byte)0);
					final Intent close_screen = new Intent("com.fendaza.watchassistant.CLOSE_SCREEN_INTENT");
					mContext.sendBroadcast(close_screen);
				}
			}else{
				FFLog.d(TAG, "mCommandFinished:" + mCommandFinished);
				return false;
			}

		}	
		return true;
	}
	
	/**
	 * Same pattern for the seat reminder; the broadcast here only announces the request, and
	 * success is broadcast separately when the watch confirms.
	 */
	public boolean connectforOpenSeatRemind(boolean openseatremind) {
		mOpenSeatRemind = openseatremind;
		FFLog.d(TAG, "mBluetoothDeviceAddress:" + mBluetoothDeviceAddress);
		connect_reason = CONNECTREASON_OPEN_SEAT_REMIND;
		mExtra = null;
		if (mConnectionState == STATE_DISCONNECTED) {
			handler.sendEmptyMessage(BLUETOOTHLESEVICE_START_SCAN);
		} else {

			if (mCommandFinished) {
				if (openseatremind) {
					sendSeatRemindSetConfig((byte) 1);
					final Intent open_seat_remind = new Intent("com.fendaza.watchassistant.OPEN_SEAT_REMIND_INTENT");
					mContext.sendBroadcast(open_seat_remind);
				} else {
					sendSeatRemindSetConfig((byte) 0);
					final Intent close_seat_remind = new Intent("com.fendaza.watchassistant.CLOSE_SEAT_REMIND_INTENT");
					mContext.sendBroadcast(close_seat_remind);
				}
			} else {
				FFLog.d(TAG, "mCommandFinished:" + mCommandFinished);
				return false;
			}

		}
		return true;
	}
	
	/**
	 * Saves the alarm entry for a deferred send. When already connected and idle, it sends the
	 * entry at once.
	 */
	public boolean connectforAlarmConfig(byte index,byte enabled,byte hour,byte minute) {
		mAlarmIndex = index;
		mAlarmEnabled = enabled;
		mAlarmHour = hour;
		mAlarmMinute = minute;
		connect_reason = CONNECTREASON_ALARM_SET_CONFIG;
		mExtra = null;
		if (mConnectionState == STATE_DISCONNECTED) {
			handler.sendEmptyMessage(BLUETOOTHLESEVICE_START_SCAN);
		} else if(!mCommandFinished){
			FFLog.d(TAG, "mCommandFinished:" + mCommandFinished);
			return false;
		} else {
			sendAlarmSetConfig(index, enabled, hour, minute);
		}
		return true;
	}

	/**
	 * Returns false while scanning, while connecting, or when connected with an exchange still
	 * running. When disconnected, it first looks for the bound address among the system's
	 * GATT-connected devices and reopens it directly; otherwise it scans. When connected and idle,
	 * the reason is acted on at once.
	 */
	public boolean connectWithReason(int reason, Object extra) {
		FFLog.d(TAG, " ==== connectWithReason ====");
		if (mScaning) {
			FFLog.d(TAG, " in scanning state, not change command, just busy");
			return false;
		}
		if (mConnectionState == STATE_CONNECTING) {
			FFLog.d(TAG, " in STATE_CONNECTING state, not change command, just busy");
			// A TELEPHONE_CLOSE that arrives during a connect cancels a pending TELEPHONE_RING
			// reason, so the ring is not acted on once the link is up.
			if(CONNECTREASON_TELEPHONE_CLOSE == reason){
				if(connect_reason == CONNECTREASON_TELEPHONE_RING){
					connect_reason = CONNECTREASON_UNKOWN;
				}
			}
			return false;
		}
		connect_reason = reason;
		mExtra = extra;
		
		if (mConnectionState == STATE_DISCONNECTED) {
			
			boolean finded = false;
			//先通过BluetoothManager获取已经连接设备去判断
			if(mBluetoothAdapter!=null){
				// getConnectedDevices also lists links held at system level, which lets a device
				// that is already linked be reopened without scanning.
				List<BluetoothDevice>list = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
				if(list!=null){
					FFLog.d(TAG, "connected device not null,"+list.size());
					
					for(int i=0;i<list.size();i++){
						BluetoothDevice device = list.get(i);
						FFLog.d(TAG, "device:"+device.getAddress());
						// Compared with equals, so the stored address must have the same letter
						// case as the system's address to match.
						if(device.getAddress().equals(mBluetoothDeviceAddress)){
							close();
							mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
							if(mBluetoothGatt!=null){
								FFLog.d(TAG, "gatt:"+mBluetoothGatt);
								finded = true;
								mConnectionState = STATE_CONNECTING;
								break;
							}
						}
					}
				}else{
					FFLog.d(TAG, "connected device null");
				}
			}
			if(!finded){
				FFLog.d(TAG, "no finded device, just scan");
				handler.sendEmptyMessage(BLUETOOTHLESEVICE_START_SCAN);
				
			}
		} else {
			
			if(mCommandFinished){
				FFLog.d(TAG, " just sync");
				switch (connect_reason) {
				case CONNECTREASON_TRAFFIC:
					entertrafficui(true);
					final Intent intent = new Intent("card_connect");
					mContext.sendBroadcast(intent);
					break;
				case CONNECTREASON_BIND:
					final Intent bind_wait = new Intent("com.fendaza.watchassistant.BIND_WAIT_INTENT");
					mContext.sendBroadcast(bind_wait);
					break;
					case CONNECTREASON_READ_ALARM:
					{
						sendReadAlarm();
					}
					break;
					
				case CONNECTREASON_SET_PIC:
					mDIYBitmap = (Bitmap) extra;
					beginsendpic(mDIYBitmap);
					break;
				
				case CONNECTREASON_CLEAR_PIC:
					beginclearpic();
					break;
					
				case CONNECTREASON_SYNC:
					// Marks the exchange as running and writes the indication descriptor again on
					// the live link.
					mCommandFinished = false;
					setCharacteristicNotification(mNotifyCharacteristic,
							true);
					break;
				default:
					break;
				}

			}else{
				FFLog.d(TAG, "mCommandFinished:" + mCommandFinished);
				return false;
			}

		}
		return true;
	}



	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the instance, and all connection steps below run there in message order.
	 */
	public Handler handler = new Handler() {
		int count = 0;
		
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// The value 10000 has no named constant; it disconnects like
			// BLUETOOTHLESEVICE_DISCONNECT.
			case 10000:
				FFLog.d(TAG, "---handler---10000");
				count = 0;
				disconnect();
				break;
			case BLUETOOTHLESEVICE_CLOSE:
				FFLog.d(TAG, "BLUETOOTHLESEVICE_CLOSE ");
				close();
				break;
            case BLUETOOTHLESEVICE_DISCONNECT:{
            	FFLog.d(TAG, "BLUETOOTHLESEVICE_DISCONNECT ");
                disconnect();
         }
            	break;
            case UPDATE_ROM:{
            	FFLog.d(TAG, "---handler---10002");
				Intent intent = new Intent("com.fendaza.watchassistant.SEND_DEVICES_ROM_OK");
				mContext.sendBroadcast(intent);
	    		disconnect();
            }
				break;
			case STOP_LE_SCAN: {
				FFLog.d(TAG, "---STOP_LE_SCAN--- mScaning "+mScaning);
				if(mScaning){
					mBluetoothAdapter.stopLeScan(mLeCallback);
					mScaning = false;	
				}
				final Intent timeoutIntent = new Intent("com.fendaza.watchassistant.SEARCH_DEVICE_TIMEOUT");
				mContext.sendBroadcast(timeoutIntent);
			}			
				break;
			case CONNECT_DEVICE:{
				FFLog.d(TAG, "CONNECT_DEVICE: mScaning "+mScaning);
				if(mScaning){
					mBluetoothAdapter.stopLeScan(mLeCallback);
					mScaning = false;	
				}
				connect(mBluetoothDeviceAddress);
				}
				break;			
			case BLUETOOTHLESEVICE_START_SCAN:{
				// The 15 s timeout is queued before the already-scanning check, so each repeated
				// start message queues another timeout. mLeCallback removes all of them when it
				// finds the device.
				handler.sendEmptyMessageDelayed(STOP_LE_SCAN,15000);
				
				if(mScaning){
					FFLog.d(TAG, "BLUETOOTHLESEVICE_START_SCAN ==> already scan ");
					return;
				}
				FFLog.d(TAG, "BLUETOOTHLESEVICE_START_SCAN ==> begin scan ");

				mScaning = true;
		
				// Stopping first clears any scan already registered with the same callback before
				// the new one starts.
				mBluetoothAdapter.stopLeScan(mLeCallback);
				mBluetoothAdapter.startLeScan(mLeCallback);

			}
				break;
				
            case BLUETOOTHLESEVICE_DISCOVER_SERVICE:{
            	
    			// The discovery result arrives in onServicesDiscovered, which posts
    			// BLUETOOTHLESEVICE_SERVICE_DISCOVERED.
    			boolean result = mBluetoothGatt.discoverServices();
    			FFLog.i(TAG, "Attempting to start service discovery:" +
    					result);	
	
			}
            	break;
            case BLUETOOTHLESEVICE_SERVICE_DISCOVERED:{
            	// Reset so the first sync frame of this connection sends the SYNCING broadcast.
            	hassentsyncing = false;
				displayGattServices(getSupportedGattServices());
			
				if ((mNotifyCharacteristic != null) && (mWriteCharacteristic != null)) {
					// For card sessions the sync indication is not enabled; the card connect
					// intent goes out and the watch is switched to the card screen instead.
					if(connect_reason!=CONNECTREASON_TRAFFIC){
						final int charaProp = mNotifyCharacteristic
								.getProperties();
						if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
							FFLog.d(TAG, " listen  notify!!! ");
							setCharacteristicNotification(
									mNotifyCharacteristic, true);
	
						}
	
					}
					if(connect_reason == CONNECTREASON_TRAFFIC){
						final Intent intent = new Intent("card_connect");
						mContext.sendBroadcast(intent);	
						entertrafficui(true);
					}

				}
				
			}
            	break;
            	case BLUETOOTHLESEVICE_DISCONNECT_DELAY:{
            		// Keeps rescheduling itself every 1.5 s, with no count, until the running
            		// exchange finishes.
            		if(mCommandFinished){
            			FFLog.d(TAG, "mCommandFinished"+mCommandFinished+" stop timer, disconnect");
            			disconnect();           				
            		}else{
            			FFLog.d(TAG, "not finished, keep on monitor");
         				handler.sendEmptyMessageDelayed(BLUETOOTHLESEVICE_DISCONNECT_DELAY,1500);
            		}

            	}
            	break;
            	case BLUETOOTHLESEVICE_RESET_TRAFFICCARD:{
            		FFLog.d(TAG, "BLUETOOTHLESEVICE_RESET_TRAFFICCARD");
            		
            		// Same descriptor write as open_card, but asynchronous and without waiting for
            		// the cmdId 100 reply.
            		boolean res = mBluetoothGatt.setCharacteristicNotification(mTrafficCharacteristic,
            				true);
					FFLog.w(TAG, "setCharacteristicNotification res " +res+" enabled "+true);
					BluetoothGattDescriptor descriptor = mTrafficCharacteristic
							.getDescriptor(UUID
									.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
					FFLog.d(TAG,
							"setCharacteristicNotification descriptor :" + descriptor);
					if (descriptor != null) {
							FFLog.d(TAG,"write atr command 111");
							descriptor
									.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							FFLog.d(TAG,"write atr command 222");
							mBluetoothGatt.writeDescriptor(descriptor);
							FFLog.d(TAG,"write atr command  3333");

					} 
            	}
            	break;
            	case BLUETOOTHLESEVICE_CLOSE_TRAFFICCARD:{
					
	
					if(mTrafficCharacteristic!=null){
						mBluetoothGatt.setCharacteristicNotification(mTrafficCharacteristic,
								false);
	
							BluetoothGattDescriptor descriptor = mTrafficCharacteristic
									.getDescriptor(UUID
											.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
							descriptor
									.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
							FFLog.d("fudan", "write close notify command");
							mBluetoothGatt.writeDescriptor(descriptor);
					}
					
					// Close frame: header FE 01, total length 8, cmdId 2, seq 0 and no payload.
					byte[] merged = new byte[8];
					merged[0] = (byte) 0xFE;// traffic
					merged[1] = 0x01;// traffic
					merged[2]=(byte) ((merged.length >> 8) & 0xff);
					merged[3]=(byte) ((merged.length >> 0) & 0xff);
					merged[4]=(byte) (( 2 >> 8) & 0xff);
					merged[5]=(byte) (( 2 >> 0) & 0xff);
	

					if(mTrafficCharacteristic!=null){
						FFLog.d("fudan", "######## write close data to device ");
						writeRXCharacteristic(mTrafficCharacteristic,merged);						
					}
					trafficreseted = false;


            	}
            	break;
            	case BLUETOOTHLESEVICE_TEST_TRAFFICCARD:{
            		FFLog.d(TAG, "meet BLUETOOTHLESEVICE_TEST_TRAFFICCARD");
            	}
            	break;
            	case BLUETOOTHLESEVICE_NOTIFY_DEVICE:{
            		FFLog.d(TAG, "BLUETOOTHLESEVICE_NOTIFY_DEVICE exit");
            		entertrafficui(false);
            		mCommandFinished = true;
            	}
            	break;
			default:
				break;
			}
		}
	};

	
	/**
	 * Connect-scan callback. When the stored address appears (letter case ignored), it cancels the
	 * scan timeout and, if no link exists, posts CONNECT_DEVICE, which stops the scan and calls
	 * connect. Other devices are only logged.
	 */
	private BluetoothAdapter.LeScanCallback mLeCallback = new BluetoothAdapter.LeScanCallback(){
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			FFLog.d(TAG, "deviceMac:"+device.getAddress()+"   rssi:"+rssi +" name "+device.getName());
			if(device.getAddress().equalsIgnoreCase(mBluetoothDeviceAddress)){
				FFLog.d(TAG, " STOP_LE_SCAN: stop first");
				handler.removeMessages(STOP_LE_SCAN);
				if(mConnectionState == STATE_DISCONNECTED){
					handler.sendEmptyMessage(CONNECT_DEVICE);
				}else{
					FFLog.d(TAG, "no need to connect mConnectionState "+mConnectionState);
				}
			}

		}
	};
	/**
	 * Leaving the card screen goes through the handler, which also sets mCommandFinished to true.
	 */
	public void exittrafficui(){
		handler.sendEmptyMessage(BLUETOOTHLESEVICE_NOTIFY_DEVICE);
	}	
	/**
	 * Picture transfer state: mGlobalpic holds the 384 converted bytes, and mPicOffset is the next
	 * chunk offset, advanced by the receiver on each confirmation.
	 */
	private int mPicOffset = 0;
	private byte[] mGlobalpic = null;
	/**
	 * Variant that loads a fixed file from external storage at offset 0 and returns true without
	 * sending when that file is missing. The chunk frame is 54 bytes: sub-command 37, a big-endian
	 * offset and 48 picture bytes.
	 */
	public boolean sendpic(int offset){
		byte[] cmd=new byte[54];
		 cmd[0]=0;
		 cmd[1]=37;
		 cmd[2]=(byte) ((offset >> 24) & 0xff);
		 cmd[3]=(byte) ((offset >> 16) & 0xff);
		 cmd[4]=(byte) ((offset >> 8) & 0xff);
		 cmd[5]=(byte) ((offset >> 0) & 0xff);
		
		 FFLog.d(TAG, "globalpic, offset:"+offset);
		 if(offset == 0){
		
		
			 String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/didi.png";
			
			 File file = new File(filename);
			 if(file.exists()){
			
				 BitmapFactory.Options options = new BitmapFactory.Options();
				 options.inJustDecodeBounds = false;
				 Bitmap bmp = BitmapFactory.decodeFile(filename, options);
					
				 mGlobalpic = getBitmapBytes(bmp);
			 }else{
				 return true;
			 }
			 
			 FFLog.d(TAG, "globalpic, len:"+mGlobalpic.length);
			 
			 for(int i=0;i<48;i++){

				 cmd[6+i] = mGlobalpic[offset+i];
			 }
			 
			 
			 byte[] merged = Utils.mergeFromFac(cmd, 4005, 100);
			 	
			 writeRXCharacteristic(mWriteCharacteristic,merged);

		 }else{
			 for(int i=0;i<48;i++){
				 cmd[6+i] = mGlobalpic[offset+i];

			 }
			 byte[] merged = Utils.mergeFromFac(cmd, 4005, 100);
			 	
		     writeRXCharacteristic(mWriteCharacteristic,merged);
		 }
		 
		 return true;
	}

	
	/**
	 * Builds the same 54-byte frame as sendpic from the buffer passed in; both branches produce
	 * identical bytes. The caller must keep offset+48 within the buffer.
	 */
	public boolean sendpic2(int offset,byte[] globalpic){
		byte[] cmd=new byte[54];
		 cmd[0]=0;
		 cmd[1]=37;
		 cmd[2]=(byte) ((offset >> 24) & 0xff);
		 cmd[3]=(byte) ((offset >> 16) & 0xff);
		 cmd[4]=(byte) ((offset >> 8) & 0xff);
		 cmd[5]=(byte) ((offset >> 0) & 0xff);
		
		 FFLog.d(TAG, "globalpic, offset:"+offset);
		 if(offset == 0){
			 FFLog.d(TAG, "globalpic, len:"+globalpic.length);
			 
			 for(int i=0;i<48;i++){
				 cmd[6+i] = globalpic[offset+i];
			 }
			 
			 byte[] merged = Utils.mergeFromFac(cmd, 4005, 100);
		     writeRXCharacteristic(mWriteCharacteristic,merged);

		 }else{
			 for(int i=0;i<48;i++){
				 cmd[6+i] = globalpic[offset+i];

			 }
			 byte[] merged = Utils.mergeFromFac(cmd, 4005, 100);
			 	
		     writeRXCharacteristic(mWriteCharacteristic,merged);
		 }
		 
		 return true;
	}
	
	
	// Packs a 64x48 bitmap into 384 bytes, one byte per column of 8 rows (bit set = dark pixel)
    byte[] getBitmapBytes(Bitmap bmp) {
		// 64x48 pixels give 6 bands of 8 rows, and each band gives 64 bytes, so 6*64 = 384.
		// getPixels reads with stride 64 starting from the top-left corner.
		byte[] itembuf = new byte[384];
		
		int[] pixels = new int[3072];
		bmp.getPixels(pixels, 0, 64, 0, 0, 64, 48);
		
		int red = 0;
		int green = 0;
		int blue = 0;
		int rgb = 0;

		for (int i = 0; i < 48; i += 8) {

			for (int j = 0; j < 64; j++) {

				byte lastbyte = 0;

				int clr1 = pixels[i * 64 + j];
				red = (clr1 & 0x00ff0000) >> 16;
				green = (clr1 & 0x0000ff00) >> 8;
				blue = clr1 & 0x000000ff;
				// Integer luma with weights 0.299, 0.587 and 0.114. White (255,255,255) gives 255
				// and leaves the bit clear; light gray (240,240,240) gives 240 and sets it.
				rgb = (red * 299 + green * 587 + blue * 114) / 1000;

				if (rgb < 250) {
					lastbyte = (byte) (lastbyte | 0x01);
				}
				if ((i + 1) < 48) {
					int clr2 = pixels[(i + 1) * 64 + j];
					red = (clr2 & 0x00ff0000) >> 16;
					green = (clr2 & 0x0000ff00) >> 8;
					blue = clr2 & 0x000000ff;
					rgb = (red * 299 + green * 587 + blue * 114) / 1000;

					if (rgb < 250) {
						lastbyte = (byte) (lastbyte | 0x02);

					}
				}
				if ((i + 2) < 48) {
					int clr3 = pixels[(i + 2) * 64 + j];
					red = (clr3 & 0x00ff0000) >> 16;
					green = (clr3 & 0x0000ff00) >> 8;
					blue = clr3 & 0x000000ff;
					rgb = (red * 299 + green * 587 + blue * 114) / 1000;

					if (rgb < 250) {
						lastbyte = (byte) (lastbyte | 0x04);
					}
				}
				if ((i + 3) < 48) {
					int clr4 = pixels[(i + 3) * 64 + j];
					red = (clr4 & 0x00ff0000) >> 16;
					green = (clr4 & 0x0000ff00) >> 8;
					blue = clr4 & 0x000000ff;
					rgb = (red * 299 + green * 587 + blue * 114) / 1000;

					if (rgb < 250) {
						lastbyte = (byte) (lastbyte | 0x08);
					}
				}
				if ((i + 4) < 48) {
					int clr5 = pixels[(i + 4) * 64 + j];
					red = (clr5 & 0x00ff0000) >> 16;
					green = (clr5 & 0x0000ff00) >> 8;
					blue = clr5 & 0x000000ff;
					rgb = (red * 299 + green * 587 + blue * 114) / 1000;

					if (rgb < 250) {
						lastbyte = (byte) (lastbyte | 0x10);
					}
				}
				if ((i + 5) < 48) {
					int clr6 = pixels[(i + 5) * 64 + j];
					red = (clr6 & 0x00ff0000) >> 16;
					green = (clr6 & 0x0000ff00) >> 8;
					blue = clr6 & 0x000000ff;
					rgb = (red * 299 + green * 587 + blue * 114) / 1000;

					if (rgb < 250) {
						lastbyte = (byte) (lastbyte | 0x20);
					}
				}
				if ((i + 6) < 48) {
					int clr7 = pixels[(i + 6) * 64 + j];
					red = (clr7 & 0x00ff0000) >> 16;
					green = (clr7 & 0x0000ff00) >> 8;
					blue = clr7 & 0x000000ff;
					rgb = (red * 299 + green * 587 + blue * 114) / 1000;

					if (rgb < 250) {
						lastbyte = (byte) (lastbyte | 0x40);
					}
				}
				if ((i + 7) < 48) {
					int clr8 = pixels[(i + 7) * 64 + j];
					red = (clr8 & 0x00ff0000) >> 16;
					green = (clr8 & 0x0000ff00) >> 8;
					blue = clr8 & 0x000000ff;
					rgb = (red * 299 + green * 587 + blue * 114) / 1000;

					if (rgb < 250) {
						lastbyte = (byte) (lastbyte | 0x80);
					}
				}
				// Band i/8 fills bytes (i/8)*64 to (i/8)*64+63. For example, row 10, column 5
				// lands in byte 69 at bit 0x04.
				itembuf[(i / 8) * 64 + j] = lastbyte;

			}
		}

		return itembuf;
	}
	public BluetoothConnectListener getmConnectListener() {
		return mConnectListener;
	}
	public void setmConnectListener(BluetoothConnectListener mConnectListener) {
		this.mConnectListener = mConnectListener;
	}

	
	/**
	 * 5 is the value meaning no answer yet; deviceBinding resets it before sending.
	 */
	int bindres =5;
	
	/**
	 * Sends sub-command 24 with fixed profile values (weight 65, height 170, sex 1) and polls for
	 * up to 31 one-second sleeps. It returns -1 when not connected and 5 when no reply came;
	 * otherwise it returns the watch's value with 0 and 1 swapped (0 becomes 1, 1 becomes 0), and
	 * other values pass through.
	 */
	public int deviceBinding() {
		synchronized (BluetoothLeManager.class) {
			if (mConnectionState != STATE_CONNECTED) {
				return -1;
			}
			int height = 170;
			int weight = 65;
			byte sex = 1;

			byte[] cmd = new byte[8];
			cmd[0] = 0;
			cmd[1] = 24;// bind
			cmd[2] = (byte) ((weight >> 8) & 0xff);// weight
			cmd[3] = (byte) ((weight >> 0) & 0xff);// weight
			cmd[4] = (byte) ((height >> 8) & 0xff);// height
			cmd[5] = (byte) ((height >> 0) & 0xff);// height
			cmd[6] = sex;
			cmd[7] = -1;

			byte[] merged = Utils.mergeFromFac(cmd,4005, 100);
			String resultHex = Utils.bytesToHexString(merged);
			bindres = 5;
			FFLog.d(TAG, "resultHex " + resultHex);
			if (mWriteCharacteristic != null) {

				FFLog.d(TAG, "sendBindRequest to watch ");
				writeRXCharacteristic(mWriteCharacteristic, merged);

			}
			
			// bindres stays 5 until the watch answers
			int count = 0;
			while (bindres == 5 && count <= 30) {
			
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
				
			}
			if(bindres == 0){
				bindres = 1;
			}else if(bindres == 1){
				bindres = 0;
			}
			
			return bindres;
		}
	}
	boolean waitversion = false;
	int firmwareversion = 0;
	
	/**
	 * Sub-command 52; the receiver stores byte 2 and clears waitversion. It returns -1 when not
	 * connected, 0 after 11 sleeps without an answer, and otherwise the signed byte.
	 */
	public int getFirmwareVersion() {
		synchronized (BluetoothLeManager.class) {
			if (mConnectionState != STATE_CONNECTED) {
				return -1;
			}
			FFLog.d(TAG, "=== getFirmwareVersion === 52");

			byte[] cmd = new byte[2];
			cmd[0] = 0;
			cmd[1] = 52;
			
			byte[] merged = Utils
					.mergeFromFac(
							cmd,
							4005,
							100);
			String resultHex = Utils.bytesToHexString(merged);
			FFLog.d(TAG, "getFirmwareVersion: resultHex " + resultHex);

			waitversion = true;
			firmwareversion = 0;
			if (mWriteCharacteristic != null) {
				FFLog.d(TAG, "getFirmwareVersion to watch");
				writeRXCharacteristic(mWriteCharacteristic, merged);

			}

			int count = 0;
			while (waitversion && count <= 10) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}

			if (count > 10) {

				return 0;
			}
			return firmwareversion;
		}
	}
	/**
	 * now is in seconds, since getOffset receives now*1000. The layout matches the sync time
	 * reply, but it uses sub-command 53 in a 4005 frame with seq 100 and has no connection check.
	 */
	public boolean setDeviceTime(long now) {
		synchronized (BluetoothLeManager.class) {
			byte[] data = new byte[7];									
			data[0] = 0;
			data[1] = 53;

			data[2] = (byte) ((now >> 24) & 0xff);
			data[3] = (byte) ((now >> 16) & 0xff);
			data[4] = (byte) ((now >> 8) & 0xff);
			data[5] = (byte) ((now >> 0) & 0xff);
			
			TimeZone tz = TimeZone.getDefault();
			int offset = tz.getOffset(now * 1000);
			offset = offset/60/60/1000;
			FFLog.d(TAG, "timezone offset "+offset+" zone "+tz);
			data[6] = (byte) ((offset >> 0) & 0xff);
			
			byte[] merged = Utils
					.mergeFromFac(
							data,
							4005,
							100);
			String resultHex = Utils.bytesToHexString(merged);
			FFLog.d(TAG, "setDeviceTime: resultHex " + resultHex);
			if (mWriteCharacteristic != null) {
				FFLog.d(TAG, "write fac response to watch ");
				writeRXCharacteristic(mWriteCharacteristic, merged);
		    	
		    }
			return true;
		}
		
	}
	boolean waitbattery = false;
	int battery_level = 0;
	/**
	 * Returns the value from the sync battery frame (sub-command 2), not battery_level.
	 */
	public int getBatteryLevel() {
		return mBattery;
	}
	
	boolean waitsporttaglist = false;
	byte[] retsporttaglist = null;
	
	/**
	 * Sorts in place into ascending order using signed byte comparison, so values 0x80..0xFF sort
	 * before 0x00; {5,1,3} becomes {1,3,5}. A null array throws.
	 */
	private void sortTagList(byte[]data){
		for(int i=0; i<data.length - 1; i++){   
			 for(int j=i+1; j< data.length; j++){   
			  if(data[i]>data[j]){
				    byte tmp  =data[i];
				  	data[i] = data[j];
				  	data[j]= tmp;   
			  }   
			 }   
			}
	}

	/**
	 * Returns null when not connected or after 21 one-second polls without the sub-command 55
	 * reply; otherwise it returns the sorted tags.
	 */
	public byte[] getEffectiveSportTagList() {

		synchronized (BluetoothLeManager.class) {
			if (mConnectionState != STATE_CONNECTED) {
				return null;
			}
			FFLog.d(TAG, "=== getEffectiveSportTagList ===");

			byte[] cmd = new byte[2];
			cmd[0] = 0;
			cmd[1] = 55;
			
			byte[] merged = Utils
					.mergeFromFac(
							cmd,
							4005,
							100);
			String resultHex = Utils.bytesToHexString(merged);
			FFLog.d(TAG, "getEffectiveSportTagList: resultHex " + resultHex + " mWriteCharacteristic:" + mWriteCharacteristic);

			waitsporttaglist = true;
			if (mWriteCharacteristic != null) {
				FFLog.d(TAG, "getEffectiveSportTagList to watch");
				writeRXCharacteristic(mWriteCharacteristic, merged);

			}

			int count = 0;
			while (waitsporttaglist && count <= 20) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}

			if (count > 20) {
				return null;
			}
			sortTagList(retsporttaglist);
			return retsporttaglist;
		}
	}
	
	/**
	 * Sub-command 56 with the day byte; no reply is awaited, so true only means the frame was
	 * queued.
	 */
	public boolean clearHistorySportRecord(byte day) {
		synchronized (BluetoothLeManager.class) {

			if (mConnectionState != STATE_CONNECTED) {
				return false;
			}
			FFLog.d(TAG, "=== getHistorySportRecord ===");
			
			byte[] cmd = new byte[3];
			cmd[0] = 0;
			cmd[1] = 56;
			cmd[2] = day;
			
			byte[] merged = Utils
					.mergeFromFac(
							cmd,
							4005,
							100);
			String resultHex = Utils.bytesToHexString(merged);
			FFLog.d(TAG, "clearHistorySportRecord: resultHex " + resultHex);

			if (mWriteCharacteristic != null) {
				FFLog.d(TAG, "clearHistorySportRecord to watch");
				writeRXCharacteristic(mWriteCharacteristic, merged);

			}

			return true;
		}
		
	}
	
	boolean waithistorysportrecord = false;
	byte[] retsportdata = null;
	/**
	 * Returns the fixed 240-byte record filled by the sub-command 54 reply, or null when not
	 * connected or after 21 polls.
	 */
	public byte[] getHistorySportRecord(byte day) {
		synchronized (BluetoothLeManager.class) {

			if (mConnectionState != STATE_CONNECTED) {
				return null;
			}
			FFLog.d(TAG, "=== getHistorySportRecord ===");
			
			byte[] cmd = new byte[3];
			cmd[0] = 0;
			cmd[1] = 54;
			cmd[2] = day;
			
			byte[] merged = Utils
					.mergeFromFac(
							cmd,
							4005,
							100);
			String resultHex = Utils.bytesToHexString(merged);
			FFLog.d(TAG, "getHistorySportRecord: resultHex " + resultHex);

			waithistorysportrecord = true;
			if (mWriteCharacteristic != null) {
				FFLog.d(TAG, "getHistorySportRecord to watch");
				writeRXCharacteristic(mWriteCharacteristic, merged);

			}

			int count = 0;
			while (waithistorysportrecord && count <= 20) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}

			if (count > 20) {
				return null;
			}

			return retsportdata;
		}
	}
	
	boolean waitsleeptaglist = false;
	byte[] retsleeptaglist = null;

	/**
	 * Same flow as the sport tag list but with sub-command 58; the result is sorted the same way.
	 */
	public byte[] getEffectiveSleepTagList() {

		synchronized (BluetoothLeManager.class) {
			if (mConnectionState != STATE_CONNECTED) {
				return null;
			}
			FFLog.d(TAG, "=== getEffectiveSleepTagList ===");

			byte[] cmd = new byte[2];
			cmd[0] = 0;
			cmd[1] = 58;
			
			byte[] merged = Utils
					.mergeFromFac(
							cmd,
							4005,
							100);
			String resultHex = Utils.bytesToHexString(merged);
			FFLog.d(TAG, "getEffectiveSleepTagList: resultHex " + resultHex);

			waitsleeptaglist = true;
			if (mWriteCharacteristic != null) {
				FFLog.d(TAG, "getEffectiveSleepTagList to watch");
				writeRXCharacteristic(mWriteCharacteristic, merged);

			}

			int count = 0;
			while (waitsleeptaglist && count <= 20) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}

			if (count > 20) {
				return null;
			}
			sortTagList(retsleeptaglist);
			return retsleeptaglist;
		}
	}
	
	/**
	 * Sub-command 59 with the day byte; like the sport clear, nothing waits for the watch.
	 */
	public boolean clearHistorySleepRecord(byte day) {
		synchronized (BluetoothLeManager.class) {

			if (mConnectionState != STATE_CONNECTED) {
				return false;
			}
			FFLog.d(TAG, "=== clearHistorySleepRecord ===");
			
			byte[] cmd = new byte[3];
			cmd[0] = 0;
			cmd[1] = 59;
			cmd[2] = day;
			
			byte[] merged = Utils
					.mergeFromFac(
							cmd,
							4005,
							100);
			String resultHex = Utils.bytesToHexString(merged);
			FFLog.d(TAG, "clearHistorySleepRecord: resultHex " + resultHex);

			if (mWriteCharacteristic != null) {
				FFLog.d(TAG, "clearHistorySleepRecord to watch");
				writeRXCharacteristic(mWriteCharacteristic, merged);

			}

			return true;
		}
	}
	
	boolean waithistorysleeprecord = false;
	byte[] retsleepdata = null;
	
	/**
	 * Returns the 24-byte record from the sub-command 57 reply, or null when not connected or on
	 * timeout.
	 */
	public byte[] getHistorySleepRecord(byte day) {
		synchronized (BluetoothLeManager.class) {

			if (mConnectionState != STATE_CONNECTED) {
				return null;
			}
			FFLog.d(TAG, "=== getHistorySleepRecord ===");
			
			byte[] cmd = new byte[3];
			cmd[0] = 0;
			cmd[1] = 57;
			cmd[2] = day;
			
			byte[] merged = Utils
					.mergeFromFac(
							cmd,
							4005,
							100);
			String resultHex = Utils.bytesToHexString(merged);
			FFLog.d(TAG, "getHistorySleepRecord: resultHex " + resultHex);

			waithistorysleeprecord = true;
			if (mWriteCharacteristic != null) {
				FFLog.d(TAG, "getHistorySleepRecord to watch");
				writeRXCharacteristic(mWriteCharacteristic, merged);

			}

			int count = 0;
			while (waithistorysleeprecord && count <= 20) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}

			if (count > 20) {
				return null;
			}

			return retsleepdata;
		}
	}

	/**
	 * Sub-command 25 with type 1 (the next method uses type 5). It waits up to 11 s for the 4005
	 * sub-command 25 reply with a value in 1..5.
	 */
	public boolean setWeiRemind() {
		synchronized (BluetoothLeManager.class) {
		byte[] cmd = new byte[3];
		cmd[0] = 0;
		cmd[1] = 25;// notify
		cmd[2] = 1;// weixin
		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}

		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "resultHex " + resultHex);

		if (mWriteCharacteristic != null) {

			FFLog.d(TAG, "sendWeixinRemind to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);

		}
		
		return wait_real_remind_confirm();
		}

		
	}
	
	public boolean setQQRemind() {
		synchronized (BluetoothLeManager.class) {
		byte[] cmd = new byte[3];
		cmd[0] = 0;
		cmd[1] = 25;// notify
		cmd[2] = 5;// qq
		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}

		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "resultHex " + resultHex);

		if (mWriteCharacteristic != null) {

			FFLog.d(TAG, "sendqqRemind to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);

		}
		
		return wait_real_remind_confirm();
		}

		
	}	
	private Bitmap mDIYBitmap = null;
	boolean m_remind_confirm_comes = false;

	/**
	 * Polls m_remind_confirm_comes once a second and returns false after 11 sleeps without it.
	 */
	private boolean wait_real_remind_confirm() {
		int count = 0;
		m_remind_confirm_comes = false;
		while (!m_remind_confirm_comes && count <= 10) {

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count++;
		}
		
		if (count > 10){
			return false;
		}
		return true;
	}

	/**
	 * Type 3 under sub-command 25, framed through sendIncomingRemind; it has no connection check.
	 */
	public boolean setSMSRemind() {
		synchronized (BluetoothLeManager.class) {

		byte[] cmd = new byte[3];
		cmd[0] = 0;
		cmd[1] = 25;// notify
		cmd[2] = 3;// sms

		sendIncomingRemind(cmd);
		
		return wait_real_remind_confirm();
		}
	}
	/**
	 * Type 4 under sub-command 25; it returns false at once when not connected.
	 */
	public boolean closephoneremind() {
		synchronized (BluetoothLeManager.class) {
			if (mConnectionState != STATE_CONNECTED) {
				return false;
			}
			byte[] cmd = new byte[3];
			cmd[0] = 0;
			cmd[1] = 25;// notify
			cmd[2] = 4;
	
			sendIncomingRemind(cmd);
			return wait_real_remind_confirm();
		}
	}
	

	/**
	 * mExtra must be a String or null. Each character position takes one byte from getBytes() in
	 * the platform charset, appended after type 2.
	 */
	public boolean setphoneremind() {
		synchronized (BluetoothLeManager.class) {
			String extra = (String)mExtra;
			if (extra == null || extra.isEmpty()) {
				byte[] cmd = new byte[3];
				cmd[0] = 0;
				cmd[1] = 25;// notify
				cmd[2] = 2;// phone
				sendIncomingRemind(cmd);
			} else {
				byte[] cmd = new byte[3 + extra.length()];
				cmd[0] = 0;
				cmd[1] = 25;// notify
				cmd[2] = 2;// phone
		
				int len = extra.length();
				for (int i = 0; i < len; i++) {
					cmd[3 + i] = extra.getBytes()[i];
				}
				sendIncomingRemind(cmd);
	
			}
	
			return wait_real_remind_confirm();
		}
	}
	
	boolean waitreadalarm = false;
	byte[] retalarmdata = null;
	
	/**
	 * Returns null after 11 one-second polls without the alarm reply; otherwise it returns the
	 * count-prefixed entries built by the receiver.
	 */
	public byte[] readAlarm() {
		synchronized (BluetoothLeManager.class) {
			FFLog.d(TAG, "=== sendReadAlarm ===");
			byte[] cmd = new byte[3];
			cmd[0] = 0;
			cmd[1] = 34;
			cmd[2] = 3;
			byte[] merged = null;
			if (usenewchar) {
				merged = Utils.mergeFromFac(cmd, 4005, 100);
			}
			String resultHex = Utils.bytesToHexString(merged);
			FFLog.d(TAG, "sendCloseAlarmRemind: resultHex " + resultHex);
			retalarmdata = null;
			waitreadalarm = false;
			if (mWriteCharacteristic != null) {
				FFLog.d(TAG, "sendReadAlarm to watch");
				writeRXCharacteristic(mWriteCharacteristic, merged);
			}
			
			int count = 0;
			while (!waitreadalarm && count <= 10) {
	
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}
			
			if (count > 10){
				return null;
			}
			
			return retalarmdata;
		}
	}
	
	/**
	 * Same frame as sendAlarmSetConfig, built from ints cut to their low byte, while holding the
	 * class lock.
	 */
	public boolean setAlarm(int index,int enabled,int hour,int minute){
		synchronized (BluetoothLeManager.class) {
			FFLog.d(TAG, "=== sendAlarmSetConfig ===");
			byte[] cmd = new byte[8];
			cmd[0] = 0;
			cmd[1] = 30;
			cmd[2] = 3;
			cmd[3] = 1;
			cmd[4] = (byte) (index & 0xff);
			cmd[5] = (byte) (enabled & 0xff);
			cmd[6] = (byte) (hour & 0xff);
			cmd[7] = (byte) (minute & 0xff);
			FFLog.d(TAG, " hour 4:" + hour + "  minute 5:" + minute);
	
			byte[] merged = null;
			
			if (usenewchar) {
				merged = Utils.mergeFromFac(cmd, 4005, 100);
			}
	
			String resultHex = Utils.bytesToHexString(merged);
			FFLog.d(TAG, "sendAlarmRemind: resultHex " + resultHex);
	
			if (mWriteCharacteristic != null) {
	
				FFLog.d(TAG, "sendAlarmRemind to watch");
				writeRXCharacteristic(mWriteCharacteristic, merged);
	
			}
			return true;
		}
		
	}
	
	boolean waittrafficreset = false;
	
	/**
	 * Enables notifications on the card characteristic and waits up to 11 s for the cmdId 100 card
	 * frame. It requires discovery to have found the fff6 characteristic.
	 */
	public boolean open_card(){
		synchronized (BluetoothLeManager.class) {

			if (mBluetoothGatt == null) {
				FFLog.w(TAG, "mBluetoothGatt is null, not connected!");
				return false;
			}
			if (!isConnected()) {
				FFLog.w(TAG, "not connected!");
				return false;
			}
			boolean res = mBluetoothGatt.setCharacteristicNotification(mTrafficCharacteristic,
					true);
					FFLog.w(TAG, "setCharacteristicNotification res " +res+" enabled "+true);
					BluetoothGattDescriptor descriptor = mTrafficCharacteristic
							.getDescriptor(UUID
									.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
					FFLog.d(TAG,
							"setCharacteristicNotification descriptor :" + descriptor);
					waittrafficreset = false;
					if (descriptor != null) {
	
						FFLog.d(TAG,"write atr command 111");
							descriptor
									.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							FFLog.d(TAG,"write atr command 222");
							mBluetoothGatt.writeDescriptor(descriptor);
							FFLog.d(TAG,"write atr command  3333");
	
						
					}
	
	
					int count = 0;
					while (!waittrafficreset && count <= 10) {
	
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						count++;
					}
					
					if (count > 10){
						return false;
					}
					return true;
		}
	}
	/**
	 * Same steps as the handler's close-card case, but run on the calling thread under the class
	 * lock.
	 */
	public boolean close_card(){
		synchronized (BluetoothLeManager.class) {
			if (mConnectionState != STATE_CONNECTED) {
				return false;
			}
			if(mTrafficCharacteristic!=null){
				mBluetoothGatt.setCharacteristicNotification(mTrafficCharacteristic,
						false);
	
					BluetoothGattDescriptor descriptor = mTrafficCharacteristic
							.getDescriptor(UUID
									.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
					descriptor
							.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
					FFLog.d("fudan", "write close notify command");
					mBluetoothGatt.writeDescriptor(descriptor);
			}
			
			byte[] merged = new byte[8];
			merged[0] = (byte) 0xFE;// traffic
			merged[1] = 0x01;// traffic
			merged[2]=(byte) ((merged.length >> 8) & 0xff);
			merged[3]=(byte) ((merged.length >> 0) & 0xff);
			merged[4]=(byte) (( 2 >> 8) & 0xff);
			merged[5]=(byte) (( 2 >> 0) & 0xff);
	
	
			if(mTrafficCharacteristic!=null){
				FFLog.d("fudan", "######## write close data to device ");
				writeRXCharacteristic(mTrafficCharacteristic,merged);						
			}
			trafficreseted = false;



			return true;
		}
	}
	
	boolean waittrafficdata = false;
	/**
	 * Wraps value in an 8-byte header: FE 01, the total length big-endian, cmdId 1, and seq bytes
	 * left at 0. Example: a 5-byte APDU becomes a 13-byte frame with length 00 0D, sent in one
	 * write. It waits up to 11 s for the cmdId 101 reply and returns its payload.
	 */
	public byte[] sendApdu(byte[]value){
		synchronized (BluetoothLeManager.class) {

			if (mConnectionState != STATE_CONNECTED) {
				return null;
			}
			byte[] merged = new byte[value.length + 8];
			merged[0] = (byte) 0xFE;// traffic
			merged[1] = 0x01;// traffic
			merged[2]=(byte) ((merged.length >> 8) & 0xff);
			merged[3]=(byte) ((merged.length >> 0) & 0xff);
			merged[4]=(byte) (( 1 >> 8) & 0xff);
			merged[5]=(byte) (( 1 >> 0) & 0xff);
			for(int j=0;j<value.length;j++){
				merged[8 + j] = value[j];							
			}
			
			cacheTrafficCount = merged.length;
			sendTrafficIndex = 0;
			for (int i=0;i<merged.length;i++){
				gtrafficvalue[i]=merged[i];
			}
			
			if(cacheTrafficCount>MAX_BLE_LEN){
				sendTrafficIndex = MAX_BLE_LEN;
			}else{
				sendTrafficIndex = cacheTrafficCount;
			}
			
			byte[]added = new byte[sendTrafficIndex];
			for(int i=0;i<added.length;i++){
				added[i] = gtrafficvalue[i];
			}
			FFLog.d("fudan", "DATA: len "+added.length);
			mTrafficCharacteristic.setValue(added);
			waittrafficdata = false;
			if (mBluetoothGatt != null) {
				mBluetoothGatt.writeCharacteristic(mTrafficCharacteristic);
			}

			
			int count = 0;
			while (!waittrafficdata && count <= 10) {
	
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}
			
			if (count > 10){
				return null;
			}
			return trafficdata;
		}
	}

	/**
	 * Integer estimate with truncation at each division. Example: 1000 walk steps at weight 60
	 * gives 60000*30/3600 = 500, then 500/17 = 29. 1000 run steps at weight 60 gives 60000*90/3600
	 * = 1500, then 1500/27 = 55.
	 */
	public int compute_calorie(int walk_steps,int run_steps,int weight)
	{
		int runcal = run_steps*weight;
		runcal = runcal*90;
		if (runcal != 0)
		{
			runcal = runcal / (60*60);
		}
		if (runcal != 0)
		{
			runcal = runcal /27;
		}

		int walkcal = walk_steps*weight;
		walkcal = walkcal*30;
		
		if (walkcal != 0)
		{
			walkcal = walkcal / (60*60);
		}
		if (walkcal != 0)
		{
			walkcal =walkcal/17;
		}

		int res = runcal + walkcal;

		return res;
	}
	
	boolean waitreadremind = false;
	byte[] retreminddata = null;
	/**
	 * Sub-command 34 with selector 11. The receiver fills the three configuration bytes and clears
	 * waitreadremind; it returns null after 11 polls.
	 */
	public byte[] getRemindConfig(){
		FFLog.d(TAG, "=== getRemindConfig ===");
		synchronized (BluetoothLeManager.class) {

		byte[] cmd = new byte[3];
		cmd[0] = 0;
		cmd[1] = 34;
		cmd[2] = 11;
		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "sendCloseAlarmRemind: resultHex " + resultHex);
		retreminddata = null;
		waitreadremind = true;
		if (mWriteCharacteristic != null) {
			FFLog.d(TAG, "sendReadAlarm to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		
		int count = 0;
		while (waitreadremind && count <= 10) {

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count++;
		}
		
		if (count > 10){
			return null;
		}
		
		return retreminddata;
	}
	}
	boolean set_snapshot_ok = false;
	/**
	 * Accepts only an image that decodes and measures exactly 64x48. beginsendpic then starts the
	 * chunk chain, and the loop waits up to 11 s for the confirmation after the eighth chunk.
	 */
	public boolean setSnapshot(String filepath){
		synchronized (BluetoothLeManager.class) {
		FFLog.d(TAG, "PATH:" + filepath);

		Bitmap b = BitmapFactory.decodeFile(filepath);
		if (b == null) {
			FFLog.d(TAG, "decode image failed");
			return false;
		}
		FFLog.d(TAG, "image width:" + b.getWidth() + " height:" + b.getHeight());
		if (!(b.getWidth() == 64 && b.getHeight() == 48)) {
			return false;
		}
		set_snapshot_ok = false;
		beginsendpic(b);

		int count = 0;
		while (!set_snapshot_ok && count <= 10) {

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count++;
		}
		
		if (count > 10){
			return false;
		}
		
		
		return set_snapshot_ok;
		}

	}
	boolean clear_snapshot_ok = false;
	/**
	 * Starts the clear and waits up to 11 s for the sub-command 36 reply that sets
	 * clear_snapshot_ok.
	 */
	public boolean clearSnapshot() {
		synchronized (BluetoothLeManager.class) {

			if (mConnectionState != STATE_CONNECTED) {
				return false;
			}
			clear_snapshot_ok = false;
			beginclearpic();
			int count = 0;
			while (!clear_snapshot_ok && count <= 10) {
	
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}
			
			if (count > 10){
				return false;
			}
			
			return clear_snapshot_ok;
		}
		
	}
	/**
	 * Announces an upgrade: sub-command 4 with the file size big-endian in bytes 2..5, a CRC16 of
	 * the whole file in bytes 6..7 and eight zero bytes, sent as cmdId 20002. The same 90 KiB
	 * limit as sendRomPackage applies.
	 */
	private boolean sendRomNotification(byte cmd_version, int cmd_type, String fblePath, int seq) {
		if (!Utils.checkFileExistence(fblePath)) {
			FFLog.d(TAG, "ROM file " + fblePath + " does not exists!");
			return false;
		}

		File f = new File(fblePath);
		int fsize = (int) Utils.getFileSize(f);
		if (!(fsize > 0 && fsize <= (1024 * 90))) {
			FFLog.d(TAG, "File size " + fsize + "  is invalid!");
			return false;
		}

		byte[] fbuf = Utils.readFileBinary(fblePath, fsize);
		if (fbuf == null) {
			FFLog.d(TAG, "Read file binary failed! size " + fsize);
			return false;
		}
		short checksum = CRC16.crc16_compute(fbuf);

		byte[] cmd = new byte[16];
		cmd[0] = cmd_version;
		cmd[1] = 0x04;// begin send rom
		cmd[2] = (byte) ((fsize >> 24) & 0xff);
		cmd[3] = (byte) ((fsize >> 16) & 0xff);
		cmd[4] = (byte) ((fsize >> 8) & 0xff);
		cmd[5] = (byte) ((fsize >> 0) & 0xff);
		cmd[6] = (byte) ((checksum >> 8) & 0xff);
		cmd[7] = (byte) ((checksum >> 0) & 0xff);

		cmd[8] = (byte) ((0 >> 24) & 0xff);
		cmd[9] = (byte) ((0 >> 16) & 0xff);
		cmd[10] = (byte) ((0 >> 8) & 0xff);
		cmd[11] = (byte) ((0 >> 0) & 0xff);
		cmd[12] = (byte) ((0 >> 24) & 0xff);
		cmd[13] = (byte) ((0 >> 16) & 0xff);
		cmd[14] = (byte) ((0 >> 8) & 0xff);
		cmd[15] = (byte) ((0 >> 0) & 0xff);
		byte[] merged = Utils.mergeFromFac(cmd, 20002, seq);
		String resultHex = Utils.bytesToHexString(merged);
		FFLog.d(TAG, "resultHex " + resultHex);
		if (mWriteCharacteristic != null) {
			FFLog.d(TAG, "write step response to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}
	
	String otapath = "";
	/**
	 * Stores the path for the later chunk requests. updaterom is set only when the announcement
	 * was sent. When not connected it reports onOTAError(0) at once.
	 */
	public boolean beginOTAUpgrade(String filepath){
		synchronized (BluetoothLeManager.class) {
			if (mConnectionState != STATE_CONNECTED) {
				if(mConnectListener!=null){
					mConnectListener.onOTAError(0);
				}
				return false;
			}
			otapath = filepath;
			boolean res = sendRomNotification((byte)0, 4, filepath, 100);
			if(res){
				updaterom = true;
			}
			return res;
		}
		
	}
	
	boolean waitreadversion = false;
	char[] readversion;
	/**
	 * Sends the same request as getFirmwareVersion and formats the result as "1.0." plus the byte,
	 * so 23 gives "1.0.23". It returns "-1" on timeout and null when not connected.
	 */
	public String getDisplayFirmwareVersion() {
		synchronized (BluetoothLeManager.class) {
			FFLog.d(TAG, "=== getFirmwareVersion === 52");
			if (mConnectionState != STATE_CONNECTED) {
				return null;
			}
			byte[] cmd = new byte[2];
			cmd[0] = 0;
			cmd[1] = 52;
			
			byte[] merged = Utils
					.mergeFromFac(
							cmd,
							4005,
							100);
			String resultHex = Utils.bytesToHexString(merged);
			FFLog.d(TAG, "getFirmwareVersion: resultHex " + resultHex);

			waitversion = true;
			firmwareversion = 0;
			if (mWriteCharacteristic != null) {
				FFLog.d(TAG, "getFirmwareVersion to watch");
				writeRXCharacteristic(mWriteCharacteristic, merged);

			}

			int count = 0;
			while (waitversion && count <= 10) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}

			if (count > 10) {

				return "-1";
			}
			return "1.0."+firmwareversion;
		}
	}
	/**
	 * Stays empty until a sub-command 8 frame arrives and becomes empty again on disconnect.
	 */
	public String getModel(){
		return cacheModel;
	}
}
