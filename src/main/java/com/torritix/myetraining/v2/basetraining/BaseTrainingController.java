/*
 * Describes what a base-training host exposes to its fragments. It gives read access to the
 * current user, the trainer, the selected mode, level and power, and the programs, folders and
 * segments. handleEvent, inherited from EventController, is the entry point fragments use to send
 * events. Events lists the integer ids that fragments put into event bundles, and Keys lists the
 * bundle keys for extra values such as the chosen training type. The fragments in this package
 * find their controller by checking whether their context implements this interface.
 */
package com.torritix.myetraining.v2.basetraining;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.TrainingTemplate;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;

import java.util.List;

public interface BaseTrainingController extends EventController {

    public Parameters getParameters();

    public User getCurrentUser();

    public Trainer getTrainer();

    public int getTrainingType();

    public int getLevel();

    public int getPower();

    public List<Program.Segment> getSegments();

    public List<Program.Segment> getSegments(Program program);

    public int getActiveSegment();

    public int getCurrentProgramType();

    public boolean isChallengeMode();

    public boolean isAligning();

    public Program getProgram();

    public String getCurrentFolderName();

    public List<Program> getPrograms();

    public int getDifficultyCoefficient();

    public TrainingTemplate getTrainingTemplate();

    public int[] getPageOrder();

    /**
     * The ids run from 0 to 25 and must stay distinct, because Matcher keys handlers by id.
     * MODE_SELECTED is 0, which is also the id that a bundle without any id reads as.
     */
    public static class Events extends EventController.Events {

        public static final int MODE_SELECTED = 0;
        public static final int START_BUTTON_PRESSED = 1;
        public static final int TRAINING_PAUSED = 2;
        public static final int STOP_BUTTON_PRESSED = 3;
        public static final int BACK = 4;
        public static final int LEVEL_CHANGED = 5;
        public static final int POWER_CHANGED = 6;
        public static final int PROGRAM_DELETE_REQUESTED = 7;
        public static final int PROGRAM_EDIT_REQUESTED = 8;
        public static final int PROGRAM_ADD_REQUESTED = 9;
        public static final int PROGRAM_SELECTED = 10;
        public static final int PROGRAM_SAVE_REQUESTED = 11;
        public static final int DIFFICULTY_COEFFICIENT_CHANGED = 12;
        public static final int PROGRAM_SEARCH = 13;
        public static final int MUSIC_BUTTON_PRESSED = 14;
        public static final int HELP_REQUESTED = 15;
        public static final int HELP_DISMISSED = 16;
        public static final int TRAINING_RESUMED = 17;
        public static final int CUSTOM_DISPLAY_CONFIGURATION_REQUESTED = 18;
        public static final int SETTINGS_DIALOG_REQUESTED = 19;
        public static final int PROGRAM_TYPE_FILTER_CHANGED = 20;
        public static final int PROGRAM_TYPE_SELECTED = 21;
        public static final int FOLDER_SELECTED = 22;
        public static final int SEARCH_REQUESTED = 23;
        public static final int SEARCH_TRIGGERED = 24;
        public static final int PROGRAM_DELETE_FOLDER_REQUESTED = 25;

        /**
         * make is inherited from EventController.Events, so BaseTrainingController.Events.make
         * builds bundles carrying these ids.
         */
        private Events() {}
    }

    public static class Keys {

        /**
         * Every key below is built by KeyCreator from this interface's class.
         */
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(BaseTrainingController .class);

        /**
         * ModeListFragment puts 0, 1 or 2 here for its power, level and program buttons.
         * HelpBaseTrainingFragment treats 0 as power mode and 2 as program mode.
         */
        public static final String TRAINING_TYPE = KEY_CREATOR.key("TRAINING_TYPE");
        public static final String CURRENT_LEVEL = KEY_CREATOR.key("CURRENT_LEVEL");
        public static final String CURRENT_POWER = KEY_CREATOR.key("CURRENT_POWER");
        public static final String PROGRAM = KEY_CREATOR.key("PROGRAM");
        public static final String SEGMENTS = KEY_CREATOR.key("SEGMENTS");
        public static final String CURRENT_DIFFICULTY_COEFFICIENT = KEY_CREATOR.key("CURRENT_DIFFICULTY_COEFFICIENT");
        public static final String QUERY = KEY_CREATOR.key("QUERY");
        public static final String VALUE = KEY_CREATOR.key("VALUE");

        private Keys() {}
    }

}
