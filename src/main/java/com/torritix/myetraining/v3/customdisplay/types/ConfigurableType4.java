/*
 * Shows four training cells whose field types can be edited in place. The types come from an int
 * array in the fragment arguments, one per cell position. They are held as a list of
 * Step2SettingsData that is saved through StateFragment, and when the view is rebuilt that saved
 * list replaces the arguments. displayData pushes the current data to all four cells,
 * configureField changes one cell and records the change in the list, and each cell tap reports
 * its index through notifyViewClicked.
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

public class ConfigurableType4 extends ConfigurableCustomDisplayFragment {

    /**
     * Keys are derived from CustomDisplayFragment's class, not this one.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CustomDisplayFragment.class);

    /**
     * Four slots matching view1 to view4; each Step2SettingsData index points here.
     */
    private CustomTrainingCell[] cells = new CustomTrainingCell[4];
    /**
     * The current type of each cell, edited by configureField and written out on save.
     */
    private ArrayList<CustomDisplayWizardController.Step2SettingsData> fieldTypes;

    public static ConfigurableType4 newInstance(int[] fieldTypes, Parameters selectedParameters) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.PARAMETERS, selectedParameters);
        // Index i of the array configures cell i.
        args.putIntArray(Arguments.FIELD_TYPES, fieldTypes);
        ConfigurableType4 fragment = new ConfigurableType4();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle savedState = StateFragment.getState(this);
        View view = inflater.inflate(R.layout.v2_fragment_custom_display_type_4, container, false);

        cells[0] = (CustomTrainingCell) view.findViewById(R.id.view1);
        cells[1] = (CustomTrainingCell) view.findViewById(R.id.view2);
        cells[2] = (CustomTrainingCell) view.findViewById(R.id.view3);
        cells[3] = (CustomTrainingCell) view.findViewById(R.id.view4);

        // Reads the saved list once, with an explicit element type; savedTypes stays null when
        // there is no state bundle or no list in it.
        ArrayList<CustomDisplayWizardController.Step2SettingsData> savedTypes =
                savedState != null ? savedState.<CustomDisplayWizardController.Step2SettingsData>getParcelableArrayList(Keys.FIELD_TYPES) : null;
        // A saved list holds any edits made since creation, so it is preferred over the arguments.
        if (savedTypes != null) {
            fieldTypes = savedTypes;
        } else {
            // For {a, b, c, d} this makes entries (0, a) through (3, d); with fewer values, the
            // remaining cells are left unconfigured.
            int[] types = getArguments().getIntArray(Arguments.FIELD_TYPES);
            fieldTypes = new ArrayList<>();
            for (int i=0; i < types.length; i++) {
                CustomDisplayWizardController.Step2SettingsData step2SettingsData = CustomDisplayWizardController.Step2SettingsData.from(i, types[i]);
                fieldTypes.add(step2SettingsData);
            }
        }

        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
        for (CustomDisplayWizardController.Step2SettingsData settings: fieldTypes) {
            // Every entry index must be from 0 to 3, or the lookup throws.
            cells[settings.getIndex()].configure(settings.getFieldType(), parameters);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        for (int i = 0; i < cells.length; i++) {
            // A final copy of the counter, so the listener reports the right cell.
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
        // The list is kept by StateFragment rather than stored in outState, and onCreateView reads
        // it back from there.
        Bundle state = new Bundle();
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
        // Runs before updateFields, which reads from getData() rather than from the argument.
        super.displayData(data);
        updateFields();
    }

    @Override
    public void configureField(int index, int fieldType) {
        // Indexes outside 0 to 3 are dropped with no change.
        if (index < 0 || index >= cells.length) {
            return;
        }
        // Only the first entry with this index is changed; without a match, the cell updates but
        // the saved type does not.
        for (CustomDisplayWizardController.Step2SettingsData settings: fieldTypes) {
            if (settings.getIndex() == index) {
                settings.setFieldType(fieldType);
                break;
            }
        }
        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
        cells[index].configure(fieldType, parameters);
        // Shows sample data in the new layout of fields.
        displayExampleData();
    }

    @Override
    public int getFieldCount() {
        // Equals cells.length.
        return 4;
    }

    /**
     * Key for state saved through StateFragment.
     */
    private static class Keys {
        public static final String FIELD_TYPES = KEY_CREATOR.key("FIELD_TYPES");
    }

    /**
     * Keys for the arguments set in newInstance.
     */
    private static class Arguments {
        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
        public static final String FIELD_TYPES = KEY_CREATOR.argument("FIELD_TYPES");
    }
}
