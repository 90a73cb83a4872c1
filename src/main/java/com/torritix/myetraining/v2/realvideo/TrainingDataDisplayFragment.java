/*
 * Shows live training metrics (duration, heart rate, distance, speed, cadence, power, slope and
 * power sent) and keeps them when the fragment is recreated. Driver data arrives through
 * displayData, which copies the values into fields, and updateFields then formats those fields
 * into whichever views are bound. extractState packs the same fields into a State tagged 5,
 * restoreState reads them back only for that tag, and onSaveInstanceState stores that State
 * through StateFragment. onCreateView prefers that saved copy over the State passed as an
 * argument. Taps on power and slope go to a delegate, and the expand button switches between a
 * combined duration/heart-rate row and separate containers.
 */
package com.torritix.myetraining.v2.realvideo;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.basetraining.DataDisplay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TrainingDataDisplayFragment extends Fragment implements DataDisplay, View.OnClickListener {

	/**
	 * Host callbacks for taps on the power container and the slope value, plus a query that
	 * onStart uses to decide whether the power-sent text starts visible.
	 */
	public interface TraininDataDiplayDelegate {

		public void onPowerClick();

		public void onSlopeClick();

		public boolean isPowerSentVisible();
	}

	private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(TrainingDataDisplayFragment.class);

	/**
	 * Bundle keys written by extractState and read by restoreState; DISPLAY_STATE holds the whole
	 * State inside the instance-state Bundle.
	 */
	private static class Keys {

		public static final String SECONDS = KEY_CREATOR.key("SECONDS");
		public static final String HR = KEY_CREATOR.key("HR");
		public static final String DISTANCE = KEY_CREATOR.key("DISTANCE");
		public static final String SPEED = KEY_CREATOR.key("SPEED");
		public static final String CADENCE = KEY_CREATOR.key("CADENCE");
		public static final String IS_CADENCE_CALCULATED = KEY_CREATOR.key("IS_CADENCE_CALCULATED");
		public static final String POWER = KEY_CREATOR.key("POWER");
		public static final String SLOPE = KEY_CREATOR.key("SLOPE");
		public static final String POWER_SENT = KEY_CREATOR.key("POWER_SENT");
		public static final String DISPLAY_STATE = KEY_CREATOR.key("DISPLAY_STATE");
	}

	/**
	 * Argument keys set by newInstance: the parameters that choose display units, and an optional
	 * initial State.
	 */
	private static class Arguments {

		static final String PARAMETRERS = KEY_CREATOR.argument("PARAMETERS");
		static final String STATE = KEY_CREATOR.argument("STATE");
	}

	/**
	 * Both the calendar and the formatter use UTC, so an elapsed-seconds count turns into clock
	 * text without any offset or daylight-saving shift.
	 */
	private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	private final DateFormat hourMinSecFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

	private View durationBpmLayout, durationContainer, hrContainer;

	private TextView distanceLabel, speedLabel;
	private TextView durationView, hrView, distanceView, cadenceView, powerView, slopeView, speedView;
	private TextView durationTopView, hrTopView;
	private int seconds, hr, cadence, power, powerSent;
	private boolean isCadenceCalculated;
	private double distance, speed, slope;
	private ImageView expandButton;
	/**
	 * True while the combined duration/heart-rate row is shown; it starts false and is not part of
	 * the saved State.
	 */
	private boolean isExpanded;
	private TextView powerSentView;
	private byte[] powerSentPacket;

	private TraininDataDiplayDelegate delegate;

	public TrainingDataDisplayFragment() {
	}

	public static TrainingDataDisplayFragment newInstance(Parameters parameter, State state) {
		Bundle args = new Bundle();
		args.putParcelable(Arguments.PARAMETRERS, parameter);
		args.putParcelable(Arguments.STATE, state);
		TrainingDataDisplayFragment fragment = new TrainingDataDisplayFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public void setDelegate(TraininDataDiplayDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Does nothing until onCreateView has bound the view.
	 */
	public void showPowerSent() {
		if (powerSentView != null) {
			powerSentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// State saved on an earlier recreation holds the latest values, so it wins over the
		// initial State argument.
		Bundle savedState = StateFragment.getState(this);
		View view = inflater.inflate(R.layout.v2_fragment_training_data, container, false);
		distanceLabel = (TextView) view.findViewById(R.id.distance_label);
		speedLabel = (TextView) view.findViewById(R.id.speed_label);

		durationView = (TextView) view.findViewById(R.id.duration_value);
		hrView = (TextView) view.findViewById(R.id.hr_value);
		distanceView = (TextView) view.findViewById(R.id.distance_value);
		cadenceView = (TextView) view.findViewById(R.id.cadence_value);
		powerView = (TextView) view.findViewById(R.id.power_value);
		slopeView = (TextView) view.findViewById(R.id.slope_value);

		speedView = (TextView) view.findViewById(R.id.speed_value);

		durationTopView = (TextView) view.findViewById(R.id.duration_top_value);
		hrTopView = (TextView) view.findViewById(R.id.hr_top_value);

		durationBpmLayout = view.findViewById(R.id.duration_bpm_layout);
		durationContainer = view.findViewById(R.id.duration_container);
		hrContainer = view.findViewById(R.id.hr_container);

		expandButton = (ImageView) view.findViewById(R.id.expand_button);

		powerSentView = (TextView) view.findViewById(R.id.current_power_text_view);

		if (savedState != null) {
			State state = (State) savedState.getParcelable(Keys.DISPLAY_STATE);
			restoreState(state);
		} else {

			// On first creation, fall back to the State given to newInstance; restoreState also
			// ignores a State of another type.
			State state = getArguments().getParcelable(Arguments.STATE);
			if (state != null) {
				restoreState(state);
			}
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Listeners are attached here, after onCreateView has bound the views, and are attached
		// again on every start.
		expandButton.setOnClickListener(this);

		View view = getView();
		if (view != null) {
			view.findViewById(R.id.power_container).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (delegate != null) {
						delegate.onPowerClick();
					}
				}
			});
		}

		// The power-sent text is shown only if a delegate was set before onStart and it answers
		// true; otherwise it keeps the layout's visibility.
		if (delegate != null) {
			if (delegate.isPowerSentVisible()) {
				powerSentView.setVisibility(View.VISIBLE);
			}
		}

		slopeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.onSlopeClick();
				}
			}
		});
	}

	private void onExpandButtonPressed() {
		// Each press swaps which duration/heart-rate layout is visible and rotates the arrow a
		// half turn, 0 to 180 degrees or back.
		if (isExpanded) {
			durationBpmLayout.setVisibility(View.GONE);
			durationContainer.setVisibility(View.VISIBLE);
			hrContainer.setVisibility(View.VISIBLE);
			ObjectAnimator.ofFloat(expandButton, "rotation", 180, 0).start();
			isExpanded = false;
		} else {
			durationBpmLayout.setVisibility(View.VISIBLE);
			durationContainer.setVisibility(View.GONE);
			hrContainer.setVisibility(View.GONE);
			ObjectAnimator.ofFloat(expandButton, "rotation", 0, 180).start();
			isExpanded = true;
		}
	}

	@Override
	public void onClick(View view) {
		// Only the expand button uses this fragment as its listener; any other id is ignored.
		switch (view.getId()) {
		case R.id.expand_button:
			onExpandButtonPressed();
			break;

		default:
			break;
		}
	}

	@Override
	public void reset() {
		resetFields();
	}

	/**
	 * Only the views change to placeholders; the stored values stay, so a later extractState still
	 * returns the last data received.
	 */
	private void resetFields() {
		if (durationView != null) {
			durationView.setText(R.string.no_value_time);
		}
		if (durationTopView != null) {
			durationTopView.setText(R.string.no_value_time);
		}
		if (hrView != null) {
			hrView.setText(R.string.no_value);
		}
		if (hrTopView != null) {
			hrTopView.setText(R.string.no_value);
		}
		if (distanceView != null) {
			distanceView.setText(R.string.no_value);
		}
		if (speedView != null) {
			speedView.setText(R.string.no_value);
		}
		if (cadenceView != null) {
			cadenceView.setText(R.string.no_value);
		}
		if (powerView != null) {
			powerView.setText(R.string.no_value);
		}
		if (slopeView != null) {
			slopeView.setText(R.string.no_value);
		}
		if (powerSentView != null) {
			powerSentView.setText("");
		}
	}

	@Override
	public void displayData(Bundle data) {
		// A key missing from the Bundle reads as 0 or false, the Bundle defaults.
		seconds = data.getInt(Driver.Keys.SECONDS);
		hr = data.getInt(Driver.Keys.HEART_RATE);
		distance = data.getDouble(Driver.Keys.DISTANCE);
		speed = data.getDouble(Driver.Keys.SPEED);
		cadence = data.getInt(Driver.Keys.CADENCE);
		isCadenceCalculated = data.getBoolean(Driver.Keys.IS_CADENCE_CALCULATED);
		power = data.getInt(Driver.Keys.POWER);
		// -1 marks a missing slope value
		slope = data.getDouble(Driver.Keys.SLOPE, -1);
		powerSent = data.getInt(Driver.Keys.POWER_SENT);
		powerSentPacket = data.getByteArray(Driver.Keys.POWER_SENT_PACKET);
		updateFields();
	}

	private void updateFields() {

		// A lenient Calendar carries seconds over 59 into minutes and hours: 3725 becomes
		// 01:02:05. HH shows the hour of the day, so 90000 seconds wraps to 01:00:00.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, seconds);
		calendar.set(Calendar.MILLISECOND, 0);
		hourMinSecFormat.setTimeZone(calendar.getTimeZone());

		if (durationView != null) {
			durationView.setText(hourMinSecFormat.format(calendar.getTime()));
		}
		if (durationTopView != null) {
			durationTopView.setText(hourMinSecFormat.format(calendar.getTime()));
		}
		if (hrView != null) {
			hrView.setText(hr + "");
		}
		if (hrTopView != null) {
			hrTopView.setText(hr + "");
		}
		// Missing parameters, or any units other than kilometers, fall through to the miles
		// branch.
		Parameters parameters = getArguments().getParcelable(Arguments.PARAMETRERS);

		if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.KILOMETERS) {
			if (distanceView != null) {
				// Distance is divided by 1000 here and by 1609.344 below, so it is taken as
				// meters: 12345 becomes "12.3". String.format uses the default locale, so the
				// decimal separator can be a comma.
				distanceView.setText(String.format("%.1f", (distance / 1000.0)));
			}

			if (speedView != null) {
				speedView.setText(String.format("%.1f", speed));
			}

		} else {
			if (distanceView != null) {
				// For example, 16093.44 m shows "10.0" and a speed of 32.18688 shows "20.0" after
				// dividing by 1.609344.
				distanceView.setText(String.format("%.1f", (distance / 1609.344)));
			}

			if (speedView != null) {
				speedView.setText(String.format("%.1f", (speed / 1.609344)));
			}
		}

		if (cadenceView != null) {
			// Cadence is shown only when it was measured (not calculated) and is nonzero;
			// otherwise the placeholder is shown.
			if (isCadenceCalculated || cadence == 0) {
				cadenceView.setText(R.string.no_value);
			} else {
				cadenceView.setText(cadence + "");
			}
		}
		if (powerView != null) {
			powerView.setText(power + "");
		}
		if (slopeView != null) {
			// The comparison is exact against the -1 marker, so a reported slope of exactly -1.0
			// also shows the placeholder.
			if (slope != -1) {
				slopeView.setText(String.format("%.1f", slope));
			} else {
				slopeView.setText(R.string.no_value);
			}
		}
		if (powerSentView != null) {
			String packetString = Logging.printByteArray(powerSentPacket);
			powerSentView.setText("Power sent: " + powerSent + " " + packetString);
		}
	}

	@Override
	public void restoreState(State state) {
		// 5 is the tag that extractState writes; a null State or any other tag leaves the fields
		// unchanged.
		if (state == null || state.getType() != 5) {
			return;
		}
		Bundle data = state.getData();
		seconds = data.getInt(Keys.SECONDS);
		hr = data.getInt(Keys.HR);
		distance = data.getDouble(Keys.DISTANCE);
		speed = data.getDouble(Keys.SPEED);
		cadence = data.getInt(Keys.CADENCE);
		isCadenceCalculated = data.getBoolean(Keys.IS_CADENCE_CALCULATED);
		power = data.getInt(Keys.POWER);
		// The saved slope includes the -1 marker, so a missing slope still shows the placeholder
		// after a restore.
		slope = data.getDouble(Keys.SLOPE);
		powerSent = data.getInt(Keys.POWER_SENT);
		updateFields();
	}

	@Override
	public State extractState() {
		Bundle data = new Bundle();
		data.putInt(Keys.SECONDS, seconds);
		data.putInt(Keys.HR, hr);
		data.putDouble(Keys.DISTANCE, distance);
		data.putDouble(Keys.SPEED, speed);
		data.putInt(Keys.CADENCE, cadence);
		data.putBoolean(Keys.IS_CADENCE_CALCULATED, isCadenceCalculated);
		data.putInt(Keys.POWER, power);
		data.putDouble(Keys.SLOPE, slope);
		data.putInt(Keys.POWER_SENT, powerSent);
		// The byte packet is not included, so after a restore the power-sent text uses whatever
		// packet the field still holds.
		return State.from(5, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The State is wrapped under DISPLAY_STATE because onCreateView reads it back from that
		// key.
		Bundle data = new Bundle();
		data.putParcelable(Keys.DISPLAY_STATE, extractState());
		StateFragment.saveState(data, this);
	}
}
