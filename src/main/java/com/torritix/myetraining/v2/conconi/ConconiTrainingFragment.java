/*
 * Runs the Conconi test screen: it hosts a ConconiDisplayFragment as a child, shows the elapsed
 * time and message of the current phase, switches the start/stop button between its two looks, and
 * forwards button taps to the host activity as ConconiController events. The activity drives it
 * through onTrainingDataReceived, onTrainingStarted, onTrainingStopped and reset, and each data
 * bundle is passed on to the child display. The started flag and the display's state are saved
 * through StateFragment in onSaveInstanceState and read back in onCreate, before onCreateView adds
 * the display. reset, onTrainingDataReceived and the start/stop callbacks use view fields without
 * null checks, so they need onCreateView to have run.
 */
package com.torritix.myetraining.v2.conconi;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.basetraining.AggregateDataFragment;
import com.torritix.myetraining.v2.basetraining.DataDisplay;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ConconiTrainingFragment extends Fragment implements View.OnClickListener {

	private static class Keys {
		public static final String DISPLAY_STATE =
				creator.key("DISPLAY_STATE");
		public static final String STARTED = creator.key("STARTED");
	}

	private static class Tags {
		static final String DISPLAY = creator.tag("CONTENT");
	}

	private static class Arguments {
		static final String USER_ID =
				creator.argument("USER_ID");
	}

	private static final int EASTER_EGG_THRESHOLD = 10;
	private static final int EASTER_EGG_WARN_THRESHOLD = 7;
	private static final long INTERVAL_EASTER_EGG_TRIGGER = 1000L;

	/**
	 * Declared after the nested Keys, Tags and Arguments classes that use it; this works because
	 * each nested class is initialised on first use, which first initialises this class and so
	 * this field.
	 */
	private static final KeyCreator creator = KeyCreator.forClass(AggregateDataFragment.class);

	/**
	 * The calendar and the formatter share UTC, so a count of seconds prints as a clock time with
	 * no zone offset added.
	 */
	private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	private final DateFormat durationFormat =
			new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

	private TextView titleView;
	private TextView timeView;
	private TextView phaseView;
	private TextView startButton;
	private View backButton;
	private View musicButton;
	private View helpButton;

	private Handler easterEggHandler = new Handler();
	private boolean started;
	private int easterEggCount;

	private DataDisplay display;
	private ConconiController container;

	public static ConconiTrainingFragment newInstance(long userId) {
		Bundle args = new Bundle();
		args.putLong(Arguments.USER_ID, userId);

		ConconiTrainingFragment fragment = new ConconiTrainingFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public void reset() {
		easterEggCount = 0;
		phaseView.setText(R.string.no_value);
		timeView.setText(R.string.no_value_time);
		display.reset();
	}

	public void onTrainingDataReceived(Bundle data) {
		int seconds = data.getInt(Driver.Keys.SECONDS_OF_PHASE);

		// Zeroing the time of day and then setting SECOND leniently rolls the seconds into minutes
		// and hours, e.g. 125 becomes 00:02:05; 90000 passes a full day and prints as 01:00:00.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, seconds);
		Date date = calendar.getTime();
		durationFormat.setTimeZone(calendar.getTimeZone());

		timeView.setText(durationFormat.format(date));

		// Without a ConconiController host the phase text is left unchanged, while the time and
		// the display are still updated.
		if (container != null) {
			int phase = container.getCurrentPhase();
			// maps the controller's phase number to its message
			int resource = R.string.no_value;
			// Phase 4 maps to the phase_3_2 message and phase 5 to phase_4; any value outside 1 to
			// 5 keeps the placeholder.
			switch (phase) {
				case 1:
					resource = R.string.message_conconi_phase_1;
					break;
				case 2:
					resource = R.string.message_conconi_phase_2;
					break;
				case 3:
					resource = R.string.message_conconi_phase_3;
					break;
				case 4:
					resource = R.string.message_conconi_phase_3_2;
					break;
				case 5:
					resource = R.string.message_conconi_phase_4;
					break;
			}
			phaseView.setText(resource);
		}

		// The display stores the values even if its views are not yet created, and shows them when
		// it starts.
		display.displayData(data);
	}

	public void onTrainingStarted() {
		started = true;
		startButton.setBackgroundResource(R.drawable.v2_red_button_bg);
		startButton.setText(R.string.button_end);
	}

	public void onTrainingStopped() {
		started = false;
		startButton.setBackgroundResource(R.drawable.v2_green_button_bg);
		startButton.setText(R.string.button_start);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// When the activity does not implement ConconiController, container stays null and every
		// handler that needs it does nothing.
		if (context instanceof ConconiController) {
			container = (ConconiController) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle stored = StateFragment.getState(this);

		long userId = getArguments().getLong(Arguments.USER_ID);
		Parameters parameters = ParametersHelper
				.getInstance(getActivity())
				.getParameters(userId);
		// Falls back to kilometres when no parameters are stored for this user.
		int defaultDistanceUnit = Constants.DistanceUnits.KILOMETERS;
		int distanceUnit = parameters != null ?
				parameters.getDistanceUnits()
				: defaultDistanceUnit;

		// A new display is built on each onCreate; on recreation the restored state is fed to it
		// before it is attached, and its onStart then pushes the values to its views.
		this.display = ConconiDisplayFragment.newInstance(distanceUnit);
		if (stored != null) {
			started = stored.getBoolean(Keys.STARTED);
			DataDisplay.State state = (DataDisplay.State) stored.getParcelable(Keys.DISPLAY_STATE);
			display.restoreState(state);
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(
				R.layout.v2_fragment_conconi_training, container, false);
		titleView = (TextView) root.findViewById(R.id.training_title_view);
		titleView.setText(getString(R.string.conconi_test));
		timeView = (TextView) root.findViewById(R.id.time_value);
		phaseView = (TextView) root.findViewById(R.id.phase_value);
		startButton = (TextView) root.findViewById(R.id.start_stop_button);
		backButton = root.findViewById(R.id.back_button);
		musicButton = root.findViewById(R.id.music_button);
		helpButton = root.findViewById(R.id.help_button);

		// started may already be true here from the restored state, so the button is switched to
		// its end look without waiting for onTrainingStarted.
		if (started) {
			Resources resources = getResources();
			startButton.setBackgroundResource(R.drawable.v2_red_button_bg);
			startButton.setText(resources.getString(R.string.button_end));
		}

		// commit is asynchronous, so the display's views appear later; displayData calls made
		// before then only store values.
		FragmentManager childManager = getChildFragmentManager();
		FragmentTransaction transaction = childManager.beginTransaction();
		transaction.replace(
				R.id.training_data_frame,
				(Fragment) this.display,
				Tags.DISPLAY);
		transaction.commit();

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		long userId = getArguments().getLong(Arguments.USER_ID);
		Parameters parameters =
				ParametersHelper
						.getInstance(getActivity())
						.getParameters(userId);

		// With a Bluetooth belt, Bluetooth trainer or BTLE trainer configured and GPS off, a
		// message dialog is shown; the tag lookup keeps a second copy from being added when one is
		// already in the child fragment manager.
		if (parameters != null) {
			if (parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH
					|| parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH
					|| parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
				if (!Utils.getInstance(getContext()).isGpsEnabled()) {
					String message = getString(R.string.message_location_may_be_needed);
					DialogFragment dialog =
							HistoryDialogFactory.getInstance().newMessageDialogFragment(message);
					String tag = dialog.getClass().getName();
					if (getChildFragmentManager().findFragmentByTag(tag) == null) {
						dialog.show(getChildFragmentManager(), tag);
					}
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Listeners are attached on each start, after the views exist; setting the same listener
		// again replaces it rather than adding another.
		startButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		musicButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The state goes to StateFragment rather than outState, and onCreate reads it back from
		// there.
		Bundle state = new Bundle();
		state.putBoolean(Keys.STARTED, started);
		state.putParcelable(Keys.DISPLAY_STATE, display.extractState());
		StateFragment.saveState(state, this);
	}

	@Override
	public void onClick(View v) {
		Bundle event;
		switch (v.getId()) {
			// started chooses between the stop and start events; it only changes when the activity
			// calls onTrainingStarted or onTrainingStopped, so a tap alone does not flip the
			// button.
			case R.id.start_stop_button:
				if (container != null) {
					event = started ? ConconiController.Events.make(ConconiController.Events.STOP_BUTTON_PRESSED)
							: ConconiController.Events.make(ConconiController.Events.START_BUTTON_PRESSED);
					container.handleEvent(event);
				}
				break;
			case R.id.back_button:
				if (container != null) {
					event = ConconiController.Events.make(ConconiController.Events.BACK);
					container.handleEvent(event);
				}
				break;
			case R.id.music_button:
				if (container != null) {
					event = ConconiController.Events.make(ConconiController.Events.MUSIC_BUTTON_PRESSED);
					container.handleEvent(event);
				}
				break;
			case R.id.help_button:
				if (container != null) {
					event = ConconiController.Events.make(ConconiController.Events.HELP_REQUESTED);
					container.handleEvent(event);
				}
				break;
		}
	}

}
