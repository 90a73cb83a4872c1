/*
 * Form fragment for one program segment: an effort value (watts, FTP percentage or slope, by
 * program type) plus either a duration or a distance. The program type in the arguments picks the
 * mode. Time types open a duration picker whose result comes back through onDurationSelected,
 * while distance types take typed text. The shared state is durationSeconds, which
 * updateDurationField renders and which is kept across recreation through StateFragment. On save,
 * the fields are parsed and range-checked, and invalid ones are listed in a toast; otherwise the
 * values go to a parent fragment or activity as an edit or as a new segment.
 */
package com.torritix.myetraining.v3.basetraining.programmode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v3.dialog.EditProgramDialogFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Handles save and cancel clicks itself, and takes the time picker's result through
 * onDurationSelected.
 */
public class TabletCreateSegmentSingleFragment extends Fragment implements EditProgramDialogFactory.OnSegmentDurationSelectedCallbacks,
                                                                           View.OnClickListener {

  private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(TabletCreateSegmentSingleFragment.class);

  /**
   * Shows at most one fraction digit and drops a trailing zero, so 5.0 formats as "5" and 5.43 as
   * "5.4"; save compares against this exact text.
   */
  private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.#");

  /**
   * These percentage bounds apply only to program type 5, where the effort field holds an FTP
   * percentage instead of watts.
   */
  private static final int PERCENTAGE_LOWER_BOUND = 10; // Inclusive.
  private static final int PERCENTAGE_UPPER_BOUND = 200; // Inclusive.

  private static final int POWER_LOWER_BOUND = 0;
  private static final int POWER_UPPER_BOUND = 1700;

  /**
   * The slope limits are checked inclusively in onSavePressed, only for slope program types.
   */
  private static final double SLOPE_LOWER_BOUND = -100;
  private static final double SLOPE_UPPER_BOUND = 100;

  /**
   * Duration is in seconds and distance in meters, as the /1000 kilometer conversions below show.
   * Power is a percentage for program type 5. Only the value matching the mode is loaded into
   * durationSeconds.
   */
  public static TabletCreateSegmentSingleFragment newInstance(int power, double slope, int duration, int distance,boolean editMode, int programType, int distanceUnits) {
    Bundle args = new Bundle();
    args.putInt(Arguments.INITIAL_POWER, power);
    args.putDouble(Arguments.INITIAL_SLOPE, slope);
    args.putInt(Arguments.INITIAL_DURATION, duration);
    args.putInt(Arguments.INITIAL_DISTANCE,distance);
    args.putBoolean(Arguments.EDIT_MODE, editMode);
    args.putInt(Arguments.PROGRAM_TYPE, programType);
    args.putInt(Arguments.DISTANCE_UNITS, distanceUnits);

    TabletCreateSegmentSingleFragment fragment = new TabletCreateSegmentSingleFragment();
    fragment.setArguments(args);
    return fragment;
  }

  private EditText durationView;
  private EditText powerView;
  private TextView powerLabel;
  private TextView durationLabel;
  private TextView saveButton;
  private TextView cancelButton;

  /**
   * Holds seconds in time mode but meters in distance mode; zero is treated as an unset length on
   * save.
   */
  private int durationSeconds;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Non-null after recreation, and then the saved durationSeconds is used instead of the
    // arguments.
    Bundle savedState = StateFragment.getState(this);

    View layout = View.inflate(getContext(), R.layout.v3_fragment_create_segment_single, null);
    powerView = layout.findViewById(R.id.power_value);
    powerLabel = layout.findViewById(R.id.power_label);
    durationLabel = layout.findViewById(R.id.duration_label);
    durationView = layout.findViewById(R.id.duration_value);
    saveButton = layout.findViewById(R.id.save_button);
    cancelButton = layout.findViewById(R.id.cancel_button);

    Bundle args = getArguments();

    // Initialize default values.
    if (savedState == null) {
      if (args != null) {
        // Program types 0, 3 and 5 take a duration and 1, 2 and 4 take a distance, so at most one
        // branch sets the value.
        if (isTimeMode()) {
          durationSeconds = args.getInt(Arguments.INITIAL_DURATION);
        } else if (isDistanceMode()) {
          durationSeconds = args.getInt(Arguments.INITIAL_DISTANCE);
        }
      }
    } else {
      durationSeconds = savedState.getInt(Keys.DURATION_SECONDS);
    }

    // Set provided or default values.
    if (isTimeMode()) {
      // In time mode the field is read-only, and a tap opens the picker instead of the keyboard.
      durationView.setCursorVisible(false);
      durationView.setFocusable(false);
      durationView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          FragmentManager childFragmentManager = getChildFragmentManager();
          // Skips showing the picker when one with this tag already exists, such as after a double
          // tap.
          if (childFragmentManager.findFragmentByTag(Tags.SELECT_DURATION_DIALOG) == null) {
            EditProgramDialogFactory.getInstance().newSegmentDurationPickerDialogFragment(durationSeconds)
                    .show(childFragmentManager, Tags.SELECT_DURATION_DIALOG);
          }
        }
      });
    }
    if (isDistanceMode()) {
      int distanceUnit = getDistanceUnits();
      durationView.setCursorVisible(true);
      durationView.setFocusable(true);
      durationLabel.setText(R.string.duration);
      // Distance mode reads the meters from the arguments here.
      durationSeconds = getArguments().getInt(Arguments.INITIAL_DISTANCE);

      double value = (double) durationSeconds /1000; // Convert to kilometer.
      if (distanceUnit == Constants.DistanceUnits.KILOMETERS) {
        durationView.setText(String.format(Locale.getDefault(), "%1$.1f", value));
      } else {
        value = Converters.convertKilometersToMiles(value);
        durationView.setText(String.format(Locale.getDefault(), "%1$.1f", value));
      }

      StringBuilder label = new StringBuilder();
      label.append(getString(R.string.total_distance));

      if(distanceUnit == Constants.DistanceUnits.KILOMETERS){
        label.append(" (").append(getString(R.string.unit_km)).append(")");
      } else {
        label.append(" (").append(getString(R.string.unit_miles)).append(")");
      }

      durationLabel.setText(label.toString());

    }
    // Types 0 and 1 show watts, type 5 shows a percentage and types 2 to 4 show slope. The slope
    // is rounded to whole numbers for display, e.g. 2.6 shows as "3".
    if (isPowerMode() || isFtpMode()) {
      int power = getArguments().getInt(Arguments.INITIAL_POWER);
      powerView.setText(String.format(Locale.getDefault(), "%d", power));
      if (isFtpMode()) {
        powerLabel.setText(R.string.percentage);
      }
    } else if (isSlopeMode()) {
      double slope = getArguments().getDouble(Arguments.INITIAL_SLOPE);
      powerView.setText(String.format(Locale.getDefault(), "%.0f", slope));
      powerLabel.setText(R.string.slope);
    }
    // Runs after the mode branches, so its DecimalFormat text is what the distance field finally
    // shows.
    updateDurationField();

    if(args != null){
      // Only changes the button's look here; onSavePressed reads the same flag to pick which
      // callback to fire.
      boolean addButtonClick = args.getBoolean(Arguments.EDIT_MODE);
      if(addButtonClick){
        saveButton.setText(R.string.button_save);
        saveButton.setBackgroundResource(R.drawable.v2_green_button_bg);
      }
    }


    saveButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);

    return layout;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Bundle state = new Bundle();
    state.putInt(Keys.DURATION_SECONDS, durationSeconds);
    StateFragment.saveState(state, this);
  }

  @Override
  public void onClick(View view) {
    // Looked up on each click, so a host attached later is still found; with no host, cancel does
    // nothing.
    EditProgramDialogFactory.OnSegmentConfiguredCallbacks callbacks = getCallbacks(EditProgramDialogFactory.OnSegmentConfiguredCallbacks.class);
    switch (view.getId()){
      case R.id.save_button:
        onSavePressed();
        break;
      case R.id.cancel_button:
        if(callbacks != null)
          callbacks.onSegmentEditCanceled();
        break;

    }
  }

  @Override
  public void onDurationSelected(int durationSeconds) {
    // Only time mode opens the picker, so this value is always seconds.
    this.durationSeconds = durationSeconds;
    updateDurationField();
  }

  /**
   * Returns the first of parent fragment or activity that implements the interface, or null when
   * neither does.
   */
  private <T> T getCallbacks(Class<T> clazz) {
    // Parent Fragment has precedence over parent Activity.
    Fragment parentFragment = getParentFragment();
    if (clazz.isInstance(parentFragment)) {
      return clazz.cast(parentFragment);
    }
    FragmentActivity activity = getActivity();
    if (clazz.isInstance(activity)) {
      return clazz.cast(activity);
    }
    return null;
  }

  private void updateDurationField() {
    if (isTimeMode()) {
      // Splits seconds into zero-padded parts, e.g. 3725 becomes 01:02:05. Hours are not capped at
      // 24.
      int hours = durationSeconds / 3600;
      int minutes = (durationSeconds / 60) % 60;
      int seconds = durationSeconds % 60;

      String displayDuration = String.format(Locale.getDefault(), "%02d", hours) + ":"
              + String.format(Locale.getDefault(), "%02d", minutes) + ":"
              + String.format(Locale.getDefault(), "%02d", seconds);
      durationView.setText(displayDuration);
    }
    if (isDistanceMode()) {
      // Meters become kilometers, then miles if needed, e.g. 5400 m shows "5.4" in kilometer mode.
      double value = (double) durationSeconds /1000;
      if(getDistanceUnits() == Constants.DistanceUnits.KILOMETERS){
        String updatedDuration = sDecimalFormat.format(value);
        durationView.setText(updatedDuration);
      } else {
        value = Converters.convertKilometersToMiles(value);
        String updatedDuration = sDecimalFormat.format(value);
        durationView.setText(updatedDuration);
      }
    }
  }

  /**
   * Falls back to kilometers only when there are no arguments at all; a missing key inside
   * existing arguments reads as 0.
   */
  private int getDistanceUnits(){
    int units = Constants.DistanceUnits.KILOMETERS;
    if(getArguments() != null){
      units = getArguments().getInt(Arguments.DISTANCE_UNITS);
    }
    return units;
  }

  private int getProgramType() {
    Bundle args = getArguments();
    // A missing type counts as 0, which is both time mode and power mode.
    if (args != null && args.containsKey(Arguments.PROGRAM_TYPE)) {
      return args.getInt(Arguments.PROGRAM_TYPE);
    }
    return 0;
  }

  private boolean isTimeMode() {
    int programType = getProgramType();
    // Each type from 0 to 5 falls in exactly one of time or distance mode, and in exactly one of
    // power, slope or FTP mode.
    return programType == 0 || programType == 3 || programType == 5;
  }

  private boolean isDistanceMode() {
    int programType = getProgramType();
    return programType == 1 || programType == 4 || programType == 2;
  }

  private boolean isPowerMode() {
    int programType = getProgramType();
    return programType == 0 || programType == 1;
  }

  private boolean isSlopeMode() {
    int programType = getProgramType();
    return programType == 3 || programType == 4 || programType == 2;
  }

  private boolean isFtpMode() {
    return getProgramType() == 5;
  }

  /**
   * Type 5 means isFtpMode, so percentages get 10 to 200 and watts get 0 to 1700.
   */
  private int getPowerLowerBound() {
    if (getProgramType() == 5) {
      return PERCENTAGE_LOWER_BOUND;
    }
    return POWER_LOWER_BOUND;
  }

  private int getPowerUpperBound() {
    if (getProgramType() == 5) {
      return PERCENTAGE_UPPER_BOUND;
    }
    return POWER_UPPER_BOUND;
  }

  private void onSavePressed() {
    EditProgramDialogFactory.OnSegmentConfiguredCallbacks callbacks = getCallbacks(EditProgramDialogFactory.OnSegmentConfiguredCallbacks.class);

    // A failed parse leaves -1. That is below every power and percentage lower bound, so those
    // modes flag it without checking powerParsed.
    double power = -1;
    boolean powerParsed = true;
    try {
      power = Double.parseDouble(powerView.getText().toString());
    } catch (Exception e) {
      powerParsed = false;
      e.printStackTrace();
    }

    int programType = getProgramType();
    List<String> invalidFields = new ArrayList<>();

    if (isPowerMode() || isFtpMode()) {
      if (power < 0 || power < getPowerLowerBound() || power > getPowerUpperBound()) {
        if (programType == 5) {
          invalidFields.add(getString(R.string.percentage));
        } else {
          invalidFields.add(getString(R.string.power));
        }
      }
    } else {
      // Slope mode needs powerParsed, because -1 lies inside the slope range and would pass as a
      // real value.
      if (isSlopeMode() && (!powerParsed || power < SLOPE_LOWER_BOUND || power > SLOPE_UPPER_BOUND)) {
        invalidFields.add(getString(R.string.slope));
      }
    }

    // Convert the entered distance to meters.
    if(isDistanceMode()){
      try{
        // Entered text is converted back to meters, e.g. 5.25 km becomes 5250. Miles go through
        // kilometers first. If parsing fails, the length becomes 0 and is reported as invalid. Text
        // left as shown keeps the stored value.
        String enteredDistance = durationView.getText().toString();
        // Rebuilds the text the field would show for the stored meters.
        double shownDistance = (double) durationSeconds /1000;
        if(getDistanceUnits() != Constants.DistanceUnits.KILOMETERS){
          shownDistance = Converters.convertKilometersToMiles(shownDistance);
        }
        // An unchanged field keeps the stored value, so 5430 m shown as "5.4" is still saved as
        // 5430 and not 5400. The comma-to-dot replace lets "5,4" parse as 5.4.
        if(!enteredDistance.equals(sDecimalFormat.format(shownDistance))){
          double distance = Double.parseDouble(enteredDistance.replace(',', '.'));
          if(getDistanceUnits() == Constants.DistanceUnits.KILOMETERS){
            durationSeconds = (int)Math.round(distance * 1000);
          } else{
            double km  = Converters.convertMilesToKilometers(distance);
            durationSeconds = (int)Math.round(km * 1000);
          }
        }
      } catch (Exception e){
        durationSeconds = 0;
        e.printStackTrace();
      }
    }

    // Zero is the only length rejected here; a time segment with no picked duration fails the same
    // way.
    if (durationSeconds == 0) {
      if (isTimeMode()) {
        invalidFields.add(getString(R.string.duration));
      }
      if (isDistanceMode()) {
        invalidFields.add(getString(R.string.distance));
      }
    }

    if (!invalidFields.isEmpty()) {
      StringBuilder builder = new StringBuilder();
      // Joins the names with ", " and no trailing separator, so two entries become "A, B".
      for (Iterator<String> iterator = invalidFields.iterator(); iterator.hasNext(); ) {
        String invalidField = iterator.next();
        builder.append(invalidField);

        if (iterator.hasNext()) {
          builder.append(", ");
        }
      }
      String message = getString(R.string.message_invalid_field, builder.toString());
      // A failing toast is only printed, and the method still returns without notifying the host.
      try {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }

    // Watts or percentage are truncated, e.g. 250.7 becomes 250. Effort and length fields that
    // don't belong to the mode are sent as zero.
    int segmentPower = (isPowerMode() || isFtpMode()) ? (int) power : 0;
    double segmentSlope = isSlopeMode() ? power : 0.0;

    int segmentDistance = isDistanceMode() ? durationSeconds:0;
    int segmentDuration = isTimeMode() ? durationSeconds : 0;

    if (callbacks != null) {
      // The EDIT_MODE flag from the arguments picks between editing an existing segment and
      // creating a new one.
      if (getArguments().getBoolean(Arguments.EDIT_MODE)) {
        callbacks.onSegmentEdited(segmentPower, segmentSlope,segmentDuration, segmentDistance);
      } else {
        callbacks.onSegmentSingleCreated(segmentPower, segmentSlope, segmentDuration, segmentDistance);
      }
    }
  }

  private static class Arguments {
    static final String INITIAL_POWER = KEY_CREATOR.argument("INITIAL_POWER");
    static final String INITIAL_SLOPE = KEY_CREATOR.argument("INITIAL_SLOPE");
    static final String INITIAL_DURATION = KEY_CREATOR.argument("INITIAL_DURATION");
    static final String INITIAL_DISTANCE = KEY_CREATOR.argument("INITIAL_DISTANCE");
    static final String PROGRAM_TYPE = KEY_CREATOR.argument("PROGRAM_TYPE");
    static final String DISTANCE_UNITS = KEY_CREATOR.argument("DISTANCE_UNITS");
    static final String EDIT_MODE = KEY_CREATOR.argument("EDIT_MODE");
  }

  /**
   * The saved-state key for durationSeconds, written in onSaveInstanceState and read in
   * onCreateView.
   */
  private static class Keys {
    public static final String DURATION_SECONDS = KEY_CREATOR.key("DURATION_SECONDS");
  }

  private static class Tags {
    /**
     * The tag lets the click handler find a picker that is already showing before it adds another.
     */
    public static final String SELECT_DURATION_DIALOG = KEY_CREATOR.tag("SELECT_DURATION_DIALOG");
  }
}
