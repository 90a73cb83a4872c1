/*
 * Drives an ANT+ fitness-equipment (FE-C) trainer through a control channel and, optionally, a
 * second pedaling-analysis channel. Connect and disconnect requests are posted to a main-looper
 * handler, which opens or closes the channels in post order. Every message arriving on the control
 * channel goes through onAntMessageReceived. The first message triggers a capabilities request.
 * The first capabilities page marks the trainer configured and sends the user configuration page.
 * Until that happens, incoming general and trainer data pages are ignored and the resistance,
 * power and slope senders return without sending. Decoded distance, speed, heart rate, cadence and
 * power go to the superclass notify methods, and calibration results are kept in fields for
 * polling getters.
 */
package com.torritix.myetraining.sensor.ant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.sensor.PedalingAnalyzable;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.ant.AntUtil.Defines;
import com.torritix.myetraining.sensor.shared.FitnessEquipmentImpl;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;

public class AntFitnessEquipment extends FitnessEquipmentImpl
        implements DeviceChannelController.OnAntMessageReceivedListener, PedalingMessageReceiver.Delegate {

    private final int antNumber;
    private boolean basicResistanceModeSupported;
    private boolean powerModeSupported;
    private boolean pedalingAnalysisMode;
    /**
     * Gate for both decoding data pages and sending commands; it is set true only when the first
     * capabilities page arrives.
     */
    private boolean hasBeenConfigured = false;
    /**
     * Upper nibble of byte 8 of the last general data page, limited to 1-4 by getFeStateFromField,
     * otherwise 0.
     */
    private int feState;
    /**
     * Low nibble of byte 8 of the last trainer data page, returned as is by getOutOfRange.
     */
    private int outOfRangeState;
    /**
     * Seconds accumulated from the 0.25 s elapsed-time counter, carried across its 8-bit
     * wraparounds; cleared in innerDisconnect.
     */
    private double time;
    /**
     * distance is the running total; the prev values hold the last raw 8-bit counters so the next
     * page can compute a delta.
     */
    private long distance, prevDistanceTraveled, prevElapsedTime;
    private boolean firstSample, isPaused, calibrationMode, calibrationRequestSent, calibrationSpeedOk;
    /**
     * calibrationStatus is -1 before any calibration, 0 once calibration mode is set, 1 when the
     * trainer reports failure and 2 on success.
     */
    private int calibrationStatus, calibrationType, calibrationOffset, rollDiameter;
    private double calibrationTargetSpeed, prevSpeed;
    private String calibrationFailureByte;
    private int levelValueSendRequestCount, powerValueSendRequestCount, slopeValueSendRequestCount;
    /**
     * Negative zero is plain 0 for an int, so the repeat threshold is zero.
     */
    private final static int SAME_VALUE_COUNT = -0;
    /**
     * Start at -1 so that the first call of each setter counts as a change and is sent at once.
     */
    private int oldPowerValue = -1, oldLevelValue = -1, oldSlopeValue = -1;
    private final DeviceChannelController controller;                   // canale controllo
    private DeviceChannelController pedalingChannelController;          // canale pedalata
    private boolean firstMessageReceived;
    /**
     * Keep openAnalysisChannel from re-sending its request on every incoming message, and block
     * reopening after a close until connect clears the close flag.
     */
    private boolean openAnalysisRequestSent, closeAnalysisRequestSent;
    private SoftwareInformation softwareInformation;
    private HardwareInformation hardwareInformation;
    private final PedalingMessageReceiver pedalingMessageReceiver;
    /**
     * Bound to the main looper, so innerConnect and innerDisconnect run on the main thread, in the
     * order their messages were posted.
     */
    private final Handler handler = new InnerHandler(this, Looper.getMainLooper());
    private int pedalingAnalysisFrequency;
    private boolean capabilitiesReceived;

    public SoftwareInformation getSoftwareInformation() {
        return softwareInformation;
    }

    public HardwareInformation getHardwareInformation() {
        return hardwareInformation;
    }

    /**
     * Holds the equipment through a weak reference, so a queued or delayed message does not keep
     * it reachable. If the equipment has been collected, the message is dropped.
     */
    private static class InnerHandler extends Handler {

        public static final int WHAT_CLOSE = 0;
        public static final int WHAT_OPEN = 1;

        private final WeakReference<AntFitnessEquipment> selfRef;

        public InnerHandler(AntFitnessEquipment self, Looper looper) {
          super(looper);
          selfRef = new WeakReference<>(self);
        }

        @Override
        public void handleMessage(Message msg) {
          AntFitnessEquipment self = selfRef.get();
          if (self == null) return;
          switch (msg.what) {
              case WHAT_CLOSE:
                  self.innerDisconnect();
                  break;
              case WHAT_OPEN:
                  self.innerConnect();
                  break;
          }
        }
    }

    /**
     * Builds the FE-C control channel on network 0 and registers this object as its listener. It
     * also creates the pedaling receiver with this object as its delegate, then builds the
     * analysis channel.
     */
    public AntFitnessEquipment(int antNumber, int builtInProfile, long timeout, Context context) {
        super(builtInProfile, timeout, context);
        pedalingAnalysisFrequency = 0;
        pedalingAnalysisMode = false;

        this.antNumber = antNumber;
        calibrationStatus = -1;
        calibrationOffset = -1;

        final DeviceChannelController.Builder builder = new DeviceChannelController.Builder(context);
        builder.
                forDevice(antNumber).
                withDeviceType(Defines.FEC_DEVICE_TYPE).
                withRfFrequency(Defines.ANTPLUS_RF_FREQUENCY).
                withChannelPeriod(Defines.FEC_CHANNEL_PERIOD).
                withTxType(Defines.FEC_TX_TYPE).
                withNetworkNumber(0); // default 0

        controller = builder.create();
        controller.setOnAntMessageReceivedListener(this);

        pedalingMessageReceiver = new PedalingMessageReceiver();
        pedalingMessageReceiver.setDelegate(this);

        // Must run after antNumber and pedalingAnalysisFrequency are assigned, because the
        // analysis channel is built from both.
        setupAnalysisChannelController();
    }

    /**
     * Propagates the log listener to both channel controllers and the pedaling receiver. The
     * analysis controller receives the one current at the time of this call.
     */
    @Override
    public void setLogListener(Sensor.LogListener logListener) {
        super.setLogListener(logListener);
        controller.setLogListener(logListener);
        pedalingMessageReceiver.setLogListener(logListener);
        pedalingChannelController.setLogListener(logListener);
    }

    /**
     * Only a listener that also implements PedalingAnalysisListener is forwarded to the pedaling
     * receiver; any other listener leaves the receiver's listener unchanged.
     */
    @Override
    public void setSensorListener(Sensor.SensorListener sensorListener) {
        super.setSensorListener(sensorListener);
        if (sensorListener instanceof PedalingAnalyzable.PedalingAnalysisListener) {
            pedalingMessageReceiver.setListener((PedalingAnalyzable.PedalingAnalysisListener) sensorListener);
        }
    }

    /**
     * A close may still be pending from the two-second delay in disconnect. In that case it is
     * pulled forward and sent immediately, so the close runs before the open that follows rather
     * than shutting the channel just opened. Clearing closeAnalysisRequestSent lets
     * openAnalysisChannel work again.
     */
    @Override
    public void connect() {
        closeAnalysisRequestSent = false;
        if (handler.hasMessages(InnerHandler.WHAT_CLOSE)) {
            handler.removeMessages(InnerHandler.WHAT_CLOSE);
            handler.sendEmptyMessage(InnerHandler.WHAT_CLOSE);
        }
        handler.sendEmptyMessage(InnerHandler.WHAT_OPEN);
    }

    /**
     * In pedaling analysis mode, the close request for the pedaling channel is sent over the FE-C
     * controller first. The FE-C channel itself is closed two seconds later, so the request is
     * queued on a still-open channel. Otherwise, the close is posted at once.
     */
    @Override
    public void disconnect() {
        firstMessageReceived = false;

        if (pedalingAnalysisMode) {
            pedalingMessageReceiver.reset();
            closeAnalysisChannel();
            handler.sendEmptyMessageDelayed(InnerHandler.WHAT_CLOSE, 2000L);
        } else {
            handler.sendEmptyMessage(InnerHandler.WHAT_CLOSE);
        }
    }

    /**
     * Clears the per-session counters and accumulators, so the next connection starts distance and
     * time at zero and resends the first level and power values.
     */
    private void innerDisconnect() {
        // reset state
        levelValueSendRequestCount = 0;
        powerValueSendRequestCount = 0;
        oldPowerValue = -1;
        oldLevelValue = -1;
        distance = 0;
        firstSample = false;
        time = 0;
        prevDistanceTraveled = 0;
        prevElapsedTime = 0;
        prevSpeed = 0;

        if (controller != null) {
            controller.close();
        }
    }

    /**
     * With analysis mode and the simulator preference both on, only the pedaling channel is
     * opened. In every other case, the FE-C channel is opened, and the analysis channel is opened
     * later from onAntMessageReceived when analysis mode is on.
     */
    private void innerConnect() {
        log("AntFitnessEquipment#connect()");
        if (pedalingAnalysisMode && isUsingRaxPedalingSimulator()) {
            log("Opening pedaling channel...");

            openAnalysisChannel();

        } else {
            log("Opening FE-C channel...");

            // Establish conection to the FE Channel
            controller.open();
        }
    }

    @Override
    public int getOutOfRange() {
        return outOfRangeState;
    }

    @Override
    public boolean supportsSlope() {
        return true;
    }

    /**
     * Each of the 25 calls reaches sendTargetPower. The first call sees a new value, and the rest
     * take the repeat branch, because the counter is never below zero. Each call therefore
     * transmits a zero-watt target, provided the trainer is configured.
     */
    @Override
    public void resetBrake() {
        for (int i = 0; i < 25; i++) {
            sendPower(0);
        }
    }

    /**
     * Maps a level from the trainer's range (default 0-16) onto the 0-200 basic-resistance scale,
     * in 0.5% steps. The value is sent when it changes, and also when the repeat counter has
     * reached SAME_VALUE_COUNT.
     */
    @Override
    public void sendLevel(int level) {
        int resistance;
        // mapping dei valori di resistenza (basic resistance: 0%-100% = 0x00-0xC8)
        Trainer trainer = getTrainer();
        double minLevel, maxLevel;
        if (trainer != null) {
            minLevel = trainer.getMinLevel();
            maxLevel = trainer.getMaxLevel();
        } else {
            minLevel = 0;
            maxLevel = 16;
        }
        // Example with no trainer: level 8 gives 8/16*200 = 100, that is 50%. A level below
        // minLevel is clamped to 0 before scaling.
        resistance = (int) ((Math.max(0, (double) level - minLevel) / (maxLevel - minLevel)) * 200);

        if (oldLevelValue != resistance) {
            // if the sent value is different, send it immediately
            oldLevelValue = resistance;
            levelValueSendRequestCount = SAME_VALUE_COUNT;
            sendBasicResistance(resistance);
        } else if (levelValueSendRequestCount >= SAME_VALUE_COUNT) {
            // if the sent value is the same, send it every SAME_VALUE_COUNT times
            levelValueSendRequestCount = SAME_VALUE_COUNT;
            sendBasicResistance(resistance);
        } else {
            levelValueSendRequestCount++;
        }
    }

    @Override
    public void sendPower(int power) {
        // The scaled watts are multiplied by 4 because target power is sent in 0.25 W units. For
        // example, 200 W with a factor of 1.0 becomes 800.
        double scaleFactor = getScaleFactor();

        // scala i Watt
        int value = (int) Math.round(power * scaleFactor) * 4;
        if (oldPowerValue != value) {
            // if the sent value is different, send it immediately
            oldPowerValue = value;
            powerValueSendRequestCount = SAME_VALUE_COUNT;
            sendTargetPower(value);
        } else if (powerValueSendRequestCount >= SAME_VALUE_COUNT) {
            // if the sent value is the same, send it every SAME_VALUE_COUNT times
            powerValueSendRequestCount = SAME_VALUE_COUNT;
            sendTargetPower(value);
        } else {
            powerValueSendRequestCount++;
        }
    }

    @Override
    public void sendSlope(double slope) {
        // slope in 0.01% units, offset by 200%
        int value = (int) Math.round((slope + 200) * 100);
        // Example: a 5% slope gives (5+200)*100 = 20500, and a -2.5% slope gives 19750.
        if (oldSlopeValue != value) {
            // if the sent value is different, send it immediately
            oldSlopeValue = value;
            slopeValueSendRequestCount = SAME_VALUE_COUNT;
            sendTrackResistance(value);
        } else if (slopeValueSendRequestCount >= SAME_VALUE_COUNT) {
            // if the sent value is the same, send it every SAME_VALUE_COUNT times
            slopeValueSendRequestCount = SAME_VALUE_COUNT;
            sendTrackResistance(value);
        } else {
            slopeValueSendRequestCount++;
        }
    }

    /**
     * Shares oldLevelValue and its counter with sendLevel. Change detection compares the raw
     * level, not the clamped value, so a level of -5 sends 0 but stores -5.
     */
    @Override
    public void sendRawLevel(int level) {
        // invia la resistenza direttamente senza convertirla in %
        int resistance = Math.max(0, level);
        if (oldLevelValue != level) {
            // l'intensità è diversa, invia immediatamente
            oldLevelValue = level;
            levelValueSendRequestCount = SAME_VALUE_COUNT;
            sendBasicResistance(resistance);
        } else if (levelValueSendRequestCount >= SAME_VALUE_COUNT) {
            // se l'intensità non cambia, invia ogni <sameValueCount> volte
            levelValueSendRequestCount = SAME_VALUE_COUNT;
            sendBasicResistance(resistance);
        } else {
            levelValueSendRequestCount++;
        }
    }

    /**
     * Only stops distance accumulation in processGeneralDataPage. Elapsed time, speed and the
     * other values keep updating.
     */
    @Override
    public void pause() {
        Logging.verbose("Messo in pausa il fitness equipment!");
        isPaused = true;
    }

    @Override
    public void resume() {
        isPaused = false;
    }

    @Override
    public boolean supportsPowerMode() {
        return powerModeSupported;
    }

    @Override
    public boolean supportsLevelMode() {
        return basicResistanceModeSupported;
    }

    @Override
    public boolean containsPower() {
        return true;
    }

    @Override
    public int getRollDiameter() {
        return rollDiameter;
    }

    @Override
    public void onAntMessageReceived(byte[] message) {
        // get message id
        final int messageID = MessageUtils.numberFromByte(message[1]);

        // In analysis mode, every message calls openAnalysisChannel, which acts only once per
        // connection because of its flags. Outside analysis mode, the first message after opening
        // requests the capabilities page. Byte 1 holds the page number, so page fields are read
        // from indexes 1-8.
        if (pedalingAnalysisMode) {
            openAnalysisChannel();
        } else
        if (!firstMessageReceived) {
            // Just upon channel opening, send a page requesting the capabilities
            firstMessageReceived = true;
            log("Invio richiesta capacità");
            sendPageRequest(DataPage.CAPABILITIES);
        }

        // Data and settings pages are ignored until hasBeenConfigured is set. Calibration data is
        // ignored until a calibration request has been sent.
        switch (messageID) {
            case DataPage.CALIBRATION_RESPONSE_DATA:
                processCalibrationResponse(message);
                break;
            case DataPage.CALIBRATION_DATA:
                if (calibrationRequestSent) {
                    processCalibrationData(message);
                }
                break;
            case DataPage.GENERAL_DATA:
                if (hasBeenConfigured) {
                    processGeneralDataPage(message);
                }
                break;
            case DataPage.SPECIFIC_TRAINER_DATA:
                if (hasBeenConfigured) {
                    processSpecificTrainerDataPage(message);
                }
                break;
            // The page is decoded every time it arrives, but configuration is sent only on its
            // first arrival. That arrival also enables sending and data decoding.
            case DataPage.CAPABILITIES:
                processCapabilitiesPage(message);
                if (!capabilitiesReceived) {
                    capabilitiesReceived = true;
                    hasBeenConfigured = true;
                    sendConfigurationPage();
                }
                break;
            case DataPage.MANUFACTURER_IDENTIFICATION:
                processManufacturerIdentificationPage(message);
                break;
            case DataPage.PRODUCT_INFORMATION:
                processProductInformationPage(message);
                break;
            case DataPage.GENERAL_SETTINGS:
                if (hasBeenConfigured)
                processGeneralSettingsPage(message);
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Any close of the FE-C channel, including one from innerDisconnect, is reported as a
     * disconnection.
     */
    @Override
    public void onChannelClosed() {
        notifyDisconnection();
    }

    @Override
    public void onChannelOpened() {

    }

    /**
     * The capabilities request is skipped when the simulator preference is on.
     * firstMessageReceived still prevents a second request from onAntMessageReceived.
     */
    @Override
    public void onPedalingChannelOpened() {
        if (!firstMessageReceived) {
            firstMessageReceived = true;
            // With the pedaling simulator enabled, no capabilities request is sent.
            if (!isUsingRaxPedalingSimulator()) {
                log("Invio richiesta capacità");
                sendPageRequest(DataPage.CAPABILITIES);
            }
        }
    }

    @Override
    public void onAntBurstReceived(BurstTransferDataMessage message) {

    }

    @Override
    public void onPedalingChannelClosed() {

    }

    /**
     * Calibration is not sent here. The next general data page sends it, if no calibration request
     * has been sent yet.
     */
    @Override
    public void setCalibrationMode(boolean enabled) {
        calibrationMode = enabled;
        calibrationStatus = 0;
    }

    @Override
    public void setCalibrationType(int calibrationType) {
        this.calibrationType = calibrationType;
    }

    @Override
    public int getCalibrationStatus() {
        return calibrationStatus;
    }

    @Override
    public boolean isCalibrationSpeedOk() {
        return calibrationSpeedOk;
    }

    @Override
    public int getCalibrationOffset() {
        return calibrationOffset;
    }

    @Override
    public double getCalibrationTargetSpeed() {
        return calibrationTargetSpeed;
    }

    @Override
    public String getCalibrationFailureReason() {
        return calibrationFailureByte;
    }

    /**
     * The new mode is stored only when supportsPedalingAnalysis returns true; otherwise the call
     * has no effect.
     */
    @Override
    public void setPedalingAnalysisMode(boolean enabled) {
        if (supportsPedalingAnalysis()) {
            pedalingAnalysisMode = enabled;
        }
    }

    /**
     * Rebuilds the analysis channel controller, because the channel period is fixed when the
     * controller is built. Call this before the analysis channel is opened for the new frequency
     * to apply.
     */
    @Override
    public void setFrequency(int frequency) {
        // 0: LF
        // 1: HF
        pedalingAnalysisFrequency = frequency;
        // re-create the analysis channel controller with the new frequency
        setupAnalysisChannelController();
    }

    /**
     * request a data page
     */
    protected void sendPageRequest(int requestedPage) {
        // Bytes 1-4 are 0xFF, byte 6 carries the requested page number, and the message goes out
        // acknowledged on the FE-C controller.
        int controlByte = 0x80;
        int commandType = 0x01;
        int pageNumber = requestedPage;
        byte[] msg = new byte[]{
                (byte) DataPage.REQUEST_DATA_PAGE,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) controlByte,
                (byte) pageNumber,
                (byte) commandType
        };
        log("Inviata richiesta: " + Logging.printByteArray(msg));
        controller.sendAcknowledged(msg);
    }

    protected int getFeState() {
        return feState;
    }

    /**
     * Read from the default shared preferences on every call, defaulting to false, so a change to
     * the preference affects the next connect or open.
     */
    private boolean isUsingRaxPedalingSimulator() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean
                (Constants.SharedPreferences.PEDALING_RAX_SIMULATOR_ENABLED, false);
    }

    /**
     * Example: 800 quarter-watts (200 W) is 0x0320 and goes out as byte 6 = 0x20, byte 7 = 0x03.
     * Each sent page is also passed to the sensor listener.
     */
    private void sendTargetPower(int value) {
        if (!hasBeenConfigured) {
            return;
        }

        // Scale of 0.25W (0 -16383W 0x000 - 0x3FFF) (value in little endian)
        byte[] msg = new byte[]{
                (byte) DataPage.TARGET_POWER,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) value,
                (byte) (value >>> 8)
        };

        controller.sendAcknowledged(msg);

        log("Inviata potenza target: " + Logging.printByteArray(msg));

        Sensor.SensorListener sensorListener = getSensorListener();
        if (sensorListener != null) {
            sensorListener.onPowerSentChanged(msg);
        }
    }

    /**
     * Only the low byte of value is sent, in byte 7.
     */
    private void sendBasicResistance(int value) {
        if (!hasBeenConfigured) {
            return;
        }

        // 0.5% (0%-100% 0x00-0xC8)
        byte[] msg = new byte[]{
                (byte) DataPage.BASIC_RESISTANCE,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) value
        };

        controller.sendAcknowledged(msg);

        log("Inviato livello di resistenza: " + Logging.printByteArray(msg));

        Sensor.SensorListener sensorListener = getSensorListener();
        if (sensorListener != null) {
            sensorListener.onPowerSentChanged(msg);
        }
    }

    /**
     * Example: 20500 (a 5% slope) gives value % 256 = 0x14 in byte 5 and value / 256 = 0x50 in
     * byte 6.
     */
    private void sendTrackResistance(int value) {
        if (!hasBeenConfigured) {
            return;
        }

        // slope in 0.01% units, offset by 200% (little endian)
        byte[] msg = new byte[]{
                (byte) DataPage.TRACK_RESISTANCE,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) (value % 256),
                (byte) (value / 256),
                (byte) 0x50
        };

        controller.sendAcknowledged(msg);

        log("Inviata pendenza (TRACK_RESISTANCE): " + Logging.printByteArray(msg));

        Sensor.SensorListener sensorListener = getSensorListener();
        if (sensorListener != null) {
            sensorListener.onPowerSentChanged(msg);
        }
    }

    /**
     * Decodes time, distance, speed and heart rate, updates the totals and notifies the listeners.
     * It also starts calibration on the first page after calibration mode is enabled.
     */
    private void processGeneralDataPage(byte[] message) {

        // tempo di pedalata (da 0 a 255) scala di 0.25 sec.
        final long elapsedTime = MessageUtils.numberFromByte(message[3]);
        // distance traveled in metres
        final long distaceTraveled = MessageUtils.numberFromByte(message[4]);
        // speed LSB (scala di 1/1000, da 0 a 65534 km/1000)
        final int speedLSB = MessageUtils.numberFromByte(message[5]);
        // speed MSB
        final int speedMSB = MessageUtils.numberFromByte(message[6]);
        // velocità di pedalata
        final double speed = (speedLSB + (speedMSB << 8)) * 0.001 * 3.6;
        // stato delle capabilities
        final int _capabilities = MessageUtils.numberFromByte(message[8]);
        // frequenza cardiaca
        // HRONLY = 0 significa che il byte 7 non contiene FC valida
        final int HRONLY = _capabilities & 3;
        // The low two bits of byte 8 tell whether byte 7 holds a heart rate; otherwise 0 is
        // reported.
        int heartBeatRate = 0;
        if (HRONLY != 0) {
            heartBeatRate = MessageUtils.numberFromByte(message[7]);
        }

        // The elapsed counter wraps at 256. For example, going from 250 to 4 is 4+256-250 = 10
        // ticks, or 2.5 s.
        double deltaTime = 0;
        if (elapsedTime - prevElapsedTime >= 0)
            deltaTime = 0.25 * (double) (elapsedTime - prevElapsedTime);
        else // J'ai reçu elapsedTime 0 alors que le prec était 255
            deltaTime = 0.25 * (double) (elapsedTime + 256 - prevElapsedTime);

        time += deltaTime;

        // On the first unpaused page, the previous distance is set to the current one, so that
        // page adds 0. A wrap from 250 to 5 adds 11. While paused, nothing is added, yet the
        // previous counter still advances below, so movement during the pause is not counted.
        if (!isPaused) {
            if (!firstSample) {
                firstSample = true;
                prevDistanceTraveled = distaceTraveled;
            }

            if (distaceTraveled - prevDistanceTraveled >= 0)
                distance += (distaceTraveled - prevDistanceTraveled);
            else // rollover of the 8-bit distance counter
                distance += (distaceTraveled + 256 - prevDistanceTraveled);
        }

        log("Decodificato tempo: " + time + ", distanza: " + distance + ", velocità: " + speed + ", fc: " + heartBeatRate);

        // Each page's raw counters are stored whether or not the page was paused, and the next
        // deltas are computed from them.
        prevElapsedTime = elapsedTime;
        prevDistanceTraveled = distaceTraveled;
        prevSpeed = speed;
        feState = getFeStateFromField((byte) _capabilities);

        notifyDistanceChanged(distance);
        notifySpeedChanged(speed);
        if ((heartBeatRate >= 0) && (heartBeatRate < 0xFE))
            notifyHeartRateChanged(heartBeatRate); // values from 0xFE up are invalid

        // Manage Calibration
        if (calibrationMode && !calibrationRequestSent) {
            calibrationRequestSent = true;
            startCalibration();
        }
    }

    private void startCalibration() {
        // 0x80: spindown, 0x40: zero-offset
        byte i;
        if (calibrationType == 1)
            i = (byte) 0x80;
        else
            i = (byte) 0x40;
        byte[] msg = new byte[]{
                (byte) DataPage.CALIBRATION_RESPONSE_DATA,     // 0x01
                i,
                (byte) 0x00,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF
        };

        log("Avvio calibrazione: " + Logging.printByteArray(msg));
        controller.sendBroadcast(msg);
    }

    /**
     * Decodes cadence and instantaneous power and updates the out-of-range state. When the trainer
     * asks for data, it resends the configuration page.
     */
    private void processSpecificTrainerDataPage(byte[] message) {

        // read cadence
        final int cadence = MessageUtils.numberFromByte(message[3]);
        // read accumulated power LSB
        final int accPowerLSB = MessageUtils.numberFromByte(message[4]);
        // read accumulated power MSB
        final int accPowerMSB = MessageUtils.numberFromByte(message[5]);
        // read instantaneous power LSB (12bits)
        final int insPowerLSB = MessageUtils.numberFromByte(message[6]);
        // read instantaneous power MSB
        final int insPowerMSB = MessageUtils.numberFromByte(message[7]) & 0x0F;

        // compute capabilities
        final int hwByte = MessageUtils.numberFromByte(message[7]);
        // The upper nibble of byte 7 holds flags. Bit 2 of that nibble marks a data request.
        final int dataCapabilities = (hwByte & 0xF0) >> 4;
        boolean mDataRequest = (dataCapabilities & 0x04) != 0; // data request

        // bit0: out of range
        // bit1: reserved
        // bit2: drift filter
        // bit3: auto track calibration required
        int _capabilities = MessageUtils.numberFromByte(message[8]);
        outOfRangeState = _capabilities & 15;

        final int accPower = accPowerLSB + accPowerMSB * 256;
        // Power is 12 bits: byte 6 plus the low nibble of byte 7. For example, 0x2C and 0x31 give
        // 0x12C = 300 W. The accumulated power is only logged.
        final int instantPower = insPowerLSB + insPowerMSB * 256;

        log("Decodificata cadenza: " + cadence + ", potenza accumulata: " + accPower + ", potenza istantanea: " + instantPower);

        // if data is requested by the sensor, send the configuration page
        if (mDataRequest) {
            log("Richiesta configurazione!");
            sendConfigurationPage();
        }

        if (cadence != 0xFF) {
            notifyCadenceChanged(cadence);
        }

        notifyPowerChanged(instantPower);
    }

    /**
     * Stores which control modes the trainer supports; supportsLevelMode and supportsPowerMode
     * return these flags. The maximum resistance is only logged.
     */
    private void processCapabilitiesPage(byte[] msg) {
        // Byte 6 Max. Resistance LSB
        // Byte 7 Max. Resistance MSB
        // Byte 8 Capabilities

        final int resistanceLSB = MessageUtils.numberFromByte(msg[6]);
        final int resistanceMSB = MessageUtils.numberFromByte(msg[7]);
        final int maxResistance = resistanceLSB + (resistanceMSB << 8);
        // Capabilities Byte: 0      Basic Resistance Mode supported   0 = not supported / 1 = supported
        //                    1      Target Power Mode supported       0 = not supported / 1 = supported
        basicResistanceModeSupported = ((MessageUtils.numberFromByte(msg[8]) & 1) > 0);
        powerModeSupported = ((MessageUtils.numberFromByte(msg[8]) & 2) > 0);
        log("Ricevute capacità, massima resistenza " + maxResistance + " modalità livelli supportata: " + basicResistanceModeSupported + " modalità potenza supportata: " + powerModeSupported);
    }

    private void sendConfigurationPage() {
        byte[] msg = new byte[8];

        //////////Page 55

        msg[0] = (byte) DataPage.USER_CONFIGURATION;   // DataPage for unit configuration
        // Byte 1-2: User Weight (LSB 0.01kg - 655.34kg, usually 75,00kg 0x1D4C)
        final Parameters parameters = getParameters();
        // The weight is sent in 0.01 kg units, little endian. For example, 75 kg becomes 7500 =
        // 0x1D4C, sent as byte 1 = 0x4C and byte 2 = 0x1D. Weights in pounds are converted to
        // kilograms before scaling.
        int weightLSB = parameters.getWeight();
        if (parameters.getWeightUnits() == Constants.WeightUnits.KILOGRAMS) {
            weightLSB *= 100.0;
        } else {
            weightLSB = (int) Math.round(Converters.convertPoundsToKilograms(weightLSB) * 100.0);
        }
        msg[1] = (byte) weightLSB;
        msg[2] = (byte) (weightLSB >>> 8);
        // Byte 3: reserved
        msg[3] = (byte) 0xFF;
        // Byte 4: wheel diameter offset (bit 0-3) | reserved (bit 4-7)
        msg[4] = (byte) 0xF0;
        // The diameter is split into a low digit and a tens value. For example, a circumference of
        // 2096 gives a diameter of about 667.2, so byte 4 becomes 0xF0 | 7 = 0xF7 and byte 6
        // becomes 66. The cast applies before % 10, and byte 6 is capped at 255.
        double circonferenza = parameters.getCircumference();
        double diametroruoticcino = circonferenza / (Math.PI);  // wheel diameter
        msg[4] |= (int) diametroruoticcino % 10;
        // Byte 5: reserved
        // Byte 6: wheel diameter
        msg[5] = (byte) 0xFF;
        msg[6] = (byte) Math.min((diametroruoticcino / 10), 255);
        // Byte 7: Gear Ratio (0-25.4, usually 1.0 decimal value 100)
        // 0 reserved, invalid
        msg[7] = (byte) 0x00;

        controller.sendBroadcast(msg);

        log("Inviata configurazione: " + Logging.printByteArray(msg));
    }

    /**
     * Reads the hardware version from byte 4, then the manufacturer id and model number as
     * little-endian pairs. All three are stored in a new HardwareInformation, returned by
     * getHardwareInformation.
     */
    private void processManufacturerIdentificationPage(byte[] msg) {
        // hardware version
        final int hardwareVersion = MessageUtils.numberFromByte(msg[4]);
        // manufacturerId (LSB, MSB)
        final int manufacturerIdLSB = MessageUtils.numberFromByte(msg[5]);
        final int manufacturerIdMSB = MessageUtils.numberFromByte(msg[6]);
        final int manufacturerId = manufacturerIdLSB + (manufacturerIdMSB << 8);
        // model number (LSB, MSB)
        final int modelNumberLSB = MessageUtils.numberFromByte(msg[7]);
        final int modelNumberMSB = MessageUtils.numberFromByte(msg[8]);
        final int mModelNumber = modelNumberLSB + (modelNumberMSB << 8);

        hardwareInformation = new HardwareInformation(hardwareVersion, manufacturerId, mModelNumber);
    }

    /**
     * The four-byte serial is assembled into an int, so a byte 8 of 0x80 or above makes it
     * negative.
     */
    private void processProductInformationPage(byte[] msg) {
        final int softwareRevisionSup = MessageUtils.numberFromByte(msg[3]);
        final int softwareRevision = MessageUtils.numberFromByte(msg[4]);
        // serial number, little endian over four bytes
        final int serialNumber = MessageUtils.numberFromByte(msg[5]) +
                (MessageUtils.numberFromByte(msg[6]) << 8) +
                (MessageUtils.numberFromByte(msg[7]) << 16) +
                (MessageUtils.numberFromByte(msg[8]) << 24);

        softwareInformation = new SoftwareInformation(softwareRevision, softwareRevisionSup, serialNumber);
    }

    /**
     * Byte 4 is scaled by 10. For example, 67 gives a roll diameter of 670.
     */
    private void processGeneralSettingsPage(byte[] msg) {
        // roll diameter
        rollDiameter = MessageUtils.numberFromByte(msg[4]) * 10;
    }

    /**
     * calibrationType 0 reads the page as zero-offset; any other value reads it as spindown. A
     * status byte of 0 sets failure, and the type's success bit sets success plus the offset. Any
     * other status leaves calibrationStatus unchanged, but the status byte is still kept as hex
     * for getCalibrationFailureReason.
     */
    private void processCalibrationResponse(byte[] msg) {
        log("Received calibration response = " + Logging.printByteArray(msg));
        if (calibrationType == 0) { // calibrazione zero-offset
            // Byte 2 RETURN STATUS
            calibrationFailureByte = Logging.byteToHexString(msg[2]);
            // status 0: errore
            if (MessageUtils.numberFromByte(msg[2]) == 0) {
                log("Zero-offset calibration response failed");
                calibrationStatus = 1;
            }
            // bit 6 Success
            else if (((MessageUtils.numberFromByte(msg[2])) & 0x40) > 0) {
                log("Zero-offset calibration response successful");
                calibrationOffset = (MessageUtils.numberFromByte(msg[6]) << 8) + MessageUtils.numberFromByte(msg[5]);
                calibrationStatus = 2;
            }
        } else {
            // Byte 2 RETURN STATUS
            calibrationFailureByte = Logging.byteToHexString(msg[2]);
            // status 0: errore
            if (MessageUtils.numberFromByte(msg[2]) == 0) {
                log("Spindown calibration response failed");
                calibrationStatus = 1;
            }
            // bit 7 Success
            else if ((MessageUtils.numberFromByte(msg[2]) & 0x80) > 0) {
                log("Spindown calibration response successful");
                calibrationOffset = (MessageUtils.numberFromByte(msg[8]) << 8) + MessageUtils.numberFromByte(msg[7]); // Byte 7(LSB),Byte 8(MSB)
                calibrationStatus = 2;
            }
        }
    }

    /**
     * Sets calibrationSpeedOk only when bytes 2 and 3 match the expected pair for the calibration
     * type. It is never cleared here.
     */
    private void processCalibrationData(byte[] msg) {
        // byte  2 status-summary
        // byte  3 state Data
        // byte  5-6 target speed (0.001m/sec scale)
        if (calibrationType == 0) {// calibrazione zero-offset
            if (MessageUtils.numberFromByte(msg[2]) == 64 && MessageUtils.numberFromByte(msg[3]) == 128)
            {
                log("Zero-offset calibration speed OK");
                calibrationSpeedOk = true;
            }
        } else {
            if (MessageUtils.numberFromByte(msg[2]) == 128 && MessageUtils.numberFromByte(msg[3]) == 128) {
                log("Spindown calibration speed OK");
                calibrationSpeedOk = true;
            }
        }

        // targetSpeed
        if (MessageUtils.numberFromByte(msg[5]) == 255 && MessageUtils.numberFromByte(msg[6]) == 255) {
            calibrationTargetSpeed = -1;

        } else {
            // For example, bytes 0x10 and 0x27 give 10000 mm/s = 10 m/s, which is 36 km/h. The
            // pair 0xFFFF is stored as -1.
            calibrationTargetSpeed = (double) ((MessageUtils.numberFromByte(msg[6]) << 8) + MessageUtils.numberFromByte(msg[5])) / 1000; // in Meter/sec
            calibrationTargetSpeed *= 3.6;
        }
    }

    /**
     * Replaces the analysis controller each time it is called. The new controller gets the
     * pedaling receiver as its message listener.
     */
    private void setupAnalysisChannelController() {
        Context context = getContext();
        DeviceChannelController.Builder builder = new DeviceChannelController.Builder(context);
        builder.forDevice(antNumber)
                .withDeviceType(Defines.ANL_DEVICE_TYPE)
                .withRfFrequency(Defines.ANL_RF_FREQUENCY);

        if (isUsingHighFrequency()) {
            builder.withChannelPeriod(Defines.ANL_CHANNEL_PERIOD_HIGH);
        } else {
            builder.withChannelPeriod(Defines.ANL_CHANNEL_PERIOD_LOW);
        }

        builder.withTxType(Defines.ANL_TX_TYPE)
                .usingAntNetwork();

        pedalingChannelController = builder.create();
        pedalingChannelController.setOnAntMessageReceivedListener(pedalingMessageReceiver);
    }

    /**
     * Only the value 1 selects high frequency; any other value uses the low-frequency period.
     */
    private boolean isUsingHighFrequency() {
        return pedalingAnalysisFrequency == 1;
    }

    /**
     * Outside the simulator, the trainer is asked over the FE-C channel to start pedaling data,
     * with byte 4 = 1 for low frequency or 2 for high frequency. The local analysis channel is
     * then opened.
     */
    private void openAnalysisChannel() {
        if (openAnalysisRequestSent) return;
        if (closeAnalysisRequestSent) return;
        openAnalysisRequestSent = true;

        // ask the trainer to open the pedaling channel before opening it here
        if (!isUsingRaxPedalingSimulator()) {
            byte[] msg = new byte[]{
                    (byte) DataPage.ELITE_CONTROL,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x01,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0xFF
            };
            if (isUsingHighFrequency()) {
                msg[4] = 2;
            }
            controller.sendAcknowledged(msg);
            if (isUsingHighFrequency()) {
                log("Richiesta apertura canale pedalata HF: " + Logging.printByteArray(msg));
            } else {
                log("Richiesta apertura canale pedalata: " + Logging.printByteArray(msg));
            }
        }
        pedalingChannelController.open();
    }

    /**
     * Closes the local channel first, then clears the open flag and sets the close flag, so later
     * messages cannot reopen it until connect runs. Outside the simulator, the trainer is told to
     * stop.
     */
    private void closeAnalysisChannel() {
        pedalingChannelController.close();
        openAnalysisRequestSent = false;
        closeAnalysisRequestSent = true;

        // ask the trainer to close the pedaling channel
        if (!isUsingRaxPedalingSimulator()) {
            byte[] msg = new byte[]{
                    (byte) DataPage.ELITE_CONTROL,
                    (byte) 0x01,
                    (byte) 0x01,
                    (byte) 0x01,
                    (byte) 0x00,
                    (byte) 0xFF,
                    (byte) 0xFF,
                    (byte) 0xFF
            };
            controller.sendAcknowledged(msg);
            log("Richiesta chiusura canale pedalata: " + Logging.printByteArray(msg));
        }
    }


    // extract FE state (upper nibble of the field)
    private int getFeStateFromField(byte capabilities) {
        // Example: a byte of 0x31 gives state 3 (IN_USE), while 0x51 gives 5, which is out of
        // range and returns 0 (UNKNOWN).
        int state = (capabilities & 0xF0) >> 4;
        if ((state > 0) && (state <= 0x04))
            return (state);
        else
            return 0;
    }

    /**
     * Page numbers compared against byte 1 of incoming messages and placed in byte 0 of outgoing
     * pages.
     */
    static class DataPage {

        public static final int GENERAL_DATA = 16;
        public static final int GENERAL_SETTINGS = 17;
        public static final int SPECIFIC_TRAINER_DATA = 25;
        public static final int CAPABILITIES = 54;
        public static final int REQUEST_DATA_PAGE = 0x46;
        public static final int MANUFACTURER_IDENTIFICATION = 80;
        public static final int PRODUCT_INFORMATION = 81;
        public static final int BASIC_RESISTANCE = 48;
        public static final int TARGET_POWER = 49;
        public static final int TRACK_RESISTANCE = 51;
        public static final int ELITE_CONTROL = 240;
        public static final int USER_CONFIGURATION = 55;
        public static final int CALIBRATION_RESPONSE_DATA = 0x01;
        public static final int CALIBRATION_DATA = 0x02;

        private DataPage() {

        }
    }

    /**
     * Values that getFeStateFromField can return; anything outside 1-4 becomes UNKNOWN.
     */
    static class FeState {
        static final int UNKNOWN = 0;
        static final int ASLEEP = 1;
        static final int READY = 2;
        static final int IN_USE = 3;
        static final int FINISHED = 4;

        private FeState() {

        }
    }

    static class ModelNumber {
        public static final int RAX = 14;
        public static final int RT = 15;
        public static final int RE = 16;
        public static final int RTM = 17;
        public  static final int NAW = 18;

        private ModelNumber() {

        }
    }

    /**
     * Immutable holder filled from the manufacturer identification page and replaced each time
     * that page arrives.
     */
    public static class HardwareInformation {
        private final int hardwareVersion;
        private final int modelNumber;
        private final int manufacturerId;

        public HardwareInformation(int hardwareVersion, int manufacturerId, int modelNumber) {
            this.hardwareVersion = hardwareVersion;
            this.modelNumber = modelNumber;
            this.manufacturerId = manufacturerId;
        }

        public int getHardwareVersion() {
            return hardwareVersion;
        }

        public int getManufacturerId() { return manufacturerId; }

        public int getModelNumber() {
            return modelNumber;
        }
    }

    /**
     * Immutable holder filled from the product information page and replaced each time that page
     * arrives.
     */
    public static class SoftwareInformation {
        private final int softwareRevision;
        private final int softwareRevisionSup;
        private final int serialNumber;

        public SoftwareInformation(int softwareRevision, int softwareRevisionSup, int serialNumber) {
            this.softwareRevision = softwareRevision;
            this.softwareRevisionSup = softwareRevisionSup;
            this.serialNumber = serialNumber;
        }

        public int getSoftwareRevisionSup() { return softwareRevisionSup; }

        public int getSoftwareRevision() {
            return softwareRevision;
        }

        public int getSerialNumber() { return serialNumber; }
    }
}
