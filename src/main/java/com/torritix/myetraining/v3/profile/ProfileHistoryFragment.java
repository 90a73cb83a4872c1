/*
 * Shows the user's workout history as a grid, with records grouped by calendar day, newest day
 * first. Each day gets a full-width header, followed by one tile per record. The adapter reads
 * history from a DataSource, taken from the parent fragment or else the host, on every refresh.
 * That same source supplies the distance-unit setting at bind time and is asked for another page
 * when scrolling nears the end. onCreateView builds the adapter and grid, onActivityCreated sets
 * the date format and fills the list, onStart installs the scroll listener, and refresh() can be
 * called from outside once the view exists.
 */
package com.torritix.myetraining.v3.profile;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.Utils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ProfileHistoryFragment extends Fragment {

    /**
     * Formats distances with at most one decimal digit, e.g. 5.23 becomes "5.2" and 5.0 becomes
     * "5".
     */
    private final DecimalFormat _1digitFormat = new DecimalFormat("#.#");
    /**
     * Shared by all tiles; before each use its time zone is set to the UTC zone of
     * durationCalendar, so a duration in seconds reads as a clock time.
     */
    private final DateFormat hourMinSecFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private ProfileHistoryAdapter adapter;
    /**
     * Locale date format for day headers; it is only assigned in onActivityCreated, so header rows
     * cannot be bound before that.
     */
    private DateFormat dateFormat;
    private RecyclerView recycler;

    public static ProfileHistoryFragment newInstance() {
        Bundle args = new Bundle();
        ProfileHistoryFragment fragment = new ProfileHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing until onCreateView has created the adapter; after that it rebuilds every row
     * from the current DataSource data.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v3_fragment_profile_history, container, false);

        adapter = new ProfileHistoryAdapter();
        recycler = rootView.findViewById(R.id.recycler);
        // Column count comes from a resource, so it can differ by screen configuration; the span
        // lookup and spacing below both depend on it.
        final int spanCount = getResources().getInteger(R.integer.profile_main_column_count);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers take all columns so each day starts on its own row; record tiles take
                // one column each.
                switch (adapter.getItemViewType(position)) {
                    case Item.TYPE_HISTORY_HEADER:
                        return spanCount;
                    case Item.TYPE_HISTORY:
                        return 1;
                }
                return 1;
            }
        });
        recycler.setLayoutManager(gridLayoutManager);
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {

            // Spacing sizes are read once, when the decoration is created.
            private final int horizontalSpacing = getResources().getDimensionPixelOffset(R.dimen.profile_main_cell_horizontal_offset);
            private final int verticalSpacing = getResources().getDimensionPixelOffset(R.dimen.profile_main_cell_vertical_offset);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                final int position = parent.getChildAdapterPosition(view);
                // A view that is being removed or not yet bound has a negative adapter position,
                // so it gets no offsets.
                if (position < 0) return;
                final int type = adapter.getItemViewType(position);
                switch (type) {
                    // Only record tiles get spacing; headers keep zero offsets, and right spacing
                    // is added only when there is more than one column.
                    case Item.TYPE_HISTORY:
                        outRect.bottom = verticalSpacing;
                        outRect.left = horizontalSpacing;
                        if (spanCount > 1) outRect.right = horizontalSpacing;
                        break;
                }
            }
        });
        recycler.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set before adapter.refresh() below, since binding header rows formats their
        // dates with it.
        dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

        adapter.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart can run many times for the same view; clearing first keeps exactly one listener
        // attached.
        recycler.clearOnScrollListeners();
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                final int lastItemPosition = layoutManager.findLastVisibleItemPosition();

                // Asks for more data when the end is close: with 50 items and the last visible
                // item at position 45, 50 - 45 + 1 = 6 is below 10, so a new page is requested.
                // This runs on every scroll event within that range, so the DataSource can receive
                // repeated calls.
                if (adapter != null && adapter.getItemCount() - lastItemPosition + 1 < 10) {
                    final DataSource dataSource = getDataSource();
                    if (dataSource != null) {
                        dataSource.onNewPageRequested();
                    }
                }
            }
        });
    }

    @Nullable
    private DataSource getDataSource() {
        // The parent fragment is checked before the host context; null when neither implements
        // DataSource, in which case the list stays empty and no pages are requested.
        Fragment fragment = getParentFragment();
        if (fragment instanceof DataSource) {
            return (DataSource) fragment;
        }
        Context context = getContext();
        if (context instanceof DataSource) {
            return (DataSource) context;
        }
        return null;
    }

    /**
     * Implemented by the host: history records for the list, parameters read for the distance
     * units, and a callback to load more history.
     */
    public interface DataSource {
        List<HistoryRecord> getHistory();

        Parameters getParameters();

        void onNewPageRequested();
    }

    private class ProfileHistoryAdapter extends RecyclerView.Adapter<HistoryHolder> {

        /**
         * Flat list of header and record rows in display order, rebuilt wholesale by refresh().
         */
        private final List<Item> items = new ArrayList<>();
        /**
         * Reused to truncate record dates to their day in the local time zone.
         */
        private final Calendar calendar = Calendar.getInstance();
        /**
         * UTC calendar that turns a duration in seconds into a time of day without any offset or
         * daylight-saving shift.
         */
        private final Calendar durationCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        /**
         * Clears first so repeated refreshes don't duplicate rows, then redraws everything.
         */
        void refresh() {
            items.clear();
            buildHistoryItems();
            notifyDataSetChanged();
        }

        private void buildHistoryItems() {
            List<HistoryRecord> history = null;
            DataSource dataSource = getDataSource();
            if (dataSource != null) {
                history = dataSource.getHistory();
            }
            // Without a DataSource or history, items stays empty.
            if (history == null) return; // no history

            final Map<Date, List<HistoryRecord>> aggregatedHistory = new HashMap<Date, List<HistoryRecord>>();

            for (HistoryRecord record : history) {
                if (record == null) continue;
                final Date date = record.getDate();
                calendar.setTime(date);
                // Each record's date is moved to noon local time with zeroed minutes, seconds and
                // milliseconds, so all records of one day yield an equal Date key; e.g. 08:15 and
                // 21:40 on the same day both map to that day's 12:00:00.000.
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                final Date day = calendar.getTime();
                if (!aggregatedHistory.containsKey(day)) {
                    aggregatedHistory.put(day, new ArrayList<HistoryRecord>());
                }
                final List<HistoryRecord> list = aggregatedHistory.get(day);
                list.add(record);
            }

            // Copies the keys into a list so they can be sorted; sorting then reversing puts the
            // newest day first.
            List<Date> dates = Arrays.asList(aggregatedHistory.keySet().toArray(new Date[aggregatedHistory.size()]));
            Collections.sort(dates);
            Collections.reverse(dates);

            for (Date day : dates) {
                // One header per day, holding the day and how many non-null records fall on it.
                final Item item = new Item(Item.TYPE_HISTORY_HEADER);
                item.date = day;
                List<HistoryRecord> list = aggregatedHistory.get(day);
                item.activityCount = list.size();
                items.add(item);

                // Records within a day keep the order they had in the source list.
                for (HistoryRecord record : list) {
                    if (record == null) continue;
                    final Item sub_item = new Item(Item.TYPE_HISTORY);
                    sub_item.date = record.getDate();
                    sub_item.duration = record.getDuration();
                    // The display name is resolved per record through Utils rather than read from
                    // a record field.
                    sub_item.name = Utils.getInstance(getActivity()).getNameForRecord(record);
                    sub_item.wsId = record.getWsId();
                    sub_item.id = record.getId();
                    sub_item.distance = record.getDistance();
                    items.add(sub_item);
                }
            }
        }

        @NonNull
        @Override
        public HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case Item.TYPE_HISTORY_HEADER:
                    View header_view = inflater.inflate(R.layout.v2_tile_history_section_header_item, parent, false);
                    return new HistoryHolder(header_view, viewType);
                case Item.TYPE_HISTORY:
                    View tile_view = inflater.inflate(R.layout.v2_tile_profile_history_item, parent, false);
                    return new HistoryHolder(tile_view, viewType);
            }
            // Only reached for a view type other than the two defined in Item.
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryHolder holder, int position) {
            final Item item = items.get(position);
            switch (item.type) {
                case Item.TYPE_HISTORY_HEADER:
                    holder.dateView.setText(dateFormat.format(item.date));
                    holder.activityCountView.setText(String.format(Locale.getDefault(), "%d", item.activityCount));
                    break;
                case Item.TYPE_HISTORY:
                    holder.nameView.setText(item.name);
                    // Resets the time fields and puts the whole duration into SECOND; the lenient
                    // calendar carries the excess over, so 3725 seconds becomes 01:02:05.
                    durationCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    durationCalendar.set(Calendar.MINUTE, 0);
                    durationCalendar.set(Calendar.MILLISECOND, 0);
                    durationCalendar.set(Calendar.SECOND, (int) item.duration);
                    // The formatter must use the same UTC zone as the calendar, otherwise the
                    // local offset would be added to the shown duration.
                    hourMinSecFormat.setTimeZone(durationCalendar.getTimeZone());
                    holder.durationView.setText(hourMinSecFormat.format(durationCalendar.getTime()));
                    // The stored distance is divided by 1000 and labeled in km; e.g. 5230 shows as
                    // "5.2 km" unless miles are selected.
                    double distance = item.distance / 1000;
                    String units = getString(R.string.unit_km);
                    Parameters parameters = null;
                    final DataSource dataSource = getDataSource();
                    if (dataSource != null) {
                        parameters = dataSource.getParameters();
                    }
                    // Falls back to kilometers when there is no DataSource or no parameters.
                    if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                        distance = Converters.convertKilometersToMiles(distance);
                        units = getString(R.string.unit_miles);
                    }
                    holder.distanceView.setText(_1digitFormat.format(distance) + " " + units);
                    break;
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The type stored on each Item drives both the span lookup and which layout the holder
            // inflates.
            return items.get(position).type;
        }

    }

    /**
     * One row of the list: headers use date and activityCount, while record tiles use date,
     * duration, name, distance, wsId and id.
     */
    private static class Item {

        public static final int TYPE_HISTORY_HEADER = 0;
        public static final int TYPE_HISTORY = 1;

        final int type;

        Date date;
        int activityCount;
        String name;
        long duration;
        double distance;
        String wsId;
        long id;

        Item(int type) {
            this.type = type;
        }

    }

    /**
     * Looks up only the views for its own row type and leaves the others null, so a holder must be
     * bound with an item of the type it was created for.
     */
    private class HistoryHolder extends RecyclerView.ViewHolder {

        private TextView dateView;
        private TextView durationView;
        private TextView distanceView;
        private TextView nameView;
        private TextView activityCountView;

        HistoryHolder(View itemView, int type) {
            super(itemView);

            switch (type) {
                case Item.TYPE_HISTORY_HEADER:
                    // The header's day text goes into the view with id year_value.
                    dateView = itemView.findViewById(R.id.year_value);
                    activityCountView = itemView.findViewById(R.id.activity_count_value);
                    break;
                case Item.TYPE_HISTORY:
                    durationView = itemView.findViewById(R.id.duration_value);
                    distanceView = itemView.findViewById(R.id.distance_value);
                    nameView = itemView.findViewById(R.id.name_value);
                    break;
            }
        }

    }

}
