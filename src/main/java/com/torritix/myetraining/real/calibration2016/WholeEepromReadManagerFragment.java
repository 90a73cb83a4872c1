/*
 * Reads a trainer's whole EEPROM into one 1336-byte buffer as a chain of ranged map reads, run
 * from a retained fragment. connect() starts the sensor and a 30-second no-data timeout, and
 * onMapRWConnected cancels that timeout and starts phase 0. Each onMapReadEnded copies its chunk
 * to the phase's start offset and schedules the next phase 250 ms later on a main-looper handler.
 * After the eighth phase the buffer goes to the delegate and the sensor is disconnected. The
 * delegate is the host context when it implements Delegate, and it also receives progress and log
 * messages.
 */
package com.torritix.myetraining.real.calibration2016;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.RealMapWritable;
import com.torritix.myetraining.sensor.RealMapWritableSensor;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.SensorFactory;
import com.torritix.myetraining.sensor.ant.AntSensorFactory;
import com.torritix.myetraining.sensor.bluetooth.BluetoothSensorFactory;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WholeEepromReadManagerFragment
        extends Fragment
        implements WholeEepromReadManager,
        RealMapWritable.Delegate,
        Sensor.LogListener {

    // CONSTANTS

    private static final int TOTAL_BYTES = 1336;

    /**
     * Milliseconds (30 s) that connect() waits for the connection before the handler reports a
     * timeout.
     */
    private static final int INTERVAL_NO_INCOMING_DATA = 30000;

    // KEY CREATOR

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(WholeEepromReadManagerFragment.class);

    // ARGUMENTS

    private static class Arguments {
        public static final String USER = KEY_CREATOR.argument("USER");
        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
    }

    /**
     * Holds the fragment weakly, so pending delayed messages do not keep a destroyed fragment
     * alive, and drops a message once it has been collected.
     */
    private static class InnerHandler extends Handler {

        static final int WHAT_NO_INCOMING_DATA = 0;
        static final int WHAT_CONNECT_SPEED_AND_CADENCE = 1;

        private final WeakReference<WholeEepromReadManagerFragment> reference;

        InnerHandler(WholeEepromReadManagerFragment fragment, Looper looper) {
            super(looper);
            reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            WholeEepromReadManagerFragment fragment = reference.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                // Timeout path: disconnects, replaces the default error text only while the
                // fragment is added (getString needs a context), and sends the single failed
                // incoming-data notice for this attempt.
                case WHAT_NO_INCOMING_DATA: {
                    fragment.disconnect();
                    if (fragment.isAdded()) {
                        fragment.errorMessage = fragment.getString(R.string.message_operation_timed_out);
                    }
                    if (fragment.delegate != null) {
                        fragment.delegate.onEepromReadIncomingData(false);
                    }
                    fragment.notifiedIncomingData = true;
                    break;
                }
                case WHAT_CONNECT_SPEED_AND_CADENCE: {
                    fragment.connect();
                    break;
                }
            }
        }

    }

    /**
     * Inclusive byte range of one read; a phase from 0 to 567 yields 567 - 0 + 1 = 568 bytes.
     */
    static class Phase {

        static Phase create(int start, int end) {
            Phase phase = new Phase();
            phase.start = start;
            phase.end = end;
            return phase;
        }

        private int start;
        private int end;

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    private static final List<Phase> PHASES = new ArrayList<>();

    static {
        // Phases 0, 1, 2, 3 and 6 tile offsets 0 to 1335 with no gap: 568 + 200 + 26 + 504 + 38 =
        // 1336 = TOTAL_BYTES. Phases 4 and 5 lie inside phase 3, and phase 7 lies inside phase 6,
        // so their reads overwrite bytes already in the buffer.
        PHASES.add(WholeEepromReadManagerFragment.Phase.create(0, 567));
        PHASES.add(WholeEepromReadManagerFragment.Phase.create(568, 767));
        PHASES.add(WholeEepromReadManagerFragment.Phase.create(768, 793));
        PHASES.add(WholeEepromReadManagerFragment.Phase.create(794, 1297));
        PHASES.add(WholeEepromReadManagerFragment.Phase.create(794, 805));
        PHASES.add(WholeEepromReadManagerFragment.Phase.create(806, 855));
        PHASES.add(WholeEepromReadManagerFragment.Phase.create(1298, 1335));
        PHASES.add(WholeEepromReadManagerFragment.Phase.create(1298, 1323));
    }

    // BUILDER

    public static WholeEepromReadManagerFragment newInstance(User user, Parameters parameters) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.USER, user);
        args.putParcelable(Arguments.PARAMETERS, parameters);
        WholeEepromReadManagerFragment fragment = new WholeEepromReadManagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // MEMBERS

    private static final String TAG = WholeEepromReadManagerFragment.class.getSimpleName();

    private RealMapWritableSensor trainer;
    private WholeEepromReadManager.Delegate delegate;
    private String errorMessage;
    private Handler handler;

    /**
     * Starts true so nothing is reported before a connect. connect() clears it, and the first of
     * timeout, abort or connection sets it again, so each attempt sends onEepromReadIncomingData
     * once.
     */
    private boolean notifiedIncomingData = true;

    /**
     * Set to -1 before the first nextPhase() so that the increment lands on phase 0.
     */
    private int currentPhaseIndex = 0;

    /**
     * Bytes counted for progress. It is reset on each new connection and skips phases 4 and 5.
     */
    private int totalReadCount = 0;

    /**
     * Filled at each phase's start offset, reused across reads, and handed whole to the delegate
     * at the end.
     */
    private final byte[] values = new byte[TOTAL_BYTES];

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The delegate is picked up only when the host implements the interface; otherwise every
        // callback is skipped.
        if (context instanceof WholeEepromReadManager.Delegate) delegate = (WholeEepromReadManager.Delegate) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Default error text, used when no timeout message has replaced it.
        errorMessage = getString(R.string.message_connection_lost);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes. The null check keeps an existing
        // handler and sensor from being built again.
        setRetainInstance(true);
        if (handler == null) setup(getUser(), getParameters());
    }
    @Override
    public void onDetach() {
        // Cleared so that sensor callbacks arriving after detach do not reach the old host.
        delegate = null;
        super.onDetach();
    }
    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    // WHOLE EEPROM READ MANAGER

    @Override
    public void startReading() {
        connect();
    }

    @Override
    public void abortConnection() {
        // Stops any map read before disconnecting, then reports failed incoming data, as the
        // timeout path does.
        if (trainer != null) trainer.stopMapReading();
        disconnect();
        handler.removeMessages(InnerHandler.WHAT_NO_INCOMING_DATA);
        if (delegate != null) delegate.onEepromReadIncomingData(false);
        notifiedIncomingData = true;
        log("connection aborted");
    }

    @Override
    public void stop() {
        log("stop()");
        if (trainer != null) trainer.stopMapReading();
        disconnect();
    }

    @Override
    public void reconfigure(User user, Parameters parameters) {
        // Stopping first disconnects the old sensor and clears its handler messages before a new
        // handler and sensor replace them.
        stop();
        setup(user, parameters);
    }

    @Override
    public String getErrorMessage() {
        // Maps an empty or null message to null, so callers only need to check for null.
        return !TextUtils.isEmpty(errorMessage) ? errorMessage : null;
    }

    // MAP RW DELEGATE
    @Override
    public void onMapRWConnected() {
        log("onMapRWConnected()");
        onConnectionEstablished();
    }

    @Override
    public void onMapReadStarted() {
        if (delegate != null) delegate.onEepromReadStarted();
    }

    @Override
    public void onMapReadProgress(int count, int total) {
        // Phases 4 and 5 re-read bytes already counted, so their progress is not reported.
        if (currentPhaseIndex == 4 || currentPhaseIndex == 5) return;
        // count is doubled to get bytes, and the sum is capped at TOTAL_BYTES. Example: 568 bytes
        // done and count 100 gives min(568 + 200, 1336) = 768 of 1336.
        int read = count * 2;
        log("onMapReadProgress(" + Math.min(totalReadCount + read, TOTAL_BYTES) + ", " + TOTAL_BYTES + ")");
        if (delegate != null)
            delegate.onEepromReadProgress(Math.min(totalReadCount + read, TOTAL_BYTES), TOTAL_BYTES);
    }

    @Override
    public void onMapReadEnded(boolean connectionFailed, short[] unused, byte[] rawRead) {
        log("onMapReadEnded(" + connectionFailed + ") for phase " + currentPhaseIndex);
        if (rawRead != null) log("raw data length " + rawRead.length);
        Phase currentPhase = getCurrentPhase();
        if (currentPhase != null && rawRead != null) {
            // The chunk is written at the phase start and trimmed to the phase length. A shorter
            // chunk fills only its own length, so later offsets keep older values.
            int count = currentPhase.end - currentPhase.start + 1;
            System.arraycopy(rawRead, 0, values, currentPhase.start, Math.min(count, rawRead.length));
            // Phases 4 and 5 are left out of the total so the progress base does not count their
            // bytes twice.
            if (currentPhaseIndex != 4 && currentPhaseIndex != 5) totalReadCount += rawRead.length;
        }

        // Index 7 is the last phase. Only this call forwards connectionFailed; earlier phases move
        // on to the next one whatever its value.
        if (currentPhaseIndex >= PHASES.size()-1) {
            if (delegate != null) delegate.onEepromReadEnded(connectionFailed, values);
            disconnect();
            return;
        }

        nextPhase();
    }

    @Override
    public void onMapRWDisconnected() {
        log("onMapRWDisconnected()");
    }

    // LOG

    @Override
    public void onLog(String msg, String source) {
        log(msg);
    }

    // HELPERS

    private void log(String message) {
        Logging.debug(TAG, message);
        if (delegate != null) delegate.onEepromReadLog(message);
    }

    // SETUP

    private User getUser() {
        Bundle args = getArguments();
        return args != null ? (User) args.getParcelable(Arguments.USER) : null;
    }

    private Parameters getParameters() {
        Bundle args = getArguments();
        return args != null ? (Parameters) args.getParcelable(Arguments.PARAMETERS) : null;
    }

    private void setup(User user, Parameters parameters) {
        // The handler runs on the main looper, so timeouts and phase starts run on the UI thread.
        this.handler = new InnerHandler(this, Looper.getMainLooper());
        setupSensors(user, parameters);
    }

    private void setupSensors(User user, Parameters parameters) {
        Context context = getContext();
        // With no user, the sensor factories get id 0.
        long userId = user != null ? user.getId() : 0;
        SensorFactory bleFactory = new BluetoothSensorFactory(userId, context);
        SensorFactory antFactory = new AntSensorFactory(userId, context);
        // ANT is the default when there are no parameters. ANT and ANT_FE use the ANT factory; any
        // other type uses Bluetooth.
        int sensorType = com.torritix.myetraining.Constants.SensorType.ANT;
        if (parameters != null) {
            sensorType = parameters.getTrainerSensorType();
        }
        if (sensorType == com.torritix.myetraining.Constants.SensorType.ANT || sensorType == com.torritix.myetraining.Constants.SensorType.ANT_FE) {
            trainer = antFactory.createRealMapWritableSensor();
        } else {
            trainer = bleFactory.createRealMapWritableSensor();
        }
        // If neither factory yields a sensor, trainer stays null and connect(), stop() and abort
        // skip the sensor calls.
        if (trainer != null) {
            trainer.setLenient(true);
            log("setup successful");
            trainer.setLogListener(this);
        } else log("setup failed");
    }

    // CONNECTION

    private void connect() {
        // With no sensor this does nothing: no callback is sent and no timeout is armed.
        if (trainer != null) {
            if (delegate != null) delegate.onEepromReadConnectionStarted();
            log("connection requested");
            notifiedIncomingData = false;
            trainer.setDelegate(this);
            trainer.connect();
            // Armed after the connect request, and cancelled only by onConnectionEstablished,
            // abort or disconnect.
            Message message = handler.obtainMessage(InnerHandler.WHAT_NO_INCOMING_DATA);
            handler.sendMessageDelayed(message, INTERVAL_NO_INCOMING_DATA);
        }
    }

    private void disconnect() {
        log("disconnecting from sensors");
        // Clears every pending message and runnable, including the timeout and any scheduled phase
        // start.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (trainer != null) {
            trainer.disconnect();
            trainer.setSensorListener(null);
        }
    }

    private void onConnectionEstablished() {
        log("onConnectionEstablished()");
        // Cancels the timeout and reports success only if this attempt has not been reported yet.
        if (!notifiedIncomingData) {
            handler.removeMessages(InnerHandler.WHAT_NO_INCOMING_DATA);
            if (delegate != null) delegate.onEepromReadIncomingData(true);
            notifiedIncomingData = true;
        }
        if (trainer != null) {
            // Each new connection restarts from phase 0 with a zero progress count.
            currentPhaseIndex = -1;
            totalReadCount = 0;
            nextPhase();
        }
    }

    private Phase getCurrentPhase() {
        // Returns null before the first phase and past the last, which is how nextPhase stops the
        // chain.
        return currentPhaseIndex >= 0 && currentPhaseIndex < PHASES.size()
                ? PHASES.get(currentPhaseIndex)
                : null;
    }

    private void nextPhase() {
        currentPhaseIndex++;
        final Phase currentPhase = getCurrentPhase();
        if (currentPhase != null) {
            // Each phase starts 250 ms later through the handler, so a disconnect that clears the
            // handler also cancels a phase that has not started.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // currentPhaseIndex is read when the runnable runs, while the range comes from
                    // the phase captured when it was scheduled.
                    log("---> Starting read for phase " + currentPhaseIndex);
                    trainer.setStart(currentPhase.start);
                    trainer.setEnd(currentPhase.end);
                    trainer.startMapReading();
                }
            }, 250);
        }
    }


    // NOT USED

    @Override
    public void onMapWriteStarted() {

    }

    /**
     * The write and smoothing callbacks do nothing here, because this class starts only map reads.
     */
    @Override
    public void onMapWriteProgress(int droneStatus, int sequence) {

    }

    @Override
    public void onMapWriteEnded(boolean connectionFailed, int sequence) {

    }

    @Override
    public void onSmoothingReadEnded(boolean success, short value) {

    }

    @Override
    public void onSmoothingWriteEnded(boolean connectionFailed, int warningStatus) {

    }

}
