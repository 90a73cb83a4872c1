/*
 * Shows a trainer's settings as one scrolling list and turns taps and swipes on its rows into
 * events for the hosting activity. The hosting activity is used only when it implements
 * SettingsController, which supplies the Parameters and Trainer that Adapter.refresh reads to
 * decide which rows and sections exist. onBindViewHolder fills each row through getValue and sends
 * clicks to onItemSelected. onItemSelected either sends an event Bundle to the controller straight
 * away or first opens a dialog whose callback sends it. Swiping a sensor or power-offset row
 * switches it to a delete layout, whose buttons send a reset event or restore the row. The
 * controller is only attached in onActivityCreated, so until then every value reads as no-value
 * and events are dropped.
 */
package com.torritix.myetraining.v3.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.settings.SettingsController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The two interfaces let the confirm dialog and the power-offset dialog report their results here;
 * both handlers pass the outcome on to the controller as an event Bundle.
 */
public class UnifiedSettingsTrainerFragment extends Fragment implements SettingsDialogFactory.ConfirmDialogCallbacks,
        TrainingDialogFactory.SelectPowerCTFOffsetCallbacks {

    /**
     * Fragment tags for the dialogs shown in the child fragment manager. The nested class is
     * initialised on first use of a tag, by which time the outer class and its KEY_CREATOR are
     * already set up, so declaring KEY_CREATOR below it does no harm.
     */
    private static class Tags {
        final static String SELECT_CIRCUMFERENCE_DIALOG = KEY_CREATOR.tag("SELECT_CIRCUMFERENCE_DIALOG");
        final static String SELECT_POWER_CTF_OFFSET_DIALOG = KEY_CREATOR.tag("SELECT_POWER_CTF_OFFSET_DIALOG");
        final static String INFO_DIALOG = KEY_CREATOR.tag("INFO_DIALOG");
        final static String CONFIRM_DIALOG = KEY_CREATOR.tag("CONFIRM_DIALOG");
    }

    /**
     * Builds the strings in Tags; it is keyed on UnifiedSettingsGeneralFragment.class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(UnifiedSettingsGeneralFragment.class);

    /**
     * Set in onCreateView and only used there to attach the layout manager, adapter and touch
     * helper.
     */
    private RecyclerView recycler;
    /**
     * Created in onCreateView, so refresh must not be called before the view exists or it throws
     * on a null adapter.
     */
    private Adapter adapter;
    /**
     * Stays null when the activity does not implement SettingsController; every use checks for
     * null, so the list still shows but taps send nothing.
     */
    private SettingsController controller;


    /**
     * The arguments Bundle is empty; the fragment reads all its data from the controller instead.
     */
    public static UnifiedSettingsTrainerFragment newInstance() {
        Bundle arguments = new Bundle();
        UnifiedSettingsTrainerFragment fragment = new UnifiedSettingsTrainerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }


    /**
     * Rebuilds every row from the controller's current Parameters and Trainer, so callers use it
     * after a setting changes. Any row left in its delete state goes back to normal, because
     * refresh creates new row objects.
     */
    public void refresh() {
        adapter.refresh();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the general settings layout, which only needs to hold a view with id recycler. It
        // is inflated without attaching, since the fragment manager adds the returned view itself.
        View result = inflater.inflate(R.layout.v3_fragment_unified_settings_general, container, false);

        recycler = (RecyclerView) result.findViewById(R.id.recycler);

        // A plain vertical list, not reversed, so rows appear in the order refresh adds them.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recycler.setLayoutManager(layoutManager);

        // The adapter starts empty; it is first filled in onActivityCreated, once the controller
        // is known.
        adapter = new Adapter();
        recycler.setAdapter(adapter);

        // Adds swipe-to-delete only; itemTouchCallbacks is a field initialised with the instance,
        // so it already exists when the view is built.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallbacks);
        itemTouchHelper.attachToRecyclerView(recycler);

        return result;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so the adapter exists here and refresh can
        // read the controller it needs.
        FragmentActivity activity = getActivity();
        if (activity instanceof SettingsController) {
            this.controller = (SettingsController) activity;
        }

        adapter.refresh();
    }

    @Override
    public void onConfirmDialogClosed(boolean ok, String tag, Bundle data) {
        // Only the tag "confirm_eeprom_read" given when onItemSelected opens the EEPROM dialog is
        // handled, so the two strings must stay the same. Pressing abort (ok false) does nothing.
        if ("confirm_eeprom_read".equals(tag)) {
            if (ok) {
                if (this.controller != null) {
                    Bundle evtBundle = SettingsController.Events.make(SettingsController.Events.EEPROM_READ_REQUESTED);
                    controller.handleEvent(evtBundle);
                }
            }
        }
    }

    @Override
    public void onPowerOffsetSelected(int powerOffset) {
        if (this.controller != null) {
            Bundle evtBundle = SettingsController.Events.make(SettingsController.Events.UPDATE_POWER_CTF_OFFSET);
            evtBundle.putInt(SettingsController.Keys.VALUE, powerOffset);
            controller.handleEvent(evtBundle);
        }
    }

    /**
     * Cancelling the offset dialog keeps the current offset, so there is nothing to send.
     */
    @Override
    public void onPowerOffsetRejected() {
    }

    /**
     * Null when there is no controller; getValue and refresh treat that as no data.
     */
    private Parameters getParameters() {
        return this.controller != null ? this.controller.getParameters() : null;
    }

    /**
     * Null both when there is no controller and when the controller has no trainer; the
     * calibration rows use this to show a toast instead of sending an event.
     */
    private Trainer getTrainer() {
        return this.controller != null ? this.controller.getTrainer() : null;
    }

    /**
     * Returns the text shown in a row's value field. It starts from the no_value string and
     * replaces it only for the address, circumference and power offset items, and only when
     * Parameters exist. Any other item, headers included, gets no_value.
     */
    private String getValue(int item) {
        Parameters parameters = getParameters();
        Trainer trainer = getTrainer();

        String result = getString(R.string.no_value);

        if (parameters != null) {
            switch (item) {
                case UnifiedSettings.ITEM_CSC_DEVICE_ADDRESS:
                    // An empty or null address keeps no_value, so an unpaired sensor never shows
                    // as a blank field.
                    if (!TextUtils.isEmpty(parameters.getTrainerAddress()))
                        result = parameters.getTrainerAddress();
                    break;
                case UnifiedSettings.ITEM_HR_DEVICE_ADDRESS:
                    if (!TextUtils.isEmpty(parameters.getBeltAddress()))
                        result = parameters.getBeltAddress();
                    break;
                case UnifiedSettings.ITEM_POWER_DEVICE_ADDRESS:
                    if (!TextUtils.isEmpty(parameters.getPowerAddress()))
                        result = parameters.getPowerAddress();
                    break;
                case UnifiedSettings.ITEM_CADENCE_DEVICE_ADDRESS:
                    if (!TextUtils.isEmpty(parameters.getCadenceAddress()))
                        result = parameters.getCadenceAddress();
                    break;
                case UnifiedSettings.ITEM_CIRCUMFERENCE:
                    // Without a trainer the stored circumference is shown as it is; with a trainer
                    // it is replaced by the raw value Utils works out from trainer and parameters.
                    result = parameters.getCircumference() + "";
                    if (trainer != null) {
                        double rawCircumference = Utils.getInstance(getActivity()).getRawCircumference(trainer, parameters);
                        // Rounded to a whole number in the default locale, so a raw value of
                        // 2105.6 is shown as "2106" and 2105.4 as "2105".
                        result = String.format(Locale.getDefault(), "%d", (int) Math.round(rawCircumference));
                    }
                    break;
                case UnifiedSettings.ITEM_POWER_OFFSET:
                    // Shown as the string form of the stored offset, with no unit and no rounding.
                    result = parameters.getPowerOffset() + "";
                    break;
            }
        }

        return result;
    }

    /**
     * Decides whether tapping the circumference row opens its dialog, using the same Utils check
     * that decides in refresh whether the row is added. Having no controller, or any exception
     * from the check, gives false, so the tap does nothing rather than crash.
     */
    private boolean mustRequestCircumference() {
        try {
            boolean ok = false;
            if (this.controller != null) {
                Trainer trainer = this.controller.getTrainer();
                Parameters parameters = this.controller.getParameters();
                ok = Utils.getInstance(getActivity()).mustShowCircumference(trainer, parameters);
            }
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends each tappable item to its action. Most items map to exactly one controller event;
     * circumference, power offset and EEPROM read open a dialog first, and the two map items need
     * a selected trainer. Unknown items fall through to default and do nothing.
     */
    private void onItemSelected(int item) {
        Parameters parameters = getParameters();
        Trainer trainer = getTrainer();

        Bundle evtBundle;

        switch (item) {
            case UnifiedSettings.ITEM_UPGRADO:
                if (controller != null) {
                    evtBundle = SettingsController.Events.make(SettingsController.Events.UPGRADO_SELECTED);
                    controller.handleEvent(evtBundle);
                }
                break;
            case UnifiedSettings.ITEM_CSC_DEVICE_ADDRESS:
                if (controller != null) {
                    evtBundle = SettingsController.Events.make(SettingsController.Events.TRAINER_ADVANCED_PAIRING);
                    controller.handleEvent(evtBundle);
                }
                break;
            case UnifiedSettings.ITEM_HR_DEVICE_ADDRESS:
                if (controller != null) {
                    evtBundle = SettingsController.Events.make(SettingsController.Events.HR_ADVANCED_PAIRING);
                    controller.handleEvent(evtBundle);
                }
                break;
            case UnifiedSettings.ITEM_POWER_DEVICE_ADDRESS:
                if (controller != null) {
                    evtBundle = SettingsController.Events.make(SettingsController.Events.POWER_ADVANCED_PAIRING);
                    controller.handleEvent(evtBundle);
                }
                break;
            case UnifiedSettings.ITEM_CADENCE_DEVICE_ADDRESS:
                if (controller != null) {
                    evtBundle = SettingsController.Events.make(SettingsController.Events.CADENCE_ADVANCED_PAIRING);
                    controller.handleEvent(evtBundle);
                }
                break;
            case UnifiedSettings.ITEM_SMOOTHING:
                if (controller != null) {
                    evtBundle = SettingsController.Events.make(SettingsController.Events.SMOOTHING);
                    controller.handleEvent(evtBundle);
                }
                break;
            case UnifiedSettings.ITEM_CIRCUMFERENCE:
                if (mustRequestCircumference()) {
                    // The dialog starts from the stored circumference. mustRequestCircumference
                    // returning true implies a controller exists, and its check was made with the
                    // same parameters.
                    SettingsDialogFactory.getInstance().newSelectCircumferenceDialog(parameters.getCircumference())
                            .show(getChildFragmentManager(), Tags.SELECT_CIRCUMFERENCE_DIALOG);
                }
                break;
            case UnifiedSettings.ITEM_POWER_OFFSET:
                // The offset dialog starts from the current offset, and the value picked is
                // handled by onPowerOffsetSelected. Unlike the other cases this one does not check
                // the controller first.
                TrainingDialogFactory.getInstance().newSelectPowerCTFOffsetDialogFragment(parameters.getPowerOffset()).
                        show(getChildFragmentManager(), Tags.SELECT_POWER_CTF_OFFSET_DIALOG);
                break;
            case UnifiedSettings.ITEM_REAL_CALIBRATION:
                // Without a trainer the user gets a toast instead of an event. The show call is
                // wrapped so that a missing context only logs a stack trace.
                if (trainer == null) {
                    try {
                        Toast.makeText(getContext(), R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    if (controller != null) {
                        evtBundle = SettingsController.Events.make(SettingsController.Events.REAL_MAP_CALIBRATION_REQUESTED);
                        controller.handleEvent(evtBundle);
                    }
                }
                break;
            case UnifiedSettings.ITEM_REAL_MAP_READ:
                // Same rule as the calibration wizard: a toast if no trainer is set, otherwise
                // REAL_MAP_READ_REQUESTED.
                if (trainer == null) {
                    try {
                        Toast.makeText(getContext(), R.string.message_trainer_not_selected, Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    if (controller != null) {
                        evtBundle = SettingsController.Events.make(SettingsController.Events.REAL_MAP_READ_REQUESTED);
                        controller.handleEvent(evtBundle);
                    }
                }
                break;
            // Both parameter rows (the P1 P2 P3 form and the PA PB form chosen in refresh) send
            // the same event; the controller tells them apart.
            case UnifiedSettings.ITEM_REAL_PARAMETERS_1:
            case UnifiedSettings.ITEM_REAL_PARAMETERS_2:
                if (controller != null) {
                    evtBundle = SettingsController.Events.make(SettingsController.Events.UPDATE_ALL_REAL_PARAMETERS);
                    controller.handleEvent(evtBundle);
                }
                break;

            // Reading the EEPROM always asks for confirmation first. The event is only sent from
            // onConfirmDialogClosed when the user accepts, and only if the tag it gets back is
            // "confirm_eeprom_read".
            case UnifiedSettings.ITEM_EEPROM_READ:
                SettingsDialogFactory.getInstance()
                        .newConfirmDialogFragment(
                                getString(R.string.warning),
                                getString(R.string.message_eeprom_read_confirm),
                                "confirm_eeprom_read",
                                null,
                                getString(R.string.button_start_procedure),
                                getString(R.string.button_abort)
                        )
                        .show(getChildFragmentManager(), Tags.CONFIRM_DIALOG);
                break;
            case UnifiedSettings.ITEM_PML:
                if (controller != null) {
                    evtBundle = SettingsController.Events.make(SettingsController.Events.PML_SELECTED);
                    controller.handleEvent(evtBundle);
                }
                break;
            // The braces only scope the block; the break after them still ends this case.
            case UnifiedSettings.ITEM_TRAINER_CALIBRATION: {
                if (controller != null) {
                    evtBundle = SettingsController.Events.make(SettingsController.Events.CALIBRATION_REQUESTED);
                    controller.handleEvent(evtBundle);
                }
            }
            break;
            default:
                break;

        }
    }


    /**
     * Holds the flat row list built by refresh. Rows that only set a title act as section headers,
     * and a row's type picks its holder layout. Swipes change that type in place, which is why the
     * same row object can be drawn with different holders.
     */
    private class Adapter extends RecyclerView.Adapter<UnifiedSettingsHolder> {
        /**
         * Replaced in content, never as an object, so getItem and the swipe callback always see
         * the current rows.
         */
        private List<UnifiedSettings> items = new ArrayList<>();

        /**
         * Bounds-checked because the swipe callback passes getAdapterPosition, which can be -1
         * (NO_POSITION) while a change is pending; out-of-range positions give null.
         */
        UnifiedSettings getItem(int position) {
            if (position < 0 || position >= items.size()) return null;
            return items.get(position);
        }

        /**
         * Builds the rows in a fixed order: the trainer card, the sensors header with its sensor
         * rows, then configuration, calibration and firmware sections. The last three appear only
         * when they have at least one row, and notifyDataSetChanged redraws the whole list at the
         * end.
         */
        void refresh() {
            items.clear();
            Parameters parameters = getParameters();
            Trainer trainer = getTrainer();

            UnifiedSettings trainerTop = new UnifiedSettings();
            trainerTop.item = UnifiedSettings.ITEM_TRAINER;
            trainerTop.type = UnifiedSettingsHolder.TYPE_TRAINER;
            items.add(trainerTop);

            UnifiedSettings sensors = new UnifiedSettings();
            // The header holds two lines: the upper-cased title and a subtitle below it, joined by
            // a newline.
            sensors.title = getString(R.string.sensors).toUpperCase();
            sensors.title += "\n" + getString(R.string.settings_sensors_subtitle);
            items.add(sensors);

            UnifiedSettings sensorTrainer = new UnifiedSettings();
            sensorTrainer.item = UnifiedSettings.ITEM_CSC_DEVICE_ADDRESS;
            // With no trainer, or a trainer whose getType() is 1, this row uses the csc_serial
            // title; any other type uses the trainer title. The item, and so the pairing event, is
            // the same in both cases.
            if (trainer == null || trainer.getType() == 1) {
                sensorTrainer.title = getString(R.string.csc_serial);
            } else {
                sensorTrainer.title = getString(R.string.trainer);
            }
            sensorTrainer.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
            items.add(sensorTrainer);

            UnifiedSettings sensorHr = new UnifiedSettings();
            sensorHr.item = UnifiedSettings.ITEM_HR_DEVICE_ADDRESS;
            sensorHr.title = getString(R.string.hr_sensor_serial);
            sensorHr.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
            items.add(sensorHr);

            UnifiedSettings sensorPower = new UnifiedSettings();
            sensorPower.item = UnifiedSettings.ITEM_POWER_DEVICE_ADDRESS;
            sensorPower.title = getString(R.string.power_serial);
            sensorPower.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
            items.add(sensorPower);

            // The power offset row appears only for CTF power and always sits right after the
            // power sensor row. It is the only sensor-section row drawn as editable.
            if (parameters != null && parameters.isPowerCTF()) {
                UnifiedSettings offset = new UnifiedSettings();
                offset.item = UnifiedSettings.ITEM_POWER_OFFSET;
                offset.title = getString(R.string.power_offset);
                offset.type = UnifiedSettingsHolder.TYPE_EDITABLE;
                items.add(offset);
            }

            UnifiedSettings sensorCadence = new UnifiedSettings();
            sensorCadence.item = UnifiedSettings.ITEM_CADENCE_DEVICE_ADDRESS;
            sensorCadence.title = getString(R.string.cadence_serial);
            sensorCadence.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
            items.add(sensorCadence);

            // Configuration rows are gathered first so that the header is added only if at least
            // one row qualifies.
            List<UnifiedSettings> configuration = new ArrayList<>();

            // Same Utils check as mustRequestCircumference, so the row is present exactly when
            // tapping it can open the dialog, unless that check throws.
            if (Utils.getInstance(getContext()).mustShowCircumference(trainer, parameters)) {
                UnifiedSettings remoteCircumferenceCorrection = new UnifiedSettings();
                remoteCircumferenceCorrection.title = getString(R.string.circumference);
                remoteCircumferenceCorrection.item = UnifiedSettings.ITEM_CIRCUMFERENCE;
                remoteCircumferenceCorrection.type = UnifiedSettingsHolder.TYPE_EDITABLE;
                configuration.add(remoteCircumferenceCorrection);
            }

            // The codes listed below get the smoothing row; a trainer code not listed gets none,
            // and with no trainer there are none at all.
            if (trainer != null) {
                // trainers offering power smoothing
                switch (trainer.getCode()) {
                    case 72:
                    case 73:
                    case 86:
                    case 94:
                    case 98:
                    case 99:
                    case 102:
                    case 104: {
                        UnifiedSettings remoteSmoothing = new UnifiedSettings();
                        remoteSmoothing.item = UnifiedSettings.ITEM_SMOOTHING;
                        remoteSmoothing.title = getString(R.string.trainer_smoothing);
                        remoteSmoothing.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
                        configuration.add(remoteSmoothing);
                        break;
                    }
                    default:
                        break;
                }
            }
            if (!configuration.isEmpty()) {
                UnifiedSettings confHeader = new UnifiedSettings();
                confHeader.title = getString(R.string.configuration).toUpperCase();
                items.add(confHeader);
                items.addAll(configuration);
            }

            // Calibration rows are gathered the same way as configuration rows, so the header only
            // appears over a non-empty section.
            List<UnifiedSettings> calibration = new ArrayList<>();

            // Read once and used twice: for the P1 P2 P3 row in the default case below and for the
            // map calibration wizard row further down.
            boolean trainerSupportsAutoCalibration = false;
            if (trainer != null) {
                trainerSupportsAutoCalibration = trainer.supportsAutoCalibration();
                // Codes 52, 67 and 70 always get the PA PB row, whatever the auto-calibration flag
                // says. Every other code gets the P1 P2 P3 row only when auto-calibration is
                // supported, so a trainer has at most one of the two.
                switch (trainer.getCode()) {
                    case 52:
                    case 67:
                    case 70: {
                        UnifiedSettings p1p2p3 = new UnifiedSettings();
                        p1p2p3.item = UnifiedSettings.ITEM_REAL_PARAMETERS_2;
                        p1p2p3.title = String.format("%s %s", getString(R.string.pa), getString(R.string.pb));
                        p1p2p3.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
                        calibration.add(p1p2p3);
                        break;
                    }
                    default: {
                        if (trainerSupportsAutoCalibration) {
                            UnifiedSettings p1p2p3 = new UnifiedSettings();
                            p1p2p3.item = UnifiedSettings.ITEM_REAL_PARAMETERS_1;
                            p1p2p3.title = String.format("%s %s %s", getString(R.string.p1), getString(R.string.p2), getString(R.string.p3));
                            p1p2p3.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
                            calibration.add(p1p2p3);
                        }
                        break;
                    }
                }
                // trainers offering a trainer calibration procedure
                switch (trainer.getCode()) {
                    case 72:
                    case 73:
                    case 86:
                    case 94:
                    case 98:
                    case 95:
                    case 96:
                    case 99:
                    case 100:
                    case 101:
                    case 102:
                    case 104:
                    case 103: {
                        UnifiedSettings trainerCalibration = new UnifiedSettings();
                        trainerCalibration.item = UnifiedSettings.ITEM_TRAINER_CALIBRATION;
                        trainerCalibration.title = getString(R.string.trainer_calibration);
                        trainerCalibration.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
                        calibration.add(trainerCalibration);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Checked outside the trainer block, which is fine because the flag can only be true
            // when a trainer exists. The wizard row uses the disclosable layout.
            if (trainerSupportsAutoCalibration) {
                UnifiedSettings mapCalibration = new UnifiedSettings();
                mapCalibration.item = UnifiedSettings.ITEM_REAL_CALIBRATION;
                mapCalibration.title = getString(R.string.real_map_calibration_wizard);
                mapCalibration.type = UnifiedSettingsHolder.TYPE_DISCLOSABLE;
                calibration.add(mapCalibration);
            }
            // The EEPROM read row depends on supportsRealMapRW. The power meter link row needs an
            // ANT_FE or BTLE_TRAINER trainer sensor and a trainer code other than 99.
            if (trainer != null) {
                if (trainer.supportsRealMapRW()) {
                    UnifiedSettings readParametersButton = new UnifiedSettings();
                    readParametersButton.item = UnifiedSettings.ITEM_EEPROM_READ;
                    readParametersButton.title = getString(R.string.eeprom_read);
                    readParametersButton.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
                    calibration.add(readParametersButton);
                }
                if (parameters != null && (parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) &&
                        trainer.getCode() != 99) {
                    UnifiedSettings powerMeterLink = new UnifiedSettings();
                    powerMeterLink.item = UnifiedSettings.ITEM_PML;
                    powerMeterLink.title = getString(R.string.power_meter_link);
                    powerMeterLink.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
                    calibration.add(powerMeterLink);
                }
            }
            if (!calibration.isEmpty()) {
                UnifiedSettings calHeader = new UnifiedSettings();
                calHeader.title = getString(R.string.calibration_title).toUpperCase();
                items.add(calHeader);
                items.addAll(calibration);
            }

            // The firmware section needs a controller that reports support for it. Its header
            // keeps its text as written, while the other section headers are upper-cased.
            if (UnifiedSettingsTrainerFragment.this.controller != null) {
                if (UnifiedSettingsTrainerFragment.this.controller.isUpgradoSupported()) {
                    UnifiedSettings firmwareHeader = new UnifiedSettings();
                    firmwareHeader.title = getString(R.string.advanced_settings_page_header_firmware);
                    items.add(firmwareHeader);
                    UnifiedSettings firmwareSettings = new UnifiedSettings();
                    firmwareSettings.item = UnifiedSettings.ITEM_UPGRADO;
                    firmwareSettings.title = getString(R.string.advanced_settings_page_firmware);
                    firmwareSettings.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
                    items.add(firmwareSettings);
                }
            }
            // A full-list notify is used because rows can appear, disappear or move between
            // sections with every rebuild.
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position).type;
            }
            return super.getItemViewType(position);
        }

        @Override
        public UnifiedSettingsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return UnifiedSettingsHolder.create(viewType, parent);
        }

        @Override
        public void onBindViewHolder(UnifiedSettingsHolder holder, int i) {
            final UnifiedSettings settings = items.get(i);
            holder.bind(settings);

            final int item = settings.item;

            final String value = getValue(item);

            switch (item) {
                case UnifiedSettings.ITEM_TRAINER:
                    if (holder instanceof UnifiedSettingsTrainerHolder) {
                        UnifiedSettingsTrainerHolder trainerHolder = (UnifiedSettingsTrainerHolder) holder;
                        Trainer trainer = getTrainer();
                        Parameters parameters = getParameters();
                        // An empty name, either from no trainer or from a trainer without one,
                        // shows the subtitle that asks the user to configure a trainer.
                        String name = trainer != null ? trainer.getName() : "";
                        // the subtitle asks to configure a trainer when none is selected
                        if (TextUtils.isEmpty(name)) {
                            trainerHolder.configureSubtitleView.setVisibility(View.VISIBLE);
                        } else {
                            trainerHolder.configureSubtitleView.setVisibility(View.GONE);
                        }
                        trainerHolder.nameView.setText(name);
                        if (parameters != null) {
                            int trainerSensorType = parameters.getTrainerSensorType();
                            // ANT and ANT_FE get the ANT icon on a black circle; BLUETOOTH and
                            // BTLE_TRAINER get the BLE icon on a blue circle. Any other sensor
                            // type leaves the protocol view unchanged.
                            if (trainerSensorType == Constants.SensorType.ANT || trainerSensorType == Constants.SensorType.ANT_FE) {
                                trainerHolder.protocolView.setImageResource(R.drawable.ic_ant_white);
                                trainerHolder.protocolContainer.setBackgroundResource(R.drawable.v3_black_circle);
                            } else if (trainerSensorType == Constants.SensorType.BLUETOOTH || trainerSensorType == Constants.SensorType.BTLE_TRAINER) {
                                trainerHolder.protocolView.setImageResource(R.drawable.ic_ble_white);
                                trainerHolder.protocolContainer.setBackgroundResource(R.drawable.v3_blue_circle);
                            }
                        }
                        // The picture is cached in memory and on disk and drawn with rounded
                        // corners of radius 200 pixels, so repeated binds do not decode it again.
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .displayer(new RoundedBitmapDisplayer(200))
                                .build();
                        String imageUri = "assets://trainer_pics/" + (trainer != null ? trainer.getCode() : 0) + "_t.jpg";
                        // Any exception from ImageLoader is swallowed, so a failed load cannot
                        // stop the rest of the row from binding.
                        try {
                            ImageLoader.getInstance().displayImage(imageUri, trainerHolder.imageView, options);
                        } catch (Exception e) {
                            // the trainer picture is optional
                        }
                        // The configure button starts the trainer wizard through the controller,
                        // whether or not a trainer is already set.
                        trainerHolder.configureButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (controller != null) {
                                    Bundle evtBundle = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_LAUNCH);
                                    controller.handleEvent(evtBundle);
                                }
                            }
                        });
                    }
                    break;
                case UnifiedSettings.ITEM_POWER_OFFSET:
                case UnifiedSettings.ITEM_CIRCUMFERENCE: {
                    // The value field is disabled, so circumference and power offset are changed
                    // only through the dialog opened by tapping the row.
                    if (holder instanceof UnifiedSettingsEditableHolder) {
                        UnifiedSettingsEditableHolder editableHolder = (UnifiedSettingsEditableHolder) holder;
                        if (editableHolder.valueView != null) {
                            editableHolder.valueView.setEnabled(false);
                            editableHolder.valueView.setText(value);
                        }
                    }
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(item);
                        }
                    });
                }
                break;
                case UnifiedSettings.ITEM_CSC_DEVICE_ADDRESS:
                    // Address rows always show their value field, falling back to no_value, and
                    // always hide the info button.
                    if (holder instanceof UnifiedSettingsConfigurableHolder) {
                        UnifiedSettingsConfigurableHolder configurableHolder = (UnifiedSettingsConfigurableHolder) holder;
                        if (configurableHolder.valueView != null) {
                            configurableHolder.valueView.setText(value);
                            configurableHolder.valueView.setVisibility(View.VISIBLE);
                        }
                        if (configurableHolder.infoButton != null) {
                            configurableHolder.infoButton.setVisibility(View.GONE);
                        }
                    }
                    // no selection while the delete row is shown
                    if (settings.type != UnifiedSettingsHolder.TYPE_DELETE) {
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onItemSelected(item);
                            }
                        });
                    }
                    break;
                case UnifiedSettings.ITEM_HR_DEVICE_ADDRESS:
                case UnifiedSettings.ITEM_POWER_DEVICE_ADDRESS:
                case UnifiedSettings.ITEM_CADENCE_DEVICE_ADDRESS:
                    if (holder instanceof UnifiedSettingsConfigurableHolder) {
                        UnifiedSettingsConfigurableHolder configurableHolder = (UnifiedSettingsConfigurableHolder) holder;
                        if (configurableHolder.valueView != null) {
                            configurableHolder.valueView.setText(value);
                            configurableHolder.valueView.setVisibility(View.VISIBLE);
                        }
                        if (configurableHolder.infoButton != null) {
                            configurableHolder.infoButton.setVisibility(View.GONE);
                        }
                    }
                    // The other sensor rows bind like the trainer sensor row, except that they set
                    // the click listener whatever the row's type.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(item);
                        }
                    });
                    break;
                // Smoothing has no value to show; its info button instead opens a message dialog
                // tagged with the dialog's class name.
                case UnifiedSettings.ITEM_SMOOTHING:
                    if (holder instanceof UnifiedSettingsConfigurableHolder) {
                        UnifiedSettingsConfigurableHolder configurableHolder = (UnifiedSettingsConfigurableHolder) holder;
                        if (configurableHolder.valueView != null) {
                            configurableHolder.valueView.setVisibility(View.GONE);
                        }
                        if (configurableHolder.infoButton != null) {
                            configurableHolder.infoButton.setVisibility(View.VISIBLE);
                            configurableHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String message = getString(R.string.powersmoothing_description);
                                    DialogFragment infoDialog = HistoryDialogFactory.getInstance().newMessageDialogFragment(message);
                                    infoDialog.show(getChildFragmentManager(), infoDialog.getClass().getName());
                                }
                            });
                        }
                    }
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(item);
                        }
                    });
                    break;
                // These rows are plain actions with no value or info button; a tap sends the item
                // to onItemSelected.
                case UnifiedSettings.ITEM_REAL_PARAMETERS_1:
                case UnifiedSettings.ITEM_REAL_PARAMETERS_2:
                case UnifiedSettings.ITEM_TRAINER_CALIBRATION:
                case UnifiedSettings.ITEM_REAL_MAP_READ:
                case UnifiedSettings.ITEM_REAL_MAP_WRITE:
                case UnifiedSettings.ITEM_EEPROM_READ: {
                    if (holder instanceof UnifiedSettingsConfigurableHolder) {
                        UnifiedSettingsConfigurableHolder configurableHolder = (UnifiedSettingsConfigurableHolder) holder;
                        if (configurableHolder.valueView != null) {
                            configurableHolder.valueView.setVisibility(View.GONE);
                        }
                        if (configurableHolder.infoButton != null) {
                            configurableHolder.infoButton.setVisibility(View.GONE);
                        }
                    }
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(item);
                        }
                    });
                }
                break;
                // Like smoothing, but the info button explains the power meter link. This case
                // uses infoButton without the null check the other cases make.
                case UnifiedSettings.ITEM_PML: {
                    if (holder instanceof UnifiedSettingsConfigurableHolder) {
                        UnifiedSettingsConfigurableHolder configurableHolder = (UnifiedSettingsConfigurableHolder) holder;
                        if (configurableHolder.valueView != null) {
                            configurableHolder.valueView.setVisibility(View.GONE);
                        }
                        configurableHolder.infoButton.setVisibility(View.VISIBLE);
                        configurableHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String message = getString(R.string.powermeterlink_description);
                                DialogFragment infoDialog = HistoryDialogFactory.getInstance().newMessageDialogFragment(message);
                                infoDialog.show(getChildFragmentManager(), infoDialog.getClass().getName());
                            }
                        });
                    }
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(item);
                        }
                    });
                }
                break;
                // The info text is firmware_info_0 followed by firmware_info_2 when the controller
                // reports it installed, or by firmware_info_1 otherwise, so it needs a controller
                // to pick _2. The row click is only set when the holder is configurable.
                case UnifiedSettings.ITEM_UPGRADO: {
                    if (holder instanceof UnifiedSettingsConfigurableHolder) {
                        UnifiedSettingsConfigurableHolder configurableHolder = (UnifiedSettingsConfigurableHolder) holder;
                        if (configurableHolder.infoButton != null) {
                            configurableHolder.infoButton.setVisibility(View.VISIBLE);
                            configurableHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(getString(R.string.firmware_info_0));
                                    if (controller != null && controller.isUpgradoInstalled()) {
                                        sb.append(getString(R.string.firmware_info_2));
                                    } else {
                                        sb.append(getString(R.string.firmware_info_1));
                                    }
                                    String message = sb.toString();
                                    DialogFragment infoDialog = HistoryDialogFactory.getInstance().newMessageDialogFragment(message);
                                    infoDialog.show(getChildFragmentManager(), Tags.INFO_DIALOG);
                                }
                            });
                        }
                        configurableHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onItemSelected(item);
                            }
                        });
                    }
                }
                break;
                // The wizard row only needs its click; its disclosable layout has no value or info
                // button to set up.
                case UnifiedSettings.ITEM_REAL_CALIBRATION:
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(item);
                        }
                    });
                    break;
                default:
                    break;
            }

            // Rows in delete mode get two buttons. Cancel restores the row's normal type (editable
            // for power offset, configurable otherwise) and redraws the list. Delete sends the
            // reset event for that item and sets the type back the same way.
            if (holder instanceof UnifiedSettingsDeleteHolder) {
                UnifiedSettingsDeleteHolder deleteHolder = (UnifiedSettingsDeleteHolder) holder;
                if (deleteHolder.cancelButton != null) {
                    deleteHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The restored type must match what refresh gave the row, or the row
                            // would be drawn with the wrong holder.
                            if (item == UnifiedSettings.ITEM_POWER_OFFSET) {
                                settings.type = UnifiedSettingsHolder.TYPE_EDITABLE;
                            } else {
                                settings.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
                            }
                            notifyDataSetChanged();
                        }
                    });
                }
                if (deleteHolder.deleteButton != null) {
                    deleteHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each sensor item sends its own reset event and power offset sends
                            // CTF_POWER_OFFSET_RESET. Items not listed have no delete action.
                            switch (item) {
                                case UnifiedSettings.ITEM_CSC_DEVICE_ADDRESS:
                                    if (controller != null) {
                                        Bundle evtBundle = SettingsController.Events.make(SettingsController.Events.CSC_DEVICE_RESET);
                                        controller.handleEvent(evtBundle);
                                    }
                                    settings.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
                                    break;
                                case UnifiedSettings.ITEM_HR_DEVICE_ADDRESS:
                                    if (controller != null) {
                                        Bundle evtBundle = SettingsController.Events.make(SettingsController.Events.HR_DEVICE_RESET);
                                        controller.handleEvent(evtBundle);
                                    }
                                    settings.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
                                    break;
                                case UnifiedSettings.ITEM_POWER_DEVICE_ADDRESS:
                                    if (controller != null) {
                                        Bundle evtBundle = SettingsController.Events.make(SettingsController.Events.POWER_DEVICE_RESET);
                                        controller.handleEvent(evtBundle);
                                    }
                                    settings.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
                                    break;
                                case UnifiedSettings.ITEM_CADENCE_DEVICE_ADDRESS:
                                    if (controller != null) {
                                        Bundle evtBundle = SettingsController.Events.make(SettingsController.Events.CADENCE_DEVICE_RESET);
                                        controller.handleEvent(evtBundle);
                                    }
                                    settings.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
                                    break;
                                case UnifiedSettings.ITEM_POWER_OFFSET:
                                    if (controller != null) {
                                        Bundle evtBundle = SettingsController.Events.make(SettingsController.Events.CTF_POWER_OFFSET_RESET);
                                        controller.handleEvent(evtBundle);
                                    }
                                    settings.type = UnifiedSettingsHolder.TYPE_EDITABLE;
                                    break;
                            }
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Drag is turned off with 0 directions; swipes are allowed both ways, and canSwipe narrows
     * them to the deletable rows.
     */
    private final ItemTouchHelper.SimpleCallback itemTouchCallbacks = new ItemTouchHelper.SimpleCallback(
            // drag directions
            0,
            // swipe directions
            ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
    ) {
        // only the sensor rows and the power offset can be swiped to delete
        private boolean canSwipe(int i) {
            // Uses the bounds-checked getItem, so a position of -1 or past the end simply disables
            // the swipe.
            UnifiedSettings settings = adapter.getItem(i);
            if (settings == null) return false;
            if (settings.item == UnifiedSettings.ITEM_CADENCE_DEVICE_ADDRESS ||
                    settings.item == UnifiedSettings.ITEM_POWER_DEVICE_ADDRESS ||
                    settings.item == UnifiedSettings.ITEM_CSC_DEVICE_ADDRESS ||
                    settings.item == UnifiedSettings.ITEM_HR_DEVICE_ADDRESS ||
                    settings.item == UnifiedSettings.ITEM_POWER_OFFSET
                    ) return true;
            return false;
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Returning 0 turns off swiping for headers, the trainer card and action rows; allowed
            // rows keep the left and right directions set in the constructor.
            if (!canSwipe(viewHolder.getAdapterPosition()))
                return 0;
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            int i = viewHolder.getAdapterPosition();
            // settings is not null-checked here, but it is only used after canSwipe has confirmed
            // the position holds a row.
            UnifiedSettings settings = adapter.getItem(i);
            if (canSwipe(i)) {
                if (settings.type == UnifiedSettingsHolder.TYPE_DELETE) {
                    if (settings.item == UnifiedSettings.ITEM_POWER_OFFSET) {
                        settings.type = UnifiedSettingsHolder.TYPE_EDITABLE;
                    } else {
                        settings.type = UnifiedSettingsHolder.TYPE_CONFIGURABLE;
                    }
                } else {
                    if (direction == ItemTouchHelper.LEFT) {
                        settings.type = UnifiedSettingsHolder.TYPE_DELETE;
                    }
                }
            }
            // Rebinding the row brings its view back from the swiped-out position, with the new
            // holder type when the type changed, so the row is never left off-screen.
            adapter.notifyItemChanged(i);
        }
    };

}
