package com.torritix.myetraining.v2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.parser.json.TrainerListParser;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.gui.FontCache;
import com.torritix.myetraining.network.ws.WsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This factory creates dialog fragments for the settings of the application.
 * All of them fragments must be subclasses of {@link DialogFragment}.
 * 
 * For each type of dialog fragment there are a number of callback interfaces that can be implemented by Fragment
 * or Activities in order to receive the result of the user interaction.
 * 
 * Caution should be given to the presence of callback interfaces having the same methods in different dialog
 * types. This ambiguity can be resolved by implementing only the callback interface of the dialog box that
 * is currently visible, and not both at the same time. This will be quite simple since only the visible dialog
 * box can be interacted with.
 */
public enum SettingsDialogFactory {

    INSTANCE;

    // /////////////////////////////////////////////////////////////////////////
    // Singleton
    // /////////////////////////////////////////////////////////////////////////

    public static SettingsDialogFactory getInstance() {
        return INSTANCE;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Callback retrieval helper
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Little helper that retrieves the callback interface used by the dialog.
     * 
     * The callback interface can be implemented either by the parent fragment of the DialogFragment, or
     * also by the current activity.
     * 
     * Priority for parent fragment over current activity
     * 
     * @param fragment The current dialog fragment
     * @param cls The class of the callback interface
     * @return Either an instance of the callback or null
     */
    private static <T> T getDialogCallbacks(final DialogFragment fragment, final Class<T> cls) {
        // First see if the parent fragment of the current dialog fragment is a callback
        final Fragment parentFragment = fragment.getParentFragment();
        if (cls.isInstance(parentFragment)) {
            return cls.cast(parentFragment);
        }

        // If not, see if the current activity implements the callback
        final FragmentActivity activity = fragment.getActivity();
        if (cls.isInstance(activity)) {
            return cls.cast(activity);
        }

        // No luck - no callback has been implemented
        return null;
    }

    /**
     * Helper. Customize the font, text color and background of the buttons within a {@link AlertDialog}.
     * 
     * @param alertDialog The alert dialog. If null, nothing is done.
     * @param context The context.
     */
    private static void customizeButtons(final AlertDialog alertDialog, final Context context) {
        if (alertDialog != null && context != null) {
            // Select the font
            Typeface opensansRegular = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", context);
            // NEGATIVE buttons
            Button negativeBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negativeBtn != null) {
                negativeBtn.setTypeface(opensansRegular);
                negativeBtn.setTextColor(context.getResources().getColor(android.R.color.white));
                negativeBtn.setBackgroundResource(R.drawable.v2_grey_button_bg);
            }

            Button positiveBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveBtn != null) {
                positiveBtn.setTypeface(opensansRegular);
                positiveBtn.setTextColor(context.getResources().getColor(android.R.color.white));
                positiveBtn.setBackgroundResource(R.drawable.v2_red_button_bg);
            }

            Button neutralBtn = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralBtn != null) {
                neutralBtn.setTypeface(opensansRegular);
                neutralBtn.setTextColor(context.getResources().getColor(android.R.color.white));
                neutralBtn.setBackgroundResource(R.drawable.v2_grey_button_bg);
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Factory methods
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new instance of the dialog used to select the type of sensor to work with.
     * 
     * @param labels An array of strings, denoting the option labels
     * @param indices The indices of the options. These indices will be passed to the callback to denote the type
     *            of sensor that has been chosen
     * @return A fragment that can be shown in order to present the list of choices
     */
    public DialogFragment newDeviceTypeDialogFragment(final String[] labels, final int[] indices) {
        return DeviceTypeDialogFragment.newInstance(labels, indices);
    }

    /**
     * Creates a new instance of the dialog used to select the age.
     * 
     * @param selectedIndex The initial selected value
     * @return A fragment that can be shown in order to present the list of choices
     */
    public DialogFragment newSelectAgeDialogFragment(final int selectedIndex) {
        return AgeDialogFragment.newInstance(selectedIndex);
    }

    /**
     * Creates a new instance of the dialog used to select the wheel circumference.
     * 
     * @param selectedIndex The initial selected value
     * @return A fragment that can be shown in order to present the list of choices
     */
    public DialogFragment newSelectCircumferenceDialog(final int selectedIndex) {
        return CircumferenceDialogFragment.newInstance(selectedIndex);
    }

    /**
     * Creates a new instance of the dialog used to select the distance units (kilometers or miles).
     * 
     * @param selectedIndex The initial selected value
     * @return A fragment that can be shown in order to present the list of choices
     */
    public DialogFragment newSelectDistanceUnitsDialog(final int selectedIndex) {
        return DistanceUnitsDialogFragment.newInstance(selectedIndex);
    }

    /**
     * Creates a new instance of the dialog used to select the maximum heart rate.
     * 
     * @param selectedIndex The initial selected value
     * @return A fragment that can be shown in order to present the list of choices
     */
    public DialogFragment newSelectMaxHeartRateDialogFragment(final int selectedIndex) {
        return MaxHeartRateDialogFragment.newInstance(selectedIndex);
    }

    /**
     * Creates a new instance of the HR zones re-generation confirmation dialog.
     * 
     * @return A fragment that can be shown in order to present the list of choices
     */
    public DialogFragment newConfirmRenenerateHrZones() {
        return ConfirmRegenerateHrZonesDialogFragment.newInstance();
    }

    /**
     * Creates a new instance of the dialog used to select the pullrate for misuro.
     * 
     * @param selectedIndex The initial selected value
     * @param label The label to use
     * @return A fragment that can be shown in order to present the list of choices
     */
    public DialogFragment newSelectP1DialogFragment(final int selectedIndex, final String label) {
        return PDialogFragment.newInstance(selectedIndex, label, PDialogFragment.TYPE_P1);
    }

    /**
     * Creates a new instance of the dialog used to select the pullrate for misuro.
     * 
     * @param selectedIndex The initial selected value
     * @param label The label to use
     * @return A fragment that can be shown in order to present the list of choices
     */
    public DialogFragment newSelectP2DialogFragment(final int selectedIndex, final String label) {
        return PDialogFragment.newInstance(selectedIndex, label, PDialogFragment.TYPE_P2);
    }

    /**
     * Creates a new instance of the dialog used to select the pullrate for misuro.
     * 
     * @param selectedIndex The initial selected value
     * @param label The label to use
     * @return A fragment that can be shown in order to present the list of choices
     */
    public DialogFragment newSelectP3DialogFragment(final int selectedIndex, final String label) {
        return PDialogFragment.newInstance(selectedIndex, label, PDialogFragment.TYPE_P3);
    }

    /**
     * Creates a new instance of the dialog used to calibrate the misuro.
     * 
     * @param p1 The initial selected value for p1
     * @param p2 The initial selected value for p2
     * @param p3 The initial selected value for p3
     * @return A fragment that can be shown in order to present the list of choices
     */
    public DialogFragment newSelectP1P2P3DialogFragment(final int p1, final int p2, final int p3, boolean inWizard) {
        return RealParametersDialogFragment.newInstance(p1, p2, p3, RealParametersDialogFragment.TYPE_P1_P2_P3, inWizard);
    }

    /**
     * Creates a new instance of the dialog used to calibrate the misuro.
     * 
     * @param pa The initial selected value for pa
     * @param pb The initial selected value for pb
     * @return A fragment that can be shown in order to present the list of choices
     */
    public DialogFragment newSelectPAPBDialogFragment(final int pa, final int pb, boolean inWizard) {
        return RealParametersDialogFragment.newInstance(pa, pb, 0, RealParametersDialogFragment.TYPE_PA_PB, inWizard);
    }

    /**
     * Creates a new instance of the dialog used to select the smoothing for misuro.
     * 
     * @param selectedIndex The initial selected value
     * @param label The label to display
     * @return A fragment that can be shown in order to present the list of choices
     */
    public DialogFragment newSelectSmoothingDialogFragment(final int selectedIndex, final String label) {
        return SmoothingDialogFragment.newInstance(selectedIndex, label);
    }

    /**
     * Creates a new instance of smoothing success / failure dialog
     * 
     * @param title The title of the dialog
     * @param message The message to display
     * @param failure True if the smoothing failed
     * @return A new instance of the smoothing result dialog
     */
    public DialogFragment newSmoothingSuccessFailureDialogFragment(String title, String message, boolean failure) {
        return SmoothingSuccessFailureDialogFragment.newInstance(title, message, failure);
    }

    /**
     * Creates a new instance of the dialog used to choose a serial number for a given trainer.
     * 
     * @param serial The initial selected serial
     * @param trainer The trainer that the serial should be compliant with
     * @param unit The range of valid serial numbers
     * @return A dialog used to choose the serial number for the given trainer
     */
    public DialogFragment newSelectSerialDialog(final String serial, final Trainer trainer,
            final TrainerListParser.Unit unit) {

        return SerialDialogFragment.newInstance(serial, trainer, unit);
    }

    /**
     * Creates a new instance of the dialog used to select the user weight.
     * 
     * @param selectedWeight The initial weight
     * @return A instance of the dialog used to select the weight
     */
    public DialogFragment newSelectWeightDialogFragment(final int selectedWeight) {
        return WeightDialogFragment.newInstance(selectedWeight);
    }

    /**
     * Creates a new instance of the dialog used to select the weight units.
     * 
     * @param selectedIndex The initial selected value (kg or Lbs)
     * @return A instance of the dialog used to select the weight units
     */
    public DialogFragment newSelectWeightUnitsDialogFragment(final int selectedIndex) {
        return WeightUnitsDialogFragment.newInstance(selectedIndex);
    }

    /**
     * Creates a new instance of the dialog used to preview the trainer. This dialog shows a picture of the trainer.
     * 
     * @param trainerId The trainer ID
     * @param trainerName The trainer name
     * @param code The trainer code, used to build the address of the picture
     * @return A new instance of the dialog used to preview the trainer
     * @see #newFoundTrainerDialogFragment(long, String, int)
     */
    public DialogFragment newTrainerPreviewDialogFragment(final long trainerId, final String trainerName,
            final int code) {
        return TrainerPreviewDialogFragment.newInstance(trainerId, trainerName, code);
    }

    /**
     * Creates a new instance of the dialog that is used to confirm the found trainer.
     * 
     * @param trainerId The ID of the trainer
     * @param trainerName The name of the trainer
     * @return A new instance of the dialog used to confirm the trainer
     */
    public DialogFragment newFoundTrainerDialogFragment(final long trainerId, final String trainerName,
            final int code) {
        return FoundTrainerDialogFragment.newInstance(trainerId, trainerName, code);
    }

    /**
     * Creates a new instance of the dialog from which it is possible to select additional sensors.
     * 
     * @return A new instance of the additional sensors dialog
     */
    public DialogFragment newAdditionalSensorsDialogFragment() {
        return AdditionalSensorsDialogFragment.newInstance();
    }

    /**
     * Creates a new instance of the dialog from which it is possible to select the the application language.
     * 
     * @param locale The language currently used
     * @return A new instance of the language selector dialog
     */
    public DialogFragment newSelectLanguageDialogFragment(final Locale locale) {
        return SelectLanguageDialogFragment.newInstance(locale);
    }

    /**
     * Creates a new instance of the dialog that asks if the misuro is used in combination with the turbomuin.
     * 
     * @return A new instance of the dialog
     */
    public DialogFragment newSelectMisuroWithTMDialogFragment() {
        return SelectMisuroWithTMDialogFragment.newInstance();
    }

    /**
     * Creates a new instance of the dialog that shows the auto-calibration progress.
     * 
     * @param trainerCode The code of the trainer
     * @return A new instance of the dialog used to show the calibration progress
     */
    public DialogFragment newAutoCalibrationProgressDialogFragment(final int trainerCode) {
        return AutoCalibrationDialogFragment.newInstance(trainerCode);
    }

    /**
     * Creates a new instance of the dialog used to show the results of the auto calibration procedure.
     * 
     * @param message The completition message to display
     * @return A new instance of the dialog used to show the results of the auto calibration procedure.
     */
    public DialogFragment newAutoCalibrationCompleteDialogFragment(final String message) {
        return AutoCalibrationCompleteDialogFragment.newInstance(message);
    }

    /**
     * Creates a new instance of the dialog used to show the QR code error.
     * 
     * @return A new instance of the QR code error dialog.
     */
    public DialogFragment newQrCodeErrorDialogFragment() {
        return QrCodeErrorDialogFragment.newInstance();
    }

    /**
     * Creates a new instance of the dialog that warns the user not to stop pedaling during the smoothing.
     * 
     * @return A new instance of the smoothing pedaling dialog.
     */
    public DialogFragment newSmoothingDoNotStopPedalingDialogFragment() {
        return SmoothingDoNotStopPedalingDialogFragment.newInstance();
    }

    /**
     * Creates a new instance of the dialog used to give a warmup for trainers configured with an auto-calibration
     * procedure.
     * 
     * @param trainer The trainer for which the calibration will start
     * @return A new instance of the auto-calibration warmup dialog
     */
    public DialogFragment newAutoCalibrationWarmpupDialogFragment(final Trainer trainer) {
        return AutoCalibrationWarmupDialogFragment.newInstance(trainer);
    }

    /**
     * Creates a new instance of the dialog used to select the ftp.
     * 
     * @param ftp The initial ftp
     * @return A instance of the dialog used to select the ftp
     */
    public DialogFragment newSelectFtpDialog(final int ftp) {
        return FtpDialogFragment.newInstance(ftp);
    }

    /**
     * Creates a new instance of the power zones re-generation confirmation dialog.
     * 
     * @return A fragment that can be shown in order to present the list of choices
     */
    public DialogFragment newConfirmReneneratePowerZones() {
        return ConfirmRegeneratePowerZonesDialogFragment.newInstance();
    }

    /**
     * Creates a new instance of the dialog used to configure the PML and its addresses.
     * 
     * @return A fragment that can be shown in order to present the configuration
     */
    public DialogFragment newPmlConfigureDialogFragment(boolean pmlEnabled, boolean halfPowerEnabled,
                                                        String antAddress, String bleAddress) {
        return PmlConfigureDialogFragment.newInstance(pmlEnabled, halfPowerEnabled, antAddress, bleAddress);
    }

    /**
     * Creates a new instance of the dialog used to select the gender.
     * 
     * @param selectedIndex The initial selected value (male(default), female or none)
     * @return A instance of the dialog used to select the gender
     */
    public DialogFragment newSelectGenderDialogFragment(final String selectedIndex) {
        return SelectGenderDialogFragment.newInstance(selectedIndex);
    }

    /**
     * @param title the title of the dialog
     * @param message the message of the dialog
     * @param tag the tag to put inside the dialog so to identify it (can be "")
     * @param passThroughData you can inject a bundle inside the dialog, and get back the same one in the callback -
     *                        very useful to avoid saving objects inside the calling activity. this can be null.
     * @return the dialog with the texts and with the tag
     */
    public DialogFragment newConfirmDialogFragment(String title, String message, String tag, Bundle passThroughData) {
        return newConfirmDialogFragment(title, message, tag, passThroughData, null, null);
    }

    /**
     * @param title the title of the dialog
     * @param message the message of the dialog
     * @param tag the tag to put inside the dialog so to identify it (can be "")
     * @param passThroughData you can inject a bundle inside the dialog, and get back the same one in the callback -
     *                        very useful to avoid saving objects inside the calling activity. this can be null.
     * @param confirmButtonText the text of the positive button (can be null)
     * @param cancelButtonText the text of the negative button (can be null)
     * @return the dialog with the texts and with the tag
     */
    public DialogFragment newConfirmDialogFragment(String title, String message, String tag, Bundle passThroughData,
                                                   String confirmButtonText, String cancelButtonText){
        return ConfirmDialogFragment.newInstance(title, message, tag, passThroughData, confirmButtonText, cancelButtonText);
    }

    /**
     * A confirmation dialog warning the user THE APPLICATION has been updated.
     *
     * @return the dialog.
     */
    public DialogFragment newAppUpdateDialogFragment() {
        return AppUpdatedDialogFragment.newInstance();
    }


    /**
     * Retrive a dialog allowing a single country selection from a list
     *
     * @param values the list of countries to show
     * @return the dialog
     */
    public DialogFragment newSelectCountryDialogFragment(ArrayList<Country> values) {
        return SelectCountryDialogFragment.newInstance(values);
    }

    /**
     * Retrieve a dialog allowing provinces selection from a list
     *
     * @param values the list of provinces to show
     * @return the dialog
     */
    public DialogFragment newSelectProvinceDialogFragment(ArrayList<Province> values) {
        return SelectProvinceDialogFragment.newInstance(values);
    }

    /**
     * Retrieve the modal asking if the user wants to save the changes they made to the profile
     *
     * @return the dialog
     */
    public DialogFragment newQuitProfileSectionConfirmDialogFragment() {
        return QuitProfileSectionConfirmDialogFragment.newInstance();
    }

    /**
     * Retrieve the modal that allows the user change their password
     *
     * @return the dialog
     */
    public DialogFragment newChangePasswordDialogFragment(User user) {
        return ChangePasswordDialogFragment.newInstance(user);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Concrete classes
    // /////////////////////////////////////////////////////////////////////////

    /**
     * This class is responsible for showing a dialog used to select the type of device to work with.
     * 
     * The activity can be notified of accept / reject events by implementing the dialog callbacks interface.
     */
    public static class DeviceTypeDialogFragment extends DialogFragment {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(DeviceTypeDialogFragment.class);

        private static class Arguments {
            static final String LABELS = KEY_CREATOR.argument("LABELS");
            static final String INDICES = KEY_CREATOR.argument("INDICES");
        }

        private int selectedIndex;
        private int[] indices;

        /**
         * Used to handle the click of a button.
         */
        private DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Check that some callbacks have been implemented
                final DeviceTypeDialogCallbacks dialogCallbacks = getDialogCallbacks(DeviceTypeDialogFragment.this,
                        DeviceTypeDialogCallbacks.class);
                if (dialogCallbacks != null) {
                    final int deviceType = indices[selectedIndex];
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialogCallbacks.onDeviceTypeSelected(deviceType);
                    } else {
                        dialogCallbacks.onDeviceTypeSelectionRejected();
                    }
                }
            }
        };

        static DeviceTypeDialogFragment newInstance(final String[] labels, final int[] indices) {
            final DeviceTypeDialogFragment fragment = new DeviceTypeDialogFragment();
            final Bundle args = new Bundle();
            args.putStringArray(Arguments.LABELS, labels);
            args.putIntArray(Arguments.INDICES, indices);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(final Bundle state) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Local variables
            final Bundle args = getArguments();
            final String[] labels = args.getStringArray(Arguments.LABELS);
            indices = args.getIntArray(Arguments.INDICES);

            builder.setSingleChoiceItems(labels, selectedIndex, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedIndex = which;
                }
            });

            builder.setTitle(R.string.select_sensor_type);
            builder.setNegativeButton(R.string.button_cancel, acceptListener);
            builder.setPositiveButton(R.string.button_ok, acceptListener);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    /**
     * This callbacks interface must be implemented inside the Activity if you want to be notified of
     * user interactions with the device type dialog.
     */
    public interface DeviceTypeDialogCallbacks {
        void onDeviceTypeSelected(int deviceType);

        void onDeviceTypeSelectionRejected();
    }

    /**
     * This class is responsible for showing a dialog used to choose the age
     */
    public static class AgeDialogFragment extends DialogFragment {
        private static KeyCreator creator = KeyCreator.forClass(AgeDialogFragment.class);

        private static class Arguments {
            static final String SELECTED_VALUE = creator.argument("SELECTED_VALUE");
        }

        private int selectedValue;

        static AgeDialogFragment newInstance(final int selectedValue) {
            final AgeDialogFragment fragment = new AgeDialogFragment();
            final Bundle args = new Bundle();
            args.putInt(Arguments.SELECTED_VALUE, selectedValue);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Selected value
            selectedValue = getArguments().getInt(Arguments.SELECTED_VALUE);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final NumberPicker picker = new NumberPicker(getActivity());
            picker.setMinValue(0);
            picker.setMaxValue(100);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    selectedValue = newVal;
                }
            });
            picker.setValue(getArguments().getInt(Arguments.SELECTED_VALUE));
            builder.setView(picker);

            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    BasicSettingsDialogCallbacks callbacks = getDialogCallbacks(
                            AgeDialogFragment.this, BasicSettingsDialogCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onAgeSelected(selectedValue);
                    }
                }
            });

            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    /**
     * This class is responsible for showing a dialog used to select the wheel circumference.
     */
    public static class CircumferenceDialogFragment extends DialogFragment {
        private static KeyCreator creator = KeyCreator.forClass(CircumferenceDialogFragment.class);

        private static class Arguments {
            static final String SELECTED_VALUE = creator.argument("SELECTED_VALUE");
        }

        private EditText numberInput;

        static CircumferenceDialogFragment newInstance(int selectedValue) {
            final CircumferenceDialogFragment fragment = new CircumferenceDialogFragment();
            final Bundle args = new Bundle();
            args.putInt(Arguments.SELECTED_VALUE, selectedValue);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle state) {
            View view = View.inflate(getActivity(), R.layout.fragment_select_number_dialog, null);
            numberInput = (EditText) view.findViewById(R.id.number_input);
            final int selectedValue = getArguments().getInt(Arguments.SELECTED_VALUE);
            if (selectedValue >= 0) {
                numberInput.setText(Integer.toString(selectedValue));
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.circumference);
            builder.setView(view);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, null);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            final AlertDialog dialog = (AlertDialog) getDialog();
            customizeButtons(dialog, getActivity());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final AdvancedSettingsDialogCallbacks callbacks = getDialogCallbacks(
                            CircumferenceDialogFragment.this, AdvancedSettingsDialogCallbacks.class);
                    if (callbacks == null) {
                        return;
                    }

                    // Retrieve the input
                    String numberStr = numberInput.getText().toString();
                    int number = -1;
                    try {
                        number = Integer.parseInt(numberStr);
                    } catch (NumberFormatException exc) {
                    }

                    // Check
                    if (number > 0) {
                        callbacks.onCircumferenceSelected(number);
                        dismiss();
                    }else {
                        if (TextUtils.isEmpty(numberStr)) {
                            Toast.makeText(getActivity(), R.string.message_missing_fields, Toast.LENGTH_LONG)
                                    .show();
                        }else {
                            Toast.makeText(getActivity(), R.string.message_incoherent_values, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            });

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * This class is responsible for showing a dialog used to select the distance units.
     */
    public static class DistanceUnitsDialogFragment extends DialogFragment {

        private static KeyCreator creator = KeyCreator.forClass(DistanceUnitsDialogFragment.class);

        private static class Arguments {
            static final String INITIAL_VALUE = creator.argument("INITIAL_VALUE");
        }

        private static class Keys {
            static final String SELECTED_INDEX = creator.key("SELECTED_INDEX");
        }

        private int selectedIndex;

        static DistanceUnitsDialogFragment newInstance(final int selectedIndex) {
            final DistanceUnitsDialogFragment fragment = new DistanceUnitsDialogFragment();
            final Bundle args = new Bundle();
            args.putInt(Arguments.INITIAL_VALUE, selectedIndex);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onSaveInstanceState(final Bundle state) {
            super.onSaveInstanceState(state);
            final Bundle realState = new Bundle();
            realState.putInt(Keys.SELECTED_INDEX, selectedIndex);
            StateFragment.saveState(realState, DistanceUnitsDialogFragment.this);
        }

        @Override
        public Dialog onCreateDialog(final Bundle state) {

            // Retrieve the state
            final Bundle realState = StateFragment.getState(DistanceUnitsDialogFragment.this);
            if (realState == null) {
                // Not restoring state: use the default value
                selectedIndex = getArguments().getInt(Arguments.INITIAL_VALUE);
            } else {
                selectedIndex = realState.getInt(Keys.SELECTED_INDEX);
            }

            // Read default labels for items
            Resources res = getActivity().getResources();
            String kmMeter = res.getString(R.string.unit_km) + ", " + res.getString(R.string.unit_meters);
            String miFeet = res.getString(R.string.unit_miles) + ", "
                    + res.getString(R.string.unit_feet);
            String[] units = new String[] { kmMeter, miFeet };

            // Create the dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setSingleChoiceItems(units, selectedIndex, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    selectedIndex = which;
                }
            });

            // Handle positive reply
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    BasicSettingsDialogCallbacks callbacks = getDialogCallbacks(
                            DistanceUnitsDialogFragment.this, BasicSettingsDialogCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onDistanceUnitsSelected(selectedIndex);
                    }
                }
            });

            // Handle negative reply
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    /**
     * This class is responsible for showing a dialog used to select the maximum heart rate.
     */
    public static class MaxHeartRateDialogFragment extends DialogFragment {
        private static KeyCreator creator = KeyCreator.forClass(MaxHeartRateDialogFragment.class);

        private static class Arguments {
            static final String INITIAL_VALUE = creator.argument("INITIAL_VALUE");
        }

        static MaxHeartRateDialogFragment newInstance(int initialValue) {
            final MaxHeartRateDialogFragment fragment = new MaxHeartRateDialogFragment();
            final Bundle args = new Bundle();
            args.putInt(Arguments.INITIAL_VALUE, initialValue);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle state) {
            final int initialValue = getArguments().getInt(Arguments.INITIAL_VALUE);

            View view = View.inflate(getActivity(), R.layout.fragment_select_number_dialog, null);
            final EditText numberInput = (EditText) view.findViewById(R.id.number_input);
            numberInput.setText("" + initialValue);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.max_heart_rate);
            builder.setView(view);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int newValue = initialValue;
                    try {
                        newValue = Integer.parseInt(numberInput.getText().toString());
                    } catch (Exception exc) {
                    }
                    BasicSettingsDialogCallbacks callbacks = getDialogCallbacks(
                            MaxHeartRateDialogFragment.this, BasicSettingsDialogCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onMaxHeartRateSelected(newValue);
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    /**
     * This class is responsible for showing a dialog used to confirm the regeneration of the heart rate zones.
     */
    public static class ConfirmRegenerateHrZonesDialogFragment extends DialogFragment {
        public static ConfirmRegenerateHrZonesDialogFragment newInstance() {
            return new ConfirmRegenerateHrZonesDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle state) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.message_warning);
            builder.setMessage(R.string.message_confirm_hr_zone_regeneration);

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final BasicSettingsDialogCallbacks callbacks = getDialogCallbacks(
                                ConfirmRegenerateHrZonesDialogFragment.this, BasicSettingsDialogCallbacks.class);
                        if (callbacks != null) {
                            callbacks.onHrZoneRegenerationConfirmed(true);
                        }
                    }
                }
            };

            builder.setPositiveButton(R.string.button_ok, listener);
            builder.setNegativeButton(R.string.button_cancel, listener);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getContext());
        }
    }

    /**
     * This class is responsible for showing a dialog used to select the pullrate for p1, p2 and p3
     */
    public static class PDialogFragment extends DialogFragment {
        static final int TYPE_P1 = 0x1;
        static final int TYPE_P2 = 0x2;
        static final int TYPE_P3 = 0x3;

        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(PDialogFragment.class);

        private static class Arguments {
            static final String INITIAL_VALUE = KEY_CREATOR.argument("INITIAL_VALUE");
            static final String TITLE = KEY_CREATOR.argument("TITLE");
            static final String TYPE = KEY_CREATOR.argument("TYPE");
        }

        static PDialogFragment newInstance(final int selectedValue, final String title, final int type) {
            final PDialogFragment fragment = new PDialogFragment();
            final Bundle args = new Bundle();
            args.putInt(Arguments.INITIAL_VALUE, selectedValue);
            args.putString(Arguments.TITLE, title);
            args.putInt(Arguments.TYPE, type);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(final Bundle state) {
            final int initialValue = getArguments().getInt(Arguments.INITIAL_VALUE);

            View view = View.inflate(getActivity(), R.layout.fragment_select_number_dialog, null);
            final EditText numberInput = (EditText) view.findViewById(R.id.number_input);
            numberInput.setText("" + initialValue);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getArguments().getString(Arguments.TITLE));
            builder.setView(view);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int newValue = initialValue;
                    try {
                        newValue = Integer.parseInt(numberInput.getText().toString());
                    } catch (Exception exc) {
                    }
                    CalibrationDialogCallbacks callbacks = getDialogCallbacks(PDialogFragment.this,
                            CalibrationDialogCallbacks.class);
                    if (callbacks != null) {
                        final int type = getArguments().getInt(Arguments.TYPE);
                        switch (type) {
                        case TYPE_P1:
                            callbacks.onP1Selected(newValue);
                            break;
                        case TYPE_P2:
                            callbacks.onP2Selected(newValue);
                            break;
                        case TYPE_P3:
                            callbacks.onP3Selected(newValue);
                            break;
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    public static class RealParametersDialogFragment extends DialogFragment {

        private static final int TYPE_P1_P2_P3 = 0;
        private static final int TYPE_PA_PB = 1;

        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(RealParametersDialogFragment.class);

        private static class Arguments {
            static final String INITIAL_VALUE0 = KEY_CREATOR.argument("INITIAL_VALUE0");
            static final String INITIAL_VALUE1 = KEY_CREATOR.argument("INITIAL_VALUE1");
            static final String INITIAL_VALUE2 = KEY_CREATOR.argument("INITIAL_VALUE2");
            static final String TYPE = KEY_CREATOR.argument("TYPE");
            static final String IN_WIZARD = KEY_CREATOR.argument("IN_WIZARD");
        }

        static RealParametersDialogFragment newInstance(final int value0, final int value1, final int value2,
                final int type, final boolean inWizard) {
            final RealParametersDialogFragment fragment = new RealParametersDialogFragment();
            final Bundle args = new Bundle();
            args.putInt(Arguments.INITIAL_VALUE0, value0);
            args.putInt(Arguments.INITIAL_VALUE1, value1);
            args.putInt(Arguments.INITIAL_VALUE2, value2);
            args.putBoolean(Arguments.IN_WIZARD, inWizard);
            args.putInt(Arguments.TYPE, type);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle state) {

            final int initialValue0 = getArguments().getInt(Arguments.INITIAL_VALUE0);
            final int initialValue1 = getArguments().getInt(Arguments.INITIAL_VALUE1);
            final int initialValue2 = getArguments().getInt(Arguments.INITIAL_VALUE2);
            final int type = getArguments().getInt(Arguments.TYPE);

            View view = View.inflate(getActivity(), R.layout.fragment_select_real_parameters_dialog, null);
            final EditText numberInput0 = (EditText) view.findViewById(R.id.number_input0);
            final EditText numberInput1 = (EditText) view.findViewById(R.id.number_input1);
            final EditText numberInput2 = (EditText) view.findViewById(R.id.number_input2);
            TextView title0 = (TextView) view.findViewById(R.id.title0);
            TextView title1 = (TextView) view.findViewById(R.id.title1);
            View p3Row = view.findViewById(R.id.p3_row);

            numberInput0.setText(initialValue0 + "");
            numberInput1.setText(initialValue1 + "");
            numberInput2.setText(initialValue2 + "");

            String options = null;
            if (type == TYPE_PA_PB) {
                title0.setText(R.string.pa);
                title1.setText(R.string.pb);
                p3Row.setVisibility(View.GONE);
                options = getString(R.string.pa) + ", " + getString(R.string.pb);
            } else {
                options = getString(R.string.p1) + ", " + getString(R.string.p2) + ", "
                        + getString(R.string.p3);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(options);
            builder.setView(view);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int newValue0 = initialValue0, newValue1 = initialValue1, newValue2 = initialValue2;

                    try {
                        newValue0 = Integer.parseInt(numberInput0.getText().toString());
                    } catch (Exception exc) {}
                    try {
                        newValue1 = Integer.parseInt(numberInput1.getText().toString());
                    } catch (Exception exc) {}
                    try {
                        newValue2 = Integer.parseInt(numberInput2.getText().toString());
                    } catch (Exception exc) {}
                    CalibrationDialogCallbacks callbacks = getDialogCallbacks(RealParametersDialogFragment.this,
                            CalibrationDialogCallbacks.class);

                    int[] parameters = null;
                    if (getArguments().getInt(Arguments.TYPE) == TYPE_P1_P2_P3) {
                        parameters = new int[] { newValue0, newValue1, newValue2 };
                    } else {
                        parameters = new int[] { newValue0, newValue1 };
                    }

                    if (callbacks != null) {
                        callbacks.onCalibrationParametersSelected(
                                getArguments().getBoolean(Arguments.IN_WIZARD, false), parameters);
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    /**
     * This class is responsible for showing a dialog used to select the smoothing for misuro.
     */
    public static class SmoothingDialogFragment extends DialogFragment {

        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(PDialogFragment.class);

        private static class Arguments {
            static final String INITIAL_VALUE = KEY_CREATOR.argument("INITIAL_VALUE");
            static final String TITLE = KEY_CREATOR.argument("TITLE");
        }

        static SmoothingDialogFragment newInstance(final int value, final String title) {
            final SmoothingDialogFragment fragment = new SmoothingDialogFragment();
            final Bundle args = new Bundle();
            args.putInt(Arguments.INITIAL_VALUE, value);
            args.putString(Arguments.TITLE, title);
            fragment.setArguments(args);
            return fragment;
        }

        private EditText numberInput;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final int initialValue = getArguments().getInt(Arguments.INITIAL_VALUE);

            View view = View.inflate(getActivity(), R.layout.fragment_select_number_dialog, null);
            numberInput = (EditText) view.findViewById(R.id.number_input);
            numberInput.setText(String.valueOf(initialValue));

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getArguments().getString(Arguments.TITLE));
            builder.setView(view);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            AlertDialog dialog = (AlertDialog) getDialog();
            customizeButtons(dialog, getActivity());

            Button okButton = dialog != null ? dialog.getButton(AlertDialog.BUTTON_POSITIVE) : null;
            if (okButton != null) {
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int newValue = getArguments().getInt(Arguments.INITIAL_VALUE);

                        try {
                            newValue = Integer.parseInt(numberInput.getText().toString());
                        } catch (Exception exc) {
                        }

                        if (newValue >= 0 && newValue <= 10) {
                            SmoothingDialogCallbacks callbacks = getDialogCallbacks(
                                    SmoothingDialogFragment.this, SmoothingDialogCallbacks.class);
                            if (callbacks != null) {
                                callbacks.onSmoothingSelected(newValue);
                            }
                            dismiss();
                        } else {
                            try {
                                Toast.makeText(getContext(), R.string.message_incoherent_values, Toast.LENGTH_LONG)
                                        .show();
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
            }
        }
    }

    public static class SmoothingSuccessFailureDialogFragment extends DialogFragment {

        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(PDialogFragment.class);

        private static class Arguments {
            static final String MESSAGE = KEY_CREATOR.argument("MESSAGE");
            static final String TITLE = KEY_CREATOR.argument("TITLE");
            static final String FAILURE = KEY_CREATOR.argument("FAILURE");
        }

        static SmoothingSuccessFailureDialogFragment newInstance(final String title, final String message,
                                                                 final boolean failure) {
            final SmoothingSuccessFailureDialogFragment fragment = new SmoothingSuccessFailureDialogFragment();
            final Bundle args = new Bundle();
            args.putString(Arguments.TITLE, title);
            args.putString(Arguments.MESSAGE, message);
            args.putBoolean(Arguments.FAILURE, failure);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = null, message = null;
            boolean failure = true;
            Bundle args = getArguments();
            if (args != null) {
                failure = args.getBoolean(Arguments.FAILURE);
                title = args.getString(Arguments.TITLE);
                message = args.getString(Arguments.MESSAGE);
            }

            View view = View.inflate(getActivity(), R.layout.v3_fragment_smoothing_success_failure_dialog,
                    null);
            ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
            TextView textView = (TextView) view.findViewById(R.id.text_view);

            if (imageView != null) {
                if (failure) {
                    imageView.setImageResource(R.drawable.v3_sad_icon);
                } else {
                    imageView.setImageResource(R.drawable.v3_plus1);
                }
            }
            if (textView != null) {
                textView.setText(message);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(title);
            builder.setView(view);
            builder.setNeutralButton(R.string.button_close, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog != null) {
                customizeButtons(dialog, getContext());
            }
        }

    }

    /**
     * This callbacks interface must be implemented inside the Activity if you want to be notified of
     * user interactions with the calibration dialog.
     */
    public interface CalibrationDialogCallbacks {
        void onCalibrationParametersSelected(boolean inWizard, int... parameters);

        void onP1Selected(int p1);

        void onP2Selected(int p2);

        void onP3Selected(int p3);
    }

    /**
     * This callbacks interface should be implemented if you want to see changes in the basic settings section of the
     * settings activity.
     */
    public interface BasicSettingsDialogCallbacks {

        void onAgeSelected(int age);

        void onMaxHeartRateSelected(int hr);

        void onHrZoneRegenerationConfirmed(boolean confirmed);

        void onDistanceUnitsSelected(int units);

        void onWeightSelected(int weight);

        void onWeightUnitsSelected(int units);

        void onFtpSelected(int ftp);

        void onPowerZoneRegenerationConfirmed(boolean confirmed);
    }

    /**
     * This callbacks interface should be implemented if you want to see changes in the advanced settings section of the
     * settings activity.
     */
    public interface AdvancedSettingsDialogCallbacks extends SelectSerialDialogCallbacks{
        void onCircumferenceSelected(int circumference);
    }

    /**
     * A confirmation dialog that asks the user if they want to save the data they input in the profile section.
     * Call {@link SettingsDialogFactory#newQuitProfileSectionConfirmDialogFragment()} to show a dialog using this class.
     */
    public static class QuitProfileSectionConfirmDialogFragment extends DialogFragment {

        public static QuitProfileSectionConfirmDialogFragment newInstance() {
            final QuitProfileSectionConfirmDialogFragment fragment = new QuitProfileSectionConfirmDialogFragment();
            final Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getContext();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.message_edit_exit_question);
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        QuitProfileSectionConfirmDialogFragmentCallbacks callback = getDialogCallbacks(QuitProfileSectionConfirmDialogFragment.this,
                                QuitProfileSectionConfirmDialogFragmentCallbacks.class);
                        if (callback != null) {
                            callback.onQuitProfileSectionSelected(true);
                        }
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        QuitProfileSectionConfirmDialogFragmentCallbacks callback = getDialogCallbacks(QuitProfileSectionConfirmDialogFragment.this,
                                QuitProfileSectionConfirmDialogFragmentCallbacks.class);
                        if (callback != null) {
                            callback.onQuitProfileSectionSelected(false);
                        }
                    }
                }
            };

            builder.setPositiveButton(R.string.button_save, listener);
            builder.setNegativeButton(R.string.button_do_not_save, listener);
            builder.setNeutralButton(R.string.button_cancel, listener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            AlertDialog dialog = (AlertDialog) getDialog();
            customizeButtons(dialog, getContext());
        }
    }

    public interface QuitProfileSectionConfirmDialogFragmentCallbacks {
        /**
         * The user has clicked on a button to respond to the modal.
         *
         * @param saveChanges true is they clicked "yes" (meaning they want to save changes),
         *                    false is they clicked "no" (meaning they don't want to save).
         *                    "Cancel" returns to the previous modal without calling any method here.
         */
        void onQuitProfileSectionSelected(boolean saveChanges);
    }

    /**
     * A dialog allowing to select the user country.
     */
    public static class SelectCountryDialogFragment extends DialogFragment {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectCountryDialogFragment.class);

        public static SelectCountryDialogFragment newInstance(ArrayList<Country> values) {
            Bundle args = new Bundle();
            args.putParcelableArrayList(Arguments.VALUES, values);

            final SelectCountryDialogFragment fragment = new SelectCountryDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        private Country selectedCountry;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getContext();
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.country);

            // Retrieve the possible values
            final List<Country> values = getArguments().getParcelableArrayList(Arguments.VALUES);
            final String[] labels = new String[values.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = values.get(i).getName();
            }

            builder.setItems(labels, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The user has selected a country: let us get the corresponding object
                    selectedCountry = values.get(which);
                    SelectCountryProviceDialogCallbacks callback = getDialogCallbacks(SelectCountryDialogFragment.this,
                            SelectCountryProviceDialogCallbacks.class);
                    if (callback != null) {
                        callback.onCountrySelected(selectedCountry);
                    }
                }
            });

            builder.setNegativeButton(R.string.button_cancel, null);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SelectCountryProviceDialogCallbacks callback = getDialogCallbacks(SelectCountryDialogFragment.this,
                            SelectCountryProviceDialogCallbacks.class);
                    if (callback != null && selectedCountry != null) {
                        callback.onCountrySelected(selectedCountry);
                    }
                }
            });

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getContext());
        }

        private static class Arguments {
            static final String VALUES = KEY_CREATOR.argument("VALUES");
        }
    }

    /**
     * A dialog allowing to select the user province..
     */
    public static class SelectProvinceDialogFragment extends DialogFragment{
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectProvinceDialogFragment.class);

        public static SelectProvinceDialogFragment newInstance(ArrayList<Province> values) {
            Bundle args = new Bundle();
            args.putParcelableArrayList(Arguments.VALUES, values);

            final SelectProvinceDialogFragment fragment = new SelectProvinceDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        private Province selectedProvince;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getContext();
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.province_state); // Notice that this title ignores the selected country.

            // Retrieve the possible values
            final ArrayList<Province> values = getArguments().getParcelableArrayList(Arguments.VALUES);
            final String[] labels = new String[values.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = values.get(i).getName();
            }

            builder.setItems(labels, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The user has selected a province: let us get the corresponding object
                    selectedProvince = values.get(which);
                    SelectCountryProviceDialogCallbacks callback = getDialogCallbacks(SelectProvinceDialogFragment.this,
                            SelectCountryProviceDialogCallbacks.class);
                    if (callback != null) {
                        callback.onProvinceSelected(selectedProvince);
                    }
                }
            });

            builder.setNegativeButton(R.string.button_cancel, null);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SelectCountryProviceDialogCallbacks callback = getDialogCallbacks(SelectProvinceDialogFragment.this,
                            SelectCountryProviceDialogCallbacks.class);
                    if (callback != null && selectedProvince != null) {
                        callback.onProvinceSelected(selectedProvince);
                    }
                }
            });

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getContext());
        }

        private static class Arguments {
            static final String VALUES = KEY_CREATOR.argument("VALUES");
        }

    }

    /** Implements this if you want to know when the user selects a province or a country. */
    public interface SelectCountryProviceDialogCallbacks {

        /**
         * The user has selected a country.
         */
        void onCountrySelected(Country selectedCountry);

        /**
         * The user has selected a province.
         */
        void onProvinceSelected(Province selectedProvince);
    }

    /**
     * This class implements a dialog used to select the user weight.
     */
    public static class WeightDialogFragment extends DialogFragment {
        private static KeyCreator creator = KeyCreator.forClass(WeightDialogFragment.class);

        private static class Arguments {
            static final String INITIAL_VALUE = creator.argument("INITIAL_VALUE");
        }

        static WeightDialogFragment newInstance(int initialValue) {
            final WeightDialogFragment fragment = new WeightDialogFragment();
            final Bundle args = new Bundle();
            args.putInt(Arguments.INITIAL_VALUE, initialValue);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle state) {
            View view = View.inflate(getActivity(), R.layout.fragment_select_number_dialog, null);
            final EditText numberInput = (EditText) view.findViewById(R.id.number_input);
            final int initialValue = getArguments().getInt(Arguments.INITIAL_VALUE);
            numberInput.setText("" + initialValue);
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.weight);
            builder.setView(view);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int newValue = initialValue;
                    try {
                        newValue = Integer.parseInt(numberInput.getText().toString());
                    } catch (Exception exc) {
                    }
                    BasicSettingsDialogCallbacks callbacks = getDialogCallbacks(
                            WeightDialogFragment.this, BasicSettingsDialogCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onWeightSelected(newValue);
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    /**
     * Basic settings dialog callbacks for weight units.
     */
    public static class WeightUnitsDialogFragment extends DialogFragment {

        private static KeyCreator creator = KeyCreator.forClass(WeightUnitsDialogFragment.class);

        private static class Arguments {
            static final String INITIAL_VALUE = creator.argument("INITIAL_VALUE");
        }

        private static class Keys {
            static final String SELECTED_INDEX = creator.key("SELECTED_INDEX");
        }

        private int selectedIndex;

        static WeightUnitsDialogFragment newInstance(final int selectedIndex) {
            final WeightUnitsDialogFragment fragment = new WeightUnitsDialogFragment();
            final Bundle args = new Bundle();
            args.putInt(Arguments.INITIAL_VALUE, selectedIndex);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onSaveInstanceState(final Bundle state) {
            super.onSaveInstanceState(state);
            final Bundle realState = new Bundle();
            realState.putInt(Keys.SELECTED_INDEX, selectedIndex);
            StateFragment.saveState(realState, WeightUnitsDialogFragment.this);
        }

        @Override
        public Dialog onCreateDialog(final Bundle state) {

            // Retrieve the state
            final Bundle realState = StateFragment.getState(WeightUnitsDialogFragment.this);
            if (realState == null) {
                // Not restoring state: use the default value
                selectedIndex = getArguments().getInt(Arguments.INITIAL_VALUE);
            } else {
                selectedIndex = realState.getInt(Keys.SELECTED_INDEX);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.weight_unit);
            builder.setSingleChoiceItems(new String[] { getResources().getString(R.string.unit_kg),
                    getResources().getString(R.string.unit_lb) }, selectedIndex, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    selectedIndex = which;
                }
            });

            // Handle positive reply
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    BasicSettingsDialogCallbacks dialogCallbacks = getDialogCallbacks(
                            WeightUnitsDialogFragment.this, BasicSettingsDialogCallbacks.class);
                    if (dialogCallbacks != null) {
                        dialogCallbacks.onWeightUnitsSelected(selectedIndex);
                    }
                }
            });

            // Handle negative reply
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    /**
     * This class is responsible for showing a dialog used to select the serial for a trainer based on its name.
     */
    public static class SerialDialogFragment extends DialogFragment {

        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(SerialDialogFragment.class);

        private static class Arguments {
            static final String INITIAL_VALUE = KEY_CREATOR.argument("INITIAL_VALUE");
            static final String TRAINER = KEY_CREATOR.argument("TRAINER");
            static final String UNIT = KEY_CREATOR.argument("UNIT");
        }

        private EditText numberInput;

        static SerialDialogFragment newInstance(final String initialValue, final Trainer trainer,
                TrainerListParser.Unit unit) {
            final SerialDialogFragment fragment = new SerialDialogFragment();
            final Bundle args = new Bundle();
            args.putString(Arguments.INITIAL_VALUE, initialValue);
            args.putParcelable(Arguments.TRAINER, trainer);
            args.putParcelable(Arguments.UNIT, unit);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle state) {
            numberInput = new EditText(getActivity());
            final String initialValue = getArguments().getString(Arguments.INITIAL_VALUE);
            numberInput.setText(initialValue == null ? "" : initialValue);
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.serial);
            builder.setView(numberInput);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, null);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            final AlertDialog dialog = (AlertDialog) getDialog();
            customizeButtons(dialog, getActivity());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Retrieve the input
                    final String serial = numberInput.getText().toString().trim();
                    if (TextUtils.isEmpty(serial)) {
                        Toast.makeText(getActivity(), R.string.message_missing_fields, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Check if format is valid
                    final TrainerListParser parser = new TrainerListParser(getActivity());
                    final Trainer trainer = getArguments().getParcelable(Arguments.TRAINER);
                    if (TextUtils.isEmpty(parser.determineSerialUnit(trainer != null ? trainer.getName() : "",
                            serial))) {
                        Toast.makeText(getActivity(), R.string.message_invalid_serial, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Check if serial number is explicitly invalid
                    TrainerListParser.Unit unit = getArguments().getParcelable(Arguments.UNIT);
                    long serialNumber = -1;
                    try {
                        serialNumber = Long.parseLong(serial);
                    } catch (Exception exc) {
                    }
                    if (unit != null) {
                        if (serialNumber >= 0 && unit.getInvalids() != null
                                && unit.getInvalids().contains(serialNumber)) {
                            Toast.makeText(getActivity(), R.string.message_invalid_serial, Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        // Check serial number validity
                        if (unit.getFrom() > serialNumber || unit.getTo() < serialNumber) {
                            Toast.makeText(getActivity(), R.string.message_invalid_serial, Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }

                    // Serial is ok
                    SelectSerialDialogCallbacks callbacks = getDialogCallbacks(SerialDialogFragment.this,
                            SelectSerialDialogCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onSerialSelected(serial);
                    }
                    dismiss();
                }
            });

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Implements this interface if you are interested in receiving changes related to the choice
     * of the serial number.
     */
    public interface SelectSerialDialogCallbacks {
        /**
         * Called when the user has chosen a serial number.
         * 
         * @param serial The selected serial number
         */
        void onSerialSelected(String serial);
    }

    public static class TrainerPreviewDialogFragment extends DialogFragment {

        private static final String LOCAL_FORMAT = "assets://trainer_pics/%d.jpg";
        private static final String REMOTE_FORMAT = "https://trainer-assets.example/assets/trainers/%d.jpg";

        static final KeyCreator KEY_CREATOR = KeyCreator.forClass(TrainerPreviewDialogFragment.class);

        private static class Arguments {
            static final String TRAINER_ID = KEY_CREATOR.argument("TRAINER_ID");
            static final String TRAINER_NAME = KEY_CREATOR.argument("TRAINER_NAME");
            static final String TRAINER_CODE = KEY_CREATOR.argument("TRAINER_CODE");
        }

        static TrainerPreviewDialogFragment newInstance(long trainerId, String trainerName, int code) {
            final TrainerPreviewDialogFragment fragment = new TrainerPreviewDialogFragment();
            final Bundle args = new Bundle();
            args.putLong(Arguments.TRAINER_ID, trainerId);
            args.putString(Arguments.TRAINER_NAME, trainerName);
            args.putInt(Arguments.TRAINER_CODE, code);
            fragment.setArguments(args);
            return fragment;
        }

        @SuppressWarnings("deprecation")
        @Override
        public Dialog onCreateDialog(Bundle state) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = View.inflate(getActivity(), R.layout.fragment_trainer_preview_dialog, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.trainer_image);
            int code = getArguments().getInt(Arguments.TRAINER_CODE);
            final String imageUrl = WsUtils.getInstance().external(String.format(Locale.US, REMOTE_FORMAT, code));
            ImageLoader imageLoader = ImageLoader.getInstance();
            MemoryCacheUtils.removeFromCache(imageUrl, imageLoader.getMemoryCache());
            DiskCacheUtils.removeFromCache(imageUrl, imageLoader.getDiskCache());
            Logging.verbose("Mostro immagine: " + imageUrl);
            imageLoader.displayImage(imageUrl, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    imageView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
            builder.setView(view);
            builder.setNeutralButton(R.string.button_close, null);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    public static class FoundTrainerDialogFragment extends DialogFragment {

        static final KeyCreator KEY_CREATOR = KeyCreator.forClass(TrainerPreviewDialogFragment.class);

        private static class Arguments {
            static final String TRAINER_ID = KEY_CREATOR.argument("TRAINER_ID");
            static final String TRAINER_NAME = KEY_CREATOR.argument("TRAINER_NAME");
            static final String TRAINER_CODE = KEY_CREATOR.argument("TRAINER_CODE");
        }

        static FoundTrainerDialogFragment newInstance(long trainerId, String trainerName, int code) {
            final FoundTrainerDialogFragment fragment = new FoundTrainerDialogFragment();
            final Bundle args = new Bundle();
            args.putLong(Arguments.TRAINER_ID, trainerId);
            args.putString(Arguments.TRAINER_NAME, trainerName);
            args.putInt(Arguments.TRAINER_CODE, code);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle state) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = View.inflate(getActivity(), R.layout.v2_fragment_found_trainer_dialog, null);
            TextView textView = (TextView) view.findViewById(R.id.label_view);
            textView.setText(getArguments().getString(Arguments.TRAINER_NAME));
            builder.setView(view);

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FoundTrainerDialogCallbacks callbacks = getDialogCallbacks(FoundTrainerDialogFragment.this,
                            FoundTrainerDialogCallbacks.class);
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        // Read again
                        if (callbacks != null) {
                            callbacks.onQrCodeReadAgainSelected();
                        }
                    } else if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Confirmed
                        if (callbacks != null) {
                            long trainerId = getArguments().getLong(FoundTrainerDialogFragment.Arguments.TRAINER_ID);
                            callbacks.onQrCodeConfirmed(trainerId);
                        }
                    }
                }
            };
            builder.setNegativeButton(R.string.button_read_again, listener);
            builder.setPositiveButton(R.string.button_ok, listener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    /**
     * Implement this if you want to receive notifications about events concerning the
     * dialogs that appear right after a QR code has been read.
     */
    public interface FoundTrainerDialogCallbacks {

        /**
         * THe user wants to read the code again.
         */
        void onQrCodeReadAgainSelected();

        /**
         * The user has confirmed the identifier of the trainer read by the QR code.
         * 
         * @param id The identifier confirmed by the user
         */
        void onQrCodeConfirmed(long id);
    }

    /**
     * Callback interface.
     * Implement this interface if you want to be notified about the
     * selection / unselection of additional sensors.
     */
    public interface AdditionalSensorsDialogCallbacks {

        /**
         * The user has confirmed the selection of the additional sensors.
         *
         * @param requestedTypes
         *          A {@link List} whose elements identify the additional sensor types that the user
         *          has selected (2 for power, 4 for cadence).
         */
        void onAdditionalSensorsSelected(List<Integer> requestedTypes);
    }

    /**
     * A dialog that shows some languages from which the user can choose the one to set as application language.
     */
    public static class SelectLanguageDialogFragment extends DialogFragment {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectLanguageDialogFragment.class);

        private static final Locale[] LOCALES = new Locale[] { Locale.ENGLISH, Locale.ITALIAN, Locale.FRENCH,
                Locale.GERMAN, new Locale("es"), new Locale("nl"), new Locale("pl"), Locale.JAPANESE, Locale.CHINESE,
                Locale.KOREAN };

        private static class Arguments {
            public static final String LOCALE = KEY_CREATOR.key("LOCALE");
        }

        private static class Keys {
            static final String SELECTED_INDEX = KEY_CREATOR.key("SELECTED_INDEX");
        }

        static SelectLanguageDialogFragment newInstance(final Locale locale) {
            final SelectLanguageDialogFragment fragment = new SelectLanguageDialogFragment();
            final Bundle args = new Bundle();
            args.putSerializable(Arguments.LOCALE, locale);
            fragment.setArguments(args);
            return fragment;
        }

        private int selectedIndex;
        private final List<String> languageNames = new ArrayList<>();

        /**
         * Retrieve the locale that serves as the starting point.
         */
        private int getInitialLocaleIndex() {

            // Retrieve the locale that will serve as track term of comparison
            Locale compareLocale = (Locale) getArguments().getSerializable(Arguments.LOCALE);
            if (compareLocale == null) {
                // Use the default locale, if no other was passed
                compareLocale = Locale.getDefault();
            }

            // Now perform the comparison
            int ret = -1;
            for (int i = 0; i < LOCALES.length && ret == -1; i++) {
                if (LOCALES[i].getLanguage().equals(compareLocale.getLanguage())) {
                    ret = i;
                }
            }

            return ret > 0 ? ret : 0;
        }

        @Override
        public void onCreate(final Bundle state) {
            super.onCreate(state);
            final Resources res = getResources();
            languageNames.clear();

            // Prepare the languages
            for (Locale l : LOCALES) {
                if (l.equals(Locale.ENGLISH)) {
                    languageNames.add(res.getString(R.string.english));
                } else if (l.equals(Locale.ITALIAN)) {
                    languageNames.add(res.getString(R.string.italian));
                } else if (l.equals(Locale.GERMAN)) {
                    languageNames.add(res.getString(R.string.german));
                } else if (l.equals(Locale.FRENCH)) {
                    languageNames.add(res.getString(R.string.french));
                } else if (l.getLanguage().equalsIgnoreCase("nl")) {
                    languageNames.add(res.getString(R.string.dutch));
                } else if (l.getLanguage().equalsIgnoreCase("es")) {
                    languageNames.add(res.getString(R.string.spanish));
                } else if (l.equals(Locale.JAPANESE)) {
                    languageNames.add(res.getString(R.string.japanese));
                } else if (l.getLanguage().equalsIgnoreCase("pl")) {
                    languageNames.add(getString(R.string.polish));
                } else if (l.equals(Locale.CHINESE)) {
                    languageNames.add(getString(R.string.chinese));
                } else if (l.equals(Locale.KOREAN)) {
                    languageNames.add(getString(R.string.korean));
                }
            }

            // If this is the first time we are creating the dialog, set the selection
            if (state != null) {
                // Restore the state
                selectedIndex = state.getInt(Keys.SELECTED_INDEX);
            } else {
                // Select the locale that has been passed
                selectedIndex = getInitialLocaleIndex();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // See if we have a state
            final Bundle state = StateFragment.getState(SelectLanguageDialogFragment.this);
            if (state != null) {
                selectedIndex = state.getInt(Keys.SELECTED_INDEX);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setSingleChoiceItems(languageNames.toArray(new String[languageNames.size()]), selectedIndex,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedIndex = which;
                        }
                    });

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final SelectLanguageCallbacks callbacks = getDialogCallbacks(
                                SelectLanguageDialogFragment.this, SelectLanguageCallbacks.class);
                        if (callbacks != null && selectedIndex >= 0 && selectedIndex < LOCALES.length
                                && selectedIndex < languageNames.size()) {

                            callbacks.onLanguageSelected(LOCALES[selectedIndex], languageNames.get(selectedIndex));

                        }
                    }
                }
            };

            builder.setPositiveButton(R.string.button_ok, listener);
            builder.setNegativeButton(R.string.button_cancel, listener);

            return builder.create();
        }

        @Override
        public void onSaveInstanceState(final Bundle state) {

            super.onSaveInstanceState(state);

            final Bundle realState = new Bundle();
            realState.putInt(Keys.SELECTED_INDEX, selectedIndex);
            StateFragment.saveState(realState, this);
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    public interface SelectLanguageCallbacks {
        /**
         * Invoked when the application language has been changed.
         *
         * @param locale The selected language
         * @param name   the selected language name
         */
        void onLanguageSelected(Locale locale, String name);
    }

    public static class SelectMisuroWithTMDialogFragment extends DialogFragment {

        static SelectMisuroWithTMDialogFragment newInstance() {
            return new SelectMisuroWithTMDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.message_question_misuro_blue);

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean accepted = (which == DialogInterface.BUTTON_POSITIVE);
                    SelectGearCadenceDialogCallbacks callback = getDialogCallbacks(SelectMisuroWithTMDialogFragment.this,
                            SelectGearCadenceDialogCallbacks.class);
                    if (callback != null) {
                        callback.onMisuroWithTurboMuinSelected(accepted);
                    }
                }
            };

            builder.setPositiveButton(R.string.button_yes, listener);
            builder.setNegativeButton(R.string.button_no, listener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    /**
     * Implement this interface if you want to be notified about the user
     * responding to the question about using Misuro with the Turbo Muin.
     */
    public interface SelectGearCadenceDialogCallbacks {
        /**
         * @param selected true if the user has answered yes, false otherwise.
         */
        void onMisuroWithTurboMuinSelected(boolean selected);
    }

    /**
     * A dialog that asks the user which sensors to enable
     */
    public static class AdditionalSensorsDialogFragment extends DialogFragment {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(AdditionalSensorsDialogFragment.class);

        private static class Keys {
            static final String POWER_SELECTED = KEY_CREATOR.key("POWER_SELECTED");
            static final String CADENCE_SELECTED = KEY_CREATOR.key("CADENCE_SELECTED");
        }

        private Switch powerSwitch;
        private Switch cadenceSwitch;
        private boolean powerSelected;
        private boolean cadenceSelected;

        static AdditionalSensorsDialogFragment newInstance() {
            return new AdditionalSensorsDialogFragment();
        }

        @Override
        public void onSaveInstanceState(final Bundle state) {
            super.onSaveInstanceState(state);
            final Bundle realState = new Bundle();
            realState.putBoolean(Keys.CADENCE_SELECTED, cadenceSelected);
            realState.putBoolean(Keys.POWER_SELECTED, powerSelected);
            StateFragment.saveState(realState, this);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final Bundle state = StateFragment.getState(this);

            final FragmentActivity activity = getActivity();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final View view = View.inflate(activity, R.layout.v2_fragment_additional_sensors_dialog, null);
            powerSwitch = (Switch) view.findViewById(R.id.power_switch);
            cadenceSwitch = (Switch) view.findViewById(R.id.cadence_switch);

            if (state != null) {
                cadenceSelected = cadenceSwitch.isChecked();
                cadenceSelected = state.getBoolean(Keys.CADENCE_SELECTED);
                powerSelected = powerSwitch.isChecked();
                powerSelected = state.getBoolean(Keys.POWER_SELECTED);
            }

            if (powerSelected) {
                powerSwitch.setChecked(true);
            }

            if (cadenceSelected) {
                cadenceSwitch.setChecked(true);
            }

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    cadenceSelected = cadenceSwitch.isChecked();
                    powerSelected = powerSwitch.isChecked();

                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        powerSelected = false;
                        cadenceSelected = false;
                    }

                    // Sensor type identifiers: 2 for power, 4 for cadence
                    List<Integer> selectedSensors = new ArrayList<>();
                    if (powerSelected) {
                        selectedSensors.add(2);
                    }

                    if (cadenceSelected) {
                        selectedSensors.add(4);
                    }

                    final AdditionalSensorsDialogCallbacks listener = getDialogCallbacks(
                            AdditionalSensorsDialogFragment.this, AdditionalSensorsDialogCallbacks.class);
                    if (listener != null) {
                        listener.onAdditionalSensorsSelected(selectedSensors);
                    }
                }
            };

            builder.setView(view);
            builder.setPositiveButton(R.string.button_ok, listener);
            builder.setNegativeButton(R.string.button_cancel, listener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    /**
     * Dialog to show while calibrating misuro.
     */
    public static class AutoCalibrationDialogFragment extends DialogFragment {

        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(AutoCalibrationDialogFragment.class);

        public static class Arguments {
           static final String TRAINER_CODE = KEY_CREATOR.argument("TRAINER_CODE");

           private Arguments() {}
        }

        public static AutoCalibrationDialogFragment newInstance(final int trainerCode) {
            final AutoCalibrationDialogFragment fragment = new AutoCalibrationDialogFragment();
            final Bundle args = new Bundle();
            args.putInt(Arguments.TRAINER_CODE, trainerCode);
            fragment.setArguments(args);
            return fragment;
        }

        public void updateMessage(String message) {
            TextView textView = (TextView) getDialog().findViewById(android.R.id.message);
            textView.setText(message);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int trainerCode = 0;

            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            Bundle args = getArguments();

            if (args != null) {
                trainerCode = args.getInt(Arguments.TRAINER_CODE);
            }

            if (trainerCode == 0x62) { // 98
                builder.setMessage(R.string.message_calibration_starting);
            } else {
                builder.setMessage(R.string.message_start_pedaling);
            }

            builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AutoCalibrationDialogCallbacks callbacks =
                            getDialogCallbacks(AutoCalibrationDialogFragment.this,
                                    AutoCalibrationDialogCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onAutoCalibrationCancelled();
                    }
                }
            });

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getContext());
        }
    }

    /**
     * Callback for the misuro calibration procedure
     */
    public interface AutoCalibrationDialogCallbacks {
        void onAutoCalibrationCancelled();
    }


    /**
     * Confirmation dialog displayed when the user launches the Auto-calibration procedure
     */
    public static class AutoCalibrationWarmupDialogFragment extends DialogFragment {

        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(AutoCalibrationCompleteDialogFragment.class);

        static class Arguments {
            static final String TRAINER = KEY_CREATOR.argument("TRAINER");
        }

        public static AutoCalibrationWarmupDialogFragment newInstance(final Trainer trainer) {
            final AutoCalibrationWarmupDialogFragment fragment = new AutoCalibrationWarmupDialogFragment();
            final Bundle args = new Bundle();
            args.putParcelable(Arguments.TRAINER, trainer);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            String warmup = getString(R.string.message_calibration_warmup);

            Bundle args = getArguments();
            Trainer trainer = null;
            if (args != null) {
                trainer = args.getParcelable(Arguments.TRAINER);
            }

            if (trainer != null &&
                    (trainer.getCode() == 0x62 || trainer.getCode() == 0x5f)) {
                warmup = getString(R.string.message_calibration_no_warmup);
            }

            builder.setMessage(warmup);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AutoCalibrationWarmupDialogCallbacks callbacks =
                            getDialogCallbacks(AutoCalibrationWarmupDialogFragment.this,
                                    AutoCalibrationWarmupDialogCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onAutoCalibrationWarmup(true);
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AutoCalibrationWarmupDialogCallbacks callbacks =
                            getDialogCallbacks(AutoCalibrationWarmupDialogFragment.this,
                                    AutoCalibrationWarmupDialogCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onAutoCalibrationWarmup(false);
                    }
                }
            });
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getContext());
        }
    }

    /**
     * Warm-up dialog callback for the misuro calibration procedure
     */
    public interface AutoCalibrationWarmupDialogCallbacks {
        void onAutoCalibrationWarmup(boolean warmup);
    }

    /**
     * Complete dialog to show the calibration status
     */
    public static class AutoCalibrationCompleteDialogFragment extends DialogFragment {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(AutoCalibrationCompleteDialogFragment.class);

        private static class Arguments {
            public static String MESSAGE = KEY_CREATOR.argument("MESSAGE");
        }

        public static AutoCalibrationCompleteDialogFragment newInstance(
                final String message) {
            AutoCalibrationCompleteDialogFragment f =
                    new AutoCalibrationCompleteDialogFragment();
            final Bundle args = new Bundle();
            args.putString(Arguments.MESSAGE, message);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            Bundle args = getArguments();
            String message = args.getString(Arguments.MESSAGE);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, null);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getContext());
        }
    }

    /**
     * Dislays the warning message for misuro smoothing phase.
     */
    public static class SmoothingDoNotStopPedalingDialogFragment extends DialogFragment {

        public static SmoothingDoNotStopPedalingDialogFragment newInstance() {
            final SmoothingDoNotStopPedalingDialogFragment fragment = new SmoothingDoNotStopPedalingDialogFragment();
            final Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final Context context = getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.message_do_not_stop_pedaling);

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        SmoothingDialogCallbacks callback =
                                getDialogCallbacks(SmoothingDoNotStopPedalingDialogFragment.this,
                                        SmoothingDialogCallbacks.class);
                        if (callback != null) {
                            callback.onSmoothingConfirmed();
                        }
                    }
                }
            };

            builder.setPositiveButton(R.string.button_ok, listener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            Context context = getContext();
            customizeButtons((AlertDialog) getDialog(), context);
        }
    }

    /**
     * This callback interface can be implemented inside an Activity or Fragment that receives
     * changes related to the smoothing dialogs.
     *
     * For example callbacks will be triggered when the "do not stop pedaling" dialog is shown
     * or when the smoothing value has been selected.
     */
    public interface SmoothingDialogCallbacks {

        /**
         * The user has pressed the ok button to start the smoothing.
         */
        void onSmoothingConfirmed();

        /**
         * Called when the user has selected the value used to smooth misuro power curve.
         *
         * The value is between 0 (no smoothing) and 10 (maximum the smoothing that can be applied)
         *
         * @param smoothing The selected smoothing value
         */
        void onSmoothingSelected(int smoothing);
    }

    /**
     * Error dialog displayed when the scanned QR code cannot be used.
     */
    public static class QrCodeErrorDialogFragment extends DialogFragment {

        public static QrCodeErrorDialogFragment newInstance() {
            return new QrCodeErrorDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.message_warning);
            View view = View.inflate(getContext(), R.layout.v3_fragment_qr_code_error_dialog, null);
            builder.setView(view);

            builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FoundTrainerDialogCallbacks callback = getDialogCallbacks(
                            QrCodeErrorDialogFragment.this, FoundTrainerDialogCallbacks.class);
                    if (callback != null) {
                        callback.onQrCodeReadAgainSelected();
                    }
                }
            });
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getContext());
        }
    }

    public static class ConfirmRegeneratePowerZonesDialogFragment extends DialogFragment {

        public static ConfirmRegeneratePowerZonesDialogFragment newInstance() {
            return new ConfirmRegeneratePowerZonesDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.message_warning);
            builder.setMessage(R.string.message_confirm_power_zone_regeneration);

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final BasicSettingsDialogCallbacks callbacks = getDialogCallbacks(
                                ConfirmRegeneratePowerZonesDialogFragment.this,
                                BasicSettingsDialogCallbacks.class);
                        if (callbacks != null) {
                            callbacks.onPowerZoneRegenerationConfirmed(true);
                        }
                    }
                }
            };

            builder.setPositiveButton(R.string.button_ok, listener);
            builder.setNegativeButton(R.string.button_cancel, listener);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getContext());
        }
    }

    public static class PmlConfigureDialogFragment extends DialogFragment {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(PmlConfigureDialogFragment.class);

        private static class Arguments {
            public static final String PML_ENABLED = KEY_CREATOR.argument("PML_ENABLED");
            public static final String HALF_POWER_ENABLED = KEY_CREATOR.argument("HALF_POWER_ENABLED");
            public static final String ANT_ADDRESS = KEY_CREATOR.argument("ANT_ADDRESS");
            public static final String BLE_ADDRESS = KEY_CREATOR.argument("BLE_ADDRESS");
        }

        private Switch pmlButton, halfPowerButton;
        private EditText antAddressInput, bleAddressInput;

        public static PmlConfigureDialogFragment newInstance(boolean pmlEnabled, boolean halfEnabled, String antAddress, String bleAddress) {
            final Bundle args = new Bundle();
            args.putBoolean(Arguments.PML_ENABLED, pmlEnabled);
            args.putBoolean(Arguments.HALF_POWER_ENABLED, halfEnabled);
            args.putString(Arguments.ANT_ADDRESS, antAddress);
            args.putString(Arguments.BLE_ADDRESS, bleAddress);

            final PmlConfigureDialogFragment fragment = new PmlConfigureDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getContext();
            View view = View.inflate(context, R.layout.v3_fragment_pml_configure_dialog, null);
            pmlButton = (Switch) view.findViewById(R.id.pml_button);
            halfPowerButton = (Switch) view.findViewById(R.id.half_power_button);

            boolean pmlEnabled = false, halfEnabled = false;
            String antAddress = null, bleAddress = null;

            Bundle bundle = getArguments();
            if (bundle != null) {
                pmlEnabled = bundle.getBoolean(Arguments.PML_ENABLED);
                halfEnabled = bundle.getBoolean(Arguments.HALF_POWER_ENABLED);
                antAddress = bundle.getString(Arguments.ANT_ADDRESS);
                bleAddress = bundle.getString(Arguments.BLE_ADDRESS);
            }

            pmlButton.setChecked(pmlEnabled);
            halfPowerButton.setChecked(halfEnabled);

            pmlButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        halfPowerButton.setChecked(false);
                        halfPowerButton.setEnabled(false);
                    }else {
                        halfPowerButton.setEnabled(true);
                    }
                }
            });

            view.findViewById(R.id.unassign_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PmlConfigureDialogCallbacks callbacks =
                            getDialogCallbacks(PmlConfigureDialogFragment.this, PmlConfigureDialogCallbacks.class);
                    if (callbacks != null) {
                        callbacks.onAddressResetRequired();
                    }
                }
            });

            View changeAntButton = view.findViewById(R.id.button_change_address_ant);
            antAddressInput = (EditText) view.findViewById(R.id.ant_address);
            antAddressInput.setText(antAddress);
            changeAntButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String input = antAddressInput.getText().toString();
                    int address;
                    try {
                        address = Integer.parseInt(input);
                    }catch (Exception exc) {
                        address = -1;
                    }
                    if (address >= 0 && address <= 65535) {
                        PmlConfigureDialogCallbacks callbacks =
                                getDialogCallbacks(PmlConfigureDialogFragment.this, PmlConfigureDialogCallbacks.class);
                        if (callbacks != null) {
                            callbacks.onAddressWriteRequired(address);
                        }
                    }else {
                        try {
                            Toast.makeText(getContext(), R.string.message_incoherent_values, Toast.LENGTH_LONG).show();
                        } catch (Resources.NotFoundException exc) {
                            exc.printStackTrace();
                        }
                    }
                }
            });

            bleAddressInput = (EditText) view.findViewById(R.id.ble_address);
            bleAddressInput.setText(bleAddress);

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(view);

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        boolean pmlButtonState = pmlButton.isChecked();
                        boolean halfPowerButtonState = halfPowerButton.isChecked();
                        PmlConfigureDialogCallbacks callback = getDialogCallbacks(PmlConfigureDialogFragment.this,
                                PmlConfigureDialogCallbacks.class);
                        if (callback != null) {
                            callback.onPmlConfigured(pmlButtonState, halfPowerButtonState);
                        }
                    }
                }
            };

            builder.setPositiveButton(R.string.button_ok, listener);
            builder.setNegativeButton(R.string.button_cancel, listener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getContext());
        }

        public void resetAddresses() {
            antAddressInput.setText("0");
            bleAddressInput.setText(String.format(Locale.US, "00:00:00:00:00:00"));
        }
    }

    public interface PmlConfigureDialogCallbacks {
        void onPmlConfigured(boolean enabled, boolean halfEnabled);
        void onAddressResetRequired();
        void onAddressWriteRequired(int antAddress);
    }

    /**
     * This class is responsible for showing a dialog used to select the ftp.
     */
    public static class FtpDialogFragment extends DialogFragment {
        private static KeyCreator creator = KeyCreator.forClass(FtpDialogFragment.class);
        private EditText numberInput;

        private static class Arguments {
            static final String SELECTED_VALUE = creator.argument("SELECTED_VALUE");
        }

        static FtpDialogFragment newInstance(int selectedValue) {
            final FtpDialogFragment fragment = new FtpDialogFragment();
            final Bundle args = new Bundle();
            args.putInt(Arguments.SELECTED_VALUE, selectedValue);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle state) {
            View view = View.inflate(getActivity(), R.layout.fragment_select_number_dialog, null);
            numberInput = (EditText) view.findViewById(R.id.number_input);
            final int selectedValue = getArguments().getInt(Arguments.SELECTED_VALUE);
            if (selectedValue >= 0) {
                numberInput.setText(Integer.toString(selectedValue));
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ftp);
            builder.setView(view);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, null);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            final AlertDialog dialog = (AlertDialog) getDialog();
            customizeButtons(dialog, getActivity());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final BasicSettingsDialogCallbacks callbacks = getDialogCallbacks(
                            FtpDialogFragment.this, BasicSettingsDialogCallbacks.class);
                    if (callbacks == null) {
                        return;
                    }

                    // Retrieve the input
                    String numberStr = numberInput.getText().toString();
                    if (TextUtils.isEmpty(numberStr)) {
                        Toast.makeText(getActivity(), R.string.message_missing_fields, Toast.LENGTH_LONG).show();
                        return;
                    }
                    int number = -1;
                    try {
                        number = Integer.parseInt(numberStr);
                    } catch (NumberFormatException exc) {
                        Toast.makeText(getActivity(), R.string.message_incoherent_values, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check
                    if (number < 0) {
                        number = 0;
                    }
                    if (number > 1000){
                        try {
                            String errorMsg = getString(R.string.message_incoherent_values);
                            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                        } catch (Exception exc) {
                        }
                        return;
                    }

                    callbacks.onFtpSelected(number);
                    dismiss();
                }
            });

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * This class implements a dialog used to select the user gender.
     */
    public static class SelectGenderDialogFragment extends DialogFragment {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectGenderDialogFragment.class);

        private static class Arguments {
            static final String INITIAL_VALUE = KEY_CREATOR.argument("INITIAL_VALUE");
        }

        public static SelectGenderDialogFragment newInstance(String initialValue) {
            final SelectGenderDialogFragment fragment = new SelectGenderDialogFragment();
            final Bundle args = new Bundle();
            args.putString(Arguments.INITIAL_VALUE, initialValue);
            fragment.setArguments(args);
            return fragment;
        }

        private String selectedValue;

        @Override
        public Dialog onCreateDialog(Bundle state) {
            if (getArguments() != null) {
                selectedValue = getArguments().getString(Arguments.INITIAL_VALUE);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(R.string.profile_gender);
            final NumberPicker picker = new NumberPicker(getContext());

            final String[] genders = new String[]{
                    getString(R.string.profile_gendermale),
                    getString(R.string.profile_genderfemale),
                    getString(R.string.profile_genderother)};

            picker.setMinValue(0);
            picker.setMaxValue(2);
            picker.setDisplayedValues(genders);

            if ("M".equals(selectedValue)) {
                picker.setValue(0);
            } else if ("F".equals(selectedValue)) {
                picker.setValue(1);
            } else if ("N".equals(selectedValue)) {
                picker.setValue(2);
            } else {
                selectedValue = "M";
            }

            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (newVal == 0) {
                        selectedValue = "M";
                    } else if (newVal == 1) {
                        selectedValue = "F";
                    } else {
                        selectedValue = "N";
                    }
                }
            });

            builder.setView(picker);

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        OnGenderSelectedCallbacks callback = getDialogCallbacks(
                                SelectGenderDialogFragment.this, OnGenderSelectedCallbacks.class);
                        if (callback != null) {
                            callback.onGenderSelected(selectedValue);
                        }
                    }
                }

            };

            builder.setPositiveButton(R.string.button_ok, listener);
            builder.setNegativeButton(R.string.button_cancel, listener);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getContext());
        }
    }

    /**
     * A callback for the user to know when they selected a gender.
     */
    public interface OnGenderSelectedCallbacks {
        void onGenderSelected(String gender);
    }
    
    /**
     * A generic simple "YES/NO" confirmation dialog fragment, thus not requiring to create a new class every time 
     * we need a new confirmation dialog. You can create a new instance of this object by using 
     * {@link SettingsDialogFactory#newConfirmDialogFragment(String, String, String, Bundle)}, by passing a unique
     * tag so that you can discern who called this dialog in the callback, a Bundle that can be filled with data
     * to get back in the callback, and any message you find necessary.
     * 
     * You can implement the callback {@link ConfirmDialogCallbacks} to know when the user selects YES (positive) or NO 
     * (negative).
     */
    public static class ConfirmDialogFragment extends DialogFragment {
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(ConfirmDialogFragment.class);

        private static class Arguments {
            static final String TITLE = KEY_CREATOR.argument("TITLE");
            static final String MESSAGE = KEY_CREATOR.argument("MESSAGE");
            static final String TAG = KEY_CREATOR.argument("TAG");
            static final String DATA = KEY_CREATOR.argument("DATA");
            static final String CONFIRM_BUTTON_TEXT = KEY_CREATOR.argument("CONFIRM_BUTTON_TEXT");
            static final String CANCEL_BUTTON_TEXT = KEY_CREATOR.argument("CANCEL_BUTTON_TEXT");
        }

        /**
         * See {@link SettingsDialogFactory#newConfirmDialogFragment(String, String, String, Bundle)}.
         */
        static ConfirmDialogFragment newInstance(final String title, final String message, final String tag,
                                                 Bundle data, String confirmButtonText, String cancelButtonText) {
            final ConfirmDialogFragment fragment = new ConfirmDialogFragment();
            final Bundle args = new Bundle();
            args.putString(Arguments.TITLE, title);
            args.putString(Arguments.MESSAGE, message);
            args.putString(Arguments.TAG, tag);
            args.putParcelable(Arguments.DATA, data);
            args.putString(Arguments.CONFIRM_BUTTON_TEXT, confirmButtonText);
            args.putString(Arguments.CANCEL_BUTTON_TEXT, cancelButtonText);
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public Dialog onCreateDialog(Bundle state) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final Bundle args = getArguments();
            String title = args.getString(Arguments.TITLE);
            String message = args.getString(Arguments.MESSAGE);
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            builder.setMessage(message);

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final ConfirmDialogCallbacks callback = getDialogCallbacks(
                            ConfirmDialogFragment.this, ConfirmDialogCallbacks.class);
                    String tag = "";
                    Bundle data = null;

                    final Bundle args = getArguments();
                    if (args != null) {
                        data = args.getParcelable(Arguments.DATA);
                        tag = args.getString(Arguments.TAG);
                    }

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (callback != null) {
                            callback.onConfirmDialogClosed(true, tag, data);
                        }
                    } else {
                        if (callback != null) {
                            callback.onConfirmDialogClosed(false, tag, data);
                        }
                    }
                }
            };

            String confirmButtonText = args.getString(Arguments.CONFIRM_BUTTON_TEXT);
            if (!TextUtils.isEmpty(confirmButtonText)) {
                builder.setPositiveButton(confirmButtonText, listener);
            } else {
                builder.setPositiveButton(R.string.button_ok, listener);
            }

            String cancelButtonText = args.getString(Arguments.CANCEL_BUTTON_TEXT);
            if (!TextUtils.isEmpty(cancelButtonText)) {
                builder.setNegativeButton(cancelButtonText, listener);
            } else {
                builder.setNegativeButton(R.string.button_cancel, listener);
            }

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    public interface ConfirmDialogCallbacks {
        /**
         * As this callback can be implemented by every caller of the interface dialog (that is never shown at the same time than the other), you can use the tag to discern who called it.
         *
         * @param confirmed is true if the user selected YES, false otherwise
         * @param tag the unique tag that you sent in the {@link ConfirmDialogFragment} - if you did not place one, it is ""
         * @param data the data that you saved in a Bundle during the construction of the object inside the {@link ConfirmDialogFragment}
         */
        void onConfirmDialogClosed(boolean confirmed, String tag, Bundle data);
    }

    /**
     * A confirmation dialog warning the user THE APPLICATION has been updated.
     */
    public static class AppUpdatedDialogFragment extends DialogFragment {

        static AppUpdatedDialogFragment newInstance() {
            final AppUpdatedDialogFragment fragment = new AppUpdatedDialogFragment();
            final Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle state) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.message_app_updated));

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AppUpdateDialogCallbacks callbacks = getDialogCallbacks(
                                AppUpdatedDialogFragment.this, AppUpdateDialogCallbacks.class);
                        if (callbacks != null) {
                            callbacks.onViewJsonSelected();
                        }
                    }
                }
            };

            builder.setNegativeButton(R.string.button_cancel, listener);
            builder.setPositiveButton(R.string.button_view_changelog, listener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            customizeButtons((AlertDialog) getDialog(), getActivity());
        }
    }

    /**
     * A callback that allows to know when the user selects to view the changelog when updating the app.
     */
    public interface AppUpdateDialogCallbacks {

        /**
         * Called when the user wants to know more about the app update.
         */
        void onViewJsonSelected();
    }

    /**
     * A dialog to change your password.
     */
    public static class ChangePasswordDialogFragment extends DialogFragment {
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(ChangePasswordDialogFragment.class);

        private static class Arguments {
            static final String USER = KEY_CREATOR.argument("USER");
        }

        public static ChangePasswordDialogFragment newInstance(User user) {
            Bundle args = new Bundle();
            args.putParcelable(Arguments.USER, user);

            ChangePasswordDialogFragment fragment = new ChangePasswordDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        private EditText oldPasswordField, newPasswordField, confirmNewPasswordField;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getContext();

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.password_change_title);

            final View view = LayoutInflater.from(context).inflate(
                    R.layout.v3_fragment_change_password_dialog, null, false);
            oldPasswordField = (EditText) view.findViewById(R.id.old_password_field);
            newPasswordField = (EditText) view.findViewById(R.id.new_password_field);
            confirmNewPasswordField = (EditText) view.findViewById(R.id.confirm_password_field);
            builder.setView(view);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, null);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            Dialog dialog = getDialog();
            if (dialog instanceof AlertDialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                customizeButtons(alertDialog, getContext());

                // Override the positive button listener AFTER the dialog has been shown so that we can cancel
                // the closing behavior of the dialog as soon as we see that some fields are either missing
                // or incorrect
                Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Context context = getContext();
                            if (context == null) {
                                return;
                            }

                            // Before accepting the changes, make sure that the user is familiar with the current password
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            long userId = prefs.getLong(Constants.SharedPreferences.USER_ID, 0);
                            UserHelper userHelper = UserHelper.getInstance(context);
                            User existingUser = userHelper.getUser(userId);
                            String existingPassword = existingUser != null ? existingUser.getPassword() : "";

                            String oldPassword = oldPasswordField.getText().toString();
                            if (!existingPassword.equals(oldPassword)) {
                                try {
                                    String message = getString(R.string.message_invalid_field,
                                            getString(R.string.password));
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT)
                                            .show();
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                                return;
                            }

                            // Then check if the new password has been typed two times
                            String newPassword = newPasswordField.getText().toString();
                            if (!newPassword.equals(confirmNewPasswordField.getText().toString())) {
                                try {
                                    Toast.makeText(context,
                                            R.string.message_passwords_not_equal, Toast.LENGTH_LONG)
                                            .show();
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                                return;
                            }

                            Bundle bundle = getArguments();

                            User user = null;
                            if (bundle != null) {
                                user = bundle.getParcelable(Arguments.USER);
                            }

                            // Everything is OK, so let the activity know it
                            if (user != null) {
                                user.setPassword(newPassword);
                            }
                            ChangePasswordDialogCallbacks callbacks = getDialogCallbacks(
                                    ChangePasswordDialogFragment.this, ChangePasswordDialogCallbacks.class);
                            if (callbacks != null) {
                                callbacks.onPasswordChangeConfirmed(user, oldPassword);
                                dismiss();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * A callback that can be implemented so as to know when the user
     * changes their password.
     */
    public interface ChangePasswordDialogCallbacks {
        void onPasswordChangeConfirmed(User user, String oldPassword);
    }
}
