/*
 * Shows and edits a user's training settings (max heart rate, heart-rate zones, weight, FTP and
 * power zones) as a single RecyclerView list, and sends changes to the hosting activity. The
 * activity, when it implements SettingsController, owns the Parameters object. Taps, +/- buttons
 * and the picker dialogs write straight into that object and set isDirty. isDirty adds a Save row
 * that, when tapped, sends one update event per value to the controller. Lifecycle order matters:
 * onCreateView builds the adapter, then onActivityCreated binds the controller, restores isDirty
 * and builds the rows. Picking a positive max HR or FTP can also trigger zone regeneration, either
 * straight away or after a confirmation dialog.
 */
package com.torritix.myetraining.v3.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.settings.SettingsController;

import java.util.ArrayList;
import java.util.List;

public class UnifiedSettingsTrainingFragment extends Fragment implements
                                                             SettingsDialogFactory.BasicSettingsDialogCallbacks {
  private SettingsController controller;
  private Adapter adapter;
  private RecyclerView recycler;
  /**
   * Builds tags and state keys that are scoped to this class, so they do not clash with those of
   * other fragments sharing the same fragment manager or state store.
   */
  private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(UnifiedSettingsTrainingFragment.class);

  /**
   * Fragment-manager tags for the dialogs this fragment shows, so the dialogs can be told apart in
   * getChildFragmentManager().
   */
  private static class Tags {
    static final String SELECT_MAX_HR = KEY_CREATOR.tag("SELECT_MAX_HR");
    static final String SELECT_WEIGHT = KEY_CREATOR.tag("SELECT_WEIGHT");
    static final String SELECT_FTP = KEY_CREATOR.tag("SELECT_FTP");
    static final String FTP_DESCRIPTION = KEY_CREATOR.tag("FTP_DESCRIPTION");
    static final String CONFIRM_HR_ZONE_REGENERATION = KEY_CREATOR.tag("CONFIRM_HR_ZONE_REGENERATION");
    static final String CONFIRM_POWER_ZONES_REGENERATION = KEY_CREATOR.tag("CONFIRM_POWER_ZONES_REGENERATION");
  }

  /**
   * Keys for the Bundle that is kept through StateFragment across recreation.
   */
  private static class Keys {
    static final String IS_DIRTY = KEY_CREATOR.tag("IS_DIRTY");
  }

  /**
   * True once any value has been changed since the last save. While true, the rebuilt list ends
   * with a Save row.
   */
  private boolean isDirty = false;

  /**
   * Attaches an empty arguments Bundle. The fragment reads no arguments and gets all its data from
   * the host activity.
   */
  public static UnifiedSettingsTrainingFragment newInstance() {
    final Bundle arguments = new Bundle();
    final UnifiedSettingsTrainingFragment fragment = new UnifiedSettingsTrainingFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  /**
   * Only rebinds the existing rows. Unlike Adapter.refresh it does not rebuild the list, so the
   * Save row is neither added nor removed here.
   */
  public void refresh() {
    adapter.notifyDataSetChanged();
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    // The adapter is created here and filled in onActivityCreated, so it stays empty until the
    // host activity is attached.
    final View view = inflater.inflate(R.layout.v3_fragment_unified_settings_general, container, false);
    recycler = view.findViewById(R.id.recycler);
    LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
    recycler.setLayoutManager(recyclerLayoutManager);
    adapter = new Adapter();
    recycler.setAdapter(adapter);
    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    FragmentActivity activity = getActivity();
    // A host that does not implement SettingsController leaves controller null. Every row then
    // shows the no_value text, and the actions that need the controller do nothing.
    if (activity instanceof SettingsController) {
      controller = (SettingsController) activity;
    }
    // State is read from StateFragment instead of savedInstanceState, matching where
    // onSaveInstanceState writes it.
    Bundle state = StateFragment.getState(this);
    if (state != null) {
      isDirty = state.getBoolean(Keys.IS_DIRTY, false);
    }
    adapter.refresh();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    Bundle state = new Bundle();
    state.putBoolean(Keys.IS_DIRTY, isDirty);
    StateFragment.saveState(state, this);
  }

  /**
   * Returns null when there is no controller, and every caller checks for that.
   */
  private Parameters getParameters() {
    return controller != null ? controller.getParameters() : null;
  }

  /**
   * Turns a row id into its display text. For example, a max heart rate of 185 gives "185". Rows
   * other than max HR, weight and FTP, or having no parameters, give the no_value string.
   */
  private String getValue(int item) {
    Parameters parameters = getParameters();
    String value = getString(R.string.no_value);
    if (parameters != null) {
      switch (item) {
        case UnifiedSettings.ITEM_MAX_HR: {
          value = "" + parameters.getMaxHeartRate();
          break;
        }
        case UnifiedSettings.ITEM_WEIGHT: {
          value = "" + parameters.getWeight();
          break;
        }
        case UnifiedSettings.ITEM_FTP: {
          value = "" + parameters.getFtp();
          break;
        }
      }
    }
    return value;
  }

  /**
   * Handles taps that open the zone screens, the weight picker or save. Max HR and FTP are handled
   * by their own spinner listeners in onBindViewHolder.
   */
  private void onItemSelected(int item) {
    switch (item) {
      case UnifiedSettings.ITEM_HR_ZONES: {
        if (controller != null) {
          Bundle event = SettingsController.Events.make(SettingsController.Events.HR_ZONE_REQUESTED);
          controller.handleEvent(event);
        }
        break;
      }
      case UnifiedSettings.ITEM_WEIGHT: {
        try {
          Parameters parameters = getParameters();
          if (parameters != null) {
            // The chosen weight comes back through onWeightSelected. Any exception while showing
            // the dialog is only printed, so the tap does nothing.
            SettingsDialogFactory.getInstance().newSelectWeightDialogFragment(parameters.getWeight())
                                 .show(getChildFragmentManager(), Tags.SELECT_WEIGHT);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      }
      case UnifiedSettings.ITEM_POWER_ZONES: {
        if (controller != null) {
          Bundle event = SettingsController.Events.make(SettingsController.Events.POWER_ZONES_REQUESTED);
          controller.handleEvent(event);
        }
        break;
      }
      case UnifiedSettings.ITEM_SAVE: {
        save();
        break;
      }
    }
  }

  /**
   * Sends three events in turn (max HR, weight, FTP), each carrying its value under
   * SettingsController.Keys.VALUE. An event is sent only when both controller and parameters
   * exist, so the 0 fallbacks are never sent.
   */
  private void save() {
    Parameters parameters = getParameters();

    int maxHrValue = parameters != null ? parameters.getMaxHeartRate() : 0;
    if (controller != null && parameters != null) {
      Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_MAX_HR);
      event.putInt(SettingsController.Keys.VALUE, maxHrValue);
      controller.handleEvent(event);
    }

    int weightValue = parameters != null ? parameters.getWeight() : 0;
    if (controller != null && parameters != null) {
      Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_WEIGHT);
      event.putInt(SettingsController.Keys.VALUE, weightValue);
      controller.handleEvent(event);
    }

    int ftpValue = parameters != null ? parameters.getFtp() : 0;
    if (controller != null && parameters != null) {
      Bundle event = SettingsController.Events.make(SettingsController.Events.UPDATE_FTP);
      event.putInt(SettingsController.Keys.VALUE, ftpValue);
      controller.handleEvent(event);
    }

    // Clearing isDirty and rebuilding the list removes the Save row. This happens even when no
    // events could be sent.
    isDirty = false;
    adapter.refresh();
  }

  @Override
  public void onMaxHeartRateSelected(int value) {
    Parameters parameters = getParameters();
    isDirty = true;
    if (parameters != null) {
      parameters.setMaxHeartRate(value);
      adapter.refresh();
    }
    if (controller != null) {
      // A value of 0 or less changes only the stored value and starts no zone work.
      if (value > 0) {
        HeartRateZoneHelper helper = HeartRateZoneHelper.getInstance(getContext());
        User user = controller.getCurrentUser();
        // With no current user, zones are counted for id 0.
        long count = helper.countForUser(user != null ? user.getId() : 0L);
        // If the user has no HR zones yet, they are regenerated at once. Otherwise the user is
        // asked first, and the answer arrives in onHrZoneRegenerationConfirmed.
        if (count == 0) {
          Bundle event = SettingsController.Events.make(SettingsController.Events.REGENERATE_HR_ZONE_REQUESTED);
          controller.handleEvent(event);
        } else {
          try {
            SettingsDialogFactory.getInstance().newConfirmRenenerateHrZones().show(getChildFragmentManager(), Tags.CONFIRM_HR_ZONE_REGENERATION);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  @Override
  public void onWeightSelected(int value) {
    Parameters parameters = getParameters();
    isDirty = true;
    if (parameters != null) {
      parameters.setWeight(value);
      adapter.refresh();
    }
  }

  @Override
  public void onFtpSelected(int value) {
    Parameters parameters = getParameters();
    isDirty = true;
    if (parameters != null) {
      parameters.setFtp(value);
      adapter.refresh();
    }
    if (value > 0) {
      PowerZoneHelper helper = PowerZoneHelper.getInstance(getContext());
      User user = controller.getCurrentUser();
      long count = helper.countForUser(user != null ? user.getId() : 0L);
      if (count == 0) {
        Bundle event = SettingsController.Events.make(SettingsController.Events.REGENERATE_POWER_ZONES_REQUESTED);
        controller.handleEvent(event);
      } else {
        try {
          SettingsDialogFactory.getInstance().newConfirmReneneratePowerZones().show(getChildFragmentManager(), Tags.CONFIRM_POWER_ZONES_REGENERATION);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Regenerates HR zones only when the user accepted and a controller exists; declining does
   * nothing.
   */
  @Override public void onHrZoneRegenerationConfirmed(boolean accepted) {
    if (controller != null && accepted) {
      Bundle event = SettingsController.Events.make(SettingsController.Events.REGENERATE_HR_ZONE_REQUESTED);
      controller.handleEvent(event);
    }
  }

  @Override public void onPowerZoneRegenerationConfirmed(boolean accepted) {
    if (controller != null && accepted) {
      Bundle event = SettingsController.Events.make(SettingsController.Events.REGENERATE_POWER_ZONES_REQUESTED);
      controller.handleEvent(event);
    }
  }

  /**
   * The callbacks below come from the shared dialog callbacks interface. These settings are not
   * shown in this list, so the callbacks do nothing.
   */
  @Override
  public void onDistanceUnitsSelected(int value) { }

  @Override
  public void onAgeSelected(int value) { }

  @Override public void onWeightUnitsSelected(int value) {

  }

  /**
   * Builds the list rows from UnifiedSettings descriptors and wires each row's views to the
   * fragment's handlers.
   */
  private class Adapter extends RecyclerView.Adapter<UnifiedSettingsHolder> {
    private List<UnifiedSettings> items = new ArrayList<>();

    @Override
    public int getItemViewType(int position) {
      // The row's type selects the holder layout. A position outside the list falls back to the
      // RecyclerView default type.
      return position >= 0 && position < items.size() ? items.get(position).type : super.getItemViewType(position);
    }

    @NonNull
    @Override
    public UnifiedSettingsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return UnifiedSettingsHolder.create(viewType, parent);
    }

    @Override
    public void onBindViewHolder(@NonNull UnifiedSettingsHolder holder, int position) {
      // Holders are recycled, so every listener is set again on each bind. Otherwise a reused
      // holder would keep the actions of the row it showed before.
      UnifiedSettings item = items.get(position);
      holder.bind(item);
      final int itemId = item.item;
      final String value = getValue(itemId);
      switch (itemId) {
        case UnifiedSettings.ITEM_MAX_HR: {
          if (holder instanceof UnifiedSettingsSpinnerHolder) {
            UnifiedSettingsSpinnerHolder spinnerHolder = (UnifiedSettingsSpinnerHolder) holder;
            if (spinnerHolder.valueView != null) {
              spinnerHolder.valueView.setText(value);
              // The dialog reads the current value when tapped, not the text captured at bind
              // time, so it opens on the latest value.
              spinnerHolder.valueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  Parameters parameters = getParameters();
                  if (parameters != null) {
                    int value = parameters.getMaxHeartRate();
                    SettingsDialogFactory.getInstance().newSelectMaxHeartRateDialogFragment(value)
                                         .show(getChildFragmentManager(), Tags.SELECT_MAX_HR);
                  }
                }
              });
            }
            if (spinnerHolder.plusButton != null) {
              spinnerHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  Parameters parameters = getParameters();
                  isDirty = true;
                  if (parameters != null) {
                    // Each tap adds 1 and rebuilds the list. For example, 180 becomes 181, and the
                    // first tap also adds the Save row.
                    parameters.setMaxHeartRate(parameters.getMaxHeartRate() + 1);
                    adapter.refresh();
                  }
                }
              });
            }
            if (spinnerHolder.minusButton != null) {
              spinnerHolder.minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  Parameters parameters = getParameters();
                  if (parameters != null) {
                    // Clamped at 0, so tapping minus at 0 leaves 0.
                    parameters.setMaxHeartRate(Math.max(0, parameters.getMaxHeartRate() - 1));
                    isDirty = true;
                    adapter.refresh();
                  }
                }
              });
            }
            if (spinnerHolder.infoButton != null) {
              // Max HR has no description, so its info button is hidden. This also clears any
              // visibility left over from a recycled FTP holder.
              spinnerHolder.infoButton.setVisibility(View.GONE);
            }
          }
          break;
        }
        case UnifiedSettings.ITEM_WEIGHT: {
          if (holder instanceof UnifiedSettingsEditableHolder) {
            UnifiedSettingsEditableHolder editableHolder = (UnifiedSettingsEditableHolder) holder;
            if (editableHolder.valueView != null) {
              // During first access, the title turns red until the controller's completion map
              // marks weight as true. A missing entry counts as complete.
              if (controller != null && controller.isFirstAccess()) {
                Boolean ok = controller.isFirstAccessComplete().get("weight");
                if (ok == null || ok) {
                  editableHolder.titleView.setTextColor(Color.WHITE);
                } else {
                  editableHolder.titleView.setTextColor(getResources().getColor(R.color.met_red));
                }
              }
              // The EditText is made non-focusable with TYPE_NULL input so no keyboard appears. A
              // tap opens the weight picker dialog instead of allowing direct typing.
              if (editableHolder.valueView instanceof EditText) {
                editableHolder.valueView.setFocusable(false);
                editableHolder.valueView.setClickable(true);
                ((EditText)editableHolder.valueView).setInputType(InputType.TYPE_NULL);
                editableHolder.valueView.setOnClickListener(new View.OnClickListener() {
                  @Override public void onClick(View v) {
                    onItemSelected(itemId);
                  }
                });
              }
              editableHolder.valueView.setText(value);
            }
          }
          // The whole row also opens the weight picker, not just the value field.
          holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onItemSelected(itemId);
            }
          });
          break;
        }
        case UnifiedSettings.ITEM_FTP: {
          if (holder instanceof UnifiedSettingsSpinnerHolder) {
            UnifiedSettingsSpinnerHolder spinnerHolder = (UnifiedSettingsSpinnerHolder) holder;
            if (spinnerHolder.valueView != null) {
              spinnerHolder.valueView.setText(value);
              spinnerHolder.valueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  Parameters parameters = getParameters();
                  if (parameters != null) {
                    int value = parameters.getFtp();
                    SettingsDialogFactory.getInstance().newSelectFtpDialog(value)
                                         .show(getChildFragmentManager(), Tags.SELECT_FTP);
                  }
                }
              });
            }
            if (spinnerHolder.plusButton != null) {
              spinnerHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  Parameters parameters = getParameters();
                  isDirty = true;
                  if (parameters != null) {
                    // FTP plus is capped at 1000, so a value of 1000 stays 1000. Minus below is
                    // floored at 0.
                    parameters.setFtp(Math.min(parameters.getFtp() + 1, 1000));
                    adapter.refresh();
                  }
                }
              });
            }
            if (spinnerHolder.minusButton != null) {
              spinnerHolder.minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  Parameters parameters = getParameters();
                  isDirty = true;
                  if (parameters != null) {
                    parameters.setFtp(Math.max(0, parameters.getFtp() - 1));
                    adapter.refresh();
                  }
                }
              });
            }
            if (spinnerHolder.infoButton != null) {
              // Made visible again because a recycled holder may have been hidden by the max HR
              // case.
              spinnerHolder.infoButton.setVisibility(View.VISIBLE);
              spinnerHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  HistoryDialogFactory.getInstance()
                      .newMessageDialogFragment(getString(R.string.ftp_description))
                      .show(getChildFragmentManager(), Tags.FTP_DESCRIPTION);
                }
              });
            }
          }
          break;
        }
        // Zone rows only pass the tap on to onItemSelected, which asks the controller to open the
        // zone screen.
        case UnifiedSettings.ITEM_HR_ZONES: {
          holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onItemSelected(UnifiedSettings.ITEM_HR_ZONES);
            }
          });
          break;
        }
        case UnifiedSettings.ITEM_POWER_ZONES: {
          holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onItemSelected(UnifiedSettings.ITEM_POWER_ZONES);
            }
          });
          break;
        }
        case UnifiedSettings.ITEM_SAVE: {
          holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onItemSelected(itemId);
            }
          });
          break;
        }
      }

    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    /**
     * Rebuilds all rows from scratch in a fixed order: heart-rate header, max HR, HR zones,
     * personal header, weight, power header, FTP, power zones, then Save only while isDirty. Every
     * value change calls this, which is how the Save row appears.
     */
    void refresh() {
      items.clear();

      UnifiedSettings item;

      // header: heart rate
      item = new UnifiedSettings();
      // Header rows set only a title. Their item and type keep UnifiedSettings' defaults, so they
      // match none of the cases in onBindViewHolder.
      item.title = getString(R.string.settings_training_data_header_heart_rate).toUpperCase();
      items.add(item);

      // max heart rate
      item = new UnifiedSettings();
      item.item = UnifiedSettings.ITEM_MAX_HR;
      item.title = getString(R.string.max_heart_rate);
      item.type = UnifiedSettingsHolder.TYPE_SPINNER;
      items.add(item);

      // hr zones
      item = new UnifiedSettings();
      item.item = UnifiedSettings.ITEM_HR_ZONES;
      item.title = getString(R.string.hr_zones);
      item.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
      items.add(item);

      // header: personal data
      item = new UnifiedSettings();
      item.title = getString(R.string.settings_profile_header_personal).toUpperCase();
      items.add(item);

      // weight
      item = new UnifiedSettings();
      item.title = getString(R.string.set_your_weight);
      // During first access the weight title gets a required marker, which is why the controller
      // must be bound before the first refresh.
      if (controller != null && controller.isFirstAccess()) {
        item.title = getString(R.string.set_your_weight) + " * (" + getString(R.string.required) + ")";
      }
      item.item = UnifiedSettings.ITEM_WEIGHT;
      item.type = UnifiedSettingsHolder.TYPE_EDITABLE;
      items.add(item);

      // header: power
      item = new UnifiedSettings();
      item.title = getString(R.string.settings_training_data_header_power).toUpperCase();
      items.add(item);

      // ftp
      item = new UnifiedSettings();
      item.title = getString(R.string.ftp_long);
      item.item = UnifiedSettings.ITEM_FTP;
      item.type = UnifiedSettingsHolder.TYPE_SPINNER;
      items.add(item);

      // power zones
      item = new UnifiedSettings();
      item.item = UnifiedSettings.ITEM_POWER_ZONES;
      item.title = getString(R.string.power_zones);
      item.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
      items.add(item);

      // save button
      if (isDirty) {
        item = new UnifiedSettings();
        item.item = UnifiedSettings.ITEM_SAVE;
        item.title = getString(R.string.button_save);
        item.type = UnifiedSettingsHolder.TYPE_BUTTON;
        items.add(item);
      }

      // notify data set has changed
      notifyDataSetChanged();
    }
  }
}
