/*
 * Lets the user build or change a training program as an ordered list of segments, then hands the
 * result to the hosting controller for saving. The program type from the arguments picks which
 * segment fields are used and how the labels read: 0 power/time, 1 power/distance, 2
 * altimetry/distance, 3 slope/time, 4 slope/distance, 5 FTP/time. Palette buttons, a context menu,
 * and dialogs or tablet overlays feed the creation and edit callbacks. Those callbacks change the
 * shared segments list and the program totals, then redraw the ProgramEditor and the summary
 * views. The needsSaving flag is set by every change and cleared on save or confirmed exit; it
 * drives the save button and the Back prompt, and state survives recreation through StateFragment.
 */
package com.torritix.myetraining.v3.basetraining.programmode;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ProgramHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.gui.ProgramEditor;
import com.torritix.myetraining.v3.dialog.EditProgramDialogFactory;
import com.torritix.myetraining.v3.tips.TipManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements the chart delegate and the dialog callback interfaces itself, so every dialog,
 * overlay and chart event comes back through methods of this class, and all of them act on the
 * same segments list and program object.
 */
public class EditProgramFragment extends Fragment
        implements View.OnClickListener, View.OnTouchListener, ProgramEditor.ProgramEditorDelegate,
                   TrainingDialogFactory.ConfirmExitCallbacks,
                   EditProgramDialogFactory.OnSegmentConfiguredCallbacks,
                   EditProgramDialogFactory.OnProgramSavedCallbacks {

    /**
     * Builds the argument, state and tag strings of the nested Arguments, Keys and Tags classes
     * from this class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(EditProgramFragment.class);

    /**
     * Steps applied on each tick of the hold-to-repeat buttons. Duration steps are in seconds in
     * time modes. POWER and PERCENTAGE steps are chosen by getPowerIncrementStep, while the slope
     * ticks in adjustPowerTask step by 1.0 directly.
     */
    private static final int DURATION_INCREMENT_STEP = 5;  // seconds
    /**
     * 10 × 10 = 100 meters per tick, so holding a distance button for four ticks changes the
     * segment by 400 m.
     */
    private static final int DISTANCE_INCREMENT_STEP = 10 * 10;  // meters
    private static final int SLOPE_INCREMENT_STEP = 1;
    private static final int PERCENTAGE_INCREMENT_STEP = 1;
    private static final int POWER_INCREMENT_STEP = 5;

    /**
     * Starting values written into new-segment dialogs and overlays. Durations are in minutes and
     * are turned into seconds before the dialogs see them: 3.0 min becomes 180 s and 10.0 min
     * becomes 600 s.
     */
    private static final int DEFAULT_SEGMENT_POWER = 100;  // watts
    private static final double DEFAULT_SEGMENT_DURATION = 3.0;  // minutes
    private static final int DEFAULT_SEGMENT_DISTANCE = 1000;  // meters
    /**
     * Default range for power sequences (ascending, descending, reps) in power and FTP modes;
     * DEFAULT_SEQUENCE_COUNT is the number of steps or repetitions proposed.
     */
    private static final int DEFAULT_SEGMENT_MIN = 100;  // watts
    private static final int DEFAULT_SEGMENT_MAX = 200;  // watts
    private static final double DEFAULT_SEQUENCE_DURATION = 10.0;  // minutes
    private static final int DEFAULT_SEQUENCE_DISTANCE = 1000;  // meters
    private static final int DEFAULT_SEQUENCE_COUNT = 3;  // steps

    /**
     * Default range for slope sequences, passed to the sequence dialog as whole percent values.
     */
    private static final int DEFAULT_SEGMENT_MIN_SLOPE = 5;  // %
    private static final int DEFAULT_SEGMENT_MAX_SLOPE = 25;  // %

    /**
     * Slope pre-filled for a new single segment; onCreateRequested passes it together with the
     * default power in every mode.
     */
    private static final double DEFAULT_SEGMENT_SLOPE = 10.0;  // %

    /**
     * Altitude defaults for altimetry mode; the MAX value is the end altitude, in meters, proposed
     * for a new segment.
     */
    private static final int DEFAULT_ALTIMETRY_MIN = 0;
    private static final int DEFAULT_ALTIMETRY_MAX = 100;

    /**
     * Shared formatters used by getFormattedTime, which resets their time zone to the calendar's
     * UTC zone on each call. sDecimalFormat keeps at most one decimal and drops a trailing zero,
     * so 1.6 prints "1.6" and 2.0 prints "2".
     */
    private static final DateFormat sHourMinSecFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private static final DateFormat sMinSecFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private static final DecimalFormat sDecimalFormat = new DecimalFormat("#.#");

    /**
     * Host set in onAttach and cleared in onDetach; every use of it checks for null first.
     */
    private BaseTrainingController controller = null;

    /**
     * UTC calendar reused by getFormattedTime to turn a count of seconds into a Date. UTC has no
     * daylight shift, so the formatted clock equals the elapsed time.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * Runs the hold-to-repeat tasks. It is created in onCreateView, and the tasks check it for
     * null before posting.
     */
    private Handler mainHandler;

    /**
     * The program being edited and its segments in display order. Adding and deleting renumber the
     * segments so each index matches its list position, and every change adjusts the program's
     * totals. The same list is saved to state, restored and sent to the controller.
     */
    private Program program;
    private final ArrayList<Program.Segment> segments = new ArrayList<>();

    private View controlsView;
    private View wizardStep0View;
    private View wizardStep1View;
    /**
     * Whichever palette the layout holds, horizontal or vertical; it is the anchor for the
     * new-segment context menu.
     */
    private View palette;

    private View helpButton;
    private View saveButton;
    private View backButton;

    /**
     * Chart view that draws the segments and reports selection, drag and editing changes back
     * through the delegate methods of this class.
     */
    private com.torritix.myetraining.v3.gui.ProgramEditor programEditor;

    private View segmentSingleButton;
    private View segmentAscendingButton;
    private View segmentDescendingButton;
    private View segmentRepsButton;

    private View editButton;
    private View deleteButton;

    private View recenterButton;
    private View zoomInButton;
    private View zoomOutButton;

    private View increaseDurationButton;
    private View decreaseDurationButton;
    private View increasePowerButton;
    private View decreasePowerButton;

    /**
     * Background colors of the +/- buttons while held and after release, read once in
     * onCreateView.
     */
    private int activeControlColor;
    private int inactiveControlColor;

    private TextView titleView;
    private TextView subTitleView;

    private TextView averagePowerTitle;
    private TextView averagePowerView;
    private TextView averagePowerUnitView;

    private TextView totalDurationLabel;
    private TextView totalDurationView;
    private TextView totalDurationUnitView;

    private TextView segmentNumberView;

    private TextView currentSegmentPowerView;
    private TextView currentSegmentDurationView;

    private TextView segmentPowerTitle;
    private TextView segmentDurationTitle;

    private TextView segmentPowerUnit;
    private TextView segmentDurationUnit;

    /**
     * Set by every edit, add, delete and released hold, and cleared by save() and onExitConfirmed.
     * It decides the save button state in onResume and whether Back asks for confirmation.
     */
    private boolean needsSaving;

    /**
     * Pending creation request: the SegmentType chosen on the palette and the index after which
     * the new segments go, where -1 means the start. The creation callbacks insert at
     * segmentToCreatePosition + 1, and cancelling resets both fields to NONE and -1.
     */
    private int segmentToCreateType = SegmentType.NONE;
    private int segmentToCreatePosition = -1;

    /**
     * Factory for editing a stored program. When no saved state exists, onActivityCreated loads
     * the program and its segments by this ID.
     */
    public static EditProgramFragment newInstance(long programID, int programType) {
        Bundle args = new Bundle();
        args.putLong(Arguments.PROGRAM_ID, programID);
        args.putInt(Arguments.PROGRAM_TYPE, programType);
        EditProgramFragment fragment = new EditProgramFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for a new program. Without a PROGRAM_ID argument, onActivityCreated creates an empty
     * Program of the given type.
     */
    public static EditProgramFragment newInstance(int programType) {
        Bundle args = new Bundle();
        args.putInt(Arguments.PROGRAM_TYPE, programType);
        EditProgramFragment fragment = new EditProgramFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the host as controller only when it implements BaseTrainingController. Otherwise
     * controller stays null, so events and saves are skipped and the distance unit falls back to
     * kilometers.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseTrainingController) {
            controller = (BaseTrainingController)context;
        }
    }

    /**
     * Dropping the controller here turns later events into no-ops instead of sending them to a
     * detached host.
     */
    @Override
    public void onDetach() {
        controller = null;
        super.onDetach();
    }

    /**
     * Inflates the layout and wires the ProgramEditor to this delegate with the program type and
     * distance units. It then caches every view updated later and relabels the summary and segment
     * fields for the mode. Views looked up with a null check (the horizontal palette, the
     * separators, the overlay) may be absent from the inflated layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_edit_program, container, false);

        // create a managed Handler
        mainHandler = new Handler();

        programEditor = view.findViewById(R.id.program_editor);
        programEditor.setDelegate(this);
        // getProgramType reads the type from the arguments on each call and falls back to 0, power
        // over time, when the argument is missing.
        int programType = getProgramType();
        programEditor.setProgramType(programType);
        int distanceUnits = getDistanceUnits();
        programEditor.setDistanceUnits(distanceUnits);

        activeControlColor = ResourcesCompat.getColor(getResources(), R.color.met_red, null);
        inactiveControlColor = ResourcesCompat.getColor(getResources(), R.color.rv_bg, null);

        titleView = view.findViewById(R.id.title_view);
        subTitleView = view.findViewById(R.id.training_subtitle_view);

        backButton = view.findViewById(R.id.back_button);
        saveButton = view.findViewById(R.id.save_button);
        helpButton = view.findViewById(R.id.help_button);

        editButton = view.findViewById(R.id.edit_button);
        deleteButton = view.findViewById(R.id.delete_button);

        increaseDurationButton = view.findViewById(R.id.increase_segment_duration_button);
        decreaseDurationButton = view.findViewById(R.id.decrease_segment_duration_button);
        increasePowerButton = view.findViewById(R.id.increase_segment_power_button);
        decreasePowerButton = view.findViewById(R.id.decrease_segment_power_button);

        averagePowerTitle = view.findViewById(R.id.average_power_title);
        averagePowerView = view.findViewById(R.id.average_power_value);
        averagePowerUnitView = view.findViewById(R.id.average_power_unit);

        segmentNumberView = view.findViewById(R.id.segment_number_value);

        totalDurationLabel = view.findViewById(R.id.total_duration_label);
        totalDurationView = view.findViewById(R.id.total_duration_value);
        totalDurationUnitView = view.findViewById(R.id.total_duration_unit);

        segmentDurationUnit = view.findViewById(R.id.current_segment_duration_unit);

        controlsView = view.findViewById(R.id.controls_container);
        wizardStep0View = view.findViewById(R.id.wizard_step0);

        segmentSingleButton = view.findViewById(R.id.segment_single_button);
        segmentAscendingButton = view.findViewById(R.id.segment_ascending_button);
        segmentDescendingButton = view.findViewById(R.id.segment_descending_button);
        segmentRepsButton = view.findViewById(R.id.segment_reps_button);

        currentSegmentDurationView = view.findViewById(R.id.current_segment_duration_value);
        currentSegmentPowerView = view.findViewById(R.id.current_segment_power_value);

        recenterButton = view.findViewById(R.id.recenter_button);
        zoomInButton = view.findViewById(R.id.zoom_in_button);
        zoomOutButton = view.findViewById(R.id.zoom_out_button);

        palette = view.findViewById(R.id.palette);
        if (palette == null) {
            // il layout usa la variante verticale della palette
            palette = view.findViewById(R.id.palette_v);
        }

        wizardStep1View = view.findViewById(R.id.wizard_step1);

        segmentPowerTitle = view.findViewById(R.id.current_segment_power_title);
        segmentPowerUnit = view.findViewById(R.id.current_segment_power_unit);

        segmentDurationTitle = view.findViewById(R.id.current_segment_duration_title);

        // A tap on this view counts as a cancel: it clears the pending creation and closes the
        // tablet overlay through onSegmentEditCanceled.
        View overlay = view.findViewById(R.id.container_complement);
        if (overlay != null) {
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSegmentEditCanceled();
                }
            });
        }

        // FTP mode labels values as percentages, and slope modes (altimetry included) label them
        // as slope, both in %. Power modes keep the layout's own labels.
        if (isFtpMode()) {
            averagePowerTitle.setText(R.string.average_percentage_short);
            averagePowerUnitView.setText("%");
            segmentPowerUnit.setText("%");
            segmentPowerTitle.setText(R.string.percentage);
        } else if (isSlopeMode()) {
            averagePowerTitle.setText(R.string.average_slope);
            averagePowerUnitView.setText("%");
            segmentPowerUnit.setText("%");
            segmentPowerTitle.setText(R.string.slope);
        }

        // Distance modes relabel the totals. The unit label reads km when the user's parameters
        // say kilometers, and miles for any other value.
        if (isDistanceMode()) {
            totalDurationLabel.setText(R.string.total_distance);
            segmentDurationTitle.setText(R.string.distance);
            if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
                totalDurationUnitView.setText(R.string.unit_km);
            }
            else {
                totalDurationUnitView.setText(R.string.unit_miles);
            }
        }

        // Altimetry programs are built only from single segments here, so the sequence buttons and
        // their separators are hidden.
        if (isAltimetryMode()) {
            segmentAscendingButton.setVisibility(View.GONE);
            segmentDescendingButton.setVisibility(View.GONE);
            segmentRepsButton.setVisibility(View.GONE);

            View separator;
            separator = view.findViewById(R.id.palette_separator0);
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
            separator = view.findViewById(R.id.palette_separator1);
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
            separator = view.findViewById(R.id.palette_separator2);
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Fills program and segments either from the bundle saved by onSaveInstanceState or, when
     * there is none, from the database (PROGRAM_ID argument) or as a new empty program. It runs
     * after onCreateView, so programEditor and the text views already exist. It then sets the
     * titles, shows the empty-program wizard and refreshes the totals.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle state = StateFragment.getState(this);
        if (state == null) {
            Bundle args = getArguments();
            if (args != null && args.containsKey(Arguments.PROGRAM_ID)) {
                long programID = args.getLong(Arguments.PROGRAM_ID);
                ProgramHelper programHelper = ProgramHelper.getInstance(getActivity());
                program = programHelper.getProgram(programID);
                // Loaded segments are drawn after a rescale so the whole program fits; the restore
                // path keeps the previous selection instead.
                segments.addAll(programHelper.getAllSegments(programID));
                programEditor.scaleAndRecenter(true);
                programEditor.displayProgram(segments);
            }
            else {
                // The save button opens the name dialog while getId() is 0, so a new program is
                // named before its first save.
                program = new Program();
                int programType = getProgramType();
                program.setType(programType);
            }
        }
        else {
            // Restores what onSaveInstanceState stored under Keys. A missing segment list leaves
            // the list empty, and needsSaving carries over so an unsaved edit still prompts on
            // Back.
            program = state.getParcelable(Keys.PROGRAM);
            ArrayList<Program.Segment> restoredSegments = state.getParcelableArrayList(Keys.SEGMENTS);
            if (restoredSegments != null) {
                segments.addAll(restoredSegments);
            }
            int selectedSegmentPosition = state.getInt(Keys.SELECTED_SEGMENT_INDEX);
            programEditor.setSelectedIndex(selectedSegmentPosition);
            programEditor.displayProgram(segments);
            needsSaving = state.getBoolean(Keys.NEEDS_SAVING);
        }

        if (saveButton instanceof TextView) {
            ((TextView)saveButton).setText(getString(R.string.button_save));
        }

        // An empty program shows wizard step 0; addSegment hides it again on the first insert.
        if (segments.isEmpty()) {
            showWizardStep0();
        }

        // Stored programs (id > 0) show their own name; new ones show the generic editor title.
        if (program != null && program.getId() > 0) {
            titleView.setText(program.getName());
        }
        else {
            titleView.setText(getString(R.string.program_editor));
        }

        // The subtitle names the program's two axes. The title gets a 20 dp bottom margin,
        // converted to pixels for the screen density, so the subtitle has room below it.
        subTitleView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams subTitleLayoutParams =
                (RelativeLayout.LayoutParams)titleView.getLayoutParams();
        if (subTitleLayoutParams != null) {
            subTitleLayoutParams.bottomMargin =
                    (int)TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            20, getResources().getDisplayMetrics());
            titleView.setLayoutParams(subTitleLayoutParams);
        }
        String subTitle = "";
        int programType = getProgramType();
        // Types 0 to 5 map to power/time, power/distance, altimetry/distance, slope/time,
        // slope/distance and FTP/time. This is the same grouping the is*Mode checks use; any other
        // type leaves the subtitle empty.
        switch (programType) {
            case 0: {
                subTitle = getString(R.string.power) + " / " + getString(R.string.time);
            } break;

            case 1: {
                subTitle = getString(R.string.power) + " / " + getString(R.string.distance);
            } break;

            case 2: {
                subTitle = getString(R.string.altimetry) + " / " + getString(R.string.distance);
            } break;

            case 3: {
                subTitle = getString(R.string.slope) + " / " + getString(R.string.time);
            } break;

            case 4: {
                subTitle = getString(R.string.slope) + " / " + getString(R.string.distance);
            } break;

            case 5: {
                subTitle = getString(R.string.ftp)+ " / " + getString(R.string.time);
            } break;

            default:
                break;
        }
        subTitleView.setText(subTitle);

        // Runs even for an empty list, in which case the summary fields show an ellipsis.
        updateProgramData();

        // Shows tip number 4 through the shared TipManager.
        TipManager tipManager = TipManager.getInstance();
        tipManager.showTipWithIndex(4, getActivity());
    }

    /**
     * Click listeners handle the single actions. The four +/- buttons take touch listeners
     * instead, because holding them repeats the change until release.
     */
    @Override
    public void onStart() {
        super.onStart();

        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);

        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        segmentSingleButton.setOnClickListener(this);
        segmentAscendingButton.setOnClickListener(this);
        segmentDescendingButton.setOnClickListener(this);
        segmentRepsButton.setOnClickListener(this);

        recenterButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);

        increaseDurationButton.setOnTouchListener(this);
        decreaseDurationButton.setOnTouchListener(this);
        increasePowerButton.setOnTouchListener(this);
        decreasePowerButton.setOnTouchListener(this);
    }

    /**
     * Syncs the save button with needsSaving, which may have come back from saved state.
     */
    @Override
    public void onResume() {
        super.onResume();

        saveButton.requestFocus();

        if (needsSaving) {
            enableSaveButton();
        }
        else {
            disableSaveButton();
        }
    }

    /**
     * Program, segments, selection and the unsaved flag go into a separate bundle kept through
     * StateFragment, not into outState. onActivityCreated reads them back with the same Keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle state = new Bundle();

        state.putParcelable(Keys.PROGRAM, program);
        state.putParcelableArrayList(Keys.SEGMENTS, segments);
        state.putInt(Keys.SELECTED_SEGMENT_INDEX, getCurrentSelectedPosition());
        state.putBoolean(Keys.NEEDS_SAVING, needsSaving);

        StateFragment.saveState(state, this);
    }

    /**
     * Only the two palette views get the new-segment menu (create before, create after, cancel).
     * onClick registers the palette, opens the menu and unregisters it at once, so the palette is
     * not registered for a context menu at other times.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        switch (v.getId()) {
            case R.id.palette:
            case R.id.palette_v: {
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.v2_context_menu_new_segment, menu);
            } break;
        }
    }

    /**
     * Turns the menu choice into segmentToCreatePosition, the index after which to insert. With
     * segment 2 selected, "after" stores 2 and the new segment lands at 3. "Before" stores 1, so
     * the new segment lands at 2 and the selected one moves to 3.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = getCurrentSelectedPosition();

        switch (item.getItemId()) {
            case R.id.cancel: {
                segmentToCreatePosition = -1;
                segmentToCreateType = SegmentType.NONE;
            } break;

            case R.id.create_after: {
                segmentToCreatePosition = position;
                onCreateRequested();
            } break;

            case R.id.create_before: {
                segmentToCreatePosition = position - 1;
                onCreateRequested();
            } break;

            default: {
                handled = super.onContextItemSelected(item);
            } break;
        }

        return handled;
    }

    /**
     * Handles every button. position is the chart's selected index, and edit and delete act only
     * when it falls inside the list.
     */
    @Override
    public void onClick(View view) {
        int position = getCurrentSelectedPosition();

        switch (view.getId()) {
            case R.id.back_button: {
                if (needsSaving()) {
                    // premuto il pulsante Indietro dopo aver fatto una modifica, chiede "Vuoi salvare il programma?"
                    askSave();
                }
                else {
                    // premuto il pulsante Indietro senza fare modifiche, segnala al controller di uscire
                    if (controller != null) {
                        Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.BACK);
                        controller.handleEvent(event);
                    }
                }
            } break;

            // Saving an empty program only shows a toast. A program with id 0 first asks for a
            // name, after which onProgramNameToSave calls save(); a stored program is saved
            // directly.
            case R.id.save_button: {
                // premuto il pulsante Salva
                if (segments.isEmpty()) {
                    try {
                        Toast.makeText(getContext(), R.string.message_incoherent_values, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    if (program.getId() == 0) {
                        // non ha ancora un ID, è un nuovo programma
                        openSaveDialog();
                    } else {
                        save();
                    }
                }
            } break;

            case R.id.help_button: {
                // premuto il pulsante Help
                if (controller != null) {
                    Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.HELP_REQUESTED);
                    controller.handleEvent(event);
                }
            } break;

            case R.id.edit_button: {
                // premuto il pulsante Modifica
                if (position >= 0 && position < segments.size()) {
                    onEditRequested();
                }
            } break;

            case R.id.delete_button: {
                // premuto il pulsante Cancella
                if (position >= 0 && position < segments.size()) {
                    deleteSegment(position);
                }
            } break;

            // Each palette button records the kind of segment wanted. With a segment selected, the
            // user picks before or after it from the context menu; with none selected, the new
            // segment is appended through getDefaultPositionForInsert.
            case R.id.segment_single_button: {
                // premuto il pulsante Segmento singolo
                segmentToCreateType = SegmentType.SINGLE;
                if (position >= 0 && position < segments.size()) {
                    registerForContextMenu(palette);
                    getActivity().openContextMenu(palette);
                    unregisterForContextMenu(palette);
                }
                else {
                    segmentToCreatePosition = getDefaultPositionForInsert();
                    onCreateRequested();
                }
            } break;

            case R.id.segment_ascending_button: {
                // premuto il pulsante Segmento verso l'alto
                segmentToCreateType = SegmentType.ASCENDING;
                if (position >= 0 && position < segments.size()) {
                    registerForContextMenu(palette);
                    getActivity().openContextMenu(palette);
                    unregisterForContextMenu(palette);
                }
                else {
                    segmentToCreatePosition = getDefaultPositionForInsert();
                    onCreateRequested();
                }
            } break;

            case R.id.segment_descending_button: {
                // premuto il pulsante Segmento verso il basso
                segmentToCreateType = SegmentType.DESCENDING;
                if (position >= 0 && position < segments.size()) {
                    registerForContextMenu(palette);
                    getActivity().openContextMenu(palette);
                    unregisterForContextMenu(palette);
                }
                else {
                    segmentToCreatePosition = getDefaultPositionForInsert();
                    onCreateRequested();
                }
            } break;

            // For reps, the dialog's count is the number of min/max pairs; createReps doubles it
            // into segments.
            case R.id.segment_reps_button: {
                // premuto il pulsante Ripetuti
                segmentToCreateType = SegmentType.REPS;
                if (position >= 0 && position < segments.size()) {
                    registerForContextMenu(palette);
                    getActivity().openContextMenu(palette);
                    unregisterForContextMenu(palette);
                }
                else {
                    segmentToCreatePosition = getDefaultPositionForInsert();
                    onCreateRequested();
                }
            } break;

            case R.id.recenter_button: {
                // premuto il pulsante Ricentra
                recenter();
            } break;

            case R.id.zoom_in_button: {
                // premuto il pulsante Zoom +
                zoomIn();
            } break;

            case R.id.zoom_out_button: {
                // premuto il pulsante Zoom -
                zoomOut();
            } break;

            default:
                break;
        }
    }

    /**
     * Shows the confirm-exit dialog in the child fragment manager. Confirming reaches
     * onExitConfirmed, which drops the changes and sends BACK. Any exception from showing the
     * dialog is only printed.
     */
    public void askSave() {
        try {
            // premuto il pulsante Indietro dopo aver fatto una modifica, chiede "Vuoi salvare il programma?"
            String message = getString(R.string.message_edit_exit_question);
            TrainingDialogFactory.getInstance()
                    .newConfirmExitDialog(message)
                    .show(getChildFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exposes the unsaved-changes flag to callers outside this class.
     */
    public boolean needsSaving() {
        return needsSaving;
    }

    /**
     * Starts a repeating task on press and stops it on release or cancel. Returning true on
     * ACTION_DOWN claims the gesture so that the matching ACTION_UP reaches this listener.
     * performClick reports the press as a click for accessibility; every other event returns
     * false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // viene chiamato sia da tocco eseguito sul pulsante con segno +, sia dal pulsante
        // con segno -
        int action = motionEvent.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                view.performClick();
                switch (view.getId()) {
                    case R.id.increase_segment_duration_button: {
                        adjustDurationTask.startIncreasing();
                    } return true;

                    case R.id.decrease_segment_duration_button: {
                        adjustDurationTask.startDecreasing();
                    } return true;

                    case R.id.increase_segment_power_button: {
                        adjustPowerTask.startIncreasing();
                    } return true;

                    case R.id.decrease_segment_power_button: {
                        adjustPowerTask.startDecreasing();
                    } return true;
                } break;
            }
            // Release and cancel both stop the task tied to the touched pair of buttons;
            // stopAdjusting also marks the program as changed.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (view.getId() == R.id.increase_segment_duration_button ||
                        view.getId() == R.id.decrease_segment_duration_button) {
                    adjustDurationTask.stopAdjusting();
                }
                else if (view.getId() == R.id.increase_segment_power_button ||
                        view.getId() == R.id.decrease_segment_power_button) {
                    adjustPowerTask.stopAdjusting();
                }
            } break;
        }

        return false;
    }

    /**
     * Called by the chart when the selection changes. An index inside the list shows the editing
     * controls and hides wizard step 1. Any other index, such as -1 after deselecting, hides the
     * controls and shows wizard step 1.
     */
    @Override
    public void onSegmentSelected(int index) {
        if (index >= 0 && index < segments.size()) {
            // selected a segment, show the editing controls
            if (!isControlsVisible()) {
                // the controls might be hidden
                showControls();
            }
            updateSegmentData();
        }
        else {
            // deselected a segment, hide the editing controls
            hideControls();
        }
    }

    /**
     * The chart's center offset needs no response here.
     */
    @Override
    public void onActiveSegmentCenterChanged(float offset) {}

    /**
     * Rounds minutes to whole seconds before formatting: 2.5 min becomes 150 s and prints "02:30".
     */
    private String getFormattedTime(double minutes) {
        return getFormattedTime((int)Math.round(minutes * 60.0));
    }

    /**
     * Converts meters to the user's unit and prints at most one decimal: 1600 m prints "1.6" in
     * kilometers. In miles mode the kilometers are converted first.
     */
    private String getFormattedDistance(int meters) {
        int distanceUnits = getDistanceUnits();

        double distance = (double)meters / 1000.0;
        if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
            return sDecimalFormat.format(distance);
        }
        else {
            distance = Converters.convertKilometersToMiles(distance);
            return sDecimalFormat.format(distance);
        }
    }

    @Override
    public void onSegmentPowerChanged(int position, int power) {
        setSegmentPower(position, power);
    }

    @Override
    public void onSegmentSlopeChanged(int position, double slope) {
        setSegmentSlope(position, slope);
    }

    @Override
    public void onSegmentDurationChanged(int position, int duration) {
        setSegmentDuration(position, duration);
    }

    /**
     * Distance drags also go through setSegmentDuration, which stores the value as meters with
     * setDistance in distance modes.
     */
    @Override
    public void onSegmentDistanceChanged(int position, int distance) {
        setSegmentDuration(position, distance);
    }

    /**
     * The save button is disabled while a segment is dragged in the chart. onSegmentEditingEnded
     * re-enables it and marks the program as changed.
     */
    @Override
    public void onSegmentEditingStarted(int position) {
        disableSaveButton();
    }

    @Override
    public void onSegmentEditingEnded(int position) {
        needsSaving = true;
        enableSaveButton();
    }

    /**
     * Inserts one segment after segmentToCreatePosition. Time modes turn the dialog's seconds into
     * minutes (180 s becomes 3.0 min), and distance modes pass meters unchanged. Power and FTP
     * modes store the power and slope modes store the slope; onSegmentSequenceCreated holds the
     * altimetry single case.
     */
    @Override
    public void onSegmentSingleCreated(int power, double slope, int duration, int distance) {
        int position = segmentToCreatePosition + 1;

        double durationOrDistance = distance;
        if (isTimeMode()) {
            durationOrDistance = (double)duration / 60.0;  // seconds -> minutes
        }

        if (isPowerMode() || isFtpMode()) {
            addSegment(power, durationOrDistance, position);
        }
        else if (isSlopeMode()) {
            addSegment(slope, durationOrDistance, position);
        }

        if (isTabletLandscape()) {
            // close the segment creation overlay
            closeTabletLandscapeOverlay();
        }
    }

    /**
     * Dispatches the sequence dialog's result by type. durationOrDistance is the total in seconds
     * for time modes or in meters for distance modes, and the create* methods split it across the
     * new segments. A SINGLE type is handled only in altimetry mode, where min and max are
     * altitudes turned into a slope: 0 m to 100 m over 1000 m gives 100 / 1000 × 100 = 10 %.
     */
    @Override
    public void onSegmentSequenceCreated(
            double min, double max,
            int duration, int distance,
            int count, int type) {
        int position = segmentToCreatePosition + 1;

        int durationOrDistance = duration;
        if (!isTimeMode()) {
            if (isDistanceMode()) {
                durationOrDistance = distance;
            }
            else {
                durationOrDistance = 0;
            }
        }

        if (type == SegmentType.REPS) {
            createReps(position, min, max, durationOrDistance, count);
        }
        else if (type == SegmentType.ASCENDING) {
            createAscending(position, min, max, durationOrDistance, count);
        }
        else if (type == SegmentType.DESCENDING) {
            createDescending(position, min, max, durationOrDistance, count);
        }
        else if ((type == SegmentType.SINGLE) && isAltimetryMode()) {
            int distanceUnits = getDistanceUnits();
            if (distanceUnits == Constants.DistanceUnits.MILES) {
                // it's in feet actually!
                max = Converters.convertFeetToMeters(max);
                min = Converters.convertFeetToMeters(min);
            }
            double slope = ((max - min) / (double)distance) * 100.0;
            addSegment(slope, durationOrDistance, position);
        }

        if (isTabletLandscape()) {
            // close the segment creation overlay
            closeTabletLandscapeOverlay();
        }
    }

    /**
     * Applies the edit dialog's values to the selected segment: power or slope by mode, then
     * seconds or meters by axis. setSegmentPower and setSegmentDuration ignore values of zero or
     * less, so such an input leaves that field unchanged.
     */
    @Override
    public void onSegmentEdited(int power, double slope, int duration, int distance) {
        int position = getCurrentSelectedPosition();

        if (isPowerMode() || isFtpMode()) {
            setSegmentPower(position, power);
        } else if (isSlopeMode()) {
            setSegmentSlope(position, slope);
        }

        if (isTimeMode()) {
            setSegmentDuration(position, duration);
        } else if (isDistanceMode()) {
            setSegmentDuration(position, distance);
        }

        if (isTabletLandscape()) {
            // close the edit overlay
            closeTabletLandscapeOverlay();
        }

        needsSaving = true;
        enableSaveButton();
    }

    /**
     * Clears the pending creation. Only the tablet overlay needs closing here; the phone dialog
     * needs nothing more.
     */
    @Override
    public void onSegmentEditCanceled() {
        segmentToCreatePosition = -1;
        segmentToCreateType = SegmentType.NONE;

        if (isTabletLandscape()) {
            // close the edit overlay
            closeTabletLandscapeOverlay();
        }
    }

    /**
     * Stores the name chosen for a new program and saves right away.
     */
    @Override
    public void onProgramNameToSave(String name) {
        program.setName(name);
        save();
    }

    /**
     * Clears needsSaving before sending BACK, so the changes are dropped without another prompt.
     */
    @Override
    public void onExitConfirmed() {
        needsSaving = false;
        if (controller != null) {
            Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.BACK);
            controller.handleEvent(event);
        }
    }

    /**
     * Reads the type from the fragment arguments on each call, defaulting to 0; every is*Mode
     * check goes through it.
     */
    private int getProgramType() {
        int programType = 0;
        Bundle args = getArguments();
        if (args != null && args.containsKey(Arguments.PROGRAM_TYPE)) {
            programType = args.getInt(Arguments.PROGRAM_TYPE);
        }
        return programType;
    }

    /**
     * Time axis: types 0, 3 and 5. isDistanceMode covers 1, 2 and 4, so each type from 0 to 5
     * falls on exactly one axis.
     */
    private boolean isTimeMode() {
        int programType = getProgramType();
        return programType == 0 ||
               programType == 3 ||
               programType == 5;
    }

    private boolean isDistanceMode() {
        int programType = getProgramType();
        return programType == 1 ||
               programType == 4 ||
               programType == 2;
    }

    /**
     * Power in watts: types 0 and 1 only. FTP (5) is checked separately, which is why most power
     * paths test isPowerMode() || isFtpMode().
     */
    private boolean isPowerMode() {
        int programType = getProgramType();
        return programType == 0 ||
               programType == 1;
    }

    /**
     * Types 3, 4 and 2, so altimetry segments store a slope and are edited through the slope
     * paths.
     */
    private boolean isSlopeMode() {
        // considera anche la modalità Altimetria
        int programType = getProgramType();
        return programType == 3 ||
               programType == 4 ||
               programType == 2;
    }

    private boolean isAltimetryMode() {
        int programType = getProgramType();
        return programType == 2;
    }

    private boolean isFtpMode() {
        int programType = getProgramType();
        return programType == 5;
    }

    /**
     * Step for the power-button ticks: 5 W in power modes, 1 percentage point in FTP mode, and 1
     * in slope modes.
     */
    private int getPowerIncrementStep() {
        int step = POWER_INCREMENT_STEP;

        if (isFtpMode()) {
            step = PERCENTAGE_INCREMENT_STEP;
        }
        else if (isSlopeMode()) {
            step = SLOPE_INCREMENT_STEP;
        }

        return step;
    }

    /**
     * Builds segmentCount repetitions as pairs: min on even i, max on odd i. The total is split
     * evenly over all 2 × segmentCount segments. Example: 3 reps over 600 s in time mode gives 10
     * min / 6 ≈ 1.667 min each, inserted at position to position + 5 as min, max, min, max, min,
     * max. Values are cast to int, so a slope of 7.5 becomes 7. In distance mode, addSegment
     * stores 1000 m / 6 as 166 m.
     */
    private void createReps(int position, double min, double max, int timeOrDistance, int segmentCount) {
        // NOTE: one "repetition" is in fact two segments

        int segmentsPerRep = 2;
        int count = segmentCount * segmentsPerRep;

        double durationAdjusted = 0.0;

        if (isTimeMode()) {
            durationAdjusted = (double)timeOrDistance / 60.0;
        }
        else if (isDistanceMode()) {
            durationAdjusted = timeOrDistance;
        }

        // note: durationAdjusted is actually a duration in minutes or a distance in meters,
        // so yes, it can be a real number
        double step = durationAdjusted / (double)count;
        // used tracks the total handed out so far; the check trims the last step only when the
        // floating-point sum would pass the requested total.
        double used = 0.0;
        for (int i = 0; i < count; ++i) {
            double value = (i % 2 == 1) ? max : min;
            double actualStep = step;
            // l'ultimo passo non deve superare il totale richiesto
            if ((used + step) > durationAdjusted) {
                actualStep = durationAdjusted - used;
            }
            addSegment((int)value, actualStep, position + i);
            used += actualStep;
        }
    }

    /**
     * Builds segmentCount segments whose values rise linearly from min to max, each taking total /
     * segmentCount. Example: 100 W to 200 W in 3 steps over 600 s gives stepFactor 50 and segments
     * of 100, 150 and 200 W, 3.333 min each. A count of 0 or 1 adds nothing, which also keeps the
     * divisor segmentCount − 1 nonzero.
     */
    private void createAscending(int position, double min, double max, int timeOrDistance, int segmentCount) {
        if (segmentCount <= 1) {
            return;
        }

        double durationAdjusted = 0.0;

        if (isTimeMode()) {
            durationAdjusted = (double)timeOrDistance / 60.0;
        }
        else if (isDistanceMode()) {
            durationAdjusted = timeOrDistance;
        }

        // note: durationAdjusted is actually a duration in minutes or a distance in meters,
        // so yes, it can be a real number
        double step = durationAdjusted / (double)segmentCount;
        double stepFactor = (max - min) / (double)(segmentCount - 1);

        double used = 0.0;
        for (int i = 0; i < segmentCount; ++i) {
            // Math.min clamps any rounding overshoot of the last step back to max before the int
            // cast.
            int value = (int)Math.min(max, min + ((double)i * stepFactor));
            double actualStep = step;
            // l'ultimo passo non deve superare il totale richiesto
            if ((used + step) > durationAdjusted) {
                actualStep = durationAdjusted - used;
            }
            addSegment(value, actualStep, position + i);
            used += actualStep;
        }
    }

    /**
     * Mirror of createAscending: values fall from max toward min, for example 200, 150 and 100 W
     * for 3 steps. Math.max keeps them from dropping below min, and a count of 0 or 1 adds
     * nothing.
     */
    private void createDescending(int position, double min, double max, int timeOrDistance, int segmentCount) {
        if (segmentCount <= 1) {
            return;
        }

        double durationAdjusted = 0.0;

        if (isTimeMode()) {
            durationAdjusted = (double)timeOrDistance / 60.0;
        }
        else if (isDistanceMode()) {
            durationAdjusted = timeOrDistance;
        }

        // note: durationAdjusted is actually a duration in minutes or a distance in meters,
        // so yes, it can be a real number
        double step = durationAdjusted / (double)segmentCount;
        double stepFactor = (max - min) / (double)(segmentCount - 1);

        double used = 0.0;
        for (int i = 0; i < segmentCount; ++i) {
            int value = (int)Math.max(min, max - ((double)i * stepFactor));
            double actualStep = step;
            // l'ultimo passo non deve superare il totale richiesto
            if ((used + step) > durationAdjusted) {
                actualStep = durationAdjusted - used;
            }
            addSegment(value, actualStep, position + i);
            used += actualStep;
        }
    }

    /**
     * Returns -1 before the view exists; otherwise it returns the chart's selected index, which
     * callers range-check against segments before use.
     */
    private int getCurrentSelectedPosition() {
        if (programEditor == null) {
            return -1;
        }
        return programEditor.getSelectedIndex();
    }

    /**
     * Sets the axis value of one segment: seconds are turned into minutes in time modes (90 s
     * becomes 1.5 min), and meters are stored as is in distance modes. Values of zero or less are
     * dropped, so a held minus button stops at a 5 s or 100 m segment. The totals are then
     * recomputed from all segments rather than adjusted, and the chart and both summaries are
     * redrawn.
     */
    private void setSegmentDuration(int position, int duration) {
        if (duration <= 0) {
            // nop, no stupid stuff here
            return;
        }
        if (isTimeMode()) {
            Logging.verbose("Impostata durata del segmento " + position + " a " + duration + "s");
        }
        else if (isDistanceMode()) {
            Logging.verbose("Impostata distanza del segmento " + position + " a " + duration + "m");
        }

        if (position >= 0 && position < segments.size()) {
            Program.Segment segment = segments.get(position);
            if (isTimeMode()) {
                segment.setDuration((double)duration / 60.0);  // seconds -> minutes
            }
            else if (isDistanceMode()) {
                segment.setDistance(duration);
            }

            // Work is power times seconds: 200 W over 3 min adds 200 × 3 × 60 = 36000. Work only
            // accumulates in power/time mode, and the int sum truncates at each step. The total that
            // does not belong to the current mode is written as zero.
            double totalTime = 0.0;
            int totalDistance = 0;
            int totalWork = 0;
            for (Program.Segment seg : segments) {
                if (isTimeMode()) {
                    double segDuration = seg.getDuration();
                    if (isPowerMode()) {
                        totalWork += (double)seg.getPower() * segDuration * 60.0;
                    }
                    totalTime += segDuration;
                }
                else if (isDistanceMode()) {
                    totalDistance += seg.getDistance();
                }
            }
            program.setTotalWork(totalWork);
            program.setTotalMinutes(totalTime);
            program.setTotalDistance(totalDistance);

            programEditor.displayProgram(segments);
            updateSegmentData();
            updateProgramData();
        }
    }

    /**
     * Changes one segment's power or FTP percentage and adjusts totalWork by the difference
     * instead of summing again. A 3 min segment going from 100 W to 150 W adds 150 × 180 − 100 ×
     * 180 = 27000 − 18000 = 9000. FTP mode leaves the total unchanged. Values of zero or less are
     * ignored, so a held minus button stops before reaching zero.
     */
    private void setSegmentPower(int position, int power) {
        if (power <= 0) {
            // nop, no stupid stuff here
            return;
        }
        Logging.verbose("Impostata potenza del segmento " + position + " a " + power + "W");
        if (position >= 0 && position < segments.size()) {
            Program.Segment segment = segments.get(position);
            // The old duration and power are read before setPower, so the subtracted term uses the
            // previous value.
            double physDuration = segment.getDuration();
            double physPower = (double)segment.getPower();
            segment.setPower(power);
            int newTotalWork = program.getTotalWork() +
                    ((int)((double)segment.getPower() * segment.getDuration() * 60.0)) -
                    ((int)(physDuration * physPower * 60.0));
            if (!isFtpMode()) {
                program.setTotalWork(newTotalWork);
            }
            programEditor.displayProgram(segments);
            updateSegmentData();
            updateProgramData();
        }
    }

    /**
     * Slopes have no lower bound here: zero and negative values are stored as given. No stored
     * total depends on slope, and updateProgramData recomputes the average slope.
     */
    private void setSegmentSlope(int position, double slope) {
        Logging.verbose("Impostata pendenza del segmento " + position + " a " + slope);
        if (position >= 0 && position < segments.size()) {
            Program.Segment segment = segments.get(position);
            segment.setSlope(slope);
            programEditor.displayProgram(segments);
            updateSegmentData();
            updateProgramData();
        }
    }

    /**
     * Inserts a new segment at position, which must lie in 0..size or ArrayList.add throws.
     * powerOrSlope is stored as an int power or as a slope, and timeOrDistance as minutes or as
     * int meters, depending on the mode. All indexes are then renumbered, the totals get the new
     * segment's share, and the new segment becomes the selection with the chart rescaled to fit.
     */
    private void addSegment(double powerOrSlope, double timeOrDistance, int position) {
        Logging.verbose("Aggiunta di un segmento in posizione: " + position);

        Program.Segment segment = new Program.Segment();

        if (isPowerMode() || isFtpMode()) {
            segment.setPower((int)powerOrSlope);
        }
        else if (isSlopeMode()) {
            segment.setSlope(powerOrSlope);
        }

        if (isTimeMode()) {
            segment.setDuration(timeOrDistance);
        }
        else if (isDistanceMode()) {
            segment.setDistance((int)timeOrDistance);
        }

        segments.add(position, segment);

        // renumber the segments
        for (int i = 0; i < segments.size(); ++i) {
            Program.Segment seg = segments.get(i);
            seg.setIndex(i);
        }

        // Work is tracked only in power/time mode, as power × minutes × 60; the totals for the
        // axis not in use stay untouched.
        if (isTimeMode() && isPowerMode()) {
            int oldWork = program.getTotalWork();
            int deltaWork = (int)((double)segment.getPower() * segment.getDuration() * 60.0);
            program.setTotalWork(oldWork + deltaWork);
        }
        if (isTimeMode()) {
            double oldDuration = program.getTotalMinutes();
            program.setTotalMinutes(oldDuration + segment.getDuration());
        }
        if (isDistanceMode()) {
            int oldDistance = program.getTotalDistance();
            program.setTotalDistance(oldDistance + segment.getDistance());
        }

        // The selection is set before the redraw, so updateSegmentData reads the new segment's
        // values.
        programEditor.setSelectedIndex(position);
        programEditor.scaleAndRecenter(true);
        programEditor.displayProgram(segments);
        updateSegmentData();
        updateProgramData();
        if (isWizardStep0Visible()) {
            hideWizardStep0();
        }

        needsSaving = true;
        enableSaveButton();

        programEditor.setSelectedIndex(position);
    }

    /**
     * Removes the segment at position, which callers have range-checked, renumbers only the
     * segments after it and subtracts its share from the totals, mirroring addSegment. The
     * previous segment becomes selected, and deleting index 0 passes -1 to the chart. Emptying the
     * list brings back wizard step 0 and hides the editing controls.
     */
    private void deleteSegment(int position) {
        Logging.verbose("Rimozione del segmento in posizione: " + position);

        Program.Segment segment = segments.remove(position);
        for (int i = position; i < segments.size(); ++i) {
            segments.get(i).setIndex(i);
        }

        if (isTimeMode() && isPowerMode()) {
            int oldWork = program.getTotalWork();
            int deltaWork = (int)(segment.getDuration() * (double)segment.getPower() * 60.0);
            program.setTotalWork(oldWork - deltaWork);
        }
        if (isTimeMode()) {
            double oldDuration = program.getTotalMinutes();
            program.setTotalMinutes(oldDuration - segment.getDuration());
        }
        if (isDistanceMode()) {
            int oldDistance = program.getTotalDistance();
            program.setTotalDistance(oldDistance - segment.getDistance());
        }

        int newPosition = position - 1;
        programEditor.setSelectedIndex(newPosition);
        programEditor.scaleAndRecenter(true);
        programEditor.displayProgram(segments);
        updateSegmentData();
        updateProgramData();

        needsSaving = true;
        enableSaveButton();

        if (segments.isEmpty()) {
            // cancelled all segments, hide the controls and show the wizard step 0
            showWizardStep0();
            hideControls();
        }
    }

    /**
     * Sends PROGRAM_SAVE_REQUESTED with the program and segments to the controller, then clears
     * the flag and disables the button. Nothing happens without a controller or when needsSaving
     * is false, so a second press does nothing until the next change.
     */
    private void save() {
        if (program != null) {
            if (controller != null) {
                if (needsSaving) {
                    Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.PROGRAM_SAVE_REQUESTED);
                    event.putParcelable(BaseTrainingController.Keys.PROGRAM, program);
                    event.putParcelableArrayList(BaseTrainingController.Keys.SEGMENTS, segments);
                    controller.handleEvent(event);
                    needsSaving = false;
                    disableSaveButton();
                }
            }
        }
    }

    /**
     * Recomputes averages weighted by each segment's length on the active axis, then refreshes the
     * summary row. Example in time mode: 100 W for 2 min and 200 W for 3 min give (200 + 600) / 5
     * = 160, shown as "160.0". It returns early when the fragment is not attached, because
     * getResources needs a host.
     */
    private void updateProgramData() {
        if (!isAdded()) {
            return;
        }

        double averageTimeOrDistance = 0.0;
        double averagePower = 0.0;
        double averageSlope = 0.0;
        double work = 0.0;
        double slopeWork = 0.0;

        for (Program.Segment segment : segments) {
            if (isTimeMode()) {
                averageTimeOrDistance += segment.getDuration();
                work += (double)segment.getPower() * segment.getDuration();
                slopeWork += segment.getSlope() * segment.getDuration();
            }
            if (isDistanceMode()) {
                averageTimeOrDistance += (double)segment.getDistance();
                work += (double)(segment.getPower() * segment.getDistance());
                slopeWork += segment.getSlope() * (double)segment.getDistance();
            }
        }

        // Guards the division: an empty list or lengths that sum to zero leave both averages at 0.
        if (averageTimeOrDistance != 0.0) {
            averagePower = work / averageTimeOrDistance;
            averageSlope = slopeWork / averageTimeOrDistance;
        }

        program.setAveragePower(averagePower);
        program.setAverageSlope(averageSlope);

        // An empty program shows grey ellipses and hides the unit labels; otherwise the values are
        // drawn in the accent color.
        if (segments.isEmpty()) {
            int color = ResourcesCompat.getColor(getResources(), R.color.rv_list_item_grey_label, null);

            segmentNumberView.setText(R.string.ellipsis);
            segmentNumberView.setTextColor(color);

            averagePowerView.setText(R.string.ellipsis);
            averagePowerView.setTextColor(color);

            totalDurationView.setText(R.string.ellipsis);
            totalDurationView.setTextColor(color);

            averagePowerUnitView.setVisibility(View.GONE);
            totalDurationUnitView.setVisibility(View.GONE);
        }
        else {
            int color = ResourcesCompat.getColor(getResources(), R.color.met_red, null);

            segmentNumberView.setText(String.format(Locale.getDefault(), "%d", segments.size()));
            segmentNumberView.setTextColor(color);

            if (isPowerMode() || isFtpMode()) {
                averagePowerView.setText(String.format(Locale.getDefault(), "%.1f", averagePower));
            }
            else if (isSlopeMode()) {
                averagePowerView.setText(String.format(Locale.getDefault(), "%.1f", averageSlope));
            }
            averagePowerView.setTextColor(color);

            // Time totals print as mm:ss or HH:mm:ss. Distance totals print with one decimal in km
            // or miles, using the locale's separator, so 4500 m prints "4.5" in kilometers. The
            // total unit label is made visible only in distance modes.
            if (isTimeMode()) {
                totalDurationView.setText(getFormattedTime(averageTimeOrDistance));
            }
            if (isDistanceMode()) {
                int distanceUnits = getDistanceUnits();
                double distance = averageTimeOrDistance / 1000.0;

                StringBuilder builder = new StringBuilder();
                if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
                    builder.append(String.format(Locale.getDefault(), "%1$.1f", distance));
                }
                else {
                    distance = Converters.convertKilometersToMiles(distance);
                    builder.append(String.format(Locale.getDefault(), "%1$.1f", distance));
                }
                totalDurationView.setText(builder.toString());
            }
            totalDurationView.setTextColor(color);

            averagePowerUnitView.setVisibility(View.VISIBLE);
            if (isDistanceMode()) {
                totalDurationUnitView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Writes the selected segment's value and length into the edit controls; without a valid
     * selection the fields keep their previous text. Time shows as a clock with the unit label
     * cleared, and distance shows up to one decimal plus km or miles.
     */
    private void updateSegmentData() {
        if (!isAdded()) {
            return;
        }

        int selectedSegmentPosition = getCurrentSelectedPosition();
        if (selectedSegmentPosition >= 0 && selectedSegmentPosition < segments.size()) {
            Program.Segment selectedSegment = segments.get(selectedSegmentPosition);
            if (isPowerMode() || isFtpMode()) {
                int power = selectedSegment.getPower();
                currentSegmentPowerView.setText(String.format(Locale.getDefault(), "%d", power));
            }
            else if (isSlopeMode()) {
                double slope = selectedSegment.getSlope();
                // The DecimalFormat output ("7.5" for 7.5, "10" for 10.0) is used as the format
                // string; it holds no % conversion, so String.format returns it unchanged.
                String format = sDecimalFormat.format(slope);
                currentSegmentPowerView.setText(String.format(Locale.getDefault(), format, slope));
            }
            if (isTimeMode()) {
                String duration = getFormattedTime(selectedSegment.getDuration());
                currentSegmentDurationView.setText(duration);

                // nasconde l'unità di misura del segmento (utile solo nelle modalità a distanza)
                segmentDurationUnit.setText(null);
            }
            else if (isDistanceMode()) {
                String distance = getFormattedDistance(selectedSegment.getDistance());
                currentSegmentDurationView.setText(distance);

                int distanceUnits = getDistanceUnits();
                if (distanceUnits == Constants.DistanceUnits.KILOMETERS) {
                    segmentDurationUnit.setText(R.string.unit_km);
                }
                else {
                    segmentDurationUnit.setText(R.string.unit_miles);
                }
                segmentDurationUnit.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tablet layouts also switch the button background between green and grey; on phones only the
     * enabled state changes.
     */
    private void enableSaveButton() {
        if (saveButton != null) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                saveButton.setBackgroundResource(R.drawable.v2_green_button_bg);
            }
            saveButton.setEnabled(true);
        }
    }

    private void disableSaveButton() {
        if (saveButton != null) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                saveButton.setBackgroundResource(R.drawable.v2_grey_button_bg);
            }
            saveButton.setEnabled(false);
        }
    }

    /**
     * Opens the editor for the selected segment with its current values, with the duration
     * converted to whole seconds (2.5 min becomes 150 s). Setting the type to SINGLE makes the
     * overlay build a single-segment form.
     */
    private void onEditRequested() {
        segmentToCreateType = SegmentType.SINGLE;

        int position = getCurrentSelectedPosition();
        if (position >= 0 && position < segments.size()) {
            Program.Segment segment = segments.get(position);
            int power = segment.getPower();
            double slope = segment.getSlope();
            int duration = (int)Math.round(segment.getDuration() * 60.0);  // minutes -> seconds
            int distance = segment.getDistance();

            if (isTabletLandscape()) {
                // in landscape on a tablet, the dialog is shown as an overlay in
                // the layout, instead of as a (modal) dialog
                int altitudeMin = programEditor.getStartAltitude(position);
                int altitudeMax = programEditor.getEndAltitude(position);
                // The slope is rebuilt from the chart's altitudes: start 50 m and end 80 m over
                // 600 m give 30 / 600 × 100 = 5 %. A zero distance keeps the stored slope.
                int altimetryDelta = altitudeMax - altitudeMin;
                if (distance != 0) {
                    slope = ((double)altimetryDelta / (double)distance) * 100.0;
                }
                openTabletLandscapeOverlay(power, slope, duration, distance, true);
            }
            else {
                // not in landscape on a tablet, use a (modal) dialog
                openEditDialog(power, slope, duration, distance);
            }
        }
    }

    /**
     * Prepares default values for the pending segment type, then opens the creation dialog or, on
     * a tablet in landscape, the overlay. Singles start at 180 s or 1000 m and sequences at 600 s
     * or 1000 m. With miles selected, the distance becomes one mile in meters for both kinds. The
     * axis not in use is passed as 0.
     */
    private void onCreateRequested() {
        int duration;
        int distance;

        if (isTimeMode()) {
            duration = (int)Math.round(DEFAULT_SEGMENT_DURATION * 60.0);  // minutes -> seconds
            if (segmentToCreateType != SegmentType.SINGLE) {
                duration = (int)Math.round(DEFAULT_SEQUENCE_DURATION * 60.0);  // minutes -> seconds
            }
        }
        else {
            duration = 0;
        }

        if (isDistanceMode()) {
            distance = DEFAULT_SEGMENT_DISTANCE;
            if (segmentToCreateType != SegmentType.SINGLE) {
                distance = DEFAULT_SEQUENCE_DISTANCE;
            }

            if (getDistanceUnits() == Constants.DistanceUnits.MILES) {
                distance = (int)Math.round(Converters.convertMilesToKilometers(1.0) * 1000.0);  // km -> meters
            }
        }
        else {
            distance = 0;
        }

        try {
            if (isTabletLandscape()) {
                // in landscape on a tablet, the dialog is shown as an overlay in
                // the layout, instead of as a (modal) dialog
                int power = DEFAULT_SEGMENT_POWER;
                double slope = DEFAULT_SEGMENT_SLOPE;
                openTabletLandscapeOverlay(power, slope, duration, distance, false);
            }
            else {
                // not in landscape on a tablet, use a (modal) dialog
                int power = DEFAULT_SEGMENT_POWER;
                double slope = DEFAULT_SEGMENT_SLOPE;
                openCreateSegmentDialog(power, slope, duration, distance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null-safe visibility checks and toggles. Showing the controls hides wizard step 1 and hiding
     * them shows it, so when both views exist one of them is visible.
     */
    private boolean isControlsVisible() {
        return controlsView != null && controlsView.getVisibility() == View.VISIBLE;
    }

    private void showControls() {
        if (wizardStep1View != null) {
            wizardStep1View.setVisibility(View.GONE);
        }

        if (controlsView != null) {
            controlsView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isWizardStep0Visible() {
        return wizardStep0View != null && wizardStep0View.getVisibility() == View.VISIBLE;
    }

    private void hideControls() {
        if (controlsView != null) {
            controlsView.setVisibility(View.GONE);
        }

        if (wizardStep1View != null) {
            wizardStep1View.setVisibility(View.VISIBLE);
        }
    }

    private void showWizardStep0() {
        if (wizardStep0View != null) {
            wizardStep0View.setVisibility(View.VISIBLE);
        }
    }

    private void hideWizardStep0() {
        if (wizardStep0View != null) {
            wizardStep0View.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a time of day by zeroing hour, minute and millisecond, then setting SECOND to the
     * whole count. The lenient Calendar carries the overflow into minutes and hours, so 3725 s
     * becomes 01:02:05. Counts below 3600 use mm:ss, for example 150 s prints "02:30".
     */
    private String getFormattedTime(int seconds) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, seconds);

        Date date = calendar.getTime();
        sHourMinSecFormat.setTimeZone(calendar.getTimeZone());
        sMinSecFormat.setTimeZone(calendar.getTimeZone());

        String s;
        if (seconds >= 60 * 60) {
            s = sHourMinSecFormat.format(date);
        }
        else {
            s = sMinSecFormat.format(date);
        }

        return s;
    }

    /**
     * Fits the whole program into view again and redraws it.
     */
    private void recenter() {
        programEditor.scaleAndRecenter(true);
        programEditor.displayProgram(segments);
    }

    private void zoomIn() {
        programEditor.increaseZoom();
    }

    private void zoomOut() {
        programEditor.decreaseZoom();
    }

    /**
     * Index after which a segment is inserted when nothing is selected, so the new one is
     * appended. With 4 segments this returns 3 and the segment lands at 4; with an empty list it
     * returns -1 and the segment lands at 0.
     */
    private int getDefaultPositionForInsert() {
        return segments.size() - 1;
    }

    /**
     * Opens the modal edit dialog for the selected segment. Altimetry segments are edited as start
     * and end altitudes read from the chart, with count 1 and type SINGLE. Other modes get the
     * plain edit dialog with power, slope, duration and distance.
     */
    private void openEditDialog(int power, double slope, int duration, int distance) {
        int distanceUnits = getDistanceUnits();

        try {
            DialogFragment dialog;
            int programType = getProgramType();
            if (isAltimetryMode()) {
                int position = programEditor.getSelectedIndex();
                int altitudeMin = programEditor.getStartAltitude(position);
                int altitudeMax = programEditor.getEndAltitude(position);
                int amount = 1;
                dialog = EditProgramDialogFactory.getInstance().newEditAltimetryDialog(
                        SegmentType.SINGLE, altitudeMin, altitudeMax, amount, duration, distance,
                        programType, distanceUnits);
            }
            else {
                dialog = EditProgramDialogFactory.getInstance().newEditSegmentDialog(
                        power, slope, duration, distance,
                        programType, distanceUnits);
            }
            dialog.show(getChildFragmentManager(), Tags.CREATE_SEGMENT_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Distance unit from the controller's user parameters; kilometers when there is no controller
     * or no parameters.
     */
    private int getDistanceUnits() {
        int distanceUnits = Constants.DistanceUnits.KILOMETERS;
        if (controller != null) {
            Parameters parameters = controller.getParameters();
            if (parameters != null) {
                distanceUnits = parameters.getDistanceUnits();
            }
        }
        return distanceUnits;
    }

    /**
     * Chooses the creation dialog from the pending type and the mode. An altimetry single starts
     * at the end altitude of the segment it will follow (0 at the start of the program) and
     * proposes 100 m as the end. Sequences get 100 to 200 in power and FTP modes or 5 to 25 % in
     * slope modes, with 3 steps. Errors while showing the dialog are printed and swallowed.
     */
    private void openCreateSegmentDialog(int power, double slope, int duration, int distance) {
        int distanceUnits = getDistanceUnits();

        try {
            DialogFragment dialog;
            int programType = getProgramType();
            if (segmentToCreateType == SegmentType.SINGLE) {
                if (isAltimetryMode()) {
                    int startAltitude = 0;
                    if (segmentToCreatePosition >= 0) {
                        startAltitude = programEditor.getEndAltitude(segmentToCreatePosition);
                    }
                    int endAltitude = DEFAULT_ALTIMETRY_MAX;  // meters
                    int amount = 1;
                    dialog = EditProgramDialogFactory.getInstance()
                            .newCreateSegmentSequenceDialog(segmentToCreateType, startAltitude,
                                    endAltitude, amount, duration, distance, programType, distanceUnits);
                }
                else {
                    dialog = EditProgramDialogFactory.getInstance()
                            .newCreateSegmentSingleDialog(power, slope, duration, distance,
                                    programType, distanceUnits);
                }
            }
            else {
                int min = 0;
                int max = 0;
                if (isPowerMode() || isFtpMode()) {
                    min = DEFAULT_SEGMENT_MIN;
                    max = DEFAULT_SEGMENT_MAX;
                }
                else if (isSlopeMode()) {
                    min = DEFAULT_SEGMENT_MIN_SLOPE;
                    max = DEFAULT_SEGMENT_MAX_SLOPE;
                }
                int count = DEFAULT_SEQUENCE_COUNT;
                dialog = EditProgramDialogFactory.getInstance()
                        .newCreateSegmentSequenceDialog(segmentToCreateType, min, max,
                                count, duration, distance, programType, distanceUnits);
            }
            dialog.show(getChildFragmentManager(), Tags.CREATE_SEGMENT_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the name of a new program, pre-filled by ProgramHelper from the current user's ID,
     * or 0 without a user. It does nothing without a controller, and the chosen name comes back
     * through onProgramNameToSave.
     */
    private void openSaveDialog() {
        if (controller != null) {
            long userID = 0;
            User user = controller.getCurrentUser();
            if (user != null) {
                userID = user.getId();
            }
            String defaultProgramName = ProgramHelper.getInstance(getContext()).getDefaultNameForNewProgram(userID);
            DialogFragment dialog = EditProgramDialogFactory.getInstance()
                    .newSelectProgramNameDialogFragment(defaultProgramName);
            try {
                dialog.show(getChildFragmentManager(), Tags.SAVE_PROGRAM_DIALOG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only on a tablet, per the isTablet resource, in landscape; the creation and edit flows
     * then use the overlay instead of a modal dialog. It returns false while the fragment is not
     * attached.
     */
    private boolean isTabletLandscape() {
        boolean value = false;
        if (!isAdded()) {
            return value;
        }
        Resources res = getResources();
        boolean isTablet = res.getBoolean(R.bool.isTablet);
        boolean isLandscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isTablet && isLandscape) {
            value = true;
        }
        return value;
    }

    /**
     * Shows the overlay and replaces the child container with a creation or edit form, tagged
     * CREATE_SEGMENT_DIALOG so closeTabletLandscapeOverlay can find it. In edit mode an altimetry
     * form starts from the selected segment's altitudes; in create mode it starts from the end of
     * the segment it will follow. Sequence forms always open in create mode. While the form is
     * open, the save button shows the insert_new_segment text.
     */
    private void openTabletLandscapeOverlay(int power, double slope, int duration, int distance, boolean editMode) {
        int distanceUnits = getDistanceUnits();

        try {
            View overlay = null;
            int programType = getProgramType();
            View view = getView();
            if (view != null) {
                overlay = view.findViewById(R.id.tablet_edit_segment_overlay);
            }
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
                Fragment fragment;
                FragmentManager manager = getChildFragmentManager();
                if (segmentToCreateType == SegmentType.SINGLE) {
                    if (isAltimetryMode()) {
                        int startAltitude = 0;
                        int endAltitude = DEFAULT_ALTIMETRY_MAX;  // meters
                        if (editMode) {
                            int position = programEditor.getSelectedIndex();
                            startAltitude = programEditor.getStartAltitude(position);
                            endAltitude = programEditor.getEndAltitude(position);
                        }
                        else if (segmentToCreatePosition >= 0) {
                            startAltitude = programEditor.getEndAltitude(segmentToCreatePosition);
                        }
                        int amount = 1;
                        fragment = TabletCreateSegmentSequenceFragment.newInstance(segmentToCreateType, startAltitude,
                                endAltitude, amount, duration, distance, programType, distanceUnits, editMode);
                    }
                    else {
                        fragment = TabletCreateSegmentSingleFragment.newInstance(power, slope, duration, distance,
                                editMode, programType, distanceUnits);
                    }
                }
                else {
                    int min = 0;
                    int max = 0;
                    if (isPowerMode() || isFtpMode()) {
                        min = DEFAULT_SEGMENT_MIN;
                        max = DEFAULT_SEGMENT_MAX;
                    }
                    else if (isSlopeMode()) {
                        min = DEFAULT_SEGMENT_MIN_SLOPE;
                        max = DEFAULT_SEGMENT_MAX_SLOPE;
                    }
                    int count = DEFAULT_SEQUENCE_COUNT;
                    fragment = TabletCreateSegmentSequenceFragment.newInstance(segmentToCreateType, min, max,
                            count, duration, distance, programType, distanceUnits, false);
                }
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
                transaction.replace(R.id.container, fragment, Tags.CREATE_SEGMENT_DIALOG);
                transaction.commit();
                if (saveButton instanceof TextView) {
                    ((TextView)saveButton).setText(R.string.insert_new_segment);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the form fragment with the slide animation, restores the save button text and hides
     * the overlay 360 ms later. The delayed task checks isAdded, so it does nothing once the
     * fragment is detached. Without the overlay in the layout, nothing happens.
     */
    private void closeTabletLandscapeOverlay() {
        View overlay = null;
        View view = getView();
        if (view != null) {
            overlay = view.findViewById(R.id.tablet_edit_segment_overlay);
        }
        if (overlay != null) {
            try {
                FragmentManager manager = getChildFragmentManager();
                Fragment fragment = manager.findFragmentByTag(Tags.CREATE_SEGMENT_DIALOG);
                if (fragment != null) {
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
                    transaction.remove(fragment);
                    transaction.commit();
                }
                final View overlayView = overlay;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            overlayView.setVisibility(View.GONE);
                        }
                    }
                }, 360);
                if (saveButton instanceof TextView) {
                    ((TextView)saveButton).setText(R.string.button_save);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A Runnable that keeps reposting itself while a + or - button is held: the start methods arm
     * it and run the first tick, and stopAdjusting ends it.
     */
    private interface AdjustableTask extends Runnable {
        void startIncreasing();
        void startDecreasing();
        void stopAdjusting();
    }

    /**
     * Repeats the power or slope change every 250 ms while a button is held. Holding + on a 100 W
     * segment for about a second gives ticks near 0, 250, 500, 750 and 1000 ms, reaching 125 W.
     * The save button is disabled during the hold and enabled on release.
     */
    private final AdjustableTask adjustPowerTask = new AdjustableTask() {
        private boolean isIncreasing;
        private boolean isDecreasing;

        @Override
        public void startIncreasing() {
            // Only one direction flag is set at a time, so a tick never applies both directions.
            isDecreasing = false;
            isIncreasing = true;
            increasePowerButton.setBackgroundColor(activeControlColor);
            if (mainHandler != null) {
                mainHandler.post(this);
            }
            disableSaveButton();
        }

        @Override
        public void startDecreasing() {
            isIncreasing = false;
            isDecreasing = true;
            decreasePowerButton.setBackgroundColor(activeControlColor);
            if (mainHandler != null) {
                mainHandler.post(this);
            }
            disableSaveButton();
        }

        // removeCallbacks drops the pending repeat, and both button colors are reset whichever one
        // was held. needsSaving is set even when no tick changed anything.
        @Override
        public void stopAdjusting() {
            if (mainHandler != null) {
                mainHandler.removeCallbacks(this);
            }
            isIncreasing = false;
            isDecreasing = false;
            increasePowerButton.setBackgroundColor(inactiveControlColor);
            decreasePowerButton.setBackgroundColor(inactiveControlColor);
            needsSaving = true;
            enableSaveButton();
        }

        // Applies one step to the currently selected segment: getPowerIncrementStep for power and
        // FTP, 1.0 for slope modes. Without a valid selection the tick changes nothing, but the
        // loop keeps running until release.
        private void onTick() {
            int position = getCurrentSelectedPosition();

            if (isIncreasing) {
                if (position >= 0 && position < segments.size()) {
                    if (isPowerMode() || isFtpMode()) {
                        Program.Segment segment = segments.get(position);
                        int power = segment.getPower();
                        setSegmentPower(position, power + getPowerIncrementStep());
                    } else if (isSlopeMode()) {
                        Program.Segment segment = segments.get(position);
                        double slope = segment.getSlope();
                        setSegmentSlope(position, slope + 1.0);
                    }
                }
            } else if (isDecreasing) {
                if (position >= 0 && position < segments.size()) {
                    if (isPowerMode() || isFtpMode()) {
                        Program.Segment segment = segments.get(position);
                        int power = segment.getPower();
                        setSegmentPower(position, power - getPowerIncrementStep());
                    } else if (isSlopeMode()) {
                        Program.Segment segment = segments.get(position);
                        double slope = segment.getSlope();
                        setSegmentSlope(position, slope - 1.0);
                    }
                }
            }
        }

        // Runs one tick, then schedules the next only while a direction flag is still set.
        @Override
        public void run() {
            onTick();
            if (mainHandler != null && (isIncreasing || isDecreasing)) {
                mainHandler.postDelayed(this, 250);
            }
        }
    };

    /**
     * Same repeat loop for the segment length: 5 s per tick in time modes, 100 m in distance
     * modes. Minutes are first rounded to whole seconds, so holding + on a 2.5 min segment for two
     * ticks goes 150 → 155 → 160 s.
     */
    private final AdjustableTask adjustDurationTask = new AdjustableTask() {
        private boolean isIncreasing;
        private boolean isDecreasing;

        @Override
        public void startIncreasing() {
            isDecreasing = false;
            isIncreasing = true;
            increaseDurationButton.setBackgroundColor(activeControlColor);
            if (mainHandler != null) {
                mainHandler.post(this);
            }
            disableSaveButton();
        }

        @Override
        public void startDecreasing() {
            isIncreasing = false;
            isDecreasing = true;
            decreaseDurationButton.setBackgroundColor(activeControlColor);
            if (mainHandler != null) {
                mainHandler.post(this);
            }
            disableSaveButton();
        }

        @Override
        public void stopAdjusting() {
            if (mainHandler != null) {
                mainHandler.removeCallbacks(this);
            }
            isIncreasing = false;
            isDecreasing = false;
            increaseDurationButton.setBackgroundColor(inactiveControlColor);
            decreaseDurationButton.setBackgroundColor(inactiveControlColor);
            needsSaving = true;
            enableSaveButton();
        }

        private void onTick() {
            int position = getCurrentSelectedPosition();

            if (isIncreasing) {
                if (position >= 0 && position < segments.size()) {
                    // Only the step of the active axis is nonzero, so the sum adds either seconds
                    // or meters, and setSegmentDuration reads the value by the same axis.
                    int timeStep = 0;
                    int duration = 0;
                    if (isTimeMode()) {
                        timeStep = DURATION_INCREMENT_STEP;
                        duration = (int)Math.round(segments.get(position).getDuration() * 60.0);  // minutes -> seconds;
                    }
                    int distanceStep = 0;
                    if (isDistanceMode()) {
                        distanceStep = DISTANCE_INCREMENT_STEP;
                        duration = segments.get(position).getDistance();
                    }
                    setSegmentDuration(position, duration + timeStep + distanceStep);
                }
            } else if (isDecreasing) {
                if (position >= 0 && position < segments.size()) {
                    int timeStep = 0;
                    int duration = 0;
                    if (isTimeMode()) {
                        timeStep = DURATION_INCREMENT_STEP;
                        duration = (int)Math.round(segments.get(position).getDuration() * 60.0);  // minutes -> seconds;
                    }
                    int distanceStep = 0;
                    if (isDistanceMode()) {
                        distanceStep = DISTANCE_INCREMENT_STEP;
                        duration = segments.get(position).getDistance();
                    }
                    setSegmentDuration(position, duration - timeStep - distanceStep);
                }
            }
        }

        @Override
        public void run() {
            onTick();
            if (mainHandler != null && (isIncreasing || isDecreasing)) {
                mainHandler.postDelayed(this, 250);
            }
        }
    };

    /**
     * Argument keys: PROGRAM_ID is set only for a stored program, while PROGRAM_TYPE is set by
     * both factories.
     */
    private static class Arguments {
        static final String PROGRAM_ID = KEY_CREATOR.argument("PROGRAM_ID");
        static final String PROGRAM_TYPE = KEY_CREATOR.argument("PROGRAM_TYPE");
    }

    /**
     * Keys of the bundle kept through StateFragment, written in onSaveInstanceState and read in
     * onActivityCreated.
     */
    private static class Keys {
        static final String PROGRAM = KEY_CREATOR.key("PROGRAM");
        static final String SEGMENTS = KEY_CREATOR.key("SEGMENTS");
        static final String SELECTED_SEGMENT_INDEX = KEY_CREATOR.key("SELECTED_SEGMENT_INDEX");
        static final String NEEDS_SAVING = KEY_CREATOR.key("NEEDS_SAVING");
    }

    /**
     * Fragment tags. CREATE_SEGMENT_DIALOG is shared by the phone dialogs and the tablet overlay
     * form, and closing the overlay looks the form up by it.
     */
    private static class Tags {
        static final String CONFIRM_EXIT_DIALOG = KEY_CREATOR.tag("CONFIRM_EXIT_DIALOG");
        static final String CREATE_SEGMENT_DIALOG = KEY_CREATOR.tag("CREATE_SEGMENT_DIALOG");
        static final String SAVE_PROGRAM_DIALOG = KEY_CREATOR.tag("SAVE_PROGRAM_DIALOG");
    }

    /**
     * Kinds of segment the palette can create, with NONE meaning no creation is pending. The
     * values are passed to the dialog factories and come back as the sequence callback's type.
     */
    public static class SegmentType {
        public static final int SINGLE = 0;
        public static final int ASCENDING = 1;
        public static final int DESCENDING = 2;
        public static final int REPS = 3;

        public static final int NONE = -1;

        private SegmentType() {}
    }
}
