/*
 * Shows the detail screen for one history record with three tabs (info, charts, sample analysis).
 * Each tab is a child fragment placed in R.id.container under the MAIN tag, and user actions go to
 * the hosting HistoryController as event Bundles. onCreateView inflates the header and buttons and
 * restores the last selected tab from StateFragment. onStart wires the click listeners, fills the
 * title and date from the controller's record and re-shows the saved tab. Export, sharing and
 * training-generation choices arrive through dialog callbacks, which turn each into an event for
 * the controller, and onSaveInstanceState stores the current tab back into StateFragment.
 */
package com.torritix.myetraining.v2.history;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v3.history.HistoryDetailSampleAnalysisFragment;

import java.text.DateFormat;
import java.util.List;

public class HistoryDetailFragment extends Fragment implements
        View.OnClickListener,
        HistoryDialogFactory.ShareExportCallbacks,
        TrainingDialogFactory.GenerateTrainingDialogCallbacks {

    /**
     * Builds the fragment tags and state keys in Tags and Keys below.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(HistoryDetailFragment.class);

    /**
     * Null when the host does not implement HistoryController; event sending, export and the title
     * lookup check it first.
     */
    private HistoryController container;

    private TextView titleView;
    private TextView subtitleView;
    private View infoButton;
    private View statsButton;
    private View backButton;
    private View exportButton;
    private View sampleAnalysisButton;
    private View helpButton;
    private DateFormat dateFormat;
    private View progress;

    /**
     * Values for currentSection, which is saved across recreation and used by onStart to pick the
     * tab to re-show; 0 is also the field's default, so info is shown when no state was saved.
     */
    private static final int SECTION_INFO = 0;
    private static final int SECTION_CHARTS = 1;
    private static final int SECTION_SAMPLE_ANALYSIS = 2;

    private int currentSection;

    public static HistoryDetailFragment newInstance() {
        return new HistoryDetailFragment();
    }

    /**
     * Swaps the help button for the progress indicator. A call while the fragment is not added
     * returns at once. Any exception, such as the views not being inflated yet, is swallowed, so
     * the caller is never interrupted.
     */
    public void showProgress() {
        if (!isAdded()) {
            return;
        }
        try {
            helpButton.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            // no-op
        }
    }

    /**
     * Reverse of showProgress, with the same guards.
     */
    public void hideProgess() {
        if (!isAdded()) {
            return;
        }
        try {
            progress.setVisibility(View.GONE);
            helpButton.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            // no-op
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof HistoryController) {
            container = (HistoryController) context;
        }
    }

    /**
     * Forwards only when the current tab fragment is a HistoryDetailChartFragment. With the info,
     * sample analysis, Conconi or training-test fragment showing, the call does nothing.
     */
    public void refreshPowerZonesChart() {
        HistoryDetailChartFragment fragment = getContent(HistoryDetailChartFragment.class);
        if (null != fragment) {
            fragment.refreshPowerZonesChart();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // State stored by onSaveInstanceState through StateFragment, not in the savedInstanceState
        // bundle. It is null when nothing was saved, which leaves currentSection at SECTION_INFO.
        Bundle previous = StateFragment.getState(this);

        // The activity's locale date format, used in onStart for the record date subtitle.
        dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

        View sourceView = inflater.inflate(R.layout.v2_fragment_history_detail,
                container, false);
        titleView = sourceView.findViewById(R.id.fragment_title);
        subtitleView = sourceView.findViewById(R.id.fragment_subttitle);
        infoButton = sourceView.findViewById(R.id.info_button);
        statsButton = sourceView.findViewById(R.id.stats_button);
        sampleAnalysisButton = sourceView.findViewById(R.id.sample_analysis_button);
        backButton = sourceView.findViewById(R.id.back_button);
        exportButton = sourceView.findViewById(R.id.export_button);
        helpButton = sourceView.findViewById(R.id.help_button);
        progress =  sourceView.findViewById(R.id.progress);
        if (null != previous) {
            currentSection = previous.getInt(Keys.CURRENT_SECTION);
        }

        return sourceView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached on every start; all buttons share this fragment's onClick, which
        // dispatches by view id.
        backButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        statsButton.setOnClickListener(this);
        sampleAnalysisButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);

        if (null != container) {
            HistoryRecord record = container.getRecord();
            String title = Utils.getInstance(getActivity()).getNameForRecord(record);
            titleView.setText(title);
            // Without a record the subtitle is blanked instead of formatting a missing date.
            String subtitle = record != null ? dateFormat.format(record.getDate()) : "";
            subtitleView.setText(subtitle);
        }

        // Re-opens the tab remembered in currentSection. Each show method replaces the MAIN child,
        // so restarting does not stack fragments.
        if (currentSection == SECTION_CHARTS) {
            showCharts();
        } else if (currentSection == SECTION_SAMPLE_ANALYSIS) {
            showSampleAnalysis();
        } else {
            showInfo();
        }
    }

    @Override
    public void onClick(View v) {
        // Tab buttons switch the child fragment here, while help and back go to the controller as
        // events and are ignored when there is no controller.
        switch (v.getId()) {
            case R.id.info_button:
                showInfo();
                break;
            case R.id.stats_button:
                showCharts();
                break;
            case R.id.sample_analysis_button:
                showSampleAnalysis();
                break;
            case R.id.export_button:
                showSelectExportTypeDialog();
                break;
            case R.id.help_button:
                if (null != container) {
                    Bundle event = HistoryController.Events.make(HistoryController.Events.HELP_REQUESTED);
                    container.handleEvent(event);
                }
                break;
            case R.id.back_button:
                if (null != container) {
                    Bundle event = HistoryController.Events.make(HistoryController.Events.BACK);
                    container.handleEvent(event);
                }
                break;
            default:
                break;
        }
    }

    private void showSelectExportTypeDialog() {
        if (null != container) {
            HistoryRecord record = container.getRecord();
            boolean hasIssues = container.hasIssues();
            List<HistoryRecord.Sample> samples = container.getSamples();
            // Export is offered only when the controller has at least one sample; a null or empty
            // list shows a missing-data toast instead.
            if (null != samples && !samples.isEmpty()) {
                FragmentManager fm = getChildFragmentManager();
                HistoryDialogFactory
                        .getInstance()
                        .newSelectExportTypeDialogFragment(record, hasIssues)
                        .show(fm, Tags.SELECT_EXPORT_TYPE_DIALOG);
            } else {
                // A missing string resource is only logged, so the click does not crash.
                try {
                    Toast.makeText(
                            getContext(),
                            R.string.message_missing_data,
                            Toast.LENGTH_LONG).show();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showSelectSharingDialog() {
        FragmentManager fm = getChildFragmentManager();
        HistoryDialogFactory
                .getInstance()
                .newSelectSharingDialogFragment()
                .show(fm, Tags.SELECT_SHARING_TYPE_DIALOG);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The section is kept in StateFragment, which onCreateView reads back, rather than in
        // outState.
        Bundle toSave = new Bundle();
        toSave.putInt(Keys.CURRENT_SECTION, currentSection);
        StateFragment.saveState(toSave, this);
    }

    private void showInfo() {
        currentSection = SECTION_INFO;
        FragmentManager fm = getChildFragmentManager();

        // Replacing under the MAIN tag drops whatever tab fragment was there, so getContent always
        // sees the newest one.
        fm.beginTransaction()
                .replace(
                        R.id.container,
                        HistoryDetailInfoFragment.newInstance(),
                        Tags.MAIN
                ).commit();

        // The selected tab gets the selected colour and the other two the unselected one; each
        // show method repaints all three buttons.
        infoButton.setBackgroundColor(getResources().getColor(R.color.history_tab_selected));
        statsButton.setBackgroundColor(getResources().getColor(R.color.history_tab_unselected));
        sampleAnalysisButton.setBackgroundColor(getResources().getColor(R.color.history_tab_unselected));
    }

    // Metodo per mostrare i grafici
    private void showCharts() {
        // Without a controller or record the method returns before touching currentSection, the
        // child fragment or the button colours, so the previous tab stays shown.
        if (container == null || container.getRecord() == null) {
            return; // Nessun record disponibile
        }

        currentSection = SECTION_CHARTS;
        Fragment chartFragment;

        // Decidi quale grafico mostrare in base al tipo di record
        int recordType = container.getRecord().getType();
        // Record type 4 gets the Conconi chart and type 5 the training-test chart. Every other
        // type uses the general chart, the only one refreshPowerZonesChart can reach.
        if (recordType == 4) {
            chartFragment = HistoryDetailConconiChartFragment.newInstance();
        } else if (recordType == 5) {
            chartFragment = HistoryDetailTrainingTestChartFragment.newInstance();
        } else {
            chartFragment = HistoryDetailChartFragment.newInstance();
        }

        FragmentManager fm = getChildFragmentManager();
        fm.beginTransaction()
                .replace(
                        R.id.container,
                        chartFragment,
                        Tags.MAIN
                ).commit();

        statsButton.setBackgroundColor(getResources().getColor(R.color.history_tab_selected));
        infoButton.setBackgroundColor(getResources().getColor(R.color.history_tab_unselected));
        sampleAnalysisButton.setBackgroundColor(getResources().getColor(R.color.history_tab_unselected));
    }


    private void showSampleAnalysis() {
        currentSection = SECTION_SAMPLE_ANALYSIS;
        sampleAnalysisButton.setBackgroundColor(getResources().getColor(R.color.history_tab_selected));
        statsButton.setBackgroundColor(getResources().getColor(R.color.history_tab_unselected));
        infoButton.setBackgroundColor(getResources().getColor(R.color.history_tab_unselected));

        FragmentManager fm = getChildFragmentManager();
        fm.beginTransaction()
                .replace(
                        R.id.container,
                        HistoryDetailSampleAnalysisFragment.newInstance(),
                        Tags.MAIN
                ).commit();
    }

    /**
     * Returns the MAIN child only when it is an instance of cls. isInstance is false for null, so
     * a missing fragment also returns null.
     */
    private <T> T getContent(Class<T> cls) {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(Tags.MAIN);
        if (cls.isInstance(fragment)) {
            return cls.cast(fragment);
        }
        return null;
    }

    /**
     * The export type picked in the dialog goes to the controller under EXPORT_TYPE.
     */
    @Override
    public void onExportTypeSelected(int type) {
        if (null != container) {
            Bundle event = HistoryController.Events.make(HistoryController.Events.EXPORT_REQUESTED);
            event.putInt(HistoryController.Keys.EXPORT_TYPE, type);
            container.handleEvent(event);
        }
    }

    @Override
    public void onSharingRequested() {
        showSelectSharingDialog();
    }

    /**
     * After forwarding the choice, the sharing dialog is removed by its tag; this removal happens
     * even without a controller.
     */
    @Override
    public void onSharingTypeSelected(int type) {
        if (null != container) {
            Bundle event = HistoryController.Events.make(HistoryController.Events.SHARING_REQUESTED);
            event.putInt(HistoryController.Keys.SHARING_TYPE, type);
            container.handleEvent(event);
        }
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(Tags.SELECT_SHARING_TYPE_DIALOG);
        if (null != fragment) {
            fm.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Opens the training generation dialog, whose choice comes back through
     * onGeneratedTrainingSelected.
     */
    @Override
    public void onGenerateTrainingRequested() {
        FragmentManager fm = getChildFragmentManager();
        TrainingDialogFactory
                .getInstance()
                .newGenerateTrainingDialogFragment()
                .show(fm, Tags.GENERATE_TRAINING_DIALOG);
    }

    @Override
    public void onGeneratedTrainingSelected(int type, String prefix) {
        if (null != container) {
            Bundle event = HistoryController.Events.make(HistoryController.Events.GENERATE_PROGRAM_REQUESTED);
            event.putInt(HistoryController.Keys.TRAINING_TYPE, type);
            event.putString(HistoryController.Keys.TRAINING_PREFIX, prefix);
            container.handleEvent(event);
        }
    }

    @Override
    public void onGeneratedTrainingRejected() {
    }

    /**
     * After forwarding, the export type dialog is removed by its tag if it is still attached.
     */
    @Override
    public void onChallengeRequested() {
        if (null != container) {
            Bundle event = HistoryController.Events.make(HistoryController.Events.CHALLENGE_REQUESTED);
            container.handleEvent(event);
        }
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(Tags.SELECT_EXPORT_TYPE_DIALOG);
        if (null != fragment) {
            fm.beginTransaction().remove(fragment).commit();
        }
    }

    @Override
    public void onForcedSyncSelected() {
        // Handle forced sync selection
        if (null != container) {
            Bundle event = HistoryController.Events.make(HistoryController.Events.FORCE_SYNC_REQUESTED);
            container.handleEvent(event);
        }
    }

    /**
     * MAIN marks whichever tab fragment fills R.id.container. The dialog tags are used when
     * showing dialogs and, for export and sharing, when removing them again.
     */
    private static class Tags {
        static final String MAIN = KEY_CREATOR.tag("MAIN");
        static final String SELECT_EXPORT_TYPE_DIALOG = KEY_CREATOR.tag("SELECT_EXPORT_TYPE_DIALOG");
        static final String SELECT_SHARING_TYPE_DIALOG = KEY_CREATOR.tag("SELECT_SHARING_TYPE_DIALOG");
        static final String GENERATE_TRAINING_DIALOG = KEY_CREATOR.tag("GENERATE_TRAINING_DIALOG");
    }

    /**
     * Key under which currentSection is stored in StateFragment.
     */
    private static class Keys {
        static final String CURRENT_SECTION = KEY_CREATOR.key("CURRENT_SECTION");
    }
}
