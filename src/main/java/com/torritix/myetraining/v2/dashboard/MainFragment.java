/*
 * Builds the dashboard home screen: a grid of feature tiles plus menu, help and parameters
 * buttons, each turned into an event for the host DashboardController. rebuildItems decides which
 * tiles appear from the current user and their trainer. onBindViewHolder gives each tile its
 * artwork and a click handler. onItemSelected gates that click before forwarding it. Trial users
 * who pick premium features get an unlock dialog, and pedaling analysis also needs a purchase,
 * which onPedalingPurchaseConfirmed starts. The host is captured in onAttach, and outside callers
 * can refresh the tiles or toggle the progress overlay through the public methods.
 */
package com.torritix.myetraining.v2.dashboard;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.task.IabPurchasePedalingTaskFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.dialog.PremiumDialogFactory;
import com.torritix.myetraining.v3.dialog.PedalingDialogFactory;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment implements
        View.OnClickListener,
        PedalingDialogFactory.PedalingPurchaseCallbacks,
        PremiumDialogFactory.UnlockCallbacks {

    /**
     * Set in onAttach only when the host implements DashboardController. Every use checks it for
     * null, so under any other host all clicks are dropped.
     */
    private DashboardController controller;

    /**
     * Created in onCreateView and null before that, so an earlier refreshItems call does nothing.
     */
    private ItemAdapter adapter;

    private View hamburger;
    private View helpButton;
    private View parametersButton;
    /**
     * Changed only through showProgress and hideProgress.
     */
    private View progressOverlay;
    /**
     * Its measured height sizes the tiles in onCreateViewHolder.
     */
    private RecyclerView recycler;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * Rebuilds the tile list for the host's current user and redraws the whole grid. It needs both
     * the host and the adapter, otherwise it does nothing. A null user is still passed on and
     * produces the basic tile set without Conconi.
     */
    public void refreshItems() {
        if (controller != null) {
            User user = controller.getCurrentUser();
            if (adapter != null) {
                adapter.rebuildItems(user);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * progressOverlay is looked up in onCreateView. Calling this earlier raises a
     * NullPointerException, which is caught and logged so the app does not crash.
     */
    public void showProgress() {
        try {
            progressOverlay.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same guard as showProgress. GONE also removes the overlay's space from the layout.
     */
    public void hideProgress() {
        try {
            progressOverlay.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DashboardController) {
            this.controller = (DashboardController) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_main, container, false);

        this.hamburger = view.findViewById(R.id.hamburger);
        this.helpButton = view.findViewById(R.id.help_button);
        this.parametersButton = view.findViewById(R.id.parameters_button);
        this.progressOverlay = view.findViewById(R.id.progress_overlay);
        this.recycler = (RecyclerView) view.findViewById(R.id.main_recycler);

        // onCreateViewHolder reads the same integer resource again to count rows, so grid and tile
        // sizing use the same column count.
        int columnCount = getResources().getInteger(R.integer.dashboard_column_count);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
        this.recycler.setLayoutManager(layoutManager);
        this.adapter = new ItemAdapter();
        this.recycler.setAdapter(this.adapter);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the adapter exists and the first tile set is built here.
        refreshItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached on every start. Each call replaces the previous listener rather
        // than adding another.
        this.hamburger.setOnClickListener(this);
        this.helpButton.setOnClickListener(this);
        this.parametersButton.setOnClickListener(this);
        // Gives the parameters button the initial focus, so focus-based navigation starts there.
        this.parametersButton.requestFocus();
    }

    @Override
    public void onClick(View view) {
        // Each header button maps to one event code. Taps are ignored when there is no host.
        switch (view.getId()) {
            case R.id.hamburger:
                if (controller != null) {
                    Bundle event = DashboardController.Events.make(DashboardController.Events.NAVIGATION_DRAWER_REQUESTED);
                    controller.handleEvent(event);
                }
                break;

            case R.id.help_button:
                if (controller != null) {
                    Bundle event = DashboardController.Events.make(DashboardController.Events.HELP_REQUESTED);
                    controller.handleEvent(event);
                }
                break;

            case R.id.parameters_button:
                if (controller != null) {
                    Bundle event = DashboardController.Events.make(DashboardController.Events.SELECTED_PARAMETERS);
                    controller.handleEvent(event);
                }
                break;
        }
    }

    @Override
    public void onPedalingPurchaseConfirmed(boolean confirm) {
        final FragmentActivity activity = this.getActivity();
        if (confirm && activity != null && this.isAdded()) {
            // The purchase task fragment is obtained through the activity rather than through this
            // fragment.
            IabPurchasePedalingTaskFragment iitf = IabPurchasePedalingTaskFragment.get(activity);
            User user = controller != null ? controller.getCurrentUser() : null;
            if (user != null) {
                iitf.startPurchase(user);
            }
        }
    }

    @Override
    public void onUnlockSelected() {
        if (controller != null) {
            Bundle event = DashboardController.Events.make(DashboardController.Events.SELECTED_PREMIUM);
            controller.handleEvent(event);
        }
    }

    /**
     * Gates a tile click before forwarding it. Without a host or a current user nothing happens.
     * Cases that return show a dialog or a toast instead of sending the event. Cases that break,
     * and codes with no case such as SELECTED_GPS, reach the forwarding at the end. Example: a
     * trial user tapping Maps sees the unlock dialog and no event is sent, while the same tap by a
     * non-trial user sends SELECTED_MAPS.
     */
    private void onItemSelected(int event) {
        final User user = controller != null ? controller.getCurrentUser() : null;
        if (user == null) {
            return;
        }

        switch (event) {
            case DashboardController.Events.SELECTED_CONCONI_TEST:
            case DashboardController.Events.SELECTED_TRAINING_TEST:
            case DashboardController.Events.SELECTED_MY_REALVIDEO:
            case DashboardController.Events.SELECTED_REALVIDEO:
            case DashboardController.Events.SELECTED_MAPS:
            case DashboardController.Events.SELECTED_FTP_TEST:
                // Trial users get the unlock dialog. If showing it fails, for example after the
                // state has been saved, the error is logged and the click is still swallowed.
                if (user.isInTrialMode()) {
                    try {
                        PremiumDialogFactory.getInstance().newAppUnlockDialogFragment().show(getChildFragmentManager(), "APP_UNLOCK_DIALOG");
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                    return;
                }
                break;

            case DashboardController.Events.SELECTED_PEDALING:
                // Pedaling needs a full subscription first, so trial users get a toast and are not
                // offered the purchase.
                if (user.isInTrialMode()) {
                    try {
                        Toast.makeText(
                                getContext(),
                                R.string.message_subscription_needed_to_purchase,
                                Toast.LENGTH_LONG
                        ).show();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // A non-trial user without the feature gets a confirmation dialog for the
                // purchase. Only a user who already has it enabled leaves the switch and reaches
                // the dispatch below.
                if (!user.isPedalingAnalysisEnabled()) {
                    try {
                        PedalingDialogFactory.getInstance()
                                .newConfirmPurchasePedalingDialog()
                                .show(getChildFragmentManager(), "CONFIRM_PURCHASE_PEDALING_DIALOG");
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    return;
                }
        }

        if (controller != null) {
            // The code is forwarded unchanged, so tile events use the DashboardController.Events
            // numbering, not Item ids.
            Bundle bundle = DashboardController.Events.make(event);
            controller.handleEvent(bundle);
        }

    }

    /**
     * Identifies a tile inside this adapter only. Its numbers are separate from the event codes,
     * and onBindViewHolder maps each id to its event, for example WORKOUTS 7 to SELECTED_TRAININGS
     * 2.
     */
    private static class Item {
        public static final int CHALLENGES = 1;
        public static final int CONCONI = 5;
        public static final int GPS = 2;
        public static final int HISTORY = 3;
        public static final int MAPS = 4;
        public static final int MY_REALVIDEO = 9;
        public static final int REALVIDEO = 6;
        public static final int TRAINING_TEST = 8;
        public static final int WORKOUTS = 7;
        public static final int PEDALING = 10;
        public static final int FTP_TEST = 11;

        /**
         * Picks the artwork, title and event in onBindViewHolder. An id with no case there leaves
         * the holder's views and listener as they were from its previous binding.
         */
        final int id;

        public Item(int id) {
            this.id = id;
        }
    }

    /**
     * Caches the three child views of a tile so binding does not repeat the lookups.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView backgroundView;
        ImageView iconView;
        TextView titleView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.backgroundView = (ImageView) itemView.findViewById(R.id.background_view);
            this.iconView = (ImageView) itemView.findViewById(R.id.icon_view);
            this.titleView = (TextView) itemView.findViewById(R.id.title_view);
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        /**
         * The list order is the display order. Only rebuildItems fills it.
         */
        private final List<Item> items = new ArrayList<>();

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.v2_tile_dashboard_cell, parent, false);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            float parentHeight = recycler.getHeight();
            int itemCount = getItemCount();
            int columnCount = getResources().getInteger(R.integer.dashboard_column_count);
            // Rounds up so a partly filled last row still counts: 8 items in 3 columns need 3
            // rows, not 2.
            int rowCount = (int) Math.ceil( (double) itemCount / (double) columnCount );
            layoutParams.height = (int) Math.max(
                    parentHeight / rowCount,
                    getResources().getDimension(R.dimen.dashboard_cell_height)
            );
            view.setLayoutParams(layoutParams);
            return new ItemViewHolder(view);
        }

        /**
         * The order is fixed: workouts, video, GPS, maps, training test and history, then Conconi
         * if the user has it enabled, then pedaling if the trainer supports it, and FTP test last.
         * The list therefore holds 7 to 9 tiles. A null user skips Conconi and looks up trainer id
         * 0.
         */
        void rebuildItems(User user) {
            // Clears first so repeated refreshes do not duplicate tiles. The caller must notify
            // the adapter afterwards.
            items.clear();
            items.add(new Item(Item.WORKOUTS));
            items.add(new Item(Item.REALVIDEO));
            items.add(new Item(Item.GPS));
            items.add(new Item(Item.MAPS));
            items.add(new Item(Item.TRAINING_TEST));
            items.add(new Item(Item.HISTORY));
            if (user != null && user.isConconiEnabled()) {
                items.add(new Item(Item.CONCONI));
            }

            final long trainerId = user != null ? user.getTrainerId() : 0L;
            // getContext returns null once the fragment is detached. In that case the pedaling
            // tile is left out and no trainer lookup is made.
            final Context context = getContext();
            final boolean supportPedaling;
            if (context != null) {
                final Trainer itemTrainer = TrainerHelper.getInstance(context).getTrainer(trainerId);
                // The tile depends on what the trainer supports, not on whether the user has
                // bought the feature. The purchase is checked only on click, in onItemSelected.
                supportPedaling = Utils.getInstance(context).supportsPedalingAnalysis(itemTrainer);
            } else {
                supportPedaling = false;
            }
            if (supportPedaling) {
                items.add(new Item(Item.PEDALING));
            }
            items.add(new Item(Item.FTP_TEST));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            final Item item = items.get(position);
            switch (item.id) {
                case Item.CHALLENGES:
                    holder.backgroundView.setImageResource(R.drawable.v2_dashboard_challenges_bg);
                    holder.iconView.setImageResource(R.drawable.v2_dashboard_challenges);
                    holder.titleView.setText(R.string.challenges);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(DashboardController.Events.SELECTED_CHALLENGES);
                        }
                    });
                    break;

                case Item.CONCONI:
                    holder.backgroundView.setImageResource(R.drawable.v2_dashboard_conconi_bg);
                    holder.iconView.setImageResource(R.drawable.v2_dashboard_conconi);
                    holder.titleView.setText(R.string.conconi_test);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(DashboardController.Events.SELECTED_CONCONI_TEST);
                        }
                    });
                    break;

                case Item.GPS:
                    holder.backgroundView.setImageResource(R.drawable.v2_dashboard_gps_bg);
                    holder.iconView.setImageResource(R.drawable.v2_dashboard_gps);
                    holder.titleView.setText(R.string.records_gps);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(DashboardController.Events.SELECTED_GPS);
                        }
                    });
                    break;

                case Item.HISTORY:
                    holder.backgroundView.setImageResource(R.drawable.v2_dashboard_history_bg);
                    holder.iconView.setImageResource(R.drawable.v2_dashboard_history);
                    holder.titleView.setText(R.string.history);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(DashboardController.Events.SELECTED_HISTORY);
                        }
                    });
                    break;

                case Item.MAPS:
                    // Maps uses the history background image.
                    holder.backgroundView.setImageResource(R.drawable.v2_dashboard_history_bg);
                    holder.iconView.setImageResource(R.drawable.v2_dashboard_maps);
                    holder.titleView.setText(R.string.maps_courses);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(DashboardController.Events.SELECTED_MAPS);
                        }
                    });
                    break;

                case Item.MY_REALVIDEO:
                    holder.backgroundView.setImageResource(R.drawable.v2_dashboard_my_realvideo_bg);
                    holder.iconView.setImageResource(R.drawable.v2_dashboard_my_realvideo);
                    holder.titleView.setText(R.string.my_real_video);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(DashboardController.Events.SELECTED_MY_REALVIDEO);
                        }
                    });
                    break;

                case Item.REALVIDEO:
                    holder.backgroundView.setImageResource(R.drawable.v2_dashboard_realvideo_bg);
                    holder.iconView.setImageResource(R.drawable.v2_dashboard_realvideo);
                    holder.titleView.setText(R.string.video);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(DashboardController.Events.SELECTED_REALVIDEO);
                        }
                    });
                    break;

                case Item.TRAINING_TEST:
                    holder.backgroundView.setImageResource(R.drawable.v2_dashboard_training_test_bg);
                    holder.iconView.setImageResource(R.drawable.v2_dashboard_training_test);
                    holder.titleView.setText(R.string.training_test);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(DashboardController.Events.SELECTED_TRAINING_TEST);
                        }
                    });
                    break;

                case Item.WORKOUTS:
                    holder.backgroundView.setImageResource(R.drawable.v2_dashboard_trainings_bg);
                    holder.iconView.setImageResource(R.drawable.v2_dashboard_trainings);
                    holder.titleView.setText(R.string.trainings);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(DashboardController.Events.SELECTED_TRAININGS);
                        }
                    });
                    break;

                case Item.PEDALING:
                    holder.backgroundView.setImageResource(R.drawable.v3_dashboard_pedaling_bg);
                    holder.iconView.setImageResource(R.drawable.v3_dashboard_pedaling);
                    holder.titleView.setText(R.string.pedaling_analysis);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemSelected(DashboardController.Events.SELECTED_PEDALING);
                        }
                    });
                    break;

                case Item.FTP_TEST:
                        // FTP test uses the pedaling background, and only its icon differs.
                        holder.backgroundView.setImageResource(R.drawable.v3_dashboard_pedaling_bg);
                        holder.iconView.setImageResource(R.drawable.v3_dashboard_ftp_test);
                        holder.titleView.setText(R.string.ftp_test);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onItemSelected(DashboardController.Events.SELECTED_FTP_TEST);
                            }
                        });
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Zero until refreshItems has run with a host present.
            return items.size();
        }
    }

}
