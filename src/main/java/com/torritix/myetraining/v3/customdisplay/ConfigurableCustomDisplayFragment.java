/*
 * Base fragment for configurable custom display layouts; it holds the latest training-data Bundle,
 * which the layout subclasses read through getData. New data arrives through displayData, which
 * replaces the stored Bundle. extractState and restoreState carry it across recreation as state
 * type 0. Clicks on a field go up through notifyViewClicked as a configuration-request event to
 * the hosting wizard controller. The nested Factory picks a concrete layout class from an item
 * count.
 */
package com.torritix.myetraining.v3.customdisplay;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.basetraining.BaseTrainingDataDisplay;
import com.torritix.myetraining.v2.basetraining.DataDisplay;
import com.torritix.myetraining.v3.customdisplay.types.ConfigurableType2Horizontal;
import com.torritix.myetraining.v3.customdisplay.types.ConfigurableType2Vertical;
import com.torritix.myetraining.v3.customdisplay.types.ConfigurableType3Mixed;
import com.torritix.myetraining.v3.customdisplay.types.ConfigurableType3Vertical;
import com.torritix.myetraining.v3.customdisplay.types.ConfigurableType4;
import com.torritix.myetraining.v3.customdisplay.types.ConfigurableType6;
import com.torritix.myetraining.v3.customdisplay.wizard.CustomDisplayWizardController;

public class ConfigurableCustomDisplayFragment extends Fragment implements BaseTrainingDataDisplay {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ConfigurableCustomDisplayFragment.class);

    /**
     * Starts as a Bundle with every listed driver value at zero plus the current time, so a layout
     * can read each key before real data arrives.
     */
    private Bundle data;

    /**
     * Set only when the attached context implements the wizard controller; while it is null, field
     * clicks send nothing.
     */
    private CustomDisplayWizardController container;

    public ConfigurableCustomDisplayFragment() {
        data = new Bundle();
        data.putInt(Driver.Keys.CADENCE, 0);
        data.putInt(Driver.Keys.MAX_CADENCE, 0);
        data.putInt(Driver.Keys.AVERAGE_CADENCE, 0);
        data.putInt(Driver.Keys.CADENCE_TARGET, 0);
        data.putDouble(Driver.Keys.DISTANCE, 0);
        data.putInt(Driver.Keys.HEART_RATE, 0);
        data.putInt(Driver.Keys.MAX_HEART_RATE, 0);
        data.putInt(Driver.Keys.AVERAGE_HEART_RATE, 0);
        data.putDouble(Driver.Keys.SPEED, 0);
        data.putDouble(Driver.Keys.MAX_SPEED, 0);
        data.putDouble(Driver.Keys.AVERAGE_SPEED, 0);
        data.putInt(Driver.Keys.POWER, 0);
        data.putInt(Driver.Keys.MAX_POWER, 0);
        data.putInt(Driver.Keys.AVERAGE_POWER, 0);
        data.putInt(Driver.Keys.SECONDS, 0);
        data.putDouble(Driver.Keys.SLOPE, 0);
        data.putDouble(Driver.Keys.AVERAGE_POWER_30S, 0);
        data.putDouble(Driver.Keys.AVERAGE_POWER_30S, 0);
        data.putInt(Driver.Keys.REMAINING_TIME, 0);
        data.putInt(Driver.Keys.REMAINING_TIME_SEGMENT, 0);
        data.putDouble(Driver.Keys.REMAINING_DISTANCE, 0);
        data.putLong(Driver.Keys.CURRENT_TIME, System.currentTimeMillis());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CustomDisplayWizardController) {
            this.container = (CustomDisplayWizardController) context;
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public void displayData(Bundle data) {
        // Keeps the caller's Bundle object itself, replacing the zero-filled default.
        this.data = data;
    }

    @Override
    public void restoreState(DataDisplay.State state) {
        // Accepts only state of type 0, the type extractState produces; null or any other type
        // leaves the current data unchanged.
        if (state != null && state.getType() == 0) {
            data = state.getData().getParcelable(Keys.LATEST_DATA);
        }
    }

    @Override
    public DataDisplay.State extractState() {
        Bundle data = new Bundle();
        // The whole current Bundle is nested as a parcelable under LATEST_DATA, which restoreState
        // reads back.
        data.putParcelable(Keys.LATEST_DATA, this.data);
        return DataDisplay.State.from(0, data);
    }

    @Override
    public void willAppearAtPosition(int position) {

    }

    @Override
    public int getTrainerSettingsButtonTabletRightMargin() {
        return 0;
    }

    protected Bundle getData() {
        return data;
    }

    /**
     * The controller receives the clicked field's index under Keys.INDEX.
     */
    protected void notifyViewClicked(int index) {
        if (container != null) {
            Bundle event = CustomDisplayWizardController.Events.make(CustomDisplayWizardController.Events.CUSTOM_FIELD_CONFIGURATION_REQUESTED);
            event.putInt(CustomDisplayWizardController.Keys.INDEX, index);
            container.handleEvent(event);
        }
    }

    /**
     * Passes the stored Bundle back through displayData, so a subclass that overrides displayData
     * can redraw it.
     */
    protected void displayExampleData() {
        // Keep the current data
        displayData(data);
    }

    /**
     * The base version does nothing and getFieldCount returns 0; because both are public and not
     * final, layout subclasses can override them.
     */
    public void configureField(int fieldIndex, int selectedProperty) {

    }

    public int getFieldCount() {
        return 0;
    }

    private static class Keys {
        public static final String LATEST_DATA = KEY_CREATOR.key("LATEST_DATA");
    }

    public enum Factory {
        INSTANCE;

        /**
         * Each layout gets an int array filled with -1 plus the parameters: 1 gives
         * ConfigurableType2Vertical with two entries, 3 gives Type3Vertical, 4 gives Type3Mixed
         * (both with three), 5 gives Type4 with four, and 6 gives Type6 with six. A count of 0, 2
         * or any other value falls to ConfigurableType2Horizontal with two entries.
         */
        public ConfigurableCustomDisplayFragment newInstance(int itemCount, Parameters parameters) {
            switch (itemCount) {
                case 1:
                    return ConfigurableType2Vertical.newInstance(new int[]{-1, -1}, parameters);
                case 3:
                    return ConfigurableType3Vertical.newInstance(new int[]{-1, -1, -1}, parameters);
                case 4:
                    return ConfigurableType3Mixed.newInstance(new int[]{-1, -1, -1}, parameters);
                case 5:
                    return ConfigurableType4.newInstance(new int[]{-1, -1, -1, -1}, parameters);
                case 6:
                    return ConfigurableType6.newInstance(new int[]{-1, -1, -1, -1, -1, -1}, parameters);
                case 0:
                default:
                    return ConfigurableType2Horizontal.newInstance(new int[]{-1, -1}, parameters);
            }
        }
    }
}
