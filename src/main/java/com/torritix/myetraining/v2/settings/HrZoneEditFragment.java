/*
 * Edits one heart rate zone (name, lower bound, upper bound, color) in a four-row RecyclerView
 * form, or creates a new one, and on save checks the values and sends the zone to the hosting
 * SettingsController as an HR_ZONE_EDITED event. The form values are kept as strings in fragment
 * fields. Each row's TextWatcher writes edits back into them, onSaveInstanceState stores them
 * through StateFragment, and onCreate either restores them or fills them from the zone argument or
 * from the controller's existing zones. The IN_WIZARD argument picks a white layout and recolors
 * each row. A picked color comes back through onColorPicked from a picker dialog shown as a child
 * fragment.
 */
package com.torritix.myetraining.v2.settings;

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
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v3.dialog.PedalingDialogFactory;

import java.util.Iterator;

public class HrZoneEditFragment extends Fragment implements
        View.OnClickListener,
        PedalingDialogFactory.ColorPickerCallbacks {

    /**
     * Every argument name, saved-state key and dialog tag below is built from this one creator.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(HrZoneEditFragment.class);

    /**
     * A missing HR_ZONE means a new zone is being created, and a missing IN_WIZARD reads as false
     * through Bundle.getBoolean.
     */
    private static class Arguments {
        static final String HR_ZONE = KEY_CREATOR.argument("HR_ZONE");
        static final String IN_WIZARD = KEY_CREATOR.argument("IN_WIZARD");
    }

    /**
     * The same keys must be used when writing in onSaveInstanceState and when reading in onCreate,
     * or restored fields come back null or false.
     */
    private static class Keys {
        static final String NAME = KEY_CREATOR.key("NAME");
        static final String MIN = KEY_CREATOR.key("MIN");
        static final String MAX = KEY_CREATOR.key("MAX");
        static final String COLOR = KEY_CREATOR.key("COLOR");
        static final String IS_MIN_DEFALUT = KEY_CREATOR.key( "IS_MIN_DEFAULT");
        static final String IS_MAX_DEFALUT = KEY_CREATOR.key("IS_MAX_DEFAULT");
    }

    private static class Tags {
        public static final String PICK_COLOR_DIALOG = KEY_CREATOR.tag("PICK_COLOR_DIALOG");
    }

    /**
     * Set only when the host activity implements SettingsController, so the back and save paths
     * check it for null before calling it.
     */
    private SettingsController container;

    private View backButton;
    private View saveButton;

    private FormAdapter adapter;

    /**
     * The form keeps name, min and max as raw text, and min and max are parsed to integers only in
     * onSavePressed.
     */
    private String name;
    private String min;
    private String max;

    /**
     * These flags are true only while a bound still holds the suggested value from onCreate, and
     * the first focus change on that field clears it.
     */
    private boolean isMinDefault;
    private boolean isMaxDefault;

    /**
     * Holds a hex string made by Utils.hexStringFromColor; for a new zone it stays null until a
     * color is picked.
     */
    private String color;


    /**
     * Holds the zone passed in the arguments, or null for a new zone until the first save press
     * creates one; saving writes into this object in place.
     */
    private HeartRateZone zone;

    /**
     * The empty bundle is still set because onCreate and onCreateView call getArguments() without
     * a null check.
     */
    public static HrZoneEditFragment newInstance() {
        Bundle arguments = new Bundle();

        HrZoneEditFragment fragment = new HrZoneEditFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * The passed zone's values fill the form the first time the fragment is created.
     */
    public static HrZoneEditFragment newInstance(HeartRateZone zone) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(Arguments.HR_ZONE, zone);

        HrZoneEditFragment fragment = new HrZoneEditFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * inWizard picks the white wizard layout and row colors.
     */
    public static HrZoneEditFragment newInstance(boolean inWizard) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(Arguments.IN_WIZARD, inWizard);

        HrZoneEditFragment fragment = new HrZoneEditFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    public static HrZoneEditFragment newInstance(HeartRateZone zone, boolean inWizard) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(Arguments.HR_ZONE, zone);
        arguments.putBoolean(Arguments.IN_WIZARD, inWizard);

        HrZoneEditFragment fragment = new HrZoneEditFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // An activity that is not a SettingsController leaves container null, so back and save
        // send no events.
        if (context instanceof SettingsController) {
            container = (SettingsController) context;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard so it does not stay open once the fragment is no longer in front.
        hideSoftKeyBoard();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null state is taken as a first creation; otherwise the text the user had entered is
        // restored instead of the zone's values.
        Bundle state = StateFragment.getState(this);

        // Read again on every creation, restores included, so a restored fragment still saves into
        // the passed zone instead of making a new one.
        this.zone = getArguments().getParcelable(Arguments.HR_ZONE);

        if (state == null) {

            if (this.zone != null) {
                // Edit an existing item
                this.name = this.zone.getName();
                // The bounds become strings because the form holds text; the default flags stay
                // false, so focusing these fields does not clear them.
                this.min = this.zone.getLowerBound() + "";
                this.max = this.zone.getUpperBound() + "";
                this.color = this.zone.getColor();
            } else {

                // Create a new item, starting just above the highest existing upper bound
                Iterator<HeartRateZone> iterator = container.getHrZoneList().iterator();
                // Example: existing upper bounds 120, 140 and 135 give last = 140, so min becomes
                // "141" and max "142"; with no zones last stays -1, giving "0" and "1".
                int last = -1;

                if (iterator.hasNext()) {
                    last = iterator.next().getUpperBound();
                    while (iterator.hasNext()) {
                        last = Math.max(last, iterator.next().getUpperBound());
                    }
                }

                min = Integer.toString(last + 1);
                max = Integer.toString(last + 2);

                // Marks both bounds as suggestions so the first focus on each field clears it.
                isMinDefault = true;
                isMaxDefault = true;
            }
        } else {
            name = state.getString(Keys.NAME);
            max = state.getString(Keys.MAX);
            min = state.getString(Keys.MIN);

            isMaxDefault = state.getBoolean(Keys.IS_MAX_DEFALUT);
            isMinDefault = state.getBoolean(Keys.IS_MIN_DEFALUT);

            color = state.getString(Keys.COLOR);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Both layouts must hold the same view ids, since the lookups below do not depend on which
        // one was inflated.
        if (getArguments().getBoolean(Arguments.IN_WIZARD)) {
            view = inflater.inflate(R.layout.v2_fragment_hr_zone_edit_white, container, false);
        } else {
            view = inflater.inflate(R.layout.v2_fragment_hr_zone_edit, container, false);
        }
        backButton = view.findViewById(R.id.back_button);
        saveButton = view.findViewById(R.id.save_button);

        RecyclerView dataRecycler = view.findViewById(R.id.data_recycler);
        dataRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        dataRecycler.setAdapter(adapter = new FormAdapter());
        // Any scroll state change hides the keyboard, so an open keyboard does not cover rows
        // while the list moves.
        dataRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                hideSoftKeyBoard();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached here rather than at creation; the buttons were found in
        // onCreateView, which runs before onStart.
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the form fields are saved, into a separate bundle passed to StateFragment rather
        // than into outState; the zone itself comes back from the arguments.
        Bundle state = new Bundle();
        state.putString(Keys.NAME, name);
        state.putString(Keys.MAX, max);
        state.putString(Keys.MIN, min);
        state.putBoolean(Keys.IS_MAX_DEFALUT, isMaxDefault);
        state.putBoolean(Keys.IS_MIN_DEFALUT, isMinDefault);
        state.putString(Keys.COLOR, color);

        StateFragment.saveState(state, this);
    }

    @Override
    public void onClick(View view) {
        // Clicks from views other than the two buttons fall through without effect.
        switch (view.getId()) {
            case R.id.save_button: {
                Logging.debug("HrZoneEditFragment#onClick with save button");
                onSavePressed();
                break;
            }

            case R.id.back_button: {
                // Without a controller the back button does nothing.
                if (container != null) {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.BACK);
                    container.handleEvent(event);
                }

                break;
            }
        }
    }

    @Override
    public void onColorPicked(int color, int tag) {
        // The int color is stored as a hex string and the tag is not used; only the color row is
        // rebound, so the text rows keep what the user typed.
        this.color = Utils.hexStringFromColor(color);
        adapter.notifyItemChanged(FormAdapter.POSITION_COLOR);
    }

    private void hideSoftKeyBoard() {
        // hide virtual keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the window token of the focused view; when nothing has focus
        // nothing is hidden.
        if (imm.isAcceptingText()) { // verify if the soft keyboard is open
            View v = getActivity().getCurrentFocus();
            if (v != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    private void onSavePressed() {
        Logging.debug("HrZoneEditFragment#onSavePressed");

        // The new zone is kept in the field, so pressing save again after a failed check reuses
        // the same object.
        if (zone == null) {
            // New zone
            Logging.debug("This is a new zone");
            zone = new HeartRateZone();
        }

        // -1 is the failure value: text that fails to parse, such as "" or "12a", leaves -1.
        // Parsed negatives such as "-5" are rejected by the same checks below, while 0 is
        // accepted.
        int min = -1;
        int max = -1;

        try {
            min = Integer.parseInt(this.min);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        try {
            max = Integer.parseInt(this.max);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // The checks run in the order name, min, max, and the first failure shows a toast and
        // returns before the zone is changed.
        if (TextUtils.isEmpty(name)) {
            // Any exception from building or showing the message is swallowed, so the check still
            // returns.
            try {
                String text = getString(R.string.message_missing_field, getString(R.string.name));
                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                /* Nothing to do */
            }

            Logging.debug("Missing name");
            return;
        }

        if (min < 0) {
            try {
                String message = getString(R.string.message_invalid_field, getString(R.string.min));
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // Nothing to do
            }
            Logging.debug("Bad min value");
            return;
        }

        if (max < 0) {
            try {
                String message = getString(R.string.message_invalid_field, getString(R.string.max));
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // Nothing to do
            }
            Logging.debug("Bad max value");
            return;
        }

        // The fields are written before the overlap check, so a zone rejected as overlapping still
        // holds the entered values.
        zone.setName(name);
        zone.setLowerBound(min);
        zone.setUpperBound(max);
        zone.setColor(color);

        if (container != null) {
            Logging.debug("Container is not");
            // A non-null result names the zone in conflict, and the save stops with a toast naming
            // it.
            HeartRateZone overlapping = container.getOverlapping(zone);
            if (overlapping != null) {
                String msg = getString(R.string.message_hr_zone_overlapping, overlapping.getName());
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                Logging.debug("Overlapping zone: " + overlapping.getName());
                return;
            }

            Logging.debug("No overlapping detected, generating event HR_ZONE_EDITED");
            // The controller receives the zone under SettingsController.Keys.HR_ZONE and decides
            // what to do with it.
            Bundle event = SettingsController.Events.make(SettingsController.Events.HR_ZONE_EDITED);
            event.putParcelable(SettingsController.Keys.HR_ZONE, zone);
            container.handleEvent(event);
        }
        else {
            // With no controller the checked zone is not delivered anywhere.
            Logging.debug("Container is null");
        }
    }

    private void pickColor() {
        // Opens the picker on the current color with tag 0; the choice comes back through
        // onColorPicked, and the rebind here shows the still unchanged color.
        int i = Utils.colorFromHexString(color);
        PedalingDialogFactory.getInstance()
                .newColorPickerDialogFragment(i, 0)
                .show(getChildFragmentManager(), Tags.PICK_COLOR_DIALOG);
        if (adapter != null) {
            adapter.notifyItemChanged(FormAdapter.POSITION_COLOR);
        }
    }

    /**
     * A fixed four-row form. The POSITION constants are the row indexes and also choose which
     * fragment field each row reads and writes.
     */
    private class FormAdapter extends RecyclerView.Adapter<InputHolder> {
        private static final int TYPE_TEXT = 1;

        private static final int TYPE_NUMBER = 2;

        private static final int TYPE_COLOR = 3;

        private static final int POSITION_NAME = 0;
        private static final int POSITION_LOWER = 1;
        private static final int POSITION_UPPER = 2;
        private static final int POSITION_COLOR = 3;

        @Override
        public InputHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            // The text layout is the fallback for any view type that is neither number nor color.
            if (viewType == TYPE_NUMBER) {
                view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.v2_tile_hr_zone_number_item, parent, false);
            } else if (viewType == TYPE_COLOR) {
                view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.v2_tile_hr_zone_color_setting_item, parent, false);
            } else {
                view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.v2_tile_hr_zone_text_item, parent, false);
            }

            // In the wizard each row is recolored after inflation; each view is looked up and
            // skipped when the row layout lacks it.
            if (getArguments().getBoolean(Arguments.IN_WIZARD)) {
                view.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_settings_table_bg, null));
                TextView textView = view.findViewById(R.id.label_view);
                if (textView != null) {
                    textView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.rv_list_item_grey_label, null));
                }

                EditText editText = view.findViewById(R.id.input_view);
                if (editText != null) {
                    editText.setTextColor(Color.BLACK);
                }

                View viewLine = view.findViewById(R.id.divider);
                if (viewLine != null) {
                    viewLine.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                            R.color.settings_divider_bg, null));
                }
            }

            return new InputHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 1 and 2, the bounds, fall through to TYPE_NUMBER.
            switch (position) {
                case POSITION_NAME:
                    return TYPE_TEXT;
                case POSITION_COLOR:
                    return TYPE_COLOR;
                default:
                    return TYPE_NUMBER;
            }
        }

        @Override
        public void onBindViewHolder(InputHolder holder, int position) {
            // The previous watcher is removed before setText, because on a recycled holder it
            // still holds its old position and would copy the new text into another field.
            if (holder.watcher != null) {
                holder.input.removeTextChangedListener(holder.watcher);
            }
            switch (position) {
                case POSITION_NAME: {
                    holder.label.setText(R.string.name);
                    if (!TextUtils.isEmpty(name)) {
                        holder.input.setText(name);
                    }
                    break;
                }
                case POSITION_LOWER: {
                    holder.label.setText(R.string.min);
                    holder.input.setText(min);
                    break;
                }
                case POSITION_UPPER: {
                    holder.label.setText(R.string.max);
                    holder.input.setText(max);
                    break;
                }
                case POSITION_COLOR: {
                    holder.label.setText(R.string.color);
                    break;
                }
            }

            // This null check covers a row layout without an input_view.
            if (holder.input != null) {
                holder.input.addTextChangedListener(holder.watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Nothing to do
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Nothing to do, used afterTextChange instead
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String text = editable.toString();
                        // The position is fixed when the row is bound; the color row has no case
                        // here, so its text is never stored.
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
                });
                // Example: a new zone shows "141"; the first focus change clears it to "", the
                // watcher sets min to "", and saving without typing fails the min check.
                holder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // Clear the suggested default value the first time the field is touched
                        if (position == POSITION_LOWER) {
                            if (isMinDefault) {
                                isMinDefault = false;
                                holder.input.setText("");
                            }
                        } else if (position == POSITION_UPPER) {
                            if (isMaxDefault) {
                                isMaxDefault = false;
                                holder.input.setText("");
                            }
                        }
                    }
                });
            }

            // The whole color row opens the picker, and its swatch is painted from the current hex
            // string.
            if (position == POSITION_COLOR) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pickColor();
                    }
                });

                int i = Utils.colorFromHexString(color);
                holder.colorView.setBackgroundColor(i);
            }
        }

        @Override
        public int getItemCount() {
            // This must equal the number of POSITION constants, since each row index is handled by
            // position.
            return 4;
        }
    }

    /**
     * Keeps the row's views and the last TextWatcher added, so onBindViewHolder can remove it
     * before binding again.
     */
    private static class InputHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private EditText input;
        private TextView label;
        private ImageView colorView;
        private TextWatcher watcher;

        InputHolder(View itemView) {
            super(itemView);

            input = itemView.findViewById(R.id.input_view);
            label = itemView.findViewById(R.id.label_view);
            colorView = itemView.findViewById(R.id.color_view);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A tap anywhere on the row focuses its input, which also runs the clearing focus
            // listener; onBindViewHolder replaces this click listener on the color row.
            input.requestFocus();
        }

    }
}
