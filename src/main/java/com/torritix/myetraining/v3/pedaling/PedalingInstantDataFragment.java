/*
 * Shows a live pedaling-session dashboard (speed, cadence, heart rate, min/max/average power,
 * uniformity and elapsed time) and lets the user step a trainer level up or down. Data arrives in
 * two ways: displayData pushes a Bundle of readings, and updateTime pulls the elapsed seconds from
 * the hosting PedalingController; both end in updateFields or updateTimeFields, which write to the
 * views only when they exist. extractState and restoreState carry the readings as a
 * DataDisplay.State so a new view can be filled again. Tapping the duration/level area or the plus
 * and minus buttons fades between the duration panel and the level panel. AdjustmentBarHandler
 * then switches back to the duration after a delay.
 */
package com.torritix.myetraining.v3.pedaling;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.pedaling.PedalingAnalysisManager;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.basetraining.DataDisplay;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PedalingInstantDataFragment extends Fragment implements PedalingDataDisplay, View.OnClickListener
{
	/**
	 * Source of every Bundle key and argument name used in Keys and Arguments below.
	 */
	private static KeyCreator KEY_CREATOR = KeyCreator.forClass(PedalingInstantDataFragment.class);

	/**
	 * Milliseconds the level panel stays visible after a plus or minus tap before the handler
	 * fades back to the duration.
	 */
	private static final int INTERVAL_SHOW_LEVEL_AFTER_SET = 2000;
	// Animation
	private static final int ANIMATION_DURATION = 350;

	// instant data
	private double speed;
	/**
	 * Kept with the other readings so that extractState and restoreState carry them, even though
	 * updateFields does not show them.
	 */
	private int[] powers;
	private int cadence;
	private int hr;
	private int index;
	private int currentSeconds;
	private double uniformity;
	/**
	 * Inclusive bounds for the plus and minus buttons; saved in onSaveInstanceState, read back in
	 * onCreate and then set again in configureSeekbar on each onStart.
	 */
	private int maxLevel;
	private int minLevel;
	private int minPower;
	private int maxPower;
	private double avgPower;

	// Current page position
	private int pagePosition;

	// views
	private TextView speedView;
	private View durationLevelContainer;
	private TextView cadenceView;
	private TextView hrView;
	private TextView maxPowerView;
	private TextView minPowerView;
	private View levelContainer;
	private TextView avgPowerView;
	private TextView durationView;
	private TextView levelView;
	private TextView uniformityView;
	private View durationContainer;
	private View plusButton;
	private View minusButton;

	private TextView speedUnitView;

	private PedalingController controller;
	/**
	 * Becomes true or false only when a fade animation ends, so a tap during the fade still sees
	 * the old value.
	 */
	private boolean isShowingLevel;
	/**
	 * Created in onCreate; holds the delayed message that fades the level panel back to the
	 * duration.
	 */
	private Handler handler;

	/**
	 * Placeholder text loaded in onActivityCreated and written to every value view by resetFields.
	 */
	private String noData;

	//Formats
	private final DecimalFormat format = new DecimalFormat("#.#");
	/**
	 * A UTC calendar and a format set to the same zone make elapsed seconds print as a clock time
	 * with no local offset added.
	 */
	private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	private final DateFormat durationFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());


	/**
	 * Create an instance of the class with the specified arguments.
	 *
	 * @param trainer
	 * @param distanceUnits
	 *
	 * @return a new instance of the class with arguments
	 */
	public static PedalingInstantDataFragment newInstance(Trainer trainer, int distanceUnits)
	{
		// The trainer decides whether level buttons appear and what their limits are;
		// distanceUnits picks km/h or mph for the speed.
		final Bundle arguments = new Bundle();

		arguments.putParcelable(Arguments.TRAINER, trainer);
		arguments.putInt(Arguments.DISTANCE_UNITS, distanceUnits);

		final PedalingInstantDataFragment fragment = new PedalingInstantDataFragment();
		fragment.setArguments(arguments);

		return  fragment;
	}

	@Override
	public void reset()
	{
		// Clears the stored readings so a later extractState or onStart does not bring back old
		// values; resetFields then shows placeholders.
		speed = 0;
		powers = null;
		cadence = 0;
		hr = 0;
		uniformity = 0;
		index = 0;
		minPower = 0;
		maxPower = 0;
		avgPower = 0;
		currentSeconds = 0;

		resetFields();
	}

	@Override
	public void displayData(Bundle data)
	{
		// Reads every value from the analysis manager's keys; currentSeconds is not among them and
		// comes only from updateTime.
		speed = data.getDouble(PedalingAnalysisManager.Keys.SPEED);
		// Speed is converted once here, so the stored field and any extracted state already hold
		// miles per hour when miles are selected.
		if (this.getArguments().getInt(Arguments.DISTANCE_UNITS) == Constants.DistanceUnits.MILES) {
			speed = Converters.convertKilometersToMiles(speed);
		}

		powers = data.getIntArray(PedalingAnalysisManager.Keys.POWERS);
		cadence = data.getInt(PedalingAnalysisManager.Keys.CADENCE);
		hr = data.getInt(PedalingAnalysisManager.Keys.HR);
		index = data.getInt(PedalingAnalysisManager.Keys.INDEX);
		uniformity = data.getDouble(PedalingAnalysisManager.Keys.UNIFORMITY);
		minPower = data.getInt(PedalingAnalysisManager.Keys.MIN_POWER);
		maxPower = data.getInt(PedalingAnalysisManager.Keys.MAX_POWER);
		avgPower = data.getDouble(PedalingAnalysisManager.Keys.AVG_POWER);

		updateFields();
	}

	@Override
	public void restoreState(DataDisplay.State state)
	{
		if (state != null)
		{
			// Accepts only state tagged with the same type code 9 that extractState writes; any
			// other state, or null, leaves the fields unchanged.
			if (state.getType() == 9) {
				Bundle data = state.getData();
				// No unit conversion here, because extractState saved the speed after displayData
				// had already converted it.
				speed = data.getDouble(Keys.SPEED);

				powers = data.getIntArray(Keys.POWERS);
				cadence = data.getInt(Keys.CADENCE);
				hr = data.getInt(Keys.HR);
				index = data.getInt(Keys.INDEX);
				currentSeconds = data.getInt(Keys.CURRENT_SECONDS);
				uniformity = data.getDouble(Keys.UNIFORMITY);
				maxPower  = data.getInt(Keys.MAX_POWER);
				minPower = data.getInt(Keys.MIN_POWER);
				avgPower = data.getDouble(Keys.AVG_POWER);

				updateFields();
				updateTimeFields();
			}
		}
	}

	@Override
	public DataDisplay.State extractState()
	{
		// Stores the raw fields, not the view text, under this class's own keys so restoreState
		// can rebuild both value and time views.
		final Bundle bundle = new Bundle();

		bundle.putDouble(Keys.SPEED, speed);

		bundle.putIntArray(Keys.POWERS, powers);
		bundle.putInt(Keys.CADENCE, cadence);
		bundle.putInt(Keys.HR, hr);
		bundle.putInt(Keys.INDEX, index);
		bundle.putInt(Keys.CURRENT_SECONDS, currentSeconds);
		bundle.putDouble(Keys.UNIFORMITY, uniformity);
		bundle.putInt(Keys.MAX_POWER, maxPower);
		bundle.putInt(Keys.MIN_POWER, minPower);
		bundle.putDouble(Keys.AVG_POWER, avgPower);

		return DataDisplay.State.from(9, bundle);
	}

	@Override
	public void updateTime()
	{
		if (this.controller != null)
		{
			// Does nothing without a controller, which is only set when the host context
			// implements PedalingController.
			currentSeconds = this.controller.getCurrentSeconds();
			updateTimeFields();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only the level bounds are kept across re-creation; the readings come back through
		// restoreState instead.
		final Bundle state = StateFragment.getState(this);
		this.handler = new AdjustmentBarHandler(this);
		if (state != null)
		{
			this.minLevel = state.getInt(Keys.MIN_LEVEL);
			this.maxLevel = state.getInt(Keys.MAX_LEVEL);
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Any other host leaves controller null, which turns off updateTime, the page indicator
		// position and the level buttons.
		if (context instanceof PedalingController)
		{
			this.controller = (PedalingController)context;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Read here rather than in a field initializer because getString needs the fragment to be
		// attached.
		this.noData = this.getString(R.string.no_value);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.v3_fragment_pedaling_instant_data, container, false);

		this.speedView = view.findViewById(R.id.speed_value);
		this.speedUnitView = view.findViewById(R.id.speed_unit_view);
		this.cadenceView = view.findViewById(R.id.cadence_value);
		this.hrView = view.findViewById(R.id.hr_value);
		this.maxPowerView = view.findViewById(R.id.max_power_value);
		this.minPowerView = view.findViewById(R.id.min_power_value);
		this.avgPowerView = view.findViewById(R.id.average_power_value);
		this.uniformityView = view.findViewById(R.id.uniformity_value);

		this.plusButton = view.findViewById(R.id.plus_button);
		this.minusButton = view.findViewById(R.id.minus_button);
		this.durationLevelContainer = view.findViewById(R.id.duration_level_container);
		this.durationContainer = view.findViewById(R.id.duration_container);
		this.levelContainer = view.findViewById(R.id.level_container);
		this.durationView = view.findViewById(R.id.time_value);
		this.levelView = view.findViewById(R.id.level_value);

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// pagePosition must be found before highlightPagerIndicator uses it, and configureSeekbar
		// sets the level text before values are refreshed.
		this.configurePagerIndicator();
		this.configureSeekbar();

		this.updateFields();
		this.updateTimeFields();
		this.highlightPagerIndicator();

		this.durationLevelContainer.setOnClickListener(this);
		this.plusButton.setOnClickListener(this);
		this.minusButton.setOnClickListener(this);

		// Follows the same distance-units argument that displayData uses to convert the speed.
		String unit = this.getString(R.string.unit_km_h);
		if(getArguments().getInt( Arguments.DISTANCE_UNITS) == Constants.DistanceUnits.MILES) {
			unit = this.getString(R.string.unit_miles_h);;
		}
		this.speedUnitView.setText(unit);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved through StateFragment and read back by onCreate, not from the savedInstanceState
		// bundle.
		final Bundle state = new Bundle();
		state.putInt(Keys.MIN_LEVEL, this.minLevel);
		state.putInt(Keys.MAX_LEVEL, this.maxLevel);

		StateFragment.saveState(state, this);
	}

	/**
	 * Update the display of the values
	 */

	private void updateFields()
	{
		// update views with values
		if (speedView != null)
			speedView.setText(format.format(speed));
		// A cadence of 0 shows the no-value text, while a heart rate or power of 0 still shows
		// "0".
		if (cadenceView != null)
		{
			if (cadence == 0)
				cadenceView.setText(R.string.no_value);
			else
				cadenceView.setText(cadence + "");
		}

		if (hrView != null)
		{
			hrView.setText(hr + "");
		}

		if(this.maxPowerView != null) {
			this.maxPowerView.setText(this.maxPower + "");
		}

		if(this.minPowerView != null) {
			this.minPowerView.setText(this.minPower + "");
		}

		if(this.avgPowerView != null) {
			// The "#.#" format keeps at most one decimal, so 187.46 shows as "187.5" and 180.0 as
			// "180".
			this.avgPowerView.setText(this.format.format(this.avgPower));
		}
		if (uniformityView != null)
			uniformityView.setText(format.format(uniformity));
	}

	/**
	 * Update the display time
	 */

	private void updateTimeFields()
	{
		if (durationView != null)
		{
			// The lenient calendar carries extra seconds into minutes and hours: 3725 seconds
			// becomes 01:02:05. Because only HH:mm:ss is printed, 86400 seconds or more rolls the
			// day and the hours start again at 00.
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, currentSeconds);
			Date date = calendar.getTime();

			// Matches the format's zone to the UTC calendar so the built time prints as the raw
			// duration.
			durationFormat.setTimeZone(calendar.getTimeZone());
			durationView.setText(durationFormat.format(date));
		}
	}

	/**
	 * Resets the values of the fields
	 */

	private void resetFields()
	{
		if (speedView != null)
			speedView.setText(this.noData);
		if (cadenceView != null)
			cadenceView.setText(this.noData);
		if (hrView != null)
			hrView.setText(this.noData);
		if(this.maxPowerView != null) {
			this.maxPowerView.setText(this.noData);
		}

		if(this.minPowerView != null) {
			this.minPowerView.setText(this.noData);
		}
		if(this.avgPowerView != null) {
			this.avgPowerView.setText(this.noData);
		}
		if (uniformityView != null)
			uniformityView.setText(this.noData);

		// isAdded guards getString, which needs an attached fragment; reset can be called when it
		// is not.
		if (durationView != null && this.isAdded())
			durationView.setText(this.getString(R.string.no_value_time));
		if(this.levelView != null) {
			this.levelView.setText(this.noData);
		}
	}

	private void showLevel()
	{
		// Cross-fades the duration panel out and the level panel in over 250 ms; isShowingLevel
		// changes only once the fade ends.
		ObjectAnimator durationAnimator = ObjectAnimator.ofFloat(durationContainer, "alpha",
				new float[]{1.0F, 0.0F});

		ObjectAnimator levelAnimator = ObjectAnimator.ofFloat(levelContainer, "alpha",
				new float[]{0.0F, 1.0F});

		final AnimatorSet set = new AnimatorSet();
		set.setDuration(250L);
		set.addListener(new Animator.AnimatorListener()
		{

			@Override
			public void onAnimationStart(Animator animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Marks the level panel as visible so the next container tap goes back to the
				// duration.
				PedalingInstantDataFragment.this.isShowingLevel = true;
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{

			}
		});

		set.play(durationAnimator).with(levelAnimator);
		set.start();

	}

	private void showDuration()
	{
		// The reverse fade: the level panel goes to alpha 0 and the duration panel to alpha 1 over
		// ANIMATION_DURATION.
		ObjectAnimator durationAnimator = ObjectAnimator.ofFloat(levelContainer, "alpha",
				new float[]{1.0F, 0.0F});

		ObjectAnimator levelAnimator = ObjectAnimator.ofFloat(durationContainer, "alpha",
				new float[]{0.0F, 1.0F});

		final AnimatorSet set = new AnimatorSet();
		set.setDuration(ANIMATION_DURATION);
		set.addListener(new Animator.AnimatorListener()
		{

			@Override
			public void onAnimationStart(Animator animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{

			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				PedalingInstantDataFragment.this.isShowingLevel = false;
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{

			}
		});

		set.play(durationAnimator).with(levelAnimator);
		set.start();

	}

	/**
	 * Configure the page indicator
	 */

	private void configurePagerIndicator()
	{
		if (this.getView() != null && this.controller != null)
		{
			//Get order and index for this fragment in this page
			int[] order = this.controller.getPageOrder();
			// If the order has several entries equal to 9, the last index wins; if none match,
			// pagePosition keeps its earlier value.
			for (int i = 0; i < order.length; i++)
			{
				//Position of this tab
				if (order[i] == 9)
				{
					this.pagePosition = i;
				}
			}
		}
	}

	/**
	 * Highlight the page indicator
	 */

	private void highlightPagerIndicator()
	{
		View view = this.getView();
		if (view != null)
		{
			// Sets the active drawable on the indicator whose index equals pagePosition and the
			// inactive one on the other indicators.
			for (int i = 0; i < 4; i++)
			{
				ImageView img = null;
				switch (i)
				{
					case 0:
						img = view.findViewById(R.id.first_counter);
						img.setImageResource(i != this.pagePosition ?
								R.drawable.v2_counter_inactive :
								R.drawable.v2_counter_active);
						break;

					case 1:
						img = view.findViewById(R.id.second_counter);
						img.setImageResource(i !=this.pagePosition ?
								R.drawable.v2_counter_inactive :
								R.drawable.v2_counter_active);
						break;
					case 2:
						img = view.findViewById(R.id.third_counter);
						img.setImageResource(i != this.pagePosition ?
								R.drawable.v2_counter_inactive :
								R.drawable.v2_counter_active);
						break;
				}
			}
		}
	}

	private boolean canChangeLevel(){
		// A missing trainer argument counts as not adjustable, which hides the buttons and ignores
		// their taps.
		Trainer t =	this.getArguments().getParcelable(Arguments.TRAINER);
		return (t != null && t.canChangeLevel());
	}

	private void configureSeekbar()
	{
		// Hides both buttons and returns before the level bounds are set, so they keep any values
		// restored in onCreate.
		if (!canChangeLevel()){
			this.plusButton.setVisibility(View.GONE);
			this.minusButton.setVisibility(View.GONE);
			return;
		}

		// Default range 1 to 8; a trainer max overrides it only when positive, while the trainer
		// min is always used.
		this.maxLevel = 8;
		this.minLevel = 1;
		//If we need to check for maximum levels
		Trainer t =	this.getArguments().getParcelable(Arguments.TRAINER);
		if (t != null)
		{
			if (t.getMaxLevel() > 0)
			{
				this.maxLevel = t.getMaxLevel();
			}
			this.minLevel = t.getMinLevel();
		}

		//Configure reading level
		if (this.controller != null)
		{
			// Shows the controller's current level right away so the level panel is correct before
			// any tap.
			int currentLevel = this.controller.getLevel();

			if (this.levelView != null)
				this.levelView.setText(Integer.toString(currentLevel));

		}

	}


	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.duration_level_container :
				if(!canChangeLevel()){
					return;
				}
				// The container tap toggles between the two panels with no delayed return, unlike
				// the plus and minus buttons.
				if (!this.isShowingLevel){
					this.showLevel();
				}
				else
				{
					this.showDuration();
				}
				break;
			case R.id.plus_button :
				if (!canChangeLevel()){
					return;
				}
				if (this.controller != null)
				{
					int currentLevel = this.controller.getLevel();

					// The new level must stay within maxLevel; with maxLevel 8, a tap at level 8
					// sends nothing, but the panel is still shown.
					if (currentLevel + 1 <= this.maxLevel)
					{
						int newlevel = currentLevel + 1;

						Bundle bundle = PedalingController.Events.make(PedalingController.Events.LEVEL_CHANGED);

						bundle.putInt(PedalingController.Keys.VALUE, newlevel);

						this.controller.handleEvent(bundle);

						// The label shows the new level at once, without waiting for the
						// controller to report it.
						levelView.setText(Integer.toString(newlevel));
					}
				}

				// Removing pending messages restarts the timer on each tap: taps at 0 s and 1.5 s
				// bring the duration back at 3.5 s.
				this.handler.removeMessages(AdjustmentBarHandler.WHAT_SHOW_DURATION);
				this.handler.removeMessages(AdjustmentBarHandler.WHAT_SHOW_LEVEL);
				Message message = this.handler.obtainMessage(AdjustmentBarHandler.WHAT_SHOW_DURATION);
				this.handler.sendMessageDelayed(message, INTERVAL_SHOW_LEVEL_AFTER_SET);

				// Shows the level panel so the user sees the change; if it is already shown, only
				// the timer restarts.
				if (!this.isShowingLevel){
					this.showLevel();
				}

				break;
			case R.id.minus_button :
				if (!canChangeLevel()){
					return;
				}
				if (this.controller != null)
				{
					int currentLevel = this.controller.getLevel();

					// Mirror of the plus case: with minLevel 1, a tap at level 1 sends no event.
					if (currentLevel - 1 >= this.minLevel)
					{
						int newlevel = currentLevel  -1;

						Bundle bundle = PedalingController.Events.make(PedalingController.Events.LEVEL_CHANGED);

						bundle.putInt(PedalingController.Keys.VALUE, newlevel);

						this.controller.handleEvent(bundle);

						levelView.setText(Integer.toString(newlevel));
					}
				}

				this.handler.removeMessages(AdjustmentBarHandler.WHAT_SHOW_DURATION);
				this.handler.removeMessages(AdjustmentBarHandler.WHAT_SHOW_LEVEL);
				message = this.handler.obtainMessage(AdjustmentBarHandler.WHAT_SHOW_DURATION);
				this.handler.sendMessageDelayed(message, INTERVAL_SHOW_LEVEL_AFTER_SET);
				if (!this.isShowingLevel){
					this.showLevel();
				}
				break;
		}
	}

	/**
	 * Runs panel switches on the main thread; it holds the fragment weakly so a pending delayed
	 * message does not keep it alive.
	 */
	private static class AdjustmentBarHandler extends Handler
	{
		public static final int WHAT_SHOW_LEVEL=1;
		public static final int WHAT_SHOW_DURATION=2;
		private final WeakReference<PedalingInstantDataFragment> ref;

		public AdjustmentBarHandler(PedalingInstantDataFragment fragment)
		{
			// The main looper makes handleMessage run on the UI thread, where the animators and
			// views must be touched.
			super(Looper.getMainLooper());
			this.ref = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			PedalingInstantDataFragment fragment = this.ref.get();

			// The fragment has been collected, so the message is dropped.
			if (fragment == null)
			{
				return;
			}
			switch(msg.what)
			{
				case AdjustmentBarHandler.WHAT_SHOW_LEVEL:
					fragment.showLevel();
					break;

				case AdjustmentBarHandler.WHAT_SHOW_DURATION:
					fragment.showDuration();
					break;
			}
		}
	}

	/**
	 * Bundle keys for extractState, restoreState and the level bounds saved through StateFragment.
	 */
	private static class Keys
	{
		public static final String SPEED = KEY_CREATOR.key("SPEED");
		public static final String POWERS = KEY_CREATOR.key("POWERS");
		public static final String CADENCE = KEY_CREATOR.key("CADENCE");
		public static final String HR = KEY_CREATOR.key("HR");
		public static final String INDEX = KEY_CREATOR.key("INDEX");
		public static final String CURRENT_SECONDS = KEY_CREATOR.key("CURRENT_SECONDS");
		public static final String UNIFORMITY = KEY_CREATOR.key("UNIFORMITY");
		public static final String MAX_POWER = KEY_CREATOR.key("MAX_POWER");
		public static final String MIN_POWER = KEY_CREATOR.key("MIN_POWER");
		public static final String AVG_POWER = KEY_CREATOR.key("AVG_POWER");

		public static final String MIN_LEVEL = KEY_CREATOR.key("MIN_LEVEL");
		public static final String MAX_LEVEL = KEY_CREATOR.key("MAX_LEVEL");
	}

	/**
	 * Names of the fragment arguments set in newInstance and read by the unit, level and button
	 * checks.
	 */
	private static class Arguments
	{
		public static final String TRAINER = KEY_CREATOR.argument("TRAINER");
		public static final String DISTANCE_UNITS = KEY_CREATOR.argument("DISTANCE_UNITS");
	}
}
