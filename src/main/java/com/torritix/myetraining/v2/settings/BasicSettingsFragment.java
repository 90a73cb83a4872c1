/*
 * Shows the basic settings screen as a vertical list of section headers, value rows, disclosure
 * rows, a trainer card and an action row, all built by an inner adapter. A tap on a row goes from
 * its holder to the adapter's onItemSelected and then to onSettingSelected. That method either
 * opens a picker dialog, tagged with a Tags constant, or sends an event Bundle to the
 * SettingsController host. Picked values come back through the dialog callback methods, which
 * write into the Parameters object, redraw the list and pass UPDATE events to the host. The calls
 * must run in order: onAttach captures the host, onCreateView builds the adapter, and onStart
 * loads the parameters and wires the back and help buttons. The callbacks rely on all three having
 * run.
 */
package com.torritix.myetraining.v2.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.settings.holders.AbstractSettingHolder;
import com.torritix.myetraining.v2.settings.holders.ActionHolder;
import com.torritix.myetraining.v2.settings.holders.DisclosableHolder;
import com.torritix.myetraining.v2.settings.holders.HeaderHolder;
import com.torritix.myetraining.v2.settings.holders.SettingHolder;
import com.torritix.myetraining.v2.settings.holders.SettingItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks on the back and help buttons itself. Through the callback interfaces of the two
 * dialog factories, the result methods further down are where values picked in the dialogs arrive.
 */
public class BasicSettingsFragment extends Fragment implements
        View.OnClickListener,
        SettingsDialogFactory.BasicSettingsDialogCallbacks,
        SettingsDialogFactory.SelectLanguageCallbacks,
        HistoryDialogFactory.SelectDateCallbacks {


    /**
     * Set only in onAttach, and only when the host context implements SettingsController. Every
     * event send is guarded by a null check, so without such a host a selection updates only the
     * local Parameters object and the list.
     */
    private SettingsController container;

    /**
     * Builds the class-scoped fragment tags in Tags. Tags is a nested class that is initialised on
     * first use, and by then this outer static field already holds a value.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(BasicSettingsFragment.class);

    /**
     * Tags passed to DialogFragment.show. SELECT_LANGUAGE is also looked up with findFragmentByTag
     * in onLanguageSelected, so both places must use the same constant.
     */
    private static class Tags {

        static final String SELECT_AGE =
                KEY_CREATOR.tag("SELECT_AGE");

        static final String SELECT_BIRTH_DATE =
                KEY_CREATOR.tag("SELECT_BIRTH_DATE");

        static final String SELECT_DISTANCE_UNITS =
                KEY_CREATOR.tag("SELECT_DISTANCE_UNITS");

        static final String SELECT_MAX_HR =
                KEY_CREATOR.tag("SELECT_MAX_HR");

        static final String SELECT_WEIGHT =
                KEY_CREATOR.tag("SELECT_WEIGHT");

        static final String SELECT_WEIGHT_UNITS =
                KEY_CREATOR.tag("SELECT_WEIGHT_UNITS");

        static final String SELECT_LANGUAGE =
                KEY_CREATOR.tag("SELECT_LANGUAGE");

        static final String CONFIRM_HR_ZONE_REGENERATION =
                KEY_CREATOR.tag("CONFIRM_HR_ZONE_REGENERATION");

        static final String CONFIRM_POWER_ZONES_REGENERATION =
                KEY_CREATOR.tag("CONFIRM_POWER_ZONES_REGENERATION");

        /**
         * The key string here differs from the constant name. Code always refers to the constant,
         * so only the key text changes.
         */
        static final String SELECT_FTP =
                KEY_CREATOR.tag("SELECT_FTP_DIALOG");
    }

    /**
     * Row identifiers. They are stored in each SettingItem and compared in getSettingValue and
     * onSettingSelected, so each value must stay distinct.
     */
    private static class Settings {

        static final int DISTANCE_UNITS = 0;

        static final int WEIGHT_UNITS   = 1;

        static final int MAX_HR         = 2;

        static final int HR_ZONE        = 3;

        static final int AGE            = 4;

        static final int WEIGHT         = 5;

        static final int HELP           = 6;

        static final int CONTACT_US     = 7;

        static final int ADVANCED_SETTINGS = 8;

        static final int LANGUAGE = 9;

        static final int FTP = 10;

        static final int POWER_ZONES = 11;

        static final int BIRTH_DATE = 12;

        static final int ZENDESK = 13;
    }

    // UI references
    private View backButton;
    /**
     * Created in onCreateView. The result callbacks call notifyDataSetChanged on it, so they
     * assume the view has already been built.
     */
    private SettingsAdapter adapter;
    private View helpButton;

    /**
     * Null until onStart copies in the host's reference. While it is null, every row shows the
     * no_value text and taps are ignored. The result callbacks dereference it without a check.
     */
    private Parameters parameters;

    /**
     * A non-static inner class, so it reads the fragment's parameters and container fields and
     * calls getString directly. Its own only state is the item list.
     */
    private class SettingsAdapter extends RecyclerView.Adapter<AbstractSettingHolder>
        implements AbstractSettingHolder.SettingItemSelectedListener {

        /**
         * A fixed, ordered list built once. Adapter positions index straight into it, and both the
         * view type and the click id are read from the item at that position.
         */
        private final List<SettingItem> items = new ArrayList<>();

        SettingsAdapter() {
            // Builds the rows in the constructor. getString needs an attached fragment, which
            // holds here because the adapter is created in onCreateView.
            setup();
        }

        private void setup() {
            // Resulting order: 0 header, 1 language, 2 distance units, 3 weight units, 4 max HR, 5
            // FTP, 6 HR zones, 7 power zones, 8 birth date, 9 weight, 10 trainer header, 11
            // trainer, 12 help, 13 contact, 14 ticket, 15 advanced action, for 16 items.
            items.add(
                    SettingItem.newHeader(getString(R.string.configuration))
            );
            items.add(
                    SettingItem.newSetting(getString(R.string.language), Settings.LANGUAGE)
            );

            items.add(
                    SettingItem.newSetting(getString(R.string.distance_units), Settings.DISTANCE_UNITS)
            );
            items.add(
                    SettingItem.newSetting(getString(R.string.weight_unit), Settings.WEIGHT_UNITS)
            );
            items.add(
                    SettingItem.newSetting(getString(R.string.max_heart_rate), Settings.MAX_HR)
            );
            // The title is formatted as "long name (short name)", taken from the two FTP string
            // resources.
            items.add(
                    SettingItem.newSetting(
                            String.format("%s (%s)",
                                    getString(R.string.ftp_long),
                                    getString(R.string.ftp)),
                            Settings.FTP
                    )
            );
            items.add(
                    SettingItem.newDisclosable(getString(R.string.hr_zones), Settings.HR_ZONE)
            );
            items.add(
                    SettingItem.newDisclosable(getString(R.string.power_zones), Settings.POWER_ZONES)
            );
            items.add(
                    SettingItem.newSetting(getString(R.string.birth_date), Settings.BIRTH_DATE)
            );
            items.add(
                    SettingItem.newSetting(getString(R.string.weight), Settings.WEIGHT)
            );
            items.add(
                    SettingItem.newHeader(getString(R.string.trainer_configuration))
            );
            // The trainer row carries no name of its own. onBindViewHolder fills in its name and
            // picture from the container's trainer.
            items.add(
                    SettingItem.newTrainer()
            );
            items.add(
                    SettingItem.newDisclosable(getString(R.string.online_help), Settings.HELP)
            );
            items.add(
                    SettingItem.newDisclosable(getString(R.string.contact_us), Settings.CONTACT_US)
            );
            items.add(
                    SettingItem.newDisclosable(getString(R.string.button_open_ticket), Settings.ZENDESK)
            );
            items.add(
                    SettingItem.newAction(getString(R.string.advanced_configuration), Settings.ADVANCED_SETTINGS)
            );
        }

        /**
         * Scans the whole list and keeps overwriting the match, so it returns the last plain row
         * with this id, or -1 when there is none. Disclosable rows never match, even when their id
         * is equal.
         */
        int getSettingItemPosition(int settingId) {
            int position = -1;

            for (int i = 0; i < items.size(); i++) {
                SettingItem item = items.get(i);
                if (item.getType() == SettingItem.TYPE_PLAIN && item.getId() == settingId) {
                    position = i;
                }
            }

            return position;
        }

        @Override
        public AbstractSettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null for a view type that none of the cases below handles.
            AbstractSettingHolder holder = null;

            // Inflates through the activity's inflater, so this needs the fragment to be attached.
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // view types: 0 header, 1 setting, 2 trainer, 3 disclosable, 4 action
            switch(viewType) {
                case SettingItem.TYPE_HEADER:
                    View headerView = inflater.inflate(R.layout.v2_tile_setting_header_item, parent, false);
                    holder = new HeaderHolder(headerView);
                    break;

                case SettingItem.TYPE_PLAIN:
                    View settingView = inflater.inflate(R.layout.v2_tile_setting_item, parent, false);
                    holder = new SettingHolder(settingView);
                    break;

                case SettingItem.TYPE_TRAINER:
                    View trainerView = inflater.inflate(R.layout.v2_tile_setting_trainer_item, parent, false);
                    holder = new TrainerHolder(trainerView);
                    break;

                case SettingItem.TYPE_ACTION:
                    View actionView = inflater.inflate(R.layout.v2_tile_setting_action_item, parent, false);
                    holder = new ActionHolder(actionView);
                    break;

                case SettingItem.TYPE_DISCLOSABLE:
                    View disclosableView = inflater.inflate(R.layout.v2_tile_setting_disclosable_item, parent, false);
                    holder = new DisclosableHolder(disclosableView);
                    break;
            }

            // Routes clicks on the holder back to onItemSelected in this adapter.
            if (holder != null)
                holder.setListener(this);

            return holder;
        }

        @Override
        public void onBindViewHolder(AbstractSettingHolder holder, int position) {
            // Stores the position so that the holder can report which row was clicked.
            holder.setSettingPosition(position);
            SettingItem item = items.get(position);

            if (item.getType() == SettingItem.TYPE_HEADER) {
                // downcast to specific implementation
                HeaderHolder header = (HeaderHolder)holder;
                header.titleView.setText(item.getName());
            } else if (item.getType() == SettingItem.TYPE_PLAIN) {
                SettingHolder setting = (SettingHolder)holder;
                setting.titleView.setText(item.getName());
                setting.valueView.setText(getSettingValue(item.getId()));

                // Draws a divider under this row only when the next row is a plain or disclosable
                // row (see mustDisplayDivider).
                if (mustDisplayDivider(position))
                    setting.divider.setVisibility(View.VISIBLE);
                else
                    setting.divider.setVisibility(View.GONE);

                // Only the FTP row shows the info button. Its listener opens a message dialog with
                // the FTP description, using the dialog's class name as the fragment tag.
                if (item.getId() == Settings.FTP) {
                    setting.infoButton.setVisibility(View.VISIBLE);

                    setting.infoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogFragment fragment = HistoryDialogFactory
                                    .getInstance()
                                    .newMessageDialogFragment(getString(R.string.ftp_description));

                            fragment.show(getChildFragmentManager(), fragment.getClass().getName());
                        }
                    });
                } else {
                    // The button is hidden and its listener cleared for every other row because
                    // RecyclerView reuses holders. Without this, a holder that last showed FTP
                    // would keep its button and listener.
                    setting.infoButton.setVisibility(View.GONE);
                    setting.infoButton.setOnClickListener(null);
                }

                setting.fixup();

            } else if (item.getType() == SettingItem.TYPE_TRAINER) {
                String trainerName = "";
                TrainerHolder trainerHolder = (TrainerHolder)holder;

                // With no container or no trainer, the name is empty and the image view is left as
                // it is.
                if (container == null || container.getTrainer() == null)
                    trainerName = "";
                else {
                    Trainer t = container.getTrainer();
                    trainerName = t.getName();
                    int trainerId = t.getCode();

                    if (trainerId >= 0) {
                        String url = String.format("assets://trainer_pics/%d_t.jpg", trainerId);
                        ImageLoader.getInstance().displayImage(url, trainerHolder.imageView);
                    }
                }

                trainerHolder.nameView.setText(trainerName);

            } else if (item.getType() == SettingItem.TYPE_ACTION) {
                ((ActionHolder)holder).titleView.setText(item.getName());

            } else if (item.getType() == SettingItem.TYPE_DISCLOSABLE) {
                DisclosableHolder disclosableHolder = (DisclosableHolder)holder;
                disclosableHolder.titleView.setText(item.getName());

                if (mustDisplayDivider(position))
                    disclosableHolder.divider.setVisibility(View.VISIBLE);
                else
                    disclosableHolder.divider.setVisibility(View.GONE);
            }
        }

        @Override
        public void onItemSelected(int position) {
            SettingItem item = getItem(position);
            // Dispatches on the id of the tapped item, not on its position.
            onSettingSelected(item.getId());
        }

        @Override
        public int getItemViewType(int position) {
            SettingItem item = getItem(position);
            // The view type is the item's type constant, so onCreateViewHolder and
            // onBindViewHolder can choose the holder class from it.
            return item.getType();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        SettingItem getItem(int position) {
            return items.get(position);
        }

        private String getSettingValue(int id) {
            // Starts from the no_value text. Ids that no branch handles, such as HR_ZONE or HELP,
            // keep it, and so does every id while parameters is null.
            String value = getString(R.string.no_value);

            if (parameters == null)
                return value;

            if (id == Settings.AGE)
                value = "" + parameters.getAge();

            else if (id == Settings.DISTANCE_UNITS) {
                StringBuilder builder = new StringBuilder();

                // Anything other than KILOMETERS is shown as the miles and feet pair, so this
                // displays one of exactly two texts.
                if (parameters.getDistanceUnits() == Constants.DistanceUnits.KILOMETERS) {
                    builder.append(getString(R.string.unit_km))
                            .append(", ")
                            .append(getString(R.string.unit_meters));

                } else {
                    builder.append(getString(R.string.unit_miles))
                            .append(", ")
                            .append(getString(R.string.unit_feet));
                }

                value = builder.toString();

            } else if (id == Settings.MAX_HR)
                value = "" + parameters.getMaxHeartRate();

            else if (id == Settings.WEIGHT)
                value = "" + parameters.getWeight();

            else if (id == Settings.WEIGHT_UNITS)
                value = parameters.getWeightUnits() == Constants.WeightUnits.KILOGRAMS ? getString(R.string.unit_kg) : getString(R.string.unit_lb);

            else if (id == Settings.LANGUAGE) {
                // With no locale stored, the device default locale is what gets described.
                Locale l = parameters.getLocale();
                if (l == null)
                    l = Locale.getDefault();

                value = localeToString(l);

            } else if (id == Settings.FTP) {
                value = "" + parameters.getFtp();

            } else if (id == Settings.BIRTH_DATE) {
                Date date = parameters.getBirthDate();

                // With no birth date, this returns null straight away instead of the no_value
                // text.
                if (date == null) {
                    return null;
                } else {
                    // Formats with the device's short date format from
                    // android.text.format.DateFormat, which follows the user's locale and
                    // settings.
                    java.text.DateFormat format = DateFormat.getDateFormat(getContext());
                    return format.format(date);
                }
            }

            return value;
        }

        private boolean mustDisplayDivider(int position) {
            // The last row never gets a divider. For example, weight at index 9 is followed by the
            // trainer header, so it gets none, while language at index 1 is followed by distance
            // units and gets one.
            if (position == getItemCount() - 1) {
                return false;
            } else {
                SettingItem item = getItem(position + 1);

                if (item.getType() == SettingItem.TYPE_DISCLOSABLE || item.getType() == SettingItem.TYPE_PLAIN)
                    return true;
                else
                    return false;
            }
        }

        /**
         * Most languages match on language code alone, so any country variant (e.g. fr_CA or
         * zh_CN) gets the same name. Korean compares the whole Locale, so only the bare "ko" locale
         * matches it. Any unlisted language shows no_value.
         */
        private String localeToString(Locale l) {

            // Locale.getLanguage returns the lowercase language code, so this is a plain string
            // match against each known code.
            if (l.getLanguage().equals(Locale.ENGLISH.getLanguage().toLowerCase())) {
                return getString(R.string.english);
            } else if (l.getLanguage().equals(Locale.ITALIAN.getLanguage().toLowerCase())) {
                return getString(R.string.italian);
            } else if (l.getLanguage().equals(Locale.GERMAN.getLanguage().toLowerCase())) {
                return getString(R.string.german);
            } else if (l.getLanguage().equals(Locale.FRENCH.getLanguage().toLowerCase())) {
                return getString(R.string.french);
            } else if (l.getLanguage().equalsIgnoreCase("nl")) {
                return getString(R.string.dutch);
            } else if (l.getLanguage().equalsIgnoreCase("es")) {
                return getString(R.string.spanish);
            } else if (l.getLanguage().equals(Locale.JAPANESE.getLanguage().toLowerCase())) {
                return getString(R.string.japanese);
            } else if (l.getLanguage().equalsIgnoreCase("pl")) {
                return getString(R.string.polish);
            } else if (l.getLanguage().equals(Locale.CHINESE.getLanguage().toLowerCase())) {
                return getString(R.string.chinese);
            } else if (l.equals(Locale.KOREAN)) {
                return getString(R.string.korean);
            } else
                return getString(R.string.no_value);
        }
    }

    /**
     * Takes no arguments. All state comes from the host in onAttach and onStart.
     */
    public static BasicSettingsFragment newInstance() {
        return new BasicSettingsFragment();
    }

    @Override
    public void onAgeSelected(int age) {
        // Assumes parameters has been loaded in onStart.
        parameters.setAge(age);

        // Derives max heart rate as 220 minus age only while it is still 0, so a value the user
        // set is never overwritten. For age 33 this gives 187. Math.max keeps it at 0 for any age
        // above 220.
        if (parameters.getMaxHeartRate() == 0) {
            int mhr = Math.max(0, 220 - age);
            parameters.setMaxHeartRate(mhr);
        }

        // Redraws every row, because the age can also change the max HR value shown.
        adapter.notifyDataSetChanged();

        if (container != null) {
            Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_AGE);
            event.putInt(SettingsController.Keys.VALUE, age);
            container.handleEvent(event);
        }
    }

    @Override
    public void onDistanceUnitsSelected(int units) {
        parameters.setDistanceUnits(units);
        adapter.notifyDataSetChanged();

        if (container != null) {
            Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_DISTANCE_UNITS);
            event.putInt(SettingsController.Keys.VALUE, units);
            container.handleEvent(event);
        }
    }

    @Override
    public void onMaxHeartRateSelected(int maxHeartRate) {
        // Stored and shown before the host hears of it. The zone check below runs only when a host
        // exists.
        parameters.setMaxHeartRate(maxHeartRate);
        adapter.notifyDataSetChanged();

        if (container != null) {
            Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_MAX_HR);
            event.putInt(SettingsController.Keys.VALUE, maxHeartRate);
            container.handleEvent(event);

            // A value of 0 or less skips zone handling. For a positive value, the stored HR zones
            // of the current user are counted, using user id 0 when the host has no user.
            if (maxHeartRate > 0) {
                HeartRateZoneHelper zoneHelper = HeartRateZoneHelper.getInstance(getContext());
                User u = container.getCurrentUser();
                long userID = (u != null) ? u.getId() : 0L;
                long zonesNr = zoneHelper.countForUser(userID);

                // With no zones yet, regeneration is requested right away. Otherwise the user is
                // asked first, and the answer arrives in onHrZoneRegenerationConfirmed.
                if (zonesNr == 0) {
                    Bundle buildEvent = SettingsController.Events.make(SettingsController.Events.REGENERATE_HR_ZONE_REQUESTED);
                    container.handleEvent(buildEvent);

                } else {
                    try {
                        SettingsDialogFactory.getInstance()
                                .newConfirmRenenerateHrZones()
                                .show(getChildFragmentManager(), Tags.CONFIRM_HR_ZONE_REGENERATION);

                    } catch (Exception ex) {
                        // A failure to show the dialog, such as after the state has been saved, is
                        // only printed. Max HR stays updated, and no zone regeneration is
                        // requested.
                        ex.printStackTrace();
                    }
                }
            }


        }
    }

    @Override
    public void onHrZoneRegenerationConfirmed(boolean confirmed) {
        // A declined confirmation sends nothing, so the existing zones stay as they are.
        if (confirmed && container != null) {
            Bundle buildEvent = SettingsController.Events.make(SettingsController.Events.REGENERATE_HR_ZONE_REQUESTED);
            container.handleEvent(buildEvent);
        }
    }

    @Override
    public void onPowerZoneRegenerationConfirmed(boolean confirmed) {
        // Same pattern as the HR case, for power zones after an FTP change.
        if (confirmed && container != null) {
            Bundle buildEvent = SettingsController.Events.make(SettingsController.Events.REGENERATE_POWER_ZONES_REQUESTED);
            container.handleEvent(buildEvent);
        }
    }

    @Override
    public void onWeightSelected(int weight) {
        parameters.setWeight(weight);
        adapter.notifyDataSetChanged();

        if (container != null) {
            Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_WEIGHT);
            event.putInt(SettingsController.Keys.VALUE, weight);
            container.handleEvent(event);
        }
    }

    @Override
    public void onWeightUnitsSelected(int units) {
        // The old unit must be read before it is overwritten, so that the conversion below knows
        // which direction to convert.
        int oldUnits = parameters.getWeightUnits();
        parameters.setWeightUnits(units);
        adapter.notifyDataSetChanged();

        // The host first receives the new unit and then, if the unit changed, a separate
        // UPDATE_WEIGHT with the converted number.
        if (container != null) {
            Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_WEIGHT_UNITS);
            event.putInt(SettingsController.Keys.VALUE, units);
            container.handleEvent(event);
        }

        // Picking the unit that is already set leaves the weight untouched, which avoids rounding
        // drift from converting back and forth.
        if (oldUnits != units) {
            int nw;
            // Converts in double and then rounds to a whole number. For example, a converted 154.3
            // is stored as 154, so repeated switching can shift the weight by a unit.
            double cw = (double)parameters.getWeight();

            if (oldUnits == Constants.WeightUnits.KILOGRAMS) {
                // oldUnits are kg, we must convert them to lb
                nw = (int)Math.round( Converters.convertKilogramsToPounds(cw));
            } else {
                nw = (int)Math.round( Converters.convertPoundsToKilograms(cw));
            }

            parameters.setWeight(nw);
            adapter.notifyDataSetChanged();

            if (container != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_WEIGHT);
                event.putInt(SettingsController.Keys.VALUE, nw);
                container.handleEvent(event);
            }
        }
    }

    @Override
    public void onDateSelected(Date date, int requestCode) {
        // A cancelled pick, which arrives as null, changes nothing.
        if (date == null)
            return;


        parameters.setBirthDate(date);

        // Splits the birth date into year, month and day. The same Calendar is then reused for
        // today's date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(new Date());
        int ac = calendar.get(Calendar.YEAR);

        // Age is the difference of calendar years, less one while this year's birthday has not
        // yet been reached.
        int age = ac - year;
        // Calendar.MONTH is zero-based on both sides, so the comparison stays consistent. Example:
        // born 15 June 1990, and today is 10 March 2024: 2024 minus 1990 is 34, March comes before
        // June, so the age is 33.
        if (calendar.get(Calendar.MONTH) < month
                || (calendar.get(Calendar.MONTH) == month && calendar.get(Calendar.DAY_OF_MONTH) < day))
            age--;

        parameters.setAge(age);

        // Same default as in onAgeSelected: max HR is derived only while it is still 0.
        if (parameters.getMaxHeartRate() == 0) {
            int mhr = Math.max(0, 220 - age);
            parameters.setMaxHeartRate(mhr);
        }

        adapter.notifyDataSetChanged();

        // Only the age is sent to the host. The birth date is stored in parameters alone.
        if (container != null) {
            Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_AGE);
            event.putInt(SettingsController.Keys.VALUE, age);
            container.handleEvent(event);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any other host leaves container null, which silences every event send in this fragment.
        if (context instanceof SettingsController)
            container = (SettingsController)context;
    }

    @Override
    public void onClick(View v) {
        // Serves only the back and help buttons, which get this listener in onStart. Any other
        // view id does nothing.
        int id = v.getId();

        if (id == R.id.back_button) {
            if (container != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.BACK);
                container.handleEvent(event);
            }

        } else if (id == R.id.help_button) {
            if (container != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.HELP_REQUESTED);
                container.handleEvent(event);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The layout must contain back_button, help_button and parameters_recycler_view. All three
        // are looked up below.
        View root = inflater.inflate(R.layout.v2_fragment_basic_settings, parent, false);

        backButton = root.findViewById(R.id.back_button);
        
        // setup the list of items
        adapter = new SettingsAdapter();

        // setup the help button
        helpButton = root.findViewById(R.id.help_button);

        // Setup the recycler view
        RecyclerView mRecyclerView = (RecyclerView)root.findViewById(R.id.parameters_recycler_view);
        // A vertical, non-reversed list.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Parameters are read again on each start. Later setters act on whatever object
        // getParameters returned.
        if (container != null) {
            parameters = container.getParameters();
        }

        // Button listeners are attached here rather than in onCreateView, so the buttons react
        // only once the fragment has started.
        backButton.setOnClickListener(this);

        helpButton.setOnClickListener(this);
    }

    private void onSettingSelected(int id) {
        // Until parameters is loaded, every tap is ignored, including rows that only send events
        // to the host.
        if (parameters == null)
            return;

        if (id == Settings.DISTANCE_UNITS) {
            try {
                // Each picker opens with the current value and its own tag. The chosen value comes
                // back through the matching on...Selected callback.
                SettingsDialogFactory.getInstance()
                    .newSelectDistanceUnitsDialog(parameters.getDistanceUnits())
                    .show(getChildFragmentManager(), Tags.SELECT_DISTANCE_UNITS);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (id == Settings.WEIGHT_UNITS) {
            try {
                SettingsDialogFactory.getInstance()
                        .newSelectWeightUnitsDialogFragment(parameters.getWeightUnits())
                        .show(getChildFragmentManager(), Tags.SELECT_WEIGHT_UNITS);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (id == Settings.MAX_HR) {
            try {
                SettingsDialogFactory.getInstance()
                        .newSelectMaxHeartRateDialogFragment(parameters.getMaxHeartRate())
                        .show(getChildFragmentManager(), Tags.SELECT_MAX_HR);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (id == Settings.AGE) {
            try {
                SettingsDialogFactory.getInstance()
                        .newSelectAgeDialogFragment(parameters.getAge())
                        .show(getChildFragmentManager(), Tags.SELECT_AGE);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (id == Settings.WEIGHT) {
            try {
                SettingsDialogFactory.getInstance()
                        .newSelectWeightDialogFragment(parameters.getWeight())
                        .show(getChildFragmentManager(), Tags.SELECT_WEIGHT);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (id == Settings.HR_ZONE) {
            // The HR zones, help, power zones, ticket, advanced and contact rows open nothing
            // here. They only send an event to the host.
            if (container != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.HR_ZONE_REQUESTED);
                container.handleEvent(event);
            }

        } else if (id == Settings.HELP) {
            if (container != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.ONLINE_HELP_REQUESTED);
                container.handleEvent(event);
            }

        } else if (id == Settings.POWER_ZONES) {
            if (container != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.POWER_ZONES_REQUESTED);
                container.handleEvent(event);
            }

        } else if (id == Settings.ZENDESK) {
            if (container != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.ZENDESK);
                container.handleEvent(event);
            }

        } else if (id == Settings.ADVANCED_SETTINGS) {
            if (container != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.ADVANCED_CONFIGURATION_REQUESTED);
                container.handleEvent(event);
            }

        } else if (id == Settings.LANGUAGE) {
            try {
                SettingsDialogFactory.getInstance()
                        .newSelectLanguageDialogFragment(parameters.getLocale())
                        .show(getChildFragmentManager(), Tags.SELECT_LANGUAGE);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (id == Settings.FTP) {
            // Opens with the current FTP. The result arrives in onFtpSelected.
            SettingsDialogFactory.getInstance().newSelectFtpDialog(parameters.getFtp())
                    .show(getChildFragmentManager(), Tags.SELECT_FTP);

        } else if (id == Settings.CONTACT_US) {
            if (container != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.CONTACT_US);
                container.handleEvent(event);
            }

        } else if (id == Settings.BIRTH_DATE) {
        try {
            // Passes the stored birth date, which may be null, and request code 0. The result
            // arrives in onDateSelected.
            HistoryDialogFactory.getInstance()
                    .newSelectDateDialogFragment(
                            parameters.getBirthDate(),
                            0)
                    .show(getChildFragmentManager(), Tags.SELECT_BIRTH_DATE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    }

    @Override
    public void onLanguageSelected(Locale locale, String tag) {
        // Removes the language dialog by the tag it was shown with, so that it is gone before the
        // host handles the change.
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(Tags.SELECT_LANGUAGE);

        if (fragment != null)
            fm.beginTransaction().remove(fragment).commit();

        if (container != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.LANGUAGE_CHANGED);
            // Locale is Serializable, so it goes into the Bundle with putSerializable. Neither
            // parameters nor the list is changed here. The new locale goes only to the host.
            event.putSerializable(SettingsController.Keys.VALUE,locale);
            container.handleEvent(event);
        }
    }

    @Override
    public void onFtpSelected(int ftp) {
        // Assumes parameters has been loaded, as in the other result callbacks.
        parameters.setFtp(ftp);
        adapter.notifyDataSetChanged();

        if (container != null) {
            Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_FTP);
            event.putInt(SettingsController.Keys.VALUE,ftp);
            container.handleEvent(event);

            // Same pattern as onMaxHeartRateSelected: with a positive FTP and no stored power
            // zones, the zones are built right away. Otherwise the user is asked, and the answer
            // arrives in onPowerZoneRegenerationConfirmed.
            if (ftp > 0) {
                PowerZoneHelper zoneHelper = PowerZoneHelper.getInstance(getContext());
                User u = container.getCurrentUser();
                long userID = (u != null) ? u.getId() : 0L;
                long zonesNr = zoneHelper.countForUser(userID);

                if (zonesNr == 0) {
                    Bundle buildEvent = SettingsController.Events.make(SettingsController.Events.REGENERATE_POWER_ZONES_REQUESTED);
                    container.handleEvent(buildEvent);

                } else {
                    try {
                        SettingsDialogFactory.getInstance()
                                .newConfirmReneneratePowerZones()
                                .show(getChildFragmentManager(), Tags.CONFIRM_POWER_ZONES_REGENERATION);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    // ========================================= HOLDERS ==========================================

    // Trainer holder
    private class TrainerHolder extends AbstractSettingHolder implements View.OnClickListener {

        /**
         * Filled in onBindViewHolder from the container's trainer, with an empty text when there
         * is none.
         */
        TextView nameView;

        ImageView imageView;

        View configureButton;

        /**
         * The three view ids must exist in the trainer row layout. The configure button gets its
         * listener once, here, and the listener is not reset when the holder is rebound.
         */
        TrainerHolder(View root) {
            super(root);
            nameView = (TextView)root.findViewById(R.id.setting_item_trainer_name);
            imageView = (ImageView)root.findViewById(R.id.setting_item_trainer_view);
            configureButton = root.findViewById(R.id.setting_item_trainer_configure_button);

            configureButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Sends the trainer wizard event to the host. Without a host, the tap does nothing.
            if (container != null) {
                Bundle event = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_LAUNCH);
                container.handleEvent(event);
            }
        }
    }
}
