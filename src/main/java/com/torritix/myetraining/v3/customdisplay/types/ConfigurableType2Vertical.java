/*
 * Provides a two-cell configurable display built on the type_2_vertical layout. On creation, the
 * list of cell-index and field-type pairs is taken from StateFragment's saved state or, failing
 * that, built from the argument array. That list configures each cell with the shared parameters.
 * Clicks report cell indexes via notifyViewClicked. configureField changes one pair and its cell
 * before showing example data, and the list is saved again on onSaveInstanceState.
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

public class ConfigurableType2Vertical extends ConfigurableCustomDisplayFragment {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CustomDisplayFragment.class);

    /**
     * view1 fills slot 0 and view2 fills slot 1. Each must be a View that implements
     * CustomTrainingCell.
     */
    private CustomTrainingCell[] cells = new CustomTrainingCell[2];
    /**
     * Each pair's index selects a slot in cells, so only 0 and 1 are valid.
     */
    private ArrayList<CustomDisplayWizardController.Step2SettingsData> fieldTypes;

    /**
     * Field types and parameters travel as arguments so onCreateView and configureField can read
     * them back later.
     */
    public static ConfigurableType2Vertical newInstance(int[] fieldTypes, Parameters parameters) {
        Bundle args = new Bundle();
        args.putParcelable(ConfigurableType2Vertical.Arguments.PARAMETERS, parameters);
        args.putIntArray(Arguments.FIELD_TYPES, fieldTypes);
        ConfigurableType2Vertical fragment = new ConfigurableType2Vertical();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This reads what onSaveInstanceState stored through StateFragment, not
        // savedInstanceState.
        Bundle savedState = StateFragment.getState(this);
        View v = inflater.inflate(R.layout.v2_fragment_custom_display_type_2_vertical, container, false);
        cells[0] = v.findViewById(R.id.view1);
        cells[1] = v.findViewById(R.id.view2);

        // Saved pairs win, keeping earlier wizard changes. Without them, arguments {4, 9} give (0,
        // 4) and (1, 9). More than two argument entries would produce indexes beyond cells.
        if (savedState != null && savedState.getParcelableArrayList(ConfigurableType2Vertical.Keys.FIELD_TYPES) != null) {
            this.fieldTypes = savedState.getParcelableArrayList(ConfigurableType2Vertical.Keys.FIELD_TYPES);
        } else {
            int[] fieldTypes = getArguments().getIntArray(Arguments.FIELD_TYPES);
            this.fieldTypes = new ArrayList<>();
            for (int i = 0; i < fieldTypes.length; i++) {
                this.fieldTypes.add(CustomDisplayWizardController.Step2SettingsData.from(i, fieldTypes[i]));
            }
        }

        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
        // Cells without a pair keep their default setup.
        for (CustomDisplayWizardController.Step2SettingsData data : fieldTypes) {
            cells[data.getIndex()].configure(data.getFieldType(), parameters);
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        for (int clickedIndex = 0; clickedIndex < cells.length; clickedIndex++) {
            View thisView = (View) cells[clickedIndex];
            // The index is copied into a final local so each anonymous listener keeps its own
            // value.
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
        // Only the list of pairs is persisted for the next onCreateView.
        super.onSaveInstanceState(outState);
        Bundle state = new Bundle();
        state.putParcelableArrayList(Keys.FIELD_TYPES, fieldTypes);
        StateFragment.saveState(state, this);
    }

    /**
     * Both cells share the latest bundle, which may be null before any data is pushed.
     */
    private void updateFields() {
        Bundle data = getData();
        for (CustomTrainingCell cell : cells) {
            cell.display(data);
        }
    }

    @Override
    public void displayData(Bundle data) {
        // The superclass stores the bundle before the cells read it through getData.
        super.displayData(data);
        updateFields();
    }

    @Override
    public void configureField(int position, int newType) {
        // Out-of-range positions do nothing. The first pair whose index matches takes the new type
        // so it is saved. For example, configureField(0, 2) updates pair 0 and view1, then
        // displayExampleData refreshes the preview.
        if(position >= 0 && position < cells.length) {
            for (CustomDisplayWizardController.Step2SettingsData data : fieldTypes) {
                if (data.getIndex() == position) {
                    data.setFieldType(newType);
                    break;
                }
            }
            Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
            cells[position].configure(newType, parameters);
            displayExampleData();
        }
    }

    @Override
    public int getFieldCount() {
        // This equals the number of cells.
        return 2;
    }

    /**
     * These are the keys under which newInstance stores parameters and field types.
     */
    private static class Arguments {
        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
        public static final String FIELD_TYPES = KEY_CREATOR.argument("FIELD_TYPES");
    }

    /**
     * This key holds the saved list of pairs in StateFragment's bundle.
     */
    private static class Keys {
        public static final String FIELD_TYPES = KEY_CREATOR.key("FIELD_TYPES");
    }
}
