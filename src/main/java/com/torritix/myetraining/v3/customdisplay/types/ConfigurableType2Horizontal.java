/*
 * Builds a two-cell configurable display whose cell setup comes from either the state saved
 * through StateFragment or, failing that, the field types passed as arguments. Each cell is
 * configured from a list of index and field-type pairs, so each click reports the cell's index to
 * the superclass through notifyViewClicked. configureField rewrites one pair and its cell, then
 * redraws example data. The updated list is saved again on onSaveInstanceState, so edits survive
 * recreation.
 */
package com.torritix.myetraining.v3.customdisplay.types;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v3.customdisplay.ConfigurableCustomDisplayFragment;
import com.torritix.myetraining.v3.customdisplay.CustomDisplayFragment;
import com.torritix.myetraining.v3.customdisplay.CustomTrainingCell;
import com.torritix.myetraining.v3.customdisplay.wizard.CustomDisplayWizardController;

import java.util.ArrayList;

public class ConfigurableType2Horizontal extends ConfigurableCustomDisplayFragment {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CustomDisplayFragment.class);

    /**
     * Slot 0 is view1 and slot 1 is view2. Both views must implement CustomTrainingCell, because
     * onStart also casts them to View.
     */
    private CustomTrainingCell[] cells = new CustomTrainingCell[2];
    /**
     * Each entry pairs a cell index with a field type. The index addresses cells, so it must be 0
     * or 1.
     */
    private ArrayList<CustomDisplayWizardController.Step2SettingsData> fieldTypes;

    /**
     * The field types and parameters are stored as arguments, so they are available again when the
     * view is recreated.
     */
    public static ConfigurableType2Horizontal newInstance(int[] fieldTypes, Parameters parameters) {
        Bundle args = new Bundle();
        args.putParcelable(ConfigurableType2Horizontal.Arguments.PARAMETERS, parameters);
        args.putIntArray(Arguments.FIELD_TYPES, fieldTypes);
        ConfigurableType2Horizontal fragment = new ConfigurableType2Horizontal();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // State comes from StateFragment rather than savedInstanceState, matching where
        // onSaveInstanceState writes it.
        Bundle savedState = StateFragment.getState(this);
        View v = inflater.inflate(R.layout.v2_fragment_custom_display_type_2_horizontal, container, false);

        cells[0] = v.findViewById(R.id.view1);
        cells[1] = v.findViewById(R.id.view2);

        // A saved list takes priority so wizard edits are kept. Otherwise arguments {7, 3} become
        // pairs (0, 7) and (1, 3). The argument array must have at most two entries, because each
        // position becomes a cell index.
        if (savedState != null && savedState.getParcelableArrayList(Keys.FIELD_TYPES) != null) {
            this.fieldTypes = savedState.getParcelableArrayList(Keys.FIELD_TYPES);
        } else {
            int[] fieldTypes = getArguments().getIntArray(ConfigurableType2Horizontal.Arguments.FIELD_TYPES);
            this.fieldTypes = new ArrayList<>();
            for (int i = 0; i < fieldTypes.length; i++) {
                this.fieldTypes.add(CustomDisplayWizardController.Step2SettingsData.from(i, fieldTypes[i]));
            }
        }

        Parameters parameters = getArguments().getParcelable(ConfigurableType2Horizontal.Arguments.PARAMETERS);
        // A cell with no matching entry stays unconfigured.
        for (CustomDisplayWizardController.Step2SettingsData settingData : fieldTypes) {
            cells[settingData.getIndex()].configure(settingData.getFieldType(), parameters);
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        for (int clickedIndex = 0; clickedIndex < cells.length; clickedIndex++) {
            View thisView = (View) cells[clickedIndex];
            // A final copy of the loop index lets each listener report its own cell.
            final int indexCopy = clickedIndex;
            thisView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyViewClicked(indexCopy);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle state = new Bundle();
        state.putParcelableArrayList(Keys.FIELD_TYPES, fieldTypes);
        StateFragment.saveState(state, this);
    }

    /**
     * Both cells receive the same bundle, which is null until data arrives.
     */
    private void updateFields() {
        Bundle data = getData();
        for (CustomTrainingCell cell : cells) {
            cell.display(data);
        }
    }

    @Override
    public void displayData(Bundle data) {
        // The bundle is stored first so getData returns it in updateFields.
        super.displayData(data);
        updateFields();
    }

    @Override
    public void configureField(int position, int newType) {
        if(position >= 0 && position < cells.length) {
            for (CustomDisplayWizardController.Step2SettingsData data : fieldTypes) {
                if (data.getIndex() == position) {
                    data.setFieldType(newType);
                    break;
                }
            }
            Parameters parameters = getArguments().getParcelable(ConfigurableType2Horizontal.Arguments.PARAMETERS);
            cells[position].configure(newType, parameters);
            displayExampleData();
        }
    }

    @Override
    public int getFieldCount() {
        // This matches the length of cells.
        return 2;
    }

    /**
     * These are argument keys written by newInstance and read in onCreateView and configureField.
     */
    private static class Arguments {
        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
        public static final String FIELD_TYPES = KEY_CREATOR.argument("FIELD_TYPES");
    }

    /**
     * This is the key for the field list saved via StateFragment.
     */
    private static class Keys {
        public static final String FIELD_TYPES = KEY_CREATOR.key("FIELD_TYPES");
    }
}
