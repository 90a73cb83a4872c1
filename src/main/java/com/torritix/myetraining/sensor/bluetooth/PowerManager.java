/*
 * Manages one Bluetooth LE cycling power sensor. connect scans for the requested address; the
 * first matching scan result stops the scan and opens a GATT connection 100 ms later. After
 * service discovery, notifications for power measurement are switched on, plus control point
 * indications in calibration mode, through a write queue that sends one write at a time. Each
 * power measurement becomes two local broadcasts: one with power, and one relabelled as speed and
 * cadence data. In calibration mode the first measurement sends an offset compensation request,
 * and the control point reply is broadcast as success or failure.
 */
package com.torritix.myetraining.sensor.bluetooth;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;
import static com.torritix.myetraining.sensor.bluetooth.BluetoothUtil.Defines.CHARACTERISTIC_CSC_MEASUREMENT;
import static com.torritix.myetraining.sensor.bluetooth.BluetoothUtil.Defines.CHARACTERISTIC_CYCLING_POWER_CONTROL_POINT;
import static com.torritix.myetraining.sensor.bluetooth.BluetoothUtil.Defines.CHARACTERISTIC_CYCLING_POWER_MEASUREMENT;
import static com.torritix.myetraining.sensor.bluetooth.BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG;
import static com.torritix.myetraining.sensor.bluetooth.BluetoothUtil.Defines.SERVICE_CYCLING_POWER;
import static com.torritix.myetraining.utils.Logging.printByteArray;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.utils.Logging;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class PowerManager {
	/**
	 * Opcode the sensor puts in byte 0 of a control point reply; byte 1 of that reply repeats the
	 * request opcode, which processCalibration checks.
	 */
	private static final int OPCODE_RESPONSE_CODE = 0x20;
	/**
	 * One-byte request written by startCalibration and matched against byte 1 of replies in
	 * processCalibration.
	 */
	private static final int OPCODE_START_OFFSET_COMPENSATION = 0x0C;

	private final Handler mainHandler;
	private final Context context;
	private String deviceAddress;
	private BluetoothGatt gatt;
	/**
	 * Read both in configureNotifications and in onCharacteristicChanged, so it must be set before
	 * services are discovered for the control point indications to be enabled.
	 */
	private boolean calibrationMode;
	/**
	 * Set on the first measurement in calibration mode and not cleared by this class, so the
	 * measurement path asks for calibration at most once per instance; retries after a failed
	 * write go through onCharacteristicWrite instead.
	 */
	private boolean calibrationRequestSent;

	/*
	 * Indicates whether a scan is currently in progress. This is an atomic boolean because it can
	 * be accessed by multiple threads.
	 */
	private final AtomicBoolean isScanning = new AtomicBoolean(false);

	/*
	 * Pending scan timeout for the most recent connect call.
	 */
	private Runnable scanTimeoutRunnable;

	/**
	 * Indicates whether a write request is outstanding
	 */
	private boolean isWriting;

	/*
	 * Characteristic/descriptor write queue. Used to keep track of outstanding write requests
	 * since all ble characteristic/descriptor writes must be serialized.
	 */
	private final Queue<Object> writeQueue = new ConcurrentLinkedQueue<Object>();

	/*
	 * Callback when a BLE advertisement has been found.
	 */
	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Older-platform scan path; both scan callbacks end in processScanResult, which
			// filters by address.
			processScanResult(device);
		}
	};

	public PowerManager(Context context) {
		// modernScanCallback is final, so both branches must assign it; below Lollipop it stays
		// null and the legacy scanCallback is used instead.
		if (shouldUseNewApi()) {
			modernScanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					BluetoothDevice device = result.getDevice();
					processScanResult(device);
				}
			};
		} else {
			this.modernScanCallback = null;
		}

		this.context = context;
		// Scan timeouts and delayed connects are posted here, so they run on the main thread, and
		// disconnect can drop all of them at once.
		this.mainHandler = new Handler(context.getMainLooper());
	}

	/*
	 * Set whether the power manager is in calibration mode
	 */
	void setCalibrationMode(boolean calibrationMode) {
		this.calibrationMode = calibrationMode;
	}

	/**
	 * Status broadcasts carry only the action and the device address; receivers use the address to
	 * tell sensors apart.
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		intent.putExtra(Constants.Extras.GATT_ADDRESS, this.deviceAddress);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * For a power measurement this sends two broadcasts with the same action: one under the
	 * measurement UUID with the power bundle, and one under the CSC measurement UUID with speed
	 * and cadence, so receivers can handle it like a speed/cadence sensor. For any other
	 * characteristic nothing is sent.
	 */
	private void broadcastUpdateData(final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(Constants.Actions.GATT_DATA_AVAILABLE);
		intent.putExtra(Constants.Extras.GATT_CHARACTERISTIC_UUID, characteristic.getUuid());
		intent.putExtra(Constants.Extras.GATT_ADDRESS, this.deviceAddress);
		byte[] data = characteristic.getValue();
		if (CHARACTERISTIC_CYCLING_POWER_MEASUREMENT.equals(characteristic.getUuid())) {
			log("Got power data: " + printByteArray(data));

			Bundle bundle = extractPower(characteristic);

			intent.putExtra(Constants.Extras.GATT_DATA, bundle);
			intent.putExtra(Constants.Extras.GATT_ADDRESS, this.deviceAddress);

			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

			int flags = characteristic.getIntValue(FORMAT_UINT16, 0);
			// The fixed part of the packet is the 16-bit flags (bytes 0-1) plus signed power
			// (bytes 2-3), so optional fields start at 4; flag bit 0 adds one pedal-balance byte.
			// Example: flags 0x0031 gives offset 5, and flags 0x0034 gives 4 + 2 = 6.
			int offset = (flags & 0x01) != 0 ? 5 : 4; // skip power, plus one byte if pedal power balance supported
			if ((flags & 0x04) != 0) {
				offset += 2; // skip accumulated torque
			}

			Bundle speedAndCadenceBundle = extractSpeedAndCadence(characteristic, offset);
			final Intent speedAndCadenceIntent = new Intent(Constants.Actions.GATT_DATA_AVAILABLE);
			speedAndCadenceIntent.putExtra(Constants.Extras.GATT_ADDRESS, this.deviceAddress);
			speedAndCadenceIntent.putExtra(Constants.Extras.GATT_CHARACTERISTIC_UUID, CHARACTERISTIC_CSC_MEASUREMENT);
			speedAndCadenceIntent.putExtra(Constants.Extras.GATT_DATA, speedAndCadenceBundle);
			LocalBroadcastManager.getInstance(context).sendBroadcast(speedAndCadenceIntent);
		}
	}

	/**
	 * Flag 0x10 means a 32-bit wheel count plus a 16-bit wheel time follow at offset; flag 0x20
	 * means a 16-bit crank count plus a 16-bit crank time follow the wheel data. Example with both
	 * set and offset 6: wheel revs at bytes 6-9, wheel time at 10-11, crank revs at 12-13, crank
	 * time at 14-15.
	 */
	private Bundle extractSpeedAndCadence(BluetoothGattCharacteristic characteristic, int offset) {
		final int flags = characteristic.getIntValue(FORMAT_UINT16, 0);
		boolean wheelRevolutionsPresent = (flags & 0x10) != 0;
		boolean crankRevolutionPresent = (flags & 0x20) != 0;

		log("Wheel revolution present " + wheelRevolutionsPresent + ", crank revolution present " +
				crankRevolutionPresent);

		// -1 marks a missing field while decoding; missing counts are set to 0 before bundling,
		// and missing event times stay 0.
		int crankRevolutions = -1;
		int wheelRevolutions = -1;
		long lastCrankEventTime = 0;
		long lastWheelEventTime = 0;
		if (wheelRevolutionsPresent) {
			wheelRevolutions = characteristic.getIntValue(FORMAT_UINT32, offset);
			offset += 4;
			lastWheelEventTime = characteristic.getIntValue(FORMAT_UINT16, offset);
			offset += 2;
			if (crankRevolutionPresent) {
				crankRevolutions = characteristic.getIntValue(FORMAT_UINT16, offset);
				offset += 2;
				lastCrankEventTime = characteristic.getIntValue(FORMAT_UINT16, offset);
			}
		} else if (crankRevolutionPresent) {
			crankRevolutions = characteristic.getIntValue(FORMAT_UINT16, offset);
			offset += 2;
			lastCrankEventTime = characteristic.getIntValue(FORMAT_UINT16, offset);
		}

		log("Wheel revolutions: " + wheelRevolutions + ", crank revolutions: " + crankRevolutions);

		if (crankRevolutions < 0) {
			crankRevolutions = 0;
		}

		if (wheelRevolutions < 0) {
			wheelRevolutions = 0;
		}

		Bundle bundle = new Bundle();
		bundle.putInt(BluetoothLeService.Keys.CRANK_REVOLUTIONS, crankRevolutions);
		bundle.putLong(BluetoothLeService.Keys.LAST_CRANK_EVENT_TIME, lastCrankEventTime);
		bundle.putInt(BluetoothLeService.Keys.WHEEL_REVOLUTIONS, wheelRevolutions);
		bundle.putLong(BluetoothLeService.Keys.LAST_WHEEL_EVENT_TIME, lastWheelEventTime);
		// The raw bytes are the whole power measurement packet, not a CSC-format packet, even
		// though the intent is labelled with the CSC UUID.
		bundle.putByteArray(BluetoothLeService.Keys.RAW_DATA, characteristic.getValue());
		return bundle;
	}

	private Bundle extractPower(BluetoothGattCharacteristic characteristic) {
		Bundle bundle = new Bundle();

		// Instantaneous power is a signed little-endian 16-bit value at bytes 2-3; for example,
		// bytes 0xFA 0x00 decode to 250.
		int power = characteristic.getIntValue(FORMAT_SINT16, 2);
		log("Power decoded: " + power);
		bundle.putInt(BluetoothLeService.Keys.INSTANTANEOUS_POWER, power);

		return bundle;
	}

	/*
	 * Start the offset compensation calibration by writing the request to the power control point
	 * characteristic.
	 */
	private void startCalibration() {
		// Does nothing when there is no connection or no control point. The request goes through
		// write(), so it waits behind any pending descriptor writes.
		BluetoothGattCharacteristic characteristic = getPowerControlPointCharacteristic();
		if (characteristic != null) {
			byte value[] = new byte[1];
			value[0] = (byte) OPCODE_START_OFFSET_COMPENSATION;
			// The value is set on the shared characteristic object, and that same reference is
			// queued, so the bytes are read when the write actually runs.
			characteristic.setValue(value);
			write(characteristic);
			log("Requested write for power control point characteristic");
		}
	}

	private boolean supportsCalibration(BluetoothGattCharacteristic characteristic) {
		return true;
	}

	/**
	 * Expected reply: byte 0 is 0x20, byte 1 is the request opcode, byte 2 is the result (1 means
	 * success), then an optional offset. A 4-byte reply gives a UINT8 offset at byte 3; a longer
	 * reply gives a UINT16 offset at bytes 3-4; a 3-byte reply gives 0. Example: 20 0C 01 10 02
	 * decodes to offset 0x0210 = 528. Other opcodes are ignored.
	 */
	private void processCalibration(BluetoothGattCharacteristic characteristic) {
		int format = FORMAT_UINT8;
		int length = characteristic.getValue().length;

		int opCode = characteristic.getIntValue(format, 0);
		if (opCode == OPCODE_RESPONSE_CODE) {
			log("Received response to operation request");
			int requestCode = characteristic.getIntValue(format, 1);
			if (requestCode == OPCODE_START_OFFSET_COMPENSATION) {
				log("Received response to calibration request");
				int calibrationResponseCode = characteristic.getIntValue(format, 2);
				if (calibrationResponseCode == 1) {
					log("Calibration succeeded");

					int newOffset = 0;
					if (length == 4) {
						newOffset = characteristic.getIntValue(FORMAT_UINT8, 3);
					} else if (length > 4) {
						newOffset = characteristic.getIntValue(FORMAT_UINT16, 3);
					}

					final Intent intent = new Intent(Constants.Actions.GATT_CALIBRATION_SUCCESS);
					intent.putExtra(Constants.Extras.GATT_ADDRESS, this.deviceAddress);
					intent.putExtra(Constants.Extras.GATT_DATA, newOffset);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				} else {
					log("Calibration failed");
					final Intent intent = new Intent(Constants.Actions.GATT_CALIBRATION_FAILURE);
					intent.putExtra(Constants.Extras.GATT_ADDRESS, this.deviceAddress);
					// On failure the broadcast data is the sensor's result code itself, not an
					// offset.
					intent.putExtra(Constants.Extras.GATT_DATA, calibrationResponseCode);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
			} else {
				log("Unexpected response for request code " + requestCode);
			}
		}
	}

	/**
	 * Returns null while not connected, after close, or when the cycling power service is absent;
	 * callers must check.
	 */
	private BluetoothGattCharacteristic getPowerMeasurementCharacteristic() {
		BluetoothGattCharacteristic characteristic = null;

		if (this.gatt != null) {
			BluetoothGattService service = this.gatt.getService(SERVICE_CYCLING_POWER);
			if (service != null) {
				characteristic = service.getCharacteristic(CHARACTERISTIC_CYCLING_POWER_MEASUREMENT);
			} else {
				log("Power service not found");
			}
		} else {
			log("gatt == null in getPowerCharacteristic");
		}

		return characteristic;
	}

	/**
	 * Same lookup as above, but a missing gatt returns null without logging.
	 */
	private BluetoothGattCharacteristic getPowerControlPointCharacteristic() {
		BluetoothGattCharacteristic characteristic = null;

		if (this.gatt != null) {
			BluetoothGattService service = this.gatt.getService(SERVICE_CYCLING_POWER);
			if (service != null) {
				characteristic = service.getCharacteristic(CHARACTERISTIC_CYCLING_POWER_CONTROL_POINT);
			} else {
				log("Power service not found");
			}
		}

		return characteristic;
	}

	/*
	 * Enable notifications for the measurement characteristic, and indications for the control
	 * point characteristic in calibration mode
	 */
	private void configureNotifications() {
		// Runs after successful service discovery. setCharacteristicNotification only enables
		// local delivery; the descriptor write is what tells the sensor to send. Both descriptor
		// writes go through the queue, so the control point write waits until onDescriptorWrite
		// for the first one.
		if (this.gatt != null) {
			BluetoothGattCharacteristic powerMeasurementCharacteristic = getPowerMeasurementCharacteristic();
			if (powerMeasurementCharacteristic != null) {
				int properties = powerMeasurementCharacteristic.getProperties();
				if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
					gatt.setCharacteristicNotification(powerMeasurementCharacteristic, true);
					BluetoothGattDescriptor descriptor = powerMeasurementCharacteristic.getDescriptor(DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					write(descriptor);
					log("Requested notification descriptor write for power measurement characteristic");
				} else {
					log("Power measurement characteristic does not support notifications");
				}
			} else {
				log("Power measurement characteristic not found");
			}

			if (this.calibrationMode) {
				BluetoothGattCharacteristic powerControlPointCharacteristic = getPowerControlPointCharacteristic();
				if (powerControlPointCharacteristic != null) {
					powerControlPointCharacteristic.getProperties();
					gatt.setCharacteristicNotification(powerControlPointCharacteristic, true);
					BluetoothGattDescriptor descriptor = powerControlPointCharacteristic.getDescriptor(DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
					// Indications are enabled here because control point replies, which
					// processCalibration handles, arrive on this characteristic.
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
					write(descriptor);
					log("Requested notification descriptor write for power control point characteristic");
				} else {
					log("Power control point characteristic not found");
				}
			}
		}
	}

	/**
	 * Scans for the Bluetooth LE device and connects to its GATT server once it is found.
	 *
	 * @param deviceAddress The device address of the destination device.
	 * @return Return true if the scan for the device was started. The connection result is
	 * reported asynchronously through broadcasts.
	 */
	public boolean connect(String deviceAddress) {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Returns false without scanning when there is no adapter or the address is null or empty.
		if (adapter != null && !TextUtils.isEmpty(deviceAddress)) {
			// Stored before scanning because processScanResult matches advertisements against it
			// and every broadcast is tagged with it.
			this.deviceAddress = deviceAddress;

			/*
			 * Kick off a ble scan. Use the LE scanner where available, the deprecated startLeScan
			 * otherwise.
			 */
			if (shouldUseNewApi()) {
				BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
				if (bluetoothLeScanner != null) {
					bluetoothLeScanner.startScan(modernScanCallback);
					Logging.debug("---> Using new scan mode");
				}
			} else {
				adapter.startLeScan(scanCallback);
			}

			// isScanning gates processScanResult, the timeout and disconnect; whichever path stops
			// the scan clears it.
			isScanning.set(true);

			/*
			 * Stop the scan after 12 seconds.
			 */
			if (scanTimeoutRunnable != null) {
				mainHandler.removeCallbacks(scanTimeoutRunnable);
			}
			scanTimeoutRunnable = new Runnable() {
				@Override
				public void run() {
					// If the device was found first, processScanResult has already cleared the
					// flag, and the timeout does nothing.
					if (isScanning.get()) {
						BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
						if (adapter != null) {

							/* Stop the scan */
							if (shouldUseNewApi()) {

								try {
									BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
									if (bluetoothLeScanner != null) {
										bluetoothLeScanner.stopScan(modernScanCallback);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							} else {

								try {
									adapter.stopLeScan(scanCallback);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}
						isScanning.set(false);
					}
				}
			};
			// 12000 ms is the 12-second scan window.
			mainHandler.postDelayed(scanTimeoutRunnable, 12000);
			return true;
		}

		return false;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		// Drops the pending scan timeout and any pending connect; connect() posts them again.
		mainHandler.removeCallbacksAndMessages(null);
		if (isScanning.get()) {
			final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				if (shouldUseNewApi()) {

					try {
						BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
						if (bluetoothLeScanner != null) {
							bluetoothLeScanner.stopScan(modernScanCallback);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {

					try {
						adapter.stopLeScan(scanCallback);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

			isScanning.set(false);
		}

		// Emptying the queue and the busy flag means a later connection starts with no stale
		// writes blocking it.
		writeQueue.clear();
		isWriting = false;

		// disconnect leaves the gatt object open; close() must still be called to release it and
		// set the field to null.
		BluetoothGatt gatt = this.gatt;
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public void close() {
		// After gatt is set to null, the characteristic getters return null, so
		// configureNotifications and startCalibration do nothing until the next connect.
		if (gatt != null) {
			log("closing power");
			try {
				gatt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			gatt = null;
		}
	}

	/*
	 * Do a write. Synchronize against the queued values to ensure only one write happens at a time
	 */
	private synchronized void write(Object value) {
		// Writes right away only when the link is idle and nothing is queued; otherwise appends in
		// order, so descriptor and control point writes go out one at a time.
		if (writeQueue.isEmpty() && !isWriting) {
			doWrite(value);
		} else {
			writeQueue.add(value);
		}
	}

	/*
	 * Perform the next pending write if no write is outstanding.
	 */
	private void nextWrite() {
		// Called from doWrite while write() holds the lock, and from onDescriptorWrite inside a
		// synchronized block, so the queue and the flag change under the same monitor.
		if (!writeQueue.isEmpty() && !isWriting) {
			doWrite(writeQueue.poll());
		}
	}

	/**
	 * Perform the write and set the isWriting flag
	 */
	private void doWrite(Object value) {
		if (value instanceof BluetoothGattCharacteristic) {
			// isWriting takes the return value of writeCharacteristic. If the stack rejects the
			// write (false), the flag stays false and nextWrite moves on to the next queued item,
			// so a rejected write is dropped.
			isWriting = this.gatt.writeCharacteristic((BluetoothGattCharacteristic) value);
		} else if (value instanceof BluetoothGattDescriptor) {
			isWriting = this.gatt.writeDescriptor((BluetoothGattDescriptor) value);
		}

		// After an accepted write isWriting is true, so this call does nothing until a write
		// callback clears the flag.
		nextWrite();
	}

	private void log(String msg) {

		// Log lines are sent as local broadcasts tagged with the device address, not written to
		// the system log.
		Intent intent = new Intent(Constants.Actions.GATT_LOG);
		intent.putExtra(Constants.Extras.GATT_ADDRESS, this.deviceAddress);
		intent.putExtra(Constants.Extras.GATT_ADDRESS, this.deviceAddress);
		intent.putExtra(Constants.Extras.GATT_LOG, msg);
		LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
	}

	private boolean shouldUseNewApi() {
		// Lollipop (API 21) is the first level with BluetoothLeScanner; older levels use
		// startLeScan and stopLeScan.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/*
	 * Callback for new BLE scan results when the LE scanner is used.
	 */
	private final ScanCallback modernScanCallback;

	private void processScanResult(final BluetoothDevice device) {
		/* Connect to and stop scanning for the device with the requested address */
		if (device.getAddress().equals(this.deviceAddress) && isScanning.get()) {

			/*
			 * Connect after a short delay.
			 */
			mainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					log("Connecting power");

					// autoConnect is false, so this tries a direct connection instead of waiting
					// for the device in the background.
					gatt = device.connectGatt(context, false, new BluetoothGattCallback() {

						@Override
						public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
							log("onCharacteristicChanged: " + characteristic.getUuid());
							if (CHARACTERISTIC_CYCLING_POWER_MEASUREMENT.equals(characteristic.getUuid())) {
								broadcastUpdateData(characteristic);

								// The first measurement shows that notifications are working, so
								// it is the point where the calibration request is sent.
								if (calibrationMode && !calibrationRequestSent) {
									calibrationRequestSent = true;

									if (!supportsCalibration(characteristic)) {
										final Intent intent = new Intent(Constants.Actions.GATT_CALIBRATION_UNAVAILABLE);
										intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
										LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
									} else {
										startCalibration();
									}
								}
							} else if (CHARACTERISTIC_CYCLING_POWER_CONTROL_POINT.equals(characteristic.getUuid())) {
								processCalibration(characteristic);
							}
						}

						@Override
						public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
							// On connect, service discovery is started; its result arrives in
							// onServicesDiscovered, which sets up the notifications.
							if (newState == BluetoothGatt.STATE_CONNECTED) {
								broadcastUpdate(Constants.Actions.GATT_CONNECTED);
								log("onConnectionStateChange power: connected");

								// Attempts to discover services after successful connection.
								if (!gatt.discoverServices()) {
									log("Unable to discover services");
								}
							} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
								log("onConnectionStateChange power: disconnected");
								broadcastUpdate(Constants.Actions.GATT_DISCONNECTED);
							}
						}

						@Override
						public void onServicesDiscovered(BluetoothGatt gatt, int status) {
							log("onServicesDiscovered power: " + status);

							// Notifications are configured only after discovery succeeds; with any
							// other status the connection stays up but no data arrives.
							if (status == BluetoothGatt.GATT_SUCCESS) {
								broadcastUpdate(Constants.Actions.GATT_SERVICES_DISCOVERED);
								configureNotifications();
							}
						}

						@Override
						public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
							log("onDescriptorWrite power, descriptor " + descriptor.getUuid() + " written with status " + status);
							// Locks the same monitor as write(), so clearing the flag and sending
							// the next queued write happen together.
							synchronized (PowerManager.this) {
								isWriting = false;
								nextWrite();
							}
						}

						@Override
						public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
							log("Characteristic " + characteristic.getUuid() + " written with status " + status);
							synchronized (PowerManager.this) {
								isWriting = false;
							}

							// Retry the calibration request if the write failed
							if (characteristic.getUuid().equals(CHARACTERISTIC_CYCLING_POWER_CONTROL_POINT)) {
								// Only GATT_FAILURE causes a retry, and each retry queues a fresh
								// request through startCalibration; other error statuses are not
								// retried.
								if (status == BluetoothGatt.GATT_FAILURE) {
									startCalibration();
								}
							}
						}
					});
				}
			}, 100);

			// The scan is stopped right away rather than when the delayed connect runs.
			if (isScanning.get()) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter != null) {

					/* Stop the scan */
					if (shouldUseNewApi()) {
						BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
						if (bluetoothLeScanner != null) {
							bluetoothLeScanner.stopScan(modernScanCallback);
						}
					} else {
						try {
							adapter.stopLeScan(scanCallback);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				isScanning.set(false);
			}
		}
	}
}
