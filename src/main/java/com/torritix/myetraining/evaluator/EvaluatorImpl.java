/*
 * Provides the shared evaluation sequence for sample-based sessions. evaluate runs a pre-hook and
 * stops if there are no samples; otherwise it fills duration and distance, averages and maxima on
 * the record, updates statistics, and finishes by calling the callback. Subclasses supply
 * updateStatistics and may override the pre-hook, the average and max steps, finalizeAlgorithm and
 * isValid. Record, user, context and parameters are fixed at construction, while samples and
 * callback are set afterwards and must be in place before evaluate.
 */
package com.torritix.myetraining.evaluator;

import android.content.Context;

import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;

import java.util.Iterator;
import java.util.List;

public abstract class EvaluatorImpl implements Evaluator {

    private final HistoryRecord record;
    private final User user;
    private final Context context;
    private final Parameters parameters;

    private List<HistoryRecord.Sample> samples;

    private Callback callback;

    protected EvaluatorImpl(HistoryRecord record, User user, Context context) {
        this.record = record;
        this.user = user;
        this.context = context;
        // Parameters are loaded once here; with no user the lookup uses id 0.
        parameters = ParametersHelper
                .getInstance(context)
                .getParameters(user != null ? user.getId() : 0L);
    }

    protected Context getContext() {
        return context;
    }

    protected Parameters getParameters() {
        return parameters;
    }

    @Override
    public final void evaluate() {
        preEvaluateHook();

        // An absent or empty list leaves the record untouched and the callback uncalled; this
        // guard is also what keeps the divisions and the first iterator.next call below from
        // meeting an empty list.
        if (samples == null || samples.size() <= 0) {
            return;
        }

        setOverallData();
        setAverageData();
        setMaxData();

        // Statistics read the duration set by setOverallData, so this step must come after it.
        updateStatistics();
        finalizeAlgorithm();
    }

    /**
     * template method hook
     */
    protected void finalizeAlgorithm() {
        if (callback != null) {
            callback.call();
        }
    }


    /*
    template method hook
     */
    protected void preEvaluateHook() {
    }

    /*
    Updates statistics based on finished session of training
     */
    protected abstract void updateStatistics();

    protected HistoryRecord getRecord() {
        return record;
    }

    protected User getUser() {
        return user;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    protected void setAverageData() {
        double cadence = 0;
        double heartRate = 0;
        double power = 0;
        double speed = 0;

        for (HistoryRecord.Sample sample : samples) {
            cadence += sample.getCadence();
            heartRate += sample.getHeartRate();
            power += sample.getPower();
            speed += sample.getSpeed();
        }

        // Plain mean over all samples: cadences of 80, 90 and 100 give 90.0.
        long samplesSize = samples.size();
        record.setAverageCadence(cadence / samplesSize);
        record.setAverageHeartRate(heartRate / samplesSize);
        record.setAveragePower(power / samplesSize);
        record.setAverageSpeed(speed / samplesSize);
    }

    protected void setMaxData() {
        Iterator<HistoryRecord.Sample> sampleIterator = samples.iterator();
        // Seeds the maxima with the first sample; evaluate has already ensured that there is one.
        HistoryRecord.Sample first = sampleIterator.next();

        int cadence = first.getCadence();
        int heartRate = first.getHeartRate();
        int power = first.getPower();
        double speed = first.getSpeed();

        while (sampleIterator.hasNext()) {
            HistoryRecord.Sample sample = sampleIterator.next();

            cadence = Math.max(cadence, sample.getCadence());
            heartRate = Math.max(heartRate, sample.getHeartRate());
            power = Math.max(power, sample.getPower());
            speed = Math.max(speed, sample.getSpeed());
        }

        record.setMaxCadence(cadence);
        record.setMaxHeartRate(heartRate);
        record.setMaxPower(power);
        record.setMaxSpeed(speed);
    }

    private void setOverallData() {
        int time = 0;
        double distance = 0;

        if (samples != null && !samples.isEmpty()) {
            // Time and distance are taken from the last sample as they stand, so a last sample at
            // time 1800 with distance 12.5 gives a duration of 1800 and a distance of 12.5.
            HistoryRecord.Sample lastSample = samples.get(samples.size() - 1);
            time = lastSample.getTime();
            distance = lastSample.getDistance();
        }

        record.setDuration(time);
        record.setDistance(distance);
    }

    protected List<HistoryRecord.Sample> getSamples() {
        return samples;
    }

    @Override
    public void setSamples(List<HistoryRecord.Sample> samples) {
        // Keeps the given list itself, so later changes to it are seen by evaluate.
        this.samples = samples;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
