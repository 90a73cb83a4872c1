/*
 * Edits a challenge search filter of three values (state, completed flag and history type) and
 * sends it to the host controller. The values live in this fragment's fields, and a three-row
 * RecyclerView renders them. Tapping the state or type row opens a selection dialog whose choice
 * comes back through onStateSelected or onHistoryTypeSelected, which store it and refresh that one
 * row. The switch row writes the completed flag directly. Submitting builds a
 * ChallengeSearchCriteria from the fields and sends FILTER_REQUESTED with it, then BACK.
 */
package com.torritix.myetraining.v3.challenge;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ChallengeSearchCriteria;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.dialog.ChallengeDialogFactory;

import java.util.ArrayList;
import java.util.List;

public class ChallengeFilterFragment extends Fragment implements View.OnClickListener,
        ChallengeDialogFactory.SelectedFilterCallbacks {

    private View clearButton;
    private View endButton;
    private View backButton;
    private View helpButton;

    /**
     * Stays null when the host does not implement ChallengeController; every event send checks for
     * this, so such a host gets no events.
     */
    private ChallengeController controller;
    /**
     * Created in onCreateView, so it is null before the view exists; setCriteria checks for that,
     * while the click and dialog callbacks run only once the view is built.
     */
    private FilterAdapter adapter;

    // Defaults: all history types, all challenge states
    private int type = -3;
    private int state = 0;
    private boolean completed;

    public static ChallengeFilterFragment newInstance() {
        return new ChallengeFilterFragment();
    }

    /**
     * A null criteria keeps the current values. When this is called before onCreateView, only the
     * fields change, and the rows show them at their first bind.
     */
    public void setCriteria(ChallengeSearchCriteria criteria) {
        if (criteria == null) {
            return;
        }
        type = criteria.getType();
        state = criteria.getState();
        completed = criteria.isCompleted();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is the Context here, so the controller is resolved once per attach
        // instead of at each event.
        if (context instanceof ChallengeController) {
            controller = (ChallengeController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v2_fragment_history_filter, container, false);

        clearButton = rootView.findViewById(R.id.clear_button);
        endButton = rootView.findViewById(R.id.filter_button);
        backButton = rootView.findViewById(R.id.back_button);
        helpButton = rootView.findViewById(R.id.help_button);

        RecyclerView filterRecycler = (RecyclerView) rootView.findViewById(R.id.filter_recycler);

        filterRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter is assigned to the field inline so that setCriteria and the dialog callbacks
        // can refresh rows later.
        filterRecycler.setAdapter(adapter = new FilterAdapter());
        return rootView;
    }

    /**
     * Listeners are attached in onStart, which runs after onCreateView, so the button fields are
     * already set.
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
    public void onClick(View v) {
        switch (v.getId()) {
            // Clearing restores the same defaults as the field initializers and rebinds all three
            // rows so their labels and the switch reflect the reset.
            case R.id.clear_button:
                type = -3;
                state = 0;
                completed = false;
                adapter.notifyDataSetChanged();
                break;

            case R.id.filter_button: {
                onSubmitButtonPressed();
                break;
            }

            case R.id.back_button: {
                if (controller != null) {
                    Bundle event = ChallengeController.Events.make(ChallengeController.Events.BACK);
                    controller.handleEvent(event);
                }
                break;
            }

            case R.id.help_button: {
                if (controller != null) {
                    Bundle event = ChallengeController.Events.make(ChallengeController.Events.HELP_REQUESTED);
                    controller.handleEvent(event);
                }
                break;
            }
        }
    }

    /**
     * The criteria comes only from the current fields, so nothing is sent until this button is
     * pressed. The filter event goes first so the host receives the criteria under Keys.CRITERIA
     * before it handles BACK. With no controller, both events are dropped.
     */
    private void onSubmitButtonPressed() {
        ChallengeSearchCriteria criteria = new ChallengeSearchCriteria.Builder().withType(type).withState(state)
                .withCompleted(completed).create();

        Bundle filterEvent = ChallengeController.Events.make(ChallengeController.Events.FILTER_REQUESTED);
        Bundle backEvent = ChallengeController.Events.make(ChallengeController.Events.BACK);

        filterEvent.putParcelable(ChallengeController.Keys.CRITERIA, criteria);

        if (controller != null) {
            controller.handleEvent(filterEvent);
            controller.handleEvent(backEvent);
        }

    }

    /**
     * COMPLETED does nothing here because its row's switch changes the value itself, and only
     * PLAIN rows get a tap listener. Each dialog starts from the current value and is added to the
     * child fragment manager under one tag.
     */
    private void onItemTapped(int filter) {
        switch (filter) {
            case Filters.COMPLETED:
                break;

            case Filters.STATE: {
                ChallengeDialogFactory.getInstance().newSelectChallengeStateDialogFragment(state)
                        .show(getChildFragmentManager(), Tags.DIALOG);
                break;
            }

            case Filters.TYPE: {
                ChallengeDialogFactory.getInstance().newSelectHistoryTypeDialogFragment(type)
                        .show(getChildFragmentManager(), Tags.DIALOG);
                break;
            }
        }

    }

    /**
     * Only the STATE row is rebound. With the fixed item order, findPositionOfFilter(STATE)
     * returns 0.
     */
    @Override
    public void onStateSelected(int state) {
        this.state = state;
        int position = adapter.findPositionOfFilter(Filters.STATE);
        adapter.notifyItemChanged(position);
    }

    /**
     * Same as onStateSelected for the TYPE row, which sits at position 2.
     */
    @Override
    public void onHistoryTypeSelected(int type) {
        this.type = type;
        int position = adapter.findPositionOfFilter(Filters.TYPE);
        adapter.notifyItemChanged(position);
    }

    /**
     * Which views get looked up depends on the row type: SWITCH rows have no valueView and PLAIN
     * rows have no switchView, so binding must only touch the views of the matching type.
     */
    private class FilterViewHolder extends RecyclerView.ViewHolder {
        private TextView labelView;
        private Switch switchView;
        private TextView valueView;
        private View divider;

        FilterViewHolder(View view, int type) {
            super(view);
            switch (type) {
                case Item.SWITCH:
                    labelView = (TextView) view.findViewById(R.id.label_view);
                    switchView = (Switch) view.findViewById(R.id.switch_view);
                    divider = view.findViewById(R.id.divider);
                    break;
                case Item.PLAIN:
                    labelView = (TextView) view.findViewById(R.id.label_view);
                    valueView = (TextView) view.findViewById(R.id.value_view);
                    divider = view.findViewById(R.id.divider);
                    break;
            }
        }
    }

    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {

        /**
         * Built once in the constructor in the fixed order STATE (0), COMPLETED (1), TYPE (2). Row
         * positions and the divider rule depend on this order.
         */
        private final List<Item> items = new ArrayList<>();

        /**
         * getString needs an attached fragment; this constructor runs from onCreateView, where
         * that holds.
         */
        FilterAdapter() {
            Item item;

            item = new Item(Item.PLAIN);
            item.filter = Filters.STATE;
            item.name = getString(R.string.state);
            item.placeholder = getString(R.string.all_pf);
            items.add(item);

            item = new Item(Item.SWITCH);
            item.filter = Filters.COMPLETED;
            item.name = getString(R.string.challenges_completed);
            items.add(item);

            item = new Item(Item.PLAIN);
            item.filter = Filters.TYPE;
            item.name = getString(R.string.type);
            item.placeholder = getString(R.string.all_pf);
            items.add(item);
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType only returns SWITCH or PLAIN, so one of the two cases always
            // inflates a view.
            View view = null;

            switch (viewType) {
                case Item.SWITCH:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.v2_tile_realvideo_filter_switch_item,
                            parent, false);
                    break;

                case Item.PLAIN:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.v2_tile_history_filter_value_item,
                            parent, false);
                    break;
            }

            return new FilterViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {
            Item item = items.get(position);

            switch (item.type) {
                case Item.SWITCH:
                    holder.labelView.setText(item.name);
                    break;

                case Item.PLAIN:
                    holder.labelView.setText(item.name);
                    holder.valueView.setText(item.placeholder);
                    break;
            }

            if (item.type == Item.PLAIN) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener looks the item up again by the position captured at bind
                        // time and forwards its filter id, not its position.
                        Item item = items.get(position);
                        onItemTapped(item.filter);
                    }
                });

                if (position < items.size() - 1) {
                    holder.divider.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.GONE);
                }
            }

            // Replace values for selected filters
            switch (item.filter) {
                case Filters.COMPLETED:
                    // The listener writes straight into the completed field, so a later submit
                    // reads the latest toggle without a rebind.
                    holder.switchView.setChecked(completed);
                    holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            completed = isChecked;
                        }
                    });
                    break;

                case Filters.STATE: {
                    String value;
                    // Only 1 and 2 have their own labels; any other value, including the default
                    // 0, shows the all_pf string.
                    switch (state) {
                        case 1:
                            value = getString(R.string.pending_challenge);
                            break;

                        case 2:
                            value = getString(R.string.accepted_challenges);
                            break;

                        default:
                            value = getString(R.string.all_pf);
                            break;
                    }

                    holder.valueView.setText(value);
                    break;
                }

                case Filters.TYPE: {
                    String value;
                    // Types 3, 2 and 6 have their own labels; anything else, including the default
                    // -3, falls back to all_pf.
                    switch (type) {
                        case 3:
                            value = getString(R.string.maps_courses);
                            break;

                        case 2:
                            value = getString(R.string.program_mode);
                            break;

                        case 6:
                            value = getString(R.string.video_courses);
                            break;

                        default:
                            value = getString(R.string.all_pf);
                            break;

                    }

                    holder.valueView.setText(value);
                    break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The row's item type doubles as the view type, which is why onCreateViewHolder and
            // FilterViewHolder switch on the same SWITCH and PLAIN constants.
            return items.get(position).type;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Linear scan that stops at the first matching filter id. It returns NO_POSITION when no
         * row carries that id.
         */
        public int findPositionOfFilter(int filter) {
            int result = RecyclerView.NO_POSITION;
            for (int i = 0; i < items.size() && result == RecyclerView.NO_POSITION; i++) {
                if (items.get(i).filter == filter) {
                    result = i;
                }
            }
            return result;
        }
    }

    /**
     * Filter ids are stored on each Item and are separate from row positions, which
     * findPositionOfFilter maps between.
     */
    private static class Filters {
        static final int STATE = 1;
        static final int COMPLETED = 2;
        static final int TYPE = 3;
    }

    /**
     * The final type picks the layout and holder views. The placeholder is only shown by PLAIN
     * rows.
     */
    private static class Item {
        static final int SWITCH = 1;
        static final int PLAIN = 2;

        private final int type;
        private int filter;
        private String name;
        private String placeholder;

        Item(int type) {
            this.type = type;
        }
    }

    private static class Tags {
        /**
         * KEY_CREATOR is declared below, but Tags is initialized only when DIALOG is first read,
         * and by then the outer class's static fields are already set.
         */
        static final String DIALOG = KEY_CREATOR.tag("DIALOG");
    }

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ChallengeFilterFragment.class);
}
