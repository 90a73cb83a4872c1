/*
 * Shows a training history as a grid: a totals tile first, then one header per calendar day with
 * the newest day first, each followed by that day's records. The host activity, when it implements
 * HistoryController, supplies the records and display parameters and gets user events as Bundles:
 * back, filter, help, record selection, delete request and next page. The adapter rebuilds its
 * whole item list from the host on each refresh. Swiping a record turns its tile into a
 * delete/cancel tile unless challenge mode is set. Running distance and duration totals live in
 * the fragment; the host pushes them in, deletions reduce them, and StateFragment keeps them
 * across recreation.
 */
package com.torritix.myetraining.v2.history;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.gui.CustomRecyclerView;
import com.torritix.myetraining.v2.gui.SwipeDismissRecyclerViewTouchListener;
import com.torritix.myetraining.v3.tips.TipManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HistoryListFragment extends Fragment implements View.OnClickListener {
	/**
	 * The saved-state keys and the argument name below all come from this creator, scoped to this
	 * class.
	 */
	private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(HistoryListFragment.class);

	private static class Keys {
		final static String TOTAL_DURATION = KEY_CREATOR.key("TOTAL_DURATION");
		final static String TOTAL_DISTANCE = KEY_CREATOR.key("TOTAL_DISTANCE");
	}

	private static class Arguments {
		public static final String CHALLENGE_MODE = KEY_CREATOR.argument("CHALLENGE_MODE");
	}

	/**
	 * Used only for per-record durations; onBindViewHolder sets its zone to UTC so that a duration
	 * read as a time of day is not shifted by the device zone.
	 */
	private final DateFormat hourMinSecFormat = new SimpleDateFormat("HH:mm:ss",
			Locale.getDefault());

	/**
	 * The host activity if it implements HistoryController, else null; every use checks for null,
	 * so without such a host events are dropped and the list holds only the totals tile.
	 */
	private HistoryController container;

	private View backButton;

	private View filterButton;

	private View helpButton;

	private View progressBar;

	private RecyclerView recycler;

	private RecyclerView.OnScrollListener loadMoreListener;

	private HistoryAdapter adapter;

	/**
	 * Distance total, divided by 1000 when shown on the totals tile.
	 */
	private double totalDistance;

	/**
	 * Duration total in seconds, split into hours, minutes and seconds on the totals tile.
	 */
	private long totalDuration;

	private DateFormat dateFormat;

	private DateFormat timeFormat;

	/**
	 * Scratch calendar in the device zone, reused by rebuildItems to build day keys instead of
	 * allocating one per record.
	 */
	private final Calendar calendar = Calendar.getInstance();

	/**
	 * Scratch calendar in UTC that turns a record's duration in seconds into a time of day for
	 * formatting.
	 */
	private final Calendar durationCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	public HistoryListFragment() {
		// only empty constructor
	}

	/**
	 * Does nothing until onCreateView has created the adapter.
	 */
	public void refresh() {
		if (adapter != null) {
			adapter.refresh();
		}
	}

	public void showProgress() {
		// Any exception is swallowed, for instance the NullPointerException when this runs before
		// onCreateView has found progressBar.
		try {
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			// ignore this
		}
	}

	public void hideProgress() {
		try {
			progressBar.setVisibility(View.GONE);
		} catch (Exception e) {
			// ignore this
		}
	}

	/**
	 * Replaces both totals, then redraws the list so the totals tile shows the new values.
	 */
	public void updateAggregateData(double totalDistance, long totalDuration) {
		this.totalDistance = totalDistance;
        this.totalDuration = totalDuration;
        showAggregateData();
	}

	/**
	 * Subtracts the deleted record from the totals before removing its tile, e.g. totals 5000 and
	 * 1800 minus a record of 2000 and 600 leave 3000 and 1200.
	 */
	public void onItemDeleted(HistoryRecord record) {
		totalDuration -= record.getDuration();
        totalDistance -= record.getDistance();
        showAggregateData();

        if (adapter != null) {
        	adapter.removeItem(record);
        }
	}

	private void showAggregateData() {
        // After any refresh the list holds at least the totals tile, so the redraw is skipped only
        // before the adapter exists or has been filled.
        if (adapter != null && adapter.getItemCount() > 0) {
        	adapter.notifyDataSetChanged();
        }
	}

	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement HistoryController leaves container null.
        if (context instanceof HistoryController) {
            container = (HistoryController) context;
        }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Date and time formats follow the device's user settings; onBindViewHolder uses both for
		// headers and record tiles.
		dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
		timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

        TipManager.getInstance().showTipWithIndex(10, getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restores the totals saved by onSaveInstanceState, if any, so the totals tile shows them
		// before the host pushes new ones.
		final Bundle state = StateFragment.getState(this);
		if (state != null) {
			totalDistance = state.getDouble(Keys.TOTAL_DISTANCE);
        	totalDuration = state.getLong(Keys.TOTAL_DURATION);
		}

		final View view = inflater.inflate(R.layout.v2_fragment_history_list, container, false);

		backButton = view.findViewById(R.id.back_button);
		filterButton = view.findViewById(R.id.filter_button);
		helpButton = view.findViewById(R.id.help_button);
		progressBar = view.findViewById(R.id.progress);
		recycler = (CustomRecyclerView) view.findViewById(R.id.history_recycler);

        final int spanCount = getResources().getInteger(R.integer.history_column_count);
        final GridLayoutManager manager = new GridLayoutManager(getActivity(), spanCount);
        // The totals tile and day headers fill the whole row; record and action tiles take one
        // column each.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
            	final Item item = adapter.getItem(position);
            	if (item.type == Item.VIEW_TYPE_SECTION_HEADER) {
            		return spanCount;
            	} else if (item.type == Item.VIEW_TYPE_TOTAL_DATA) {
            		return spanCount;
            	}
            	return 1;
            }
        });
        recycler.setLayoutManager(manager);
        recycler.addItemDecoration(new CustomItemDecoration(spanCount));
        // The span lookup and the decoration read adapter only during layout, so it only has to be
        // set before the recycler lays out.
        adapter = new HistoryAdapter();
        recycler.setAdapter(adapter);

        final SwipeDismissRecyclerViewTouchListener touchListener;
        touchListener = new SwipeDismissRecyclerViewTouchListener(recycler,
        		new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(final int position) {
            	// Position 0 is always the totals tile, so it is excluded; only plain record tiles
            	// can be swiped, and never in challenge mode. The arguments must be set, as
            	// newInstance does.
            	return !(getArguments().getBoolean(Arguments.CHALLENGE_MODE))
            			&& position > 0 && position < adapter.getItemCount()
            			&& adapter.getItem(position).type == Item.VIEW_TYPE_PLAIN_ITEM;
            }

            @Override
            public boolean canCollapse(int position) {
            	// Same gating as canDismiss, but for tiles that already show delete and cancel.
            	return !(getArguments().getBoolean(Arguments.CHALLENGE_MODE))
            			&& position > 0 && position < adapter.getItemCount()
            			&& adapter.getItem(position).type == Item.VIEW_TYPE_ACTION_ITEM;
            }

            @Override
            public void onDismiss(final RecyclerView recyclerView, int[] reverseSortedPositions, int dismissPosition) {
            	// Each dismissed position becomes a delete/cancel tile, and only when
            	// dismissPosition is 0; no record is removed here.
            	for (int position : reverseSortedPositions) {
            		if (dismissPosition == 0) {
            			adapter.showDeletePosition(position);
            		}
            	}
            }
        });
        recycler.setOnTouchListener(touchListener);
        // This scroll listener, like the load-more one, is removed in onDestroyView.
        recycler.addOnScrollListener(touchListener.makeScrollListener());

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		backButton.setOnClickListener(this);
		filterButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);

		// Drops the listener from any earlier onStart so repeated start cycles keep a single
		// load-more listener.
		recycler.removeOnScrollListener(loadMoreListener);
		loadMoreListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                final GridLayoutManager layoutManager;
                layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                final int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Requests a page when count - last + 1 < 10, e.g. 50 items with position 42 last
                // visible gives 9 and fires, while 41 gives 10 and does not; it fires on every
                // scroll callback near the end, so the host may get repeated requests.
                if (adapter != null && adapter.getItemCount() - lastVisibleItem + 1 < 10) {
                	if (container != null) {
                		final Bundle params = HistoryController.Events.make(HistoryController.Events.NEW_PAGE_REQUESTED);
                		container.handleEvent(params);
                	}
                }
            }
        };
		recycler.addOnScrollListener(loadMoreListener);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilds the whole list from the host's current history each time the fragment resumes.
		adapter.refresh();
	}

	@Override
	public void onDestroyView() {
		// Removes every scroll listener, both load-more and swipe, before the recycler goes away
		// with the view.
		recycler.clearOnScrollListeners();
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		// Each button maps to one host event; without a host, clicks do nothing.
		if (view.getId() == R.id.back_button) {
			if (container != null) {
				final Bundle params = HistoryController.Events.make(HistoryController.Events.BACK);
				container.handleEvent(params);
			}
		} else if (view.getId() == R.id.filter_button) {
			if (container != null) {
				final Bundle params = HistoryController.Events.make(HistoryController.Events.OPEN_FILTER);
				container.handleEvent(params);
			}
		} else if (view.getId() == R.id.help_button) {
			if (container != null) {
				final Bundle params = HistoryController.Events.make(HistoryController.Events.HELP_REQUESTED);
				container.handleEvent(params);
			}
		}
	}

	/**
	 * The challenge-mode flag travels in the arguments, where it survives recreation and the swipe
	 * callbacks read it.
	 */
	public static HistoryListFragment newInstance(boolean challengeMode) {
		Bundle args = new Bundle();
		args.putBoolean(Arguments.CHALLENGE_MODE, challengeMode);
		final HistoryListFragment fragment = new HistoryListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the two totals are saved; the list itself is rebuilt from the host on resume.
		final Bundle strategyBundle = new Bundle();

		strategyBundle.putDouble(Keys.TOTAL_DISTANCE, totalDistance);
        strategyBundle.putLong(Keys.TOTAL_DURATION, totalDuration);

        StateFragment.saveState(strategyBundle, this);
	}

	/**
	 * Finds only the views that the given type's layout has and leaves the rest null, so
	 * onBindViewHolder must touch only the fields of the item's own type.
	 */
	private class HistoryViewHolder extends RecyclerView.ViewHolder {
		private TextView durationView;
		private TextView dateView;
		private TextView activityCountView;
		private TextView distanceView;
		private TextView distanceLabel;
		private TextView nameView;
		private View syncErrorView;
		private Button deleteButton;
		private Button cancelButton;

		HistoryViewHolder(View itemView, int viewType) {
			super(itemView);

			if (viewType == Item.VIEW_TYPE_TOTAL_DATA) {
				distanceView = (TextView) itemView.findViewById(R.id.total_distance_view);
				distanceLabel = (TextView) itemView.findViewById(R.id.total_distance_label);
				durationView = (TextView) itemView.findViewById(R.id.total_duration_view);
			} else if (viewType == Item.VIEW_TYPE_SECTION_HEADER) {
				dateView = (TextView) itemView.findViewById(R.id.year_value);
				activityCountView = (TextView) itemView.findViewById(R.id.activity_count_value);
			} else if (viewType == Item.VIEW_TYPE_PLAIN_ITEM) {
				durationView = (TextView) itemView.findViewById(R.id.duration_value);
				dateView = (TextView) itemView.findViewById(R.id.date_value);
				nameView = (TextView) itemView.findViewById(R.id.name_value);
				syncErrorView = itemView.findViewById(R.id.sync_error);
			} else if (viewType == Item.VIEW_TYPE_ACTION_ITEM) {
				deleteButton = (Button) itemView.findViewById(R.id.delete_button);
				cancelButton = (Button) itemView.findViewById(R.id.cancel_button);
			}
		}
	}

	private class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
		/**
		 * Flat list in display order: the totals tile at 0, then each day header followed by its
		 * records.
		 */
		private final List<Item> items = new ArrayList<>();

		Item getItem(int i) {
			return items.get(i);
		}

		private void rebuildItems() {
			// Without a host, the list keeps only the totals tile that refresh added.
			if (container == null) {
				return;
			}

			final List<HistoryRecord> container_history = container.getHistory();
			final Map<Date, List<HistoryRecord>> groupedRecords = new HashMap<>();
			for (final HistoryRecord record : container_history) {
				final Date date = record.getDate();
				// Records with no date belong to no day and are left out of the list.
				if (date == null) {
					continue;
				}

				// group records by day, keyed on noon of that day
				calendar.setTime(date);
	    		calendar.set(Calendar.HOUR_OF_DAY, 12);
	    		calendar.set(Calendar.MINUTE, 0);
	    		calendar.set(Calendar.SECOND, 0);
	    		calendar.set(Calendar.MILLISECOND, 0);
	    		final Date key = calendar.getTime();

	    		// Records keep the host's order within each day.
	    		if (!groupedRecords.containsKey(key)) {
	    			groupedRecords.put(key, new ArrayList<HistoryRecord>());
	    		}
	    		groupedRecords.get(key).add(record);
			}

			// Copies the day keys into a list that can be sorted; sorting and then reversing puts
			// the newest day first.
			final List<Date> orderDates = Arrays.asList(groupedRecords.keySet()
					.toArray(new Date[groupedRecords.size()]));

			Collections.sort(orderDates);
			Collections.reverse(orderDates);

			for (final Date d : orderDates) {
				final Item sectionItem = new Item(Item.VIEW_TYPE_SECTION_HEADER);
				sectionItem.date = d;
				final List<HistoryRecord> group = groupedRecords.get(d);
				// The header count is the group size; removeItem decrements it on deletion.
				sectionItem.activityCount = group.size();
				items.add(sectionItem);

				for (final HistoryRecord record : group) {
					final Date date = record.getDate();
					if (date == null) {
						continue;
					}

					final Item item = new Item(Item.VIEW_TYPE_PLAIN_ITEM);
					item.date = date;
					item.duration = record.getDuration();
					item.name = Utils.getInstance(getActivity()).getNameForRecord(record);
					item.wsId = record.getWsId();
					item.id = record.getId();
					item.uploaded = record.isUploaded();

					items.add(item);
				}
			}
		}

		void refresh() {
			// The totals tile is re-added first each time, which keeps it at position 0 for the
			// swipe checks and the span lookup.
			items.clear();

			final Item aggregateData = new Item(Item.VIEW_TYPE_TOTAL_DATA);
			items.add(aggregateData);

			rebuildItems();

			notifyDataSetChanged();
		}

		void removeItem(HistoryRecord record) {
			int itemIndex = -1;
			int headerIndex = -1;
			Item activityHeader = null;
			// Scans in order and stops at the first matching record, so headerIndex is the last
			// header before it, its own day. A record matches on a non-zero local id or an equal
			// wsId.
			for (int i = 0; i < items.size() && itemIndex < 0; ++i) {
				final Item item = items.get(i);
				if (item.type == Item.VIEW_TYPE_PLAIN_ITEM || item.type == Item.VIEW_TYPE_ACTION_ITEM) {
					if ((item.id == record.getId() && item.id != 0)
							|| (item.wsId != null && item.wsId.equals(record.getWsId()))) {
						itemIndex = i;
					}
				} else if (item.type == Item.VIEW_TYPE_SECTION_HEADER) {
					headerIndex = i;
					activityHeader = item;
				}
			}

			if (itemIndex >= 0) {
				// The record goes first; its header sits at a lower index, which stays valid
				// afterwards. E.g. a header at 3 with count 1 and a record at 4: remove 4, the
				// count drops to 0, then remove 3.
				items.remove(itemIndex);

				if (headerIndex >= 0 && activityHeader != null) {
					--activityHeader.activityCount;
					if (activityHeader.activityCount == 0) {
						items.remove(headerIndex);
					}
				}

				notifyDataSetChanged();
			}
		}

		@Override
		public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = null;
            switch (viewType) {
            	case Item.VIEW_TYPE_TOTAL_DATA:
            		view = LayoutInflater
	                		.from(HistoryListFragment.this.getActivity())
	                		.inflate(R.layout.v2_tile_history_total_data_item, parent, false);
	                break;
            	case Item.VIEW_TYPE_SECTION_HEADER:
	                view = LayoutInflater
	                		.from(HistoryListFragment.this.getActivity())
	                		.inflate(R.layout.v2_tile_history_section_header_item, parent, false);
	                break;
                case Item.VIEW_TYPE_PLAIN_ITEM:
	                view = LayoutInflater
	                		.from(HistoryListFragment.this.getActivity())
	                		.inflate(R.layout.v2_tile_history_item, parent, false);
	                break;
                case Item.VIEW_TYPE_ACTION_ITEM:
	                view = LayoutInflater
	                		.from(HistoryListFragment.this.getActivity())
	                		.inflate(R.layout.v2_tile_history_delete_item, parent, false);
	                break;
            }
            return new HistoryViewHolder(view, viewType);
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).type;
		}

		@Override
		public void onBindViewHolder(final HistoryViewHolder holder, int position) {
			final Item item = items.get(position);
			switch (item.type) {
				case Item.VIEW_TYPE_TOTAL_DATA:
					// Distance is divided by 1000 first, e.g. 12345 shows 12.3; without a host the
					// label keeps its layout text and the kilometre figure stays.
					holder.distanceView.setText(String.format(Locale.getDefault(), "%.1f",
							totalDistance / 1000));

					if (container != null) {
						final Parameters parameters = container.getParameters();
						// Miles convert the same kilometre figure; any other unit setting, or no
						// parameters, shows kilometres.
						if (parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES) {
							holder.distanceLabel.setText(getString(R.string.total_distance)
									+ " (" + getString(R.string.unit_miles) + ")");
							holder.distanceView.setText(String.format(Locale.getDefault(), "%.1f",
									Converters.convertKilometersToMiles(totalDistance / 1000)));
						} else {
							holder.distanceLabel.setText(getString(R.string.total_distance)
									+ " (" + getString(R.string.unit_km) + ")");
						}
					}

					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, (int) totalDuration);
					calendar.set(Calendar.MILLISECOND, 0);
					// Splits seconds into parts, e.g. 3725 gives 1, 2 and 5, shown as 01:02:05;
					// hours of 10 or more print unpadded, e.g. 360000 gives 100:00:00.
					final int hour = (int) (totalDuration / 3600);
					final int min = (int) (totalDuration % 3600) / 60;
					final int sec = (int) (totalDuration % 3600 % 60);
					final String hourStr = hour < 10 ?
							String.format("%02d", hour) : "" + hour;
					final String minStr = String.format("%02d", min);
					final String secStr = String.format("%02d", sec);
					final String durationString = hourStr + ":" + minStr + ":" + secStr;
					holder.durationView.setText(durationString);
					break;

				case Item.VIEW_TYPE_SECTION_HEADER:
					holder.dateView.setText(dateFormat.format(item.date));
					holder.activityCountView.setText("" + item.activityCount);
					break;

				case Item.VIEW_TYPE_PLAIN_ITEM:
					holder.nameView.setText(item.name);
		    		// Puts the duration in seconds into the UTC calendar's second field; the
		    		// lenient calendar carries the overflow into minutes and hours, so 3725
		    		// formats as 01:02:05, and only the time of day is formatted.
		    		durationCalendar.set(Calendar.HOUR_OF_DAY, 0);
		    		durationCalendar.set(Calendar.MINUTE, 0);
		    		durationCalendar.set(Calendar.SECOND, (int) item.duration);
		    		durationCalendar.set(Calendar.MILLISECOND, 0);
		    		// The formatter's zone must match the calendar's UTC zone, or the device
		    		// offset would shift the hours.
		    		hourMinSecFormat.setTimeZone(durationCalendar.getTimeZone());
	    			holder.durationView.setText(hourMinSecFormat
	    					.format(durationCalendar.getTime()));
	    			holder.dateView.setText(dateFormat.format(item.date)
	    					+ " " + timeFormat.format(item.date));

					// The sync-error mark is hidden whatever item.uploaded holds.
					holder.syncErrorView.setVisibility(View.INVISIBLE);

					holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	if (container != null) {
	                        	HistoryRecord record = null;

	                        	// Looks the record up again in the host's current history at click
	                        	// time, taking the first match by non-zero id or equal wsId; with
	                        	// no match nothing is sent.
	                        	final List<HistoryRecord> history = container.getHistory();
	                        	for (Iterator<HistoryRecord> iterator = history.iterator();
	                        			iterator.hasNext() && record == null; ) {
	                        		final HistoryRecord historyRecord = iterator.next();
									if ((item.id != 0 && item.id == historyRecord.getId())
											|| (item.wsId != null && item.wsId.equals(historyRecord.getWsId()))) {
										record = historyRecord;
									}
	                        	}

	                        	if (record != null) {
	                        		final Bundle params = HistoryController.Events.make(HistoryController.Events.HISTORY_SELECTED);
	                        		params.putParcelable(HistoryController.Keys.RECORD, record);
	                        		container.handleEvent(params);
	                        	}
                        	}
                        }
                    });
					break;

				case Item.VIEW_TYPE_ACTION_ITEM:
					holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel flips the tile back to a plain record; after
                            // notifyDataSetChanged the adapter binds a plain view for it.
                            item.type = Item.VIEW_TYPE_PLAIN_ITEM;
                            notifyDataSetChanged();
                        }
                    });
					holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	// Delete only asks the host; this tile leaves the list only through
                        	// onItemDeleted and removeItem.
                        	final HistoryRecord record = recordFromItem(item);
                        	if (container != null && record != null) {
                        		final Bundle params = HistoryController.Events.make(HistoryController.Events.HISTORY_DELETE_REQUESTED);
                        		params.putParcelable(HistoryController.Keys.RECORD, record);
                        		container.handleEvent(params);
                        	}
                        }
                    });
					break;
			}
		}

		/**
		 * Same matching rule as the click handler and removeItem; returns null without a host or a
		 * match.
		 */
		private HistoryRecord recordFromItem(final Item item) {
			if (container != null) {
            	final List<HistoryRecord> history = container.getHistory();
            	for (Iterator<HistoryRecord> iterator = history.iterator(); iterator.hasNext(); ) {
            		final HistoryRecord historyRecord = iterator.next();
					if ((item.id != 0 && item.id == historyRecord.getId())
							|| (item.wsId != null && item.wsId.equals(historyRecord.getWsId()))) {
						return historyRecord;
					}
            	}
			}
			return null;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		void showDeletePosition(final int position) {
			// Changes the type in place, so the next bind inflates the delete layout at that
			// position.
			items.get(position).type = Item.VIEW_TYPE_ACTION_ITEM;
			notifyDataSetChanged();
		}
	}

	/**
	 * One row of the list. Which fields matter depends on type, and type switches between plain
	 * and action on swipe and cancel.
	 */
	private static class Item {
		final static int VIEW_TYPE_SECTION_HEADER = 1;
		final static int VIEW_TYPE_PLAIN_ITEM = 2;
		final static int VIEW_TYPE_TOTAL_DATA = 0;
		final static int VIEW_TYPE_ACTION_ITEM = 3;

		Date date;
		long duration;
		String name;
		int type;
		int activityCount;
		String wsId;
		/**
		 * An id of 0 is never used for matching; wsId is compared instead.
		 */
		long id;
		boolean uploaded;

		Item(int type) {
			this.type = type;
		}
	}

	private class CustomItemDecoration extends RecyclerView.ItemDecoration {
		private final int spanCount;
		private final int horizontalSpacing;
		private final int verticalSpacing;

		CustomItemDecoration(int count) {
			spanCount = count;
			horizontalSpacing = getResources()
					.getDimensionPixelOffset(R.dimen.history_list_cell_horizontal_offset);
			verticalSpacing = getResources()
					.getDimensionPixelOffset(R.dimen.history_list_cell_vertical_offset);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view,
				RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			// A negative position means the view is no longer bound to an adapter item, so it gets
			// no offsets.
			final int itemPosition = parent.getChildAdapterPosition(view);
			if (itemPosition < 0) {
				return;
			}

			// The column is the span index the grid assigned to this cell.
			final int column = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
			final int viewHolderType = adapter.getItemViewType(itemPosition);

			// Only record and action tiles get spacing; totals and headers keep zero offsets.
			if (viewHolderType == Item.VIEW_TYPE_ACTION_ITEM
					|| viewHolderType == Item.VIEW_TYPE_PLAIN_ITEM) {
				outRect.bottom = verticalSpacing;
				// With one column both sides get the full spacing. With several columns each cell gets
				// half the spacing per side, and full spacing on the outer edge of the first and
				// last columns.
				if (spanCount == 1) {
					outRect.left = horizontalSpacing;
					outRect.right = horizontalSpacing;
				} else {
					// E.g. three columns and 16 px: column 0 gets 16 left and 8 right, column 1
					// gets 8 and 8, column 2 gets 8 and 16.
					outRect.left = horizontalSpacing / 2;
					outRect.right = horizontalSpacing / 2;
					if (column == 0) {
						outRect.left = horizontalSpacing;
					} else if (column == spanCount - 1) {
						outRect.right = horizontalSpacing;
					}
				}
			}
		}
	}
}
