/*
 * Shows three training cells stacked in a vertical layout, each with a field type that can be
 * changed while the display is shown. The starting types arrive as an int array in the fragment
 * arguments, indexed by cell. They are wrapped in Step2SettingsData entries that are kept through
 * StateFragment, so a recreated view uses the edited types rather than the originals. displayData
 * sends the current data bundle to all cells, configureField changes one cell and its saved entry,
 * and taps report the cell index through notifyViewClicked.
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

public class ConfigurableType3Vertical extends ConfigurableCustomDisplayFragment {

    /**
     * Keys come from CustomDisplayFragment's class, not from this class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CustomDisplayFragment.class);

    /**
     * Filled from view1 to view3 in onCreateView; entry indexes in fieldTypes address these slots.
     */
    private CustomTrainingCell[] cells = new CustomTrainingCell[3];
    /**
     * Shared by onCreateView, configureField and onSaveInstanceState; it holds the current type of
     * each cell.
     */
    private ArrayList<CustomDisplayWizardController.Step2SettingsData> fieldTypes;

    public static ConfigurableType3Vertical newInstance(int[] fieldTypes, Parameters selectedParameters) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.PARAMETERS, selectedParameters);
        // The array position is the cell index.
        args.putIntArray(Arguments.FIELD_TYPES, fieldTypes);
        ConfigurableType3Vertical fragment = new ConfigurableType3Vertical();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle savedState = StateFragment.getState(this);

        View view = inflater.inflate(R.layout.v2_fragment_custom_display_type_3_vertical, container, false);
        cells[0] = (CustomTrainingCell) view.findViewById(R.id.view1);
        cells[1] = (CustomTrainingCell) view.findViewById(R.id.view2);
        cells[2] = (CustomTrainingCell) view.findViewById(R.id.view3);

        // A saved list takes priority, since it reflects any configureField calls; the check
        // requires the list, not just a non-null state bundle.
        if (savedState != null && savedState.getParcelableArrayList(Keys.FIELD_TYPES) != null) {
            fieldTypes = savedState.getParcelableArrayList(Keys.FIELD_TYPES);
        } else {
            // Example: {x, y, z} gives entries (0, x), (1, y) and (2, z); an array shorter than
            // three leaves the last cells unconfigured.
            int[] types = getArguments().getIntArray(Arguments.FIELD_TYPES);
            fieldTypes = new ArrayList<>();
            for (int i=0; i < types.length; i++) {
                CustomDisplayWizardController.Step2SettingsData step2SettingsData = CustomDisplayWizardController.Step2SettingsData.from(i, types[i]);
                fieldTypes.add(step2SettingsData);
            }
        }

        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
        for (CustomDisplayWizardController.Step2SettingsData settings: fieldTypes) {
            // An entry index of 3 or more would throw here, because there are only three slots.
            cells[settings.getIndex()].configure(settings.getFieldType(), parameters);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        for (int i = 0; i < cells.length; i++) {
            // A final copy of i, captured by the click listener.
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
        // Saved through StateFragment rather than outState, which is where onCreateView looks for
        // it.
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
        // The superclass call comes first because updateFields takes its bundle from getData().
        super.displayData(data);
        updateFields();
    }

    @Override
    public void configureField(int index, int fieldType) {
        // Any index outside 0 to 2 is ignored without effect.
        if (index < 0 || index >= cells.length) {
            return;
        }
        // Stops at the first matching entry; with no match, only the cell itself changes and the
        // saved list stays as it was.
        for (CustomDisplayWizardController.Step2SettingsData settings: fieldTypes) {
            if (settings.getIndex() == index) {
                settings.setFieldType(fieldType);
                break;
            }
        }
        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
        cells[index].configure(fieldType, parameters);
        // Redraws the example values with the new type.
        displayExampleData();
    }

    @Override
    public int getFieldCount() {
        // Same as cells.length.
        return 3;
    }

    /**
     * Key for the saved state.
     */
    private static class Keys {
        public static final String FIELD_TYPES = KEY_CREATOR.key("FIELD_TYPES");
    }

    /**
     * Keys for the fragment arguments.
     */
    private static class Arguments {
        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
        public static final String FIELD_TYPES = KEY_CREATOR.argument("FIELD_TYPES");
    }
}
