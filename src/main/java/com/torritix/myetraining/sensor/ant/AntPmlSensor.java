/*
 * Reads and writes single EEPROM values and a fixed PML address block on an ANT device over its
 * own service channel, reports each result to a PmlConfigurable.Delegate, and reconnects when the
 * channel stays silent. Each request method sets currentOperation, marks an operation in progress,
 * sends one broadcast or burst page and schedules a timeout message on a main-looper Handler. ANT
 * callbacks turn incoming ACK, NACK, read and burst pages into Handler messages chosen by
 * currentOperation. The Handler then finishes the operation, resends it using the shared tryCount,
 * or reports failure after RETRY_COUNT attempts. Calls to any request method while an operation is
 * in progress return without doing anything. A timeout armed when the channel opens releases the
 * channel and acquires it again if no ANT message arrived in time.
 */
package com.torritix.myetraining.sensor.ant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.torritix.myetraining.real.calibration2016.CrcUtils;
import com.torritix.myetraining.sensor.PmlConfigurable;
import com.torritix.myetraining.sensor.PmlConfigurableSensor;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.shared.SpeedAndCadenceSensorImpl;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Speed-and-cadence behaviour comes from the superclass; this class adds a separate ANT service
 * channel for configuration and receives that channel's traffic as its listener.
 */
public class AntPmlSensor extends SpeedAndCadenceSensorImpl
	implements PmlConfigurableSensor, DeviceChannelController.OnAntMessageReceivedListener {
	
	/**
	 * Attempts per operation: every NACK or timeout increments tryCount, and reaching this value
	 * fails the operation, so a request is sent at most five times.
	 */
	private static final int RETRY_COUNT = 5;
	/**
	 * Start of the EEPROM block used by all three PML address operations; it is sent
	 * little-endian, so 0x31A goes out as low byte 0x1A, then high byte 0x03.
	 */
	private static final int PML_ADDRESS_START = 0x31A;
	
	/**
	 * Delays in milliseconds for Handler.sendMessageDelayed; the reconnect delay is the gap
	 * between releasing a silent channel and acquiring it again.
	 */
	private static final long INTERVAL_RECONNECT_UPON_TIMEOUT = 500;
	private static final long INTERVAL_CONNECTION_TIMEOUT = 10000;	
	private static final long INTERVAL_READ_NEXT_TIMEOUT = 20000;
	private static final long INTERVAL_WRITE_NEXT_TIMEOUT = 20000;
	private static final long INTERVAL_BURST_READ_NEXT_TIMEOUT = 15000;
	private static final long INTERVAL_BURST_WRITE_NEXT_TIMEOUT = 15000;
	
	/**
	 * Handler message codes; ANT callbacks and failed sends post these so every step of an
	 * operation runs on the Handler's looper.
	 */
	private static class What {
		static final int RECONNECT = 0;
		static final int EEPROM_WRITE_ACK = 2;
		static final int EEPROM_WRITE_NACK = 3;
		static final int EEPROM_WRITE_TIMEOUT = 4;
		static final int EEPROM_READ_ACK = 5;
		static final int EEPROM_READ_NACK = 6;
		static final int EEPROM_READ_TIMEOUT = 7;
		static final int EEPROM_BURST_READ_ACK = 8;
		static final int EEPROM_BURST_READ_NACK = 9;
		static final int EEPROM_BURST_READ_TIMEOUT = 10;
		static final int EEPROM_BURST_WRITE_ACK = 11;
		static final int EEPROM_BURST_WRITE_NACK = 12;
		static final int EEPROM_BURST_WRITE_TIMEOUT = 13;
		static final int CONNECTION_TIMEOUT = -1;
	}
		
	/**
	 * ACK, NACK, EEPROM_READ and CAPABILITIES are matched against byte 1 of received messages,
	 * while EEPROM_READ, EEPROM_READ_BURST and EEPROM_WRITE_BURST begin outgoing requests.
	 */
	private static class DP {
		static final int ACK = 0xFF;
		static final int NACK = 0xFE;
		static final int EEPROM_READ = 2;
		static final int EEPROM_WRITE = 3;
		static final int EEPROM_READ_BURST = 0x21;
		static final int EEPROM_WRITE_BURST = 0x20;
		static final int CAPABILITIES = 22;
	}
	
	/**
	 * Selects which Handler branch and which delegate callback an ACK, NACK or reply leads to; the
	 * value stays set after an operation ends.
	 */
	private static class Operation {
		static final int NONE = 0;
		static final int READ_CAPABILITIES = 1;
		static final int WRITE = 2;
		static final int READ = 3;
		static final int READ_PML_ADDRESS = 4;
		static final int ERASE_PML_ADDRESS = 5;
		static final int WRITE_PML_ADDRESS = 6;
	}
	
	private static final int BURST_BUFFER_SIZE = 512;
	private static final int MAX_NUMBER_OF_VALUES_PER_BURST_PAGE = 4;
		
	private PmlConfigurable.Delegate delegate;
	private final DeviceChannelController serviceChannel;

	private final Handler handler;
	
	/**
	 * Set by every request method except readCapabilities; cleared on success, on final failure
	 * and by disconnect. While it is true, new requests are ignored.
	 */
	private boolean operationInProgress;
	/**
	 * Reset by disconnect and by the connection timeout; the next ANT message sets it, cancels the
	 * timeout and calls onPmlConnected.
	 */
	private boolean firstServiceMessageReceived;
	
	/**
	 * Shared retry counter; a non-retry call resets it and every NACK or timeout message
	 * increments it.
	 */
	private int tryCount;
	private int address;
	private int currentOperation = Operation.NONE;
	/**
	 * Holds the value to write (sensorId for a PML write, 0 for an erase), the last decoded read,
	 * or -1 after a failed read.
	 */
	private int value = -1;
	/**
	 * Reassembles an incoming burst; refilled from index 0 when a first burst message arrives, and
	 * never grows past 512 bytes.
	 */
	private byte[] burstBuffer = new byte[BURST_BUFFER_SIZE];
	private int burstBufferIndex;
	/**
	 * Payload length in bytes for a PML write or erase, and also the sent threshold at which
	 * writePmlAddress reports completion.
	 */
	private int valuesToWriteCount = 0;
	
	public AntPmlSensor(int deviceNumber, long boundInternalId, Context appContext) {
		super(-1, boundInternalId, appContext);
	
		// Bound to the main looper, so timeouts, retries and delegate calls all run on the main
		// thread; the handler keeps only a weak reference to this sensor.
		handler = new InnerHandler(this, appContext.getMainLooper());
		
		// The channel parameters are fixed; only the device number comes from the caller.
		serviceChannel = new DeviceChannelController.Builder(appContext)
			.forDevice(deviceNumber)
			.withDeviceType(19)
			.withRfFrequency(71)
			.withChannelPeriod(31814)
			.withTxType(1)
			.usingAntNetwork()
			.create();
		
		serviceChannel.setOnAntMessageReceivedListener(this);
	}
	
	public void connect() {
		serviceChannel.open();
	}
	
	/**
	 * Clearing both flags and every pending Handler message keeps queued timeouts, retries and
	 * reconnects from acting after the channel closes.
	 */
	public void disconnect() {
		firstServiceMessageReceived = false;
		operationInProgress = false;
		handler.removeCallbacksAndMessages(null);
		serviceChannel.close();
	}
	
	@Override
	public void setLogListener(Sensor.LogListener logListener) {
		super.setLogListener(logListener);
		// The service channel logs through the same listener as the sensor.
		serviceChannel.setLogListener(logListener);
	}
	
	@Override
	public void setDelegate(PmlConfigurable.Delegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void readCapabilities() {
		// Does not set operationInProgress and arms no timeout or retry; the reply is handled
		// directly in onAntMessageReceived.
		if (operationInProgress) return;
		
		currentOperation = Operation.READ_CAPABILITIES;
		requireCapabilities();
	}
	
	@Override
	public void readEeprom(int address, int delta) {
		if (operationInProgress) return;
		
		operationInProgress = true;
		currentOperation = Operation.READ;
		this.address = address;
		read(null, false);		
	}
	
	@Override
	public void writeEeprom(int address, int value) {
		if (operationInProgress) return;
		
		operationInProgress = true;
		currentOperation = Operation.WRITE;
		this.address = address;
		this.value = value;
		// ack 0 sends the request; a later ACK re-enters write with ack 1 to finish.
		write(false, 0);
	}
	
	@Override
	public void readPmlAddress() {
		if (operationInProgress) return;
		
		operationInProgress = true;
		currentOperation = Operation.READ_PML_ADDRESS;
		address = PML_ADDRESS_START;

		readPmlAddress(null, false);
	}
	
	@Override
	public void erasePmlAddress() {
		if(operationInProgress) return;
		
		operationInProgress = true;
		currentOperation = Operation.ERASE_PML_ADDRESS;
		address = PML_ADDRESS_START;
		// Eight zero bytes are burst-written from PML_ADDRESS_START.
		valuesToWriteCount = 8;
		value = 0;
		writePmlAddress(false, 0);
	}
	
	@Override
	public void writePmlAddress(int sensorId) {
		if(operationInProgress) return;
		
		operationInProgress = true;
		currentOperation = Operation.WRITE_PML_ADDRESS;
		address = PML_ADDRESS_START;
		// Two bytes, sensorId low byte first: 0x1234 is written as 0x34, 0x12.
		valuesToWriteCount = 2;
		value = sensorId;
		
		writePmlAddress(false, 0);
	}
	
	@Override
	public void onAntMessageReceived(byte[] bytes) {
		if (!firstServiceMessageReceived) {
			log("first ANT message received");
			firstServiceMessageReceived = true;
			
			handler.removeMessages(What.CONNECTION_TIMEOUT);
			
			if (delegate!=null) delegate.onPmlConnected();
		}
		
		// Byte 1 selects the page type; ACK, NACK and read replies that have no branch for
		// currentOperation are dropped.
		int whatReceived = MessageUtils.numberFromByte(bytes[1]);
		
		if (whatReceived == DP.CAPABILITIES) {
			log("Received capabilities: " + Logging.printByteArray(bytes));
			// Bit 7 of byte 4 flags virtual power sensor support and bit 2 flags temperature
			// compensation; 0x84 sets both, 0x80 only the first.
			boolean isVpsSupported = ((bytes[4] & 128) >> 7) != 0;
			boolean isTemperatureCompensationSupported = ((bytes[4] & 4) >> 2) != 0;
			if (delegate!=null) {
				PmlConfigurable.Capabilities capabilities = new PmlConfigurable.Capabilities();
				capabilities.setVirtualPowerSensorSupported(isVpsSupported);
				capabilities.setTemperatureCompensationSupported(isTemperatureCompensationSupported);
				delegate.onCapabilitiesReceived(capabilities);
			}
		}
		
		else if (whatReceived == DP.ACK) {
			// One ACK completes any write: a plain write finishes through write(false, 1), and a
			// PML write or erase through writePmlAddress with sent equal to valuesToWriteCount.
			// ACKs during reads are ignored.
			log("ACK received");
			if (currentOperation == Operation.WRITE) {
				handler.obtainMessage(What.EEPROM_WRITE_ACK).sendToTarget();
			}
			else if (currentOperation == Operation.ERASE_PML_ADDRESS) {
				handler.obtainMessage(What.EEPROM_BURST_WRITE_ACK).sendToTarget();
			}
			else if (currentOperation == Operation.WRITE_PML_ADDRESS) {
				handler.obtainMessage(What.EEPROM_BURST_WRITE_ACK).sendToTarget();
			}
		}
		
		else if (whatReceived == DP.NACK) {
			// Each NACK becomes the NACK message for the current operation's kind, which retries
			// the request or fails it after RETRY_COUNT.
			log("NACK received");
			if (currentOperation == Operation.READ) {
				handler.obtainMessage(What.EEPROM_READ_NACK).sendToTarget();
			}
			else if (currentOperation == Operation.READ_PML_ADDRESS) {
				handler.obtainMessage(What.EEPROM_BURST_READ_NACK).sendToTarget();
			}
			else if (currentOperation == Operation.WRITE) {
				handler.obtainMessage(What.EEPROM_WRITE_NACK).sendToTarget();
			}
			else if (currentOperation == Operation.ERASE_PML_ADDRESS) {
				handler.obtainMessage(What.EEPROM_BURST_WRITE_NACK).sendToTarget();
			}
			else if (currentOperation == Operation.WRITE_PML_ADDRESS) {
				handler.obtainMessage(What.EEPROM_BURST_WRITE_NACK).sendToTarget();
			}
		}
		else if (whatReceived == DP.EEPROM_READ) {
			if (currentOperation == Operation.READ) {
				log("received response for EEPROM READ");
				// The raw message is passed on so read can decode bytes 2 and 3.
				handler.obtainMessage(What.EEPROM_READ_ACK, bytes).sendToTarget();
			}
		}
	}
	
	@Override
	public void onAntBurstReceived(BurstTransferDataMessage msg) {
		// A first message restarts reassembly; without this reset a new burst would be appended
		// after the previous one.
		if (msg.isFirstMessage()) {
			Arrays.fill(burstBuffer, (byte) 0);
			burstBufferIndex = 0;
		}
		
		byte[] payload = msg.getPayload();
		log("BURST raw payload: " + Logging.printByteArray(payload));
		// Bytes beyond 512 in total are dropped instead of overflowing the buffer.
		int count = Math.min(payload.length, BURST_BUFFER_SIZE - burstBufferIndex);
		if (count > 0) {
			System.arraycopy(payload, 0, burstBuffer, burstBufferIndex, count);
			burstBufferIndex += count;
		}
		
		if (msg.isLastMessage()) {
			log("received response for EEPROM READ (BURST)");
			// The Handler gets a copy, so a burst arriving before the message is handled cannot
			// change the data it decodes. The message is posted whatever currentOperation is, and
			// is always decoded as a PML address read.
			byte[] copy = Arrays.copyOf(burstBuffer, BURST_BUFFER_SIZE);
			handler.obtainMessage(What.EEPROM_BURST_READ_ACK, copy).sendToTarget();
		}
	}
	
	@Override
	public void onChannelOpened() {
		// Armed each time the channel opens; the first ANT message cancels it, otherwise it fires
		// after 10 s.
		Message msg = handler.obtainMessage(What.CONNECTION_TIMEOUT);
		handler.sendMessageDelayed(msg, INTERVAL_CONNECTION_TIMEOUT);
	}
	
	@Override
	public void onChannelClosed() {
		// Posted so that onPmlDisconnected reaches the delegate on the main looper, like the other
		// callbacks.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (delegate!=null) {
					delegate.onPmlDisconnected();
				}
			}
		});
	}
	
	private static class InnerHandler extends Handler {
		
		/**
		 * Queued or delayed messages do not keep the sensor alive; once it is collected they are
		 * dropped.
		 */
		private final WeakReference<AntPmlSensor> selfRef;
		
		InnerHandler(AntPmlSensor self, Looper looper) {
			super(looper);
			selfRef = new WeakReference<AntPmlSensor>(self);
		}
		
		@Override
		public void handleMessage(Message msg) {
			AntPmlSensor self = selfRef.get();
			if (self==null) return;
		
			switch (msg.what) {
				// No message arrived within the interval: release the channel, then acquire it
				// again 500 ms later.
				case What.CONNECTION_TIMEOUT:
					self.serviceChannel.release();
					self.firstServiceMessageReceived = false;
					sendMessageDelayed(obtainMessage(What.RECONNECT), INTERVAL_RECONNECT_UPON_TIMEOUT);
					break;
				
				case What.RECONNECT:
					self.serviceChannel.acquire();
					break;
				
				case What.EEPROM_WRITE_ACK:
					if (self.currentOperation == Operation.WRITE_PML_ADDRESS) {
						self.writePmlAddress(false, 0);
					}
					else {
						self.write(false, 1);						
					}
					break;
					
				// Retries pass isRetry true so tryCount keeps counting; the fifth NACK or timeout
				// fails the operation.
				case What.EEPROM_WRITE_NACK:
					self.tryCount++;
					if (self.tryCount < RETRY_COUNT) {
						self.log("Retrying write for the " + self.tryCount + "° time (after NACK)");
						if (self.currentOperation == Operation.WRITE_PML_ADDRESS) {
							self.writePmlAddress(true, 0);
						}
						else {
							self.write(true, 0);							
						}
					} else {
						self.onWriteFailed(false);
					}
					
					break;
				
				case What.EEPROM_WRITE_TIMEOUT:
					self.tryCount++;
					if (self.tryCount < RETRY_COUNT) {
						self.log("Retrying write for the " + self.tryCount + "° time (after timeout)");
						if (self.currentOperation == Operation.WRITE_PML_ADDRESS) {
							self.writePmlAddress(true, 0);
						}
						else {
							self.write(true, 0);
						}
					} else {
						self.onWriteFailed(true);
					}
					break;
				
				// msg.obj is the raw read reply from onAntMessageReceived.
				case What.EEPROM_READ_ACK:
					byte[] bytes = (byte[]) msg.obj;
					if (self.currentOperation == Operation.READ_PML_ADDRESS) {
						self.readPmlAddress(bytes, false);
					}
					else {
						self.read(bytes, false);
					}
					break;
					
				case What.EEPROM_READ_NACK:
					self.tryCount++;
					if (self.tryCount < RETRY_COUNT) {
						self.log("Retrying read for the " + self.tryCount + "° time (after NACK)");
						if (self.currentOperation == Operation.READ_PML_ADDRESS) {
							self.readPmlAddress(null, true);
						}
						else {
							self.read(null, true);
						}
					} else {
						self.onReadFailed(false);
					}
					
					break;
				
				case What.EEPROM_READ_TIMEOUT:
					self.tryCount++;
					if (self.tryCount < RETRY_COUNT) {
						self.log("Retrying read for the " + self.tryCount + "° time (after timeout)");
						if (self.currentOperation == Operation.READ_PML_ADDRESS) {
							self.readPmlAddress(null, true);
						}
						else {
							self.read(null, true);
						}
					} else {
						self.onReadFailed(true);
					}
					
					break;
				
				// msg.obj is the 512-byte copy of the reassembled burst.
				case What.EEPROM_BURST_READ_ACK:
					self.readPmlAddress((byte[]) msg.obj, false);
					break;
				
				case What.EEPROM_BURST_READ_NACK:
					self.tryCount++;
					if (self.tryCount < RETRY_COUNT) {
						self.log("Retrying read for the " + self.tryCount + "° time (after NACK)");
						self.readPmlAddress( null, true );
					} else {
						self.onReadFailed(false);
					}
					
					break;
				
				case What.EEPROM_BURST_READ_TIMEOUT:
					self.tryCount++;
					if (self.tryCount < RETRY_COUNT) {
						self.log("Retrying read for the " + self.tryCount + "° time (after timeout)");
						self.readPmlAddress( null, true );
					} else {
						self.onReadFailed(true);
					}
					
					break;
					
				// Passing valuesToWriteCount as sent makes writePmlAddress take its completion
				// branch.
				case What.EEPROM_BURST_WRITE_ACK:
					self.writePmlAddress(false, self.valuesToWriteCount);
					break;
				
				case What.EEPROM_BURST_WRITE_NACK:
					self.tryCount++;
					if (self.tryCount < RETRY_COUNT) {
						self.log("Retrying write for the " + self.tryCount + "° time (after NACK)");
						self.writePmlAddress( true, 0 );
					} else {
						self.onWriteFailed( false );
					}
					
					break;
					
				case What.EEPROM_BURST_WRITE_TIMEOUT:
					self.tryCount++;
					
					if (self.tryCount < RETRY_COUNT) {
						self.log("Retrying write for the " + self.tryCount + "° time (after timeout)");
						self.writePmlAddress( true, 0 );
					} else {
						self.onWriteFailed(true);
					}
					
					break;
				}
		}
	}
	
	/**
	 * Sent as an acknowledged message, unlike the broadcast EEPROM requests.
	 */
	private void requireCapabilities() {
		byte[] data = {22,0,0,0,0,0,0,22};
		serviceChannel.sendAcknowledged(data);
		log("Inviata richiesta capacità: " + Logging.printByteArray(data));
	}	
	
	private void read(byte[] response, boolean isRetry) {
		// Any non-retry call, including one that carries a reply, resets the counter; every call
		// also cancels the pending timeout, since a reply or a resend replaces it.
		if (!isRetry) tryCount = 0;
		
		handler.removeMessages(What.EEPROM_READ_TIMEOUT);
		
		if (response!=null) {
			// Little-endian 16-bit value from bytes 2 and 3: 0x34 and 0x12 give 0x1234 = 4660. The
			// short cast turns values from 0x8000 up into negatives, so 0xFFFF reads as -1.
			short decoded = (short) (MessageUtils.numberFromByte(response[2]) + (MessageUtils.numberFromByte(response[3]) << 8));
			log("decoded: " + decoded);
			value = decoded;
			if (delegate!=null) delegate.onValueRead(true, decoded, this.address);
			operationInProgress = false;
		}
		else {
			byte[] data = new byte[8];
			int address = this.address;
			
			data[0] = DP.EEPROM_READ;
			// The request is page code, address low byte, address high byte, then a count of 1;
			// address 0x31A gives 02 1A 03 01 00 00 00 00.
			data[1] = (byte) (address % 0x100);
			data[2] = (byte) (address / 0x100);
			data[3] = 1;
			
			// A send that fails at once is handled like a NACK, so it counts against the same
			// retry limit.
			if (!serviceChannel.sendBroadcast(data)) {
				handler.obtainMessage(What.EEPROM_READ_NACK).sendToTarget();
				return;
			}
			
			log("written read request: " + Logging.printByteArray(data));
	
			Message msg = handler.obtainMessage(What.EEPROM_READ_TIMEOUT);
			handler.sendMessageDelayed(msg, INTERVAL_READ_NEXT_TIMEOUT);
		}
	}
	
	private void readPmlAddress(byte[] response, boolean isRetry) {
		if (!isRetry) tryCount = 0;
		
		handler.removeMessages(What.EEPROM_BURST_READ_TIMEOUT);
		
		if (response!=null) {
			// Payload holds the 8 bytes after the first 8-byte block of the burst: a little-endian
			// id, then six bytes shown as colon-separated hex. For example, 34 12 01 02 0A 0B FF
			// 10 gives id 0x1234 and "01:02:0a:0b:ff:10".
			byte[] payload = burstDecodeReadPage(response);
			
			int id = MessageUtils.numberFromByte(payload[0]) + (MessageUtils.numberFromByte(payload[1]) << 8);
			
			StringBuilder builder = new StringBuilder();
			for (int i=2 ; i<8 ; i++) {
				// Adding 256 maps the signed byte to 0..255, so %02x prints two digits; -1 would
				// otherwise print as ffffffff.
				int unsigned = payload[i]; if (unsigned<0) unsigned += 256;
				builder.append(String.format("%02x", unsigned));
				if (i<7) {
					builder.append(":");
				}
			}
			String mac = builder.toString();
			
			if (delegate!=null) {
				delegate.onPmlAddressRead(true, id, mac);
			}
			
			operationInProgress = false;
		}
		else {		
			// Always targets PML_ADDRESS_START and asks for 16 bytes; the other four bytes of the
			// page are zero.
			int address = PML_ADDRESS_START;
			
			final byte dp = DP.EEPROM_READ_BURST;
			final byte address_lo = (byte) (address % 256);
			final byte address_hi = (byte) (address / 256);
			final byte protocol_payload_length = (byte) 16;
			final byte no_use = 0;
			
			byte[] data = new byte[] {dp, address_lo, address_hi, protocol_payload_length, no_use, no_use, no_use, no_use};
			
			if (!serviceChannel.sendBroadcast(data)) {
				handler.obtainMessage(What.EEPROM_BURST_READ_NACK).sendToTarget();
				return;
			}
			
			log("written BURST read request: " + Logging.printByteArray(data));
	
			Message msg = handler.obtainMessage(What.EEPROM_BURST_READ_TIMEOUT);
			handler.sendMessageDelayed(msg, INTERVAL_BURST_READ_NEXT_TIMEOUT);
		}
	}
	
	private byte[] burstDecodeReadPage(byte[] page) {
		log("got burst data: " + Logging.printByteArray(page));
		log("data length: " + page.length);
		int indexPayload = 0;
		byte[] payload = new byte[8];
		// Starts at index 8, skipping the first 8 bytes; a shorter input leaves the remaining
		// payload bytes at 0.
		for(int i=8 ; i<page.length && indexPayload<8 ; i++, indexPayload++) {
			payload[indexPayload] = page[i];
		}
		
		log("decoded burst data: " + java.util.Arrays.toString(payload));
		return payload;
	}
	
	/**
	 * Reports through the callback that matches currentOperation; a failed value read reports -1.
	 */
	private void onReadFailed(boolean timedOut) {
		handler.removeMessages(What.EEPROM_READ_TIMEOUT);
		if (timedOut) {
			log("read failed by timeout");
		} else {
			log("read failed by NACK");
		}
		value = -1;
		if (delegate!=null) {
			if (currentOperation == Operation.READ_PML_ADDRESS) {
				delegate.onPmlAddressRead(false, 0, null);
			}
			else {
				delegate.onValueRead(false, -1, address);
			}
		}
		operationInProgress = false;
	}
	
	private void write(boolean isRetry, int ack) {
		if (!isRetry) tryCount = 0;
		
		handler.removeMessages(What.EEPROM_WRITE_TIMEOUT);
		
		// An ack of 1 or more means the device accepted the write, so nothing is sent.
		if (ack>=1) {
			if (delegate!=null) delegate.onValueWritten(true, address);
			operationInProgress = false;
		}
		else {
			int address = this.address;
			byte[] data = new byte[8];
			
			final byte DP = 3;
			byte address_L = (byte) (address % 0x100);
			byte address_H = (byte) (address / 0x100);
			final byte length = 1;
			// Little-endian split of value: 300 gives 0x2C and 0x01; data[6] and data[7] stay 0.
			byte dataL = (byte)(value % 0x100);
			byte dataH = (byte) (value / 0x100);
			
			int indice = 0;
			data[indice++] = DP;
			data[indice++] = address_L;
			data[indice++] = address_H;
			data[indice++] = length;
			data[indice++] = dataL;
			data[indice++] = dataH;
			
			if (!serviceChannel.sendBroadcast(data)) {
				handler.obtainMessage(What.EEPROM_WRITE_NACK).sendToTarget();
				return;
			}
			
			log("written page: " + Logging.printByteArray(data));
					
			Message msg = handler.obtainMessage(What.EEPROM_WRITE_TIMEOUT);
			handler.sendMessageDelayed(msg, INTERVAL_WRITE_NEXT_TIMEOUT);
		}
	}
	
	private void writePmlAddress(boolean isRetry, int sent) {
		if (!isRetry) tryCount = 0;
		
		handler.removeMessages(What.EEPROM_BURST_WRITE_TIMEOUT);
		
		// sent is 0 when a burst should go out and valuesToWriteCount after an ACK, so one
		// acknowledged burst completes the whole operation.
		if (sent>=valuesToWriteCount) {
			if (delegate!=null) {
				if (currentOperation == Operation.WRITE_PML_ADDRESS) {
					delegate.onPmlAddressWritten(true);
				}
				else if (currentOperation == Operation.ERASE_PML_ADDRESS) {
					delegate.onPmlAddressErased(true);
				}
			} 
			operationInProgress = false;
		}
		else {
			// The full 512-byte page goes to sendBurst; bytes after the packets written below stay
			// 0.
			final byte[] page = new byte[BURST_BUFFER_SIZE];
			
			log("starting burst...");
			
			byte[] payload = new byte[valuesToWriteCount];
			
			if (currentOperation == Operation.ERASE_PML_ADDRESS) {
				Arrays.fill(payload, (byte) 0);
			}
			else {
				// Only the first two bytes are filled, matching the valuesToWriteCount of 2 for a
				// PML write.
				payload[0] = (byte) (value % 256);
				payload[1] = (byte) (value / 256);
			}
			
			burstPopulateWritePage(address, payload, page);
			
			if (!serviceChannel.sendBurst(page)) {
				handler.obtainMessage(What.EEPROM_BURST_WRITE_NACK).sendToTarget();
				return;
			}
			
			log("written BURST: " + printBurst(page));
					
			Message msg = handler.obtainMessage(What.EEPROM_BURST_WRITE_TIMEOUT);
			handler.sendMessageDelayed(msg, INTERVAL_BURST_WRITE_NEXT_TIMEOUT);
		}
	}
	
	/**
	 * Formats bytes as [hh], with a space between them and a line break after every eighth byte;
	 * null gives "{}".
	 */
	private static String printBurst(byte[] burst) {
		StringBuilder builder = new StringBuilder("{");
		if (burst != null) {
			for (int i=0 ; i<burst.length ; i++) {
				builder.append("[");
				builder.append(Logging.byteToHexString(burst[i]));
				builder.append("]");
				if (i < burst.length-1) {
					if (i % 8 == 7) {
						builder.append("\n");
					}
					else {
						builder.append(" ");
					}
					
				}
			}
		}
		builder.append("}");
		return builder.toString();
	}
	
	private void burstPopulateWritePage(int address, byte[] payload, byte[] page) {
		// One header packet plus one packet per 4 payload bytes, rounded up: 2 bytes give 1 + 1 =
		// 2 packets, and 8 bytes give 2 + 1 = 3.
		int packetsCount = (int) Math.ceil(payload.length / (float) MAX_NUMBER_OF_VALUES_PER_BURST_PAGE) + 1;
		
		int outputIndex = 0;
		for (int i=0 ; i<packetsCount ; i++) {
			
			byte[] packet = new byte[8];
			
			if (i == 0) {
				burstPopulateWriteHeader(address, payload, packet);
			}
			else {
				burstPopulateWritePacket(i-1, payload, packet);
			}
			
			// Packets are laid end to end, 8 bytes each, from the start of the page.
			for (int j=0 ; j<packet.length ; j++, outputIndex++) {
				page[outputIndex] = packet[j];
			}
		}
	}
	
	/**
	 * Header layout: page code, address low/high, payload length low/high, CRC-16 of the payload
	 * low/high, with byte 7 left 0. A PML write to 0x31A starts 20 1A 03 02 00, followed by the
	 * CRC bytes.
	 */
	private void burstPopulateWriteHeader(int address, byte[] payload, byte[] packet) {
		packet[0] = DP.EEPROM_WRITE_BURST;
		log(" - DP: " + packet[0]);
		packet[1] = (byte) (address % 256);
		packet[2] = (byte) (address / 256);
		log(" - address: " + address);
		short dimensione = (short) payload.length;
		packet[3] = (byte) (dimensione % 256);
		packet[4] = (byte) (dimensione / 256);
		log(" - dimension: " + dimensione);
		short crc = CrcUtils.getInstance().calculate16bitCrc(payload);
		packet[5] = (byte) (crc & 0xFF);
		packet[6] = (byte) ((crc >> 8) & 0xFF);
		log(" - CRC: " + crc);
	}
	
	private void burstPopulateWritePacket(int index, byte[] payload, byte[] packet) {
		// Packet n starts copying at payload byte 4n and takes up to 8 bytes, stopping at the end
		// of the payload; unused bytes stay 0. The short cast and % 256 leave each byte value
		// unchanged.
		int indicePartenza = MAX_NUMBER_OF_VALUES_PER_BURST_PAGE * index;
		int indiceArrivo = 8;
		
		int i = indicePartenza;
		for (int j=0 ; i<payload.length && j<indiceArrivo ; i++, j++) {
			short product = (short) (((short) payload[i]) % 256);
			byte code = (byte) (product);
			packet[j] = code;			
		}
	}
	
	private void onWriteFailed(boolean timedOut) {
		// Both timeout kinds are cleared because this method handles plain and burst writes alike.
		handler.removeMessages(What.EEPROM_WRITE_TIMEOUT);
		handler.removeMessages(What.EEPROM_BURST_WRITE_TIMEOUT);
		if (timedOut) {
			log("write failed by timeout");
		} else {
			log("write failed by NACK");
		}
		if (delegate!=null) {
			if (currentOperation == Operation.WRITE_PML_ADDRESS) {
				delegate.onPmlAddressWritten(false);
			}
			else if (currentOperation == Operation.ERASE_PML_ADDRESS) {
				delegate.onPmlAddressErased(false);
			}
			else {
				delegate.onValueWritten(false, address);
			}
		}
		operationInProgress = false;
	}
}
