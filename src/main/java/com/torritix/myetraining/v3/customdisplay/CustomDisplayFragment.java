/*
 * Base page for a custom training data display. It keeps the latest data bundle from the
 * controller, saves and restores it as a DataDisplay.State, and drives a four-dot pager indicator
 * plus a trainer adjustment bar whose meaning depends on the training type. Double taps, long
 * presses and bar changes go to the hosting controller as event bundles built by
 * BaseTrainingController.Events.make. The host is captured in onAttach, and onViewCreated must
 * find the bar before onStart configures it. Factory picks the concrete layout subclass from a
 * numeric id.
 */
package com.torritix.myetraining.v3.customdisplay;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;
import com.torritix.myetraining.v2.basetraining.BaseTrainingControllerActivity;
import com.torritix.myetraining.v2.basetraining.BaseTrainingDataDisplay;
import com.torritix.myetraining.v2.basetraining.DataDisplay;
import com.torritix.myetraining.v2.gui.TrainerAdjustmentBar;
import com.torritix.myetraining.v3.customdisplay.types.Type2Horizontal;
import com.torritix.myetraining.v3.customdisplay.types.Type2Vertical;
import com.torritix.myetraining.v3.customdisplay.types.Type3Mixed;
import com.torritix.myetraining.v3.customdisplay.types.Type3Vertical;
import com.torritix.myetraining.v3.customdisplay.types.Type4;
import com.torritix.myetraining.v3.customdisplay.types.Type6;
import com.torritix.myetraining.v3.customdisplay.wizard.CustomDisplayWizardController;

/**
 * Subclasses inflate the layout (which must contain parameters_button and the counter views) and
 * redraw cells from getData().
 */
public class CustomDisplayFragment extends Fragment implements BaseTrainingDataDisplay, TrainerAdjustmentBar.TrainerAdjustmentBarDelegate {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CustomDisplayFragment.class);

    /**
     * Index in the controller's page order whose entry is 0; it stays 0 until
     * configurePagerIndicator finds such an entry.
     */
    private int pagePosition;
    /**
     * Set only when the host activity is a BaseTrainingControllerActivity; every use checks it for
     * null, so without it events and bar values are silently skipped.
     */
    private BaseTrainingController container;

    /**
     * Latest bundle received through displayData or restoreState; it may be null until the first
     * one arrives.
     */
    private Bundle data;

    private com.torritix.myetraining.v3.gui.TrainerAdjustmentBar trainerAdjustmentBar;
    /**
     * Records which mode the bar was last configured in, so onAdjustmentBarValueChanged can tell
     * level from difficulty coefficient under training type 2.
     */
    private boolean isDifficultyCoefficientBar;

    public enum Factory {
        INSTANCE;

        /**
         * Ids 1, 3, 4, 5 and 6 select their own subclass; any other id, including 0 and 2, falls
         * back to Type2Horizontal.
         */
        public CustomDisplayFragment newInstance(int fragmentId, int[] fieldTypes, Parameters parameters) {
            switch (fragmentId) {
                case 3: return Type3Vertical.newInstance(fieldTypes, parameters);
                case 4: return Type3Mixed.newInstance(fieldTypes, parameters);
                case 1: return Type2Vertical.newInstance(fieldTypes, parameters);
                case 5: return Type4.newInstance(fieldTypes, parameters);
                case 6: return Type6.newInstance(fieldTypes, parameters);
                default: return Type2Horizontal.newInstance(fieldTypes, parameters);
            }
        }
    }

    /**
     * Created with the fragment itself, so it exists before onStart installs the touch listener
     * that feeds it.
     */
    private final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event) {
            // Claiming the down event makes the touch listener return true, so the view keeps
            // receiving the gesture and taps and presses can be recognised.
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if(container != null) {
                Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.SETTINGS_DIALOG_REQUESTED);
                container.handleEvent(bundle);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if(container != null) {
                Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.CUSTOM_DISPLAY_CONFIGURATION_REQUESTED);
                container.handleEvent(bundle);
            }
        }
    });

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseTrainingControllerActivity)
            this.container = (BaseTrainingControllerActivity) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        configurePagerIndicator();
        highlightPagerIndicator();
        configureSeekbar();
        View v = getView();
        if(v != null && !(getActivity() instanceof CustomDisplayWizardController)) {
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            });
        }
        // This relies on onViewCreated having already found the bar.
        trainerAdjustmentBar.setDelegate(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bar is looked up once per view and reused by every configureSeekbar* method.
        trainerAdjustmentBar = view.findViewById(R.id.parameters_button);
    }

    /**
     * With page order {2, 0, 1}, the third dot is shown, the fourth is gone and pagePosition
     * becomes 1. If 0 appears more than once, the last index wins. If no container or view exists,
     * nothing changes.
     */
    private void configurePagerIndicator() {
        View view = getView();
        if (view != null && container != null) {
            View counter3 = view.findViewById(R.id.third_counter);
            View counter4 = view.findViewById(R.id.fourth_counter);

            int[] pageOrder = container.getPageOrder();
            if (pageOrder.length > 2) {
                counter3.setVisibility(View.VISIBLE);
            } else {
                counter3.setVisibility(View.GONE);
            }
            if (pageOrder.length > 3) {
                counter4.setVisibility(View.VISIBLE);
            } else {
                counter4.setVisibility(View.GONE);
            }

            for (int index = 0; index < pageOrder.length; index++) {
                if (pageOrder[index] == 0) {
                    this.pagePosition = index;
                }
            }
        }
    }

    /**
     * Each of the four dots gets the active image only if its index equals pagePosition. Dots
     * hidden by configurePagerIndicator are still updated.
     */
    private void highlightPagerIndicator() {
        View view = getView();
        if (view != null) {
            for (int i = 0; i < 4; i++) {
                switch (i) {
                    case 0:
                        ((ImageView) view.findViewById(R.id.first_counter)).setImageResource(i == pagePosition ? R.drawable.v2_counter_active : R.drawable.v2_counter_inactive);
                        break;
                    case 1:
                        ((ImageView) view.findViewById(R.id.second_counter)).setImageResource(i == pagePosition ? R.drawable.v2_counter_active : R.drawable.v2_counter_inactive);
                        break;
                    case 2:
                        ((ImageView) view.findViewById(R.id.third_counter)).setImageResource(i == pagePosition ? R.drawable.v2_counter_active : R.drawable.v2_counter_inactive);
                        break;
                    case 3:
                        ((ImageView) view.findViewById(R.id.fourth_counter)).setImageResource(i == pagePosition ? R.drawable.v2_counter_active : R.drawable.v2_counter_inactive);
                        break;
                }
            }
        }
    }

    @Override
    public void displayData(Bundle data) {
        this.data = data;
    }

    @Override
    public void reset() {
    }

    @Override
    public void restoreState(DataDisplay.State state) {
        if (state != null) {
            if (state.getType() == 0) {
                this.data = (Bundle) state.getData().getParcelable(Keys.LATEST_DATA);
            }
        }
    }

    @Override
    public void willAppearAtPosition(int position) {
        configureSeekbar();
    }

    @Override
    public DataDisplay.State extractState() {
        Bundle data = new Bundle();
        data.putParcelable(Keys.LATEST_DATA, this.data);
        return DataDisplay.State.from(0, data);
    }

    protected Bundle getData() {
        return data;
    }

    /**
     * Training type 1 gives a level bar and 0 a power bar. Type 2 gives a level bar only for a
     * trainer of type 1 that can change level, and otherwise a difficulty-coefficient bar. Any
     * other type, including -1 with no container, leaves the bar untouched.
     */
    private void configureSeekbar() {
        int type = -1;

        if (container != null) {
            type = container.getTrainingType();
        }
        if (type == 1) {
            configureSeekbarForLevel();
        } else if (type == 0) {
            configureSeekbarForPower();
        } else if (type == 2) {
            boolean levelTrainer = false;
            Trainer trainer = null;

            if(container != null) {
                trainer = container.getTrainer();
            }
            if (trainer != null && trainer.getType() == 1) {
                levelTrainer = true;
            }

            if (canChangeLevel() && levelTrainer) {
                configureSeekbarForLevel();
            } else {
                configureSeekbarForDifficultyCoefficient();
            }

            // In challenge mode the bar is disabled so the value cannot be adjusted.
            if(container != null && container.isChallengeMode()) {
                trainerAdjustmentBar.setEnabled(false);
            }
        }
    }

    /**
     * Power runs up to 1700 in steps of 10 and starts at the controller's current power.
     */
    private void configureSeekbarForPower() {
        isDifficultyCoefficientBar = false;
        trainerAdjustmentBar.setMaximum(1700);
        trainerAdjustmentBar.setStep(10);
        trainerAdjustmentBar.setMeasurementUnit(getString(R.string.unit_watt));
        trainerAdjustmentBar.setSubtitle(getString(R.string.power));
        if(container != null) {
            int power = container.getPower();
            trainerAdjustmentBar.setProgress(power);
        }
    }

    /**
     * Level defaults to 1 through 8. A trainer reporting a positive maximum replaces the upper
     * bound, and its minimum always replaces the lower one; for example, maximum 0 and minimum 1
     * keep 1 through 8.
     */
    private void configureSeekbarForLevel() {
        isDifficultyCoefficientBar = false;
        trainerAdjustmentBar.setMaximum(8);
        trainerAdjustmentBar.setMinimum(1);
        trainerAdjustmentBar.setSubtitle(getString(R.string.level));
        Trainer trainer = null;

        if(container != null) {
            trainer = container.getTrainer();
        }

        if (trainer != null) {
            // A trainer that cannot change level hides the bar but keeps its layout space.
            if (!canChangeLevel()) {
                trainerAdjustmentBar.setVisibility(View.INVISIBLE);
            } else {
                if (trainer.getMaxLevel() > 0) {
                    trainerAdjustmentBar.setMaximum(trainer.getMaxLevel());
                }
                trainerAdjustmentBar.setMinimum(trainer.getMinLevel());
                int level = container.getLevel();
                trainerAdjustmentBar.setProgress(level);
            }
        }
    }

    /**
     * Difficulty coefficient runs from 10 to 200 percent in steps of 5.
     */
    private void configureSeekbarForDifficultyCoefficient() {
        isDifficultyCoefficientBar = true;
        trainerAdjustmentBar.setMinimum(10);
        trainerAdjustmentBar.setMaximum(200);
        trainerAdjustmentBar.setStep(5);
        trainerAdjustmentBar.setSubtitle(getString(R.string.difficulty_coefficient));
        trainerAdjustmentBar.setMeasurementUnit("%");
        if(container != null) {
            int difficultyCoefficient = container.getDifficultyCoefficient();
            trainerAdjustmentBar.setProgress(difficultyCoefficient);
        }
    }

    /**
     * This is false when there is no container or no trainer.
     */
    private boolean canChangeLevel() {
        Trainer trainer = null;

        if (container != null) {
            trainer = container.getTrainer();
        }
        return trainer != null && trainer.canChangeLevel();
    }

    @Override
    public int getTrainerSettingsButtonTabletRightMargin() {
        return 0;
    }

    @Override
    public void onAdjustmentBarValueChanged(int value) {
        if(container != null) {
            int type = container.getTrainingType();
            if (type == 1) {
                Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.LEVEL_CHANGED);
                bundle.putInt(BaseTrainingController.Keys.CURRENT_LEVEL, value);
                container.handleEvent(bundle);
            } else if (type == 0) {
                Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.POWER_CHANGED);
                bundle.putInt(BaseTrainingController.Keys.CURRENT_POWER, value);
                container.handleEvent(bundle);
            } else if (type == 2) {
                if(container != null) {
                    if (isDifficultyCoefficientBar) {
                        Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.DIFFICULTY_COEFFICIENT_CHANGED);
                        bundle.putInt(BaseTrainingController.Keys.CURRENT_DIFFICULTY_COEFFICIENT, value);
                        container.handleEvent(bundle);
                    } else {
                        Bundle bundle = BaseTrainingController.Events.make(BaseTrainingController.Events.LEVEL_CHANGED);
                        bundle.putInt(BaseTrainingController.Keys.CURRENT_LEVEL, value);
                        container.handleEvent(bundle);
                    }
                }
            }
        }
    }

    /**
     * The key comes from KEY_CREATOR, which is scoped to this class.
     */
    private static class Keys {
        public static final String LATEST_DATA = KEY_CREATOR.key("LATEST_DATA");
    }
}
