/*
 * Edits a single power zone: either an existing one passed in the arguments, or a new one whose
 * bounds default to just above the highest current zone. The name, min, max and color are held in
 * string fields that everything reads and writes. onCreate fills them from saved state, the
 * argument zone or defaults; the form adapter's watchers write user edits back; and
 * onSaveInstanceState stores them through StateFragment. The color row opens a picker dialog whose
 * result returns through onColorPicked. Saving parses and checks the fields, asks the controller
 * about overlap and sends a POWER_ZONE_EDITED event with the zone.
 */
package com.torritix.myetraining.v3.settings;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.PowerZone;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.settings.SettingsController;
import com.torritix.myetraining.v3.dialog.PedalingDialogFactory;

import java.util.Iterator;
import java.util.List;

public class PowerZoneEditFragment extends Fragment implements View.OnClickListener, PedalingDialogFactory.ColorPickerCallbacks {

    private SettingsController controller;
    /**
     * Form values are kept as strings so that empty or partial input can be held and restored;
     * they are parsed only in onSavePressed.
     */
    private String name;
    private String min;
    private String max;
    /**
     * Color as a hex string, converted to and from an int by Utils for the swatch and the picker.
     */
    private String color;

    private View backButton;
    private View saveButton;
    private TextView titleView;

    private FormAdapter adapter;

    /**
     * True while min or max still holds a computed default; the first focus change on that field
     * clears it so the user types from empty.
     */
    private boolean isMinDefault;
    private boolean isMaxDefault;

    public static PowerZoneEditFragment newInstance(boolean isInWizard) {
        // A null zone makes onCreate build a new zone with default bounds.
        return newInstance(null, isInWizard);
    }

    public static PowerZoneEditFragment newInstance(PowerZone powerZone, boolean isInWizard) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.ZONE, powerZone);
        args.putBoolean(Arguments.IN_WIZARD, isInWizard);
        PowerZoneEditFragment fragment = new PowerZoneEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsController) {
            controller = (SettingsController) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State saved by onSaveInstanceState takes priority over the arguments, so edits survive
        // recreation instead of being reset to the zone's stored values.
        Bundle state = StateFragment.getState(this);
        if (state == null) {
            PowerZone zone = null;
            Bundle args = getArguments();
            if (args != null) {
                zone = args.getParcelable(Arguments.ZONE);
            }
            if (zone != null) {
                this.name = zone.getName();
                this.min = zone.getMin() + "";
                this.max = zone.getMax() + "";
                this.color = zone.getColor();
            } else {

                // Runs in onCreate and relies on onAttach having already set controller from the
                // host.
                List<PowerZone> mergedZones = controller.getPowerZones();
                // This local int shadows the max field, so the field is written through this.max
                // below, while min here is the field itself.
                int max = -1;
                Iterator<PowerZone> iterator = mergedZones.iterator();
                // Finds the largest max among existing zones, or keeps -1 when there are none.
                if (!iterator.hasNext()) {
                    max = -1;
                } else {
                    int value = iterator.next().getMax();
                    max = value;
                    while (iterator.hasNext()) {
                        max = Math.max(max, iterator.next().getMax());
                    }
                }
                // New defaults sit just above the highest zone: with existing maxima 150 and 220,
                // min becomes "221" and max "222"; with no zones they become "0" and "1".
                min = (max + 1) + "";
                max = max + 2;
                this.max = max + "";
                this.isMinDefault = true;
                this.isMaxDefault = true;
            }
        } else {
            this.name = state.getString(Keys.NAME);
            this.max = state.getString(Keys.MAX);
            this.min = state.getString(Keys.MIN);
            this.color = state.getString(Keys.COLOR);
            this.isMaxDefault = state.getBoolean(Keys.IS_MAX_DEFAULT);
            this.isMinDefault = state.getBoolean(Keys.IS_MIN_DEFAULT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        // Both newInstance overloads set this flag. The wizard variant uses the white layout, and
        // the adapter restyles each row to match.
        boolean inWizard = getArguments().getBoolean(Arguments.IN_WIZARD);
        if (inWizard) {
            view = inflater.inflate(R.layout.v2_fragment_hr_zone_edit_white, container, false);
        } else {
            view = inflater.inflate(R.layout.v2_fragment_hr_zone_edit, container, false);
        }

        titleView = (TextView) view.findViewById(R.id.training_title_view);
        backButton = view.findViewById(R.id.back_button);
        saveButton = view.findViewById(R.id.save_button);

        RecyclerView dataRecycler = (RecyclerView) view.findViewById(R.id.data_recycler);
        dataRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        dataRecycler.setAdapter(adapter = new FormAdapter());
        dataRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Hides the keyboard on any scroll state change, including the start of a drag.
                hideSoftKeyBoard();
            }
        });

        titleView.setText(R.string.power_zones);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyBoard();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle state = new Bundle();
        state.putString(Keys.NAME, this.name);
        state.putString(Keys.MAX, this.max);
        state.putString(Keys.MIN, this.min);
        state.putString(Keys.COLOR, this.color);
        state.putBoolean(Keys.IS_MIN_DEFAULT, this.isMinDefault);
        state.putBoolean(Keys.IS_MAX_DEFAULT, this.isMaxDefault);
        // Saved through StateFragment rather than outState; onCreate reads it back with
        // StateFragment.getState.
        StateFragment.saveState(state, this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back_button:
                if (controller != null) {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.BACK);
                    controller.handleEvent(event);
                }
                break;

            case R.id.save_button:
                onSavePressed();
                break;
        }
    }

    @Override
    public void onColorPicked(int color, int reference) {
        // Stored as hex to match the field format, then only the color row is rebound so its
        // swatch repaints.
        this.color = Utils.hexStringFromColor(color);
        adapter.notifyItemChanged(FormAdapter.POSITION_COLOR);
    }

    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides only when an input method is active and some view has focus, since that view's
        // window token is needed.
        if (imm.isAcceptingText()) {
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }

    private class FormAdapter extends RecyclerView.Adapter<InputHolder> {

        /**
         * Row positions. The bind switch, the text watcher and the focus listener all branch on
         * these, and getItemCount must match their count.
         */
        private static final int POSITION_NAME = 0;
        private static final int POSITION_LOWER = 1;
        private static final int POSITION_UPPER = 2;
        private static final int POSITION_COLOR = 3;

        private static final int TYPE_TEXT = 1;
        private static final int TYPE_NUMBER = 2;
        private static final int TYPE_COLOR = 3;

        @Override
        public int getItemCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // Name uses the text layout, color uses the swatch layout, and the lower and upper
            // bounds share the number layout.
            if (position == POSITION_NAME) {
                return TYPE_TEXT;
            } else if (position == POSITION_COLOR) {
                return TYPE_COLOR;
            } else {
                return TYPE_NUMBER;
            }
        }

        @Override
        public InputHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            if (viewType == TYPE_NUMBER) {
                itemView = LayoutInflater.from(getActivity()).inflate(R.layout.v2_tile_hr_zone_number_item, parent, false);
            } else if (viewType == TYPE_COLOR) {
                itemView = LayoutInflater.from(getActivity()).inflate(R.layout.v2_tile_hr_zone_color_setting_item, parent, false);
            } else {
                itemView = LayoutInflater.from(getActivity()).inflate(R.layout.v2_tile_hr_zone_text_item, parent, false);
            }
            // Wizard rows get light styling. Each child is looked up and null-checked because a
            // row layout may lack a label, input or divider.
            boolean inWizard = getArguments().getBoolean(Arguments.IN_WIZARD);
            if (inWizard) {
                itemView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_settings_table_bg, null));
                TextView label = itemView.findViewById(R.id.label_view);
                if (label != null) {
                    label.setTextColor(ResourcesCompat.getColor(getResources(), R.color.rv_list_item_grey_label, null));
                }
                EditText input = itemView.findViewById(R.id.input_view);
                if (input != null) {
                    input.setTextColor(Color.BLACK);
                }
                View divider = itemView.findViewById(R.id.divider);
                if (divider != null) {
                    divider.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.settings_divider_bg, null));
                }
            }
            return new InputHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final InputHolder holder, final int position) {
            // A recycled holder still has the watcher from its previous bind; removing it first
            // stops setText below from writing this row's value into another field.
            if (holder.input != null && holder.watcher != null) {
                holder.input.removeTextChangedListener(holder.watcher);
                holder.watcher = null;
            }
            switch (position) {
                case POSITION_NAME:
                    holder.label.setText(R.string.name);
                    // An empty name leaves the input as it is instead of clearing it.
                    if (!TextUtils.isEmpty(name)) {
                        holder.input.setText(name);
                    }
                    break;

                case POSITION_LOWER:
                    holder.label.setText(R.string.min);
                    holder.input.setText(min);
                    break;

                case POSITION_UPPER:
                    holder.label.setText(R.string.max);
                    holder.input.setText(max);
                    break;

                case POSITION_COLOR:
                    holder.label.setText(R.string.color);
                    break;
            }

            if (holder.input != null) {
                // The watcher captures this bind's position and writes each edit straight to the
                // matching field, so the fields are current for saving and for saved state.
                holder.watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String text = editable.toString();
                        switch (position) {
                            case POSITION_NAME:
                                name = text;
                                break;

                            case POSITION_LOWER:
                                min = text;
                                break;

                            case POSITION_UPPER:
                                max = text;
                                break;
                        }
                    }
                };
                // Added after setText so that binding itself does not trigger a write.
                holder.input.addTextChangedListener(holder.watcher);

                // Fires on both gaining and losing focus, but the flag is cleared first, so a
                // default is wiped only once. The setText("") goes through the watcher and empties
                // the field; saving before typing then fails the min or max check.
                holder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        switch (position) {
                            case POSITION_UPPER:
                                if (isMaxDefault) {
                                    isMaxDefault = false;
                                    holder.input.setText("");
                                }
                                break;

                            case POSITION_LOWER:
                                if (isMinDefault) {
                                    isMinDefault = false;
                                    holder.input.setText("");
                                }
                                break;
                        }
                    }
                });
            }

            if (position == POSITION_COLOR) {
                // Replaces the holder's own click listener, which would focus the input, with one
                // that opens the color picker.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pickColor();
                    }
                });

                // The swatch is read from the hex field on each bind, which is how
                // notifyItemChanged after a pick shows the new color.
                int color = Utils.colorFromHexString(PowerZoneEditFragment.this.color);
                holder.colorView.setBackgroundColor(color);
            }
        }
    }

    private void pickColor() {
        int color = Utils.colorFromHexString(this.color);
        // Starts the picker at the current color with reference 0; the chosen value arrives later
        // in onColorPicked.
        PedalingDialogFactory.getInstance().newColorPickerDialogFragment(color, 0)
                .show(getChildFragmentManager(), Tags.PICK_COLOR_DIALOG);
        if (adapter != null) {
            adapter.notifyItemChanged(FormAdapter.POSITION_COLOR);
        }
    }

    /**
     * Holds whichever of label, input and swatch the inflated layout contains; views a layout
     * lacks stay null.
     */
    private static class InputHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView label;
        private EditText input;
        private ImageView colorView;
        /**
         * Watcher from the last bind, kept so the next bind can detach it.
         */
        private TextWatcher watcher;

        InputHolder(View itemView) {
            super(itemView);
            this.input = (EditText) itemView.findViewById(R.id.input_view);
            this.label = (TextView) itemView.findViewById(R.id.label_view);
            this.colorView = itemView.findViewById(R.id.color_view);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Tapping anywhere in the row moves focus to its input.
            input.requestFocus();
        }
    }

    private void onSavePressed() {
        Bundle args = getArguments();
        PowerZone zone = null;
        if (args != null) {
            zone = args.getParcelable(Arguments.ZONE);
        }

        if (zone == null) {
            zone = new PowerZone();
        }

        // -1 marks an unparsable value. Integer.parseInt throws on text such as "" or "12a", the
        // catch leaves -1, and the checks below reject it like any negative number.
        int power = -1;
        int maxPower = -1;
        try {
            power = Integer.parseInt(this.min);
        } catch (NumberFormatException exc) {
            exc.printStackTrace();
        }

        try {
            maxPower = Integer.parseInt(this.max);
        } catch (NumberFormatException exc) {
            exc.printStackTrace();
        }

        // Checks run in the order name, min, max; the first failure shows a toast and stops the
        // save.
        if (TextUtils.isEmpty(this.name)) {
            try {
                String message = getString(R.string.message_missing_field, getString(R.string.name));
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } catch (Exception exc) {
                //Avoid exception in case the fragment is detached from the activity
            }
            return;
        }

        if (power < 0) {
            try {
                String message = getString(R.string.message_invalid_field, getString(R.string.min));
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } catch (Exception exc) {
                //Avoid exception in case the fragment is detached from the activity
            }
            return;
        }

        if (maxPower < 0) {
            try {
                String message = getString(R.string.message_invalid_field, getString(R.string.max));
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } catch (Exception exc) {
                //Avoid exception in case the fragment is detached from the activity
            }
            return;
        }

        // The zone is filled only after all fields pass. It is the zone from the arguments, or a
        // new PowerZone when none was given.
        zone.setName(this.name);
        zone.setMin(power);
        zone.setMax(maxPower);
        zone.setColor(color);

        // Without a controller the values are set, but nothing is checked or sent.
        if (controller != null) {
            // A zone that overlaps another one blocks the save, and the toast names the other
            // zone.
            PowerZone overlapping = controller.getOverlapping(zone);
            if (overlapping != null) {
                String message = getString(R.string.message_hr_zone_overlapping, overlapping.getName());
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                return;
            }

            // The edited zone goes to the host as a Parcelable under the POWER_ZONE key.
            Bundle powerZoneEdit = SettingsController.Events.make(SettingsController.Events.POWER_ZONE_EDITED);
            powerZoneEdit.putParcelable(SettingsController.Keys.POWER_ZONE, zone);
            controller.handleEvent(powerZoneEdit);
        }
    }

    /**
     * The key holder classes are initialized on first use, and that step reads KEY_CREATOR from
     * the outer class.
     */
    private static class Arguments {
        static final String ZONE = KEY_CREATOR.argument("ZONE");
        static final String IN_WIZARD = KEY_CREATOR.argument("IN_WIZARD");
    }

    private static class Keys {
        static final String NAME = KEY_CREATOR.key("NAME");
        static final String MIN = KEY_CREATOR.key("MIN");
        static final String MAX = KEY_CREATOR.key("MAX");
        static final String COLOR = KEY_CREATOR.key("COLOR");
        static final String IS_MIN_DEFAULT = KEY_CREATOR.key("IS_MIN_DEFAULT");
        static final String IS_MAX_DEFAULT = KEY_CREATOR.key("IS_MAX_DEFAULT");
    }

    private static class Tags {
        static final String PICK_COLOR_DIALOG = KEY_CREATOR.tag("PICK_COLOR_DIALOG");
    }

    /**
     * Produces the argument, state and tag key strings for this class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(PowerZoneEditFragment.class);
}
