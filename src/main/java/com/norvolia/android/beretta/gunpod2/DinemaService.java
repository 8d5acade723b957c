/*
 * Scans BLE advertisements from devices named "Beretta GunPodII", decodes shot data from each one,
 * and rebroadcasts accepted events as "com.norvolia.android.gunpod2.event" intents. onCreate keeps
 * the Bluetooth adapter only if it is enabled. onStartCommand starts the scan and registers a
 * receiver that restarts scanning when the adapter turns back on, and onDestroy undoes both. A
 * device is handled when Dinema mode is active or its colon-free MAC is among the session's
 * devices. It is then GATT-connected once and tracked in connectedDevices until it disconnects.
 */
package com.norvolia.android.beretta.gunpod2;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Service that scans for GunPod devices over BLE, connects to them and broadcasts their shot and button events.
 */
public class DinemaService
		extends Service {

	private static final String TAG = "DinemaService";
	/**
	 * Static one-shot flag: the scan callback clears it after letting one button event through
	 * regardless of connection state.
	 */
	public static boolean forceSendEvent = false;
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
	private StateChangeReceiver stateReceiver = new StateChangeReceiver();
	/**
	 * Added to by the scan callback and removed from by the GATT callback, always under a lock on
	 * the set itself.
	 */
	private Set<BluetoothDevice> connectedDevices = new HashSet<BluetoothDevice>();
	/**
	 * Holds the last shot number seen per device; a shot event passes only if its number is
	 * greater.
	 */
	private Map<BluetoothDevice, Integer> lastShotNumbers = new HashMap<BluetoothDevice, Integer>();
	private Handler handler = null;
	private BluetoothGattCallback gattCallback = new GattStateCallback();
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// the advertisement must be long enough to hold the shot data
			if (scanRecord != null && scanRecord.length > 27) {
				if (device.getName() != null && device.getName().equals("Beretta GunPodII")) {
					// ShotData reads bytes 19 to 26, which is why the record must be longer than
					// 27 bytes.
					ShotData params = new ShotData(device.getName(), device.getAddress(), scanRecord, 19);
					Log.i(TAG, "Device found - " + timeFormat.format(new Date()) + " " + device.getName() + " " + params.describe());
					boolean proceed = MainApplication.getInstance().isDinemaActive();
					if (!proceed) {
						// Session device keys are MACs with the colons removed.
						String candidateMac = device.getAddress()
								.replace(":", "");
						proceed = ShootingSession
								.getInstance()
								.getDevices()
								.containsKey(candidateMac);
						Log.v(TAG, "Process:" + proceed);
					}
					if (proceed) {
						// check if device exist in connected devices list and if not then connect to it
						boolean connected = false;
						// The check and the add happen under one lock so only one advertisement
						// starts a connection for a given device.
						synchronized(connectedDevices) {
							if (!connectedDevices.contains(device)) {
								connectedDevices.add(device);
								connected = true;
							}
						}
						if (connected) {
							Log.w(TAG, "Connect: " + timeFormat.format(new Date()));
							// connectGatt is posted to the handler built on the main looper in
							// onCreate.
							handler.post(new Runnable() {
								@Override public void run() {
									device.connectGatt(getBaseContext(), false, gattCallback);
								}
							});
						}

						// try to register event
						int flags = params.getFlags();
						boolean allow = true;
						// Bit 0 of flags marks a button press; other advertisements are treated as
						// shot reports.
						if ((flags & 0x01) == 1) {
							if (DinemaService.forceSendEvent) {
								Log.e(TAG, "ForceSendButtonEvent");
								DinemaService.forceSendEvent = false;
							}
							else {
								// button pressed
								allow = connected;
							}
						}
						else {
							if (lastShotNumbers.containsKey(device)) {
								int oldIndex = lastShotNumbers.get(device);
								// Example: with 12 stored, a new 12 is dropped and 13 passes. The
								// stored value is replaced either way, so after a counter reset to
								// 0, that 0 is dropped but the following 1 passes.
								if (params.getShotNumber() <= oldIndex) {
									allow = false;
								}
							}
							lastShotNumbers.put(device, params.getShotNumber());
						}
						if (allow) {
							Log.i(TAG, "Shot: " + timeFormat.format(new Date()));
							Intent broadcastIntent = new Intent("com.norvolia.android.gunpod2.event");
							broadcastIntent.putExtra("flag", params.getFlags())
									.putExtra("number", params.getShotNumber())
									.putExtra("energy", params.getEnergy())
									.putExtra("address", params.getAddress())
									.putExtra("name", params.getName());
							DinemaService.this.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Log.w(TAG, "Unknown device");
					}
				}
			}
		}
	};
	private Map<BluetoothDevice, Integer> lastButtonPressNumbers = new HashMap<BluetoothDevice, Integer>();
	private BluetoothAdapter bluetoothAdapter = null;

	public DinemaService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.v(TAG, "OnCreate");
		// All three lifecycle methods lock on the class object so setting the adapter and starting
		// or stopping the scan do not interleave.
		synchronized (DinemaService.class) {
			BluetoothManager manager = (BluetoothManager) DinemaService.this.getSystemService(Context.BLUETOOTH_SERVICE);
			// Get the device's Bluetooth adapter
			bluetoothAdapter = manager.getAdapter();
			if (bluetoothAdapter != null) {
				if (!bluetoothAdapter.isEnabled()) {
					// A disabled adapter is treated as absent, so onStartCommand neither scans nor
					// registers the state receiver.
					bluetoothAdapter = null;
				}
			}
		}
		handler = new Handler(getBaseContext()
				.getMainLooper());
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		// stop looking for device and unregister from events
		synchronized (DinemaService.class) {
			if (bluetoothAdapter != null) {
				// The receiver is unregistered only when an adapter exists, matching the condition
				// under which onStartCommand registers it.
				unregisterReceiver(stateReceiver);
				try {
					bluetoothAdapter.stopLeScan(scanCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand");
		// start looking for device and register for events
		synchronized (DinemaService.class) {
			if (bluetoothAdapter != null) {
				Log.v(TAG, "Start scan");
				bluetoothAdapter.startLeScan(scanCallback);
				registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			}
		}
		// START_STICKY asks the system to restart the service after it is killed; the intent is
		// not read, so a null redelivery is harmless.
		return START_STICKY;
	}

	class GattStateCallback
			extends BluetoothGattCallback {

		@Override
		@SuppressLint("NewApi")
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			switch (newState) {
				default:
					break;
				// Removing the device lets its next advertisement reconnect, and close releases
				// the GATT client.
				case BluetoothProfile.STATE_DISCONNECTED:
					Log.i(TAG, "GATT disconnected - " + timeFormat.format(new Date()));
					synchronized(connectedDevices) {
						connectedDevices.remove(gatt.getDevice());
					}
					gatt.close();
					break;
				case BluetoothProfile.STATE_CONNECTING:
					Log.i(TAG, "GATT connecting - " + timeFormat.format(new Date()));
					break;
				case BluetoothProfile.STATE_CONNECTED:
					Log.i(TAG, "GATT connected - " + timeFormat.format(new Date()));
					break;
				case BluetoothProfile.STATE_DISCONNECTING:
					Log.i(TAG, "GATT disconnecting - " + timeFormat.format(new Date()));
					break;
			}
		}
	}

	public class ShotData {
		private String address;
		private int energy;
		private int flags;
		private String deviceName;
		private int shotNumber;
		private long timestamp;
		private byte versionMajor;
		private byte versionMinor;

		/**
		 * Reads, from startOffset: major version, minor version, flags, a four-byte little-endian
		 * shot number, then energy. Example: shot bytes 05 01 00 00 give 5 + 256 = 261. A top byte
		 * of 0x80 or more gives a negative int.
		 */
		public ShotData(String name, String macAddress, byte[] payload, int startOffset) {
			timestamp = System.currentTimeMillis();
			deviceName = name;
			// Colons are stripped so the address matches the session's device keys.
			address = macAddress == null ? null : macAddress.replace(":", "");
			int offset = startOffset;
			versionMajor = payload[offset++];
			versionMinor = payload[offset++];
			flags = payload[offset++] & 0xFF;
			// shot number is stored little-endian in four bytes
			shotNumber = payload[offset++] & 0xFF;
			shotNumber = (shotNumber + ((payload[offset++] & 0xFF) << 8));
			shotNumber = (shotNumber + ((payload[offset++] & 0xFF) << 16));
			shotNumber = (shotNumber + ((payload[offset++] & 0xFF) << 24));
			energy = (payload[offset++] & 0xFF);
		}

		public String getAddress() {
			return this.address;
		}

		public int getFlags() {
			return this.flags;
		}

		/**
		 * Used only for logging, for example "#261 F:0 V:1.2 E:40 MAC:..."; the version bytes are
		 * signed.
		 */
		public String describe() {
			return String.format(Locale.US, "#%d F:%d V:%d.%d E:%d MAC:%s", new Object[]{Integer
					
					.valueOf(this.shotNumber), Integer.valueOf(this.flags), Byte.valueOf(this.versionMajor),
					
					Byte.valueOf(this.versionMinor), Integer.valueOf(this.energy), this.address});
		}

		public int getEnergy() {
			return this.energy;
		}

		public String getName() {
			return this.deviceName;
		}

		public int getShotNumber() {
			return this.shotNumber;
		}
	}

	/**
	 * Only STATE_ON restarts the scan; STATE_OFF is just logged, and a missing EXTRA_STATE reads
	 * as -1 and matches neither.
	 */
	private class StateChangeReceiver
			extends BroadcastReceiver {
		private StateChangeReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED
					
					.equals(intent.getAction())) {
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
					Log.e(TAG, "BluetoothAdapter.STATE_OFF");
				}
				else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					Log.e(TAG, "BluetoothAdapter.STATE_ON");
					try {
						bluetoothAdapter.startLeScan(scanCallback);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
