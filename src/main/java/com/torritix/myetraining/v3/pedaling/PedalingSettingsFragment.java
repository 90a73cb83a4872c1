/*
 * Shows a list of pedaling chart and workout settings, lets the user change each one through
 * dialogs, and sends the edited parameters to the host screen when saved. newInstance stores the
 * Parameters in the fragment arguments. onCreate reads them from there, or from StateFragment
 * after a recreation, along with the manufacturer offset. SettingsAdapter turns a fixed list of
 * SettingItems into rows, and each tap goes through onSettingSelected to a PedalingDialogFactory
 * dialog. The dialog result comes back through a callback method that edits the working copy and
 * calls refresh. save writes the offset to default shared preferences and passes the parameters to
 * the PedalingController host as an event.
 */
package com.torritix.myetraining.v3.pedaling;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.settings.holders.AbstractSettingHolder;
import com.torritix.myetraining.v2.settings.holders.DisclosableHolder;
import com.torritix.myetraining.v2.settings.holders.HeaderHolder;
import com.torritix.myetraining.v2.settings.holders.SettingHolder;
import com.torritix.myetraining.v2.settings.holders.SettingItem;
import com.torritix.myetraining.v2.settings.holders.SwitchSettingHolder;
import com.torritix.myetraining.v3.dialog.PedalingDialogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Dialog results arrive through the PedalingParametersCallbacks methods below. Each one changes
 * only the in-memory state, and nothing leaves the fragment until save runs.
 */
public class PedalingSettingsFragment extends Fragment implements View.OnClickListener, PedalingDialogFactory.PedalingParametersCallbacks {
    /**
     * Every dialog tag, saved-state key and argument name in the nested Tags, Keys and Arguments
     * classes is built from this one creator for this class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(PedalingSettingsFragment.class);

    private View backButton;
    private View saveButton;
    private View helpButton;
    /**
     * Created in onCreateView, so it is null before the view exists; refresh checks for that.
     */
    private SettingsAdapter adapter;

    /**
     * Set only when the hosting context implements PedalingController. While it is null, back,
     * help, colors and the save event are silently skipped, but save still writes the offset
     * preference.
     */
    private PedalingController controller;

    /**
     * Working copy that the dialog callbacks and the high frequency switch edit in place. It
     * reaches the controller only inside the PARAMETERS_SAVED event.
     */
    private Parameters parameters;
    /**
     * Kept apart from parameters because it is persisted to shared preferences rather than sent
     * with the saved parameters.
     */
    private float manufacturerOffset;

    /**
     * The parameters travel in the arguments bundle so the framework can rebuild the fragment with
     * them. onCreate reads them only when no saved state exists.
     */
    public static PedalingSettingsFragment newInstance(final Parameters parameters) {
        final Bundle arguments = new Bundle();

        arguments.putParcelable(Arguments.PARAMETERS, parameters);

        final PedalingSettingsFragment fragment = new PedalingSettingsFragment();

        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Rebinds every row, so each value text is recomputed through getSettingValue. isAdded guards
     * against calls that arrive after the fragment has been detached.
     */
    public void refresh() {
        if ((adapter != null) && isAdded()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Non-null once onSaveInstanceState has stored a bundle. In that case the saved copy wins
        // over the arguments, so edits made before the recreation are not lost.
        final Bundle state = StateFragment.getState(this);

        if (state == null) {
            parameters = getArguments().getParcelable(Arguments.PARAMETERS);

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

            // Reads 0.0f when no offset has ever been saved.
            manufacturerOffset = sharedPreferences.getFloat(PedalingController.Keys.MANUFACTURER_OFFSET, 0.0f);
        } else {
            parameters = state.getParcelable(Keys.PEDALING_PARAMETERS);
            manufacturerOffset = state.getFloat(Keys.MANUFACTURER_OFFSET);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A new adapter is created for each view. Its setup reads parameters and the context, so
        // it relies on onCreate having already filled parameters.
        adapter = new SettingsAdapter();

        final View view = inflater.inflate(R.layout.v3_fragment_pedaling_settings, container, false);

        backButton = view.findViewById(R.id.back_button);
        saveButton = view.findViewById(R.id.save_button);
        helpButton = view.findViewById(R.id.help_button);
        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Any other host leaves controller null, so the event paths below do nothing.
        if (context instanceof PedalingController) {
            controller = (PedalingController) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached in onStart, which runs after onCreateView has assigned these
        // button fields.
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.back_button: {
                if (controller != null) {
                    // Back and help carry no payload; the event bundle only names the event.
                    final Bundle e = PedalingController.Events.make(PedalingController.Events.BACK);

                    controller.handleEvent(e);
                }

                break;
            }

            case R.id.save_button: {
                save();

                break;
            }

            case R.id.help_button: {
                if (controller != null) {
                    final Bundle e = PedalingController.Events.make(PedalingController.Events.HELP_REQUESTED);

                    controller.handleEvent(e);
                }

                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // A separate bundle goes to StateFragment under the same two keys that onCreate reads
        // back.
        final Bundle state = new Bundle();

        state.putParcelable(Keys.PEDALING_PARAMETERS, parameters);
        state.putFloat(Keys.MANUFACTURER_OFFSET, manufacturerOffset);

        StateFragment.saveState(state, this);
    }

    /**
     * The preference write uses apply, which commits to memory at once and to disk in the
     * background. The event that follows carries only parameters under Keys.VALUE and not the
     * manufacturer offset.
     */
    private void save() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        sharedPreferences.edit().putFloat(PedalingController.Keys.MANUFACTURER_OFFSET, manufacturerOffset).apply();

        if (controller != null) {
            final Bundle e = PedalingController.Events.make(PedalingController.Events.PARAMETERS_SAVED);

            e.putParcelable(PedalingController.Keys.VALUE, parameters);

            controller.handleEvent(e);
        }
    }

    /**
     * Builds the right-hand text of a setting row. For example, a minimum resistance of 35.4 shows
     * as "35 %", and an offset of 12.6 shows as "13 °", because %.0f rounds and the default locale
     * picks the digits. Ids with no case here show the no_value string.
     */
    private String getSettingValue(final int id) {
        switch (id) {
            case Settings.PEDALING_NUMBER: {
                return "" + parameters.getPedalingNumber();
            }

            case Settings.CHART_TYPE: {
                // chart type 1 is the polar chart
                if (parameters.getPedalingChartType() == 1) {
                    return getString(R.string.pedaling_chart_type_polar);
                }

                // Every chart type other than 1, including 0 or an unknown value, is labelled
                // cartesian.
                return getString(R.string.pedaling_chart_type_cartesian);
            }

            case Settings.MINIMUM_RESISTANCE: {
                return String.format(Locale.getDefault(), "%.0f %%", parameters.getPedalingMinimumResistance());
            }

            case Settings.CUSTOM_OFFSET: {
                return String.format(Locale.getDefault(), "%.0f \u00b0", parameters.getPedalingOffset());
            }

            case Settings.MANUFACTURER_OFFSET: {
                return String.format(Locale.getDefault(), "%.0f \u00b0", manufacturerOffset);
            }

            default:
                return getString(R.string.no_value);
        }
    }

    /**
     * Each dialog is seeded with the current value and shown on the child fragment manager. Any
     * exception while building or showing it is printed and swallowed, so a failure leaves the
     * screen unchanged. Colors go to the controller instead of a dialog.
     */
    private void onSettingSelected(final int id) {
        if (id == Settings.PEDALING_NUMBER) {
            try {
                final int pedalingNumber = parameters.getPedalingNumber();

                PedalingDialogFactory.getInstance()
                        .newSelectPedalingNumberDialog(pedalingNumber)
                        .show(getChildFragmentManager(), Tags.SELECT_PEDALING_NUMBER_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == Settings.COLORS) {
            if (controller != null) {
                final Bundle e = PedalingController.Events.make(PedalingController.Events.COLOR_LIST);

                // The pedal count travels with the colors so the receiver knows how many entries
                // apply.
                e.putInt(PedalingController.Keys.PEDAL_NUMBER, parameters.getPedalingNumber());
                e.putStringArray(PedalingController.Keys.VALUE, parameters.getPedalingColors());

                controller.handleEvent(e);
            }
        } else if (id == Settings.CHART_TYPE) {
            try {
                final int pedalingChartType = parameters.getPedalingChartType();

                PedalingDialogFactory.getInstance()
                        .newSelectPedalingChartTypeDialog(pedalingChartType)
                        .show(getChildFragmentManager(), Tags.SELECT_CHART_TYPE_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == Settings.MINIMUM_RESISTANCE) {
            try {
                final double pedalingMinimumResistance = parameters.getPedalingMinimumResistance();

                PedalingDialogFactory.getInstance()
                        .newSelectMinimumResistanceDialog(pedalingMinimumResistance)
                        .show(getChildFragmentManager(), Tags.SELECT_MINIMUM_RESISTANCE_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == Settings.CUSTOM_OFFSET) {
            try {
                final double pedalingOffset = parameters.getPedalingOffset();

                PedalingDialogFactory.getInstance()
                        .newSelectOffsetDialog(pedalingOffset)
                        .show(getChildFragmentManager(), Tags.SELECT_CUSTOM_OFFSET_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == Settings.MANUFACTURER_OFFSET) {
            try {
                final double pedalingOffset = parameters.getPedalingOffset();

                PedalingDialogFactory.getInstance()
                        .newSelectManufacturerOffsetDialog(pedalingOffset)
                        .show(getChildFragmentManager(), Tags.SELECT_CUSTOM_OFFSET_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPedalingNumberSelected(final int pedalingNumber) {
        parameters.setPedalingNumber(pedalingNumber);

        final String[] oldColors = parameters.getPedalingColors();
        final String[] newColors = new String[pedalingNumber];

        // Default colors are read only at indices past the old length, so this array must hold at
        // least pedalingNumber entries whenever the count grows.
        final String[] pedalingDefaultColors = Utils.getInstance(getContext()).getPedalingDefaultColors(pedalingNumber);

        for (int i = 0; i < pedalingNumber; i++) {
            if (i < oldColors.length) {
                newColors[i] = oldColors[i];
            } else {
                newColors[i] = pedalingDefaultColors[i];
            }
        }
 
        parameters.setPedalingColors(newColors);

        refresh();
    }

    @Override
    public void onChartTypeSelected(final int type) {
        parameters.setPedalingChartType(type);

        refresh();
    }

    @Override
    public void onMinimumResistanceSelected(final double value) {
        parameters.setPedalingMinimumResistance(value);

        refresh();
    }

    @Override
    public void onOffsetSelected(final double offset) {
        parameters.setPedalingOffset(offset);

        refresh();
    }

    @Override
    public void onManufacturerOffsetSelected(final double offset) {
        // Narrowed to float because the value is stored with SharedPreferences.putFloat on save.
        manufacturerOffset = (float) offset;

        refresh();
    }

    /**
     * Builds the row list once, in its constructor. Each item's type (0 header, 1 setting, 3
     * disclosable, 5 switch) decides both the holder it gets and how it is bound. The adapter
     * itself receives row taps and forwards the item id to onSettingSelected.
     */
    private class SettingsAdapter extends RecyclerView.Adapter<AbstractSettingHolder> implements AbstractSettingHolder.SettingItemSelectedListener {
        private final List<SettingItem> items;

        SettingsAdapter() {
            items = new ArrayList<>();

            setup();
        }

        private void setup() {
            // Clearing first means a repeated setup call rebuilds the list instead of appending to
            // it.
            items.clear();
            items.add(SettingItem.newHeader(getString(R.string.header_chart)));
            items.add(SettingItem.newSetting(getString(R.string.pedaling_number), Settings.PEDALING_NUMBER));
            items.add(SettingItem.newDisclosable(getString(R.string.pedaling_colors), Settings.COLORS));


            items.add(SettingItem.newSetting(getString(R.string.pedaling_chart_type), Settings.CHART_TYPE));



            items.add(SettingItem.newHeader(getString(R.string.header_workout)));
            items.add(SettingItem.newSetting(getString(R.string.minimum_resistance_value), Settings.MINIMUM_RESISTANCE));
            items.add(SettingItem.newSetting(getString(R.string.pedaling_offset), Settings.CUSTOM_OFFSET));


            // ANT is the fallback when parameters is null, and it never meets the ANT_FE condition
            // below, so the switch is not added.
            int trainerSensorType = Constants.SensorType.ANT;
            if(parameters != null) trainerSensorType = parameters.getTrainerSensorType();
            // High frequency analysis is offered only for certain trainer codes connected over ANT FE
            Context context = getContext();
            // Stays 0 when there is no context, no stored user or no matching trainer, and 0 never
            // matches the two listed codes.
            int trainerCode = 0;
            if(context != null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Reads user id 0 when none is stored.
                long userId = sharedPreferences.getLong(Constants.SharedPreferences.USER_ID, 0);
                User user = UserHelper.getInstance(context).getUser(userId);
                if(user != null) {
                    long trainerId = user.getTrainerId();
                    Trainer trainer = TrainerHelper.getInstance(context).getTrainer(trainerId);
                    if(trainer != null) trainerCode = trainer.getCode();
                }
            }
            // The switch is added last, so it always ends the list and mustDisplayDivider gives it
            // no divider.
            if((trainerCode == 0x48 || trainerCode == 0x5E) && trainerSensorType == Constants.SensorType.ANT_FE) {
                items.add(SettingItem.newSwitch(getString(R.string.pedaling_high_frequency_analysis), Settings.PEDALING_HIGH_FREQUENCY_ANALYSIS));
            }
        }

        @Override
        public AbstractSettingHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View itemView;
            // Uses the activity's inflater, so this requires the fragment to be attached.
            final LayoutInflater layoutInflater = getActivity().getLayoutInflater();

            AbstractSettingHolder holder = null;

            // Only types 0, 1, 3 and 5 get a holder here, and they match the types SettingItem
            // rows use in setup.
            switch (viewType) {
                case 0: { // header
                    itemView = layoutInflater.inflate(R.layout.v2_tile_setting_header_item, parent, false);

                    holder = new HeaderHolder(itemView);

                    break;
                }

                case 1: { // setting
                    itemView = layoutInflater.inflate(R.layout.v2_tile_setting_item, parent, false);

                    holder = new SettingHolder(itemView);

                    break;
                }

                case 3: { // disclosable
                    itemView = layoutInflater.inflate(R.layout.v2_tile_setting_disclosable_item, parent, false);

                    holder = new DisclosableHolder(itemView);

                    break;
                }

                case 5: { // switch
                    itemView = layoutInflater.inflate(R.layout.v2_tile_setting_switch_item, parent, false);

                    holder = new SwitchSettingHolder(itemView);

                    break;
                }
            }

            if (holder != null) {
                // Each holder reports taps back to this adapter's onItemSelected.
                holder.setListener(this);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(final AbstractSettingHolder holder, int position) {
            // The holder keeps its position so a later tap can report which row was hit.
            holder.setSettingPosition(position);

            final SettingItem item = items.get(position);

            // These casts hold because getItemViewType returns the same type that
            // onCreateViewHolder used to pick the holder class.
            if (item.getType() == 0) {
                final HeaderHolder h = (HeaderHolder) holder;
                h.titleView.setText(item.getName());
            } else if (item.getType() == 1) {
                final SettingHolder h = (SettingHolder) holder;
                h.titleView.setText(item.getName());
                h.valueView.setText(getSettingValue(item.getId()));
                if (mustDisplayDivider(position)) {
                    h.divider.setVisibility(View.VISIBLE);
                } else {
                    h.divider.setVisibility(View.GONE);
                }
            } else if (item.getType() == 3) {
                final DisclosableHolder h = (DisclosableHolder) holder;
                h.titleView.setText(item.getName());

                if (mustDisplayDivider(position)) {
                    h.divider.setVisibility(View.VISIBLE);
                } else {
                    h.divider.setVisibility(View.GONE);
                }
            } else if (item.getType() == 5){
                final SwitchSettingHolder h = (SwitchSettingHolder) holder;
                h.titleView.setText(item.getName());
                // A recycled holder may still carry the previous row's listener. Removing it
                // before setChecked stops that listener from firing and writing the old row's
                // value.
                h.aSwitch.setOnCheckedChangeListener(null);

                if(item.getId() == Settings.PEDALING_RAX_SIMULATOR_ENABLED) {
                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // Defaults to unchecked when the preference was never written.
                    boolean enabled = sharedPreferences.getBoolean(Constants.SharedPreferences.PEDALING_RAX_SIMULATOR_ENABLED, false);
                    h.aSwitch.setChecked(enabled);

                    h.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                            if (item.getId() == Settings.PEDALING_RAX_SIMULATOR_ENABLED) {
                                boolean enabled = compoundButton.isChecked();
                                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                sharedPreferences.edit().putBoolean(Constants.SharedPreferences.PEDALING_RAX_SIMULATOR_ENABLED, enabled).apply();
                            }
                        }
                    });
                }
                else if (item.getId() == Settings.PEDALING_HIGH_FREQUENCY_ANALYSIS) {
                    // The switch mirrors the working copy. Toggling it changes only parameters,
                    // which reach the controller on save.
                    if(parameters.isPedalingHfAnalysis()) h.aSwitch.setChecked(true);
                    else h.aSwitch.setChecked(false);

                    h.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                            if (item.getId() == Settings.PEDALING_HIGH_FREQUENCY_ANALYSIS) {
                                boolean enabled = compoundButton.isChecked();
                                parameters.setPedalingHfAnalysis(enabled);
                                // The rebind that follows removes this listener before calling
                                // setChecked, so refreshing here does not loop.
                                refresh();
                            }
                        }
                    });
                }

                if (mustDisplayDivider(position)) {
                    h.divider.setVisibility(View.VISIBLE);
                } else {
                    h.divider.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemViewType(final int position) {
            // The view type is the item type, which ties this to the cases in onCreateViewHolder.
            return items.get(position).getType();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * A row shows a divider only when the next row is a setting or a disclosable row. With the
         * list from setup, the pedaling number row is followed by colors and gets a divider, the
         * chart type row is followed by the workout header and gets none, and the last row never
         * gets one.
         */
        private boolean mustDisplayDivider(final int position) {
            if (position == (items.size() - 1)) {
                return false;
            } else {
                final SettingItem next = items.get(position + 1);

                // divider only before disclosable (3) or setting (1) items
                return (next.getType() == 3) || (next.getType() == 1);
            }
        }

        @Override
        public void onItemSelected(final int position) {
            // Turns the tapped position into the setting id that onSettingSelected switches on.
            final SettingItem item = getItem(position);

            onSettingSelected(item.getId());
        }

        SettingItem getItem(final int position) {
            return items.get(position);
        }
    }

    /**
     * Tags used with the child fragment manager when the dialogs are shown.
     */
    public static class Tags {
        public static final String SELECT_PEDALING_NUMBER_DIALOG = KEY_CREATOR.tag("SELECT_PEDALING_NUMBER_DIALOG");

        public static final String SELECT_CHART_TYPE_DIALOG = KEY_CREATOR.tag("SELECT_CHART_TYPE_DIALOG");

        public static final String SELECT_MINIMUM_RESISTANCE_DIALOG = KEY_CREATOR.tag("SELECT_MINIMUM_RESISTANCE_DIALOG");

        public static final String SELECT_CUSTOM_OFFSET_DIALOG = KEY_CREATOR.tag("SELECT_CUSTOM_OFFSET_DIALOG");

        private Tags() {

        }
    }

    /**
     * Setting ids stored in each SettingItem and read back by getSettingValue, onSettingSelected
     * and the switch binding. They only need to differ from one another.
     */
    private static class Settings {
        public static final int PEDALING_NUMBER = 1;
        public static final int COLORS = 2;
        public static final int CHART_TYPE = 3;
        public static final int MINIMUM_RESISTANCE = 4;
        public static final int CUSTOM_OFFSET = 5;
        public static final int MANUFACTURER_OFFSET = 6;
        public static final int PEDALING_HIGH_FREQUENCY_ANALYSIS = 7;
        public static final int PEDALING_RAX_SIMULATOR_ENABLED = 42;
    }

    /**
     * Keys of the bundle handed to StateFragment, used by both onSaveInstanceState and onCreate.
     */
    private static class Keys {
        public static final String PEDALING_PARAMETERS = KEY_CREATOR.key("PEDALING_PARAMETERS");

        public static final String MANUFACTURER_OFFSET = KEY_CREATOR.key("MANUFACTURER_OFFSET");
    }

    private static class Arguments {
        /**
         * Argument key written by newInstance and read in onCreate when there is no saved state.
         */
        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
    }
}
