/*
 * Runs one read or write of a trainer's map or smoothing value at a time over an ANT or Bluetooth
 * sensor, as a retained fragment that reports to its host activity. A start method stores the
 * operation, and any value to write, in currentOperation. connect() then registers this object as
 * the sensor's delegate, connects the sensor and arms a 30-second timeout on a main-looper
 * handler. When the sensor reports a connection, onConnectionEstablished cancels that timeout once
 * and issues the command that matches currentOperation; the sensor's end callbacks then set
 * errorMessage, disconnect and pass the result on. If the timeout fires first, InnerHandler
 * disconnects and reports failure instead.
 */
package com.torritix.myetraining.real.calibration2016;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.real.RealMap;
import com.torritix.myetraining.sensor.RealMapWritable;
import com.torritix.myetraining.sensor.RealMapWritableSensor;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.SensorFactory;
import com.torritix.myetraining.sensor.ant.AntSensorFactory;
import com.torritix.myetraining.sensor.bluetooth.BluetoothSensorFactory;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;

public class RealMapRWManagerFragment extends Fragment implements
        RealMapRWManager, RealMapWritable.Delegate, Sensor.LogListener {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(RealMapRWManagerFragment.class);
    private static final String TAG = RealMapRWManagerFragment.class.getSimpleName();

    /**
     * Milliseconds that connect() waits for the first connection callback before InnerHandler
     * treats the sensor as silent: 30*1000 = 30000.
     */
    private static final int INTERVAL_NO_INCOMING_DATA = 30*1000;


    /**
     * Bundle keys built by KEY_CREATOR for this class; newInstance writes them and getUser and
     * getParameters read them back.
     */
    private static class Arguments {
        public static final String USER = KEY_CREATOR.argument("USER");
        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
    }

    public static RealMapRWManagerFragment newInstance(User user, Parameters parameters) {
        Bundle b = new Bundle();
        b.putParcelable(Arguments.USER, user);
        b.putParcelable(Arguments.PARAMETERS, parameters);

        RealMapRWManagerFragment result = new RealMapRWManagerFragment();
        result.setArguments(b);
        return result;
    }

    private Delegate delegate;
    private RealMapWritableSensor trainer;

    private String errorMessage;
    private Handler handler;
    /**
     * True when no first-connection notice is pending. connect() clears it;
     * onConnectionEstablished, abortConnection and the timeout set it. As a result,
     * onRealMapRWIncomingData(true) is sent at most once per connect.
     */
    private boolean notifiedIncomingData = true;

    /**
     * Holds one of the Operation codes. It decides what connect() announces and which command
     * onConnectionEstablished issues, and it stays set after an operation ends until the next
     * start call or setup.
     */
    private int currentOperation;
    /**
     * mapToWrite and smoothingToWrite are only meaningful while currentOperation is WRITE_MAP or
     * WRITE_SMOOTHING respectively.
     */
    private RealMap mapToWrite;
    private short smoothingToWrite;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity gets callbacks only if it implements Delegate; otherwise delegate
        // stays null and every notification is skipped.
        if (context instanceof Delegate) {
            delegate = (Delegate) context;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This default is what getErrorMessage returns until a write result or a smoothing timeout
        // replaces it.
        errorMessage = getString(R.string.message_connection_lost);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the sensor and handler alive across configuration changes,
        // since onCreate and onDestroy are not rerun for them.
        setRetainInstance(true);

        // On a fresh creation the sensor is built from the arguments. When restoring from saved
        // state, setup is skipped, so trainer and handler stay null and connect() does nothing
        // until reconfigure is called.
        if (savedInstanceState == null) {
            setup(getUser(), getParameters());
        }
    }

    @Override
    public void onDetach() {
        delegate = null;

        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Ends any map transfer and closes the sensor connection when the fragment is finally
        // destroyed.
        stop();

        super.onDestroy();
    }

    @Override
    public void startWriteOperation(RealMap mapToWrite) {
        // The operation is recorded before connect(), which reads it for the delegate notice and
        // again once the connection is established.
        currentOperation = Operation.WRITE_MAP;
        this.mapToWrite = mapToWrite;
        connect();
    }

    @Override
    public void startReadOperation() {
        currentOperation = Operation.READ_MAP;
        connect();
    }

    /**
     * Unlike stop(), this also cancels the timeout and tells the delegate there is no incoming
     * data. The timeout is cancelled only when setup has created the handler.
     */
    @Override
    public void abortConnection() {
        if (trainer != null) {
            if (currentOperation == Operation.WRITE_MAP) {
                trainer.stopMapWriting();
            } else if (currentOperation == Operation.READ_MAP) {
                trainer.stopMapReading();
            }
        }
        disconnect();
        if (handler != null) {
            handler.removeMessages(InnerHandler.WHAT_NO_INCOMING_DATA);
        }

        if (delegate != null) {
            delegate.onRealMapRWIncomingData(false);
        }
        // Marked as notified so that a late connection callback does not report incoming data;
        // that callback still starts the recorded operation.
        notifiedIncomingData = true;

        Logging.debug(TAG, "connection aborted");
    }

    @Override
    public void stop() {
        Logging.debug(TAG, "stop()");

        // Only map transfers have a sensor stop call here; for smoothing operations and NONE the
        // connection is simply closed.
        if (trainer != null) {
            if (currentOperation == Operation.WRITE_MAP) {
                trainer.stopMapWriting();
            } else if (currentOperation == Operation.READ_MAP) {
                trainer.stopMapReading();
            }
        }
        disconnect();
    }

    @Override
    public void reconfigure(final User user, final Parameters parameters) {
        stop();
        // Pending timeouts are removed from the old handler before setup replaces it, because that
        // handler is unreachable afterwards and its message would still fire.
        if (handler != null) {
            handler.removeMessages(InnerHandler.WHAT_NO_INCOMING_DATA);
        }
        setup(user, parameters);
    }

    @Override
    public String getErrorMessage() {
        return !TextUtils.isEmpty(errorMessage) ? errorMessage : null;
    }

    @Override
    public void startReadSmoothing() {
        currentOperation = Operation.READ_SMOOTHING;
        connect();
    }

    @Override
    public void startWriteSmoothing(short smoothing) {
        currentOperation = Operation.WRITE_SMOOTHING;
        this.smoothingToWrite = smoothing;
        connect();
    }

    @Override
    public void onMapRWConnected() {
        Logging.debug(TAG, "onMapRWConnected()");
        onConnectionEstablished();
    }

    @Override
    public void onMapWriteStarted() {
        Logging.debug(TAG, "onMapWriteStarted()");
        if (delegate != null) {
            delegate.onRealMapWriteStarted();
        }

        // Prints the map being written as TSV, so mapToWrite must already have been set by
        // startWriteOperation.
        log("----------------------------- Map write started!!! -----------------------------\n" +
                RealMap.convertToTsv(mapToWrite.flattenedMap(), 18) +
                "--------------------------------------------------------------------------------");
    }

    @Override
    public void onMapWriteProgress(int currentProgress, int totalProgress) {
        Logging.debug(TAG, "onMapWriteProgress(" + currentProgress + ", " + totalProgress + ")");

        if (delegate != null) {
            delegate.onRealMapWriteProgress(currentProgress, totalProgress);
        }
    }

    @Override
    public void onMapWriteEnded(boolean success, int errorCode) {
        Logging.debug(TAG, "onMapWriteEnded(" + success + ")");
        // The message is chosen from errorCode alone, even when success is true: 0 selects the
        // not-acknowledged text and any other value selects the timed-out text.
        if (errorCode == 0) {
            errorMessage = getString(R.string.message_operation_nack);
        } else {
            errorMessage = getString(R.string.message_operation_timed_out);
        }

        if (delegate != null) {
            delegate.onRealMapWriteEnded(success);
        }
        disconnect();
    }

    @Override
    public void onMapReadStarted() {
        if (delegate != null) {
            delegate.onRealMapReadStarted();
        }
    }

    @Override
    public void onMapReadProgress(int currentProgress, int totalProgress) {
        Logging.debug(TAG, "onMapReadProgress(" + currentProgress + ", " + totalProgress + ")");

        if (delegate != null) {
            delegate.onRealMapReadProgress(currentProgress, totalProgress);
        }
    }

    @Override
    public void onMapReadEnded(boolean success, short[] map, byte[] errorMap) {
        Logging.debug(TAG, "onMapReadEnded(" + success + ")");

        // Only success and map reach the delegate; errorMap is not passed on, and errorMessage is
        // left as it was.
        if (delegate != null) {
            delegate.onRealMapReadEnded(success, map);
        }
        disconnect();

        log("------------------------------ Map read ended!!! -------------------------------\n" +
                RealMap.convertToTsv(map, 18) +
                "--------------------------------------------------------------------------------");
    }

    @Override
    public void onMapRWDisconnected() {
        Logging.debug(TAG, "onMapRWDisconnected()");
    }

    @Override
    public void onSmoothingReadEnded(boolean success, short smoothing) {
        // Disconnects before notifying the delegate. Unlike the write path, it leaves errorMessage
        // unchanged on failure.
        disconnect();
        if (delegate != null) {
            delegate.onSmoothingReadEnded(success, smoothing);
        }
    }

    @Override
    public void onSmoothingWriteEnded(boolean success, int errorCode) {
        Logging.debug(TAG, "onSmoothingWriteEnded(" + success + ")");
        disconnect();

        // Here errorMessage changes only on failure, using the same errorCode mapping as
        // onMapWriteEnded: 0 means not acknowledged, and anything else means timed out.
        if (!success) {
            if (errorCode == 0) {
                errorMessage = getString(R.string.message_operation_nack);
            } else {
                errorMessage = getString(R.string.message_operation_timed_out);
            }
        }
        if (delegate != null) {
            delegate.onSmoothingWriteEnded(success);
        }
    }


    @Override
    public void onLog(String message, String tag) {
        // Sensor log lines are relayed under this class's TAG; the sensor's own tag is not used.
        log(message);
    }

    private void log(String message) {
        Logging.debug(TAG, message);

        if (delegate != null) {
            delegate.onRealMapRWLog(message);
        }
    }

    private User getUser() {
        Bundle arguments = getArguments();
        // Returns null when the fragment has no arguments, for example when it was not built
        // through newInstance.
        return arguments != null ? (User) arguments.getParcelable(Arguments.USER) : null;
    }

    private Parameters getParameters() {
        Bundle arguments = getArguments();
        return arguments != null ? (Parameters) arguments.getParcelable(Arguments.PARAMETERS) : null;
    }

    private void setup(final User user, final Parameters parameters) {
        // Creates a new main-looper handler each time, so timeout handling and its delegate calls
        // run on the main thread. The operation is reset to NONE.
        handler = new InnerHandler(this, Looper.getMainLooper());
        currentOperation = Operation.NONE;

        setupSensors(user, parameters);
    }

    private void setupSensors(final User user, final Parameters parameters) {
        final Context ctx = getContext();
        // A missing user gives sensor id 0, and missing parameters default the trainer type to
        // ANT.
        final long id = user != null ? user.getId() : 0;
        final SensorFactory sensorFactoryBT = new BluetoothSensorFactory(id, ctx);
        final SensorFactory sensorFactoryAnt = new AntSensorFactory(id, ctx);

        int trainerSensorType = Constants.SensorType.ANT;

        if (parameters != null) {
            trainerSensorType = parameters.getTrainerSensorType();
        }
        // ANT and ANT_FE both use the ANT factory, and every other type uses the Bluetooth
        // factory. If the factory returns null, every later operation becomes a no-op.
        if (trainerSensorType == Constants.SensorType.ANT || trainerSensorType == Constants.SensorType.ANT_FE) {
            trainer = sensorFactoryAnt.createRealMapWritableSensor();
        } else {
            trainer = sensorFactoryBT.createRealMapWritableSensor();
        }

        if (trainer != null) {
            Logging.debug(TAG, "setup successful");
            trainer.setLogListener(this);
        } else {
            Logging.debug(TAG, "setup failed");
        }
    }

    private void connect() {
        // A null trainer means setup failed or was skipped; in that case nothing is announced and
        // no timeout is armed.
        if (trainer != null) {
            if (delegate != null) {
                delegate.onRealMapRWConnectionStarted(currentOperation);
            }

            Logging.debug(TAG, "connection requested");

            notifiedIncomingData = false;
            // Makes this object the sensor's delegate so that its connection and transfer
            // callbacks arrive here.
            trainer.setDelegate(this);
            trainer.connect();

            // start the no incoming data timer
            Message msg = handler.obtainMessage(InnerHandler.WHAT_NO_INCOMING_DATA);
            // handler is non-null here, because trainer is only assigned in setupSensors, which
            // runs after setup has created the handler.
            handler.sendMessageDelayed(msg, INTERVAL_NO_INCOMING_DATA);
        }
    }

    private void disconnect() {
        Logging.debug(TAG, "disconnecting from sensors");
        // Only reconnect requests are cancelled here; a pending no-incoming-data timeout stays
        // scheduled, and the sensor delegate set in connect() stays registered.
        if (handler != null) {
            handler.removeMessages(InnerHandler.WHAT_CONNECT_SPEED_AND_CADENCE);
        }

        if (trainer != null) {
            trainer.disconnect();
            trainer.setSensorListener(null);
        }
    }

    private void onConnectionEstablished() {
        Logging.debug(TAG, "onConnectionEstablished()");
        // Only the first connection callback after connect() cancels the timeout and reports
        // incoming data; later callbacks go straight to the command dispatch.
        if (!notifiedIncomingData) {
            handler.removeMessages(InnerHandler.WHAT_NO_INCOMING_DATA);
            if (delegate != null) {
                delegate.onRealMapRWIncomingData(true);
            }
            notifiedIncomingData = true;
        }

        // Issues the command for the recorded operation; with NONE nothing is started.
        if (currentOperation == Operation.WRITE_MAP) {
            if (trainer != null) {
                Logging.debug(TAG, "start write");
                trainer.startMapWriting(mapToWrite);
            }
        } else if (currentOperation == Operation.READ_MAP) {
            if (trainer != null) {
                Logging.debug(TAG, "start read");
                trainer.startMapReading();
            }
        } else if (currentOperation == Operation.READ_SMOOTHING) {
            if (trainer != null) {
                Logging.debug(TAG, "start read smoothing");
                trainer.readSmoothing();
            }
        } else if (currentOperation == Operation.WRITE_SMOOTHING) {
            if (trainer != null) {
                Logging.debug(TAG, "start write smoothing");
                trainer.writeSmoothing(smoothingToWrite);
            }
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a destroyed fragment alive;
     * once the fragment is collected, each message does nothing.
     */
    private static class InnerHandler extends Handler {
        public static final int WHAT_NO_INCOMING_DATA = 0;
        public static final int WHAT_CONNECT_SPEED_AND_CADENCE = 1;

        private final WeakReference<RealMapRWManagerFragment> reference;

        public InnerHandler(RealMapRWManagerFragment fragment, Looper looper) {
            super(looper);
            reference = new WeakReference<RealMapRWManagerFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RealMapRWManagerFragment fragment = reference.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case WHAT_NO_INCOMING_DATA:
                    // On timeout the connection is closed first, then failure is reported through
                    // the callback that matches the operation.
                    fragment.disconnect();

                    if (fragment.currentOperation == Operation.READ_SMOOTHING) {
                        // getString throws when the fragment is not attached to a context. The
                        // catch prints the trace, and in that case neither errorMessage nor the
                        // delegate is updated.
                        try {
                            fragment.errorMessage = fragment.getString(R.string.message_operation_timed_out);
                            if (fragment.delegate != null) {
                                fragment.delegate.onSmoothingReadEnded(false, (short) -1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (fragment.currentOperation == Operation.WRITE_SMOOTHING) {
                        try {
                            fragment.errorMessage = fragment.getString(R.string.message_operation_timed_out);
                            if (fragment.delegate != null) {
                                fragment.delegate.onSmoothingWriteEnded(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Map operations and NONE only get a no-incoming-data notice, and
                        // errorMessage keeps its previous value, such as the connection-lost
                        // default.
                        if (fragment.delegate != null) {
                            fragment.delegate.onRealMapRWIncomingData(false);
                        }
                    }
                    // Set so that a connection callback arriving after the timeout does not report
                    // incoming data.
                    fragment.notifiedIncomingData = true;
                    break;

                case WHAT_CONNECT_SPEED_AND_CADENCE:
                    // Reconnects with the current operation, which also arms a fresh timeout.
                    fragment.connect();
                    break;
            }
        }
    }


}
