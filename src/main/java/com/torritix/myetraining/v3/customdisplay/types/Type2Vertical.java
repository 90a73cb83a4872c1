/*
 * Shows two training cells: onCreateView binds both CustomTrainingCell views and configures each
 * from the field types and Parameters that newInstance stored in the arguments. displayData and
 * reset then forward to every cell, so they need onCreateView to have filled the cells array
 * first. The plus and minus buttons are only styled and made clickable.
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

public class Type2Vertical extends CustomDisplayFragment {

	/**
	 * Keys come from CustomDisplayFragment, not this class, so they are formed exactly as in the
	 * sibling display types.
	 */
	private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CustomDisplayFragment.class);

	private static class Arguments {
		public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
		public static final String FIELD_TYPES = KEY_CREATOR.argument("FIELD_TYPES");
	}

	private CustomTrainingCell[] cells = new CustomTrainingCell[2];
	private View settingsButton;
	private BaseTrainingController container;

	/**
	 * Create a new instance of Type2Vertical
	 */
	public static Type2Vertical newInstance(int[] fieldTypes, Parameters params) {
		// Field types and parameters go into the arguments Bundle, which the framework keeps
		// across fragment recreation; onCreateView reads them back from there.
		Type2Vertical fragment = new Type2Vertical();
		Bundle args = new Bundle();
		args.putParcelable(Arguments.PARAMETERS, params);
		args.putIntArray(Arguments.FIELD_TYPES, fieldTypes);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.v2_fragment_custom_display_type_2_vertical, container, false);

		cells[0] = root.findViewById(R.id.view1);
		cells[1] = root.findViewById(R.id.view2);
		settingsButton = root.findViewById(R.id.parameters_button);

		Parameters params = getArguments().getParcelable(Arguments.PARAMETERS);
		int[] fieldTypes = getArguments().getIntArray(Arguments.FIELD_TYPES);
		for (int counter = 0; counter < cells.length; counter++) {
			// Slots past the end of fieldTypes get type 0: fieldTypes {5} configures view1 with 5
			// and view2 with 0, and entries after the second are ignored.
			int fieldType = 0;
			if (counter >= 0 && counter < fieldTypes.length) {
				fieldType = fieldTypes[counter];
			}
			cells[counter].configure(fieldType, params);
		}

		View plusButton = root.findViewById(R.id.plus_button);
		plusButton.setClickable(true);
		plusButton.setBackgroundResource(R.drawable.v2_dark_grey_button_bg);
		View minusButton = root.findViewById(R.id.minus_button);
		minusButton.setBackgroundResource(R.drawable.v2_dark_grey_button_bg);
		minusButton.setClickable(true);

		return root;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof BaseTrainingController) {
			container = (BaseTrainingController) context;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		settingsButton.requestFocus();
	}

	private void updateFields() {
		Bundle data = getData();
		for (CustomTrainingCell cell : cells) {
			cell.display(data);
		}
	}

	private void resetFields() {
		for (CustomTrainingCell cell : cells) {
			cell.reset();
		}
	}

	@Override
	public void displayData(Bundle data) {
		// The base call runs first; updateFields then gives each cell the Bundle from getData()
		// rather than this argument.
		super.displayData(data);
		updateFields();
	}

	@Override
	public void reset() {
		super.reset();
		resetFields();
	}

}
