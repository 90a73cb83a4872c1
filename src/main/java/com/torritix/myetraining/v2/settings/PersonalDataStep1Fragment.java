/*
 * Shows the first personal-data step of a setup wizard as a list of setting rows, where tapping a
 * row opens a picker dialog or sends a request to the host. When the host implements
 * SettingsController, it supplies the shared Parameters object and the current user. Each picker
 * callback writes the new value into Parameters, refreshes the list and reports the change to the
 * controller as an event Bundle with the value under Keys.VALUE. Some choices have follow-ups: a
 * new age or birth date fills in an unset max heart rate, a unit switch converts the stored
 * weight, and a new FTP or max heart rate leads to zone regeneration.
 */
package com.torritix.myetraining.v2.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.settings.holders.AbstractSettingHolder;
import com.torritix.myetraining.v2.settings.holders.DisclosableHolder;
import com.torritix.myetraining.v2.settings.holders.SettingHolder;
import com.torritix.myetraining.v2.settings.holders.SettingItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the callback interfaces of the dialogs it shows, so picker results come back through
 * the methods below, and handles the cancel and next buttons itself.
 */
public class PersonalDataStep1Fragment extends Fragment
		implements View.OnClickListener,
			SettingsDialogFactory.BasicSettingsDialogCallbacks,
			SettingsDialogFactory.SelectLanguageCallbacks,
			HistoryDialogFactory.SelectDateCallbacks,
			SettingsDialogFactory.OnGenderSelectedCallbacks
{
	/**
	 * Set in onAttach only when the host implements SettingsController; while null, the
	 * event-sending branches do nothing.
	 */
	private SettingsController controller;
	private RecyclerView recyclerView;
	/**
	 * Shared settings object taken from the controller in onStart and changed in place by the
	 * picker callbacks, which dereference it without a null check.
	 */
	private Parameters parameters;
	private View cancelButton, nextButton;
	/**
	 * Created in onCreateView, so it exists before onStart calls onGenderSelected.
	 */
	private PersonalDataAdapter adapter;

	/**
	 * Builds the tag strings in Tags that identify each dialog within the child fragment manager.
	 */
	private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(BasicSettingsFragment.class);

	public static PersonalDataStep1Fragment newInstance()
	{
		return new PersonalDataStep1Fragment();
	}

	/**
	 * Captures the host as the controller before any view exists; nothing else is read from the
	 * context here.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if( context instanceof SettingsController )
		{
			this.controller = (SettingsController) context;
		}
	}

	/**
	 * Builds the list once per view; the adapter fixes its rows at construction and reads live
	 * values only when binding.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.v2_fragment_personal_data_step_1, container, false);
		cancelButton = view.findViewById(R.id.cancel_button);
		nextButton = view.findViewById(R.id.next_button);
		recyclerView = view.findViewById(R.id.recycler);
		final LinearLayoutManager lm = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(lm);
		adapter = new PersonalDataAdapter();
		recyclerView.setAdapter(adapter);
		return view;
	}

	/**
	 * Reads parameters on every start, so values the controller changed while the fragment was
	 * stopped are picked up before the next picker callback.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if( this.controller != null )
		{
			this.parameters = this.controller.getParameters();
			User user = this.controller.getCurrentUser();
			if( user != null && TextUtils.isEmpty(user.getGender()) )
			{
				// Goes through the normal gender callback, so the controller receives an
				// UPDATE_GENDER event and persists the default like a user choice.
				onGenderSelected("N"); // no gender set yet: default to "N" (other)
			}
		}
		// Button listeners are attached here rather than in onCreateView, so taps are only handled
		// once the fragment is started.
		cancelButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}

	/**
	 * Both buttons only send a wizard event; navigation and saving are left to the controller.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch( id )
		{
			case R.id.cancel_button:
				if( controller != null )
				{
					Bundle b = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_TRAINER_STEP_1_CANCELED); // cancel
					controller.handleEvent(b);
				}
				break;

			case R.id.next_button:
				if( controller != null )
				{
					Bundle b = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_TRAINER_STEP_0); // save step 1 and go on
					controller.handleEvent(b);
				}
				break;
		}
	}

	/**
	 * Fills in max heart rate only when it is still 0, using 220 minus age clamped at 0, so a
	 * value the user set is never overwritten; for example, age 35 gives 185, and age 230 gives 0.
	 */
	@Override
	public void onAgeSelected(int age)
	{
		parameters.setAge(age);
		if( parameters.getMaxHeartRate() == 0 )
		{
			int maxHeartRate = Math.max(0, 220 - age);
			parameters.setMaxHeartRate(maxHeartRate);
		}
		this.adapter.notifyDataSetChanged();
		if( this.controller != null )
		{
			Bundle b = SettingsController.Events.make(SettingsController.Events.UPDATE_AGE); // age changed
			b.putInt(SettingsController.Keys.VALUE, age);
			this.controller.handleEvent(b);
		}
	}

	/**
	 * The tag argument is ignored because the birth date is the only date picker this fragment
	 * opens (shown with tag 0); a null date leaves every value unchanged.
	 */
	@Override
	public void onDateSelected(Date date, int tag)
	{
		if( date == null )
		{
			return;
		}

		// The birth date is stored before the age is derived, and both the date and the age are
		// written to parameters, but only the age is sent to the controller.
		this.parameters.setBirthDate(date);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.setTime(new Date());
		int currentYear = calendar.get(Calendar.YEAR);
		// Age counts whole years, so it is one less while this year's birthday has not yet been
		// reached. Someone born in December is reported as 39 in March of the year 40 years
		// later.
		int age = currentYear - year;
		int currentMonth = calendar.get(Calendar.MONTH);
		if( currentMonth < month || (currentMonth == month && calendar.get(Calendar.DAY_OF_MONTH) < day) )
		{
			age--;
		}
		this.parameters.setAge(age);
		// Same default as in onAgeSelected: 220 minus the derived age, applied only when no max
		// heart rate is set.
		if( parameters.getMaxHeartRate() == 0 )
		{
			int maxHeartRate = Math.max(0, 220 - age);
			parameters.setMaxHeartRate(maxHeartRate);
		}
		this.adapter.notifyDataSetChanged();
		if( this.controller != null )
		{
			Bundle b = SettingsController.Events.make(SettingsController.Events.UPDATE_AGE); // age changed
			b.putInt(SettingsController.Keys.VALUE, age);
			this.controller.handleEvent(b);
		}
	}

	/**
	 * The UPDATE_FTP event is sent before any zone work, so the controller already holds the new
	 * FTP when regeneration is requested.
	 */
	@Override
	public void onFtpSelected(int ftp)
	{
		parameters.setFtp(ftp);
		this.adapter.notifyDataSetChanged();
		if( this.controller != null )
		{
			Bundle b = SettingsController.Events.make(SettingsController.Events.UPDATE_FTP); // FTP changed
			b.putInt(SettingsController.Keys.VALUE, ftp);
			controller.handleEvent(b);
		}
		// An FTP of 0 or less updates the value but never touches power zones.
		if( ftp > 0 )
		{
			PowerZoneHelper powerZoneHelper = PowerZoneHelper.getInstance(getContext());
			User user = this.controller.getCurrentUser();
			// Zone rows are counted for the current user, or for id 0 when there is none.
			long count = powerZoneHelper.countForUser(user != null ? user.getId() : 0L);
			// With no stored zones, regeneration is requested at once; otherwise existing zones
			// are only replaced after the user confirms in a dialog, whose answer arrives in
			// onPowerZoneRegenerationConfirmed.
			if( count == 0 )
			{
				Bundle b = SettingsController.Events.make(SettingsController.Events.REGENERATE_POWER_ZONES_REQUESTED); // regenerate power zones
				controller.handleEvent(b);
			}
			else
			{
				try
				{
					DialogFragment f = SettingsDialogFactory.getInstance().newConfirmReneneratePowerZones();
					f.show(getChildFragmentManager(), Tags.CONFIRM_POWER_ZONES_REGENERATION);
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDistanceUnitsSelected(int units)
	{
		parameters.setDistanceUnits(units);
		adapter.notifyDataSetChanged();
		if( this.controller != null )
		{
			Bundle b = SettingsController.Events.make(SettingsController.Events.UPDATE_DISTANCE_UNITS); // distance units changed
			b.putInt(SettingsController.Keys.VALUE, units);
			this.controller.handleEvent(b);
		}
	}

	/**
	 * Unlike FTP, the whole heart rate zone step sits inside the controller check, so without a
	 * controller neither the count nor the dialog happens.
	 */
	@Override
	public void onMaxHeartRateSelected(int maxHrm)
	{
		parameters.setMaxHeartRate(maxHrm);
		adapter.notifyDataSetChanged();
		if( this.controller != null )
		{
			Bundle b = SettingsController.Events.make(SettingsController.Events.UPDATE_MAX_HR); // max heart rate changed
			b.putInt(SettingsController.Keys.VALUE, maxHrm);
			controller.handleEvent(b);
			if( maxHrm > 0 )
			{
				HeartRateZoneHelper hrHelper = HeartRateZoneHelper.getInstance(getContext());
				User user = controller.getCurrentUser();
				// As with power zones: no stored zones means regenerate directly; otherwise ask
				// first, and the answer arrives in onHrZoneRegenerationConfirmed.
				long count = hrHelper.countForUser(user != null ? user.getId() : 0L);
				if( count == 0 )
				{
					Bundle bb = SettingsController.Events.make(SettingsController.Events.REGENERATE_HR_ZONE_REQUESTED); // regenerate HR zones
					controller.handleEvent(bb);
				}
				else
				{
					try
					{
						DialogFragment f = SettingsDialogFactory.getInstance().newConfirmRenenerateHrZones();
						f.show(getChildFragmentManager(), Tags.CONFIRM_HR_ZONE_REGENERATION);
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * A refusal, or a missing controller, leaves the existing heart rate zones untouched.
	 */
	@Override
	public void onHrZoneRegenerationConfirmed(boolean confirmed)
	{
		if( confirmed && this.controller != null )
		{
			Bundle b = SettingsController.Events.make(SettingsController.Events.REGENERATE_HR_ZONE_REQUESTED); // regenerate HR zones
			controller.handleEvent(b);
		}
	}

	/**
	 * Sends the same request as the no-zones path in onFtpSelected, but only after the user
	 * agreed.
	 */
	@Override
	public void onPowerZoneRegenerationConfirmed(boolean confirmed)
	{
		if( confirmed && this.controller != null )
		{
			Bundle b = SettingsController.Events.make(SettingsController.Events.REGENERATE_POWER_ZONES_REQUESTED); // regenerate power zones
			controller.handleEvent(b);
		}
	}

	@Override
	public void onWeightSelected(int weight)
	{
		parameters.setWeight(weight);
		adapter.notifyDataSetChanged();
		if( this.controller != null )
		{
			Bundle b = SettingsController.Events.make(SettingsController.Events.UPDATE_WEIGHT); // weight changed
			b.putInt(SettingsController.Keys.VALUE, weight);
			this.controller.handleEvent(b);
		}
	}

	/**
	 * The previous unit is read before it is overwritten, because it decides which way the stored
	 * weight is converted.
	 */
	@Override
	public void onWeightUnitsSelected(int units)
	{
		int prev = parameters.getWeightUnits();
		parameters.setWeightUnits(units);
		adapter.notifyDataSetChanged();
		if( this.controller != null )
		{
			// The unit event goes out before the converted weight, so the controller sees the new
			// unit first and then the weight expressed in it.
			Bundle b = SettingsController.Events.make(SettingsController.Events.UPDATE_WEIGHT_UNITS); // weight units changed
			b.putInt(SettingsController.Keys.VALUE, units);
			this.controller.handleEvent(b);
		}
		// Picking the unit already in use converts nothing; any previous unit other than KILOGRAMS
		// is treated as pounds.
		if( prev != units )
		{
			// The converted weight is rounded to a whole number before it is stored, so a result
			// of 154.3 becomes 154, and repeated switching can drift by rounding.
			double weight = parameters.getWeight();
			int newValue;
			if( prev == Constants.WeightUnits.KILOGRAMS )
			{
				// Convert kg to lb
				newValue = (int) Math.round(Converters.convertKilogramsToPounds(weight));
			}
			else
			{
				// Convert lb to kg
				newValue = (int) Math.round(Converters.convertPoundsToKilograms(weight));
			}
			parameters.setWeight(newValue);
			adapter.notifyDataSetChanged();
			if( this.controller != null )
			{
				Bundle b = SettingsController.Events.make(SettingsController.Events.UPDATE_WEIGHT); // weight changed
				b.putInt(SettingsController.Keys.VALUE, newValue);
				this.controller.handleEvent(b);
			}
		}
	}

	/**
	 * Removes the dialog still registered under Tags.SELECT_LANGUAGE, if any, before reporting the
	 * locale, which goes to the controller as a Serializable rather than an int.
	 */
	@Override
	public void onLanguageSelected(Locale locale, String language)
	{
		FragmentManager fm = getChildFragmentManager();
		Fragment frg = fm.findFragmentByTag(Tags.SELECT_LANGUAGE);
		if( frg != null )
		{
			fm.beginTransaction().remove(frg).commit();
		}
		if( this.controller != null )
		{
			Bundle b = SettingsController.Events.make(SettingsController.Events.LANGUAGE_CHANGED); // locale changed
			b.putSerializable(SettingsController.Keys.VALUE, locale);
			this.controller.handleEvent(b);
		}
	}

	/**
	 * Gender is not stored in parameters; it lives on the controller's user, so the list is
	 * refreshed only after the controller has handled the event.
	 */
	@Override
	public void onGenderSelected(String g)
	{
		if( this.controller != null )
		{
			Bundle b = SettingsController.Events.make(SettingsController.Events.UPDATE_GENDER); // gender changed
			b.putString(SettingsController.Keys.VALUE, g);
			this.controller.handleEvent(b);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Maps a tapped row's setting id to its action and does nothing until onStart has supplied
	 * parameters; each picker opens preset to the current value.
	 */
	private void onSettingSelected(int id)
	{
		if( this.parameters == null )
		{
			return;
		}
		if( id == Settings.DISTANCE_UNITS )
		{
			try
			{
				int units = parameters.getDistanceUnits();
				DialogFragment f = SettingsDialogFactory.getInstance().newSelectDistanceUnitsDialog(units);
				f.show(getChildFragmentManager(), Tags.SELECT_DISTANCE_UNITS);
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		else if( id == Settings.WEIGHT_UNITS )
		{
			try
			{
				int units = parameters.getWeightUnits();
				DialogFragment f = SettingsDialogFactory.getInstance().newSelectWeightUnitsDialogFragment(units);
				f.show(getChildFragmentManager(), Tags.SELECT_WEIGHT_UNITS);
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		else if( id == Settings.MAX_HR )
		{
			try
			{
				int maxHrm = parameters.getMaxHeartRate();
				DialogFragment f = SettingsDialogFactory.getInstance().newSelectMaxHeartRateDialogFragment(maxHrm);
				f.show(getChildFragmentManager(), Tags.SELECT_MAX_HR);
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		else if( id == Settings.AGE )
		{
			try
			{
				int age = parameters.getAge();
				DialogFragment f = SettingsDialogFactory.getInstance().newSelectAgeDialogFragment(age);
				f.show(getChildFragmentManager(), Tags.SELECT_AGE);
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		else if( id == Settings.WEIGHT )
		{
			try
			{
				int weight = parameters.getWeight();
				DialogFragment f = SettingsDialogFactory.getInstance().newSelectWeightDialogFragment(weight);
				f.show(getChildFragmentManager(), Tags.SELECT_WEIGHT);
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		else if( id == Settings.HR_ZONE )
		{
			if( this.controller != null )
			{
				Bundle b = SettingsController.Events.make(SettingsController.Events.HR_ZONE_REQUESTED); // heart rate zones settings
				b.putBoolean(SettingsController.Keys.IN_WIZARD, true);
				this.controller.handleEvent(b);
			}
		}
		else if( id == Settings.POWER_ZONES )
		{
			if( this.controller != null )
			{
				Bundle b = SettingsController.Events.make(SettingsController.Events.POWER_ZONES_REQUESTED); // power zones settings
				b.putBoolean(SettingsController.Keys.IN_WIZARD, true);
				this.controller.handleEvent(b);
			}
		}
		else if( id == Settings.LANGUAGE )
		{
			try
			{
				Locale locale = parameters.getLocale();
				DialogFragment f = SettingsDialogFactory.getInstance().newSelectLanguageDialogFragment(locale);
				f.show(getChildFragmentManager(), Tags.SELECT_LANGUAGE);
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		else if( id == Settings.FTP )
		{
			// This branch has no try block, so an exception while showing the FTP dialog is not
			// caught here.
			DialogFragment f = SettingsDialogFactory.getInstance().newSelectFtpDialog(parameters.getFtp());
			f.show(getChildFragmentManager(), Tags.SELECT_FTP);
		}
		else if( id == Settings.BIRTH_DATE )
		{
			// The date dialog is created with tag 0, which onDateSelected receives but does not
			// check.
			try
			{
				Date birthDate = this.parameters.getBirthDate();
				DialogFragment f = HistoryDialogFactory.getInstance().newSelectDateDialogFragment(birthDate, 0);
				f.show(getChildFragmentManager(), Tags.SELECT_BIRTH_DATE);
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		else if( id == Settings.GENDER )
		{
			try
			{
				// The dialog is preset to the user's gender when it is F, M or N; a missing user,
				// null or any other value presets M.
				User user = this.controller != null ? this.controller.getCurrentUser() : null;
				String gender = user != null ? user.getGender() : null;
				if( !("F".equals(gender) || "M".equals(gender) || "N".equals(gender)) )
				{
					gender = "M";
				}
				DialogFragment f = SettingsDialogFactory.getInstance().newSelectGenderDialogFragment(gender);
				f.show(getChildFragmentManager(), Tags.SELECT_GENDER);
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Matches on the language code only, so a region such as Spanish as used in Mexico still shows
	 * the Spanish label; an unlisted language shows the no-value text; the locale must not be
	 * null, which getSettingValue ensures.
	 */
	private String localeToString(Locale locale)
	{
		String localeName = "";

		if( locale.getLanguage().equals(Locale.ENGLISH.getLanguage().toLowerCase()) )
		{
			localeName = this.getString(R.string.english);
		}
		else if( locale.getLanguage().equals(Locale.ITALIAN.getLanguage().toLowerCase()) )
		{
			localeName = this.getString(R.string.italian);
		}
		else if( locale.getLanguage().equals(Locale.GERMAN.getLanguage().toLowerCase()) )
		{
			localeName = this.getString(R.string.german);
		}
		else if( locale.getLanguage().equals(Locale.FRENCH.getLanguage().toLowerCase()) )
		{
			localeName = this.getString(R.string.french);
		}
		else if( locale.getLanguage().equalsIgnoreCase("nl") )
		{
			localeName = this.getString(R.string.dutch);
		}
		else if( locale.getLanguage().equalsIgnoreCase("es") )
		{
			localeName = this.getString(R.string.spanish);
		}
		else if( locale.getLanguage().equals(Locale.JAPANESE.getLanguage().toLowerCase()) )
		{
			localeName = this.getString(R.string.japanese);
		}
		else if( locale.getLanguage().equalsIgnoreCase("pl") )
		{
			localeName = this.getString(R.string.polish);
		}
		else if( locale.getLanguage().equals(Locale.CHINESE.getLanguage().toLowerCase()) )
		{
			localeName = this.getString(R.string.chinese);
		}
		else
		{
			localeName = this.getString(R.string.no_value);
		}

		return localeName;
	}

	/**
	 * Each dialog gets its own tag; SELECT_LANGUAGE must match between show and findFragmentByTag
	 * in onLanguageSelected for the old dialog to be removed.
	 */
	private static class Tags
	{
		static final String SELECT_AGE = KEY_CREATOR.tag("SELECT_AGE");
		static final String SELECT_DISTANCE_UNITS = KEY_CREATOR.tag("SELECT_DISTANCE_UNITS");
		static final String SELECT_MAX_HR = KEY_CREATOR.tag("SELECT_MAX_HR");
		static final String SELECT_WEIGHT = KEY_CREATOR.tag("SELECT_WEIGHT");
		static final String SELECT_WEIGHT_UNITS = KEY_CREATOR.tag("SELECT_WEIGHT_UNITS");
		static final String SELECT_LANGUAGE = KEY_CREATOR.tag("SELECT_LANGUAGE");
		static final String CONFIRM_HR_ZONE_REGENERATION = KEY_CREATOR.tag("CONFIRM_HR_ZONE_REGENERATION");
		static final String CONFIRM_POWER_ZONES_REGENERATION = KEY_CREATOR.tag("CONFIRM_POWER_ZONES_REGENERATION");
		static final String SELECT_FTP = KEY_CREATOR.tag("SELECT_FTP_DIALOG");
		static final String SELECT_BIRTH_DATE = KEY_CREATOR.tag("SELECT_BIRTH_DATE");
		static final String SELECT_GENDER = KEY_CREATOR.tag("SELECT_GENDER");
	}

	/**
	 * Ids stored in each SettingItem and compared in onSettingSelected and getSettingValue, so
	 * they must stay distinct; the row order comes from the adapter's list, not from these
	 * numbers.
	 */
	private static class Settings
	{
		static final int LANGUAGE = 9;
		static final int DISTANCE_UNITS = 0;
		static final int WEIGHT_UNITS = 1;
		static final int MAX_HR = 2;
		static final int FTP = 10;
		static final int AGE = 4;
		static final int WEIGHT = 5;
		static final int HR_ZONE = 3;
		static final int POWER_ZONES = 6;
		static final int BIRTH_DATE = 7;
		static final int GENDER = 8;
	}

	/**
	 * Holds the fixed row list, creates holders for plain and disclosable rows, fills them from
	 * parameters and the user, and passes taps back to onSettingSelected.
	 */
	private class PersonalDataAdapter extends RecyclerView.Adapter<AbstractSettingHolder>
		implements AbstractSettingHolder.SettingItemSelectedListener
	{
		final List<SettingItem> items;

		/**
		 * Ten rows are built in display order, eight plain and two disclosable; the labels are
		 * resolved once, so they keep the language in effect when the adapter was created.
		 */
		PersonalDataAdapter()
		{
			this.items = new ArrayList<>();
			items.add(SettingItem.newSetting(getString(R.string.language), Settings.LANGUAGE));
			items.add(SettingItem.newSetting(getString(R.string.distance_units), Settings.DISTANCE_UNITS));
			items.add(SettingItem.newSetting(getString(R.string.weight_unit), Settings.WEIGHT_UNITS));
			items.add(SettingItem.newSetting(getString(R.string.max_heart_rate), Settings.MAX_HR));
			items.add(SettingItem.newSetting(String.format("%s (%s)", getString(R.string.ftp_long), getString(R.string.ftp)), Settings.FTP));
			items.add(SettingItem.newDisclosable(getString(R.string.hr_zones), Settings.HR_ZONE));
			items.add(SettingItem.newDisclosable(getString(R.string.power_zones), Settings.POWER_ZONES));
			items.add(SettingItem.newSetting(getString(R.string.birth_date), Settings.BIRTH_DATE));
			items.add(SettingItem.newSetting(getString(R.string.weight), Settings.WEIGHT));
			items.add(SettingItem.newSetting(getString(R.string.profile_gender), Settings.GENDER));
		}

		/**
		 * Colors and the disclosure icon are the same for every row, so they are applied once at
		 * creation instead of on each bind; views lacking a divider, value or indicator are
		 * skipped.
		 */
		@Override
		public AbstractSettingHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			AbstractSettingHolder holder = null;
			View view = null;
			LayoutInflater inflater = LayoutInflater.from(getContext());
			switch( viewType )
			{
				case SettingItem.TYPE_PLAIN: // setting item
					view = inflater.inflate(R.layout.v2_tile_setting_item, parent, false);
					holder = new SettingHolder(view);
					break;
				case SettingItem.TYPE_DISCLOSABLE: // disclosable item
					view = inflater.inflate(R.layout.v2_tile_setting_disclosable_item, parent, false);
					holder = new DisclosableHolder(view);
					break;
			}
			if( holder != null )
			{
				// Wires the holder's selection back to onItemSelected on this adapter.
				holder.setListener(this);
			}
			if( view != null )
			{
				view.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_settings_table_bg, null));
				View divider = view.findViewById(R.id.setting_item_divider);
				if( divider != null )
				{
					divider.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.settings_divider_bg, null));
				}
				TextView valueView = view.findViewById(R.id.setting_item_value_view);
				if( valueView != null )
				{
					valueView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.gray20, null));
				}
				ImageView disclosureView = view.findViewById(R.id.setting_item_disclosure_indicator);
				if( disclosureView != null )
				{
					disclosureView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.v2_grey_disclosure_indicator, null));
				}
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(AbstractSettingHolder holder, int position)
		{
			// The holder is given its position so that a tap reports the row, which onItemSelected
			// maps back to a setting id.
			holder.setSettingPosition(position);
			SettingItem item = getItem(position);
			switch( item.getType() )
			{
				case SettingItem.TYPE_PLAIN: // setting item
					SettingHolder settingHolder = (SettingHolder) holder;
					settingHolder.titleView.setText(item.getName());
					settingHolder.valueView.setText(getSettingValue(item.getId()));
					if( mustDisplayDivider(position) )
					{
						settingHolder.divider.setVisibility(View.VISIBLE);
					}
					else
					{
						settingHolder.divider.setVisibility(View.GONE);
					}

					// Holders are recycled, so the info button is hidden and its listener cleared
					// on every other row; otherwise a reused FTP holder would keep showing it.
					if( item.getId() == Settings.FTP )
					{
						settingHolder.infoButton.setVisibility(View.VISIBLE);
						settingHolder.infoButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								DialogFragment f = HistoryDialogFactory.getInstance().newMessageDialogFragment(getString(R.string.ftp_description));
								f.show(getChildFragmentManager(), f.getClass().getName());
							}
						});
					}
					else
					{
						settingHolder.infoButton.setVisibility(View.GONE);
						settingHolder.infoButton.setOnClickListener(null);
					}
					break;

				case SettingItem.TYPE_DISCLOSABLE: // disclosable item
					DisclosableHolder disclosableHolder = (DisclosableHolder) holder;
					disclosableHolder.titleView.setText(item.getName());
					if( mustDisplayDivider(position) )
					{
						disclosableHolder.divider.setVisibility(View.VISIBLE);
					}
					else
					{
						disclosableHolder.divider.setVisibility(View.GONE);
					}
					break;
			}
		}

		/**
		 * The item type doubles as the view type, which is why onCreateViewHolder switches on the
		 * same constants.
		 */
		@Override
		public int getItemViewType(int position)
		{
			SettingItem item = getItem(position);
			return item.getType();
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}

		/**
		 * Turns a row position into its setting id and runs that row's action.
		 */
		@Override
		public void onItemSelected(int position)
		{
			SettingItem item = getItem(position);
			onSettingSelected(item.getId());
		}

		/**
		 * Returns the no-value text by default; while parameters is null every row shows it except
		 * gender, which reads the controller's user independently.
		 */
		private String getSettingValue(int id)
		{
			String sb = getString(R.string.no_value);
			if( parameters != null )
			{
				if( id == Settings.AGE )
				{
					return parameters.getAge()+"";
				}
				else if( id == Settings.DISTANCE_UNITS )
				{
					StringBuilder sbb = new StringBuilder();
					if( parameters.getDistanceUnits() == Constants.DistanceUnits.KILOMETERS )
					{
						sbb.append(getString(R.string.unit_km)).append(", ").append(getString(R.string.unit_meters));
					}
					else
					{
						sbb.append(getString(R.string.unit_miles)).append(", ").append(getString(R.string.unit_feet));
					}
					return sbb.toString();
				}
				else if( id == Settings.MAX_HR )
				{
					return parameters.getMaxHeartRate()+"";
				}
				else if( id == Settings.WEIGHT )
				{
					return parameters.getWeight()+"";
				}
				else if( id == Settings.WEIGHT_UNITS )
				{
					return parameters.getWeightUnits() == Constants.WeightUnits.KILOGRAMS
						? getString(R.string.unit_kg)
						: getString(R.string.unit_lb);
				}
				else if( id == Settings.LANGUAGE )
				{
					// Falls back to the device default locale when none is stored, so the row
					// still names a language.
					Locale locale = parameters.getLocale();
					if( locale == null )
					{
						locale = Locale.getDefault();
					}
					return localeToString(locale);
				}
				else if( id == Settings.FTP )
				{
					return parameters.getFtp()+"";
				}
				else if( id == Settings.BIRTH_DATE )
				{
					// A missing birth date returns null, leaving the value text empty instead of
					// showing the no-value text; otherwise the date uses the device's short date
					// format.
					if( parameters.getBirthDate() == null )
					{
						return null;
					}
					else
					{
						java.text.DateFormat df = DateFormat.getDateFormat(getContext());
						return df.format(parameters.getBirthDate());
					}
				}
			}
			// Only M, F and N have labels; any other value, or an existing user with no gender,
			// shows the no-value text.
			if( id == Settings.GENDER )
			{
				User user = controller != null ? controller.getCurrentUser() : null;
				if( user != null )
				{
					String gender = user.getGender();
					sb = getString(R.string.no_value);
					if( "M".equals(gender) )
					{
						sb = getString(R.string.profile_gendermale);
					}
					else if( "F".equals(gender) )
					{
						sb = getString(R.string.profile_genderfemale);
					}
					else if( "N".equals(gender) )
					{
						sb = getString(R.string.profile_genderother);
					}
				}
			}

			return sb;
		}

		/**
		 * The last row never gets a divider; for any other row the next row's type decides, so
		 * with ten rows, position 9 returns false and position 8 checks row 9.
		 */
		private boolean mustDisplayDivider(int position)
		{
			int pos = position == items.size()-1 ? -1 : position + 1;
			if( pos != -1 )
			{
				SettingItem item = getItem(pos);
				// divider only when the next item is a disclosable (3) or setting (1) item
				return item.getType() == SettingItem.TYPE_DISCLOSABLE || item.getType() == SettingItem.TYPE_PLAIN;
			}
			return false;
		}

		private SettingItem getItem(int position)
		{
			return items.get(position);
		}
	}
}
