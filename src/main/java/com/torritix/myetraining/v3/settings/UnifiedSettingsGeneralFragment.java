/*
 * Shows the general settings as a vertical list of rows: section headers, pick-lists for language,
 * distance units and weight units, two training-pause switches, a plus/minus counter for
 * auto-pause seconds, the app version, and help and support entries. Row values come from the
 * Parameters of the hosting activity, when that activity is a SettingsController, and from the
 * default SharedPreferences. Taps open selection dialogs in the child fragment manager or send
 * event Bundles to the controller. Dialog results come back through the callback methods, which
 * update Parameters where they can and forward an event. The view and adapter are created in
 * onCreateView, but the controller is picked up and the rows filled only later, in
 * onActivityCreated.
 */
package com.torritix.myetraining.v3.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.settings.SettingsController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The two dialog callback interfaces are implemented so that the methods below receive the values
 * chosen in the dialogs that onItemSelected opens.
 */
public class UnifiedSettingsGeneralFragment extends Fragment
        implements SettingsDialogFactory.BasicSettingsDialogCallbacks, SettingsDialogFactory.SelectLanguageCallbacks {

    /**
     * Source of the dialog tags in Tags; a dialog must be looked up with the same tag it was shown
     * with, as onLanguageSelected does for the language dialog.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(UnifiedSettingsGeneralFragment.class);

    /**
     * Set in onActivityCreated only when the hosting activity implements SettingsController. While
     * it is null, the language and unit rows show no_value, and taps, switches and dialog results
     * send no events.
     */
    private SettingsController controller;
    private RecyclerView recycler;
    /**
     * Created in onCreateView; refresh() and the unit callbacks call it directly, so they need the
     * view to have been created first.
     */
    private Adapter adapter;

    /**
     * The arguments are an empty Bundle, and the fragment reads nothing from them.
     */
    public static UnifiedSettingsGeneralFragment newInstance() {
        final Bundle args = new Bundle();
        final UnifiedSettingsGeneralFragment f = new UnifiedSettingsGeneralFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Rebinds every row, so each value is read again from Parameters and SharedPreferences; the
     * list of rows itself is not rebuilt.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.v3_fragment_unified_settings_general, container, false);

        recycler = v.findViewById(R.id.recycler);
        final RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recycler.setLayoutManager(manager);
        // this.new ties the inner Adapter to this fragment, whose getString, getValue,
        // onItemSelected and controller the rows use.
        adapter = this.new Adapter();
        recycler.setAdapter(adapter);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The controller is taken from the activity here, after the view exists; an activity that
        // does not implement SettingsController leaves it null.
        final FragmentActivity activity = getActivity();
        if(activity instanceof SettingsController) {
            controller = (SettingsController) activity;
        }

        // Builds the row list only now, once the controller is known, and notifies the
        // RecyclerView.
        adapter.refresh();
    }

    /**
     * Returns null whenever no controller is attached, and every caller checks for that.
     */
    private Parameters getParameters() {
        return (controller != null ? controller.getParameters() : null);
    }

    /**
     * The locale must be non-null. The first nine branches compare only the language code, so a
     * country variant still matches; for example, "it_CH" shows italian and zh_TW chinese. Korean
     * compares the whole Locale, so a locale with a country, such as ko_KR, falls through to
     * no_value.
     */
    private String localeToString(Locale locale) {
        if(locale.getLanguage().equals(Locale.ENGLISH.getLanguage().toLowerCase())) {
            return getString(R.string.english);
        } else if(locale.getLanguage().equals(Locale.ITALIAN.getLanguage().toLowerCase())) {
            return getString(R.string.italian);
        } else if(locale.getLanguage().equals(Locale.GERMAN.getLanguage().toLowerCase())) {
            return getString(R.string.german);
        } else if(locale.getLanguage().equals(Locale.FRENCH.getLanguage().toLowerCase())) {
            return getString(R.string.french);
        } else if(locale.getLanguage().equalsIgnoreCase("nl")) {
            return getString(R.string.dutch);
        } else if(locale.getLanguage().equalsIgnoreCase("es")) {
            return getString(R.string.spanish);
        } else if(locale.getLanguage().equals(Locale.JAPANESE.getLanguage().toLowerCase())) {
            return getString(R.string.japanese);
        } else if(locale.getLanguage().equalsIgnoreCase("pl")) {
            return getString(R.string.polish);
        } else if(locale.getLanguage().equals(Locale.CHINESE.getLanguage().toLowerCase())) {
            return getString(R.string.chinese);
        } else if(locale.equals(Locale.KOREAN)) {
            return getString(R.string.korean);
        } else {
            return getString(R.string.no_value);
        }
    }

    /**
     * Returns the text for a row's value. It starts from no_value, which is kept for rows with no
     * case below, such as headers and switches, and for Parameters-backed rows when no controller
     * is attached.
     */
    private String getValue(int item) {
        final Parameters params = getParameters();

        String value = getString(R.string.no_value);

        switch (item) {
            case UnifiedSettings.ITEM_LANGUAGE: {
                if(params != null) {
                    value = localeToString(params.getLocale());
                }

                break;
            }

            case UnifiedSettings.ITEM_DISTANCE_UNITS: {
                if(params != null) {
                    final StringBuilder sb = new StringBuilder();

                    // KILOMETERS shows the unit_km and unit_meters strings joined by ", "; any
                    // other unit value falls to unit_miles and unit_feet.
                    if(params.getDistanceUnits() == Constants.DistanceUnits.KILOMETERS) {
                        sb.append(getString(R.string.unit_km)).append(", ").append(getString(R.string.unit_meters));
                    } else {
                        sb.append(getString(R.string.unit_miles)).append(", ").append(getString(R.string.unit_feet));
                    }

                    value = sb.toString();
                }

                break;
            }

            case UnifiedSettings.ITEM_WEIGHT_UNITS: {
                if(params != null) {
                    // Only KILOGRAMS maps to unit_kg; every other value shows unit_lb.
                    value = getString(params.getWeightUnits() == Constants.WeightUnits.KILOGRAMS ? R.string.unit_kg : R.string.unit_lb);
                }

                break;
            }

            case UnifiedSettings.ITEM_AUTO_PAUSE_SECONDS: {
                // A missing key reads as 0, so the row shows "0"; a stored 15 is shown as "15".
                long seconds = 0;
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                if(preferences != null) {
                    seconds = preferences.getLong(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SECONDS, 0);
                }
                value = seconds + "";
                break;
            }

            case UnifiedSettings.ITEM_VERSION: {
                final Context ctx = getContext();
                // getContext() is null while the fragment is detached; the row then keeps
                // no_value.
                if(ctx != null) {
                    value = Utils.getInstance(ctx).getVersionName();
                }
            }
        }

        return value;
    }

    /**
     * Maps a tapped row to its action. Pick-list rows open a dialog seeded with the current value,
     * and help and support rows send an event to the controller. Any other item does nothing.
     */
    private void onItemSelected(int item) {
        switch (item) {
            case UnifiedSettings.ITEM_LANGUAGE: {
                // Any exception from building or showing the dialog is printed and not rethrown,
                // so a failed show only logs a stack trace.
                try {
                    final Parameters params = getParameters();
                    if(params != null) {
                        // onLanguageSelected later finds and removes this dialog by the
                        // SELECT_LANGUAGE tag.
                        SettingsDialogFactory.getInstance()
                                .newSelectLanguageDialogFragment(params.getLocale())
                                .show(getChildFragmentManager(), Tags.SELECT_LANGUAGE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case UnifiedSettings.ITEM_DISTANCE_UNITS: {
                try {
                    Parameters params = getParameters();
                    if(params != null) {
                        SettingsDialogFactory.getInstance()
                                .newSelectDistanceUnitsDialog(params.getDistanceUnits())
                                .show(getChildFragmentManager(), Tags.SELECT_DISTANCE_UNITS);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }

            case UnifiedSettings.ITEM_WEIGHT_UNITS: {
                try {
                    final Parameters params = getParameters();
                    if(params != null) {
                        SettingsDialogFactory.getInstance()
                                .newSelectWeightUnitsDialogFragment(params.getWeightUnits())
                                .show(getChildFragmentManager(), Tags.SELECT_WEIGHT_UNITS);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }

            case UnifiedSettings.ITEM_REQUEST_SUPPORT: {
                if(controller != null) {
                    // Only the event type is sent, with no value attached.
                    Bundle event = SettingsController.Events.make(SettingsController.Events.ZENDESK);
                    controller.handleEvent(event);
                }
                break;
            }
            case UnifiedSettings.ITEM_ONLINE_HELP: {
                if(controller != null) {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.HELP_REQUESTED);
                    controller.handleEvent(event);
                }
                break;
            }

        }
    }

    /**
     * No row on this screen opens the age, weight, heart-rate, FTP or zone dialogs, so these
     * interface methods are left empty.
     */
    @Override
    public void onAgeSelected(int age) {

    }

    @Override
    public void onWeightSelected(int weight) {

    }

    /**
     * Updates the local Parameters first, so that the rebind shows the new unit at once. It then
     * sends UPDATE_DISTANCE_UNITS with the unit under Keys.VALUE. With no controller, neither step
     * happens, because getParameters also returns null.
     */
    @Override
    public void onDistanceUnitsSelected(int units) {
        final Parameters params = getParameters();
        if(params != null) {
            params.setDistanceUnits(units);
            adapter.notifyDataSetChanged();
        }

        if(controller != null) {
            Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_DISTANCE_UNITS);
            event.putInt(SettingsController.Keys.VALUE, units);
            controller.handleEvent(event);
        }
    }

    /**
     * Follows the same two steps as onDistanceUnitsSelected, for weight units and
     * UPDATE_WEIGHT_UNITS.
     */
    @Override
    public void onWeightUnitsSelected(int units) {
        final Parameters params = getParameters();
        if(params != null) {
            params.setWeightUnits(units);
            adapter.notifyDataSetChanged();
        }

        if(controller != null) {
            Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_WEIGHT_UNITS);
            event.putInt(SettingsController.Keys.VALUE, units);
            controller.handleEvent(event);
        }
    }

    @Override
    public void onMaxHeartRateSelected(int maxHeartRate) {

    }

    @Override
    public void onFtpSelected(int ftp) {

    }

    @Override
    public void onHrZoneRegenerationConfirmed(boolean regenerate) {

    }

    @Override
    public void onPowerZoneRegenerationConfirmed(boolean regenerate) {

    }

    /**
     * Unlike the unit callbacks, this does not change Parameters and does not rebind. The language
     * row changes only when a later rebind reads a new locale from Parameters.
     */
    @Override
    public void onLanguageSelected(Locale locale, final String oldValue) {
        final FragmentManager fm = getChildFragmentManager();
        // Removes the language dialog if it is still attached under its tag; when no dialog is
        // found, the removal is skipped.
        final Fragment dlg = fm.findFragmentByTag(Tags.SELECT_LANGUAGE);
        if(dlg != null) {
            fm.beginTransaction().remove(dlg).commit();
        }

        if(controller != null) {
            Bundle event = SettingsController.Events.make(SettingsController.Events.LANGUAGE_CHANGED);
            // The Locale is carried as a Serializable under Keys.VALUE.
            event.putSerializable(SettingsController.Keys.VALUE, locale);
            controller.handleEvent(event);
        }
    }

    /**
     * Tags for the dialogs shown in the child fragment manager; each is built once, when Tags is
     * first loaded.
     */
    private static class Tags {
        static final String SELECT_DISTANCE_UNITS = KEY_CREATOR.tag("SELECT_DISTANCE_UNITS");
        static final String SELECT_WEIGHT_UNITS = KEY_CREATOR.tag("SELECT_WEIGHT_UNITS");
        static final String SELECT_LANGUAGE = KEY_CREATOR.tag("SELECT_LANGUAGE");
    }

    /**
     * Holds the fixed list of rows and binds each one to a holder chosen by its type; the values
     * and listeners come from the enclosing fragment.
     */
    private class Adapter extends RecyclerView.Adapter<UnifiedSettingsHolder> {

        /**
         * Rows in display order. A header row sets only a title; every other row also sets item
         * and type.
         */
        private List<UnifiedSettings> items = new ArrayList<>();

        /**
         * Adds twelve rows in display order: the general header, three pick-lists, the training
         * header, two switches, the seconds counter, the other header, version, online help and
         * contact. getString needs the fragment to be attached to a context.
         */
        void refresh() {
            UnifiedSettings settings = new UnifiedSettings();
            // toUpperCase() with no argument applies the default locale's case rules to header
            // titles.
            settings.title = getString(R.string.settings_general_header_general).toUpperCase();
            items.add(settings);

            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_LANGUAGE;
            settings.title = getString(R.string.language);
            settings.type = UnifiedSettingsHolder.TYPE_PICKLIST;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_DISTANCE_UNITS;
            settings.title = getString(R.string.distance_units);
            settings.type = UnifiedSettingsHolder.TYPE_PICKLIST;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_WEIGHT_UNITS;
            settings.title = getString(R.string.weight_unit);
            settings.type = UnifiedSettingsHolder.TYPE_PICKLIST;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.title = getString(R.string.training).toUpperCase();
            items.add(settings);

            settings = new UnifiedSettings();
            // This switch reads and sends the AUTOMATIC_TRAINING_PAUSE_CALL flag, while the next
            // row drives AUTOMATIC_TRAINING_PAUSE.
            settings.title = getString(R.string.automatic_training_pause);
            settings.item = UnifiedSettings.ITEM_PAUSE_INCOMING_CALL;
            settings.type = UnifiedSettingsHolder.TYPE_SWITCH;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.title = getString(R.string.advancedsettings_autopause);
            settings.item = UnifiedSettings.ITEM_AUTO_PAUSE;
            settings.type = UnifiedSettingsHolder.TYPE_SWITCH;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.title = getString(R.string.advancedsettings_autopauseseconds);
            settings.item = UnifiedSettings.ITEM_AUTO_PAUSE_SECONDS;
            settings.type = UnifiedSettingsHolder.TYPE_SPINNER;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.title = getString(R.string.other).toUpperCase();
            items.add(settings);

            settings = new UnifiedSettings();
            settings.title = getString(R.string.version);
            settings.item = UnifiedSettings.ITEM_VERSION;
            // Although its type is editable, onBindViewHolder disables its value field, so the
            // version is read-only.
            settings.type = UnifiedSettingsHolder.TYPE_EDITABLE;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.title = getString(R.string.online_help);
            settings.item = UnifiedSettings.ITEM_ONLINE_HELP;
            settings.type = UnifiedSettingsHolder.TYPE_DISCLOSABLE;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.title = getString(R.string.contact_us);
            settings.item = UnifiedSettings.ITEM_REQUEST_SUPPORT;
            settings.type = UnifiedSettingsHolder.TYPE_ACTION;
            items.add(settings);

            notifyDataSetChanged();
        }

        /**
         * Positions outside items fall back to the base adapter's view type.
         */
        @Override
        public int getItemViewType(int position) {
            if(position >= 0 && position < items.size()) {
                return items.get(position).type;
            }

            return super.getItemViewType(position);
        }

        @Override
        public UnifiedSettingsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // UnifiedSettingsHolder.create turns any type it has no case for into a header holder.
            return UnifiedSettingsHolder.create(viewType, parent);
        }

        @Override
        public void onBindViewHolder(UnifiedSettingsHolder holder, int position) {
            // bind fills the holder from the row first; the switch below then adds the
            // row-specific value and listeners.
            final UnifiedSettings settings = items.get(position);
            holder.bind(settings);

            final int item = settings.item;
            String value = getValue(item);

            switch (item) {
                case UnifiedSettings.ITEM_LANGUAGE:
                case UnifiedSettings.ITEM_DISTANCE_UNITS:
                case UnifiedSettings.ITEM_WEIGHT_UNITS: {
                    // The instanceof check skips the value when the holder is of another class;
                    // the click listener is still set.
                    if(holder instanceof UnifiedSettingsPicklistHolder) {
                        final UnifiedSettingsPicklistHolder h = (UnifiedSettingsPicklistHolder) holder;
                        if(h.valueView != null) {
                            h.valueView.setText(value);
                        }
                    }
                    // The listener is replaced on every bind, so a recycled view acts on the item
                    // captured for the row it now shows.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(item);
                        }
                    });
                    break;
                }

                case UnifiedSettings.ITEM_PAUSE_INCOMING_CALL: {
                    if(holder instanceof UnifiedSettingsSwitchHolder) {
                        final UnifiedSettingsSwitchHolder h = (UnifiedSettingsSwitchHolder) holder;
                        // The switch shows the stored AUTOMATIC_TRAINING_PAUSE_CALL flag, which is
                        // false when the key is unset.
                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                        final boolean checked;
                        if (preferences != null) {
                            checked = preferences.getBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_CALL, false);
                        } else {
                            checked = false;
                        }

                        if (h.switchView != null) {
                            // The old listener is cleared before setChecked. Otherwise, restoring
                            // the stored state on a recycled view would fire that listener and
                            // send a change event the user never made.
                            h.switchView.setOnCheckedChangeListener(null);
                            if (checked) {
                                h.switchView.setChecked(true);
                            } else {
                                h.switchView.setChecked(false);
                            }
                            // Only user toggles reach this listener. It forwards the new state to
                            // the controller and does not write SharedPreferences itself.
                            h.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                    if (controller != null) {
                                        Bundle event = SettingsController.Events.make(SettingsController.Events.AUTOMATIC_TRAINING_PAUSE_CALL_CHANGED);
                                        event.putBoolean(SettingsController.Keys.VALUE, isChecked);
                                        controller.handleEvent(event);
                                    }
                                }
                            });
                        }
                    }
                    break;
                }

                // Uses the same pattern as the incoming-call switch, for AUTOMATIC_TRAINING_PAUSE
                // and AUTOMATIC_TRAINING_PAUSE_CHANGED.
                case UnifiedSettings.ITEM_AUTO_PAUSE: {
                    if(holder instanceof UnifiedSettingsSwitchHolder) {
                        final UnifiedSettingsSwitchHolder h = (UnifiedSettingsSwitchHolder) holder;
                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                        final boolean checked;
                        if(preferences != null) {
                            checked = preferences.getBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE, false);
                        } else {
                            checked = false;
                        }

                        if(h.switchView != null) {
                            h.switchView.setOnCheckedChangeListener(null);
                            if(checked) {
                                h.switchView.setChecked(true);
                            } else {
                                h.switchView.setChecked(false);
                            }
                            h.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                    if(controller != null) {
                                        Bundle event = SettingsController.Events.make(SettingsController.Events.AUTOMATIC_TRAINING_PAUSE_CHANGED);
                                        event.putBoolean(SettingsController.Keys.VALUE, isChecked);
                                        controller.handleEvent(event);
                                    }
                                }
                            });
                        }
                    }
                    break;
                }

                case UnifiedSettings.ITEM_AUTO_PAUSE_SECONDS: {
                    if(holder instanceof UnifiedSettingsSpinnerHolder) {
                        final UnifiedSettingsSpinnerHolder h = (UnifiedSettingsSpinnerHolder) holder;

                        if(h.valueView != null) {
                            // Shows the value read at bind time. A click does not change this
                            // text; it changes only when the row is rebound, for example through
                            // refresh().
                            h.valueView.setText(value);
                        }

                        if(h.plusButton != null) {
                            h.plusButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The stored count is read when the button is clicked, not
                                    // captured at bind, so each click steps from the current
                                    // value: a stored 5 sends 6.
                                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    if(preferences != null) {
                                        long seconds = preferences.getLong(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SECONDS, 0);
                                        if(controller != null) {
                                            Bundle event = SettingsController.Events.make(SettingsController.Events.AUTOMATIC_TRAINING_PAUSE_SECONDS_CHANGED);
                                            event.putLong(SettingsController.Keys.VALUE, seconds + 1);
                                            controller.handleEvent(event);
                                        }
                                    }
                                }
                            });
                        }

                        if(h.minusButton != null) {
                            h.minusButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    if(preferences != null) {
                                        long seconds = preferences.getLong(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SECONDS, 0);
                                        if(controller != null) {
                                            Bundle event = SettingsController.Events.make(SettingsController.Events.AUTOMATIC_TRAINING_PAUSE_SECONDS_CHANGED);
                                            // Clamped at zero: a stored 0 sends 0 again, and a
                                            // stored 3 sends 2.
                                            event.putLong(SettingsController.Keys.VALUE, Math.max(0, seconds - 1));
                                            controller.handleEvent(event);
                                        }
                                    }
                                }
                            });
                        }

                        if(h.infoButton != null) {
                            h.infoButton.setVisibility(View.GONE);
                        }
                    }
                    break;
                }

                case UnifiedSettings.ITEM_VERSION: {
                    if(holder instanceof UnifiedSettingsEditableHolder) {
                        final UnifiedSettingsEditableHolder h = (UnifiedSettingsEditableHolder) holder;

                        if(h.valueView != null) {
                            // Disabled so that the version text cannot be edited.
                            h.valueView.setEnabled(false);
                            h.valueView.setText(value);
                        }
                    }
                    break;
                }

                // These rows only get a click listener; onItemSelected chooses the support or help
                // event from the captured item.
                case UnifiedSettings.ITEM_REQUEST_SUPPORT:
                case UnifiedSettings.ITEM_ONLINE_HELP: {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(item);
                        }
                    });
                }

            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
