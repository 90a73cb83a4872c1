/*
 * Shows the power zones of an attached SettingsController as a list and turns taps into event
 * bundles passed to controller.handleEvent. The inner adapter copies the controller's zones on
 * refresh and onResume. It also tracks which rows have been swiped into a cancel/delete action
 * cell, and the swipe listener reads and updates that set through isActionPosition and
 * showActionCell. Deleting takes two steps: the delete button only sends POWER_ZONE_DELETED, and
 * the row leaves the adapter when onPowerZoneDeleted is called. The IN_WIZARD argument selects the
 * white layout and cell styling, and it is forwarded in create and select events.
 */
package com.torritix.myetraining.v3.settings;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PowerZone;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.gui.SwipeDismissRecyclerViewTouchListener;
import com.torritix.myetraining.v2.settings.SettingsController;

import java.util.ArrayList;
import java.util.List;

public class PowerZoneListFragment extends Fragment implements View.OnClickListener,
		SettingsDialogFactory.BasicSettingsDialogCallbacks {

	/**
	 * Builds the argument and tag keys in Arguments and Tags, scoped to this class.
	 */
	private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(PowerZoneListFragment.class);

	private TextView titleView;
	private View addButton;
	private View backButton;
	private View regenerateButton;
	private RecyclerView recycler;
	private PowerZoneAdapter adapter;

	/**
	 * Set in onAttach only when the host context implements SettingsController, and null
	 * otherwise; every event path checks it, so taps do nothing without a controller.
	 */
	private SettingsController controller;

	/**
	 * The wizard flag goes into the arguments bundle, and onCreateView, onClick and the adapter
	 * all read it back through getArguments().
	 */
	public static PowerZoneListFragment newInstance(boolean inWizard) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(Arguments.IN_WIZARD, inWizard);
		PowerZoneListFragment fragment = new PowerZoneListFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * The adapter is null until onCreateView runs, so calls made before then are ignored.
	 */
	public void refresh() {
		if (adapter != null) {
			adapter.refresh();
		}
	}

	/**
	 * Drops the row at a deleted zone's position and shifts the remaining action-cell positions;
	 * see itemRemoved.
	 */
	public void onPowerZoneDeleted(int position) {
		if (adapter != null) {
			adapter.itemRemoved(position);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SettingsController) {
			this.controller = (SettingsController) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new adapter is made each time the view is created, so its zone list is empty until
		// refresh fills it in onResume.
		this.adapter = new PowerZoneAdapter();
		View root;
		if (getArguments().getBoolean(Arguments.IN_WIZARD)) {
			root = inflater.inflate(R.layout.v2_fragment_hr_zone_list_white, container, false);
		} else {
			root = inflater.inflate(R.layout.v2_fragment_hr_zone_list, container, false);
		}
		this.titleView = root.findViewById(R.id.training_title_view);
		this.addButton = root.findViewById(R.id.add_button);
		this.regenerateButton = root.findViewById(R.id.regenerate_button);
		this.recycler = root.findViewById(R.id.hr_zone_recycler);
		this.backButton = root.findViewById(R.id.back_button);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recycler.setLayoutManager(layoutManager);
		// Adds a fixed gap below every row, sized by the divider dimension.
		recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				outRect.bottom = getResources().getDimensionPixelOffset(R.dimen.std_vertical_divider_height);
			}
		});
		recycler.setAdapter(adapter);
		// Swipes act by row kind: a normal row can be dismissed, which here only swaps it for an
		// action cell, while an action row can only be collapsed.
		SwipeDismissRecyclerViewTouchListener touchListener = new SwipeDismissRecyclerViewTouchListener(recycler,
				new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {
					@Override
					public boolean canDismiss(final int position) {
						return !adapter.isActionPosition(position);
					}

					@Override
					public boolean canCollapse(final int position) {
						return adapter.isActionPosition(position);
					}

					@Override
					public void onDismiss(RecyclerView recyclerView, final int[] reverseSortedPositions, int dismissDirection) {
						// Positions that already show the action cell are skipped, so
						// showActionCell never records the same position twice.
						for (int position : reverseSortedPositions) {
							if (!adapter.isActionPosition(position)) {
								adapter.showActionCell(position);
							}
						}
					}
				});
		recycler.setOnTouchListener(touchListener);
		recycler.addOnScrollListener(touchListener.makeScrollListener());
		titleView.setText(R.string.power_zones);
		return root;
	}

	@Override
	public void onDestroyView() {
		// Removes the scroll listener added in onCreateView together with the swipe listener.
		recycler.clearOnScrollListeners();
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		addButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		// The regenerate button may be absent from the inflated layout, so findViewById can return
		// null here.
		if (regenerateButton != null) {
			regenerateButton.setOnClickListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.refresh();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_button:
				if (controller != null) {
					Bundle result = SettingsController.Events.make(SettingsController.Events.POWER_ZONE_CREATE_REQUESTED);
					result.putBoolean(SettingsController.Keys.IN_WIZARD, getArguments().getBoolean(Arguments.IN_WIZARD));
					controller.handleEvent(result);
				}
				break;
			case R.id.regenerate_button:
				if (controller != null) {
					Parameters parm = controller.getParameters();
					// Missing parameters count as an FTP of 0, so with no parameters or an FTP of
					// zero or below a toast is shown instead of the dialog. For example, an FTP of
					// 250 shows the confirmation, whose answer comes back through
					// onPowerZoneRegenerationConfirmed.
					int ftp = parm != null ? parm.getFtp() : 0;
					try {
						if (ftp > 0) {
							SettingsDialogFactory.getInstance()
									.newConfirmReneneratePowerZones()
									.show(getChildFragmentManager(), Tags.CONFIRM_REGENERATE_POWER_ZONES);
						} else {
							CharSequence text = getString(R.string.message_missing_ftp);
							Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
							toast.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.back_button:
				if (controller != null) {
					Bundle result = SettingsController.Events.make(SettingsController.Events.BACK);
					controller.handleEvent(result);
				}
				break;
		}
	}

	/**
	 * Only the power-zone regeneration callback does anything in this fragment; the other dialog
	 * callbacks are empty.
	 */
	@Override
	public void onAgeSelected(int value) {

	}

	@Override
	public void onWeightSelected(int value) {

	}

	@Override
	public void onFtpSelected(int value) {

	}

	@Override
	public void onMaxHeartRateSelected(int value) {

	}

	@Override
	public void onWeightUnitsSelected(int value) {

	}

	@Override
	public void onDistanceUnitsSelected(int value) {

	}

	@Override
	public void onHrZoneRegenerationConfirmed(boolean regenerateZone) {

	}

	@Override
	public void onPowerZoneRegenerationConfirmed(boolean regenerateZone) {
		// Regeneration is requested only when the user confirmed and a controller is attached.
		if (controller != null && regenerateZone) {
			Bundle result = SettingsController.Events.make(SettingsController.Events.REGENERATE_POWER_ZONES_REQUESTED);
			controller.handleEvent(result);
		}
	}

	/**
	 * The action positions are adapter positions whose row is drawn as a cancel/delete cell in
	 * place of the zone. Because the item count stays zones.size(), an action cell replaces a row
	 * rather than adding one.
	 */
	private class PowerZoneAdapter extends RecyclerView.Adapter<PowerZoneViewHolder> {
		static final int CELL_TYPE_ACTIONS = 0;
		static final int CELL_TYPE_ITEM = 1;

		private final List<PowerZone> zones = new ArrayList<>();
		private final ArrayList<Integer> actionPositions = new ArrayList<>();

		/**
		 * Replaces the whole list with the controller's current zones and redraws everything;
		 * without a controller the old contents stay.
		 */
		void refresh() {
			if (controller != null) {
				zones.clear();
				zones.addAll(controller.getPowerZones());
				notifyDataSetChanged();
			}
		}

		@Override
		public PowerZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View itemView;
			if (viewType == CELL_TYPE_ACTIONS) {
				itemView = inflater.inflate(R.layout.v2_tile_hr_zone_delete_item, parent, false);
			} else {
				itemView = inflater.inflate(R.layout.v2_tile_hr_zone_item, parent, false);
			}
			// In wizard mode each cell gets the white table background, opaque black range text
			// and a grey disclosure arrow, with each view null-checked because action cells lack
			// them.
			if (getArguments().getBoolean(Arguments.IN_WIZARD)) {
				itemView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_settings_table_bg, null));
				TextView rangeView = itemView.findViewById(R.id.range_view);
				if (rangeView != null) {
					rangeView.setTextColor(0xff000000);
				}
				ImageView disclosureIndicator = itemView.findViewById(R.id.disclosure_indicator);
				if (disclosureIndicator != null) {
					disclosureIndicator.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.v2_grey_disclosure_indicator, null));
				}
			}
			return new PowerZoneViewHolder(itemView, viewType);
		}

		@Override
		public void onBindViewHolder(final PowerZoneViewHolder holder, int position) {
			if (holder.viewType == CELL_TYPE_ITEM) {
				PowerZone powerZone = zones.get(position);
				holder.nameView.setText(powerZone.getName());
				// Joins min and max with " - ", so a zone from 150 to 200 shows "150 - 200".
				holder.rangeView.setText(new StringBuilder()
						.append(powerZone.getMin()).append(" - ").append(powerZone.getMax()));
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// The position is read at click time because rows move after removals;
						// getAdapterPosition returns -1 when the holder is not laid out, and the
						// bounds check rejects that.
						int adapterPosition = holder.getAdapterPosition();
						if (adapterPosition >= 0 && adapterPosition < zones.size()) {
							PowerZone model = zones.get(adapterPosition);
							if (controller != null) {
								Bundle result = SettingsController.Events.make(SettingsController.Events.POWER_ZONE_SELECTED);
								result.putParcelable(SettingsController.Keys.POWER_ZONE, model);
								result.putBoolean(SettingsController.Keys.IN_WIZARD, getArguments().getBoolean(Arguments.IN_WIZARD));
								controller.handleEvent(result);
							}
						}
					}
				});
				int color = Utils.colorFromHexString(powerZone.getColor());
				if (holder.colorView != null) {
					holder.colorView.setBackgroundColor(color);
				}
			} else {
				holder.cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int position = holder.getAdapterPosition();
						// Integer.valueOf makes this remove the stored position value, not the
						// element at that index. The list is redrawn only if that position really
						// was an action cell, which turns it back into a normal row.
						if (actionPositions.remove(Integer.valueOf(position))) {
							notifyDataSetChanged();
						}
					}
				});
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int position = holder.getAdapterPosition();
						if (position < 0 || position >= zones.size()) {
							return;
						}
						PowerZone model = zones.get(position);
						// The zone is not removed here; the event carries the zone and its current
						// position, and the row goes away only when itemRemoved is reached through
						// onPowerZoneDeleted.
						Bundle result = SettingsController.Events.make(SettingsController.Events.POWER_ZONE_DELETED);
						result.putParcelable(SettingsController.Keys.POWER_ZONE, model);
						result.putInt(SettingsController.Keys.POWER_ZONE_ORIGINAL_POSITION, position);
						if (controller != null) {
							controller.handleEvent(result);
						}
					}
				});
			}
		}

		@Override
		public int getItemViewType(int position) {
			if (actionPositions.contains(position)) {
				return CELL_TYPE_ACTIONS;
			} else {
				return CELL_TYPE_ITEM;
			}
		}

		@Override
		public int getItemCount() {
			return zones.size();
		}

		boolean isActionPosition(int position) {
			return actionPositions.contains(position);
		}

		/**
		 * The full redraw makes getItemViewType run again, so this position is rebuilt with the
		 * action layout.
		 */
		void showActionCell(int position) {
			actionPositions.add(position);
			notifyDataSetChanged();
		}

		/**
		 * Drops the zone and its action flag, then moves later action positions down by one so
		 * they still match their rows; for example, action positions [1, 4] become [3] after row 1
		 * is removed. zones.remove takes an index here, while the flag is removed by value.
		 */
		void itemRemoved(int position) {
			zones.remove(position);
			actionPositions.remove(Integer.valueOf(position));
			for (int i = 0; i < actionPositions.size(); i++) {
				if (actionPositions.get(i) > position) {
					actionPositions.set(i, actionPositions.get(i) - 1);
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Holds either the zone views or the two action buttons, chosen by viewType at construction;
	 * the other set stays null, so binding must check viewType first.
	 */
	private static class PowerZoneViewHolder extends RecyclerView.ViewHolder {

		private final int viewType;

		private TextView nameView;
		private TextView rangeView;
		private ImageView colorView;
		private View deleteButton;
		private View cancelButton;

		PowerZoneViewHolder(View itemView, int viewType) {
			super(itemView);
			this.viewType = viewType;
			if (viewType == PowerZoneAdapter.CELL_TYPE_ITEM) {
				nameView = itemView.findViewById(R.id.name_view);
				rangeView = itemView.findViewById(R.id.range_view);
				colorView = itemView.findViewById(R.id.color_view);
			} else {
				deleteButton = itemView.findViewById(R.id.delete_button);
				cancelButton = itemView.findViewById(R.id.cancel_button);
			}
		}
	}

	static class Arguments {
		static final String IN_WIZARD = KEY_CREATOR.argument("IN_WIZARD");

		private Arguments() {
		}
	}

	static class Tags {
		/**
		 * Tag under which the regenerate confirmation dialog is shown in the child fragment
		 * manager.
		 */
		static final String CONFIRM_REGENERATE_POWER_ZONES = KEY_CREATOR.tag("CONFIRM_REGENERATE_POWER_ZONES");

		private Tags() {
		}
	}
}
