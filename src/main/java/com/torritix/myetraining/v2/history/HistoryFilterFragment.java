/*
 * Shows a scrolling form of history search filters (name, type, date range, duration range,
 * distance range), keeps the chosen values in this fragment's fields and turns them into a
 * HistorySearchCriteria when the filter button is pressed. FilterAdapter builds a fixed list of
 * rows, and each bind reads the fragment fields to show the current values. Tapping a row opens a
 * picker dialog from HistoryDialogFactory, whose SelectedFilterCallbacks write back into those
 * fields and rebind the list. Results and navigation go to the host through HistoryController
 * events, and only when the host activity implements that interface.
 */
package com.torritix.myetraining.v2.history;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.HistorySearchCriteria;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener for the four toolbar buttons and as the callback target of the
 * picker dialogs, which call back into it as SelectedFilterCallbacks.
 */
public class HistoryFilterFragment extends Fragment implements View.OnClickListener, HistoryDialogFactory.SelectedFilterCallbacks {

    /**
     * Builds this class's argument and tag keys, used by Arguments and Tags below.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(HistoryFilterFragment.class);

    /**
     * Filter ids stored in Item.filter and passed through the dialogs and back, so the callbacks
     * know which field to set. Header items leave filter at its default of 0, which matches no id
     * here, so the second switch in onBindViewHolder skips them.
     */
    private static final class Filters {

        static final int NAME = 1;
        static final int TYPE = 8;
        static final int MIN_DISTANCE = 2;
        static final int MAX_DISTANCE = 3;
        static final int MIN_DURATION = 4;
        static final int MAX_DURATION = 5;
        static final int MIN_DATE = 6;
        static final int MAX_DATE = 7;

    }

    private static final class Arguments {

        /**
         * Read again in setCriteria, onClick, onSubmitButtonPressed and onItemTapped, so every one
         * of them needs the arguments set by newInstance.
         */
        public static final String CHALLENGE_MODE = KEY_CREATOR.argument("CHALLENGE_MODE");

    }

    private static final class Tags {

        static final String DIALOG = KEY_CREATOR.tag("DIALOG");

    }

    /**
     * Use this factory rather than the constructor, because the other methods call
     * getArguments().getBoolean(CHALLENGE_MODE) on the Bundle stored here.
     */
    public static HistoryFilterFragment newInstance(boolean challengeMode) {

        Bundle arguments = new Bundle();

        arguments.putBoolean(Arguments.CHALLENGE_MODE, challengeMode);

        HistoryFilterFragment fragment = new HistoryFilterFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * One row of the filter list. The type picks the layout and the view holder fields. The name
     * becomes the row label, the placeholder is shown while the filter is unset, and the filter
     * says which Filters value the row edits.
     */
    private static final class Item {

        static final int HEADER = 0;
        static final int INPUT  = 1;
        static final int PLAIN  = 2;

        private final int type;
        private String name;
        private String placeholder;
        private int filter;

        Item(int type) {
            this.type = type;
        }

    }

    /**
     * The row list is fixed at construction time. The value shown on each row is not stored in the
     * items; it is read from the fragment fields at bind time, so notifyDataSetChanged is enough
     * to refresh after any change.
     */
    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {

        private final List<Item> items = new ArrayList<>();

        /**
         * Builds 11 rows in this order: name (0), type (1), date header (2), from/to dates (3, 4),
         * duration header (5), from/to durations (6, 7), distance header (8), from/to distances
         * (9, 10). It calls getString and reads container, so it must run while the fragment is
         * attached, as it does from onCreateView.
         */
        FilterAdapter() {

            Item name = new Item(Item.INPUT);
            name.filter = Filters.NAME;
            name.name = getString(R.string.name);
            items.add(name);

            Item type = new Item(Item.PLAIN);
            type.filter = Filters.TYPE;
            type.name = getString(R.string.type);
            type.placeholder = getString(R.string.all);
            items.add(type);

            Item date = new Item(Item.HEADER);
            date.name = getString(R.string.date);
            items.add(date);

            Item minDate = new Item(Item.PLAIN);
            minDate.filter = Filters.MIN_DATE;
            minDate.name = getString(R.string.from);
            minDate.placeholder = getString(R.string.no_value);
            items.add(minDate);

            Item maxDate = new Item(Item.PLAIN);
            maxDate.filter = Filters.MAX_DATE;
            maxDate.name = getString(R.string.to);
            maxDate.placeholder = getString(R.string.no_value);
            items.add(maxDate);

            Item duration = new Item(Item.HEADER);
            duration.name = getString(R.string.duration_minutes);
            items.add(duration);

            Item minDuration = new Item(Item.PLAIN);
            minDuration.filter = Filters.MIN_DURATION;
            minDuration.name = getString(R.string.from);
            // Numeric rows show "0" while their field is still the unset value -1.
            minDuration.placeholder = "0";
            items.add(minDuration);

            Item maxDuration = new Item(Item.PLAIN);
            maxDuration.filter = Filters.MAX_DURATION;
            maxDuration.name = getString(R.string.to);
            maxDuration.placeholder = "0";
            items.add(maxDuration);

            Item distance = new Item(Item.HEADER);
            distance.name = getString(R.string.distance_in_km);
            // The distance header switches to miles only when the host supplies Parameters with
            // MILES units. Otherwise it keeps the kilometre label.
            if (container != null) {
                Parameters params = container.getParameters();
                if (params != null && params.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    distance.name = getString(R.string.distance_in_miles);
                }
            }
            items.add(distance);

            Item minDistance = new Item(Item.PLAIN);
            minDistance.filter = Filters.MIN_DISTANCE;
            minDistance.name = getString(R.string.from);
            minDistance.placeholder = "0";
            items.add(minDistance);

            Item maxDistance = new Item(Item.PLAIN);
            maxDistance.filter = Filters.MAX_DISTANCE;
            maxDistance.name = getString(R.string.to);
            maxDistance.placeholder = "0";
            items.add(maxDistance);

        }

        /**
         * viewType comes from getItemViewType, meaning Item.type. Each of the 11 items uses one of
         * the three cases here.
         */
        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View root = null;

            switch (viewType) {
                case Item.HEADER:
                    root = LayoutInflater.from(getActivity()).inflate(
                            R.layout.v2_tile_history_filter_header_item,
                            parent,
                            false
                    );
                    break;
                case Item.INPUT:
                    root = LayoutInflater.from(getActivity()).inflate(
                            R.layout.v2_tile_history_filter_input_item,
                            parent,
                            false
                    );
                    break;
                case Item.PLAIN:
                    root = LayoutInflater.from(getActivity()).inflate(
                            R.layout.v2_tile_history_filter_value_item,
                            parent,
                            false
                    );
                    break;
            }

            return new FilterViewHolder(root, viewType);

        }

        /**
         * Binding happens in two passes. The first sets the label and placeholder by row type, and
         * the second overwrites the value text by filter id when the matching field is set.
         * Example: with minDuration = 30, row 6 first gets "0" from its placeholder and then "30".
         */
        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {

            final Item item = items.get(position);

            switch (item.type) {
                case Item.HEADER:
                    holder.labelView.setText(item.name);
                    break;
                case Item.INPUT:
                    holder.labelView.setText(item.name);
                    holder.inputView.setHint(item.placeholder);
                    break;
                case Item.PLAIN:
                    holder.labelView.setText(item.name);
                    holder.valueView.setText(item.placeholder);
                    break;
            }

            // Only editable rows get a click handler and a divider, because header holders never
            // look up a divider view.
            if (item.type == Item.INPUT || item.type == Item.PLAIN) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Item item = items.get(position);
                        // NAME has no case in onItemTapped, so tapping the name row opens nothing.
                        // That row is edited directly in its text field.
                        onItemTapped(item.filter);
                    }
                });
                // The divider is hidden only on the last row. With 11 rows, position 10 (max
                // distance) gets GONE and every other value row gets VISIBLE.
                if (position < items.size() - 1) {
                    holder.divider.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.GONE);
                }
            }

            switch (item.filter) {
                case Filters.MIN_DISTANCE:
                    // -1 means the distance has no bound. In that case the value view keeps the
                    // placeholder set in the first pass.
                    if (minDistance != -1) {
                        holder.valueView.setText(minDistance + "");
                    }
                    break;
                case Filters.MAX_DISTANCE:
                    if (maxDistance != -1) {
                        holder.valueView.setText(maxDistance + "");
                    }
                    break;
                case Filters.MIN_DURATION:
                    Logging.verbose("Min duration: " + minDuration);
                    if (minDuration != -1) {
                        holder.valueView.setText(minDuration + "");
                    }
                    break;
                case Filters.MAX_DURATION:
                    if (maxDuration != -1) {
                        holder.valueView.setText(maxDuration + "");
                    }
                    break;
                // A null date means no bound. Set dates are formatted with the locale date format
                // created in onCreateView.
                case Filters.MIN_DATE:
                    if (minDate != null) {
                        holder.valueView.setText(dateFormat.format(minDate));
                    }
                    break;
                case Filters.MAX_DATE:
                    if (maxDate != null) {
                        holder.valueView.setText(dateFormat.format(maxDate));
                    }
                    break;
                case Filters.TYPE:
                    String type = null;
                    // Codes 0 to 7 map to the labels below. Any other code, including the defaults
                    // -2 and -3 set by setCriteria and the clear button, shows the "all" label.
                    switch (HistoryFilterFragment.this.type) {
                        case 0:
                            type = getString(R.string.power_mode);
                            break;
                        case 1:
                            type = getString(R.string.level_mode);
                            break;
                        case 2:
                            type = getString(R.string.program_mode);
                            break;
                        case 3:
                            type = getString(R.string.maps_courses);
                            break;
                        case 4:
                            type = getString(R.string.conconi_test);
                            break;
                        case 5:
                            type = getString(R.string.training_test);
                            break;
                        case 6:
                            type = getString(R.string.video_courses);
                            break;
                        case 7:
                            type = getString(R.string.pedaling_analysis);
                            break;
                        default:
                            type = getString(R.string.all);
                            break;
                    }
                    holder.valueView.setText(type);
                    break;
                case Filters.NAME:
                    // Holders are reused on every rebind, so the old watcher is removed first.
                    // Without that, watchers would pile up on the same field after each
                    // notifyDataSetChanged.
                    if (holder.nameWatcher != null) {
                        holder.inputView.removeTextChangedListener(holder.nameWatcher);
                    }
                    // The text is set before the new watcher is attached, so this programmatic
                    // change does not run it. Only user edits copy the text into name.
                    holder.inputView.setText(name);
                    holder.nameWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Every edit is written to the name field right away.
                            // onSubmitButtonPressed then reads name directly, and no separate
                            // commit step is needed.
                            name = editable.toString();
                        }
                    };
                    holder.inputView.addTextChangedListener(holder.nameWatcher);
                    // Name suggestions for the dropdown come from the host, so without a
                    // HistoryController the field works but offers no completions.
                    if (container != null) {
                        Context context = getActivity();
                        List<String> names = container.getHistoryNameSuggestions();
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, names);
                        holder.inputView.setAdapter(adapter);
                    }
                    break;
            }

        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returns the index of the first item whose filter equals the argument, or -1 if none
         * matches. Example: MIN_DATE (6) gives 3, and 0 would match the date header at index 2,
         * since headers keep filter 0.
         */
        public int findPositionOfFilter(int filter) {

            int position = -1;

            // The position < 0 test stops the loop at the first match.
            for (int i=0;i<items.size() && position < 0;i++) {
                if (items.get(i).filter == filter) {
                    position = i;
                }
            }

            return position;

        }

    }

    /**
     * Only the views used by the given row type are looked up, and the rest stay null. A header
     * holder has only labelView, a plain holder has no inputView, and an input holder has no
     * valueView.
     */
    private class FilterViewHolder extends RecyclerView.ViewHolder {

        private TextView labelView;
        private TextView valueView;
        private View divider;
        private AutoCompleteTextView inputView;
        /**
         * Holds the watcher currently attached to inputView, so the next bind can remove it.
         */
        private TextWatcher nameWatcher;

        FilterViewHolder(View root, int viewType) {
            super(root);
            switch (viewType) {
                case Item.HEADER:
                    labelView = (TextView)root.findViewById(R.id.title_view);
                    break;
                case Item.PLAIN:
                    labelView = (TextView)root.findViewById(R.id.label_view);
                    valueView = (TextView)root.findViewById(R.id.value_view);
                    divider = root.findViewById(R.id.divider);
                    break;
                case Item.INPUT:
                    labelView = (TextView)root.findViewById(R.id.label_view);
                    inputView = (AutoCompleteTextView)root.findViewById(R.id.input_view);
                    divider = root.findViewById(R.id.divider);
                    break;
            }
        }

    }

    /**
     * For the numeric bounds, -1 means unset. Both the adapter and the clear button use that
     * value.
     */
    private int minDistance = -1;
    private int maxDistance = -1;
    private int minDuration = -1;
    private int maxDuration = -1;
    private Date minDate;
    private Date maxDate;
    private String name;
    /**
     * History type code. 0 to 7 select a specific type, while setCriteria and the clear button set
     * -3 in challenge mode and -2 otherwise.
     */
    private int type;

    private FilterAdapter adapter;

    private View clearButton;
    private View endButton;
    private View backButton;
    private View helpButton;

    private DateFormat dateFormat;

    /**
     * Stays null unless the host activity implements HistoryController. Every use checks for null
     * first, so without such a host the fragment sends no events.
     */
    private HistoryController container;

    /**
     * Can be called before the view exists, and the fields are then shown once the adapter is
     * built. It needs the arguments from newInstance. A null criteria resets only the type to its
     * default and leaves the other fields as they were.
     */
    public void setCriteria(HistorySearchCriteria criteria) {

        // Default history type depends on challenge mode
        if (getArguments().getBoolean(Arguments.CHALLENGE_MODE)) {
            type = -3;
        } else {
            type = -2;
        }

        if (criteria == null) {
            return;
        }

        name = criteria.getName();
        minDate = criteria.getStartDate();
        maxDate = criteria.getEndDate();
        minDistance = criteria.getMinDistance();
        maxDistance = criteria.getMaxDistance();
        minDuration = criteria.getMinDuration();
        maxDuration = criteria.getMaxDuration();
        // The criteria type replaces the challenge-mode default set above.
        type = criteria.getType();

        // The adapter is null before onCreateView. Rebinding is needed only once the list exists.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (context instanceof HistoryController) {
            this.container = (HistoryController)context;
        }

    }

    /**
     * The container parameter here is the parent ViewGroup and shadows the HistoryController field
     * of the same name. The adapter constructor below reads the field, not this parameter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be set before the adapter binds any date row, because binding formats dates with
        // it.
        dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

        View root = inflater.inflate(
                R.layout.v2_fragment_history_filter,
                container,
                false
        );

        clearButton = root.findViewById(R.id.clear_button);
        endButton = root.findViewById(R.id.filter_button);
        backButton = root.findViewById(R.id.back_button);
        helpButton = root.findViewById(R.id.help_button);

        RecyclerView recycler = (RecyclerView)root.findViewById(R.id.filter_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recycler.setAdapter(adapter = new FilterAdapter());

        return root;

    }

    /**
     * Listeners are attached here rather than in onCreateView, so the buttons react only once the
     * fragment has started.
     */
    @Override
    public void onStart() {
        super.onStart();

        endButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.filter_button:
                onSubmitButtonPressed();
                break;
            case R.id.clear_button:
                // Resets every field to the same unset values and challenge-mode default type that
                // the fields and setCriteria start from, then redraws every row.
                name = null;
                minDate = null;
                maxDate = null;
                minDistance = -1;
                maxDistance = -1;
                minDuration = -1;
                maxDuration = -1;
                if (getArguments().getBoolean(Arguments.CHALLENGE_MODE)) {
                    type = -3;
                } else {
                    type = -2;
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.back_button:
                if (container != null) {
                    Bundle event = HistoryController.Events.make(HistoryController.Events.BACK);
                    container.handleEvent(event);
                }
                break;
            case R.id.help_button:
                if (container != null) {
                    Bundle event = HistoryController.Events.make(HistoryController.Events.HELP_REQUESTED);
                    container.handleEvent(event);
                }
                break;
        }
    }

    /**
     * Collects the current fields into a criteria. On success it sends FILTER_REQUESTED carrying
     * the criteria and then BACK. On a range error it shows a toast naming the bad group and sends
     * nothing.
     */
    private void onSubmitButtonPressed() {

        HistorySearchCriteria.Builder builder = (new HistorySearchCriteria.Builder())
                .withName(name)
                .withMinDistance(minDistance)
                .withMaxDistance(maxDistance)
                .withMinDuration(minDuration)
                .withMaxDuration(maxDuration)
                .withStartDate(minDate)
                .withEndDate(maxDate)
                .withType(type);

        // In challenge mode the criteria is also limited to entries with challenges enabled.
        if (getArguments().getBoolean(Arguments.CHALLENGE_MODE)) {
            builder.withChallengeEnabledOnly(true);
        }

        try {

            // create() is where the range checks happen. It throws one of the three exceptions
            // caught below, so the events are built only for valid criteria.
            HistorySearchCriteria criteria = builder.create();
            Bundle filter = HistoryController.Events.make(HistoryController.Events.FILTER_REQUESTED);
            Bundle back = HistoryController.Events.make(HistoryController.Events.BACK);

            filter.putParcelable(HistoryController.Keys.CRITERIA, criteria);

            // The host handles the filter event before the back event. Without a host, both
            // bundles are dropped.
            if (container != null) {
                container.handleEvent(filter);
                container.handleEvent(back);
            }

        } catch (HistorySearchCriteria.InvalidDateRangeException ex) {
            Toast toast = Toast.makeText(getActivity(), getString(R.string.message_incoherent_values) + " (" + getString(R.string.date) + ")", Toast.LENGTH_LONG);
            toast.show();
        } catch (HistorySearchCriteria.InvalidDurationRangeException ex) {
            Toast toast = Toast.makeText(getActivity(), getString(R.string.message_incoherent_values) + " (" + getString(R.string.duration) + ")", Toast.LENGTH_LONG);
            toast.show();
        } catch (HistorySearchCriteria.InvalidDistanceRangeException ex) {
            Toast toast = Toast.makeText(getActivity(), getString(R.string.message_incoherent_values) + " (" + getString(R.string.distance) + ")", Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * Every dialog is shown in the child fragment manager under the same tag, and the filter id is
     * passed along so the callback can route the result. Number dialogs start at 0 and date
     * dialogs at today, not at the current value.
     */
    private void onItemTapped(int filter) {

        switch (filter) {
            case Filters.MIN_DISTANCE:
                HistoryDialogFactory.getInstance().newSelectNumberDialogFragment(0, getString(R.string.from), Filters.MIN_DISTANCE)
                        .show(getChildFragmentManager(), Tags.DIALOG);
                break;
            case Filters.MAX_DISTANCE:
                HistoryDialogFactory.getInstance().newSelectNumberDialogFragment(0, getString(R.string.to), Filters.MAX_DISTANCE)
                        .show(getChildFragmentManager(), Tags.DIALOG);
                break;
            case Filters.MIN_DURATION:
                HistoryDialogFactory.getInstance().newSelectNumberDialogFragment(0, getString(R.string.from), Filters.MIN_DURATION)
                        .show(getChildFragmentManager(), Tags.DIALOG);
                break;
            case Filters.MAX_DURATION:
                HistoryDialogFactory.getInstance().newSelectNumberDialogFragment(0, getString(R.string.to), Filters.MAX_DURATION)
                        .show(getChildFragmentManager(), Tags.DIALOG);
                break;
            case Filters.MIN_DATE:
                HistoryDialogFactory.getInstance().newSelectDateDialogFragment(new Date(), Filters.MIN_DATE)
                        .show(getChildFragmentManager(), Tags.DIALOG);
                break;
            case Filters.MAX_DATE:
                HistoryDialogFactory.getInstance().newSelectDateDialogFragment(new Date(), Filters.MAX_DATE)
                        .show(getChildFragmentManager(), Tags.DIALOG);
                break;
            case Filters.TYPE:
                boolean challengeMode = getArguments().getBoolean(Arguments.CHALLENGE_MODE);
                // The type dialog gets the current type code and the challenge-mode flag.
                HistoryDialogFactory.getInstance().newSelectHistoryTypeFragment(type, challengeMode)
                        .show(getChildFragmentManager(), Tags.DIALOG);
                break;
        }

    }

    /**
     * Ids other than MIN_DATE and MAX_DATE are ignored. A handled id stores the date and rebinds
     * all rows, so the row shows the formatted value.
     */
    @Override
    public void onDateSelected(Date date, int filter) {
        switch (filter) {
            case Filters.MIN_DATE:
                minDate = date;
                adapter.notifyDataSetChanged();
                break;
            case Filters.MAX_DATE:
                maxDate = date;
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * The number is stored as is into the field chosen by the filter id, and any other id is
     * ignored. No ordering check happens here: min above max is caught only by builder.create() on
     * submit.
     */
    @Override
    public void onNumberSelected(int number, int filter) {
        switch (filter) {
            case Filters.MIN_DISTANCE:
                minDistance = number;
                adapter.notifyDataSetChanged();
                break;
            case Filters.MAX_DISTANCE:
                maxDistance = number;
                adapter.notifyDataSetChanged();
                break;
            case Filters.MIN_DURATION:
                minDuration = number;
                adapter.notifyDataSetChanged();
                break;
            case Filters.MAX_DURATION:
                maxDuration = number;
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Accepts any code. Codes outside 0 to 7 are shown with the "all" label on the next bind.
     */
    @Override
    public void onHistoryTypeSelected(int historyType) {
        this.type = historyType;
        adapter.notifyDataSetChanged();
    }

}
