/*
 * Runs an ANT background-scan channel and reports each device it hears through a callback. open()
 * binds the ANT radio service and queues work on a main-looper handler. That handler polls until a
 * channel provider arrives and then acquires a channel, while a separate timed message shows a
 * toast if the service never connects. After acquisition, each channel response moves a fixed
 * configuration chain forward, keyed by expectedMessageId, until the channel opens. Data messages
 * are then decoded into a device number and type. close() cancels pending messages, releases the
 * channel and unbinds.
 */
package com.torritix.myetraining.sensor.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dsi.ant.AntService;
import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.fromant.AcknowledgedDataMessage;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.sensor.Sensor;

import java.lang.ref.WeakReference;

/**
 * This class is to run ANT search in a background channel.
 */
class BackgroundScanChannelController implements IAntChannelEventHandler
{
	/**
	 * Limits retries only after a ChannelNotAvailableException, so up to 11 acquire attempts in
	 * total (the first plus 10 retries) are made before giving up.
	 */
	private static final int MAX_RETRIES = 10;
	/**
	 * Collects settings for the controller. Fields left unset stay 0, and useAntNetwork stays
	 * false, which selects the ANT+ network.
	 */
	static class Builder
	{
		private final Context context;
		boolean useAntNetwork;
		int rfFrequency;
		int channelPeriod;
		int txType;
		int deviceType;

		Builder(Context context)
		{
			this.context = context;
		}

		BackgroundScanChannelController create()
		{
			return new BackgroundScanChannelController(this);
		}

		Builder usingAntNetwork()
		{
			this.useAntNetwork = true;
			return this;
		}

		Builder withRfFrequency(int rfFrequency)
		{
			this.rfFrequency = rfFrequency;
			return this;
		}

		Builder withChannelPeriod(int channelPeriod)
		{
			this.channelPeriod = channelPeriod;
			return this;
		}

		Builder withDeviceType(int deviceType)
		{
			this.deviceType = deviceType;
			return this;
		}

		Builder withTxType(int txType)
		{
			this.txType = txType;
			return this;
		}
	}
	/**
	 * Runs on the main looper, so acquire attempts, retries and the timeout toast all happen on
	 * the main thread.
	 */
	private static class AntMessageHandler extends Handler
	{
		static final int WHAT_ACQUIRE_CHANNEL = 0;
		static final int WHAT_SERVICE_CONNECTION_TIMEOUT = 1;

		/**
		 * Held weakly so queued delayed messages do not keep the controller alive; once it is
		 * collected, handleMessage drops every message.
		 */
		private final WeakReference<BackgroundScanChannelController> reference;
		/**
		 * Counts retries for the whole handler and is never reset here, so later open() calls
		 * share the same budget.
		 */
		private int retryCount;

		AntMessageHandler(BackgroundScanChannelController controller, Looper looper)
		{
			super(looper);
			reference = new WeakReference<>(controller);
		}

		@Override
		public void handleMessage(Message msg)
		{
			BackgroundScanChannelController controller = reference.get();
			if (controller == null)
				return;

			switch (msg.what) {
			case WHAT_ACQUIRE_CHANNEL:
				{
					// Until onServiceConnected sets the provider, this polls every 500 ms with no
					// limit, and the retry count does not grow.
					if (controller.provider == null) {
						sendMessageDelayed(obtainMessage(WHAT_ACQUIRE_CHANNEL),
							BackgroundScanChannelController.POLL_INTERVAL);
					} else {
						try {
							controller.acquireChannel();
						} catch (ChannelNotAvailableException e) {
					    	if(retryCount < MAX_RETRIES) {
					    		retryCount++;
					    		this.sendMessageDelayed(obtainMessage(WHAT_ACQUIRE_CHANNEL),
									BackgroundScanChannelController.POLL_INTERVAL);
					    	} else {
								e.printStackTrace();
								// The broadcast is sent only when retries are used up and the
								// device lacks the ANT feature. Otherwise, giving up is silent
								// apart from the stack trace.
								if(!AntSupportChecker.hasAntFeature(controller.context)) {
									Intent channelNotAvailableIntent =
										new Intent(Constants.Actions.CHANNEL_NOT_AVAILABLE);
									LocalBroadcastManager.getInstance(controller.context).sendBroadcast(channelNotAvailableIntent);
								}
					    	}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return;
				}
			case WHAT_SERVICE_CONNECTION_TIMEOUT:
			{
				controller.onServiceConnectionTimeout();
				return;
			}
			}
		}
	}

	private static final long POLL_INTERVAL = 500;

	private final Context context;
	private final boolean useAntNetwork;
	private final int rfFrequency;
	private final int channelPeriod;
	private final Handler antMessageHandler;
	private final int deviceType;
	private final int txType;

	private AntChannelProvider provider;
	private AntChannel channel;
	private AntService antService;

	private int expectedMessageId = 0;
	private Sensor.LogListener logListener;
	private OnNewDeviceFoundListener listener;
	private BackgroundScanChannelController(Builder builder)
	{
		context = builder.context;
		rfFrequency = builder.rfFrequency;
		txType = builder.txType;
		channelPeriod = builder.channelPeriod;
		useAntNetwork = builder.useAntNetwork;
		deviceType = builder.deviceType;
		// Uses the context's main looper so handler work runs on the UI thread, where the Toast in
		// onServiceConnectionTimeout can be shown.
		antMessageHandler = new AntMessageHandler(this, context.getMainLooper());
	}

	private void acquireChannel() throws Exception
	{
		Capabilities caps = new Capabilities();
		// Background scanning must be requested both in the capabilities used to pick a channel
		// and in the extended assignment below.
		caps.supportBackgroundScanning(true);
		channel = provider.acquireChannel(context, getNetworkToUse(), caps);
		channel.setChannelEventHandler(BackgroundScanChannelController.this);

		final ExtendedAssignment assign = new ExtendedAssignment();
		assign.enableBackgroundScanning();

		LibConfig libConfig = new LibConfig();
		// Enabling channel ID output makes data messages carry extended data with the sender's
		// channel ID, which onAntMessageReceived reads. Without it, found devices could not be
		// identified.
		libConfig.setEnableChannelIdOutput(true);
		channel.setAdapterWideLibConfig(libConfig);

		log("Assigning channel (library)");
		// wait for the assign channel response
		expectedMessageId = 66;
		channel.assign(ChannelType.BIDIRECTIONAL_SLAVE, assign);
	}

	private PredefinedNetwork getNetworkToUse()
	{
		if(useAntNetwork)
			return PredefinedNetwork.PUBLIC;
		else
			return PredefinedNetwork.ANT_PLUS;
	}

	private void log(final String message)
	{
		// Posting to the main looper delivers log lines to the listener on the UI thread, whatever
		// thread the ANT events arrive on. The listener is read when the post runs, not when it is
		// queued.
		Handler mainHandler = new Handler(context.getMainLooper());
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (logListener != null) {
					logListener.onLog(message,"SENSOR");
				}
			}
		});
	}

	void close()
	{
		// Removing both pending messages stops a late acquire or timeout toast from running after
		// close.
		antMessageHandler.removeMessages(AntMessageHandler.WHAT_ACQUIRE_CHANNEL);
		antMessageHandler.removeMessages(AntMessageHandler.WHAT_SERVICE_CONNECTION_TIMEOUT);
		release();

		try {
			// unbindService throws IllegalArgumentException when the connection is not bound. That
			// exception is swallowed, so calling close before open, or twice, does not fail.
			context.unbindService(antServiceConnection);
		} catch (IllegalArgumentException e) {
		}
	}

	private void release()
	{
		if(channel != null) {
			try {
				// Clears the handler first so no callbacks reach this object once release begins.
				// The field is nulled only if release succeeds.
				channel.clearChannelEventHandler();
				channel.release();
				channel = null;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel)
	{
        try {
            switch (messageType) {
                case BROADCAST_DATA: {
                    BroadcastDataMessage message = new BroadcastDataMessage(antParcel);
                    onAntMessageReceived(message);
                    break;
                }
                case ACKNOWLEDGED_DATA: {
                    AcknowledgedDataMessage message = new AcknowledgedDataMessage(antParcel);
                    onAntMessageReceived(message);
                    break;
                }

                case CHANNEL_RESPONSE: {
                    // Takes byte 1 of the response content as the ID that processChannelResponse
                    // compares with expectedMessageId. Other message types fall through and are
                    // ignored.
                    int messageId = antParcel.getMessageContent()[1];
                    processChannelResponse(messageId);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void onAntMessageReceived(DataMessage message)
	{
		ChannelId channelId = message.getExtendedData().getChannelId();
		int deviceNumber = channelId.getDeviceNumber();
		int deviceType = channelId.getDeviceType();

		log("Trovato dispositivo: " + deviceNumber + " di tipo " + deviceType);
		if(listener != null)
			listener.onNewDeviceFound(deviceNumber, deviceType);
	}

	@Override
	public void onChannelDeath()
	{
	}

	/**
	 * Steps through the channel configuration: assign, channel ID, period,
	 * transmit power, RF frequency, open.
	 */
	private void processChannelResponse(int messageId)
		throws RemoteException, AntCommandFailedException
	{
		// Responses that do not match the awaited step, such as duplicates or stale ones, are
		// ignored, so each step moves forward only once.
		if(messageId != expectedMessageId)
			return;

		// The chain runs in this order: 66 sets the channel ID and expects 81, 81 sets the period
		// and expects 67, 67 sets TX power and expects 96, 96 sets the RF frequency and expects
		// 69, and 69 opens the channel and expects 75. Case 75 ends the chain.
		switch(messageId)
		{
			case 66:
				log("[scan] channel assigned");
				expectedMessageId = 81;
				// Device number 0 acts as a wildcard in ANT, so the scan matches any device with
				// the configured device type and transmission type.
				ChannelId id = new ChannelId(0, deviceType, txType);
				channel.setChannelId(id);
				log("[scan] setting channel ID, deviceType: " + deviceType + ", txType: " + txType);
				break;
			case 69:
				log("[scan] channel frequency set");
				expectedMessageId = 75;
				channel.open();
				log("[scan] opening channel");
				break;
			case 75:
				log("[scan] channel opened");
				break;
			case 81:
				log("[scan] channel ID set");
				expectedMessageId = 67;
				channel.setPeriod(channelPeriod);
				log("[scan] setting channel period:" + channelPeriod);
				break;
			case 67:
				log("[scan] channel period set");
				expectedMessageId = 96;
				channel.setTransmitPower(3);
				log("[scan] setting transmit power:3");
				break;
			case 96:
				log("[scan] channel radio TX power set");
				expectedMessageId = 69;
				channel.setRfFrequency(rfFrequency);
				log("[scan] setting RF frequency:" + rfFrequency);
				break;
		}
	}

	private ServiceConnection antServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder)
			{
				antService = new AntService(iBinder);
				try {
					provider = antService.getChannelProvider();
					log("[bgscan] ottenuto ChannelProvider");
					//Once the service is connected, we remove the timeout message
					antMessageHandler.removeMessages(AntMessageHandler.WHAT_SERVICE_CONNECTION_TIMEOUT);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				// Only the service is cleared here, so provider keeps its last value.
				antService = null;
			}
		};

	void open()
	{
		AntService.bindService(context, antServiceConnection);
		Message msg = antMessageHandler.obtainMessage(AntMessageHandler.WHAT_ACQUIRE_CHANNEL);
		// The first acquire attempt is delayed by one poll interval to give the service binding
		// time to complete.
		antMessageHandler.sendMessageDelayed(msg, POLL_INTERVAL);

		Message timeoutMessage = antMessageHandler.obtainMessage(AntMessageHandler.WHAT_SERVICE_CONNECTION_TIMEOUT);
		// If the service has not connected within 15000 ms, the handler shows the toast.
		antMessageHandler.sendMessageDelayed(timeoutMessage, 15000L);
	}

	void setOnNewDeviceFoundListener(OnNewDeviceFoundListener listener)
	{
		this.listener = listener;
	}

	void setLogListener(Sensor.LogListener logListener)
	{
		this.logListener = logListener;
	}

	private void onServiceConnectionTimeout() {
		try {
			Toast toast = Toast.makeText(context,
				R.string.message_check_ant_radio_service_enabled, Toast.LENGTH_LONG);
			toast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	interface OnNewDeviceFoundListener
	{
		void onNewDeviceFound(int deviceNumber, int deviceType);
	}
}
