/*
 * Adjusts trainer power toward a target heart rate with a proportional step plus a term using the
 * average of the last ten heart-rate errors, kept in a ring buffer. Each call records an error,
 * reports through the listener whether power rises, holds or falls, and returns the new power only
 * for trainer types 0 and 2. getState and setState carry the buffer and its index between
 * instances.
 */
package com.torritix.myetraining.driver.trainingtest;

import com.torritix.myetraining.driver.calculators.TargetPowerCalculator;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.Logging;

public class TrainingTestTargetPowerCalculator implements TargetPowerCalculator {

    private TargetPowerCalculator.OnAccelerationChangedListener accelerationChangedListener;
    private final double targetHeartRate;
    private final Trainer trainer;
    /**
     * Counts recorded errors; the slot written next is indexError % 10.
     */
    private int indexError;
    private double[] errorBuffer = new double[10];
    private int accelerationChange; // 1 accelerazione, -1 decelerazione, 0 accelerazione costante
    /**
     * Stays 0.0 until setInitialHeartRate is called.
     */
    private double initialHeartRate;

    private static final double K1 = 5;
    private static final double K2 = 10;

    public TrainingTestTargetPowerCalculator(double targetHeartRate, Trainer trainer) {
        this.targetHeartRate = targetHeartRate;
        this.trainer = trainer;
    }

    @Override
    public void setOnAccelerationChangedListener(TargetPowerCalculator.OnAccelerationChangedListener l) {
        this.accelerationChangedListener = l;
    }

    @Override
    public int calculatePower(int power, int heartRate) {
        // Il battito è uguale a quello iniziale o già vicino al target: non calcolo una nuova potenza
        if (heartRate == initialHeartRate || !(Math.abs(targetHeartRate - heartRate) > 1)) {
            // In questo caso l'errore registrato è 0
            Logging.warning("Errore nel calcolo della potenza target");
            int i = indexError % 10;
            errorBuffer[i] = 0;
            indexError++;
            return power;
        }

        Logging.debug("Hr: " + heartRate);
        double e = -heartRate + targetHeartRate;

        // The slot is picked before the increment, and the average below still includes the old
        // value this slot is about to lose.
        int i = indexError % 10;

        // Media degli ultimi 10 errori
        double deltaError = 0;
        for(int j = 0; j <= 9; j++) deltaError += errorBuffer[j];
        deltaError /= 10;

        Logging.debug("Average error: " + deltaError);

        Logging.debug("e: " + e);

        errorBuffer[i] = e;
        indexError++;

        StringBuilder sb = new StringBuilder("[");
        for(int j = 0; j < 10; j++) {
            sb.append(String.format("%.2f", errorBuffer[j]));
            if(j < 9) {
                sb.append("; ");
            }
        }
        sb.append("]");

        Logging.debug("Error buffer: " + sb.toString() + " last inserted at index: " + ((indexError-1) % 10));

        // Example: power 100, target 140 and rate 130 give e = 10; with an average of 4 this is
        // 100 + 2 + 0.6 = 102.6, truncated to 102.
        int powerOut = (int) (power + (e / K1) + ((-deltaError + e) / K2));

        if (powerOut < 0) powerOut = 0;

        Logging.debug("Power out: " + powerOut);
        // accelerationChange and the listener are updated even for trainers that get the input
        // power back below.
        if (power < powerOut) {
            accelerationChange = 1;
            if (accelerationChangedListener != null)
                accelerationChangedListener.onAccelerationChanged(1);
        } else if (power == powerOut) {
            accelerationChange = 0;
            if (accelerationChangedListener != null)
                accelerationChangedListener.onAccelerationChanged(0);
        } else if (power > powerOut) {
            accelerationChange = -1;
            if (accelerationChangedListener != null)
                accelerationChangedListener.onAccelerationChanged(-1);
        }

        // Other trainer types get the input power unchanged, though the error buffer has already
        // advanced.
        if (trainer.getType() == 0 || trainer.getType() == 2) {
            return powerOut;
        } else {
            return power;
        }
    }

    @Override
    public TargetPowerCalculator.Memento getState() {
        return new TargetPowerCalculator.Memento(indexError, errorBuffer);
    }

    @Override
    public void setInitialHeartRate(double initialHeartRate) {
        this.initialHeartRate = initialHeartRate;
    }

    @Override
    public void setState(TargetPowerCalculator.Memento memento) {
        indexError = memento.getIndexError();
        errorBuffer = memento.getErrorBuffer();
    }

    @Override
    public int getAccelerationChange() {
        return accelerationChange;
    }
}
