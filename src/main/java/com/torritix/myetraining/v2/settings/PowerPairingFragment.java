/*
 * Lists the sensors reported while scanning for a power sensor, lets the user pick one and reports
 * the choice to the host SettingsController as event Bundles. On the first resume of a fresh
 * instance with nothing selected it opens a dialog to choose ANT+ or Bluetooth, and the chosen
 * type is forwarded as POWER_DEVICE_TYPE_SELECTED. Devices passed to onDeviceFound are filtered by
 * type and against the configured trainer address, then deduplicated by address in the adapter;
 * the first one added becomes selected. The found devices and the selected index are saved through
 * StateFragment and restored in onCreate. Next sends the selection with POWER_DEVICE_SCAN_STOPPED
 * and then moves to the cadence step, the wizard heart rate step or back, depending on the
 * arguments.
 */
package com.torritix.myetraining.v2.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.sensor.SensorScanner;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PowerPairingFragment extends Fragment implements
      View.OnClickListener,
      SettingsDialogFactory.DeviceTypeDialogCallbacks
{
   private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(PowerPairingFragment.class);
   /**
    * Every device added to the adapter is also added here; this list is what onSaveInstanceState
    * stores.
    */
   private final ArrayList<SensorScanner.DeviceInfo> allFoundDevices;
   private DeviceAdapter adapter;
   private SettingsController container;
   private View progress;
   private TextView cancelButton;
   private TextView nextButton;
   private View searchingNotice;
   private RecyclerView recycler;
   private TextView titleView;
   /**
    * Only devices whose type is in this set, filled with 1 and 2 in the constructor, pass
    * onDeviceFound's filter.
    */
   private final Set<Integer> includedDeviceTypes;
   /**
    * Adapter index of the chosen device, or -1 for none; it drives the checkmark and is the device
    * sent on Next.
    */
   private int selectedIndex = -1;
   private boolean fromSavedInstanceState;
   /**
    * Together with fromSavedInstanceState, keeps the device type dialog from opening again after a
    * restore or on later resumes.
    */
   private boolean hasInstanceBeenResumed;
   private SettingsDialogFactory dialogFactory;

   public static PowerPairingFragment newInstance(boolean inWizard)
   {
      // Passes true as the wizard flag and this method's argument as mustRequestCadence.
      return newInstance(true, inWizard);
   }

   public static PowerPairingFragment newInstance(boolean inWizard, boolean mustRequestCadence)
   {
      Bundle args = new Bundle();
      args.putBoolean(Arguments.IN_WIZARD, inWizard);
      args.putBoolean(Arguments.MUST_REQUEST_CADENCE, mustRequestCadence);
      PowerPairingFragment fragment = new PowerPairingFragment();
      fragment.setArguments(args);
      return fragment;
   }

   public PowerPairingFragment()
   {
      allFoundDevices = new ArrayList<>();
      // The adapter exists from construction so onCreate can fill it with restored devices before
      // any view is made.
      adapter = new DeviceAdapter();
      includedDeviceTypes = new HashSet<>();
      includedDeviceTypes.add(2);
      includedDeviceTypes.add(1);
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
   public void onCreate(Bundle state)
   {
      super.onCreate(state);
      // The incoming state parameter is replaced by the bundle kept through StateFragment, which
      // onSaveInstanceState writes.
      state = StateFragment.getState(this);
      fromSavedInstanceState = state != null;
      dialogFactory = SettingsDialogFactory.getInstance();
      if(state != null)
      {
         selectedIndex = state.getInt(Keys.SELECTED_INDEX);
         ArrayList<SensorScanner.DeviceInfo> list =
               state.getParcelableArrayList(Keys.DEVICE_INFO_LIST);
         // Both lists get the same restored devices, so the list shown and the list saved next
         // time match.
         allFoundDevices.addAll(list);
         adapter.deviceInfos.addAll(list);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View rootView = inflater.inflate(R.layout.v2_fragment_trainer_pairing_step_2, container, false);

      cancelButton = (TextView)rootView.findViewById(R.id.cancel_button);
      nextButton = (TextView)rootView.findViewById(R.id.next_button);
      searchingNotice = rootView.findViewById(R.id.searching_label);
      titleView = (TextView)rootView.findViewById(R.id.title_view);
      progress = rootView.findViewById(R.id.progress);

      recycler = (RecyclerView)rootView.findViewById(R.id.device_recycler);
      LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
      recycler.setLayoutManager(layoutManager);
      recycler.setAdapter(adapter);
      // With restored devices the searching notice is hidden at once instead of waiting for a new
      // device.
      if(adapter.getItemCount() > 0)
      {
         hideSearchNotice();
      }
      return rootView;
   }

   @Override
   public void onStart()
   {
      super.onStart();
      cancelButton.setOnClickListener(this);
      nextButton.setOnClickListener(this);
      titleView.setText(R.string.configure_power_sensor);
      // Expects arguments set by a newInstance method; getArguments() returns null on an instance
      // made without them.
      boolean wizard = getArguments().getBoolean(Arguments.IN_WIZARD);
      if(!wizard)
      {
         nextButton.setText(R.string.button_ok);
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
      // Keeps the value from before this resume, so only the very first resume sees false.
      boolean wasResumed = hasInstanceBeenResumed;
      if(!hasInstanceBeenResumed)
      {
         hasInstanceBeenResumed = true;
      }

      // The type dialog opens only on the first resume of an instance that was not restored and
      // has no selected device.
      if(!fromSavedInstanceState
            && selectedIndex == -1
            && !wasResumed)
      {
         SettingsDialogFactory factory = dialogFactory;
         int[] types = { Constants.SensorType.ANT, Constants.SensorType.BLUETOOTH };
         String[] strings = { getString(R.string.antplus), getString(R.string.bluetooth) };
         factory.newDeviceTypeDialogFragment(strings, types)
               .show(getChildFragmentManager(), Tags.SELECT_DEVICE_TYPE_DIALOG);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      Bundle state = new Bundle();
      state.putInt(Keys.SELECTED_INDEX, selectedIndex);
      state.putParcelableArrayList(Keys.DEVICE_INFO_LIST, allFoundDevices);
      StateFragment.saveState(state, this);
   }

   @Override
   public void onClick(View v)
   {
      switch(v.getId())
      {
         case R.id.cancel_button:
         {
            if(container != null)
            {
               // Stops the scan before going back, in that order.
               Bundle event = SettingsController.Events.make(SettingsController.Events.POWER_DEVICE_SCAN_STOPPED);
               container.handleEvent(event);
               event = SettingsController.Events.make(SettingsController.Events.BACK);
               container.handleEvent(event);
            }
            break;
         }
         case R.id.next_button:
         {
            if(container != null)
            {
               final Bundle event = SettingsController.Events.make(SettingsController.Events.POWER_DEVICE_SCAN_STOPPED);
               // Without a valid selection the stop event is sent with no DEVICE entry.
               if(selectedIndex >= 0
                     && selectedIndex < adapter.getItemCount())
               {
                  final SensorScanner.DeviceInfo item = adapter.getItem(selectedIndex);
                  event.putParcelable(SettingsController.Keys.DEVICE, item);
               }
               container.handleEvent(event);

               // Cadence takes precedence: with MUST_REQUEST_CADENCE set, the wizard flag is not
               // consulted.
               boolean reqCadence = getArguments().getBoolean(Arguments.MUST_REQUEST_CADENCE);
               if(reqCadence)
               {
                  if(container != null)
                  {
                     Bundle e = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_CADENCE);
                     container.handleEvent(e);
                  }
               }
               else if(getArguments().getBoolean(Arguments.IN_WIZARD))
               {
                  Bundle e = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_HR_STEP_1);
                  container.handleEvent(e);
               }
               else
               {
                  Bundle e = SettingsController.Events.make(SettingsController.Events.BACK);
                  container.handleEvent(e);
               }
            }
            break;
         }
      }
   }

   private void hideSearchNotice()
   {
      searchingNotice.setVisibility(View.GONE);
      recycler.setVisibility(View.VISIBLE);
   }

   public void onStartScan()
   {
      progress.setVisibility(View.VISIBLE);
   }

   /**
    * Type 0 devices are dropped first; the rest must have a type in includedDeviceTypes and an
    * address different from the configured trainer's.
    */
   public void onDeviceFound(SensorScanner.DeviceInfo deviceInfo)
   {
      int type = deviceInfo.getType();
      if(type == 0)
      {
         return; // devices of type 0 are not reported to the user.
      }

      int sensorType = type;
      String currentlyConfiguredTrainerAddress = null;
      if(container != null)
      {
         Parameters params = container.getParameters();
         if(params != null)
         {
            currentlyConfiguredTrainerAddress = params.getTrainerAddress();
         }
      }

      // With no controller or no parameters the configured address stays null, equals(null) is
      // false, and no device is excluded by address.
      if(includedDeviceTypes.contains(sensorType) && !deviceInfo.getAddress().equals(currentlyConfiguredTrainerAddress))
      {
         adapter.addItem(deviceInfo);
      }
   }

   @Override
   public void onDeviceTypeSelected(int deviceType)
   {
      if(container != null)
      {
         Bundle event = SettingsController.Events.make(SettingsController.Events.POWER_DEVICE_TYPE_SELECTED);
         event.putInt(SettingsController.Keys.DEVICE_TYPE, deviceType);
         container.handleEvent(event);
      }
   }

   @Override
   public void onDeviceTypeSelectionRejected() { }

   private class DeviceAdapter extends RecyclerView.Adapter<DeviceHolder>
   {
      private final List<SensorScanner.DeviceInfo> deviceInfos;

      public DeviceAdapter()
      {
         deviceInfos = new ArrayList<>();
      }

      @Override
      public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType)
      {
         LayoutInflater inflater = LayoutInflater.from(getActivity());
         View view = inflater.inflate(R.layout.v2_tile_device_item, parent, false);
         return new DeviceHolder(view);
      }

      @Override
      public void onBindViewHolder(DeviceHolder holder, int position)
      {
         // Stores the bound index for the holder's click handler; devices are only appended, so
         // earlier indexes keep pointing at the same device.
         holder.position = position;
         final SensorScanner.DeviceInfo deviceInfo = getItem(position);
         holder.nameView.setText(deviceInfo.getName());
         String deviceName = deviceInfo.getName();
         String deviceAddress = deviceInfo.getAddress();
         // When the name is just the address, the address line is left blank so the same text is
         // not shown twice.
         boolean namesAreSame = deviceName.equals(deviceAddress);
         if(namesAreSame)
         {
            holder.addressView.setText("");
         }
         else
         {
            holder.addressView.setText(deviceInfo.getAddress());
         }
         if(position == selectedIndex)
         {
            holder.itemView.setSelected(true);
            holder.checkmark.setVisibility(View.VISIBLE);
         }
         else
         {
            holder.itemView.setSelected(false);
            holder.checkmark.setVisibility(View.INVISIBLE);
         }

         if(mustShowDivider(position))
         {
            holder.divider.setVisibility(View.VISIBLE);
         }
         else
         {
            holder.divider.setVisibility(View.INVISIBLE);
         }
      }

      /**
       * Adds a device unless one with the same address is already listed; the scan is linear over
       * the current list.
       */
      void addItem(SensorScanner.DeviceInfo item)
      {
         boolean alreadyExists = false;
         for(SensorScanner.DeviceInfo i : deviceInfos)
         {
            String iAddress = i.getAddress();
            if(iAddress.equals(item.getAddress()))
            {
               alreadyExists = true;
               break;
            }
         }
         if(alreadyExists)
         {
            return;
         }
         deviceInfos.add(item);
         allFoundDevices.add(item);

         // The first device added hides the searching notice and becomes the selection.
         if(deviceInfos.size() == 1) // the first device was found.
         {
            hideSearchNotice();
            selectedIndex = 0;
         }

         notifyDataSetChanged();

         // From the second distinct device on, each new one shows the more-than-one-device
         // message; a failure to show it is ignored.
         if(deviceInfos.size() > 1)
         {
            try
            {
               Toast.makeText(getActivity(), R.string.message_more_than_one_device, Toast.LENGTH_LONG).show();
            }
            catch (Exception e)
            {
               // a failing toast must not crash the app.
            }
         }
      }

      @Override
      public int getItemCount()
      {
         return deviceInfos.size();
      }

      SensorScanner.DeviceInfo getItem(int index)
      {
         return deviceInfos.get(index);
      }

      /**
       * Every row but the last gets a divider: with 3 devices, positions 0 and 1 show it and 2
       * does not.
       */
      private boolean mustShowDivider(int position)
      {
         return position < (deviceInfos.size() - 1);
      }
   }

   private class DeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener
   {
      TextView nameView;
      TextView addressView;
      View divider;
      View checkmark;
      int position;

      public DeviceHolder(View view)
      {
         super(view);
         nameView = (TextView)view.findViewById(R.id.device_name_view);
         addressView = (TextView)view.findViewById(R.id.device_address_view);
         divider = view.findViewById(R.id.divider);
         checkmark = view.findViewById(R.id.checkmark);
         view.setOnClickListener(this);
      }

      @Override
      public void onClick(View v)
      {
         // Selecting a row rebinds all rows so the checkmark moves from the old selection to this
         // one.
         selectedIndex = position;
         adapter.notifyDataSetChanged();
      }
   }

   /**
    * Bundle keys for the state saved through StateFragment.
    */
   private static class Keys
   {
      static final String DEVICE_INFO_LIST = KEY_CREATOR.key("DEVICE_INFO_LIST");
      static final String SELECTED_INDEX = KEY_CREATOR.key("SELECTED_INDEX");
   }

   /**
    * Argument keys set by newInstance(boolean, boolean).
    */
   private static class Arguments
   {
      static final String MUST_REQUEST_CADENCE = KEY_CREATOR.argument("MUST_REQUEST_CADENCE");
      static final String IN_WIZARD = KEY_CREATOR.argument("IN_WIZARD");
   }

   /**
    * Tag under which the device type dialog is shown in the child fragment manager.
    */
   private static class Tags
   {
      static final String SELECT_DEVICE_TYPE_DIALOG =
            KEY_CREATOR.tag("SELECT_DEVICE_TYPE_DIALOG");
   }
}
