/*
 * Shows three training cells in one layout and lets each cell's field type be changed while it is
 * on screen. The starting field types come from the fragment arguments as an int array, where each
 * position is a cell index. They become a list of Step2SettingsData that is saved through
 * StateFragment and read back first when the view is rebuilt, so changes made by configureField
 * survive recreation. Live values arrive through displayData and go to every cell, and a tap on a
 * cell reports its index through notifyViewClicked.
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

public class ConfigurableType3Mixed extends ConfigurableCustomDisplayFragment {

    /**
     * Keys are built from CustomDisplayFragment's class rather than from this class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CustomDisplayFragment.class);

    /**
     * Slots follow view1 to view3 in the layout; the index held by each Step2SettingsData points
     * into this array.
     */
    private CustomTrainingCell[] cells = new CustomTrainingCell[3];
    /**
     * One entry per configured cell; configureField edits this same list and onSaveInstanceState
     * writes it out.
     */
    private ArrayList<CustomDisplayWizardController.Step2SettingsData> fieldTypes;

    public static ConfigurableType3Mixed newInstance(int[] fieldTypes, Parameters selectedParameters) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.PARAMETERS, selectedParameters);
        // Position i of the array is the field type for cell i.
        args.putIntArray(Arguments.FIELD_TYPES, fieldTypes);
        ConfigurableType3Mixed fragment = new ConfigurableType3Mixed();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle savedState = StateFragment.getState(this);

        View view = inflater.inflate(R.layout.v2_fragment_custom_display_type_3_mixed, container, false);

        cells[0] = (CustomTrainingCell) view.findViewById(R.id.view1);
        cells[1] = (CustomTrainingCell) view.findViewById(R.id.view2);
        cells[2] = (CustomTrainingCell) view.findViewById(R.id.view3);

        // A saved list wins over the arguments because it holds any changes made since creation;
        // it is used only when the list itself is present, not merely the state bundle.
        if (savedState != null && savedState.getParcelableArrayList(Keys.FIELD_TYPES) != null) {
            fieldTypes = savedState.getParcelableArrayList(Keys.FIELD_TYPES);
        } else {
            // For types {a, b, c} this builds from(0, a), from(1, b) and from(2, c); a shorter
            // array leaves the remaining cells unconfigured.
            int[] types = getArguments().getIntArray(Arguments.FIELD_TYPES);
            fieldTypes = new ArrayList<>();
            for (int i=0; i < types.length; i++) {
                CustomDisplayWizardController.Step2SettingsData step2SettingsData = CustomDisplayWizardController.Step2SettingsData.from(i, types[i]);
                fieldTypes.add(step2SettingsData);
            }
        }

        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
        for (CustomDisplayWizardController.Step2SettingsData settings: fieldTypes) {
            // Each entry's index must be below cells.length, or the array lookup throws.
            cells[settings.getIndex()].configure(settings.getFieldType(), parameters);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        for (int i = 0; i < cells.length; i++) {
            // The loop counter is copied to a final local so the anonymous listener can capture
            // it.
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
        // The list goes into a separate bundle held by StateFragment, not into outState;
        // onCreateView reads it back from there.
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
        // updateFields reads getData() instead of the data parameter, so it runs after the
        // superclass call.
        super.displayData(data);
        updateFields();
    }

    @Override
    public void configureField(int index, int fieldType) {
        // Out-of-range indexes are ignored: with three cells, index 3 returns at once and nothing
        // changes.
        if (index < 0 || index >= cells.length) {
            return;
        }
        // Only the first entry with a matching index is updated; if none matches, the cell below
        // still changes but the saved list keeps its old type.
        for (CustomDisplayWizardController.Step2SettingsData settings: fieldTypes) {
            if (settings.getIndex() == index) {
                settings.setFieldType(fieldType);
                break;
            }
        }
        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
        cells[index].configure(fieldType, parameters);
        // Refreshes the sample values after the cell takes its new type.
        displayExampleData();
    }

    @Override
    public int getFieldCount() {
        // Matches cells.length.
        return 3;
    }

    /**
     * Key for the bundle saved through StateFragment.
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
