/*
 * Shows the details of one pedal stroke as a vertical list of labelled tiles: date, stroke index,
 * average and maximum power, cadence, resistance level, uniformity and editable notes. The stroke
 * itself is not stored here. Each row bind asks the hosting HistoryController for its stroke list
 * and current index, so refreshing only means rebinding the rows. Each row holds a field code,
 * which picks both the tile layout and what the holder writes into it. Saving notes sends an event
 * with the stroke index and the text back to the controller.
 */
package com.torritix.myetraining.v3.history;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.v2.history.HistoryController;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryDetailPedalingInfoFragment extends Fragment {

    /**
     * Shared by all instances and replaced in every onCreate with the locale's date format for the
     * current context. bind relies on it, so rows must not bind before onCreate has run.
     */
    private static DateFormat sDateFormat;
    /**
     * Gives at most one decimal and no trailing zero. For example, 66.666… prints as "66.7" and
     * 200.0 prints as "200".
     */
    private static DecimalFormat sNumberFormat = new DecimalFormat("#.#");

    /**
     * Set only when the host context implements HistoryController. While it is null, getData
     * returns null, rows stay unbound and saving is ignored.
     */
    private HistoryController controller;
    /**
     * Null until onCreateView runs, which is why refresh checks it.
     */
    private InfoAdapter adapter;

    private RecyclerView recycler;

    public static HistoryDetailPedalingInfoFragment newInstance(PedalingPackageData data) {
        Bundle args = new Bundle();

        HistoryDetailPedalingInfoFragment fragment = new HistoryDetailPedalingInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rows fetch their stroke from the controller in getData, so rebinding is what updates the
     * display.
     */
    public void showData(PedalingPackageData data) {
        refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sDateFormat = android.text.format.DateFormat.getDateFormat(getContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface leaves controller null instead of failing
        // with a cast error.
        if (context instanceof HistoryController) {
            controller = (HistoryController) context;
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after onCreateView, so the adapter exists here. Any change to the
        // controller's current index while the fragment was stopped is picked up.
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_history_detail_info, container, false);
        adapter = new InfoAdapter();

        recycler = view.findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);

        return view;
    }

    /**
     * Looks up the stroke on every call, so each bind reflects the controller's current list and
     * index.
     */
    private PedalingPackageData getData() {
        if (controller != null) {
            List<PedalingPackageData> pedalingPackageData = controller.getPedalingPackageData();
            int pedalStrokeIndex = controller.getCurrentPedalStrokeIndex();

            // Guards against a negative or stale index. For example, index 5 in a list of 3 yields
            // null rather than an exception.
            if (pedalStrokeIndex >= 0 && pedalStrokeIndex < pedalingPackageData.size()) {
                return pedalingPackageData.get(pedalStrokeIndex);
            }
        }
        return null;
    }

    private void refresh() {
        if (adapter != null) {
            // The row count never changes, so a full rebind is enough. Each row re-reads the
            // current stroke through getData.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * One holder class serves all three tile layouts. findViewById returns null for views absent
     * from the inflated layout, so bind may touch only the views that belong to the field's own
     * layout.
     */
    private static class InfoHolder extends RecyclerView.ViewHolder {

        public static final int FIELD_DATE = 0;
        public static final int FIELD_INDEX = 1;
        public static final int FIELD_POWER = 2;
        public static final int FIELD_CADENCE = 3;
        public static final int FIELD_RESISTANCE = 4;
        public static final int FIELD_UNIFORMITY = 5;
        public static final int FIELD_HR = 6;
        public static final int FIELD_NOTES = 7;

        /**
         * View types map to layouts in onCreateViewHolder. Power uses the avg/max tile, notes use
         * the notes tile, and every other field uses the single-value tile.
         */
        public static final int TYPE_SINGLE = 0;
        public static final int TYPE_AVG_MAX = 1;
        public static final int TYPE_NOTES = 2;

        private TextView labelView;
        private TextView valueView;

        private TextView avgValueView;
        private TextView maxValueView;

        private EditText noteInput;
        private View saveButton;

        public InfoHolder(View view) {
            super(view);

            labelView = view.findViewById(R.id.label_view);
            valueView = view.findViewById(R.id.value_view);

            avgValueView = view.findViewById(R.id.avg_value);
            maxValueView = view.findViewById(R.id.max_value);

            noteInput = view.findViewById(R.id.note_input);
            saveButton = view.findViewById(R.id.save_button);
        }

        /**
         * Power statistics are computed on every call, although only the power and uniformity
         * fields use them.
         */
        void bind(PedalingPackageData data, int field) {
            int max = 0;
            int sum = 0;

            int[] powers = data.getPowers();

            // Use the first valid value as a baseline
            for (int power : powers) {
                if (power >= 0) {
                    max = power;
                    break;
                }
            }

            int min = 0;
            int count = 0;

            // Entries below zero are skipped, both here and in the baseline loop above. With no
            // valid entries, max, sum and count all stay 0.
            for (int power : powers) {
                if (power >= 0) {
                    sum += power;
                    max = Math.max(max, power);
                    min = Math.min(min, power);
                    count++;
                }
            }

            // Averages valid entries only. For powers {-1, 100, 200, 300}, sum is 600 and count is
            // 3, so the average is 200.0.
            double average = 0.0;
            if (count != 0) {
                average = (double) sum / count;
            }

            double uniformity = 0.0;
            // With no valid power, max is 0, so uniformity stays 0 and no division by zero occurs.
            // For the example above, 200 / 300 * 100 is about 66.67, which the number format shows
            // as "66.7".
            if (max != 0) {
                uniformity = (average / max) * 100;
            }

            switch (field) {
                case FIELD_DATE:
                    labelView.setText(R.string.date);
                    Date date = data.getDate();
                    // With no date, the value text is set to null, which a TextView shows as
                    // empty.
                    String dateText = null;
                    if (date != null) {
                        dateText = sDateFormat.format(date);
                    }
                    valueView.setText(dateText);
                    break;
                case FIELD_INDEX:
                    labelView.setText(R.string.pedaling_single);
                    int index = data.getIndex();
                    valueView.setText(Integer.toString(index));
                    break;
                case FIELD_POWER:
                    labelView.setText(R.string.power);
                    // Power writes to the avg and max views rather than valueView, because this
                    // field uses the avg/max tile.
                    String avgText = sNumberFormat.format(average);
                    avgValueView.setText(avgText);

                    String maxText = Integer.toString(max);
                    maxValueView.setText(maxText);
                    break;
                case FIELD_CADENCE:
                    labelView.setText(R.string.cadence);
                    int cadence = data.getCadence();
                    valueView.setText(Integer.toString(cadence));
                    break;
                case FIELD_RESISTANCE:
                    labelView.setText(R.string.level);
                    int resistance = data.getResistance();
                    valueView.setText(Integer.toString(resistance));
                    break;
                case FIELD_UNIFORMITY:
                    labelView.setText(R.string.uniformity);
                    String uniformityText = sNumberFormat.format(uniformity);
                    valueView.setText(uniformityText);
                    break;
                case FIELD_HR:
                    labelView.setText(R.string.hr);
                    int heartRate = data.getHeartRate();
                    valueView.setText(Integer.toString(heartRate));
                    break;
                case FIELD_NOTES:
                    labelView.setText(R.string.notes);
                    // Overwrites whatever is in the input on every rebind, so unsaved edits are
                    // replaced by the stored notes when a refresh happens.
                    noteInput.setText(data.getNotes());
                    break;
            }
        }
    }

    private class InfoAdapter extends RecyclerView.Adapter<InfoHolder> {

        /**
         * The order of this list is the on-screen row order. Each adapter position indexes into it
         * to get the row's field code.
         */
        List<Integer> items;

        private InfoAdapter() {
            items = new ArrayList<>();
            items.add(InfoHolder.FIELD_DATE);
            items.add(InfoHolder.FIELD_INDEX);
            items.add(InfoHolder.FIELD_POWER);
            items.add(InfoHolder.FIELD_CADENCE);
            items.add(InfoHolder.FIELD_RESISTANCE);
            items.add(InfoHolder.FIELD_UNIFORMITY);
            items.add(InfoHolder.FIELD_NOTES);
        }

        @Override
        public int getItemViewType(int position) {
            // For example, position 2 holds FIELD_POWER and gets TYPE_AVG_MAX.
            int field = items.get(position);

            int type = InfoHolder.TYPE_SINGLE;

            switch (field) {
                case InfoHolder.FIELD_POWER:
                    type = InfoHolder.TYPE_AVG_MAX;
                    break;
                case InfoHolder.FIELD_NOTES:
                    type = InfoHolder.TYPE_NOTES;
                    break;
            }

            return type;
        }

        @Override
        public InfoHolder onCreateViewHolder(final ViewGroup parent, int type) {
            Context context = getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View view;
            // Any unknown type falls back to the single-value tile.
            switch (type) {
                case InfoHolder.TYPE_AVG_MAX:
                    view = inflater.inflate(R.layout.v2_tile_history_detail_avg_max_item, parent, false);
                    break;
                case InfoHolder.TYPE_NOTES:
                    view = inflater.inflate(R.layout.v2_tile_history_detail_pedaling_notes_item, parent, false);
                    break;
                case InfoHolder.TYPE_SINGLE:
                default:
                    view = inflater.inflate(R.layout.v2_tile_history_detail_single_item, parent, false);
                    break;
            }

            return new InfoHolder(view);
        }

        @Override
        public void onBindViewHolder(final InfoHolder holder, int position) {
            int field = items.get(position);

            // When no stroke is available, the holder is left as it was. A recycled view may then
            // still show earlier values, and no save listener is attached.
            final PedalingPackageData data = getData();
            if (data != null) {
                holder.bind(data, field);

                if (field == InfoHolder.FIELD_NOTES) {
                    // The listener is attached again on every bind of the notes row, so it
                    // captures the stroke and holder from the latest bind.
                    holder.saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (controller != null) {
                                // Event 15: save the notes of the current pedal stroke
                                Bundle event = HistoryController.Events.make(HistoryController.Events.PEDAL_STROKE_NOTES_SAVED);

                                // The text is read when the button is clicked, so the current
                                // contents of the input are sent, not the notes that were bound.
                                String notes = holder.noteInput.getText().toString();
                                // The stroke's own index is sent, not its position in the
                                // controller's list.
                                int index = data.getIndex();

                                event.putInt(HistoryController.Keys.INDEX, index);
                                event.putString(HistoryController.Keys.VALUE, notes);

                                controller.handleEvent(event);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            // Always seven rows, one per field code added in the constructor.
            return items.size();
        }
    }
}
