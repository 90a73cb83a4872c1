/*
 * Lists the GPS-recorded course maps supplied by the hosting ProfileController in a grid, with a
 * single placeholder tile when there are none. A Parameters object passed through the fragment
 * arguments sets the distance unit at bind time, and a locale date format made in
 * onActivityCreated formats creation dates. onCreateView builds the grid, decoration and adapter,
 * onResume reloads the maps, and the back button sends BACK to the controller. Items carry a type
 * tag that decides both the inflated layout and which holder fields are filled.
 */
package com.torritix.myetraining.v2.profile;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.gui.CustomRecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GpsMapListFragment extends Fragment implements View.OnClickListener {

    private View backButton;
    private ProfileController container;

    private RecyclerView recycler;
    private ProgressBar progress;

    private MapAdapter adapter;
    private DateFormat dateFormat;

    /**
     * Builds the argument key for this class; the Parameters are stored and read back under the
     * same key.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(GpsMapListFragment.class);

    private static class Arguments {
        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
    }

    /**
     * The Parameters are kept in the arguments bundle, so they survive fragment re-creation and
     * are read again on every bind.
     */
    public static GpsMapListFragment newInstance(Parameters parameters) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.PARAMETERS, parameters);
        GpsMapListFragment fragment = new GpsMapListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs the view from onCreateView, since progress is assigned there.
     */
    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the device's date-format setting. onResume, which fills the adapter, comes after
        // this, so the format is ready before any row is bound.
        dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof ProfileController) {
            container = (ProfileController) context;
        }
    }

    public void refresh() {
        if(adapter != null) {
            adapter.refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_fragment_gps_map_list, container, false);

        backButton = v.findViewById(R.id.back_button);
        progress = v.findViewById(R.id.progress);
        // The layout's recycler must be a CustomRecyclerView, or this cast throws
        // ClassCastException.
        recycler = (CustomRecyclerView) v.findViewById(R.id.map_recycler);

        // The column count comes from an integer resource, so it can differ by configuration
        // qualifier.
        final int spanCount = getResources().getInteger(R.integer.maps_column_count);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        recycler.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration decoration = new CustomItemDecoration(spanCount);
        recycler.addItemDecoration(decoration);
        adapter = new MapAdapter();
        recycler.setAdapter(adapter);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Removes any scroll listeners registered on the recycler before the view is torn down.
        recycler.clearOnScrollListeners();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        backButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so maps recorded while another screen was in front appear when
        // returning.
        adapter.refresh();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                if(container != null) {
                    Bundle e = ProfileController.Events.make(ProfileController.Events.BACK);
                    container.handleEvent(e);
                }
                break;
        }
    }

    /**
     * Only the fields for the given view type are looked up; for an empty tile all the map fields
     * stay null, so binding must check the item type first.
     */
    private class MapViewHolder extends RecyclerView.ViewHolder {

        TextView messageView;
        TextView startNameView;
        TextView endNameView;
        TextView mapNameView;
        TextView distanceView;
        TextView creationDateView;
        TextView distanceUnitView;
        TextView durationView;
        View durationContainer;
        View gpsIndicator;

        public MapViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == Item.TYPE_EMPTY) {
                messageView = itemView.findViewById(R.id.empty_map_text);
            } else {
                gpsIndicator = itemView.findViewById(R.id.gps_icon);
                startNameView = itemView.findViewById(R.id.map_from_name);
                endNameView = itemView.findViewById(R.id.map_to_name);
                mapNameView = itemView.findViewById(R.id.map_name);
                distanceView = itemView.findViewById(R.id.distance_value);
                creationDateView = itemView.findViewById(R.id.map_creation_date);
                distanceUnitView = itemView.findViewById(R.id.distance_unit_view);
                durationView = itemView.findViewById(R.id.duration_value);
                durationContainer = itemView.findViewById(R.id.duration_container);
            }
        }
    }

    /**
     * A tagged row: TYPE_MAP carries a CourseMap, and TYPE_EMPTY leaves map null.
     */
    private static class Item {

        static final int TYPE_MAP = 0x01;
        static final int TYPE_EMPTY = 0x02;

        private int type;
        CourseMap map;

        static Item newMap(CourseMap map) {
            Item r = new Item();
            r.type = TYPE_MAP;
            r.map = map;
            return r;
        }

        static Item newEmpty() {
            Item r = new Item();
            r.type = TYPE_EMPTY;
            return r;
        }
    }

    private class MapAdapter extends RecyclerView.Adapter<MapViewHolder> {

        private final List<Item> items = new ArrayList<>();

        /**
         * A null or empty map list becomes exactly one TYPE_EMPTY item, so the grid never has zero
         * rows. Three maps give three TYPE_MAP items.
         */
        void refresh() {
            items.clear();

            List<CourseMap> maps = null;
            if(container != null) {
                maps = container.getGpsRecordedMaps();
            }
            if(maps == null || maps.isEmpty()) {
                items.add(Item.newEmpty());
            } else {
                for(CourseMap map : maps) {
                    items.add(Item.newMap(map));
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public MapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FragmentActivity act = GpsMapListFragment.this.getActivity();

            View v;
            if (viewType == Item.TYPE_EMPTY) {
                v = LayoutInflater.from(act).inflate(R.layout.v2_tile_map_empty, parent, false);
            } else {
                v = LayoutInflater.from(act).inflate(R.layout.v2_tile_map_item, parent, false);
            }

            return new MapViewHolder(v, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            // The tag returned here is passed back as viewType to onCreateViewHolder, which picks
            // the matching layout.
            return items.get(position).type;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(MapViewHolder holder, int position) {
            Item item = items.get(position);
            if (item.type == Item.TYPE_MAP) {
                CourseMap map = item.map;
                // The duration block is hidden in both branches; only the GPS icon depends on
                // isGpsRecorded.
                if (map.isGpsRecorded()) {
                    holder.gpsIndicator.setVisibility(View.VISIBLE);
                    holder.durationContainer.setVisibility(View.INVISIBLE);
                } else {
                    holder.gpsIndicator.setVisibility(View.INVISIBLE);
                    holder.durationContainer.setVisibility(View.INVISIBLE);
                }
                holder.startNameView.setText(map.getStartName());
                holder.endNameView.setText(map.getEndName());
                holder.mapNameView.setText(map.getName());

                // The arguments are read on each bind; if no Parameters were stored, the distance
                // stays in kilometres.
                Parameters parameters = getArguments().getParcelable(Arguments.PARAMETERS);
                // Dividing by 1000.0 gives kilometres as a double: for example, 12345 becomes
                // 12.345, shown as "12.3", or about "7.7" after conversion to miles.
                double distance = map.getDistance() / 1000.0;
                if(parameters != null) {
                    if(parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                        distance = Converters.convertKilometersToMiles(distance);
                        // The unit label is only changed for miles; otherwise the layout's own
                        // text is kept. All rows share the same Parameters, so recycled tiles stay
                        // consistent.
                        holder.distanceUnitView.setText(R.string.distance_in_miles);
                    }
                }
                // Uses one decimal place and the default locale's decimal separator.
                holder.distanceView.setText(String.format(Locale.getDefault(), "%.1f", distance));
                if (map.getCreationDate() != null) {
                    holder.creationDateView.setVisibility(View.VISIBLE);
                    holder.creationDateView.setText(dateFormat.format(map.getCreationDate()));
                } else {
                    // INVISIBLE rather than GONE keeps the tile's layout the same whether or not a
                    // date is present.
                    holder.creationDateView.setVisibility(View.INVISIBLE);
                }
            } else if (item.type == Item.TYPE_EMPTY) {
                holder.messageView.setText(R.string.message_no_maps_profile);
            }
        }
    }

    /**
     * Spacing for the grid cells. Every cell gets the default bottom, left and right offsets, and
     * the outer columns get extra space on their outer edge.
     */
    private class CustomItemDecoration extends RecyclerView.ItemDecoration {

        private final int spanCount;
        private final int defaultVerticalSpacing;
        private final int defaultHorizontalSpacing;
        private final int extraHorizontalSpacing;

        CustomItemDecoration(int spanCount) {
            this.spanCount = spanCount;
            defaultVerticalSpacing = getResources().getDimensionPixelOffset(R.dimen.map_cell_vertical_default_offset);
            defaultHorizontalSpacing = getResources().getDimensionPixelOffset(R.dimen.map_cell_horizontal_default_offset);
            extraHorizontalSpacing = getResources().getDimensionPixelOffset(R.dimen.map_cell_horizontal_extra_offset);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int pos = parent.getChildAdapterPosition(view);
            // A view with no adapter position (NO_POSITION, -1) keeps the zero offsets set by
            // super.
            if (pos < 0) {
                return;
            }
            int spanIndex = pos % spanCount;
            // With 3 columns, column 0 gets default + extra on the left, column 2 gets default +
            // extra on the right, and column 1 gets only the defaults. With a single column, only
            // the left side gets the extra.
            outRect.bottom = defaultVerticalSpacing;
            outRect.right = defaultHorizontalSpacing;
            outRect.left = defaultHorizontalSpacing;
            if (spanCount == 1) {
                outRect.left += extraHorizontalSpacing;
            } else if (spanIndex == 0) {
                outRect.left += extraHorizontalSpacing;
            } else if (spanIndex == spanCount - 1) {
                outRect.right += extraHorizontalSpacing;
            }
        }
    }
}
