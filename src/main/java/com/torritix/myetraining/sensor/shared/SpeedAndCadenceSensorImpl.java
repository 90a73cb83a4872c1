/*
 * Base class for speed and cadence sensors. It keeps the user's custom parameters, reloading them
 * in setup and replacing them from PARAMETERS_CHANGED broadcasts until teardown. For trainers the
 * constructor marks as needing it, it derives a theoretical cadence from speed. Each reading
 * reaches the sensor listener through a notify method that posts to the main looper. In this class
 * it reports no power and no slope, and the trainer-control commands are empty, so subclasses only
 * need to supply readings.
 */
package com.torritix.myetraining.sensor.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.PedalingAnalyzable;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.SpeedAndCadenceSensor;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

/**
 * Classe base per i sensori SpeedAndCadence
 */

public abstract class SpeedAndCadenceSensorImpl extends SensorImpl implements SpeedAndCadenceSensor {

    /**
     * Indirizzo relativo allo smoothing.
     */
    protected static final int SMOOTHING_ADDRESS = 0x36;

    /**
     * Fixed once in the constructor from the user and the trainer type, so later changes to either
     * do not alter whether cadence is derived from speed.
     */
    private final boolean isCadenceCalculated;

    /**
     * Replaces the whole parameters object when the broadcast carries one, and keeps the current
     * values when it does not. It is only registered between setup and teardown.
     */
    private final BroadcastReceiver parametersChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constants.Actions.PARAMETERS_CHANGED)) {
                Parameters p = intent.getParcelableExtra(Constants.Extras.PARAMETERS);
                if (p != null) {
                    parameters = p;
                    Logging.debug("Modificati denti corona anteriore: " +
                            parameters.getChainringTeeth());
                    Logging.debug("Modificati denti corona posteriore: " +
                            parameters.getCogTeeth());
                }
            }
        }

    };

    /**
     * Fattore di correzione per le velocità (inizializzato a uno).
     */
    private double scaleFactor;

    /**
     * Parametri personalizzati dell'utente
     */
    private Parameters parameters;

    /**
     * Costruttore.
     *
     * @param trainer tipo di trainer
     */
    protected SpeedAndCadenceSensorImpl(int trainer, long userId, Context context) {
        super(userId, context);
        scaleFactor = 1;
        // Parameters are read here and again in setup, so a sensor set up later starts from the
        // values stored at that moment.
        parameters = getParameters();

        User user = getUser();
        Utils utils = Utils.getInstance(context);
        isCadenceCalculated = utils.isCadenceCalculated(user, trainer);
    }

    @Override
    public void setScaleFactor(double scaleFactor) {
        // Only stored here; subclasses read it back through getScaleFactor to correct their
        // speeds. It starts at 1 from the constructor.
        this.scaleFactor = scaleFactor;
    }

    @Override
    public boolean supportsPedalingAnalysis() {
        Trainer trainer = getTrainer();
        Utils u = Utils.getInstance(getContext());
        return u.supportsPedalingAnalysis(trainer);
    }

    @Override
    public boolean containsPower() {
        return false;
    }

    /**
     * Calcola la cadenza teorica di pedalata data la velocità
     *
     * @param speed velocità
     * @return cadenza teorica (rpm)
     */
    protected int calculateTheoreticalCadence(double speed) {
        // Uses the raw circumference from the parameters, not the trainer-dependent value that
        // getCircumference returns.
        double circumference = parameters.getCircumference();
        int cogTeeth = parameters.getCogTeeth();
        int chainringTeeth = parameters.getChainringTeeth();

        // The arithmetic is all double because speed is double, so the int teeth counts never
        // divide as integers. Example: speed 30, cogTeeth 14, chainringTeeth 50, circumference
        // 2100 gives 30·1000000·14/50/2100/60 ≈ 66.7.
        double theoreticalCadence = (speed * 1000000 * cogTeeth / chainringTeeth / circumference
                / 60);

        Logging.info("Calcolata cadenza teorica: " + theoreticalCadence);

        // The cast truncates toward zero, so 66.7 becomes 66. An infinite value, from zero
        // chainring teeth or circumference, becomes Integer.MAX_VALUE, and NaN becomes 0.
        return (int) theoreticalCadence;
    }

    /**
     * Restituisce se il trainer utilizzato deve calcolare la cadenza a partire dalla velocità
     *
     * @return true se la cadenza deve essere calcolata, false altrimenti
     */
    protected boolean mustCalculateCadence() {
        return isCadenceCalculated;
    }

    /**
     * Restituisce la circonferenza della ruota
     *
     * @return circonferenza
     */
    protected double getCircumference() {
        Trainer trainer = getTrainer();
        Utils u = Utils.getInstance(getContext());
        // Utils picks the value from the trainer and the current parameters, so it reflects any
        // parameter broadcast received since setup.
        return u.getCircumference(trainer, parameters);
    }

    /**
     * Notifica la variazione di cadenza
     *
     * @param cadence cadenza
     */
    protected void notifyCadenceChanged(final int cadence) {
        // Posting to the main looper makes the listener run on the main thread, after the caller's
        // thread has moved on. The listener is looked up when the runnable runs, not when it is
        // posted, and the reading is logged even when no listener is set.
        Handler h = new Handler(getContext().getMainLooper());
        h.post(new Runnable() {

            @Override
            public void run() {
                Sensor.SensorListener l = getSensorListener();

                if (l != null) {
                    l.onCadenceChanged(cadence, SpeedAndCadenceSensorImpl.this);
                }

                log("Ricevuta cadenza: " + cadence);
            }
        });
    }

    /**
     * Notifica la variazione della distanza
     *
     * @param distance distanza
     */
    protected void notifyDistanceChanged(final double distance) {
        Handler h = new Handler(getContext().getMainLooper());
        // Same main-thread hand-off as notifyCadenceChanged, with the listener read at run time.
        h.post(new Runnable() {

            @Override
            public void run() {
                Sensor.SensorListener l = getSensorListener();

                if (l != null) {
                    l.onDistanceChanged(distance, SpeedAndCadenceSensorImpl.this);
                }
                log("Ricevuta distanza: " + distance);
            }
        });
    }

    /**
     * Notifica la variazione della velocità
     *
     * @param speed velocità
     */
    protected void notifySpeedChanged(final double speed) {
        Handler h = new Handler(getContext().getMainLooper());
        h.post(new Runnable() {

            @Override
            public void run() {
                Sensor.SensorListener l = getSensorListener();

                if (l != null) {
                    l.onSpeedChanged(speed, SpeedAndCadenceSensorImpl.this);
                }
                log("Ricevuta velocità: " + speed);
            }
        });
    }

    protected void setup() {
        // Carica i parametri personalizzati aggiornati
        parameters = getParameters();

        // Ascolta eventuali variazioni dei parametri personalizzati
        IntentFilter intentFilter = new IntentFilter(Constants.Actions.PARAMETERS_CHANGED);
        // Parameters are reloaded before registering, so values changed while no receiver was
        // listening are picked up.
        LocalBroadcastManager.getInstance(getContext()).
                registerReceiver(parametersChangedReceiver, intentFilter);
    }

    protected void teardown() {
        try {
            // Pairs with setup; after this, parameters keep their last value. An
            // IllegalArgumentException from unregistering is ignored, so this call does not throw.
            LocalBroadcastManager.getInstance(getContext()).
                    unregisterReceiver(parametersChangedReceiver);
        } catch (IllegalArgumentException e) {
            // Non fa nulla
        }
    }

    protected double getScaleFactor() {
        return scaleFactor;
    }

    protected PedalingAnalyzable.PedalingAnalysisListener getPedalingAnalysisListener() {
        Sensor.SensorListener l = getSensorListener();
        // Returns the sensor listener only when it also implements PedalingAnalysisListener;
        // otherwise it returns null, so callers must check the result.
        if (l instanceof PedalingAnalyzable.PedalingAnalysisListener) {
            return (PedalingAnalyzable.PedalingAnalysisListener) l;
        }
        return null;
    }

    @Override
    public boolean supportsSlope() {
        return false;
    }

    @Override
    public int getOutOfRange() {
        return -1;
    }

    @Override
    public void setFrequency(int frequency) {
    }

    @Override
    public void resetBrake() {
    }

    @Override
    public void setPedalingAnalysisMode(boolean mode) {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void sendPower(int power) {
    }

    @Override
    public void sendRawLevel(int level) {
    }

    @Override
    public void sendSlope(double slope) {
    }

    @Override
    public void sendLevel(int level) {
    }

}
