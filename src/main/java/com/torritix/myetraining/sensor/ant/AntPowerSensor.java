package com.torritix.myetraining.sensor.ant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.sensor.PedalingAnalyzable;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.ant.AntUtil.Defines;
import com.torritix.myetraining.sensor.shared.PowerSensorImpl;
import com.torritix.myetraining.utils.CircularDoubleBuffer;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;

/**
 * ANT power sensor on device type 0xb. Power comes from power main pages, or from CTF pages
 * through CTF decoding. A second channel is used for pedaling analysis, and calibration and
 * pedaling requests are sent on the main channel.
 */
public class AntPowerSensor extends PowerSensorImpl implements
        DeviceChannelController.OnAntMessageReceivedListener, PedalingMessageReceiver.Delegate {
    // Period for torque samples
    private static final int PERIOD_OVERFLOW = 1 << 16;
    // Number of tickes for torque samples
    private static final int TORQUE_OVERFLOW = 1 << 16;
    // Sensor's calibration information
    private String calibrationFailureByte;
    private boolean calibrationMode;
    // Sensor's calibration status (-1:undefined, 0:in progress, 1:failure, 2:success)
    private int calibrationStatus = -1;
    // Variable to keep from calibration when sensor has been connected
    private boolean calibrationRequestSent;
    // Sensor's calibration offset
    private int calibrationOffset = -1;
    // Indicates whether the channel is open or not
    private boolean channelOpen;
    private boolean closeAnalysisRequestSent;
    // Expected maximum number of event count (from protocol specification)
    private static final int EVENT_COUNT_OVERFLOW = 1 << 8;
    // Expected maximum number of stamps for timestamps (from protocol specification)
    private static final int TIMESTAMP_OVERFLOW = 1 << 16;
    // Expected maximum number of timestamps for torque ticks (not specified in protocol but thought to be equal to TIMESTAMP_OVERFLOW)
    private static final int TORQUE_TICKS_STAMP_OVERFLOW = 1 << 16;
    // FITNESS EQUIPMENT CTF DATA PROCESSING VARIABLES
    // Variable is true if we want to process torque data (not CTF)
    private static final boolean MUST_PROCESS_TORQUE_DATA = false;
    // Indicates whether the first data message has already been received
    private boolean firstMessageReceived;
    // True once a CTF data page has been received
    private boolean isCtf;
    // Last received event count
    private int lastEventCount;
    // Last received period for torque pages
    private int lastPeriod;

    private int lastTimeStamp;

    private int lastAccumulatedTorque;

    // Live data page associated parameters for torque ticks stamp
    private int lastTorqueTicksStamp;
    // Variable to keep from opening an PedalingChannel when sensor has been connected
    private boolean openAnalysisRequestSent;
    // The antNumber to use to open the ant channel
    private final int antNumber;
    // The channel controller for this sensor.
    private final DeviceChannelController controller;
    // This is the channel controller we use for pedaling
    private DeviceChannelController pedalingChannelController;
    // This is the pedaling message receiver we use to receive ANT messages for pedaling
    private final PedalingMessageReceiver pedalingMessageReceiver;
    // Indicates whether pedaling analysis has been activated or not
    private boolean pedalingAnalysisMode;
    // Task to invoke as to send an LED data page every 10 seconds.
    private Runnable ledDataPageTask = new Runnable() {
        // This reposts itself only while channelOpen is true. stopSendingLedDp clears the flag and
        // removes pending callbacks, so the cycle ends after a stop.
        @Override
        public void run() {
            sendLedDataPage();
            if (channelOpen) {
                handler.postDelayed(this, INTERVAL_LED_REQUEST);
            }
        }
    };
    // The amount of milliseconds between successive LED data page requests.
    private static final long INTERVAL_LED_REQUEST = 10 * 1000;
    // If false then the sensor has no offset so the app should calculate it before any measurement to take place
    private boolean hasOffset;

    // Buffer of the last power samples, used to average the notified power
    private CircularDoubleBuffer receivedSampleBuffer = new CircularDoubleBuffer(
            RECEIVED_SAMPLE_BUFFER_SIZE);

    /**
     * Because this is a compile-time constant, the buffer above already gets 16 even though it is
     * declared earlier. Each notified CTF power is the mean of the last 16 samples.
     */
    private static final int RECEIVED_SAMPLE_BUFFER_SIZE = 16;
    // Handler used to open and close the channel on the main looper.
    private Handler handler = new InnerHandler(this, Looper.getMainLooper());
    // Supported frequency for pedaling analysis
    private int pedalingAnalysisFrequency = 0;
    // Sensor offset
    private int offset;
    // Variable which says if offset has to be requested or not
    private boolean requestOffset;

    // The task to perform with the handler.
    private static class InnerHandler extends Handler {
        /* The types of tasks we can execute. */
        public static final int WHAT_CLOSE = 0;
        public static final int WHAT_OPEN = 1;

        // The ref to the sensor
        private final WeakReference<AntPowerSensor> selfRef;

        /**
         * The weak reference keeps queued open and close messages from holding the sensor alive.
         * Using the main looper runs open and close one at a time, in the order they were posted.
         */
        public InnerHandler(AntPowerSensor speedSensor, Looper looper) {
            super(looper);
            selfRef = new WeakReference<>(speedSensor);
        }

        @Override
        public void handleMessage(Message msg) {
            final AntPowerSensor speedSensor = selfRef.get();

            // If the sensor has already been collected, the message is dropped.
            if (speedSensor == null) {
                return;
            }

            switch (msg.what) {
                case WHAT_CLOSE:
                    speedSensor.innerDisconnect();
                    break;
                case WHAT_OPEN:
                    speedSensor.innerConnect();
                    break;
            }
        }
    }



    /* ***********************************************************************
     * ******************************** MAIN ***********************************
     * ***********************************************************************/
    
    /**
     * Creates an instance of this sensor.
     * 
     * @param antNumber
     *            is the id of the trainer this sensor connects to.
     * @param id
     *            is the id of the user this sensor belongs to.
     * @param context
     *            the context to use while performing the communication.
     */
    public AntPowerSensor(int antNumber, long id, Context context) {
        super(id, context);

        this.antNumber = antNumber;

        // Create our channel controller with specific values for this sensor
        boolean isRealAxiomTrainer = getTrainer().getType() == 2;
        DeviceChannelController.Builder controllerBuilder = new DeviceChannelController.Builder(context);
        /*Istanza channel controller con valori specifici del sensore
        Per Axiom viene usata la network key 1
        mentre per gli altri la network key di default*/
        controllerBuilder.forDevice(antNumber).withDeviceType(Defines.PWR_DEVICE_TYPE).withRfFrequency(Defines.ANTPLUS_RF_FREQUENCY)
                .withChannelPeriod(Defines.PWR_CHANNEL_PERIOD).withTxType(Defines.PWR_TX_TYPE);
        // Only trainer type 2 uses network number 1. All others keep the builder's default
        // network.
        if (isRealAxiomTrainer) {
            controllerBuilder.withNetworkNumber(1);
        } 
        this.controller = controllerBuilder.create();
        controller.setOnAntMessageReceivedListener(this);

        // Configure pedaling analysis tools
        this.pedalingMessageReceiver = new PedalingMessageReceiver();
        pedalingMessageReceiver.setDelegate(this);
        setupAnalysisChannelController();
    }

    @Override
    public void connect() {
        // This is cleared so openAnalysisChannel can request the pedaling channel again after an
        // earlier disconnect.
        closeAnalysisRequestSent = false;
        /*Se nell'handler c'è un messaggio di chiusura in attesa si rimuove il messaggio
        e lo si invia subito*/
        if (handler.hasMessages(InnerHandler.WHAT_CLOSE)) {
            // A close delayed by a pedaling disconnect is sent now instead. Because it is queued
            // before the open below, the channel is closed and then reopened, not closed 2 s after
            // reconnecting.
            handler.removeMessages(InnerHandler.WHAT_CLOSE);
            handler.sendEmptyMessage(InnerHandler.WHAT_CLOSE);
        }
        // Call the manager to connect
        handler.sendEmptyMessage(InnerHandler.WHAT_OPEN);
    }

    @Override
    public void disconnect() {
        // The pedaling close command goes out on the main channel. The main channel then stays
        // open for 2 s before closing. Outside pedaling mode it closes at once.
        if (pedalingAnalysisMode) {
            // Se in pedaling reset
            this.pedalingMessageReceiver.reset();
            this.closeAnalysisChannel();
            handler.sendEmptyMessageDelayed(InnerHandler.WHAT_CLOSE, 2000);
        } else {
            handler.sendEmptyMessage(InnerHandler.WHAT_CLOSE);
        }
    }

    // Disconnects from this sensor.
    private void innerDisconnect() {
        // Stop sending it every 10s an LED data page
        stopSendingLedDp();
        // Gets the controller and calls close
        if (controller != null) {
            controller.close();
        }
    }

    // Connects to this sensor.
    private void innerConnect() {
        // Obtain an instance of the controller and call open.
        this.firstMessageReceived = false;
        controller.open();
    }

    @Override
    public void setLogListener(Sensor.LogListener logListener) {
        super.setLogListener(logListener);
        controller.setLogListener(logListener);
        pedalingMessageReceiver.setLogListener(logListener);
        pedalingChannelController.setLogListener(logListener);
    }

    @Override
    public void setSensorListener(Sensor.SensorListener speedListener) {
        super.setSensorListener(speedListener);
        if (speedListener instanceof PedalingAnalyzable.PedalingAnalysisListener) {
            pedalingMessageReceiver
                    .setListener((PedalingAnalyzable.PedalingAnalysisListener) speedListener);
        }
    }

    @Override
    public int getOffset() {
        return offset;
    }

    /**
     * An explicit offset means the app no longer has to ask for one.
     */
    @Override
    public void setOffset(int offset) {
        this.offset = offset;
        // Only an offset given in answer to a request sets hasOffset; the factory keeps the stored
        // flag.
        if (this.requestOffset) {
            this.hasOffset = true;
        }
        this.requestOffset = false;
    }

    @Override
    public boolean hasOffset() {
        return this.hasOffset;
    }

    @Override
    public boolean requestOffset() {
        return this.requestOffset;
    }

    @Override
    public boolean isCtf() {
        return this.isCtf;
    }

    /**
     * Any call, including one with false, resets the status to 0 (in progress).
     */
    @Override
    public void setCalibrationMode(boolean calibrationMode) {
        this.calibrationMode = calibrationMode;
        this.calibrationRequestSent = false;
        // The calibration just started
        this.calibrationStatus = 0;
    }

    @Override
    public int getCalibrationStatus() {
        return this.calibrationStatus;
    }

    @Override
    public int getCalibrationOffset() {
        return calibrationOffset;
    }

    @Override
    public String getCalibrationFailureReason() {
        return calibrationFailureByte;
    }

    // This method performs the initialization of the sensor.
    @Override
    public void onChannelOpened() {
        log("AntPowerSensor: onChannelOpened");
        if (!pedalingAnalysisMode && !calibrationMode) {
            // Start sending it every 10s an LED data page
            startSendingLedDp();
        }
    }

    @Override
    public void onChannelClosed() {
        log("AntPowerSensor: onChannelClosed");
        notifyDisconnection();
    }

    @Override
    public void onAntMessageReceived(byte[] msg) {
        // Obtain the page number
        int page = MessageUtils.numberFromByte(msg[1]);
        // This runs on every incoming message. startCalibration and openAnalysisChannel guard
        // themselves with flags, so each request is broadcast once.
        if (this.calibrationMode) {
            // The calibration request is sent only once
            startCalibration();
        }
        if (this.pedalingAnalysisMode) {
            // The open request is sent only once
            openAnalysisChannel();
        }

        // Process the according to its type
        switch (page) {
        case DataPage.POWER_MAIN:
            this.processPowerMainPage(msg);
            break;
        case DataPage.CALIBRATION:
            this.processCalibrationPage(msg);
            break;
        case DataPage.CTF_MAIN:
            // A CTF sensor with no stored offset raises requestOffset so the app obtains one.
            // setOffset or setHasOffset(true) clears it.
            this.isCtf = true;
            if (!this.hasOffset) {
                this.requestOffset = true;
            }
            this.processCTFData(msg);
            break;
        }
    }

    @Override
    public double getCalibrationTargetSpeed() {
        // No speed calibration for this sensor
        return -1;
    }

    @Override
    public void onAntBurstReceived(BurstTransferDataMessage message) {
        // No burst messages are expected
    }

    @Override
    public void setPedalingAnalysisMode(boolean pedalingAnalysisMode) {
        // The call is ignored, and the mode stays unchanged, when pedaling analysis is not
        // supported.
        if (supportsPedalingAnalysis()) {
            this.pedalingAnalysisMode = pedalingAnalysisMode;
        }
    }

    @Override
    public void setFrequency(int frequency) {
        // The value 1 selects the high-frequency period (1599). Any other value selects 1986.
        this.pedalingAnalysisFrequency = frequency;
        // In any case, recreate pedaling channel controller
        setupAnalysisChannelController();
    }

    @Override
    public void onPedalingChannelOpened() {
        log("AntPowerSensor: onPedalingChannelOpened");
        // LED pages are started here only if they are not already being sent.
        if (!this.channelOpen) {
            // Start sending it every 10s an LED data page
            startSendingLedDp();
        }
    }

    @Override
    public void onPedalingChannelClosed() {
    }

    /**
     * Passing false leaves requestOffset as it is. Passing true clears it.
     */
    void setHasOffset(boolean hasOffset) {
        this.hasOffset = hasOffset;
        if (this.hasOffset) {
            this.requestOffset = false;
        }
    }

    /* ***********************************************************************
     * ************************* DATA DECODING *********************************
     * ***********************************************************************/

    // Processes a power main data page.
    private void processPowerMainPage(byte[] data) {
        // A power main page means the sensor reports power directly, so no offset is needed.
        this.hasOffset = true;
        // Power is an unsigned 16-bit little-endian value in bytes 7 (low) and 8 (high). For
        // example, 0x2C, 0x01 gives 300.
        int powerInstant = ((MessageUtils.numberFromByte(data[8]) << 8) + MessageUtils
                .numberFromByte(data[7]));

        Logging.debug("Got ANT power data: " + Logging.printByteArray(data));
        Logging.debug("Power decoded: " + powerInstant);

        this.notifyPowerChanged(powerInstant);
    }

    // Processes a torque main data page.
    private void processTorqueMainPage(byte[] data) {
        this.hasOffset = true;
        // Computing period
        int period = MessageUtils.numberFromByte(data[6]) << MessageUtils.numberFromByte(data[5]) + 8;
        // Computing torque
        int torqueTicks = MessageUtils.numberFromByte(data[8]) << data[7] + 8;
        if (this.firstMessageReceived) {
            if (this.lastAccumulatedTorque != torqueTicks) {
                // If a change in torque ticks occurred, calculate power from it
                int p = (period < this.lastPeriod ? PERIOD_OVERFLOW : 0)
                        + period - this.lastPeriod;
                int e = (torqueTicks < this.lastAccumulatedTorque ? TORQUE_OVERFLOW
                        : 0) + torqueTicks - this.lastAccumulatedTorque;
                double power = e * (2 * Math.PI * 64) / (double) p;
                int roundedPower = (int) power;
                this.notifyPowerChanged(roundedPower);
            }
        }
        if (!this.firstMessageReceived) {
            this.firstMessageReceived = true;
        }
        // Setting last values
        this.lastPeriod = period;
        this.lastAccumulatedTorque = torqueTicks;
    }

    // Processes a CTF data page.
    private void processCTFData(byte[] data) {
        int eventCount = data[2];
        // CTF fields are big-endian, high byte first. This local offset is read from the page and
        // is the divisor below. this.offset is the stored sensor offset.
        int offset = MessageUtils.numberFromByte(data[3]) << 8;
        offset += MessageUtils.numberFromByte(data[4]);
        int timeStamp = MessageUtils.numberFromByte(data[5]) << 8;
        timeStamp += MessageUtils.numberFromByte(data[6]);
        int torqueTicksStamp = MessageUtils.numberFromByte(data[7]) << 8;
        torqueTicksStamp += MessageUtils.numberFromByte(data[8]);
        // The first page only stores baselines. A page with an unchanged timestamp gives no
        // sample, so the elapsed time is never 0.
        if (this.firstMessageReceived) {
            // Check that timestamp change has occurred
            if (timeStamp != this.lastTimeStamp) {
                // Events elapsed since the last message
                int expectedEvtCount = eventCount
                        + (eventCount < this.lastEventCount ? EVENT_COUNT_OVERFLOW
                                : 0) - this.lastEventCount;
                // Time stamps elapsed since the last message
                int expectedTimeStamp = timeStamp
                        + (timeStamp < this.lastTimeStamp ? TIMESTAMP_OVERFLOW
                                : 0) - this.lastTimeStamp;
                // Torque ticks elapsed since the last message
                int expectedTorqueTicksStamp = torqueTicksStamp
                        + (torqueTicksStamp < this.lastTorqueTicksStamp ? TORQUE_TICKS_STAMP_OVERFLOW
                                : 0) - this.lastTorqueTicksStamp;
                /*
                 * Calcolo degli rpm: periodo = tempo di campionamento della velocità timeStamp/2000 sarà il
                 * tempo effettivo trascorso tra un campione e il precedente poi moltiplica per 60 per avere
                 * rpm interi infine divide per il numero di rotazioni fatte nel periodo per avere rotazioni
                 * effettive al minuto
                 */
                double rpm = Math
                        .round(60 / ((expectedTimeStamp * 0.5e-3) / expectedEvtCount));
                // Timestamps count 2000 per second. For example: 2 events in 2000 stamps is 120
                // rpm. 1000 ticks in that second is 1000 Hz. this.offset 500 and page offset 100
                // give (1000−500)·10/100 = 50. Times 120·π/30 that is about 628 W. With no events,
                // rpm is 0, so power is 0.
                double torque = (expectedTorqueTicksStamp / (expectedTimeStamp * 0.5e-3) - this.offset) * 10 / offset
                        * rpm * Math.PI / 30;
                // Although the variable is named torque, it holds power: torque times angular
                // speed.
                this.receivedSampleBuffer.add(torque);
                this.notifyPowerChanged((int) Math.round(this.receivedSampleBuffer.getAverage()));

            }
        }
        if (!this.firstMessageReceived) {
            this.firstMessageReceived = true;
        }
        // Setting proper instance values
        this.lastEventCount = eventCount;
        this.lastTimeStamp = timeStamp;
        this.lastTorqueTicksStamp = torqueTicksStamp;
    }

    /* ***********************************************************************
     * ****************************** LED DP ***********************************
     * ***********************************************************************/

    // Only sends LED data pages for KURA trainer.
    private void startSendingLedDp() {
        // This is set before posting so the LED task reposts itself.
        this.channelOpen = true;

        // Get trainer and parameters for it
        Trainer trainer = this.getTrainer();
        Parameters params = this.getParameters();

        // Only trainer code 'I' gets LED pages, and only when the power address equals the trainer
        // address. A null trainer sends nothing.
        if (trainer != null && trainer.getCode() == 'I'
                && params.getTrainerAddress().equals(params.getPowerAddress())) {
            // Send pages for trainer Kura
            this.handler.post(this.ledDataPageTask);
            log("Sending Kura-specific LED data pages started");
        }
    }

    private void stopSendingLedDp() {
        channelOpen = false;
        // Stop sending Kura-specific LED data pages
        this.handler.removeCallbacks(this.ledDataPageTask);
        log("Sending Kura-specific LED data pages stopped");
    }

    private void sendLedDataPage() {
        // Exceptions are caught here so the LED task still reposts itself after a failed send.
        try {
            byte[] bytes = new byte[] { (byte) DataPage.REQUEST_DATA_PAGE, (byte) 0xff,
                    (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x4, 0x52, 0x01 };
            log("Invio pagina LED (Kura): " + Logging.printByteArray(bytes));
            this.controller.sendBroadcast(bytes);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /* ***********************************************************************
     * ************************* CALIBRATION *********************************
     * ***********************************************************************/

    // Generate the calibration message.
    private void startCalibration() {
        // Check that a calibration request was not already sent
        if (this.calibrationRequestSent) {
            return;
        } else {
            // The request has not been sent, therefore set the flag to true
            this.calibrationRequestSent = true;
        }

        // We use the standard calibration request
        byte[] msg = new byte[] { 0x1, (byte) 0xAA, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF };

        log("Avvio calibrazione: " + Logging.printByteArray(msg));
        this.controller.sendBroadcast(msg);
    }

    // Decode a calibration data page. It tells what calibration page have been
    // found.
    private void processCalibrationPage(byte[] msg) {
        int responseId = MessageUtils.numberFromByte(msg[2]);
        log("Received calibration response = " + Logging.printByteArray(msg));
        // The response byte is stored for every calibration response, not only for failures.
        this.calibrationFailureByte = Logging.byteToHexString(msg[2]);
        switch (responseId) {
        // Failure of calibration
        case CalibrationID.CALIBRATION_RESPONSE_FAILED:
            this.calibrationStatus = 1;
            break;
        // Success of calibration
        case CalibrationID.CALIBRATION_RESPONSE_SUCCESSFUL:
        // A torque frequency response counts as success. The offset is little-endian in bytes 7
        // and 8; for example, 0xF4, 0x01 gives 500.
        case CalibrationID.CALIBRATION_TORQUE_FREQUENCY:
            this.calibrationOffset = (MessageUtils
                    .numberFromByte(msg[8]) << 8)
                    + MessageUtils.numberFromByte(msg[7]);
            this.calibrationStatus = 2;
            break;

        // Other response ids leave the calibration status unchanged.
        default:
            break;
        }
    }

    /* ***********************************************************************
     * *************************** PEDALING ANALYSIS *************************
     * ***********************************************************************/

    private void setupAnalysisChannelController() {
        // The pedaling channel uses device type 0x2c on RF 44, with a period chosen by the
        // frequency. It is built again whenever setFrequency is called.
        Context context = this.getContext();
        DeviceChannelController.Builder controllerBuilder = new DeviceChannelController.Builder(context).forDevice(
                this.antNumber).withDeviceType(Defines.ANL_DEVICE_TYPE).withRfFrequency(Defines.ANL_RF_FREQUENCY);

        if (isUsingHighFrequency()) {
            controllerBuilder.withChannelPeriod(Defines.ANL_CHANNEL_PERIOD_HIGH);
        } else {
            controllerBuilder.withChannelPeriod(Defines.ANL_CHANNEL_PERIOD_LOW);
        }
        controllerBuilder.withTxType(Defines.ANL_TX_TYPE);
        controllerBuilder.usingAntNetwork();
        this.pedalingChannelController = controllerBuilder.create();
        this.pedalingChannelController
                .setOnAntMessageReceivedListener(pedalingMessageReceiver);
    }

    private boolean isUsingHighFrequency() {
        return this.pedalingAnalysisFrequency == 1;
    }

    private void openAnalysisChannel() {
        // After a close request, incoming messages cannot reopen the pedaling channel until
        // connect() clears the flag.
        if (this.openAnalysisRequestSent || this.closeAnalysisRequestSent) {
            return;
        }
        this.openAnalysisRequestSent = true;

        byte msg[] = new byte[] { (byte) DataPage.ELITE_CONTROL, (byte) 0x00, (byte) 0x0,
                (byte) 0x00, (byte) 0x1, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
        if (isUsingHighFrequency()) {
            // Byte 4 is 1 normally and 2 in high-frequency mode.
            msg[4] = 0x02;
        }
        // The open command goes out on the main channel before the pedaling channel itself is
        // opened.
        this.controller.sendBroadcast(msg);
        if (isUsingHighFrequency()) {
            log("Richiesta apertura canale pedalata HF: " + Logging.printByteArray(msg));
        } else {
            log("Richiesta apertura canale pedalata: " + Logging.printByteArray(msg));
        }
        this.pedalingChannelController.open();
    }

    /**
     * The pedaling channel is closed first. closeAnalysisRequestSent then blocks the reopen that
     * the next incoming message would otherwise trigger.
     */
    private void closeAnalysisChannel() {
        pedalingChannelController.close();
        if (this.openAnalysisRequestSent) {
            this.openAnalysisRequestSent = false;
        }
        this.closeAnalysisRequestSent = true;
        byte msg[] = new byte[] { (byte) DataPage.ELITE_CONTROL, (byte) 0x01, (byte) 0x1,
                (byte) 0x01, (byte) 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
        this.controller.sendBroadcast(msg);
        log("Richiesta chiusura canale pedalata: " + Logging.printByteArray(msg));
    }

    /* ***********************************************************************
     * ****************************** CONSTANTS ********************************
     * ***********************************************************************/

    // The data pages to which we react to
    private static class DataPage {
        final static int CALIBRATION = 0x01;
        public final static int REQUEST_DATA_PAGE = 0x46;
        final static int POWER_MAIN = 0x10;
        final static int TORQUE_MAIN_WHEEL = 0x11;
        final static int TORQUE_MAIN_CRANK = 0x12;
        public static final int ELITE_CONTROL = 0xf0;
        final static int CTF_MAIN = 0x20;
    }

    // Used to identify which calibration has been received
    private static class CalibrationID {
        // The sensor has responded to the calibration request
        final static int CALIBRATION_RESPONSE_SUCCESSFUL = 0xAC;
        // The sensor failed to respond and the calibration failed
        final static int CALIBRATION_RESPONSE_FAILED = 0xAF;
        final static int CALIBRATION_TORQUE_FREQUENCY = 0x10;
    }

}
