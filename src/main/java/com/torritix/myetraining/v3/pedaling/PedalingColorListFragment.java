/*
 * Shows one row per pedal with its color swatch, lets the user tap a row to pick a new color in a
 * dialog, and reports the result to the hosting activity through PedalingController events. The
 * working list lives in colors. It is filled in onActivityCreated from saved state, the
 * initialColors argument or the per-pedal defaults. It is saved through StateFragment in
 * onSaveInstanceState, updated by onColorPicked via refreshRow, and replaced wholesale by reset.
 * The adapter reads colors directly, so every change to the array is followed by a
 * notifyDataSetChanged.
 */
package com.torritix.myetraining.v3.pedaling;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v3.dialog.PedalingDialogFactory;

/**
 * A Fragment for the management of list of pedaling colors.
 */
public class PedalingColorListFragment extends Fragment implements View.OnClickListener, PedalingDialogFactory.ColorPickerCallbacks {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(PedalingColorListFragment.class);
    private View backButton;
    private View resetButton;
    private View saveButton;
    private PedalingController controller;
    private PedalColorAdapter adapter;
    /**
     * Hex color string per pedal index; starts empty so getItemCount returns 0 until
     * onActivityCreated fills it.
     */
    private String[] colors = new String[0];

    /**
     * A null initialColors means defaults are loaded later; a non-null array must have exactly
     * numberOfPedals entries, so 2 pedals with 3 colors throws here.
     */
    public static PedalingColorListFragment newInstance(int numberOfPedals, String[] initialColors) {
        if (initialColors != null && initialColors.length != numberOfPedals) {
            throw new IllegalArgumentException("Initial colors size does not match pedalNumber");
        }

        Bundle args = new Bundle();
        args.putInt(Arguments.PEDAL_NUMBER, numberOfPedals);
        args.putStringArray(Arguments.INITIAL_COLORS, initialColors);

        final PedalingColorListFragment fragment = new PedalingColorListFragment();
        fragment.setArguments(args);


        return fragment;
    }

    /**
     * Refresh UI
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Indices outside 0..colors.length-1 are ignored, so a picked color for an unknown pedal
     * leaves the list unchanged.
     */
    public void refreshRow(int pedal, String colorHex) {
        if (pedal >= 0 && pedal < colors.length) {
            colors[pedal] = colorHex;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host does not implement PedalingController, controller stays null and the back
        // and save buttons do nothing.
        if (context instanceof PedalingController) {
            controller = (PedalingController) context;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state wins over the arguments, so a recreated fragment keeps the user's unsaved
        // edits instead of reverting to the initial colors.
        Bundle state = StateFragment.getState(this);
        if (state != null) {
            colors = state.getStringArray(Keys.COLORS);
        } else {
            int numberOfPedals = getArguments().getInt(Arguments.PEDAL_NUMBER);
            // A new array of numberOfPedals entries is filled from the first numberOfPedals
            // entries of the initial or default colors.
            colors = new String[numberOfPedals];
            String[] initialColors = getArguments().getStringArray(Arguments.INITIAL_COLORS);

            if (initialColors == null) {
                initialColors = Utils.getInstance(getContext()).getPedalingDefaultColors(numberOfPedals);
            }

            System.arraycopy(initialColors, 0, colors, 0, numberOfPedals);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_pedaling_color_list, container, false);

        RecyclerView recycler = view.findViewById(R.id.recycler_view);
        // The adapter is kept in a field so refresh and refreshRow can notify it; refresh skips
        // notification while it is still null.
        recycler.setAdapter(adapter = new PedalColorAdapter());
        recycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        backButton = view.findViewById(R.id.back_button);
        resetButton = view.findViewById(R.id.reset_button);
        saveButton = view.findViewById(R.id.save_button);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached in onStart, after onCreateView has found the three buttons.
        backButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Initial focus goes to the reset button.
        resetButton.requestFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Colors go to StateFragment rather than outState, and onActivityCreated reads them back
        // from there.
        Bundle bundle = new Bundle();
        bundle.putStringArray(Keys.COLORS, colors);

        StateFragment.saveState(bundle, this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back_button:
                if (controller != null) {
                    Bundle bundle = PedalingController.Events.make(PedalingController.Events.BACK);
                    controller.handleEvent(bundle);
                }
                break;

            case R.id.reset_button:
                reset();
                break;

            case R.id.save_button:
                // Save sends the whole current colors array to the controller under Keys.VALUE
                // with a COLORS_SAVED event.
                if (controller != null && controller != null) {
                    Bundle bundle = PedalingController.Events.make(PedalingController.Events.COLORS_SAVED);
                    bundle.putStringArray(PedalingController.Keys.VALUE, colors);
                    controller.handleEvent(bundle);
                }
                break;
        }
    }

    @Override
    public void onColorPicked(int color, int pedal) {
        refreshRow(pedal, Utils.hexStringFromColor(color));
    }

    /**
     * Reset colors to defaults
     */
    private void reset() {
        // Without a context, reset does nothing; otherwise the whole array is replaced by the
        // defaults for the argument pedal count, not edited in place.
        Context context = getContext();
        if (context != null) {
            int numberOfPedals = getArguments().getInt(Arguments.PEDAL_NUMBER);
            colors = Utils.getInstance(context).getPedalingDefaultColors(numberOfPedals);
            refresh();
        }
    }

    private void pickColor(final int pedal) {
        FragmentManager manager = getChildFragmentManager();
        // The dialog starts from the pedal's stored color and receives the pedal index so
        // onColorPicked can update the right row; it is shown with the child fragment manager.
        int startColor = Utils.colorFromHexString(colors[pedal]);
        PedalingDialogFactory.getInstance()
                .newColorPickerDialogFragment(startColor, pedal)
                .show(manager, Tags.COLOR_PICKER_DIALOG);
    }

    /**
     * Holds the title, color swatch and divider views of one row so binding need not look them up
     * again.
     */
    private static class PedalColorViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private ImageView colorView;
        private View divider;

        public PedalColorViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.setting_item_title_view);
            colorView = itemView.findViewById(R.id.color_view);
            divider = itemView.findViewById(R.id.setting_item_divider);
        }
    }

    private class PedalColorAdapter extends RecyclerView.Adapter<PedalColorViewHolder> {

        @NonNull
        @Override
        public PedalColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            final View view = inflater.inflate(R.layout.v2_tile_pedaling_color_setting_item, parent, false);

            return new PedalColorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PedalColorViewHolder holder, final int pedal) {
            //Bind view
            int color = Utils.getPedalingColorWithAlpha(Utils.colorFromHexString(colors[pedal]), pedal);
            // The swatch color comes from the stored hex value, adjusted with an alpha that
            // depends on the pedal index.
            holder.colorView.setBackgroundColor(color);

            // Titles are 1-based, so pedal 0 is shown as the pedaling_single string followed by "
            // 1".
            String title = getString(R.string.pedaling_single) + " " + (pedal + 1);
            holder.titleView.setText(title);

            // A new listener is set on every bind, and it captures this row's pedal index for
            // pickColor.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View eView) {
                    pickColor(pedal);
                }
            });

            if (mustDisplayDivider(pedal)) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return colors.length;
        }

        /**
         * Every row except the last shows a divider; with 3 pedals, rows 0 and 1 show it and row 2
         * hides it.
         */
        private boolean mustDisplayDivider(int position) {
            return position != colors.length - 1;
        }

    }

    /**
     * Fragment tag for the color picker dialog, built by this class's KEY_CREATOR.
     */
    private static class Tags {

        public static final String COLOR_PICKER_DIALOG = KEY_CREATOR.tag("COLOR_PICKER_DIALOG");

    }

    /**
     * Argument keys written by newInstance and read in onActivityCreated and reset.
     */
    private static class Arguments {

        public static final String PEDAL_NUMBER = KEY_CREATOR.argument("PEDAL_NUMBER");

        public static final String INITIAL_COLORS = KEY_CREATOR.argument("INITIAL_COLORS");

    }

    /**
     * Key for the colors array stored through StateFragment.
     */
    private static class Keys {

        public static final String COLORS = KEY_CREATOR.key("COLORS");

    }

}
