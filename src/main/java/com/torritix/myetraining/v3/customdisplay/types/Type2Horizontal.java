/*
 * Shows two training cells side by side whose field types are fixed by the fragment arguments,
 * together with plus, minus and settings buttons. onCreateView sets each cell's type straight from
 * the int array by position and styles the two step buttons. displayData sends the current data
 * bundle to both cells, and reset clears them after the superclass reset. Nothing is saved across
 * recreation; the types are read from the arguments every time the view is built.
 */
package com.torritix.myetraining.v3.customdisplay.types;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;
import com.torritix.myetraining.v3.customdisplay.CustomDisplayFragment;
import com.torritix.myetraining.v3.customdisplay.CustomTrainingCell;

public class Type2Horizontal extends CustomDisplayFragment {

    /**
     * Keys are derived from CustomDisplayFragment's class, not this one.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CustomDisplayFragment.class);

    /**
     * Two slots, view1 and view2, configured directly from the argument array.
     */
    private CustomTrainingCell[] cells = new CustomTrainingCell[2];
    /**
     * Set in onAttach only when the host implements BaseTrainingController, and null otherwise;
     * inside onCreateView the ViewGroup parameter of the same name hides it.
     */
    private BaseTrainingController container;
    /**
     * Found in onCreateView and focused in onResume, which therefore needs the view to exist.
     */
    private View settingsButton;

    public static Type2Horizontal newInstance(int[] fieldTypes, Parameters selectedParameters) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.PARAMETERS, selectedParameters);
        args.putIntArray(Arguments.FIELD_TYPES, fieldTypes);
        Type2Horizontal fragment = new Type2Horizontal();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_custom_display_type_2_horizontal, container, false);

        cells[0] = (CustomTrainingCell) view.findViewById(R.id.view1);
        cells[1] = (CustomTrainingCell) view.findViewById(R.id.view2);
        settingsButton = view.findViewById(R.id.parameters_button);

        Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
        // The array needs at least two values: types[0] configures the first cell and types[1] the
        // second.
        int[] types = getArguments().getIntArray(Arguments.FIELD_TYPES);
        for (int i = 0; i< cells.length; i++) {
            cells[i].configure(types[i], parameters);
        }

        View plusButton = view.findViewById(R.id.plus_button);
        // Both step buttons are made clickable and given the dark grey button background.
        plusButton.setClickable(true);
        plusButton.setBackgroundResource(R.drawable.v2_dark_grey_button_bg);

        View minusButton = view.findViewById(R.id.minus_button);
        minusButton.setBackgroundResource(R.drawable.v2_dark_grey_button_bg);
        minusButton.setClickable(true);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves container unset.
        if (context instanceof BaseTrainingController) {
            this.container = (BaseTrainingController)context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Moves focus to the settings button each time the fragment resumes.
        settingsButton.requestFocus();
    }

    private void updateFields() {
        Bundle data = getData();

        for (int i = 0; i< cells.length; i++) {
            cells[i].display(data);
        }
    }
    
    private void resetFields() {
        for (int i = 0; i< cells.length; i++) {
            cells[i].reset();
        }
    }
    
    @Override
    public void displayData(Bundle data) {
        // updateFields reads getData(), so it runs after this call.
        super.displayData(data);
        updateFields();
    }

    @Override
    public void reset() {
        // The superclass resets first, then each cell is cleared.
        super.reset();
        resetFields();
    }

    private static class Arguments {
        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
        public static final String FIELD_TYPES = KEY_CREATOR.argument("FIELD_TYPES");
    }
}
