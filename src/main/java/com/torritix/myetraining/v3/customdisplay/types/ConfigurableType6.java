/*
 * Six cells are configured from an int array of field types, one per position, and that array is
 * turned into a list of Step2SettingsData that StateFragment keeps across recreation. A saved
 * state bundle replaces the arguments whenever one exists, even if it carries no list, so the list
 * field may be null and both configuring paths check for that. displayData fills every cell from
 * the current data bundle, configureField changes a single cell and its entry, and a tap on any
 * cell passes its index to notifyViewClicked.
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

/**
 * Six-cell display with editable field types. It tolerates a missing saved list.
 */
public class ConfigurableType6 extends ConfigurableCustomDisplayFragment {

    /**
     * Keys are derived from CustomDisplayFragment's class, not this one.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CustomDisplayFragment.class);

    /**
     * Slots for view1 to view6, addressed by the index of each Step2SettingsData.
     */
    private CustomTrainingCell[] cells = new CustomTrainingCell[6];
    /**
     * Null when a state bundle existed without this list; otherwise one entry per configured cell.
     */
    private ArrayList<CustomDisplayWizardController.Step2SettingsData> fieldTypes;

    public static ConfigurableType6 newInstance(int[] fieldTypes, Parameters selectedParameters) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.PARAMETERS, selectedParameters);
        // Position i of the array is the type for cell i.
        args.putIntArray(Arguments.FIELD_TYPES, fieldTypes);
        ConfigurableType6 fragment = new ConfigurableType6();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle savedState = StateFragment.getState(this);

        View view = inflater.inflate(R.layout.v2_fragment_custom_display_type_6, container, false);

        cells[0] = (CustomTrainingCell) view.findViewById(R.id.view1);
        cells[1] = (CustomTrainingCell) view.findViewById(R.id.view2);
        cells[2] = (CustomTrainingCell) view.findViewById(R.id.view3);
        cells[3] = (CustomTrainingCell) view.findViewById(R.id.view4);
        cells[4] = (CustomTrainingCell) view.findViewById(R.id.view5);
        cells[5] = (CustomTrainingCell) view.findViewById(R.id.view6);

        // Any non-null state bundle is used here, even one whose list is missing; in that case
        // fieldTypes becomes null.
        if (savedState != null) {
            fieldTypes = savedState.getParcelableArrayList(Keys.FIELD_TYPES);
        } else {
            // For six types t0 to t5 this builds entries (0, t0) through (5, t5).
            int[] types = getArguments().getIntArray(Arguments.FIELD_TYPES);
            fieldTypes = new ArrayList<>();
            for (int i=0; i < types.length; i++) {
                CustomDisplayWizardController.Step2SettingsData step2SettingsData = CustomDisplayWizardController.Step2SettingsData.from(i, types[i]);
                fieldTypes.add(step2SettingsData);
            }
        }

        // With no list, the cells are left as the layout inflated them.
        if (fieldTypes != null) {
            Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
            for (CustomDisplayWizardController.Step2SettingsData settings: fieldTypes) {
                // Each index must be from 0 to 5, or the lookup throws.
                cells[settings.getIndex()].configure(settings.getFieldType(), parameters);
            }
        }
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        for (int i = 0; i < cells.length; i++) {
            // A final copy of the counter for the listener to capture.
            final int index = i;
            ((View)cells[i]).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    notifyViewClicked(index);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle state = new Bundle();
        // Goes to StateFragment instead of outState; a null list is stored as it is.
        state.putParcelableArrayList(Keys.FIELD_TYPES, fieldTypes);
        StateFragment.saveState(state, this);
    }

    private void updateFields() {
        Bundle data = getData();

        for (int i = 0; i < cells.length; i++) {
            cells[i].display(data);
        }
    }

    @Override
    public void displayData(Bundle data) {
        // Comes first because updateFields takes its data from getData().
        super.displayData(data);
        updateFields();
    }

    @Override
    public void configureField(int index, int fieldType) {
        // Indexes outside 0 to 5 are ignored.
        if (index < 0 || index >= cells.length) {
            return;
        }
        // Without a list, the cell is still reconfigured below, but the change is not recorded for
        // saving.
        if (fieldTypes != null) {
            for (CustomDisplayWizardController.Step2SettingsData settings: fieldTypes) {
                // The first entry with this index takes the new type.
                if (settings.getIndex() == index) {
                    settings.setFieldType(fieldType);
                    break;
                }
            }
        }
        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
        cells[index].configure(fieldType, parameters);
        // Refreshes the example values after the change.
        displayExampleData();
    }

    @Override
    public int getFieldCount() {
        // Equals cells.length.
        return 6;
    }

    /**
     * Key for state saved through StateFragment.
     */
    private static class Keys {
        public static final String FIELD_TYPES = KEY_CREATOR.key("FIELD_TYPES");
    }

    /**
     * Keys for the arguments written in newInstance.
     */
    private static class Arguments {
        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
        public static final String FIELD_TYPES = KEY_CREATOR.argument("FIELD_TYPES");
    }
}
