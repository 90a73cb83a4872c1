/*
 * Shows the host's course maps in a grid, turns a swiped map tile into an edit or delete tile, and
 * sends taps to the host as MapController events. The host is stored in onAttach. onCreateView
 * builds the RecyclerView, grid manager, spacing decoration, adapter and swipe listener; onStart
 * wires the header buttons; onResume reloads the list from getMaps. MapAdapter keeps one Item per
 * tile, and each Item's type is also its view type, so changing the type and notifying the adapter
 * swaps the tile's layout. The host calls onMapDeleted, refresh and the progress methods to push
 * changes back in.
 */
package com.torritix.myetraining.v2.maps;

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
import com.torritix.myetraining.v2.gui.SwipeDismissRecyclerViewTouchListener;
import com.torritix.myetraining.v3.tips.TipManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapListFragment extends Fragment implements View.OnClickListener {
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(MapListFragment.class);
    /**
     * Set in onActivityCreated and used to format creation dates in onBindViewHolder.
     */
    private DateFormat dateFormat;

    private static class Arguments {
        /**
         * Argument key for the Parameters set by newInstance; onBindViewHolder reads it to choose
         * the distance unit.
         */
        public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
    }

    private MapAdapter adapter;

    private View addButton;
    private View backButton;
    private View helpButton;
    private ProgressBar progress;
    private RecyclerView recycler;

    /**
     * The host as a MapController, or null if the host does not implement it; every event send,
     * onStart and the adapter's refresh check it for null.
     */
    private MapController container;

    /**
     * The Parameters travel in the arguments bundle, so they are available again when the system
     * recreates the fragment.
     */
    public static MapListFragment newInstance(Parameters parameters) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.PARAMETERS, parameters);
        MapListFragment fragment = new MapListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDateFormat reads the user's date format preference through the activity context,
        // which exists by this point.
        dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        (TipManager.getInstance()).showTipWithIndex(5, getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MapController) {
            this.container = (MapController) context;
        }
    }

    /**
     * Swaps the help button for the progress bar. If this is called before onCreateView has found
     * the views, the exception is swallowed and nothing changes.
     */
    public void showProgress() {
        try {
            helpButton.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {

        }
    }

    /**
     * Reverse of showProgress, with the same swallowing of failures when the views are not there
     * yet.
     */
    public void hideProgress() {
        try {
            progress.setVisibility(View.GONE);
            helpButton.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {

        }
    }

    /**
     * Scans the tiles in order for the first one whose map has the given id, stops at the first
     * match, and removes it. An unknown id leaves the index at -1, which removeItem rejects, so it
     * is ignored. For example, items [map 7, map 9] with mapId 9 give index 1 and leave [map 7];
     * removing the last map puts the empty placeholder in its place.
     */
    public void onMapDeleted(long mapId) {
        if (adapter != null) {
            int deletedMapIndex = -1;
            for (int i = 0; i < adapter.items.size() && deletedMapIndex == -1; i++) {
                Item item = adapter.items.get(i);
                if (item.map != null && item.map.getId() == mapId) {
                    deletedMapIndex = i;
                }
            }
            adapter.removeItem(deletedMapIndex);
        }
    }

    /**
     * Rebuilds the tiles from the host's current maps; does nothing before onCreateView has
     * created the adapter.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v;
        v = inflater.inflate(R.layout.v2_fragment_map_list, container, false);
        addButton = v.findViewById(R.id.add_button);
        backButton = v.findViewById(R.id.back_button);
        helpButton = v.findViewById(R.id.help_button);
        progress = (ProgressBar) v.findViewById(R.id.progress);

        recycler = (CustomRecyclerView) v.findViewById(R.id.map_recycler);
        // The column count comes from an integer resource, so it can vary by screen configuration;
        // the decoration needs the same value to know which tiles sit at the edges.
        int spanCount = getResources().getInteger(R.integer.maps_column_count);
        GridLayoutManager mgr = new GridLayoutManager(getActivity(), spanCount);

        recycler.setLayoutManager(mgr);

        CustomItemDecoration decoration = new CustomItemDecoration(spanCount);
        recycler.addItemDecoration(decoration);

        adapter = new MapAdapter();
        recycler.setAdapter(adapter);

        // The touch listener asks these callbacks whether a position may move. Only map tiles can
        // be swiped, while edit and delete tiles answer canCollapse.
        final SwipeDismissRecyclerViewTouchListener touchListener = new SwipeDismissRecyclerViewTouchListener(recycler, new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(int position) {
                boolean canDismiss = false;
                if (MapListFragment.this.adapter != null) {
                    Item item = MapListFragment.this.adapter.getItem(position);
                    canDismiss = item != null && item.type == Item.TYPE_MAP;
                }
                return canDismiss;
            }

            @Override
            public boolean canCollapse(int position) {
                boolean canCollapse = false;
                if (MapListFragment.this.adapter != null) {
                    Item item = MapListFragment.this.adapter.getItem(position);
                    canCollapse = item != null && (item.type == Item.TYPE_DELETE || item.type == Item.TYPE_EDIT);
                }

                return canCollapse;
            }

            // moveMode 1 turns the swiped tile into an edit tile and 0 turns it into a delete
            // tile. A GPS-recorded map never gets the edit tile, so that swipe leaves the tile
            // unchanged.
            @Override
            public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions, int moveMode) {
                if (adapter == null) {
                    return;
                }
                for (int position : reverseSortedPositions) {
                    if (moveMode == 1) {
                        if (!adapter.getItem(position).map.isGpsRecorded()) {   //Cannot edit recorded GPS routes
                            adapter.showEditPosition(position);
                        }
                    } else if (moveMode == 0) {
                        adapter.showDeletePosition(position);
                    }
                }
            }
        });

        // The same listener handles touches and, through makeScrollListener, scroll events;
        // onDestroyView removes the scroll listener again.
        recycler.setOnTouchListener(touchListener);
        recycler.addOnScrollListener(touchListener.makeScrollListener());

        return v;
    }

    @Override
    public void onDestroyView() {
        // Removes the scroll listener added in onCreateView before the view goes away.
        recycler.clearOnScrollListeners();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The header buttons route to onClick below. While the host reports it is aligning, the
        // progress bar replaces the help button.
        addButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        if (container != null && container.isAligning()) {
            showProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so the grid matches getMaps; this also resets any tile left in
        // edit or delete state to a map tile.
        adapter.refresh();
    }

    @Override
    public void onClick(View v) {
        // Each header button sends one event with no payload: back sends BACK, add sends
        // MAP_CREATE_REQUESTED and help sends HELP_REQUESTED. Nothing is sent without a host.
        switch (v.getId()) {
            case R.id.back_button:
                if (container != null) {
                    Bundle ev = MapController.Events.make(MapController.Events.BACK);
                    container.handleEvent(ev);
                }
                break;
            case R.id.add_button:
                if (container != null) {
                    Bundle ev = MapController.Events.make(MapController.Events.MAP_CREATE_REQUESTED);
                    container.handleEvent(ev);
                }
                break;
            case R.id.help_button:
                if (container != null) {
                    Bundle ev = MapController.Events.make(MapController.Events.HELP_REQUESTED);
                    container.handleEvent(ev);
                }
                break;
        }
    }

    /**
     * One grid tile, whose type picks both its layout and its binding. A map tile and its edit or
     * delete tile are the same Item and CourseMap with only the type changed; the empty tile has
     * no map.
     */
    private static class Item {
        static final int TYPE_MAP = 1;
        static final int TYPE_EMPTY = 2;
        static final int TYPE_EDIT = 3;
        static final int TYPE_DELETE = 4;
        private int type;
        CourseMap map;

        static Item newMap(CourseMap map) {
            Item ret = new Item();
            ret.type = TYPE_MAP;
            ret.map = map;
            return ret;
        }

        static Item newEmpty() {
            Item ret = new Item();
            ret.type = TYPE_EMPTY;
            return ret;
        }
    }

    /**
     * Adds gaps around each tile, with extra horizontal space on the outer side of the first and
     * last columns. With spanCount 3, index 3 is column 0 and gets default plus extra on the left;
     * index 4 is column 1 and gets only the defaults; index 5 is column 2 and gets extra on the
     * right.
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
            int index = parent.getChildAdapterPosition(view);
            // A view with no adapter position, reported as a negative value, keeps the offsets the
            // superclass set.
            if (index < 0) {
                return;
            }
            int column = index % spanCount;
            outRect.bottom = defaultVerticalSpacing;
            outRect.right = defaultHorizontalSpacing;
            outRect.left = defaultHorizontalSpacing;
            if (spanCount == 1) {
                // With a single column, both sides get the extra space.
                outRect.left += extraHorizontalSpacing;
                outRect.right += extraHorizontalSpacing;
            } else {
                if (column == 0) {
                    outRect.left += extraHorizontalSpacing;
                } else if (column == spanCount - 1) {
                    outRect.right += extraHorizontalSpacing;
                }
            }
        }
    }

    /**
     * Looks up only the views of the layout for viewType, so the fields for the other types stay
     * null. onBindViewHolder must therefore use only the fields for the item's current type.
     */
    private class MapViewHolder extends RecyclerView.ViewHolder {
        TextView startNameView;
        TextView endNameView;
        TextView mapNameView;
        TextView distanceView;
        TextView creationDateView;
        TextView distanceUnitView;
        TextView durationView;
        View durationContainer;
        View gpsIndicator;
        View editButton;
        View deleteButton;
        View cancelButton;

        MapViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == Item.TYPE_DELETE) {
                cancelButton = itemView.findViewById(R.id.cancel_button);
                deleteButton = itemView.findViewById(R.id.delete_button);
            } else if (viewType == Item.TYPE_EDIT) {
                cancelButton = itemView.findViewById(R.id.cancel_button);
                editButton = itemView.findViewById(R.id.edit_button);
            } else {
                gpsIndicator = itemView.findViewById(R.id.gps_icon);
                startNameView = (TextView) itemView.findViewById(R.id.map_from_name);
                endNameView = (TextView) itemView.findViewById(R.id.map_to_name);
                mapNameView = (TextView) itemView.findViewById(R.id.map_name);
                distanceView = (TextView) itemView.findViewById(R.id.distance_value);
                creationDateView = (TextView) itemView.findViewById(R.id.map_creation_date);
                distanceUnitView = (TextView) itemView.findViewById(R.id.distance_unit_view);
                durationView = (TextView) itemView.findViewById(R.id.duration_value);
                durationContainer = itemView.findViewById(R.id.duration_container);
            }
        }
    }

    private class MapAdapter extends RecyclerView.Adapter<MapViewHolder> {
        /**
         * Backing list for the grid. After refresh has run it is never empty, because an empty map
         * list yields a single placeholder tile.
         */
        private final List<Item> items = new ArrayList<>();


        void refresh() {
            items.clear();
            // No host, a null list or an empty list all give one empty placeholder tile.
            if (container == null || container.getMaps() == null || container.getMaps().isEmpty()) {
                items.add(Item.newEmpty());
            } else {
                for (CourseMap map : container.getMaps()) {
                    items.add(Item.newMap(map));
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Changing the type changes getItemViewType for that position, so after the notify the
         * adapter inflates the edit layout there.
         */
        void showEditPosition(int position) {
            items.get(position).type = Item.TYPE_EDIT;
            notifyDataSetChanged();
        }

        void showDeletePosition(int position) {
            items.get(position).type = Item.TYPE_DELETE;
            notifyDataSetChanged();
        }

        /**
         * Out-of-range positions are ignored. Removing the last tile puts the empty placeholder
         * back, so the grid never shows nothing.
         */
        void removeItem(int position) {
            if (position >= 0 && position < items.size()) {
                items.remove(position);
                if (items.size() == 0) {
                    Item emptyItem = Item.newEmpty();
                    MapListFragment.this.adapter.items.add(emptyItem);
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public MapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FragmentActivity activity = getActivity();
            View v;
            // The layout is chosen by the type from getItemViewType; TYPE_MAP and any other value
            // fall through to the normal map tile.
            if (viewType == Item.TYPE_EMPTY) {
                v = LayoutInflater.from(activity).inflate(R.layout.v2_tile_map_empty, parent, false);
            } else if (viewType == Item.TYPE_EDIT) {
                v = LayoutInflater.from(activity).inflate(R.layout.v2_tile_map_edit_item, parent, false);
            } else if (viewType == Item.TYPE_DELETE) {
                v = LayoutInflater.from(activity).inflate(R.layout.v2_tile_map_delete_item, parent, false);
            } else {
                v = LayoutInflater.from(activity).inflate(R.layout.v2_tile_map_item, parent, false);
            }
            return new MapViewHolder(v, viewType);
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
         * Bounds-checked lookup for the swipe callbacks; returns null for positions outside the
         * list.
         */
        Item getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(MapViewHolder holder, int position) {
            final Item current = items.get(position);
            // Cancel on an edit or delete tile turns the Item back into a map tile. Confirm sends
            // the tile's map with the matching request event and leaves the tile as it is until
            // the host responds, for example by calling onMapDeleted.
            if (current.type == Item.TYPE_DELETE) {
                holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        current.type = Item.TYPE_MAP;
                        MapAdapter.this.notifyDataSetChanged();
                    }
                });
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (container != null) {
                            Bundle ev = MapController.Events.make(MapController.Events.MAP_DELETE_REQUETED);
                            ev.putParcelable(MapController.Keys.MAP, current.map);
                            container.handleEvent(ev);
                        }
                    }
                });
            } else if (current.type == Item.TYPE_EDIT) {
                holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        current.type = Item.TYPE_MAP;
                        MapAdapter.this.notifyDataSetChanged();
                    }
                });
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (container != null) {
                            Bundle ev = MapController.Events.make(MapController.Events.MAP_EDIT_REQUESTED);
                            ev.putParcelable(MapController.Keys.MAP, current.map);
                            container.handleEvent(ev);
                        }
                    }
                });
            } else if (current.type == Item.TYPE_MAP) {
                final CourseMap map = current.map;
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

                final Parameters params = getArguments().getParcelable(Arguments.PARAMETERS);
                // The distance is divided by 1000 to get kilometres and shown with one decimal:
                // 12345 becomes 12.345 and prints as 12.3. When Parameters ask for miles, the
                // value is converted and the unit label changed; otherwise the layout's own label
                // stays.
                double distanceKM = map.getDistance() / 1000d;
                if (params != null && params.getDistanceUnits() == Constants.DistanceUnits.MILES) {
                    distanceKM = Converters.convertKilometersToMiles(distanceKM);
                    holder.distanceUnitView.setText(R.string.distance_in_miles);
                }
                holder.distanceView.setText(String.format(Locale.getDefault(), "%.1f", distanceKM));
                if (map.getCreationDate() != null) {
                    holder.creationDateView.setText(dateFormat.format(map.getCreationDate()));
                    holder.creationDateView.setVisibility(View.VISIBLE);
                } else {
                    holder.creationDateView.setVisibility(View.INVISIBLE);
                }
                // Tapping a map tile sends MAP_SELECTED with its CourseMap under Keys.MAP.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (container != null) {
                            Bundle ev = MapController.Events.make(MapController.Events.MAP_SELECTED);
                            ev.putParcelable(MapController.Keys.MAP, map);
                            container.handleEvent(ev);
                        }
                    }
                });
            }
        }
    }
}
