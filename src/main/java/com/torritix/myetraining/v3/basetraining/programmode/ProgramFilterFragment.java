/*
 * Lets the user edit program search filters (name, min/max duration, average power and distance)
 * and submits them to the hosting controller as a ProgramSearchCriteria. Initial values come from
 * the criteria passed to newInstance, are overridden by saved state on recreation, and live in
 * this fragment's fields. FilterAdapter renders one row per filter from those fields. Tapping a
 * numeric row opens a number dialog whose result comes back through onNumberSelected, which writes
 * the field and rebinds the list. The submit button builds new criteria from the fields and sends
 * BACK followed by SEARCH_TRIGGERED.
 */
package com.torritix.myetraining.v3.basetraining.programmode;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ProgramSearchCriteria;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProgramFilterFragment extends Fragment
        implements View.OnClickListener, TrainingDialogFactory.SelectedNumberCallbacks {

    /**
     * Source of the argument key and dialog tag strings below, created from this class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ProgramFilterFragment.class);

    private static class Arguments {
        public static final String INITIAL_CRITERIA = KEY_CREATOR.argument("INITIAL_CRITERIA");
    }

    /**
     * Identifiers of the filter rows. Each Item stores one, and each number dialog is created with
     * one, so onNumberSelected can tell which field a returned value belongs to.
     */
    private static class Filters {
        public static final int NAME = 1;
        public static final int MIN_DURATION = 2;
        public static final int MAX_DURATION = 3;
        public static final int MIN_AVG_POWER = 4;
        public static final int MAX_AVG_POWER = 5;
        public static final int MIN_DISTANCE = 6;
        public static final int MAX_DISTANCE = 7;
    }

    private static class Tags {
        public static final String DIALOG = KEY_CREATOR.tag("DIALOG");
    }

    /**
     * Bundle keys for the filter values that onSaveInstanceState writes and onCreate reads back.
     */
    private static class Keys {
        public static final String NAME = "name";
        public static final String MIN_DURATION = "min_duration";
        public static final String MAX_DURATION = "max_duration";
        public static final String MIN_AVG_POWER = "min_avg_power";
        public static final String MAX_AVG_POWER = "max_avg_power";
        public static final String MIN_DISTANCE = "min_distance";
        public static final String MAX_DISTANCE = "max_distance";
    }

    private View clearButton;
    private View endButton;
    private View backButton;
    private FilterAdapter adapter;
    private BaseTrainingController controller;

    /**
     * A value of -1 means the bound is not set: the list shows no value text for that row, and the
     * same -1 is copied into the submitted criteria.
     */
    private int minDuration = -1;
    private int maxDuration = -1;
    private double minAveragePower = -1;
    private double maxAveragePower = -1;
    private int minDistance = -1;
    private int maxDistance = -1;
    /**
     * folder and programType are set only from the initial criteria and are not put in saved
     * state. They are read again from the arguments on each onCreate and passed through unchanged
     * on submit.
     */
    private String name;
    private String folder;
    private int programType = 0;

    /**
     * The criteria is stored as a Parcelable argument, so onCreate can read it again whenever the
     * fragment is recreated.
     */
    public static ProgramFilterFragment newInstance(ProgramSearchCriteria criteria) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.INITIAL_CRITERIA, criteria);

        ProgramFilterFragment fragment = new ProgramFilterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Without arguments or criteria, every bound stays -1, name and folder stay null and
        // programType stays 0.
        if (args != null) {
            ProgramSearchCriteria criteria = args.getParcelable(Arguments.INITIAL_CRITERIA);
            if (criteria != null) {
                name = criteria.getName();
                minDuration = criteria.getMinTime();
                maxDuration = criteria.getMaxTime();
                minDistance = criteria.getMinDistance();
                maxDistance = criteria.getMaxDistance();
                minAveragePower = criteria.getMinAveragePower();
                maxAveragePower = criteria.getMaxAveragePower();
                programType = criteria.getType();
                folder = criteria.getFolder();
            }
        }

        // Saved state wins over the arguments for the name and the six numeric bounds. Each
        // numeric read falls back to the value just taken from the arguments when its key is
        // absent. The name has no fallback and becomes null if its key is missing.
        if (savedInstanceState != null) {
            name = savedInstanceState.getString(Keys.NAME);
            minDuration = savedInstanceState.getInt(Keys.MIN_DURATION, minDuration);
            maxDuration = savedInstanceState.getInt(Keys.MAX_DURATION, maxDuration);
            minDistance = savedInstanceState.getInt(Keys.MIN_DISTANCE, minDistance);
            maxDistance = savedInstanceState.getInt(Keys.MAX_DISTANCE, maxDistance);
            minAveragePower = savedInstanceState.getDouble(Keys.MIN_AVG_POWER, minAveragePower);
            maxAveragePower = savedInstanceState.getDouble(Keys.MAX_AVG_POWER, maxAveragePower);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the fields the user can change on this screen are saved; folder and programType are
        // rebuilt from the arguments instead.
        super.onSaveInstanceState(outState);

        outState.putString(Keys.NAME, name);
        outState.putInt(Keys.MIN_DURATION, minDuration);
        outState.putInt(Keys.MAX_DURATION, maxDuration);
        outState.putInt(Keys.MIN_DISTANCE, minDistance);
        outState.putInt(Keys.MAX_DISTANCE, maxDistance);
        outState.putDouble(Keys.MIN_AVG_POWER, minAveragePower);
        outState.putDouble(Keys.MAX_AVG_POWER, maxAveragePower);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_fragment_realvideo_filter, container, false);

        this.clearButton = v.findViewById(R.id.clear_button);
        this.endButton = v.findViewById(R.id.filter_button);
        this.backButton = v.findViewById(R.id.back_button);
        // The help button in this layout is hidden whenever the layout contains one.
        View helpButton = v.findViewById(R.id.help_button);
        if(helpButton != null) {
            helpButton.setVisibility(View.GONE);
        }
        RecyclerView recycler = v.findViewById(R.id.filter_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter is created here, after attach, because its constructor reads row labels with
        // getString. The reference is kept so clearing and number selection can rebind the rows.
        recycler.setAdapter(this.adapter = new FilterAdapter());

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof BaseTrainingController) {
            this.controller = (BaseTrainingController) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are set in onStart, so this relies on onCreateView having already found all
        // three buttons.
        this.endButton.setOnClickListener(this);
        this.clearButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter_button: {
                onSubmitButtonPressed();
                break;
            }
            case R.id.clear_button: {
                // Clear resets the name and every numeric bound to unset and keeps folder and
                // programType, then rebinds the list.
                name = null;
                minDistance = -1;
                maxDistance = -1;
                minDuration = -1;
                maxDuration = -1;
                minAveragePower = -1;
                maxAveragePower = -1;
                this.adapter.notifyDataSetChanged();
                break;
            }
            case R.id.back_button: {
                // Sends BACK only when a controller is attached. Otherwise the tap has no
                // effect.
                if (this.controller != null) {
                    Bundle evt = BaseTrainingController.Events.make(BaseTrainingController.Events.BACK);
                    this.controller.handleEvent(evt);
                }
                break;
            }
        }
    }

    /**
     * Receives the value chosen in a number dialog; filter is the Filters id that onItemTapped
     * gave the dialog. Duration and distance are truncated to whole numbers, so 45.9 becomes 45.
     * Average power keeps its decimals until submit. An unknown id changes no field but still
     * rebinds the list.
     */
    @Override
    public void onNumberSelected(double value, int filter) {
        switch (filter) {
            case Filters.MIN_DURATION: {
                minDuration = (int) value;
                break;
            }
            case Filters.MAX_DURATION: {
                maxDuration = (int) value;
                break;
            }
            case Filters.MIN_AVG_POWER: {
                minAveragePower = value;
                break;
            }
            case Filters.MAX_AVG_POWER: {
                maxAveragePower = value;
                break;
            }
            case Filters.MIN_DISTANCE: {
                minDistance = (int) value;
                break;
            }
            case Filters.MAX_DISTANCE: {
                maxDistance = (int) value;
                break;
            }
        }

        // adapter is null until onCreateView has run, so the rebind is skipped in that case.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the number dialog for the tapped row, seeded with the field's current value, which is
     * -1 when unset. The last argument is true only for the two average power rows. The name row
     * falls to default and opens nothing, because the name is edited inline in its row.
     */
    private void onItemTapped(int filter) {

        switch (filter) {
            case Filters.MIN_DURATION: {
                DialogFragment dialog = TrainingDialogFactory.getInstance().newSelectNumberDialogFragment(getString(R.string.program_search_min_time),
                        minDuration,
                        Filters.MIN_DURATION,
                        false);
                // Every dialog is shown under the same tag in the child fragment manager.
                dialog.show(getChildFragmentManager(), Tags.DIALOG);
                break;
            }
            case Filters.MAX_DURATION: {
                DialogFragment dialog = TrainingDialogFactory.getInstance().newSelectNumberDialogFragment(getString(R.string.program_search_max_time),
                        maxDuration,
                        Filters.MAX_DURATION,
                        false);
                dialog.show(getChildFragmentManager(), Tags.DIALOG);
                break;
            }
            case Filters.MIN_AVG_POWER: {
                DialogFragment dialog = TrainingDialogFactory.getInstance().newSelectNumberDialogFragment(getString(R.string.program_search_min_average_power),
                        minAveragePower,
                        Filters.MIN_AVG_POWER,
                        true);

                dialog.show(getChildFragmentManager(), Tags.DIALOG);
                break;
            }
            case Filters.MAX_AVG_POWER: {
                DialogFragment dialog = TrainingDialogFactory.getInstance().newSelectNumberDialogFragment(getString(R.string.program_search_max_average_power),
                        maxAveragePower,
                        Filters.MAX_AVG_POWER,
                        true);

                dialog.show(getChildFragmentManager(), Tags.DIALOG);
                break;
            }
            case Filters.MIN_DISTANCE: {
                DialogFragment dialog = TrainingDialogFactory.getInstance().newSelectNumberDialogFragment(getString(R.string.program_search_min_distance),
                        minDistance,
                        Filters.MIN_DISTANCE,
                        false);

                dialog.show(getChildFragmentManager(), Tags.DIALOG);
                break;
            }
            case Filters.MAX_DISTANCE: {
                DialogFragment dialog = TrainingDialogFactory.getInstance().newSelectNumberDialogFragment(getString(R.string.program_search_max_distance),
                        maxDistance,
                        Filters.MAX_DISTANCE,
                        false);

                dialog.show(getChildFragmentManager(), Tags.DIALOG);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds fresh criteria from the current fields instead of editing the initial ones. Average
     * power is truncated to int here: 150.7 becomes 150, and an unset -1.0 stays -1.
     */
    private void onSubmitButtonPressed() {
        ProgramSearchCriteria criteria = new ProgramSearchCriteria();
        criteria.setName(name);
        criteria.setMaxAveragePower((int) maxAveragePower);
        criteria.setMinAveragePower((int) minAveragePower);
        criteria.setMinTime(minDuration);
        criteria.setMaxTime(maxDuration);
        criteria.setMinDistance(minDistance);
        criteria.setMaxDistance(maxDistance);
        criteria.setFolder(folder);
        criteria.setType(programType);

        // Nothing is sent without a controller. BACK is sent first, then SEARCH_TRIGGERED with the
        // criteria under Keys.QUERY, and that order is fixed by these two calls.
        if (this.controller != null) {
            Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.BACK);
            this.controller.handleEvent(event);

            event = BaseTrainingController.Events.make(BaseTrainingController.Events.SEARCH_TRIGGERED);
            event.putParcelable(BaseTrainingController.Keys.QUERY, criteria);
            this.controller.handleEvent(event);
        }
    }


    /**
     * Holds the views of one row. Which views are looked up depends on the row type, so valueView
     * stays null for INPUT rows and inputView stays null for PLAIN rows.
     */
    private class FilterViewHolder extends RecyclerView.ViewHolder {

        private TextView labelView;
        private TextView valueView;
        private AutoCompleteTextView inputView;
        private View divider;

        FilterViewHolder(View itemView, int viewType) {
            super(itemView);

            switch (viewType) {
                case Item.INPUT: {
                    this.labelView = itemView.findViewById(R.id.label_view);
                    this.inputView = itemView.findViewById(R.id.input_view);
                    this.divider = itemView.findViewById(R.id.divider);
                    break;
                }
                case Item.PLAIN: {
                    this.labelView = itemView.findViewById(R.id.label_view);
                    this.valueView = itemView.findViewById(R.id.value_view);
                    this.divider = itemView.findViewById(R.id.divider);
                    break;
                }
            }
        }
    }

    /**
     * One row of the filter list: type picks the layout, filter links the row to a field of the
     * fragment, name is the label, and placeholder is used as the input hint or the value text.
     */
    private static class Item {
        static final int INPUT = 0;
        static final int PLAIN = 1;

        private int filter;
        private final int type;
        private String name;
        private String placeholder;

        Item(int type) {
            this.type = type;
        }
    }

    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {

        private final List<Item> items = new ArrayList<>();

        /**
         * Builds the fixed rows in display order: the name input first, then min and max for
         * duration, then for average power, then for distance, seven rows in all.
         */
        FilterAdapter() {
            Item item = new Item(Item.INPUT);
            item.filter = Filters.NAME;
            item.name = getString(R.string.program_search_name);
            this.items.add(item);

            item = new Item(Item.PLAIN);
            item.filter = Filters.MIN_DURATION;
            item.name = getString(R.string.program_search_min_time);
            this.items.add(item);

            item = new Item(Item.PLAIN);
            item.filter = Filters.MAX_DURATION;
            item.name = getString(R.string.program_search_max_time);
            this.items.add(item);

            item = new Item(Item.PLAIN);
            item.filter = Filters.MIN_AVG_POWER;
            item.name = getString(R.string.program_search_min_average_power);
            this.items.add(item);

            item = new Item(Item.PLAIN);
            item.filter = Filters.MAX_AVG_POWER;
            item.name = getString(R.string.program_search_max_average_power);
            this.items.add(item);

            item = new Item(Item.PLAIN);
            item.filter = Filters.MIN_DISTANCE;
            item.name = getString(R.string.program_search_min_distance);
            this.items.add(item);

            item = new Item(Item.PLAIN);
            item.filter = Filters.MAX_DISTANCE;
            item.name = getString(R.string.program_search_max_distance);
            this.items.add(item);
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = null;

            // viewType is the Item type from getItemViewType, so each row gets the layout whose
            // views FilterViewHolder looks up for that type.
            switch (viewType) {
                case Item.INPUT: {
                    itemView = LayoutInflater.from(getActivity()).inflate(R.layout.v2_tile_realvideo_filter_input_item,
                            parent, false);
                    break;
                }
                case Item.PLAIN: {
                    itemView = LayoutInflater.from(getActivity()).inflate(R.layout.v2_tile_realvideo_filter_value_item,
                            parent, false);

                    break;
                }
            }

            return new FilterViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(final FilterViewHolder holder, final int position) {

            final Item item = this.items.get(position);
            switch (item.type) {
                case Item.INPUT: {
                    holder.labelView.setText(item.name);
                    holder.inputView.setHint(item.placeholder);
                    break;
                }
                case Item.PLAIN: {
                    holder.labelView.setText(item.name);
                    holder.valueView.setText(item.placeholder);
                    break;
                }
            }

            // The whole row is the tap target. The listener reads the item at the bound position
            // and hands its filter id to onItemTapped.
            if (item.type == Item.INPUT || item.type == Item.PLAIN) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Item targetItem = items.get(position);
                        onItemTapped(targetItem.filter);
                    }
                });

                // Every row except the last gets a divider: rows 0 to 5 of the seven show one, and
                // row 6 does not.
                if (position < (this.items.size() - 1)) {
                    holder.divider.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.GONE);
                }
            }

            // Fills the row from the fragment's fields. The name input writes every edit back to
            // name, so submit sees the typed text without a separate step. A numeric row sets its
            // value text only when the field is not -1.
            switch (item.filter) {
                case Filters.NAME: {
                    holder.inputView.setText(name);
                    holder.inputView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            name = s.toString();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    break;
                }
                case Filters.MIN_DURATION: {
                    if (minDuration != -1) {
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", minDuration));
                    }
                    break;
                }
                case Filters.MAX_DURATION: {
                    if (maxDuration != -1) {
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", maxDuration));
                    }
                    break;
                }
                case Filters.MIN_AVG_POWER: {
                    if (minAveragePower != -1) {
                        // Average power is displayed truncated, so 150.7 shows as 150.
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", (int) minAveragePower));
                    }

                    break;
                }
                case Filters.MAX_AVG_POWER: {
                    if (maxAveragePower != -1) {
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", (int) maxAveragePower));
                    }
                    break;
                }
                case Filters.MIN_DISTANCE: {
                    if (minDistance != -1) {
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", minDistance));
                    }
                    break;
                }
                case Filters.MAX_DISTANCE: {
                    if (maxDistance != -1) {
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", maxDistance));
                    }
                    break;
                }
            }
        }

        /**
         * Returns INPUT or PLAIN, which onCreateViewHolder uses to choose the layout.
         */
        @Override
        public int getItemViewType(int position) {
            return this.items.get(position).type;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Returns the index of the first row whose filter matches, or -1 when none does; the loop
         * stops at the first match.
         */
        int findPositionOfFilter(int filter) {
            int position = -1;
            for (int index = 0; index < this.items.size() && position < 0; index++) {
                if (items.get(index).filter == filter) {
                    position = index;
                }
            }
            return position;
        }
    }
}
