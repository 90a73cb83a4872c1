/*
 * Manages one ANT radio channel. It binds to the ANT service, then polls until the channel
 * provider is available, acquires a channel, and configures it through a chain of commands, where
 * each command is sent only when the response to the previous one arrives. All incoming ANT
 * traffic, acquire polls and retries pass through a main-looper Handler, so the configuration
 * state machine, driven by expectedMessageId, runs serially. Data, burst and close events go to an
 * OnAntMessageReceivedListener. Instances come from Builder; open() must be called before any data
 * can flow, and close() stops pending acquires and unbinds.
 */
package com.torritix.myetraining.sensor.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dsi.ant.AntService;
import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.AntMessageFromHost;
import com.dsi.ant.message.fromhost.ResetSystemMessage;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;

@SuppressWarnings("WeakerAccess, unused")
class DeviceChannelController implements IAntChannelEventHandler {

	/**
	 * Error-driven re-acquisitions the handler schedules before giving up. At POLL_INTERVAL
	 * spacing, five retries add at least 2.5 s of waiting.
	 */
	private static final int MAX_RETRIES = 5;
	/**
	 * Milliseconds between provider polls and between acquire retries.
	 */
	private static final long POLL_INTERVAL = 500;

	private final Context context;
	private final Handler antMessageHandler;
	/**
	 * When non-null, the channel is acquired on a private network with this key, and useAntNetwork
	 * is ignored.
	 */
	private final byte[] customNetworkKey;
	private final int   antNumber;
	private final int   deviceType;
	private final int   rfFrequency;
	private final int   channelPeriod;
	private final int   txType;
	private final int   networkNumber;

	/**
	 * Chooses PredefinedNetwork.PUBLIC when true and ANT_PLUS when false, which is the builder
	 * default; it only matters when no custom key is set.
	 */
	private final boolean useAntNetwork;

	private AntService     antService;
	private AntChannel     channel;
	/**
	 * Set only by onServiceConnected; while it is null, the WHAT_ACQUIRE_CHANNEL handling keeps
	 * rescheduling itself.
	 */
	private AntChannelProvider provider;
	/**
	 * ID of the command whose channel response should advance configuration;
	 * processChannelResponse ignores responses for any other ID. The initial 0 matches no case.
	 */
	private int expectedMessageId = 0;
	private int channelNumber;

	private Sensor.LogListener logListener;
	private OnAntMessageReceivedListener listener;

	private final ServiceConnection antServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			antService = new AntService(service);
			try {
				provider = antService.getChannelProvider();
				log("[" + antNumber + "] ottenuto ChannelProvider");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only antService is cleared; provider keeps its last value.
			antService = null;
		}
	};

	private DeviceChannelController(DeviceChannelController.Builder builder) {
		this.antNumber = builder.antNumber;
		this.customNetworkKey = builder.networkKey;
		this.deviceType = builder.deviceType;
		this.rfFrequency = builder.rfFrequency;
		this.channelPeriod = builder.channelPeriod;
		this.txType = builder.txType;
		this.networkNumber = builder.networkNumber;
		this.useAntNetwork = builder.useAntNetwork;
		this.context = builder.context;
		// Because the handler uses the main looper, every ANT message, poll and retry is processed
		// one at a time on the main thread, whatever thread onReceiveMessage is called on.
		this.antMessageHandler = new AntMessageHandler(context.getMainLooper(), this);
	}

	/**
	 * Precondition: provider is non-null, which the handler checks first. Any exception thrown
	 * here is turned into WHAT_ACQUIRE_ERROR by the handler, so it enters the retry path.
	 */
	private void privateAcquire() throws Exception {
		// Releasing first lets acquire() be called again to replace a held channel.
		release();
		channel = null;
		if (customNetworkKey != null) {
			NetworkKey key = new NetworkKey(customNetworkKey);
			log("Using custom network key: " + Logging.printByteArray(customNetworkKey));
			channel = provider.acquireChannelOnPrivateNetwork(context, key);
		}
		else {
			PredefinedNetwork networkToUse = getNetworkToUse();
			channel = provider.acquireChannel(context, networkToUse);
		}
		// Registered before assigning, so the assign response reaches processMessage.
		channel.setChannelEventHandler(this);
		// Used in log prefixes and as the first payload byte of the manual messages.
		channelNumber = channel.getChannelNumber();
		log("Numero del canale: " + channelNumber);
		privateAssign(false);
	}

	/**
	 * With shouldReset, a system reset is written, then the assign runs 750 ms later on the
	 * handler, and a failure there is routed to the retry path. Without it, exceptions propagate
	 * to the caller.
	 */
	private void privateAssign(boolean shouldReset) throws RemoteException, AntCommandFailedException {
		if (shouldReset) {
			systemReset();
			antMessageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						privateAssign();
					}
					catch (RemoteException | AntCommandFailedException e) {
						e.printStackTrace();
						antMessageHandler.sendEmptyMessage(AntMessageHandler.WHAT_ACQUIRE_ERROR);
					}
				}
			}, 750);
		}
		else {
			privateAssign();
		}
	}

	private void privateAssign() throws RemoteException, AntCommandFailedException {
		libraryAssignChannel();
	}

	/**
	 * The payload is the channel number followed by the key. The arraycopy throws for keys longer
	 * than 8 bytes. Setting expectedMessageId to 0x46 makes the response continue with
	 * manualAssignChannel.
	 */
	private void manualSetNetworkKey() throws RemoteException, AntCommandFailedException {
		final byte[] content = new byte[9];
		content[0] = (byte) channelNumber;
		final byte[] networkKey = customNetworkKey != null ? customNetworkKey : AntUtil.Defines.ANTPLUS_NETWORK_KEY;
		System.arraycopy(networkKey, 0, content, 1, networkKey.length);
		log("Set network key: " + Logging.printByteArray(content));
		AntMessageParcel parcel = new AntMessageParcel(0x46, content);
		channel.writeMessage(parcel);
		expectedMessageId = 0x46;
	}

	/**
	 * Assigns the channel as a bidirectional slave. Expecting 0x42 makes its response start the
	 * channel ID step.
	 */
	private void libraryAssignChannel() throws RemoteException, AntCommandFailedException {
		log("Assigning channel (library)");
		ChannelType type = ChannelType.BIDIRECTIONAL_SLAVE;
		channel.assign(type);
		expectedMessageId = 0x42;
	}

	/**
	 * Payload layout: channel number, channel type, network number, extended-assignment flags.
	 */
	private void manualAssignChannel() throws RemoteException, AntCommandFailedException {
		final byte[] content = new byte[4];
		content[0] = (byte) channelNumber;
		content[1] = 0x01; // channel type
		content[2] = (byte) networkNumber;
		content[3] = 0; // extended assignment
		log("Assegnamento manuale: " + Logging.printByteArray(content));
		final AntMessageParcel parcel = new AntMessageParcel(0x42, content);
		channel.writeMessage(parcel);
		expectedMessageId = 0x42;
	}

	private PredefinedNetwork getNetworkToUse() {
		return useAntNetwork ? PredefinedNetwork.PUBLIC : PredefinedNetwork.ANT_PLUS;
	}

	private void log(String string) {
		if (logListener != null)
			logListener.onLog(string, "SENSOR");
	}

	void close() {
		// Pending acquire polls and retries are dropped first so that a queued message cannot
		// acquire a channel after the service is unbound.
		antMessageHandler.removeMessages(AntMessageHandler.WHAT_ACQUIRE_CHANNEL);
		antMessageHandler.removeMessages(AntMessageHandler.WHAT_ACQUIRE_ERROR);
		// Released before unbinding, and the unbind exception (for example when not bound) is only
		// printed.
		release();
		try {
			context.unbindService(antServiceConnection);
			Logging.verbose("unbind dal servizio ANT");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	void release() {
		if (channel != null) {
			try {
				// The handler is cleared before releasing so no further events reach this
				// controller.
				channel.clearChannelEventHandler();
				channel.release();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onChannelDeath() {
	}

	/**
	 * Inoltra i messaggi da ANT all'handler
	 */
	@Override
	public void onReceiveMessage(MessageFromAntType messageFromAntType, AntMessageParcel antParcel) {
		// The type and parcel are packed into a Bundle so processing happens on the handler's
		// thread instead of the caller's.
		Message message = antMessageHandler.obtainMessage(AntMessageHandler.WHAT_DATA_RECEIVED);
		Bundle bundle = new Bundle();
		bundle.putSerializable(AntMessageHandler.KEY_MESSAGE_TYPE, messageFromAntType);
		bundle.putParcelable(AntMessageHandler.KEY_MESSAGE_PARCEL, antParcel);
		message.setData(bundle);
		message.sendToTarget();
	}

	void open() {
		// acquire can be scheduled right after binding, because the handler polls until the
		// provider exists.
		AntService.bindService(context, antServiceConnection);
		acquire();
	}

	void acquire() {
		Message message = antMessageHandler.obtainMessage(AntMessageHandler.WHAT_ACQUIRE_CHANNEL);
		// The first attempt is delayed by POLL_INTERVAL, giving the binding time to connect.
		antMessageHandler.sendMessageDelayed(message, POLL_INTERVAL);
	}

	private void processMessage(MessageFromAntType messageType, AntMessageParcel antParcel) throws Exception {

		// Every incoming message is logged, whether or not it is later used.
		log("[" + antNumber + ", " + channelNumber + "] ("
			    + Logging.byteToHexString(antParcel.getMessageId()) + "): "
			    + Logging.printByteArray(antParcel.getMessageContent()));

		switch (messageType) {
			case ACKNOWLEDGED_DATA:
				if (listener != null)
					listener.onAntMessageReceived(antParcel.getMessageContent());
				break;
			case BROADCAST_DATA:
				if (listener != null)
					listener.onAntMessageReceived(antParcel.getMessageContent());
				break;
			case BURST_TRANSFER_DATA:
				if (listener != null)
					listener.onAntBurstReceived(new BurstTransferDataMessage(antParcel));
				break;
			case CHANNEL_RESPONSE:
				// Byte 1 of the content is compared against command IDs, so it acts as the ID of
				// the command being answered.
				processChannelResponse(antParcel.getMessageContent()[1]);
				break;
			case CHANNEL_EVENT:
				// A closed channel event reaches the listener, just as the 0x4C response does in
				// processChannelResponse.
				if (new ChannelEventMessage(antParcel).getEventCode() == EventCode.CHANNEL_CLOSED
					    && listener != null)
					listener.onChannelClosed();
				break;
		}
	}

	/**
	 * Elabora le risposte del canale
	 * @param responseCode  codice di risposta
	 */
	private void processChannelResponse(int responseCode) throws RemoteException, AntCommandFailedException {

		// This check runs before the expected-ID filter, so a close is reported at any
		// configuration step.
		if (responseCode == 0x4C && listener != null) // Channel closed
			listener.onChannelClosed();

		// Filtro per elaborare solo i messaggi di risposta attesi
		if (responseCode != expectedMessageId) return;

		// Steps run in the order 0x42 assign → 0x51 ID → 0x43 period → 0x60 power → 0x44 search
		// timeout → 0x45 frequency → 0x4B open. For example, after the 0x42 response
		// expectedMessageId becomes 0x51, so a duplicate 0x42 response is then filtered out.
		switch (responseCode) {

			// Reached only after manualSetNetworkKey. manualAssignChannel then sets
			// expectedMessageId to 0x42 and joins the same chain as the library path.
			case 0x46: // Network key sent
				log("[" + antNumber + "-" + channelNumber + "] network key set");
				manualAssignChannel();
				break;

			case 0x60: // Transmit power set
				log("[" + antNumber + "-" + channelNumber + "] channel radio TX power set");
				expectedMessageId = 0x44;
				// Low-priority search lasts ten seconds and high-priority search is disabled.
				channel.setSearchTimeout(
					LowPrioritySearchTimeout.TEN_SECONDS,
					HighPrioritySearchTimeout.DISABLED
				);
				log("[" + antNumber + "-" + channelNumber + "] setting search timeout:" + 10);
				break;

			case 0x42: // Channel assigned
				log("[" + antNumber + "-" + channelNumber + "] channel assigned");
				expectedMessageId = 0x51;
				ChannelId id = new ChannelId(antNumber, deviceType, txType);
				channel.setChannelId(id);
				log("[" + antNumber + "-" + channelNumber + "] setting channel ID, deviceType: " + deviceType + ", txType: " + txType);
				break;

			case 0x51:  // Channel ID set
				log("[" + antNumber + "-" + channelNumber + "] channel ID set");
				expectedMessageId = 0x43;
				channel.setPeriod(channelPeriod);
				log("[" + antNumber + "-" + channelNumber + "] setting channel period:" + channelPeriod);
				break;

			case 0x43: // Channel period set
				log("[" + antNumber + "-" + channelNumber + "] channel period set");
				expectedMessageId = 0x60;
				channel.setTransmitPower(3);
				log("[" + antNumber + "-" + channelNumber + "] setting transmit power:" + 3);
				break;

			case 0x44: // Channel search timeout
				log("[" + antNumber + "-" + channelNumber + "] channel search timeout set");
				expectedMessageId = 0x45;
				channel.setRfFrequency(rfFrequency);
				log("[" + antNumber + "-" + channelNumber + "] setting RF frequency:" + rfFrequency);
				break;

			case 0x45: // Channel frequency
				log("[" + antNumber + "-" + channelNumber + "] channel frequency set");
				expectedMessageId = 0x4B;
				// The 0x4B step sets no further expectation, so expectedMessageId stays 0x4B and
				// any repeated open response notifies the listener again.
				channel.open();
				log("[" + antNumber + "-" + channelNumber + "] opening channel");
				break;

			case 0x4B: // Channel open
				log("[" + antNumber + "-" + channelNumber + "] channel opened");
				if (listener != null)
					listener.onChannelOpened();
				break;
		}
	}

	/**
	 * Invia (broadcast) il payload
	 * @param payload  i dati da inviare
	 */
	boolean sendBroadcast(byte[] payload) {
		// Returns false, with a warning, when there is no channel or the call throws
		// RemoteException.
		boolean sent = false;
		if (channel != null) {
			try {
				channel.setBroadcastData(payload);
				sent = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (!sent)
			Logging.warning("[" + antNumber + ", " + channelNumber + "] impossibile inviare dati broadcast!");
		return sent;
	}

	/**
	 * Invia (ACK) il payload
	 * @param payload  i dati da inviare
	 */
	boolean sendAcknowledged(byte[] payload) {
		// Unlike sendBroadcast, any exception is caught and reported as a false result.
		boolean sent = false;
		if (channel != null) {
			try {
				channel.startSendAcknowledgedData(payload);
				sent = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!sent)
			Logging.warning("[" + antNumber + ", " + channelNumber + "] impossibile inviare dati ACK!");
		return sent;
	}

	boolean sendBurst(byte[] data) {
		boolean sent = false;
		// There is no null check: with no channel, the NullPointerException is caught and the
		// method returns false.
		try {
			channel.burstTransfer(data);
			sent = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!sent)
			Logging.warning("[" + antNumber + ", " + channelNumber + "] impossibile inviare dati BURST!");
		return sent;
	}

	void setLogListener(Sensor.LogListener logListener) {
		this.logListener = logListener;
	}

	void setOnAntMessageReceivedListener(OnAntMessageReceivedListener listener) {
		this.listener = listener;
	}

	private static class AntMessageHandler extends Handler {

		static final int WHAT_DATA_RECEIVED = 0;
		static final int WHAT_ACQUIRE_CHANNEL = 1;
		static final int WHAT_ACQUIRE_ERROR = 2;

		static final String KEY_MESSAGE_PARCEL = AntMessageHandler.class.getName() + ".key_MESSAGE_PARCEL";
		static final String KEY_MESSAGE_TYPE = AntMessageHandler.class.getName() + ".key.MESSAGE_TYPE";

		/**
		 * Held weakly so queued messages don't keep the controller alive; once it is collected,
		 * messages are dropped.
		 */
		private final WeakReference<DeviceChannelController> reference;
		/**
		 * Counted over the handler's whole life, so MAX_RETRIES bounds total retries, not retries
		 * per acquire.
		 */
		private int retryCount;

		AntMessageHandler(Looper looper, DeviceChannelController controller) {
			super(looper);
			reference = new WeakReference<>(controller);
		}

		@Override
		public void handleMessage(Message msg) {

			final DeviceChannelController controller = reference.get();

			if (controller == null) return;

			switch (msg.what) {
				case WHAT_DATA_RECEIVED:
					Bundle bundle = msg.getData();
					MessageFromAntType messageType = (MessageFromAntType) bundle.getSerializable(KEY_MESSAGE_TYPE);
					AntMessageParcel antParcel = bundle.getParcelable(KEY_MESSAGE_PARCEL);
					try {
						controller.processMessage(messageType, antParcel);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case WHAT_ACQUIRE_CHANNEL:
					if (controller.provider == null) // attende che sia stato ottenuto il ChannelProvider
						sendMessageDelayed(obtainMessage(WHAT_ACQUIRE_CHANNEL), POLL_INTERVAL);
					else {
						try {
							controller.privateAcquire();
						} catch (Exception e) {
							e.printStackTrace();
							sendEmptyMessage(WHAT_ACQUIRE_ERROR);
						}
					}
					break;
				case WHAT_ACQUIRE_ERROR:
					// With MAX_RETRIES of 5, errors one to five each schedule another acquire 500
					// ms later; the sixth only logs the failure.
					if (retryCount < MAX_RETRIES) {
						retryCount++;
						controller.log("Tentativo di ri-acquisire il canale: " + retryCount);
						sendMessageDelayed(
							obtainMessage(DeviceChannelController.AntMessageHandler.WHAT_ACQUIRE_CHANNEL),
							POLL_INTERVAL
						);
					}
					else {
						controller.log("Impossibile acquisire il canale");
						// The broadcast is sent only when the device lacks ANT support; if the
						// hardware exists but acquiring keeps failing, the failure is only logged.
						if (!AntSupportChecker.hasAntFeature(controller.context)) {
							Intent intent = new Intent(Constants.Actions.CHANNEL_NOT_AVAILABLE);
							LocalBroadcastManager.getInstance(controller.context)
											 .sendBroadcast(intent);
						}
					}
					break;
			}
		}
	}

	/**
	 * Builds a parcel from ResetSystemMessage's ID and content and writes it through the channel;
	 * failures are only printed.
	 */
	private void systemReset() {
		try {
			final AntMessageFromHost resetMsg =  new ResetSystemMessage();
			AntMessageParcel parcel = new AntMessageParcel();
			parcel.setMessageContent(resetMsg.getMessageContent());
			parcel.setMessageId(resetMsg.getMessageId());
			channel.writeMessage(parcel);
		} catch (RemoteException | AntCommandFailedException e) {
			e.printStackTrace();
		}
	}

	// ----------------------------------------------
	// BUILDER
	// ----------------------------------------------

	static class Builder {

		private final Context         context;
		private int                   antNumber;
		private boolean               useAntNetwork;
		private byte[]                networkKey;
		private int                   deviceType;
		private int                   rfFrequency;
		private int                   channelPeriod;
		private int                   txType;
		private int                   networkNumber;

		Builder(Context context)   {
			this.context = context;
		}

		/**
		 * Unset options keep their defaults: 0, false or null. A null key selects a predefined
		 * network.
		 */
		DeviceChannelController create() {

			return new DeviceChannelController(this);
		}

		Builder forDevice(int number) {

			this.antNumber = number;
			return this;
		}

		/**
		 * Selects PredefinedNetwork.PUBLIC instead of ANT_PLUS, unless a custom key is also set.
		 */
		Builder usingAntNetwork     () {

			this.useAntNetwork = true;
			return this;
		}

		Builder withCustomNetworkKey(byte[] networkKey)  {

			this.networkKey = networkKey;
			return this;
		}

		Builder withDeviceType(int deviceType) {

			this.deviceType = deviceType;
			return this;
		}

		Builder withRfFrequency         (int frequency) {

			this.rfFrequency = frequency;
			return this;
		}

		Builder withChannelPeriod       (int channelPeriod) {

			this.channelPeriod = channelPeriod;
			return this;
		}

		Builder withTxType              (int txType) {

			this.txType = txType;
			return this;
		}

		Builder withNetworkNumber       (int networkNumber) {

			this.networkNumber = networkNumber;
			return this;
		}
	}

	/**
	 * Every callback runs on the main thread, because each one is invoked from AntMessageHandler.
	 */
	interface OnAntMessageReceivedListener {
		void onChannelOpened();
		void onAntMessageReceived(byte[] messagePayload);
		void onChannelClosed();
		void onAntBurstReceived(BurstTransferDataMessage value);
	}
}
