/*
 * Builds ANT sensor objects for one user from the stored Parameters and Trainer, which it gets
 * from SensorFactoryImpl. Each create method reads a device address string, parses it into an ANT
 * device number, and passes it with the user id and context to a sensor constructor. The
 * trainer-based methods pick a sensor class by the stored sensor type and trainer type. Any
 * failure along the way, such as a non-numeric address or a missing user or trainer, is caught and
 * the method returns null, so callers must check the result.
 */
package com.torritix.myetraining.sensor.ant;

import android.content.Context;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.CadenceSensor;
import com.torritix.myetraining.sensor.HeartRateSensor;
import com.torritix.myetraining.sensor.PedalingAnalyzableSensor;
import com.torritix.myetraining.sensor.PmlConfigurableSensor;
import com.torritix.myetraining.sensor.PowerSensor;
import com.torritix.myetraining.sensor.RealMapWritableSensor;
import com.torritix.myetraining.sensor.SensorScanner;
import com.torritix.myetraining.sensor.SpeedAndCadenceSensor;
import com.torritix.myetraining.sensor.shared.SensorFactoryImpl;

public class AntSensorFactory extends SensorFactoryImpl {

    /**
     * Constructor for AntSensorFactory.
     * 
     * @param userId
     *            is the id of the user whose sensors are to be created.
     * @param context
     *            is the context used to create ant objects.
     */
    public AntSensorFactory(long userId, Context context) {
        super(userId, context);
    }

    @Override
    public HeartRateSensor createHeartRateSensor() {
        HeartRateSensor mySensor = null;
        // The sensor stays null unless every step below succeeds, because the empty catch turns
        // any exception into a null result.
        try {
            Parameters params = this.getParameters();
            // parseInt throws NumberFormatException on a null or non-numeric belt address, and
            // that ends in a null sensor.
            int address = Integer.parseInt(params.getBeltAddress());
            long userId = this.getUser().getId();
            final Context context = this.getContext();
            mySensor = new AntHeartRateSensor(address, userId, context);
        } catch (Exception e) {
            // Do nothing
        }
        return mySensor;
    }

    @Override
    public SensorScanner createSensorScanner() {
        // This method has no try block, so unlike the others any exception thrown here is not
        // turned into null and reaches the caller.
        long userId = this.getUser().getId();
        final Context context = this.getContext();
        return new AntSensorScanner(userId, context);
    }

    @Override
    public SpeedAndCadenceSensor createSpeedAndCadenceSensor(int wheelSize) {
        SpeedAndCadenceSensor mySensor = null;
        try {
            final Trainer trainer = this.getTrainer();
            final User user = this.getUser();
            final Context context = this.getContext();
            final Parameters params = this.getParameters();
            int address = Integer.parseInt(params.getTrainerAddress());
            long userId = user.getId();
            @Constants.SensorType final int sensorType = params.getTrainerSensorType();
            // The sensor type is checked before the trainer type, so an ANT FE setup always gets
            // AntFitnessEquipment whatever the trainer type is. The trainer is only used in the
            // other branches, so a null trainer gives a null sensor there but not here.
            if (sensorType == Constants.SensorType.ANT_FE) {
                // Ant+ Fitness Equipment
                mySensor = new AntFitnessEquipment(address, wheelSize, userId, context);
            } else if (trainer.getType() == 0) {
                // Digital ANT+ Qubo
                mySensor = new QuboDigitalSpeedAndCadenceSensor(address, wheelSize, userId, context);
            } else if (trainer.getType() == 2) {
                // Digital ANT+ RealAxiom
                mySensor = new RealAxiomSpeedAndCadenceSensor(address, wheelSize, userId, context);
            } else {
                // Ant+ Speed and Cadence
                boolean speedOnly = params.isSpeedOnly();
                // Trainer types other than 0 and 2 fall back to the standard combined speed and
                // cadence sensor, with speedOnly taken from the parameters.
                mySensor = new AntSpeedAndCadenceSensor(address, wheelSize, userId, speedOnly, context);
            }
        } catch (Exception e) {
            // Do nothing
        }
        return mySensor;
    }

    @Override
    public PowerSensor createPowerSensor() {
        PowerSensor mySensor = null;
        try {
            Parameters params = this.getParameters();
            int address = Integer.parseInt(params.getPowerAddress());
            long userId = this.getUser().getId();
            final Context context = this.getContext();
            AntPowerSensor sensor = new AntPowerSensor(address, userId, context);
            // On a newly built sensor requestOffset is still false, so setHasOffset keeps the
            // stored flag and the following setOffset stores the value without changing that flag.
            // hasOffset only turns true through setOffset after the sensor has set requestOffset
            // itself on receiving a CTF page.
            sensor.setHasOffset(params.isHasPowerOffset());
            sensor.setOffset(params.getPowerOffset());
            mySensor = sensor;
        } catch (Exception e) {
            // Do nothing
        }
        return mySensor;
    }

    @Override
    public CadenceSensor createCadenceSensor() {
        CadenceSensor mySensor = null;
        try {
            Parameters params = this.getParameters();
            int address = Integer.parseInt(params.getCadenceAddress());
            long userId = this.getUser().getId();
            final Context context = this.getContext();
            // The stored cadence-only flag decides between a dedicated cadence sensor and a
            // combined speed and cadence sensor on the same address.
            if (params.isCadenceOnly()) {
                // Cadence only sensor
                mySensor = new AntCadenceSensor(address, userId, context);
            } else {
                // Speed and cadence combined sensor
                boolean speedOnly = false;
                // The combined sensor gets speedOnly false so that its cadence is kept, and -1 in
                // place of a wheel size.
                mySensor = new AntSpeedAndCadenceSensor(address, -1, userId, speedOnly, context);
            }
        } catch (Exception e) {
            // Do nothing
        }
        return mySensor;
    }

    @Override
    public PedalingAnalyzableSensor createPedalingAnalyzableSensor() {
        PedalingAnalyzableSensor mySensor = null;
        try {
            final User user = this.getUser();
            final Context context = this.getContext();
            final Parameters params = this.getParameters();
            // Pedaling analysis uses the trainer address, not the power address. The
            // AntPowerSensor built below therefore listens on the trainer's device number and,
            // unlike the one from createPowerSensor, gets no stored offset flag or value.
            int address = Integer.parseInt(params.getTrainerAddress());
            long userId = user.getId();
            @Constants.SensorType final int sensorType = params.getTrainerSensorType();
            if (sensorType == Constants.SensorType.ANT_FE) {
                // Ant+ Fitness Equipment
                mySensor = new AntFitnessEquipment(address, 7, userId, context);
            } else {
                // Ant+ Power Sensor
                mySensor = new AntPowerSensor(address, userId, context);
            }
        } catch (Exception e) {
            // Do nothing
        }
        return mySensor;
    }

    @Override
    public RealMapWritableSensor createRealMapWritableSensor() {
        RealMapWritableSensor mySensor = null;
        try {
            final User user = this.getUser();
            final Context context = this.getContext();
            final Parameters params = this.getParameters();
            int address = Integer.parseInt(params.getTrainerAddress());
            long userId = user.getId();
            // The map-writable sensor is built on the trainer address without checking the trainer
            // type or sensor type, and a parse failure gives null.
            mySensor = new RealAxiomMapWritableSensor(address, -1, userId, context);
        } catch (Exception e) {
            // Do nothing
        }
        return mySensor;
    }

    @Override
    public PmlConfigurableSensor createPmlSensor() {
        PmlConfigurableSensor mySensor = null;
        try {
            final User user = this.getUser();
            final Context context = this.getContext();
            final Parameters params = this.getParameters();
            int address = Integer.parseInt(params.getTrainerAddress());
            long userId = user.getId();
            // This follows the same pattern: it uses the trainer address, checks no type, and
            // returns null on any exception.
            mySensor = new AntPmlSensor(address, userId, context);
        } catch (Exception e) {
            // Do nothing
        }
        return mySensor;
    }

}
