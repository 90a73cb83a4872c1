/*
 * Lists the program types and reports the user's choice to the hosting controller. onCreate fills
 * types with type codes in display order. ProgramTypeAdapter shows one row per code, labelled by
 * joining two strings. A tap on a row sends PROGRAM_TYPE_SELECTED with that code, and the back
 * button sends BACK. Both events are dropped when the host does not implement
 * BaseTrainingController.
 */
package com.torritix.myetraining.v3.basetraining.programmode;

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
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;

import java.util.ArrayList;
import java.util.List;

public class ProgramTypeSelectFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach only when the host implements BaseTrainingController.
     */
    private BaseTrainingController controller;

    private RecyclerView recycler;

    /**
     * Type codes in the order they are shown. The adapter reads this list for both row count and
     * row content, so it must be filled before the list is bound.
     */
    private List<Integer> types = new ArrayList<>();

    public static ProgramTypeSelectFragment newInstance() {
        Bundle args = new Bundle();
        ProgramTypeSelectFragment fragment = new ProgramTypeSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof BaseTrainingController) {
            this.controller = (BaseTrainingController) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display order of the program types
        types.add(0);
        // Position and code differ from row 2 on: position 2 holds code 3, and position 4 holds
        // code 2.
        types.add(1);
        types.add(3);
        types.add(4);
        types.add(2);
        types.add(5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v3_fragment_program_type_select, container, false);
        this.recycler = v.findViewById(R.id.recycler);
        ProgramTypeAdapter adapter = new ProgramTypeAdapter();
        this.recycler.setAdapter(adapter);
        this.recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        v.findViewById(R.id.back_button).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.back_button) {
            if(this.controller != null) {
                Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.BACK);
                this.controller.handleEvent(event);
            }
        }
    }

    /**
     * Sends the type code, not the row position, under Keys.VALUE; nothing is sent without a
     * controller.
     */
    private void handleSelection(int type) {
        if(this.controller != null) {
            Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.PROGRAM_TYPE_SELECTED);
            event.putInt(BaseTrainingController.Keys.VALUE, type);
            this.controller.handleEvent(event);
        }
    }

    private static class ProgramTypeViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public ProgramTypeViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.title_label);
        }
    }

    private class ProgramTypeAdapter extends RecyclerView.Adapter<ProgramTypeViewHolder>  {

        @Override
        public ProgramTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same tile layout, so viewType is not consulted.
            View v = View.inflate(getContext(), R.layout.v3_tile_program_type_item, null);
            return new ProgramTypeViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ProgramTypeViewHolder holder, int position) {
            // Positions outside the list are left unbound.
            if(position >= 0 && position < types.size()) {
                final int type = types.get(position);
                // Each label joins two strings with a slash and upper-cases the result using the
                // default locale.
                switch (type) {
                    case 0: {
                        holder.titleView.setText(
                                (getString(R.string.power)+ "/" + getString(R.string.time)).toUpperCase()
                        );
                        break;
                    }

                    case 1: {
                        holder.titleView.setText(
                                (getString(R.string.power)+ "/" + getString(R.string.distance)).toUpperCase()
                        );
                        break;
                    }

                    case 2: {
                        holder.titleView.setText(
                                (getString(R.string.altimetry)+ "/" + getString(R.string.distance)).toUpperCase()
                        );
                        break;
                    }

                    case 3: {
                        holder.titleView.setText(
                                (getString(R.string.slope)+ "/" + getString(R.string.time)).toUpperCase()
                        );
                        break;
                    }

                    case 4: {
                        holder.titleView.setText(
                                (getString(R.string.slope)+ "/" + getString(R.string.distance)).toUpperCase()
                        );
                        break;
                    }

                    case 5: {
                        holder.titleView.setText(
                                (getString(R.string.ftp)+ "/" + getString(R.string.time)).toUpperCase()
                        );
                        break;
                    }
                }

                // The listener captures the code bound here, so a tap on the row at position 2
                // reports 3.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleSelection(type);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return types.size();
        }
    }
}
