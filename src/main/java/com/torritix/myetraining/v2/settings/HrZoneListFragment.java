/*
 * Shows the heart rate zones held by the host SettingsController in a RecyclerView and turns taps,
 * swipes and button clicks into event Bundles passed to that controller's handleEvent. The adapter
 * copies the controller's zone list on each refresh and keeps a separate list of row positions
 * that show delete and cancel action cells instead of the zone. Swiping a zone row switches it to
 * an action row, and delete sends HR_ZONE_DELETED with the zone and its position; the row leaves
 * the adapter only when onHrZoneDeleted is called. Regenerating asks for confirmation in a dialog
 * only when a positive max heart rate is set, and the answer comes back through
 * onHrZoneRegenerationConfirmed. The wizard flag in the arguments selects the white layouts and is
 * forwarded with create and select events.
 */
package com.torritix.myetraining.v2.settings;

import android.content.Context;
import android.graphics.Color;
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
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.gui.SwipeDismissRecyclerViewTouchListener;

import java.util.ArrayList;
import java.util.List;

public class HrZoneListFragment extends Fragment implements
      View.OnClickListener,
      SettingsDialogFactory.BasicSettingsDialogCallbacks
{
   /**
    * Builds the dialog tag and argument key strings held in the nested Tags and Arguments classes
    * at the end of the class.
    */
   private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(HrZoneListFragment.class);
   /**
    * Made in onCreateView, so it is null before the view exists; refresh, onResume and
    * onHrZoneDeleted check for that.
    */
   private HrZoneAdapter adapter;
   /**
    * Set only in onAttach, and only when the host context implements SettingsController; while it
    * is null every event dispatch in this class silently does nothing.
    */
   private SettingsController container;
   private View backButton;
   private View addButton;
   /**
    * Can be null when the inflated layout has no view with this id, which is why onStart checks it
    * before wiring.
    */
   private View regenerateButton;
   private RecyclerView recycler;

   /**
    * Sets no arguments, so isInWizard returns false for fragments made here.
    */
   public static HrZoneListFragment newInstance()
   {
      return new HrZoneListFragment();
   }

   public static HrZoneListFragment newInstance(boolean inWizard)
   {
      Bundle args = new Bundle();
      args.putBoolean(Arguments.IN_WIZARD, inWizard);

      HrZoneListFragment fragment = new HrZoneListFragment();
      fragment.setArguments(args);
      return fragment;
   }

   public HrZoneListFragment()
   {
   }

   /**
    * False both when no arguments bundle exists and when the flag is absent, since getBoolean
    * defaults to false.
    */
   private boolean isInWizard()
   {
      Bundle args = getArguments();
      return args != null && args.getBoolean(Arguments.IN_WIZARD);
   }

   @Override
   public void onAttach(Context context)
   {
      super.onAttach(context);
      if(context instanceof SettingsController)
      {
         container = (SettingsController)context;
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // A fresh adapter starts with an empty zone list and no action rows; the refresh in onResume
      // fills it.
      adapter = new HrZoneAdapter();

      boolean inWizard = isInWizard();
      View rootView;
      if(inWizard)
      {
         rootView = inflater.inflate(R.layout.v2_fragment_hr_zone_list_white, container, false);
      }
      else
      {
         rootView = inflater.inflate(R.layout.v2_fragment_hr_zone_list, container, false);
      }

      addButton = rootView.findViewById(R.id.add_button);
      regenerateButton = rootView.findViewById(R.id.regenerate_button);
      recycler = (RecyclerView)rootView.findViewById(R.id.hr_zone_recycler);
      backButton = rootView.findViewById(R.id.back_button);

      // Setup recycler view:
      LinearLayoutManager layoutManager =
            new LinearLayoutManager(getActivity());
      recycler.setLayoutManager(layoutManager);
      RecyclerView.ItemDecoration dec = new RecyclerView.ItemDecoration()
      {
         @Override
         public void getItemOffsets(Rect outRect,
                                    View view,
                                    RecyclerView parent,
                                    RecyclerView.State state)
         {
            super.getItemOffsets(outRect, view, parent, state);
            // Adds a gap of the standard divider height below each row, the last one included.
            outRect.bottom = getResources().getDimensionPixelOffset(R.dimen.std_vertical_divider_height);

         }
      };
      recycler.addItemDecoration(dec);

      recycler.setAdapter(adapter);

      // Zone rows can only be dismissed and action rows can only be collapsed, so a swipe toggles
      // a row into action mode rather than removing it.
      SwipeDismissRecyclerViewTouchListener touchListener =
            new SwipeDismissRecyclerViewTouchListener(
                  recycler,
                  new SwipeDismissRecyclerViewTouchListener.DismissCallbacks()
                  {
                     @Override
                     public boolean canDismiss(int position)
                     {
                        return !adapter.isActionPosition(position);
                     }

                     @Override
                     public boolean canCollapse(int position)
                     {
                        return adapter.isActionPosition(position);
                     }

                     @Override
                     public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions, int primaryPosition)
                     {
                        for(int position : reverseSortedPositions)
                        {
                           // Skips rows already in action mode, so showActionCell never gets a
                           // second entry for the same position from here.
                           if(!adapter.isActionPosition(position))
                           {
                              adapter.showActionCell(position);
                           }
                        }
                     }

                  });
      recycler.setOnTouchListener(touchListener);
      // The scroll listener keeps swipes from being detected while the list scrolls.
      recycler.addOnScrollListener(touchListener.makeScrollListener());

      return rootView;
   }

   @Override
   public void onDestroyView()
   {
      // Drops the scroll listener added in onCreateView before the old view goes away.
      recycler.clearOnScrollListeners();
      super.onDestroyView();
   }

   @Override
   public void onStart()
   {
      super.onStart();
      addButton.setOnClickListener(this);
      backButton.setOnClickListener(this);
      if(regenerateButton != null)
      {
         regenerateButton.setOnClickListener(this);
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
      if(adapter != null)
      {
         // Reloads the zones from the controller on every resume, so changes made to its list
         // appear when this screen comes back.
         adapter.refresh();
      }
   }

   @Override
   public void onClick(View v)
   {
      switch(v.getId())
      {
         case R.id.back_button:
         {
            if(container != null)
            {
               Bundle event = SettingsController.Events.make(SettingsController.Events.BACK);
               container.handleEvent(event);
            }
            break;
         }
         case R.id.add_button:
         {
            if(container != null)
            {
               Bundle event = SettingsController.Events.make(SettingsController.Events.HR_ZONE_CREATE_REQUESTED);
               boolean inWizard = isInWizard();
               event.putBoolean(SettingsController.Keys.IN_WIZARD, inWizard);
               container.handleEvent(event);
            }
            break;
         }
         case R.id.regenerate_button:
         {
            if(container != null)
            {
               Parameters parameters = container.getParameters();
               // Stays 0 when the controller has no parameters, which leads to the toast branch
               // below instead of the dialog.
               int hrValue = 0;
               if(parameters != null){
                  hrValue = parameters.getMaxHeartRate();
               }
               try
               {
                  // A max heart rate of, say, 190 opens the confirmation dialog; 0 or a negative
                  // value shows the not-set message instead.
                  if(hrValue > 0)
                  {
                     SettingsDialogFactory
                           .getInstance()
                           .newConfirmRenenerateHrZones()
                           .show(getChildFragmentManager(),
                                 Tags.CONFIRM_REGENERATE_HR_ZONES);
                  }
                  else
                  {
                     //MAX HR VALUE IS EMPTY OR ZERO!
                     Toast.makeText(getContext(), R.string.message_max_hr_not_set, Toast.LENGTH_LONG).show();

                  }


               }
               catch(Exception e)
               {
                  // Any exception from showing the dialog or the toast is printed and the click
                  // ends without further action.
                  e.printStackTrace();
               }
            }
            break;
         }
      }

   }

   /**
    * Lets the host reload the list; does nothing until onCreateView has made the adapter.
    */
   public void refresh()
   {
      if(adapter != null)
      {
         adapter.refresh();
      }
   }

   /**
    * Removes the row from the adapter's copy without reloading from the controller; the position
    * must be a valid index in that copy or the list removal throws.
    */
   public void onHrZoneDeleted(int position)
   {
      if(adapter != null)
      {
         adapter.itemRemoved(position);
      }
   }

   /**
    * View type values returned by getItemViewType; rows in actionPositions get the delete layout.
    */
   private static final int CELL_TYPE_ACTIONS = 0;
   private static final int CELL_TYPE_ITEM = 1;

   /**
    * Both lists share one index space: each value in actionPositions is an index into zones whose
    * row is drawn as an action cell instead of the zone, and itemRemoved keeps the two aligned.
    */
   private class HrZoneAdapter extends RecyclerView.Adapter<HrZoneViewHolder>
   {
      private final List<HeartRateZone> zones;
      private final ArrayList<Integer> actionPositions;

      HrZoneAdapter()
      {
         super();
         zones = new ArrayList<>();
         actionPositions = new ArrayList<>();
      }

      void refresh()
      {
         if(container != null)
         {
            // Replaces the whole copy with the controller's current list; actionPositions is left
            // as it is.
            zones.clear();
            zones.addAll(container.getHrZoneList());
            notifyDataSetChanged();

         }
      }

      @Override
      public HrZoneViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType)
      {
         LayoutInflater inflater = LayoutInflater.from(getActivity());

         View itemView;
         if(viewType == CELL_TYPE_ACTIONS)
         {
            itemView = inflater.inflate(R.layout.v2_tile_hr_zone_delete_item, parent, false);
         }
         else
         {
            itemView = inflater.inflate(R.layout.v2_tile_hr_zone_item, parent, false);
         }

         // updating layout to support white
         boolean inWizard = isInWizard();
         // Wizard rows get the white table background, black range text and a grey disclosure
         // arrow; the null checks cover the action layout, which may lack those views.
         if(inWizard)
         {
            itemView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white_settings_table_bg, null));
            TextView rangeView = (TextView)itemView.findViewById(R.id.range_view);
            if(rangeView != null)
            {
               rangeView.setTextColor(Color.BLACK);
            }

            ImageView disclosure = (ImageView)itemView.findViewById(R.id.disclosure_indicator);
            if(disclosure != null)
            {
               disclosure.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.v2_grey_disclosure_indicator, null));
            }
         }

         return new HrZoneViewHolder(itemView, viewType);
      }

      @Override
      public void onBindViewHolder(
            HrZoneViewHolder holder,
            int position)
      {
         if(holder.viewType == CELL_TYPE_ITEM)
         {
            // An action cell replaces its zone row in place, so the position indexes zones
            // directly for item rows.
            final HeartRateZone hrZone = zones.get(position);
            holder.nameView.setText(hrZone.getName());
            String rangeString = hrZone.getLowerBound() + " - " + hrZone.getUpperBound();
            holder.rangeView.setText(rangeString);
            // The click reads getAdapterPosition when tapped instead of the bound position, so it
            // uses the row's current index.
            final HrZoneViewHolder finalHolder = holder;
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  // Dispatch Event: Show HR Zone:
                  int position = finalHolder.getAdapterPosition();
                  // getAdapterPosition returns NO_POSITION (-1) while the adapter has pending
                  // changes; the range check ignores such clicks.
                  if(position >= 0
                        && position < zones.size())
                  {
                     HeartRateZone zone = zones.get(position);
                     if(container != null)
                     {
                        Bundle event = SettingsController.Events.make(SettingsController.Events.HR_ZONE_SELECTED);
                        event.putParcelable(SettingsController.Keys.HR_ZONE, zone);
                        boolean inWizard = isInWizard();
                        event.putBoolean(SettingsController.Keys.IN_WIZARD, inWizard);
                        container.handleEvent(event);
                     }
                  }
               }
            });

            // The zone's colour is a hex string converted to a colour int for the swatch.
            int colorValue = Utils.colorFromHexString(hrZone.getColor());
            if(holder.colorView != null)
            {
               holder.colorView.setBackgroundColor(colorValue);
            }

         }
         else // Holder is created using "action" layout.
         {
            final HrZoneViewHolder finalHolder = holder;
            holder.cancelButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  final int position = finalHolder.getAdapterPosition();

                  // Boxing selects remove(Object): for position 3 it removes the value 3, not the
                  // fourth entry; the rebind only happens if the row was in action mode.
                  if(actionPositions.remove(Integer.valueOf(position)))
                  {
                     HrZoneAdapter.this.notifyDataSetChanged();
                  }
               }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  int position = finalHolder.getAdapterPosition();
                  // Without this check zones.get(-1) would throw for a row that is being removed
                  // or rebound.
                  if(position == RecyclerView.NO_POSITION)
                  {
                     return;
                  }
                  // The zone stays in the list and in action mode after this; the row goes away
                  // only when onHrZoneDeleted is called with its position.
                  final HeartRateZone hrZone = zones.get(position);

                  Bundle event = SettingsController.Events.make(SettingsController.Events.HR_ZONE_DELETED);
                  event.putParcelable(SettingsController.Keys.HR_ZONE, hrZone);
                  event.putInt(SettingsController.Keys.HR_ZONE_ORIGINAL_POSITION, position);
                  if(container != null)
                  {
                     container.handleEvent(event);
                  }
               }
            });
         }
      }

      @Override
      public int getItemViewType(int position)
      {
         // contains boxes the int and compares by value, so position 2 matches a stored 2.
         if(actionPositions.contains(position))
         {
            return CELL_TYPE_ACTIONS;
         }
         else
         {
            return CELL_TYPE_ITEM;
         }
      }

      @Override
      public int getItemCount()
      {
         return zones.size();
      }

      boolean isActionPosition(int position)
      {
         return actionPositions.contains(position);
      }

      void showActionCell(int position)
      {
         actionPositions.add(position);
         // A full rebind makes the RecyclerView ask getItemViewType again, so the row switches to
         // the action layout.
         notifyDataSetChanged();
      }

      /**
       * Example: with action rows [1, 4], removing row 2 leaves 1 unchanged and moves 4 to 3,
       * giving [1, 3]; removing row 4 itself drops it before the shift.
       */
      void itemRemoved(int position)
      {
         zones.remove(position);
         actionPositions.remove(Integer.valueOf(position));
         // Entries above the removed row shift down by one.
         for(int i = 0; i < actionPositions.size(); i++)
         {
            if(actionPositions.get(i) > position)
            {
               actionPositions.set(i, actionPositions.get(i) - 1);
            }
         }
         notifyDataSetChanged();
      }
   }

   @Override
   public void onHrZoneRegenerationConfirmed(boolean okay)
   {
      // Regeneration is requested only when the user confirmed and a controller is attached.
      if(container != null && okay)
      {
         Bundle event = SettingsController.Events.make(SettingsController.Events.REGENERATE_HR_ZONE_REQUESTED);
         container.handleEvent(event);
      }
   }

   /**
    * The remaining dialog callbacks are not used by this screen and do nothing.
    */
   @Override
   public void onPowerZoneRegenerationConfirmed(boolean okay) { }

   @Override
   public void onFtpSelected(int ftpValue) { }

   @Override
   public void onMaxHeartRateSelected(int bpmValue) { }

   @Override
   public void onWeightSelected(int weight) { }

   @Override
   public void onAgeSelected(int age) { }

   @Override
   public void onDistanceUnitsSelected(int metric) { }

   @Override
   public void onWeightUnitsSelected(int weightUnits) { }

   /**
    * Looks up only the views of its own layout type; the other type's fields stay null, so callers
    * branch on viewType first.
    */
   private static class HrZoneViewHolder extends RecyclerView.ViewHolder
   {
      private TextView nameView;
      private TextView rangeView;
      private ImageView colorView;

      private View cancelButton;
      private View deleteButton;
      private final int viewType;

      HrZoneViewHolder(View itemView, int viewType)
      {
         super(itemView);
         this.viewType = viewType;
         if(viewType == CELL_TYPE_ITEM)
         {
            nameView = (TextView)itemView.findViewById(R.id.name_view);
            rangeView = (TextView)itemView.findViewById(R.id.range_view);
            colorView = (ImageView)itemView.findViewById(R.id.color_view);
         }
         else
         {
            deleteButton = itemView.findViewById(R.id.delete_button);
            cancelButton = itemView.findViewById(R.id.cancel_button);
         }
      }
   }

   /**
    * Tag under which the regeneration confirmation dialog is shown in the child fragment manager.
    */
   private static class Tags
   {
      public static final String CONFIRM_REGENERATE_HR_ZONES =
            KEY_CREATOR.tag("CONFIRM_REGENERATE_HR_ZONES");
   }

   /**
    * Argument key for the wizard flag set by newInstance(boolean).
    */
   private static class Arguments
   {
      static final String IN_WIZARD = KEY_CREATOR.argument("IN_WIZARD");
   }
}
