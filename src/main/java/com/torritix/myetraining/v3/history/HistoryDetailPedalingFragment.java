/*
 * Lists a history record's pedal strokes: a header row with date, stroke count and duration, then
 * one row per PedalingPackageData. The record and stroke list are fetched from the host's
 * HistoryController in onStart and read by the inner adapter, which shifts stroke rows down by one
 * to make room for the header. Back, help, export, sharing, sync and stroke taps become event
 * Bundles passed to controller.handleEvent. Export and sharing choices come from dialogs shown on
 * the child fragment manager, which answer through the ShareExportCallbacks methods.
 */
package com.torritix.myetraining.v3.history;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.history.HistoryController;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryDetailPedalingFragment extends Fragment implements View.OnClickListener, HistoryDialogFactory.ShareExportCallbacks {
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(HistoryDetailPedalingFragment.class);

    private TextView titleView;
    private TextView subtitleView;
    private View backButton;
    private View exportButton;
    private View helpButton;
    private View progress;
    private RecyclerView recycler;

    private HistoryController controller;
    private PedalingDetailAdapter adapter;

    /**
     * These formatters are static so the static view holder can use them. sDateFormat is
     * reassigned from the system date settings on each onCreate, while sDurationFormat and
     * sCalendar are built once, with the default locale and time zone.
     */
    private static DateFormat sDateFormat;
    private static DateFormat sDurationFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private static Calendar sCalendar = Calendar.getInstance();


    private HistoryRecord record;
    private List<PedalingPackageData> pedalingPackageData;

    public static HistoryDetailPedalingFragment newInstance() {
        return new HistoryDetailPedalingFragment();
    }

    /**
     * progress is only assigned in onCreateView, so both methods need the view to exist.
     */
    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    public void hideProgess() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sDateFormat = android.text.format.DateFormat.getDateFormat(getContext());
        // The adapter is created before the view so onCreateView can attach it to the recycler.
        adapter = new PedalingDetailAdapter();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof HistoryController) {
            controller = (HistoryController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate
        View view = inflater.inflate(R.layout.v2_fragment_history_detail_pedaling, container, false);

        // find views
        titleView = view.findViewById(R.id.fragment_title);
        subtitleView = view.findViewById(R.id.fragment_subttitle);
        backButton = view.findViewById(R.id.back_button);
        exportButton = view.findViewById(R.id.export_button);
        helpButton = view.findViewById(R.id.help_button);
        progress = view.findViewById(R.id.progress);

        recycler = view.findViewById(R.id.recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        backButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);

        // Runs on every start, so returning to this screen re-reads the record and stroke list
        // from the controller; without a controller both fields keep their previous values.
        if (controller != null) {
            record = controller.getRecord();
            pedalingPackageData = controller.getPedalingPackageData();
            // bind values
            Utils utils = Utils.getInstance(getActivity());
            String nameForRecord = utils.getNameForRecord(record);
            titleView.setText(nameForRecord);
            subtitleView.setText(sDateFormat.format(record.getDate()));
            // The adapter reads the record and list fields just assigned, so it is refreshed after
            // they are set.
            adapter.refresh();
        }
    }

    @Override
    public void onClick(View v) {
        // Export needs no controller check here because showSelectExportTypeDialog does its own.
        switch (v.getId()) {
            case R.id.back_button:
                if (controller != null) {
                    Bundle args = HistoryController.Events.make(HistoryController.Events.BACK);
                    controller.handleEvent(args);
                }
                break;
            case R.id.help_button:
                if (controller != null) {
                    Bundle args = HistoryController.Events.make(HistoryController.Events.HELP_REQUESTED);
                    controller.handleEvent(args);
                }
                break;
            case R.id.export_button:
                showSelectExportTypeDialog();
                break;
        }
    }

    @Override
    public void onExportTypeSelected(int type) {
        if (controller != null) {
            Bundle args = HistoryController.Events.make(HistoryController.Events.EXPORT_REQUESTED);
            args.putInt(HistoryController.Keys.EXPORT_TYPE, type);
            controller.handleEvent(args);
        }
    }

    @Override
    public void onSharingRequested() {
        showSelectSharingDialog();
    }

    @Override
    public void onChallengeRequested() {

    }

    @Override
    public void onGenerateTrainingRequested() {

    }

    @Override
    public void onSharingTypeSelected(int type) {
        if (controller != null) {
            Bundle args = HistoryController.Events.make(HistoryController.Events.SHARING_REQUESTED);
            args.putInt(HistoryController.Keys.SHARING_TYPE, type);
            controller.handleEvent(args);
        }

        // After forwarding, the sharing dialog is found by the tag it was shown with and removed;
        // if it is already gone, nothing happens.
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentByTag(Tags.SELECT_SHARING_TYPE_DIALOG);
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commit();
        }
    }

    @Override
    public void onForcedSyncSelected() {
        if (controller != null) {
            Bundle args = HistoryController.Events.make(HistoryController.Events.FORCE_SYNC_REQUESTED);
            controller.handleEvent(args);
        }
    }

    private void showSelectExportTypeDialog() {
        // No export dialog is shown without a controller, since the record and hasIssues come from
        // it.
        if (controller != null) {
            HistoryRecord record = controller.getRecord();
            boolean hasIssues = controller.hasIssues();
            HistoryDialogFactory.getInstance().newSelectExportTypeDialogFragment(record, hasIssues)
                    .show(getChildFragmentManager(), Tags.SELECT_EXPORT_TYPE_DIALOG);
        }
    }

    private void showSelectSharingDialog() {
        HistoryDialogFactory.getInstance().newSelectSharingDialogFragment()
                .show(getChildFragmentManager(), Tags.SELECT_SHARING_TYPE_DIALOG);
    }

    /**
     * index is the position in the stroke list, not the adapter row and not
     * PedalingPackageData.getIndex().
     */
    private void openPedalStrokeDetail(int index) {
        if (controller != null) {
            Bundle args = HistoryController.Events.make(HistoryController.Events.PEDAL_STROKE_SELECTED);
            args.putInt(HistoryController.Keys.INDEX, index);
            controller.handleEvent(args);
        }
    }

    /**
     * Row 0 is the header and row n shows stroke n - 1; for example 5 strokes give 6 rows, and row
     * 3 opens stroke 2.
     */
    private class PedalingDetailAdapter extends RecyclerView.Adapter<PedalingDetailViewHolder> {
        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public PedalingDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View v;
            // The view type picks the tile layout, and setup() then looks up the ids that belong
            // to that layout.
            if (viewType == PedalingDetailViewHolder.TYPE_HEADER) {
                v = inflater.inflate(R.layout.v2_tile_history_detail_summary_item, parent, false);
            } else {
                v = inflater.inflate(R.layout.v2_tile_history_detail_pedaling_item, parent, false);
            }
            final PedalingDetailViewHolder viewHolder = new PedalingDetailViewHolder(v);
            viewHolder.setup(viewType);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(PedalingDetailViewHolder holder, final int position) {
            int type = getItemViewType(position);
            if (type == PedalingDetailViewHolder.TYPE_HEADER) {
                holder.bindHeader(record, pedalingPackageData);
                // Clearing the listener keeps the header row from reacting to taps.
                holder.itemView.setOnClickListener(null);
            } else if (type == PedalingDetailViewHolder.TYPE_PEDALING) {
                int index = position - 1;
                PedalingPackageData data = pedalingPackageData.get(index);
                holder.bindPedaling(data);
                // Copied into a final local for the anonymous listener that opens this stroke's
                // detail.
                final int stroke = index;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPedalStrokeDetail(stroke);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // pedalingPackageData must already be set by onStart when the adapter is asked for its
            // items.
            return pedalingPackageData.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return PedalingDetailViewHolder.TYPE_HEADER;
            else return PedalingDetailViewHolder.TYPE_PEDALING;
        }
    }

    private static class PedalingDetailViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_PEDALING = 1;

        private TextView dateView;
        private TextView dateLabel;
        private TextView pedalingNumberView;
        private TextView pedalingNumberLabel;
        private TextView durationView;
        private TextView durationLabel;

        private TextView titleView;
        private TextView pedalingIndexView;

        PedalingDetailViewHolder(View itemView) {
            super(itemView);
        }

        void setup(int viewType) {
            if (viewType == TYPE_HEADER) {
                // The header reuses the summary tile: the date goes in duration_value, the stroke
                // count in distance_value and the duration in avg_speed_value, each paired with
                // its labelN.
                dateView = itemView.findViewById(R.id.duration_value);
                dateLabel = itemView.findViewById(R.id.label0);
                pedalingNumberView = itemView.findViewById(R.id.distance_value);
                pedalingNumberLabel = itemView.findViewById(R.id.label1);
                durationView = itemView.findViewById(R.id.avg_speed_value);
                durationLabel = itemView.findViewById(R.id.label2);
            } else {
                titleView = itemView.findViewById(R.id.label_view);
                pedalingIndexView = itemView.findViewById(R.id.value_view);
            }
        }

        void bindHeader(HistoryRecord record, List<PedalingPackageData> pedalingPackageData) {
            Date date = record.getDate();
            dateView.setText(sDateFormat.format(date));
            dateLabel.setText(R.string.date);

            int pedalingNumber = pedalingPackageData.size();
            pedalingNumberView.setText(Integer.toString(pedalingNumber));
            pedalingNumberLabel.setText(R.string.pedaling_number_history);

            // clear() resets the shared calendar to the epoch in the local zone, and the lenient
            // set rolls excess seconds into minutes and hours: 3725 seconds become 01:02:05 under
            // HH:mm:ss.
            sCalendar.clear();
            int seconds = record.getDuration();
            sCalendar.set(Calendar.SECOND, seconds);
            Date calculatedTime = sCalendar.getTime();
            String formattedTime = sDurationFormat.format(calculatedTime);

            durationView.setText(formattedTime);
            durationLabel.setText(R.string.duration);
        }

        void bindPedaling(PedalingPackageData data) {
            titleView.setText(R.string.pedaling_single);
            // Shows the package's own index, e.g. "#7", which need not match the row position.
            int index = data.getIndex();
            String indexString = new StringBuilder().append("#").append(index).toString();
            pedalingIndexView.setText(indexString);
        }
    }

    /**
     * The tags identify the dialogs on the child fragment manager, which lets
     * onSharingTypeSelected find and remove the sharing dialog.
     */
    private static class Tags {
        static final String SELECT_EXPORT_TYPE_DIALOG = KEY_CREATOR.tag("SELECT_EXPORT_TYPE_DIALOG");
        static final String SELECT_SHARING_TYPE_DIALOG = KEY_CREATOR.tag("SELECT_SHARING_TYPE_DIALOG");

    }
}
