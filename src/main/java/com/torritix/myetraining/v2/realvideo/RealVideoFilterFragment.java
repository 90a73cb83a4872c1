/*
 * Shows a filter screen for real videos and sends the chosen search criteria to the hosting
 * activity. The fragment's fields hold the filter values, and a RecyclerView of eight fixed rows
 * shows and edits them. Text rows write back through TextWatchers, and the switch row through a
 * check listener. The tappable value rows open dialogs, and the answers come back through the
 * SelectedFilterCallbacks methods. Submitting builds a RealVideoSearchCriteria and raises events
 * on the host, but only when the host implements RealVideoController. Only orderBy, purchased and
 * the elite flag are saved through StateFragment across recreation.
 */
package com.torritix.myetraining.v2.realvideo;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.db.RealVideoSearchCriteria;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.dialog.RealVideoDialogFactory;

import java.util.ArrayList;
import java.util.List;

public class RealVideoFilterFragment extends Fragment implements View.OnClickListener,
        RealVideoDialogFactory.SelectedFilterCallbacks {
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(RealVideoFilterFragment.class);

    /**
     * Row identifiers for the adapter items. Each is also passed to a dialog and handed back in
     * its callback, so the callback knows which field to update.
     */
    private static class Filters {
        public static final int NAME = 1;
        public static final int COUNTRY = 2;
        public static final int MIN_DISTANCE = 3;
        public static final int MIN_SIZE = 4;
        public static final int PURCHASED = 5;
        public static final int ORDER_BY = 6;
        public static final int FROM = 7;
        public static final int TO = 8;
    }

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onActivityCreated.
     */
    private static class Keys {
        public static final String ORIGINAL_ELITE_VIDEO = KEY_CREATOR.key("ORIGINAL_ELITE_VIDEO");
        public static final String ORDER_BY = KEY_CREATOR.key("ORDER_BY");
        public static final String PURCHASED = KEY_CREATOR.key("PURCHASED");
    }

    private static class Tags {
        public static final String DIALOG = KEY_CREATOR.tag("DIALOG");
    }

    public static RealVideoFilterFragment newInstance() {
        return new RealVideoFilterFragment();
    }

    private View clearButton;
    private View endButton;
    private View backButton;
    /**
     * Set only when the attaching context implements RealVideoController. While it is null, the
     * back, help and submit events are built but never delivered.
     */
    private RealVideoController container;

    private View helpButton;
    private String name;
    private String country;
    private String from;
    private String to;

    /**
     * A value of 0 means no minimum. The adapter shows no number for 0, and clearing resets the
     * field to 0.
     */
    private int minDistance = 0;

    private int minSize = 0;

    private boolean purchased = false;

    /**
     * The adapter shows 2 as rate, and 1 or any other value (including the default 0) as date.
     */
    private int orderBy;
    private Boolean originalEliteVideo; // null, true or false are valid values
    private FilterAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof RealVideoController) {
            container = (RealVideoController)context;
        }
    }

    /**
     * Ignores a null criteria. This may be called before onCreateView, while adapter is still
     * null; the values are then shown when the adapter first binds its rows.
     */
    public void setCriteria(RealVideoSearchCriteria criteria) {
        if(criteria == null) return;

        name = criteria.getName();
        from = criteria.getFrom();
        to = criteria.getTo();
        country = criteria.getCountry();
        minDistance = criteria.getMinDistance();
        minSize = criteria.getMinSize();
        purchased = criteria.isPurchased();
        orderBy = criteria.getOrderBy();
        originalEliteVideo = criteria.getEliteVideo();

        // Rebinds every row so the inputs, values and switch show the values just copied.
        if(adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v2_fragment_realvideo_filter, container, false);

        clearButton = rootView.findViewById(R.id.clear_button);
        endButton = rootView.findViewById(R.id.filter_button);
        backButton = rootView.findViewById(R.id.back_button);
        helpButton = rootView.findViewById(R.id.help_button);

        RecyclerView recycler = (RecyclerView)rootView.findViewById(R.id.filter_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recycler.setAdapter(adapter = new FilterAdapter());

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The state is whatever onSaveInstanceState last stored for this fragment, or null on a
        // first start. Name, country, from, to and the minimums are not restored from it.
        Bundle state = StateFragment.getState(this);

        if (state != null) {
            int value = state.getInt(Keys.ORIGINAL_ELITE_VIDEO);
            // Stored as -1 for null, 0 for false and 1 for true
            originalEliteVideo = value < 0 ? null : value != 0;
            orderBy = state.getInt(Keys.ORDER_BY);
            purchased = state.getBoolean(Keys.PURCHASED);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached on each start. Setting the same listener again simply replaces
        // it.
        endButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        Bundle state = new Bundle();
        // Encodes the three-state flag as an int. For example null is stored as -1, true as 1 and
        // false as 0, matching the decoding in onActivityCreated.
        state.putInt(Keys.ORIGINAL_ELITE_VIDEO, originalEliteVideo == null ? -1 : originalEliteVideo ? 1 : 0);
        state.putInt(Keys.ORDER_BY, orderBy);
        state.putBoolean(Keys.PURCHASED, purchased);
        StateFragment.saveState(state, this);
    }

    @Override
    public void onClick(View view) {
        Bundle event;
        switch (view.getId()) {
        // Resets every text, number, switch and order field to its empty value and rebinds the
        // rows. originalEliteVideo is not reset here.
        case R.id.clear_button:
            name = null;
            country = null;
            from = null;
            to = null;
            minDistance = 0;
            minSize = 0;
            purchased = false;
            orderBy = 0;
            adapter.notifyDataSetChanged();
            break;
        case R.id.filter_button:
            onSubmitButtonPressed();
            break;
        case R.id.back_button:
            if (container != null) {
                event = RealVideoController.Events.make(RealVideoController.Events.BACK);
                container.handleEvent(event);
            }
            break;
        case R.id.help_button:
            if (container != null) {
                event = RealVideoController.Events.make(RealVideoController.Events.HELP_REQUESTED);
                container.handleEvent(event);
            }
            break;
        }

    }

    private void onSubmitButtonPressed() {
        // Every field is passed as it stands, including null strings and zero minimums. Deciding
        // whether anything was actually chosen is left to create().
        RealVideoSearchCriteria.Builder builder = new RealVideoSearchCriteria.Builder()
                .withName(name)
                .withCountry(country)
                .withMinDistance(minDistance)
                .withMinSize(minSize)
                .withPurchased(purchased)
                .withOrderBy(orderBy)
                .withFrom(from)
                .withTo(to);
        builder.withEliteVideo(originalEliteVideo);

        Bundle event;
        // On success the host first gets FILTER_REQUESTED carrying the criteria as a Parcelable,
        // then BACK to close this screen. The order matters because the criteria event must be
        // handled before the screen is dismissed.
        try {
            RealVideoSearchCriteria criteria = builder.create();
            event = RealVideoController.Events.make(RealVideoController.Events.FILTER_REQUESTED);
            Bundle dismissEvent = RealVideoController.Events.make(RealVideoController.Events.BACK);
            event.putParcelable(RealVideoController.Keys.CRITERIA, criteria);

            if (container != null) {
                container.handleEvent(event);
                container.handleEvent(dismissEvent);
            }
        } catch (RealVideoSearchCriteria.EmptyCriterionException x) {
            event = RealVideoController.Events.make(RealVideoController.Events.RESET_FILTER_REQUESTED);
            Bundle dismissEvent = RealVideoController.Events.make(RealVideoController.Events.BACK);
            if (container != null) {
                container.handleEvent(event);
                container.handleEvent(dismissEvent);
            }
        }

    }

    /**
     * Only the distance, size and order rows open a dialog. Taps on the text and switch rows land
     * here but match no case, so they do nothing. The filter id goes into the dialog so its
     * callback can route the answer.
     */
    private void onItemTapped(int filter) {
        switch (filter) {
        case Filters.MIN_DISTANCE:
            // Both number dialogs start at 0 and use the same "from" label. They differ only by
            // the filter id they carry back.
            DialogFragment distanceFragment = RealVideoDialogFactory.getInstance()
                    .newSelectNumberDialogFragment(0, getString(R.string.from), filter);
            // Both dialogs are shown with the same tag through the child fragment manager, so they
            // are tied to this fragment.
            distanceFragment.show(getChildFragmentManager(), Tags.DIALOG);
            break;
        case Filters.MIN_SIZE:
            DialogFragment sizeFragment = RealVideoDialogFactory.getInstance()
                    .newSelectNumberDialogFragment(0, getString(R.string.from), filter);
            sizeFragment.show(getChildFragmentManager(), Tags.DIALOG);
            break;
        case Filters.ORDER_BY:
            DialogFragment orderFragment = RealVideoDialogFactory.getInstance()
                    .newSelectOrderByDialogFragment(filter);
            orderFragment.show(getChildFragmentManager(), Tags.DIALOG);
            break;
        }
    }

    @Override
    public void onNumberSelected(int number, int filter) {
        switch (filter) {
        case Filters.MIN_DISTANCE:
            minDistance = number;
            adapter.notifyDataSetChanged();
            break;
        case Filters.MIN_SIZE:
            minSize = number;
            adapter.notifyDataSetChanged();
            break;
        }
    }

    @Override
    public void onOrderBySelected(int orderBy) {
        this.orderBy = orderBy;
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds the fragment's fields straight to row views: each row reads its current value from the
     * fragment and writes edits back to it, so the adapter holds no copy of the values.
     */
    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {
        private final List<Item> items = new ArrayList<>();

        {
            Item item;
            item = new Item(Item.INPUT);
            item.filter = Filters.NAME;
            item.name = getString(R.string.video_search_title);
            items.add(item);
            item = new Item(Item.INPUT);
            item.filter = Filters.FROM;
            item.name = getString(R.string.from);
            items.add(item);
            item = new Item(Item.INPUT);
            item.filter = Filters.TO;
            item.name = getString(R.string.to);
            items.add(item);
            item = new Item(Item.INPUT);
            item.filter = Filters.COUNTRY;
            item.name = getString(R.string.country);
            items.add(item);
            item = new Item(Item.PLAIN);
            item.filter = Filters.ORDER_BY;
            item.name = getString(R.string.sort_by);
            items.add(item);
            item = new Item(Item.PLAIN);
            item.filter = Filters.MIN_DISTANCE;
            item.name = getString(R.string.distance_greater_than);
            items.add(item);
            item = new Item(Item.PLAIN);
            item.filter = Filters.MIN_SIZE;
            item.name = getString(R.string.size_greater_than);
            items.add(item);
            item = new Item(Item.SWITCH);
            item.filter = Filters.PURCHASED;
            item.name = getString(R.string.purchased_videos);
            items.add(item);
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = null;

            // viewType comes from getItemViewType, which is the row's Item.type. A type outside
            // the three cases would leave itemView null.
            switch (viewType) {
            case Item.INPUT:
                itemView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.v2_tile_realvideo_filter_input_item, parent, false);
                break;
            case Item.PLAIN:
                itemView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.v2_tile_realvideo_filter_value_item, parent, false);
                break;
            case Item.SWITCH:
                itemView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.v2_tile_realvideo_filter_switch_item, parent, false);
                break;
            }

            return new FilterViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull FilterViewHolder holder, final int position) {
            Item item = items.get(position);

            switch (item.type) {
            case Item.INPUT:
                holder.labelView.setText(item.name);
                holder.inputView.setHint(item.placeholder);
                break;
            case Item.PLAIN:
                holder.labelView.setText(item.name);
                holder.valueView.setText(item.placeholder);
                break;
            case Item.SWITCH:
                holder.labelView.setText(item.name);
                holder.switchView.setText(item.placeholder);
                break;
            }

            // This condition holds for all three row types, so every row gets a tap listener and a
            // divider setting.
            if(item.type == Item.INPUT || item.type == Item.PLAIN || item.type == Item.SWITCH) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Item item = items.get(position);
                        onItemTapped(item.filter);
                    }
                });

                // Only the last row (purchased, position 7) hides its divider.
                if(position < items.size()-1) { holder.divider.setVisibility(View.VISIBLE); }
                else { holder.divider.setVisibility(View.GONE); }
            }

            // A recycled holder may still carry the watcher from the row it showed before. It must
            // be removed before setText below; otherwise that call would fire the old watcher and
            // copy this row's text into another field.
            if (holder.watcher != null) {
                holder.inputView.removeTextChangedListener(holder.watcher);
                holder.watcher = null;
            }
            // Chosen by filter id, not by view type. Each case touches only the views that exist
            // for its row type.
            switch (item.filter) {
            case Filters.COUNTRY:
                holder.inputView.setText(country);
                holder.inputView.addTextChangedListener(holder.watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        country = charSequence.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {}
                });
                break;
            case Filters.NAME:
                holder.inputView.setText(name);
                holder.inputView.addTextChangedListener(holder.watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        name = charSequence.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {}
                });
                break;
            case Filters.FROM:
                holder.inputView.setText(from);
                holder.inputView.addTextChangedListener(holder.watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        from = charSequence.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {}
                });
                break;
            case Filters.TO:
                holder.inputView.setText(to);
                holder.inputView.addTextChangedListener(holder.watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        to = charSequence.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {}
                });
                break;
            case Filters.MIN_DISTANCE:
                // For 0 the value text is not overwritten, so it keeps the placeholder set above.
                if (minDistance != 0) {
                    holder.valueView.setText(minDistance + "");
                }
                break;
            case Filters.MIN_SIZE:
                if (minSize != 0) {
                    holder.valueView.setText(minSize + "");
                }
                break;
            case Filters.PURCHASED:
                // setChecked runs before the new listener is attached, so the bind itself does not
                // report a change through it.
                holder.switchView.setChecked(purchased);
                holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        purchased = checked;
                    }
                });
                break;
            // Translates the numeric order into a label. For example orderBy 2 shows the rate
            // string, while 0 or 1 shows the date string.
            case Filters.ORDER_BY:
                String orderBy;
                switch (RealVideoFilterFragment.this.orderBy) {
                case 1:
                    orderBy = getString(R.string.date);
                    break;
                case 2:
                    orderBy = getString(R.string.rate);
                    break;
                default:
                    orderBy = getString(R.string.date);
                    break;
                }
                holder.valueView.setText(orderBy);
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
         * Scans the rows in list order and stops at the first row with a matching filter id. It
         * returns -1 if none matches. For example COUNTRY gives 3.
         */
        int findPositionOfFilter(int filter) {
            int position = -1;

            for(int i = 0; i < items.size() && position < 0; i++) {
                Item current = items.get(i);
                if(current.filter == filter) {
                    position = i;
                }
            }

            return position;
        }
    }

    /**
     * Looks up only the views that exist in the layout for its view type; the rest stay null.
     * watcher records the TextWatcher now attached to inputView so it can be removed when the
     * holder is bound again.
     */
    private class FilterViewHolder extends RecyclerView.ViewHolder {
        private TextView labelView;
        private AutoCompleteTextView inputView;
        private View divider;
        private TextView valueView;
        private Switch switchView;
        private TextWatcher watcher;

        FilterViewHolder(View itemView, int viewType) {
            super(itemView);

            switch(viewType) {
            case Item.INPUT:
                labelView = itemView.findViewById(R.id.label_view);
                inputView = itemView.findViewById(R.id.input_view);
                divider = itemView.findViewById(R.id.divider);
                break;
            case Item.PLAIN:
                labelView = itemView.findViewById(R.id.label_view);
                valueView = itemView.findViewById(R.id.value_view);
                divider = itemView.findViewById(R.id.divider);
                break;
            case Item.SWITCH:
                labelView = itemView.findViewById(R.id.label_view);
                switchView = itemView.findViewById(R.id.switch_view);
                divider = itemView.findViewById(R.id.divider);
                break;
            }
        }
    }

    /**
     * Describes one row. type picks the layout and is fixed once the item is built. filter links
     * the row to a fragment field. name is the label, and placeholder is the hint or default value
     * text.
     */
    private static class Item {
        static final int INPUT = 0;
        static final int PLAIN = 1;
        static final int SWITCH = 2;

        private final int type;
        private String name;
        private String placeholder;
        private int filter;
        Item(int type) {
            this.type = type;
        }
    }
}
