/*
 * Third step of the wizard. It lists the field types that can fill one slot of the display as a
 * vertical list of titled rows. The slot index comes from the newInstance arguments. Tapping a row
 * sends CUSTOM_FIELD_CONFIGURED to the controller, with the slot in INDEX and the type id in
 * VALUE. Back sends BACK.
 */
package com.torritix.myetraining.v3.customdisplay.wizard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;

import java.util.ArrayList;
import java.util.List;

public class CustomDisplayWizardStep3Fragment extends Fragment implements View.OnClickListener {

    public static CustomDisplayWizardStep3Fragment newInstance(int index) {
        Bundle args = new Bundle();
        args.putInt(Arguments.INDEX, index);
        CustomDisplayWizardStep3Fragment fragment = new CustomDisplayWizardStep3Fragment();
        fragment.setArguments(args);
        return fragment;
    }
    private View backButton;
    private RecyclerView recycler;
    private CustomDisplayWizardController container;

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CustomDisplayWizardStep3Fragment.class);

    private static class Arguments {

        /**
         * The argument is written by newInstance and read by notifyFieldTypeSelected, both through
         * this constant.
         */
        public static final String INDEX = KEY_CREATOR.argument("FIELD");
    }

    public CustomDisplayWizardStep3Fragment() {
        // Required empty public constructor
    }

    /**
     * The slot index is read from the arguments at tap time. When no controller is attached, the
     * tap has no effect.
     */
    private void notifyFieldTypeSelected(int fieldType) {
        if (container != null) {
            int index = getArguments().getInt(Arguments.INDEX);
            Bundle event = CustomDisplayWizardController.Events.make(CustomDisplayWizardController.Events.CUSTOM_FIELD_CONFIGURED);
            event.putInt(CustomDisplayWizardController.Keys.INDEX, index);
            event.putInt(CustomDisplayWizardController.Keys.VALUE, fieldType);
            container.handleEvent(event);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CustomDisplayWizardController) {
            container = (CustomDisplayWizardController) context;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_custom_display_wizard_step_3, container, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // The adapter is kept only by the RecyclerView; its contents are fixed when it is built.
        FieldTypeAdapter adapter = new FieldTypeAdapter();
        backButton = view.findViewById(R.id.back_button);
        recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        backButton.setOnClickListener(this);
    }

    /* --------- Interactions --------- */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                if (container != null) {
                    Bundle event = CustomDisplayWizardController.Events.make(CustomDisplayWizardController.Events.BACK);
                    container.handleEvent(event);
                }
                break;
        }
    }

    /* --------- Helper Classes --------- */

    private static class FieldTypeViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private View divider;

        public FieldTypeViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_view);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    private class FieldTypeAdapter extends RecyclerView.Adapter<FieldTypeViewHolder> {

        /**
         * Holds field type ids, not positions. The 26 entries are in display order, and ids 10,
         * 11, 15, 22 and 24 have titles in onBindViewHolder but are not offered.
         */
        List<Integer> items = new ArrayList<>();

        private FieldTypeAdapter() {
            buildItems();
        }

        // Field type ids offered for selection, in display order
        private void buildItems() {
            items.clear();
            items.add(3);
            items.add(7);
            items.add(21);
            items.add(13);
            items.add(4);
            items.add(20);
            items.add(12);
            items.add(23);
            items.add(8);
            items.add(25);
            items.add(26);
            items.add(27);
            items.add(2);
            items.add(6);
            items.add(18);
            items.add(19);
            items.add(29);
            items.add(30);
            items.add(1);
            items.add(5);
            items.add(9);
            items.add(14);
            items.add(16);
            items.add(28);
            items.add(17);
            items.add(31);
        }

        @Override
        public FieldTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.v2_tile_field_type_item, parent, false);
            return new FieldTypeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FieldTypeViewHolder holder, int position) {
            final int fieldType = items.get(position);
            // Maps the type id to its title string. Every id placed in items has a case here.
            switch (fieldType) {
                case 1: holder.titleView.setText(R.string.speed);break;
                case 2: holder.titleView.setText(R.string.power);break;
                case 3: holder.titleView.setText(R.string.cadence);break;
                case 4: holder.titleView.setText(R.string.hr);break;
                case 5: holder.titleView.setText(R.string.average_speed);break;
                case 6: holder.titleView.setText(R.string.average_power);break;
                case 7: holder.titleView.setText(R.string.average_cadence);break;
                case 8: holder.titleView.setText(R.string.average_hr);break;
                case 9: holder.titleView.setText(R.string.max_speed);break;
                case 10: holder.titleView.setText(R.string.max_power);break;
                case 11: holder.titleView.setText(R.string.max_cadence);break;
                case 12: holder.titleView.setText(R.string.max_hr);break;
                case 13: holder.titleView.setText(R.string.distance);break;
                case 14: holder.titleView.setText(R.string.time);break;
                case 15: holder.titleView.setText(R.string.remaining_distance);break;
                case 16: holder.titleView.setText(R.string.remaining_time);break;
                case 17: holder.titleView.setText(R.string.hour);break;
                case 18: holder.titleView.setText(R.string.average_power_3s);break;
                case 19: holder.titleView.setText(R.string.average_power_30s);break;
                case 20: holder.titleView.setText(R.string.hr_zone);break;
                case 21: holder.titleView.setText(R.string.calories);break;
                case 22: holder.titleView.setText(R.string.energy);break;
                case 23: holder.titleView.setText(R.string.min_hr);break;
                case 24: holder.titleView.setText(R.string.time_in_zone);break;
                case 25: holder.titleView.setText(R.string.min_hr_over_profile_hr);break;
                case 26: holder.titleView.setText(R.string.max_hr_over_profile_hr);break;
                case 27: holder.titleView.setText(R.string.hr_over_profile_hr);break;
                case 28: holder.titleView.setText(R.string.remaining_time_segment);break;
                case 29: holder.titleView.setText(R.string.power_segment);break;
                case 30: holder.titleView.setText(R.string.power_next_segment);break;
                case 31: holder.titleView.setText(R.string.normalized_power);break;
            }
            // Each row shows a divider except the last. Example: with 26 items, only position 25
            // hides it. Both branches set visibility because holders are recycled.
            if (position < items.size() - 1) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
            // Each bind installs a new listener capturing this row's type id, so a recycled holder
            // reports its current row, not an earlier one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyFieldTypeSelected(fieldType);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

}
