/*
 * Defines the contract between the calibration screens and the host that drives the wizard.
 * Screens build event Bundles with Events.make, inherited from EventController, and pass them to
 * handleEvent. They read wizard state through the accessors. Events assigns a number to each
 * action or wizard step, and Keys names the int values that PARAM_SAVE_REQUESTED carries.
 */
package com.torritix.myetraining.v3.realcalibration;

import android.util.Pair;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;

public interface RealMapCalibrationController extends EventController
{
    //**************************************************************************
    // Keys
    //**************************************************************************
    public static class Keys
    {
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(RealMapCalibrationController.class);

        /**
         * VALUE0, VALUE1 and VALUE2 carry P1, P2 and P3 in that order, as the done screen fills
         * them.
         */
        public static final String VALUE0 = KEY_CREATOR.key("VALUE0");
        public static final String VALUE1 = KEY_CREATOR.key("VALUE1");
        public static final String VALUE2 = KEY_CREATOR.key("VALUE2");

        private Keys() {}
    }

    //**************************************************************************
    // Events
    //**************************************************************************
    public static class Events extends EventController.Events
    {
        /**
         * Event codes are plain ints starting at 0, and senders and the handler must agree on
         * these exact values. Renumbering one changes what every sender means.
         */
        public static final int BACK = 0;                   //  No arguments

        public static final int WIZARD_START = 1;

        public static final int MANUAL_SET_P1 = 2;
        public static final int MANUAL_SET_P2 = 3;
        public static final int MANUAL_SET_P3 = 4;

        public static final int PARAM_SAVE_REQUESTED = 5;   //  INT at keys Keys.VALUE0, Keys.VALUE1, Keys.VALUE2

        public static final int PHASE_END = 6;              //  No arguments or values

        public static final int ENABLE_DEBUG = 7;

        public static final int TEXT_0 = 8;
        public static final int TEXT_1 = 9;

        public static final int WIZARD_END = 10;            //  No arguments
        public static final int WIZARD_FAILED = 11;
        public static final int WIZARD_RETRY = 12;          //  No arguments

        private Events() {}
    }

    //**************************************************************************
    // Accessors
    //**************************************************************************
    public String getErrorMessage();
    public int getCurrentPhase();
    /**
     * When this returns 2, the done screen hides P3, relabels the first two fields and sends P3 as
     * 0.
     */
    public int getNumberOfStages();
    public int getWarmUpElapsedSeconds();
    public Pair<Double, Double> getToleranceSpeedRange();
    public boolean isDebugMode();
    public boolean isPowerFromUnit();
    public boolean isSetupComplete();

    // P1
    public int getP1();

    //P2
    public int getP2();


    //P3
    public int getP3();

    public Trainer getTrainer();
    public Parameters getParameters();
}
