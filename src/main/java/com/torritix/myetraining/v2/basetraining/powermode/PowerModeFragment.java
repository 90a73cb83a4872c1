/*
 * Runs the power-mode training screen: a ViewPager shows data-display fragments in the order given
 * by pageOrder, and button taps are sent as event bundles to the host activity when it implements
 * BaseTrainingController. The host calls back through the BaseTrainingMode methods: training data
 * reaches the created displays only while started and not paused, and the start, stop, pause and
 * resume callbacks switch button text and visibility. Displays are cached in a map keyed by page
 * index, filled lazily by the adapter and cleared when the page configuration changes. The started
 * and paused flags and each display's extracted state are saved through StateFragment and read
 * back in onActivityCreated, which needs the pager from onCreateView because it attaches the
 * adapter there.
 */
package com.torritix.myetraining.v2.basetraining.powermode;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.TrainingTemplate;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.basetraining.AggregateDataFragment;
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;
import com.torritix.myetraining.v2.basetraining.BaseTrainingDataDisplay;
import com.torritix.myetraining.v2.basetraining.BaseTrainingMode;
import com.torritix.myetraining.v2.basetraining.DataDisplay;
import com.torritix.myetraining.v2.basetraining.InstantDataFragment;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v3.customdisplay.CustomDisplayFragment;
import com.torritix.myetraining.v3.tips.TipManager;

import java.util.HashMap;
import java.util.Map;

public class PowerModeFragment
		extends Fragment
		implements BaseTrainingMode, View.OnClickListener {

	public static final int POWER_INCREMENT_STEP = 10;
	public static final int POWER_MAXIMUM_VALUE = 1700;

	/**
	 * Builds the argument and state key strings held by the Arguments and Keys classes below.
	 */
	private static final KeyCreator KEY_CREATOR =
			KeyCreator.forClass(AggregateDataFragment.class);

	/**
	 * Keyed by page index, the value stored in pageOrder, not by pager position; filled by getItem
	 * and instantiateItem and emptied when the page configuration changes.
	 */
	private final Map<Integer, BaseTrainingDataDisplay> displays = new HashMap<>();

	private View backButton;
	private View musicButton;
	private View helpButton;
	private TextView startButton;
	private TextView toggleButton;
	private ViewPager pager;
	private PagerAdapter adapter;

	private Parameters parameters;
	private boolean started;
	private boolean paused;
	/**
	 * Display states read from the saved bundle and indexed by page index; each slot is set to
	 * null once it has been applied to its page.
	 */
	private Parcelable[] states;
	/**
	 * Stays null when the host does not implement BaseTrainingController, and then taps send no
	 * events and no pages are configured.
	 */
	private BaseTrainingController container;

	/**
	 * Maps pager position to page index; while it is empty the adapter reports zero pages.
	 */
	private int[] pageOrder = new int[0];

	// region Methods for hosting activities

	public static PowerModeFragment newInstance(long userId) {
		// The user id is read back in onCreate to load the parameters.
		Bundle bundle = new Bundle();
		bundle.putLong(Arguments.USER_ID, userId);
		PowerModeFragment fragment = new PowerModeFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onTrainingDataReceived(Bundle data) {
		// Data that arrives before start or during a pause is dropped, not queued.
		if (started && !paused) {
			for (DataDisplay display : displays.values()) {
				if (display != null) {
					display.displayData(data);
				}
			}
		}
	}

	@Override
	public void onTrainingStarted() {
		started = true;
		startButton.setBackgroundResource(R.drawable.v2_red_button_bg);
		startButton.setText(R.string.button_end);
		toggleButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onTrainingStopped() {
		started = false;
		startButton.setBackgroundResource(R.drawable.v2_green_button_bg);
		startButton.setText(R.string.button_start);
		toggleButton.setVisibility(View.GONE);
	}

	@Override
	public void onTrainingPaused() {
		paused = true;
		toggleButton.setText(R.string.button_resume);
	}

	@Override
	public void onTrainingResumed() {
		paused = false;
		toggleButton.setText(R.string.button_pause);
	}

	@Override
	public void reset() {
		// Resets every display created so far; pages that were never built are not touched.
		for (DataDisplay display : displays.values()) {
			if (display != null) {
				display.reset();
			}
		}
	}

	@Override
	public void onCustomDisplayConfigurationChanged() {
		if (container != null) {
			// Clearing the cache and then notifying the adapter rebuilds every page, because
			// getItemPosition answers POSITION_NONE and getItem finds no cached display.
			displays.clear();
			pageOrder = container.getPageOrder();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void refreshTrainerAdjustmentBar() {
		if (pager != null) {
			int position = pager.getCurrentItem();
			// Converts position to page index, so with pageOrder {2, 0, 1} position 0 tells
			// display 2 that it appears at position 0.
			int pageIndex = pageOrder[position];
			DataDisplay display = displays.get(pageIndex);
			if (display instanceof BaseTrainingDataDisplay) {
				((BaseTrainingDataDisplay) display).willAppearAtPosition(position);
			}
		}
	}

	@Override
	public int getTrainerSettingsButtonTabletRightMargin() {
		if (displays.isEmpty()) {
			return 0;
		}
		// Reads the margin from whichever display the HashMap yields first, cast to
		// BaseTrainingDataDisplay.
		DataDisplay display = displays.values().iterator().next();
		return ((BaseTrainingDataDisplay) display).getTrainerSettingsButtonTabletRightMargin();
	}

	// endregion

	// region Overrides for Fragment

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof BaseTrainingController) {
			container = ((BaseTrainingController) context);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		long userId = arguments.getLong(Arguments.USER_ID);
		// These parameters are loaded by user id and are replaced by the controller's in
		// onActivityCreated when a controller is attached.
		parameters = ParametersHelper.getInstance(getActivity()).getParameters(userId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Holds the bundle that onSaveInstanceState stored through StateFragment, or null on a
		// first start.
		Bundle state = StateFragment.getState(this);
		if (container != null) {
			parameters = container.getParameters();
			pageOrder = container.getPageOrder();
			// The adapter is created only here, so it stays null without a controller; the pager
			// must already exist from onCreateView.
			adapter = new PagerAdapter(getChildFragmentManager());
			pager.setAdapter(adapter);
			if (state != null) {
				started = state.getBoolean(Keys.STARTED);
				paused = state.getBoolean(Keys.PAUSED);
				// The states are kept until instantiateItem applies each one to its page.
				states = state.getParcelableArray(Keys.DISPLAY_STATES);
			}
		}
		TipManager.getInstance().showTipWithIndex(1, getActivity());

		if (parameters != null) {
			// Shows the location message when the belt or trainer sensor uses Bluetooth, or the
			// trainer sensor is BTLE_TRAINER, and GPS is off.
			if ((parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH
					|| parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH
					|| parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER)
					&& !Utils.getInstance(getContext()).isGpsEnabled()) {
				String message = getString(R.string.message_location_may_be_needed);
				DialogFragment dialogFragment = HistoryDialogFactory.getInstance().newMessageDialogFragment(message);
				dialogFragment.show(getChildFragmentManager(), dialogFragment.getClass().getName());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Uses the shared base-training layout, and only the title names the mode.
		View view = inflater.inflate(R.layout.v2_fragment_base_training, container, false);
		((TextView) view.findViewById(R.id.training_title_view)).setText(getString(R.string.power_mode));
		pager = view.findViewById(R.id.training_pager);
		startButton = view.findViewById(R.id.start_stop_button);
		toggleButton = view.findViewById(R.id.toggle_button);
		backButton = view.findViewById(R.id.back_button);
		musicButton = view.findViewById(R.id.music_button);
		helpButton = view.findViewById(R.id.help_button);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Click listeners are set on each start, while the page listener is paired with its
		// removal in onStop.
		startButton.setOnClickListener(this);
		toggleButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		musicButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		pager.addOnPageChangeListener(pageChangeListener);
		if (started) { // This is set in onActivityCreated().
			Resources resources = getResources();
			// Repeats the look set by onTrainingStarted and onTrainingPaused so that restored
			// flags show on the buttons.
			startButton.setBackgroundColor(resources.getColor(R.color.met_red));
			startButton.setText(resources.getString(R.string.button_end));
			toggleButton.setVisibility(View.VISIBLE);
		}
		if (paused) {
			toggleButton.setText(R.string.button_resume);
		}
	}

	@Override
	public void onStop() {
		pager.removeOnPageChangeListener(pageChangeListener);
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		Bundle bundle = new Bundle();
		bundle.putBoolean(Keys.STARTED, started);
		bundle.putBoolean(Keys.PAUSED, paused);
		// One slot per page index up to the highest created; slots without a display stay null.
		int size = 0;
		for (int key : displays.keySet()) {
			// With displays at keys 0 and 2, size is 3, and slot 1 stays null.
			size = Math.max(size, key + 1);
		}
		Parcelable[] states = new Parcelable[size];
		for (int index = 0; index < size; index++) {
			DataDisplay display = displays.get(index);
			if (display != null) {
				states[index] = display.extractState();
			}
		}
		bundle.putParcelableArray(Keys.DISPLAY_STATES, states);
		// The bundle goes to StateFragment, not into the state bundle passed in, and
		// onActivityCreated reads it back from there.
		StateFragment.saveState(bundle, this);
	}

	// endregion

	// region Overrides for Android SDK in-built interfaces

	@Override
	public void onClick(View view) {
		// Each tap becomes an event bundle for the controller; without a controller taps do
		// nothing.
		switch (view.getId()) {
			case R.id.back_button:
				if (container != null) {
					Bundle data = BaseTrainingController.Events.make(BaseTrainingController.Events.BACK);
					container.handleEvent(data);
				}
				break;
			case R.id.music_button:
				if (container != null) {
					Bundle data = BaseTrainingController.Events.make(BaseTrainingController.Events.MUSIC_BUTTON_PRESSED);
					container.handleEvent(data);
				}
				break;
			case R.id.help_button:
				if (container != null) {
					Bundle data = BaseTrainingController.Events.make(BaseTrainingController.Events.HELP_REQUESTED);
					container.handleEvent(data);
				}
				break;
			case R.id.start_stop_button: {
				if (container != null) {
					// The flag picks the event, but it changes only when the controller calls
					// onTrainingStarted or onTrainingStopped.
					Bundle data = started ?
							BaseTrainingController.Events.make(BaseTrainingController.Events.STOP_BUTTON_PRESSED) :
							BaseTrainingController.Events.make(BaseTrainingController.Events.START_BUTTON_PRESSED);
					container.handleEvent(data);
				}
				break;
			}
			case R.id.toggle_button: {
				if (container != null) {
					// As with start and stop, paused changes only through onTrainingPaused and
					// onTrainingResumed from the controller.
					if (paused) {
						Bundle data = BaseTrainingController.Events.make(BaseTrainingController.Events.TRAINING_RESUMED);
						container.handleEvent(data);
					} else {
						Bundle data = BaseTrainingController.Events.make(BaseTrainingController.Events.TRAINING_PAUSED);
						container.handleEvent(data);
					}
				}
				break;
			}
		}
	}

	// endregion

	// region Constant classes, just to organize constants a bit better

	private static class Arguments {
		static final String USER_ID = KEY_CREATOR.argument("USER_ID");
	}

	private static class Keys {
		static final String DISPLAY_STATES = KEY_CREATOR.key("DISPLAY_STATES");
		static final String STARTED = KEY_CREATOR.key("STARTED");
		static final String PAUSED = KEY_CREATOR.key("PAUSED");
	}

	// endregion

	// region Local objects

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Tells the newly selected display its position, looked up through pageOrder just as
			// in refreshTrainerAdjustmentBar.
			int pageIndex = pageOrder[position];
			DataDisplay display = displays.get(pageIndex);
			if (display instanceof BaseTrainingDataDisplay) {
				((BaseTrainingDataDisplay) display).willAppearAtPosition(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int scrollState) {
		}
	};

	private class PagerAdapter extends FragmentStatePagerAdapter {

		public PagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			// A cached display is returned as it is; otherwise one is built for the page index.
			int pageIndex = pageOrder[position];
			if (displays.get(pageIndex) == null) {
				Trainer trainer = null;
				if (container != null) {
					trainer = container.getTrainer();
				}

				// Index 0 is the custom display, 1 aggregate data and 2 instant data; any other
				// index stores nothing and returns null.
				switch (pageIndex) {
					case 0: {
						TrainingTemplate template = new TrainingTemplate();
						if(container != null)
							template = container.getTrainingTemplate();
						// This local variable hides the field and takes the controller's
						// parameters, while pages 1 and 2 use the field.
						Parameters parameters = container.getParameters();
						int templateIndex = template.getTemplateIndex();
						int[] fieldTypes = template.getFieldTypes();
						displays.put(pageIndex, CustomDisplayFragment.Factory.INSTANCE.newInstance(templateIndex, fieldTypes, parameters));
						break;
					}
					case 1: {
						AggregateDataFragment fragment = AggregateDataFragment.newInstance(parameters, trainer, 0, -1);
						// With no trainer the type counts as 0, so the theoretical power stays
						// hidden.
						int trainerType = (trainer != null) ? trainer.getType() : 0;
						// Only trainer type 1 shows the theoretical power
						if (trainerType == 1) {
							fragment.setTheoreticalPowerVisible(true);
						}
						fragment.setCanHaveRedPower(true);
						displays.put(pageIndex, fragment);
						break;
					}
					case 2: {
						InstantDataFragment fragment = InstantDataFragment.newInstance(parameters, trainer, 0, -1);
						fragment.setCanHaveRedPower(true);
						displays.put(pageIndex, fragment);
						break;
					}
					default:
						break;
				}
			}
			return (Fragment) displays.get(pageIndex);
		}

		@Override
		public int getCount() {
			return pageOrder.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass may hand back a fragment it restored itself instead of one from
			// getItem, so the result is registered again and must be a BaseTrainingDataDisplay.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			int pageIndex = pageOrder[position];
			displays.put(pageIndex, (BaseTrainingDataDisplay) fragment);
			// Each saved state is applied once, to the page with the same index, and then cleared.
			if (states != null && pageIndex >= 0 && pageIndex < states.length && states[pageIndex] != null) {
				displays.get(pageIndex).restoreState((DataDisplay.State) states[pageIndex]);
				states[pageIndex] = null;
			}
			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// Always reporting POSITION_NONE makes notifyDataSetChanged destroy and re-create
			// every page.
			return POSITION_NONE;
		}

	}

	// endregion

}
