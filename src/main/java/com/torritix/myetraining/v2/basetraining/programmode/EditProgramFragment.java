/*
 * Lets the user build a new training program or edit a stored one as a list of segments, each with
 * a power in watts and a duration in minutes. The Program and the segment list live here; child
 * fragments read them through the delegate getters, and the Program's total work and total minutes
 * are updated on every add, delete or change. The ProgramEditor view and an EditSegmentFragment
 * report edits back as callbacks. Each edit updates the list, redraws the editor, refreshes the
 * top fragment being shown and marks the program as unsaved. The top area swaps between
 * ProgramDataFragment and EditSegmentFragment, and save, back and help requests leave as event
 * bundles sent to the hosting BaseTrainingController.
 */
package com.torritix.myetraining.v2.basetraining.programmode;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ProgramHelper;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.gui.ProgramEditor;
import com.torritix.myetraining.v2.gui.SegmentIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class EditProgramFragment extends Fragment
    implements ProgramEditor.ProgramEditorDelegate,
               ProgramDataFragment.ProgramDataFragementDelegate,
               EditSegmentFragment.EditSegmentFragmentDelegate,
               TrainingDialogFactory.ConfirmExitCallbacks,
               View.OnClickListener {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(EditProgramFragment.class);

    /**
     * Both child fragments that fill the top area are added under TOP_FRAGMENT, so
     * updateProgramData finds the current one with a single lookup.
     */
    private static class Tags {
        static final String TOP_FRAGMENT = KEY_CREATOR.tag("TOP_FRAGMENT");
        static final String CONFIRM_EXIT_DIALOG = KEY_CREATOR.tag("CONFIRM_EXIT_DIALOG");
    }

    /**
     * Keys for the bundle handed to StateFragment in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    private static class Keys {
        static final String PROGRAM = KEY_CREATOR.key("PROGRAM");
        static final String SEGMENTS = KEY_CREATOR.key("SEGMENTS");
        static final String SELECTED_SEGMENT_INDEX = KEY_CREATOR.key("SELECTED_SEGMENT_INDEX");
        static final String IS_SHOWING_SETTINGS = KEY_CREATOR.key("IS_SHOWING_SEGMENTS");
        static final String NEEDS_SAVING = KEY_CREATOR.key("NEEDS_SAVING");
    }

    /**
     * Present only when a stored program is opened; without it onActivityCreated creates a new
     * program.
     */
    private static class Arguments {
        static final String PROGRAM_ID = KEY_CREATOR.argument("PROGRAM_ID");
    }

    private static final double DEFAULT_SEGMENT_DURATION = 3.0; // in minutes.
    private static final int DEFAULT_SEGMENT_POWER = 100; // in watts.

    /**
     * The id is read back from the arguments in onActivityCreated to load the program and its
     * segments.
     */
    public static EditProgramFragment newInstance(long programId) {
        Bundle args = new Bundle();
        args.putLong(Arguments.PROGRAM_ID, programId);

        EditProgramFragment fragment = new EditProgramFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Without arguments the fragment starts a new program holding one default segment.
     */
    public static EditProgramFragment newInstance() {
        return new EditProgramFragment();
    }

    /**
     * Stays null when the hosting activity does not implement BaseTrainingController; the
     * event-sending paths check for that.
     */
    private BaseTrainingController container;
    private ProgramEditor programEditor;
    private SegmentIndicatorView segmentIndicator;
    private View newSegmentButton;
    private View settingsButton;
    private View backButton;
    private View helpButton;
    private View saveButton;
    private TextView editingValueView;

    // state
    private boolean isShowingSettings;
    /**
     * Set by each applied edit, including the default segment added to a new program, and cleared
     * only by save; while set, the back button asks for confirmation instead of leaving.
     */
    private boolean needsSaving;
    private Program program;
    /**
     * The live segment list: getProgramSegments hands out this same list, and addSegment and
     * deleteSegment keep each segment's index equal to its position.
     */
    private final ArrayList<Program.Segment> segments = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof BaseTrainingController) {
            this.container = (BaseTrainingController) context;
        }
    }

    /**
     * Only looks up views and hooks the editor delegate; listeners are attached in onStart and
     * content is filled in onActivityCreated once the starting state is known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.v2_fragment_edit_program, container, false);

        newSegmentButton = v.findViewById(R.id.new_segment_button);
        settingsButton = v.findViewById(R.id.gear_button);
        backButton = v.findViewById(R.id.back_button);
        saveButton = v.findViewById(R.id.save_button);
        helpButton = v.findViewById(R.id.help_button);

        programEditor = v.findViewById(R.id.program_editor);
        programEditor.setDelegate(this);
        segmentIndicator = v.findViewById(R.id.segment_indicator);

        editingValueView = v.findViewById(R.id.editing_value_view);
        editingValueView.setTextColor(0xFFFFFF00);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Recupero lo stato salvato.
        Bundle savedState = StateFragment.getState(this);

        // State comes from StateFragment, not from savedInstanceState; null means a fresh start
        // rather than a restore.
        if (savedState == null) {
            // Mi accerto se devo modificare un programma salvato o aggiungerne uno nuovo.
            if (getArguments() == null || !getArguments().containsKey(Arguments.PROGRAM_ID)) {
                // A new program needs the host's current user to pick a default name, so this path
                // requires container to be set.
                User user = container.getCurrentUser();
                ProgramHelper helper = ProgramHelper.getInstance(getActivity());

                // Stato iniziale per un nuovo programma
                program = new Program();
                program.setName(helper.getDefaultNameForNewProgram(user.getId()));

                // Starts the program with one 100 W, 3-minute segment at index 0; addSegment also
                // adds its work to the totals and sets needsSaving, and its updateProgramData
                // finds no top fragment yet, so nothing is refreshed.
                addSegment(0);
            } else {
                long programId = getArguments().getLong(Arguments.PROGRAM_ID);
                ProgramHelper helper = ProgramHelper.getInstance(getActivity());

                program = helper.getProgram(programId);
                segments.addAll(helper.getAllSegments(programId));

                // An opened program starts with its last segment selected.
                programEditor.displayProgram(segments, segments.size() - 1);
            }
        } else {
            program = savedState.getParcelable(Keys.PROGRAM);

            ArrayList<Program.Segment> segments = savedState.getParcelableArrayList(Keys.SEGMENTS);
            if (segments != null) {
                this.segments.addAll(segments);
            }

            // Bundle.getInt falls back to 0 if the key is missing.
            int selectedIndex = savedState.getInt(Keys.SELECTED_SEGMENT_INDEX);

            programEditor.displayProgram(this.segments, selectedIndex);

            // Ripristino lo stato.
            this.isShowingSettings = savedState.getBoolean(Keys.IS_SHOWING_SETTINGS);
            this.needsSaving = savedState.getBoolean(Keys.NEEDS_SAVING);
        }

        // Both fresh-start paths leave isShowingSettings false, so only a restore can reopen the
        // segment settings.
        if (isShowingSettings) {
            showSettings();
        } else {
            showProgramData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registro i listener.
        newSegmentButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
    }

    /**
     * All of this fragment's state goes into a separate bundle handed to StateFragment; none of it
     * is put into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle state = new Bundle();

        // Salvo lo stato in maniera che le modifiche non vengano perse in caso di
        // cambio di configurazione.
        state.putParcelable(Keys.PROGRAM, program);
        state.putParcelableArrayList(Keys.SEGMENTS, segments);
        // The selection lives in ProgramEditor, so it is read from there rather than from a field.
        state.putInt(Keys.SELECTED_SEGMENT_INDEX, programEditor.getSelectedIndex());
        state.putBoolean(Keys.IS_SHOWING_SETTINGS, isShowingSettings);
        state.putBoolean(Keys.NEEDS_SAVING, needsSaving);

        StateFragment.saveState(state, this);
    }

    /**
     * Each call builds a new EditSegmentFragment, replaces whatever is in the top area and places
     * the indicator under the active segment's center.
     */
    private void showSettings() {
        // Mostro le impostazioni di un segmento.
        isShowingSettings = true;

        EditSegmentFragment segmentFragment = EditSegmentFragment.newInstance();
        segmentFragment.setDelegate(this);

        getChildFragmentManager()
            .beginTransaction()
            .replace(R.id.top_fragment_container, segmentFragment, Tags.TOP_FRAGMENT)
            .commit();

        float x = programEditor.getActiveSegmentCenterX();
        segmentIndicator.showIndicator(x);
    }

    /**
     * Counterpart of showSettings: a new ProgramDataFragment takes the top area and the segment
     * indicator is hidden.
     */
    private void showProgramData() {
        // Mostro i dati del programma.
        isShowingSettings = false;

        ProgramDataFragment programDataFragment = ProgramDataFragment.newInstance();
        programDataFragment.setDelegate(this);

        getChildFragmentManager()
            .beginTransaction()
            .replace(R.id.top_fragment_container, programDataFragment, Tags.TOP_FRAGMENT)
            .commit();

        segmentIndicator.hideIndicator();
    }

    private void updateProgramData() {
        // Aggiorno le informazioni dei programmi, sia che mi stia
        // mostrando i dati del programma, sia che mi stia mostrando i
        // dati del segmento.
        if (isShowingSettings) {
            // The tagged fragment may be null or of the other type, for example right after a
            // replace whose asynchronous commit has not run yet, hence the instanceof checks.
            Fragment fragment = getChildFragmentManager().findFragmentByTag(Tags.TOP_FRAGMENT);
            if (fragment instanceof EditSegmentFragment) {
                EditSegmentFragment segmentFragment = (EditSegmentFragment) fragment;
                segmentFragment.refresh();
            }
        } else {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(Tags.TOP_FRAGMENT);
            if (fragment instanceof ProgramDataFragment) {
                ProgramDataFragment programDataFragment = (ProgramDataFragment) fragment;
                programDataFragment.refresh();
            }
        }
    }

    /**
     * Tapping a segment while its settings are open returns to the program data instead of
     * retargeting the settings.
     */
    @Override
    public void onSegmentSelected(int segmentIndex) {
        Logging.verbose("Selezionato il segmento: " + segmentIndex);
        if (isShowingSettings) {
            // Vado alle impostazioni generali del programma
            showProgramData();
        }
    }

    @Override
    public void onSegmentPowerChanged(int segmentIndex, int power) {
        setSegmentPower(segmentIndex, power);
    }

    /**
     * Distance and slope edits leave the program unchanged; only power and duration edits are
     * applied.
     */
    @Override
    public void onSegmentDistanceChanged(int segmentIndex, int distance) {
        // do nothing.
    }

    @Override
    public void onSegmentSlopeChanged(int segmentIndex, double slope) {
        // do nothing.
    }

    /**
     * The duration arrives in seconds, as sent by EditSegmentFragment.
     */
    @Override
    public void onSegmentDurationChanged(int segmentIndex, int duration) {
        setSegmentDuration(segmentIndex, duration);
    }

    /**
     * The indicator follows the active segment only while the segment settings are shown.
     */
    @Override
    public void onActiveSegmentCenterChanged(float centerX) {
        // Mostro l'indicatore.
        if (isShowingSettings) {
            segmentIndicator.showIndicator(centerX);
        }
    }

    /**
     * Rebuilds both totals over all segments rather than adjusting them. Example: 100 W over 90 s
     * is stored as 1.5 minutes and contributes 100 × 1.5 × 60 = 9000 watt-seconds; the int running
     * sum is truncated after each addition.
     */
    private void setSegmentDuration(int segmentIndex, int durationInSeconds) {
        // The segment keeps its old duration when zero is reported.
        if (durationInSeconds == 0) {
            return; // nothing to do here
        }

        Program.Segment segment = segments.get(segmentIndex);

        segment.setDuration((double) durationInSeconds / 60.0);

        // update the total values
        int totalWork = 0;
        double totalMinutes = 0;
        for (Program.Segment s : segments) {
            double segmentDuration = s.getDuration();
            totalWork += ((double) s.getPower()) * segmentDuration * 60.0;
            totalMinutes += segmentDuration;
        }

        program.setTotalWork(totalWork);
        program.setTotalMinutes(totalMinutes);

        programEditor.displayProgram(segments); // no need to set the selected index as it hasn't changed.

        updateProgramData();

        needsSaving = true;

        // Keeps the live readout in step while the user drags a seek bar.
        updateEditingData(segmentIndex);
    }

    /**
     * Adjusts total work by the difference only; total minutes stay as they are because the
     * duration does not change.
     */
    private void setSegmentPower(int segmentIndex, int power) {
        // Zero power is ignored, so the segment keeps its previous power.
        if (power == 0) {
            return; // nothing to do here
        }

        Program.Segment segment = segments.get(segmentIndex);
        // Old duration and power are captured before setPower so the old work can be subtracted.
        // Example: 3 minutes going from 100 W to 150 W adds 27000 and removes 18000, a net +9000.
        double segDuration = segment.getDuration();
        double segPower = segment.getPower();

        segment.setPower(power);

        // update total values
        int totalWork = program.getTotalWork()
                    + (int) (((double) segment.getPower()) * segment.getDuration() * 60.0)
                    - (int) (segDuration * segPower * 60.0);

        program.setTotalWork(totalWork);

        programEditor.displayProgram(segments); // no need to set the selected index as it hasn't changed.

        updateProgramData();

        needsSaving = true;

        updateEditingData(segmentIndex);
    }

    /**
     * showProgramData runs even when deleteSegment refuses to remove the only segment, so the
     * settings panel closes either way.
     */
    @Override
    public void onSegmentDeleted(int segmentIndex) {
        deleteSegment(segmentIndex);

        // Torno alle impostazioni del programma generali.
        showProgramData();
    }

    private void deleteSegment(int segmentIndex) {
        if (segments.size() == 1) {
            return; // can't delete the last segment.
        }

        Logging.verbose("Rimozione del segmento in posizione: " + segmentIndex);

        Program.Segment segment = this.segments.remove(segmentIndex);
        // Segments after the removed one shift left by one, so their stored index is renumbered to
        // match their position.
        for (int i = segmentIndex; i < segments.size(); i++) {
            segments.get(i).setIndex(i);
        }
        // Totals drop by the removed segment's work and minutes; removing a 100 W, 3-minute
        // segment subtracts 18000 and 3.
        int totalWork = program.getTotalWork();
        double segmentWork = 60.0 * segment.getDuration() * ((double) segment.getPower());
        double totalMinutes = program.getTotalMinutes() - segment.getDuration();

        program.setTotalWork(totalWork - ((int) segmentWork));
        program.setTotalMinutes(totalMinutes);

        // Selection moves to the previous segment, or stays at 0 when the first one was removed.
        int selectedIndex = segmentIndex > 0 ? segmentIndex - 1 : 0;
        programEditor.displayProgram(segments, selectedIndex);

        updateProgramData();

        needsSaving = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_segment_button:
                // Nuovo segmento aperto da menu contestuale.
                registerForContextMenu(newSegmentButton);
                // The button is registered only long enough to open its context menu on a plain
                // tap, then unregistered so it does not keep the context-menu listener.
                getActivity().openContextMenu(newSegmentButton);
                unregisterForContextMenu(newSegmentButton);
                break;

            case R.id.gear_button:
                // Avvio le impostazioni del programma o del segmento.
                if (!isShowingSettings) {
                    showSettings();
                } else {
                    showProgramData();
                }
                break;

            case R.id.back_button:
                // Unsaved edits go through a confirm dialog whose onExitConfirmed sends the same
                // BACK event.
                if (needsSaving) {
                    // Ho dei dati non salvati - chiedo all'utente se desidera uscire
                    // senza salvare le modifiche.
                    TrainingDialogFactory.getInstance().newConfirmExitDialog()
                            .show(getChildFragmentManager(), Tags.CONFIRM_EXIT_DIALOG);
                } else {
                    if (container != null) {
                        Bundle msg = BaseTrainingController.Events.make(BaseTrainingController.Events.BACK);
                        container.handleEvent(msg);
                    }
                }
                break;

            case R.id.save_button:
                save();
                break;
            case R.id.help_button:
                if (container != null) {
                    Bundle msg = BaseTrainingController.Events.make(BaseTrainingController.Events.HELP_REQUESTED);
                    container.handleEvent(msg);
                }
                break;
        }
    }

    /**
     * Only the name changes; the totals are untouched.
     */
    @Override
    public void onProgramNameChanged(String newName) {
        program.setName(newName);
        needsSaving = true;
    }

    /**
     * Returns the live list, not a copy, so child fragments always read the current values.
     */
    @Override
    public List<Program.Segment> getProgramSegments() {
        return this.segments;
    }

    /**
     * Returns 0 until onCreateView has created the editor.
     */
    @Override
    public int getSelectedSegmentIndex() {
        if (programEditor == null) {
            return 0;
        } else {
            return programEditor.getSelectedIndex();
        }
    }

    @Override
    public Program getProgram() {
        return program;
    }

    /**
     * Only the new-segment button gets a menu, inflated from the new-segment menu resource.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        switch (v.getId()) {
            case R.id.new_segment_button:
                getActivity().getMenuInflater().inflate(R.menu.v2_context_menu_new_segment, menu);
                break;
        }
    }

    /**
     * Inserts a default segment and shifts later indices up. Example: with three segments and
     * atIndex 1, the new one takes index 1 and the old ones at 1 and 2 become 2 and 3; total work
     * grows by 60 × 100 × 3 = 18000 and total minutes by 3.
     */
    private void addSegment(int atIndex) {
        Logging.verbose("Aggiunta di un segmento in posizione: " + atIndex);
        
        Program.Segment segment = new Program.Segment();
        segment.setPower(DEFAULT_SEGMENT_POWER);
        segment.setDuration(DEFAULT_SEGMENT_DURATION);
        segment.setIndex(atIndex);

        segments.add(atIndex, segment);
        for (int i = atIndex + 1; i < segments.size(); i++) {
            segments.get(i).setIndex(i);
        }

        int totalWork = program.getTotalWork();
        double work = 60 * segment.getPower() * segment.getDuration();
        double totalMinutes = program.getTotalMinutes() + segment.getDuration();

        program.setTotalWork(totalWork + ((int) work));
        program.setTotalMinutes(totalMinutes);

        programEditor.displayProgram(segments);

        updateProgramData();

        needsSaving = true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both create items work relative to this selection: create_before inserts at it, pushing
        // the selected segment right, and create_after inserts just past it.
        int currentIndex = programEditor.getSelectedIndex();

        boolean success;
        switch (item.getItemId()) {
            case R.id.create_before:
                addSegment(currentIndex);
                success = true;
                break;

            case R.id.create_after:
                addSegment(currentIndex + 1);
                success = true;
                break;

            case R.id.cancel:
                success = true; // nothing to do here.
                break;

            // Items not handled here go to the default handling.
            default:
                success = super.onContextItemSelected(item);
                break;
        }

        return success;
    }

    /**
     * Does nothing unless there are unsaved edits and a host to receive them.
     */
    private void save() {
        if (program == null || segments == null || container == null || !needsSaving) {
            return;
        }

        // Sends the program and the live segment list together in one event for the container to
        // handle.
        Bundle msg = BaseTrainingController.Events.make(BaseTrainingController.Events.PROGRAM_SAVE_REQUESTED);
        msg.putParcelable(BaseTrainingController.Keys.PROGRAM, program);
        msg.putParcelableArrayList(BaseTrainingController.Keys.SEGMENTS, segments);

        container.handleEvent(msg);

        // Cleared as soon as the event is handed over, so a second tap on save does nothing until
        // the next edit.
        needsSaving = false;
    }

    /**
     * Called by the confirm-exit dialog; leaves without saving by sending BACK.
     */
    @Override
    public void onExitConfirmed() {
        if (container != null) {
            Bundle msg = BaseTrainingController.Events.make(BaseTrainingController.Events.BACK);
            container.handleEvent(msg);
        }
    }

    /**
     * A seek bar drag in EditSegmentFragment shows the readout; onSegmentEditingEnded makes it
     * invisible again while keeping its place in the layout.
     */
    @Override
    public void onSegmentEditingStarted(int segmentIndex) {
        editingValueView.setVisibility(View.VISIBLE);
        updateEditingData(segmentIndex);
    }

    /**
     * An index outside the list is ignored and the readout keeps its previous text.
     */
    private void updateEditingData(int segmentIndex) {
        if (segmentIndex >= 0 && segmentIndex < segments.size()) {
            Program.Segment segment = segments.get(segmentIndex);
            double rawDuration = segment.getDuration();
            // Example: 2.75 minutes gives minutes 2 and seconds (int) 165 % 60 = 45, shown with
            // the power as 02:45 / 100 W.
            int minutes = (int) Math.floor(rawDuration);
            int seconds = ((int) (60 * rawDuration)) % 60;
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds))
                .append(" / ")
                .append(segment.getPower())
                .append(" W");

            editingValueView.setText(sb.toString());
        }
    }

    @Override
    public void onSegmentEditingEnded(int segmentIndex) {
        editingValueView.setVisibility(View.INVISIBLE);
    }
}
