/*
 * Shows the challenge screen as three tabs (launched challenges, received challenges and a user
 * ranking) in one grid RecyclerView whose first row is a statistics header. The fragment keeps no
 * data of its own: it reads challenges, statistics and rankings from the hosting
 * ChallengeController and turns user actions into event Bundles passed to that controller's
 * handleEvent. Switching tabs only records the section, recolours the tab buttons and requests
 * data. The adapter's rows are rebuilt from the controller only when refresh() runs, which happens
 * on every onResume and whenever the host calls refresh. Nothing loads or is sent unless the host
 * implements ChallengeController, and the chosen section survives recreation through
 * StateFragment.
 */
package com.torritix.myetraining.v3.challenge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.ChallengeStatistics;
import com.torritix.myetraining.entities.UserRanking;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.dialog.ChallengeDialogFactory;
import com.torritix.myetraining.v3.gui.ChallengeRankingChartView;
import com.torritix.myetraining.v3.tips.TipManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChallengeListFragment extends Fragment implements View.OnClickListener, ChallengeDialogFactory.ChallengeAcceptRejectDialogCallbacks {

    /**
     * Tab identifiers kept in section. The value 0 is none of them and means no tab has been
     * chosen yet, which onCreateView relies on.
     */
    public static final int SECTION_LAUNCHED = 1;
    public static final int SECTION_RECEIVED = 2;
    public static final int SECTION_RANKING = 3;

    /**
     * Builds the bundle keys and fragment tags used in the nested holder classes below, all
     * created from this class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ChallengeListFragment.class);

    /**
     * Format string for a user's profile picture. The %d takes the numeric ws id, so id 42 gives
     * the base URL followed by /V3/user/image/42.
     */
    private static final String USER_IMAGE_URL = Constants.Url.WS + "/V3/user/image/%d";

    private static class Keys {

        public static final String SECTION = KEY_CREATOR.key("SECTION");
    }

    private static class Arguments {

        public static final String STARTING_SECTION = KEY_CREATOR.argument("STARTING_SECTION");

    }

    private static class Tags {

        public static final String ACCEPT_CHALLENGE_DIALOG = KEY_CREATOR.tag("ACCEPT_CHALLENGE_DIALOG");
        public static final String REJECT_CHALLENGE_DIALOG = KEY_CREATOR.tag("REJECT_CHALLENGE_DIALOG");
    }

    /**
     * Scratch calendar shared by every bindItem call to compute a validity end date. Each bind
     * resets it with setTime before adding days, so no value carries over from one row to the
     * next.
     */
    private final Calendar calendar = Calendar.getInstance();


    /**
     * Starts on the launched tab.
     */
    public static ChallengeListFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt(Arguments.STARTING_SECTION, SECTION_LAUNCHED);
        ChallengeListFragment fragment = new ChallengeListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * startingSection should be one of the SECTION_ constants. Any other value matches no branch
     * in onStart, so no tab is highlighted and no data is requested until a tab button is pressed.
     */
    public static ChallengeListFragment newInstance(int startingSection) {
        Bundle args = new Bundle();
        args.putInt(Arguments.STARTING_SECTION, startingSection);
        ChallengeListFragment fragment = new ChallengeListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private ChallengeAdapter adapter;
    private View backButton;
    private View helpButton;
    private View progress;
    private TextView launchedButton;
    private TextView receivedButton;
    private TextView rankingsButton;
    private View filterButton;
    /**
     * Host activity, set in onAttach only when it implements ChallengeController. While it is null
     * every event is dropped and the adapter builds an empty list.
     */
    private ChallengeController container;
    private RecyclerView recycler;
    private DateFormat dateFormat;
    /**
     * Current tab, one of the SECTION_ constants, or 0 before onCreateView has read the argument
     * or saved state.
     */
    private int section;
    private View challengeButton;

    /**
     * Appends only while the launched tab is shown. On the other tabs the challenge is not added
     * to the rows at all.
     */
    public void addLaunchedChallenge(Challenge challenge) {
        if (section == SECTION_LAUNCHED) {
            if (adapter != null) {
                adapter.addChallengeItem(challenge);
            }
        }
    }

    public int getSection() {
        return section;
    }

    /**
     * The views stay null until onCreateView runs, so an earlier call throws a
     * NullPointerException that the empty catch swallows. The help button is hidden while the
     * spinner shows, and hideProgress reverses that.
     */
    public void showProgress() {
        try {
            helpButton.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {

        }
    }

    public void hideProgress() {
        try {
            helpButton.setVisibility(View.VISIBLE);
            progress.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {

        }
    }

    /**
     * Updates the header row in place instead of rebuilding the list. After refresh, position 0
     * always holds the header, so only its stats are swapped and only that row is rebound.
     */
    public void refreshStatistics() {
        if (null != container) {
            ChallengeStatistics stats = container.getChallengeStatistics();
            if (adapter != null) {
                if (adapter.items != null) {
                    if (adapter.items.size() > 0) {
                        Item i = adapter.items.get(0);
                        i.stats = stats;
                    }
                }
                adapter.notifyItemChanged(0);
            }
        }

    }

    /**
     * Rebuilds every row from the controller's current data. It does nothing before onCreateView
     * has created the adapter.
     */
    public void refresh() {
        if (null != adapter) {
            adapter.refresh();
        }
    }

    /**
     * Finds the row that holds an equal challenge and rebinds only that row; when several rows are
     * equal, the last one wins. The stored item is bound, not the argument, so any change must be
     * visible through the object the adapter already holds.
     */
    public void refresh(Challenge challenge) {
        if (challenge != null && adapter != null) {
            int index = -1;

            for (int i = 0; i < adapter.items.size(); ++i) {
                if (challenge.equals(adapter.items.get(i).challenge)) {
                    index = i;
                }
            }

            if (index >= 0) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast happens only after the instanceof check, so a host that does not implement the
        // interface leaves container null instead of failing here.
        if (context instanceof ChallengeController) {
            container = (ChallengeController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // State written by onSaveInstanceState through StateFragment. It is null on a fresh start,
        // and onCreateView uses that null to pick where the section comes from.
        Bundle bundle = StateFragment.getState(this);
        View v = inflater.inflate(R.layout.v2_fragment_challenge_list, container, false);
        backButton = v.findViewById(R.id.back_button);
        progress = v.findViewById(R.id.progress);
        filterButton = v.findViewById(R.id.filter_button);
        helpButton = v.findViewById(R.id.help_button);
        launchedButton = (TextView) v.findViewById(R.id.first_button);
        receivedButton = (TextView) v.findViewById(R.id.second_button);
        rankingsButton = (TextView) v.findViewById(R.id.third_button);
        challengeButton = v.findViewById(R.id.today_i_want_to_challenge_button);
        // A new adapter for each view. Its rows stay empty until refresh runs in onResume.
        adapter = new ChallengeAdapter();
        recycler = (RecyclerView) v.findViewById(R.id.challenge_recycler);
        // The column count comes from resources, so it can differ between screen configurations.
        final int spanCount = getResources().getInteger(R.integer.challenge_column_count);
        GridLayoutManager lm = new GridLayoutManager(getActivity(), spanCount);
        // The header spans the full row and every other cell takes one column. With 2 columns, the
        // header sits alone and challenge or ranking tiles fill the rows below two at a time.
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.getItemViewType(position) == Item.TYPE_HEADER) {
                    return spanCount;
                }
                return 1;
            }
        });
        recycler.setLayoutManager(lm);
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Despite its name, the value is the cell's adapter position. Position 0 (the
                // header) and NO_POSITION (-1, a view being removed) get no spacing; every other
                // cell gets bottom, left and right offsets.
                int dataItemCount = parent.getChildAdapterPosition(view);
                if (dataItemCount > 0) {
                    outRect.bottom = getResources().getDimensionPixelOffset(R.dimen.challenge_cell_vertical_default_offset);
                    outRect.left = getResources().getDimensionPixelOffset(R.dimen.challenge_cell_horizontal_default_offset);
                    outRect.right = getResources().getDimensionPixelOffset(R.dimen.challenge_cell_horizontal_default_offset);
                }
            }
        });
        recycler.setAdapter(adapter);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recycler, int dx, int dy) {
                GridLayoutManager lm = (GridLayoutManager) recycler.getLayoutManager();
                // Example for the check below: with 30 items and last visible position 22, 30 - 22
                // + 1 = 9 is below 10, so a page is requested. The callback runs on every scroll
                // step, so the event can be sent repeatedly while the condition holds, on
                // whichever tab is shown.
                int lastVisiblePosition = lm.findLastVisibleItemPosition();
                // near the end of the list: ask the controller for more items
                if (adapter != null && adapter.getItemCount() - lastVisiblePosition + 1 < 10 && ChallengeListFragment.this.container != null) {
                    Bundle event = ChallengeController.Events.make(ChallengeController.Events.RANKINGS_NEW_PAGE_REQUESTED);
                    ChallengeListFragment.this.container.handleEvent(event);
                }
            }
        });
        // On a fresh start the tab comes from the newInstance argument. After recreation it comes
        // from the saved bundle. A view rebuilt from the back stack keeps the tab the user chose.
        if (bundle == null && section == 0) {
            section = getArguments().getInt(Arguments.STARTING_SECTION);
        }else if (bundle != null) {
            section = bundle.getInt(Keys.SECTION);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        // The scroll listener refers to this fragment's adapter and container. Clearing it
        // detaches it from the recycler being destroyed, and onCreateView adds a fresh one to the
        // next recycler.
        recycler.clearOnScrollListeners();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Date format follows the device locale. bindItem uses it for the validity text, so it
        // must exist before any challenge row is bound.
        dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        TipManager.getInstance().showTipWithIndex(12, getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are set again on every start. All of them route through onClick by view id.
        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        launchedButton.setOnClickListener(this);
        receivedButton.setOnClickListener(this);
        rankingsButton.setOnClickListener(this);
        challengeButton.setOnClickListener(this);

        // Data is requested only when the controller has no statistics or no challenges yet.
        // Otherwise the data already held is shown by the refresh in onResume, which runs after
        // onStart.
        if (container != null) {
            List<Challenge> challenges = container.getChallenges();
            if (this.container.getChallengeStatistics() == null || challenges.isEmpty()) {
                if (section == SECTION_LAUNCHED) {
                    switchToLauched();
                } else if (section == SECTION_RECEIVED) {
                    switchToReceived();
                } else if (section == SECTION_RANKING) {
                    switchToRanking();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs each time the fragment comes back to the foreground, so the rows always reflect
        // what the controller holds at that moment.
        if (adapter != null) {
            adapter.refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the section is saved. All list data is fetched again from the controller.
        Bundle bundle = new Bundle();
        bundle.putInt(Keys.SECTION, section);
        StateFragment.saveState(bundle, this);
    }

    @Override
    public void onClick(View v) {
        // Tab buttons do nothing when their tab is already active, so pressing them does not
        // request the same data again. The other buttons forward one event to the controller when
        // a controller is present.
        switch (v.getId()) {
            case R.id.back_button:
                if (container != null) {
                    Bundle event = ChallengeController.Events.make(ChallengeController.Events.BACK);
                    container.handleEvent(event);
                }
                break;
            case R.id.help_button:
                if (container != null) {
                    Bundle event = ChallengeController.Events.make(ChallengeController.Events.HELP_REQUESTED);
                    container.handleEvent(event);
                }
                break;
            case R.id.filter_button:
                if (container != null) {
                    Bundle event = ChallengeController.Events.make(ChallengeController.Events.OPEN_FILTER);
                    container.handleEvent(event);
                }
                break;
            case R.id.first_button:
                if (section != SECTION_LAUNCHED) {
                    switchToLauched();
                }
                break;
            case R.id.second_button:
                if (section != SECTION_RECEIVED) {
                    switchToReceived();
                }
                break;
            case R.id.third_button:
                if (section != SECTION_RANKING) {
                    switchToRanking();
                }
                break;
            case R.id.today_i_want_to_challenge_button:
                if (container != null) {
                    Bundle event = ChallengeController.Events.make(ChallengeController.Events.CHALLENGE_FLOW_STARTED);
                    container.handleEvent(event);
                }
                break;
        }
    }

    /**
     * Each switch method records the section, colours its own tab red and the other two dark grey,
     * then asks the controller for that tab's data. The rows themselves are left alone here and
     * change only when refresh runs. With no container nothing happens at all, including the
     * section change.
     */
    private void switchToLauched() {
        if (container != null) {
            challengeButton.setVisibility(View.VISIBLE);
            section = SECTION_LAUNCHED;
            launchedButton.setBackgroundColor(getResources().getColor(R.color.met_red));
            receivedButton.setBackgroundColor(getResources().getColor(R.color.met_dark_grey));
            rankingsButton.setBackgroundColor(getResources().getColor(R.color.met_dark_grey));
            Bundle event = ChallengeController.Events.make(ChallengeController.Events.LAUNCHED_CHALLENGES_REQUESTED);
            container.handleEvent(event);
        }
    }

    private void switchToReceived() {
        if (container != null) {
            challengeButton.setVisibility(View.GONE);
            section = SECTION_RECEIVED;
            launchedButton.setBackgroundColor(getResources().getColor(R.color.met_dark_grey));
            receivedButton.setBackgroundColor(getResources().getColor(R.color.met_red));
            rankingsButton.setBackgroundColor(getResources().getColor(R.color.met_dark_grey));
            Bundle event = ChallengeController.Events.make(ChallengeController.Events.RECEIVED_CHALLENGES_REQUESTED);
            container.handleEvent(event);
        }
    }

    private void switchToRanking() {
        if (container != null) {
            challengeButton.setVisibility(View.GONE);
            section = SECTION_RANKING;
            launchedButton.setBackgroundColor(getResources().getColor(R.color.met_dark_grey));
            receivedButton.setBackgroundColor(getResources().getColor(R.color.met_dark_grey));
            rankingsButton.setBackgroundColor(getResources().getColor(R.color.met_red));
            Bundle event = ChallengeController.Events.make(ChallengeController.Events.RANKINGS_REQUESTED);
            container.handleEvent(event);
        }
    }

    /**
     * Callback from ChallengeDialogFactory.ChallengeAcceptRejectDialogCallbacks, which this
     * fragment implements for the accept and reject dialogs that bindItem shows on its child
     * fragment manager. The challenge travels to the controller as a parcelable under
     * Keys.CHALLENGE.
     */
    @Override
    public void onChallengeAccepted(Challenge challenge) {
        if (container != null) {
            Bundle event = ChallengeController.Events.make(ChallengeController.Events.CHALLENGE_ACCEPTED);
            event.putParcelable(ChallengeController.Keys.CHALLENGE, challenge);
            container.handleEvent(event);
        }
    }

    @Override
    public void onChallengeRejected(Challenge challenge) {
        // Same as acceptance, except that the event type is CHALLENGE_REJECTED.
        if (container != null) {
            Bundle event = ChallengeController.Events.make(ChallengeController.Events.CHALLENGE_REJECTED);
            event.putParcelable(ChallengeController.Keys.CHALLENGE, challenge);
            container.handleEvent(event);
        }
    }

    /**
     * One list row, tagged by type. Headers carry stats, challenge rows carry challenge, and
     * ranking rows carry ranking; the other fields stay null.
     */
    private static class Item {

        /**
         * These values also serve as RecyclerView view types through getItemViewType, and
         * onCreateViewHolder picks a layout from them.
         */
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_CHALLENGE = 2;
        public static final int TYPE_RANKING = 3;

        private final int type;
        private ChallengeStatistics stats;
        private Challenge challenge;
        private UserRanking ranking;

        Item(int type) {
            this.type = type;
        }
    }


    /**
     * Holds the header's three counters, filled by bindHeader.
     */
    private static class ChallengeHeaderHolder extends RecyclerView.ViewHolder {

        private TextView totalView;
        private TextView waitingView;
        private TextView wonView;


        public ChallengeHeaderHolder(View itemView) {
            super(itemView);
            totalView = (TextView) itemView.findViewById(R.id.total_view);
            waitingView = (TextView) itemView.findViewById(R.id.pending_view);
            wonView = (TextView) itemView.findViewById(R.id.won_view);
        }
    }

    /**
     * Holds a ranking tile's chart, won and lost labels, user name and profile picture, filled by
     * bindRanking.
     */
    private static class RankingViewHolder extends RecyclerView.ViewHolder {

        private ChallengeRankingChartView chartView;
        private TextView wonView;
        private TextView lostView;
        private TextView usernameView;
        private ImageView profileImage;

        public RankingViewHolder(View itemView) {
            super(itemView);
            chartView = (ChallengeRankingChartView) itemView.findViewById(R.id.chart_view);
            wonView = (TextView) itemView.findViewById(R.id.won_label);
            lostView = (TextView) itemView.findViewById(R.id.lost_label);
            usernameView = (TextView) itemView.findViewById(R.id.user_name_view);
            profileImage = (ImageView) itemView.findViewById(R.id.user_profile_image);
        }
    }


    /**
     * Holds a challenge tile. bindItem shows either statusLayout or buttonsLayout, depending on
     * the tab and the challenge state.
     */
    private static class ChallengeViewHolder extends RecyclerView.ViewHolder {

        ImageView userProfileImage;
        TextView userNameView;
        TextView typeView;
        TextView validityView;
        View statusLayout;
        TextView stateView;
        View buttonsLayout;
        View rejectButton;
        View acceptButton;

        ChallengeViewHolder(View itemView) {
            super(itemView);
            userProfileImage = (ImageView) itemView.findViewById(R.id.user_profile_image);
            userNameView = (TextView) itemView.findViewById(R.id.user_name_view);
            typeView = (TextView) itemView.findViewById(R.id.challenge_type_view);
            validityView = (TextView) itemView.findViewById(R.id.challenge_validity_view);
            statusLayout = itemView.findViewById(R.id.status_layout);
            stateView = (TextView) itemView.findViewById(R.id.status_text_view);
            buttonsLayout = itemView.findViewById(R.id.buttons_layout);
            rejectButton = itemView.findViewById(R.id.reject_button);
            acceptButton = itemView.findViewById(R.id.accept_button);
        }
    }

    /**
     * Inner (non-static) class, so it reads section, container, dateFormat and calendar straight
     * from the enclosing fragment.
     */
    private class ChallengeAdapter extends RecyclerView.Adapter {

        /**
         * Whenever a container was present at the last refresh, index 0 holds the header.
         */
        private final List<Item> items = new ArrayList<>();
        /**
         * Images are drawn with 80 px rounded corners and cached in memory and on disk, so
         * scrolling back to a row does not download the picture again.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(80))
                .build();

        /**
         * Example: on the launched tab with 3 challenges the list becomes the header plus 3
         * challenge rows, 4 items in all. On the ranking tab with 5 rankings it becomes the header
         * plus 5 ranking rows. A null list leaves only the header, and with no container the list
         * is empty.
         */
        void refresh() {
            items.clear();
            if (ChallengeListFragment.this.container != null) {
                ChallengeStatistics stats = ChallengeListFragment.this.container.getChallengeStatistics();
                Item headerItem = new Item(Item.TYPE_HEADER);
                headerItem.stats = stats;
                items.add(headerItem);

                // Both challenge tabs read the same getChallenges list from the controller; only
                // the row binding differs by section.
                if (section == SECTION_RECEIVED || section == SECTION_LAUNCHED) {
                    List<Challenge> challenges = ChallengeListFragment.this.container.getChallenges();
                    if (challenges != null) {
                        for (Challenge challenge : challenges) {
                            Item i = new Item(Item.TYPE_CHALLENGE);
                            i.challenge = challenge;
                            items.add(i);
                        }
                    }
                } else {

                    List<UserRanking> rankings = ChallengeListFragment.this.container.getRankings();
                    if (rankings != null) {
                        for (UserRanking rank : rankings) {
                            Item i = new Item(Item.TYPE_RANKING);
                            i.ranking = rank;
                            items.add(i);
                        }
                    }
                }
            }
            // A full change notification is used because the whole list was replaced.
            ChallengeAdapter.this.notifyDataSetChanged();
        }

        /**
         * Appends after all existing rows and notifies only the new last position. For example,
         * with 4 rows the new one lands at index 4.
         */
        private void addChallengeItem(Challenge challenge) {
            Item i = new Item(Item.TYPE_CHALLENGE);
            i.challenge = challenge;
            items.add(i);
            ChallengeAdapter.this.notifyItemInserted(adapter.items.size() - 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ChallengeListFragment.this.getActivity());
            if (viewType == Item.TYPE_HEADER) {
                View itemView = inflater.inflate(R.layout.v2_tile_challenge_total_data_item, parent, false);
                return new ChallengeHeaderHolder(itemView);
            } else if (viewType == Item.TYPE_CHALLENGE) {
                View itemView = inflater.inflate(R.layout.v2_tile_challenge_item, parent, false);
                return new ChallengeViewHolder(itemView);
            } else {
                View itemView = inflater.inflate(R.layout.v2_tile_ranking_item, parent, false);
                return new RankingViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A row whose payload is null is not bound, so it keeps whatever the holder last
            // showed or the inflated defaults.
            Item i = items.get(position);
            if (i.type == Item.TYPE_HEADER) {
                if (i.stats != null) {
                    bindHeader((ChallengeHeaderHolder) holder, i.stats);
                }
            } else if (i.type == Item.TYPE_CHALLENGE) {
                if (i.challenge != null) {
                    bindItem((ChallengeViewHolder) holder, i.challenge);
                }
            } else if (i.type == Item.TYPE_RANKING) {
                if (i.ranking != null) {
                    bindRanking((RankingViewHolder) holder, i.ranking);
                }
            }
        }

        private void bindHeader(final ChallengeHeaderHolder holder, ChallengeStatistics stats) {
            // Pending counts challenges that are neither decided nor refused. For example, 4
            // received plus 6 launched gives a total of 10; with 3 won, 2 lost and 1 refused, 10 -
            // 3 - 2 - 1 = 4 are pending.
            int total = stats.getReceived() + stats.getLaunched();
            int pending = total - stats.getWon() - stats.getLost() - stats.getRefused();
            int won = stats.getWon();

            holder.totalView.setText(String.format("%d", total));
            holder.waitingView.setText(String.format("%d", pending));
            holder.wonView.setText(String.format("%d", won));
        }

        private void bindItem(final ChallengeViewHolder holder, final Challenge challenge) {
            // Receives the other party's id in the branches below and selects that user's profile
            // picture.
            long challengeWsId = 0;

            // Label precedence: a program id first, then a map id, then a nonzero video id.
            if (!TextUtils.isEmpty(challenge.getProgramWsId())) {
                holder.typeView.setText(R.string.program_mode);
            } else if (!TextUtils.isEmpty(challenge.getMapWsId())) {
                holder.typeView.setText(R.string.map_course);
            } else if (challenge.getRealvideoWsId() != 0) {
                holder.typeView.setText(R.string.video_courses);
            }


            // Validity ends 15 days after launch. Calendar.add carries across months and years, so
            // a launch on 20 December gives 4 January.
            ChallengeListFragment.this.calendar.setTime(challenge.getChallengeLaunchDate());
            ChallengeListFragment.this.calendar.add(Calendar.DAY_OF_YEAR, 15);
            Date endDate = ChallengeListFragment.this.calendar.getTime();


            holder.validityView.setText(getString(R.string.validity) + ": " + ChallengeListFragment.this.dateFormat.format(endDate));
            // Holders are recycled, so listeners left from a previous challenge are cleared first;
            // the branches below then set only the listeners this state needs.
            holder.acceptButton.setOnClickListener(null);
            holder.rejectButton.setOnClickListener(null);
            holder.statusLayout.setOnClickListener(null);
            holder.itemView.setOnClickListener(null);
            // On the launched tab the row shows the challenged user and a status label, and never
            // the accept and reject buttons.
            if (section == SECTION_LAUNCHED) {
                String name = challenge.getUserFirstName() + " " + challenge.getUserLastName();
                holder.userNameView.setText(name);
                challengeWsId = challenge.getUserWsId();
                holder.buttonsLayout.setVisibility(View.INVISIBLE);
                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.statusLayout.setBackgroundColor(getResources().getColor(R.color.challenge_status_bg));
                // isRefused and isWon are nullable Booleans, where null means not yet decided.
                // They are tested for null before being unboxed, which would otherwise throw.
                if (challenge.isRefused() == null) {
                    holder.stateView.setText(R.string.pending_challenge);
                } else if (challenge.isRefused()) {
                    holder.stateView.setText(R.string.rejected_challenge);
                } else if (challenge.isWon() == null) {
                    holder.stateView.setText(R.string.accepted_challenges);
                } else if (!challenge.isWon()) {
                    holder.stateView.setText(R.string.challenge_won);
                } else {
                    holder.stateView.setText(R.string.challenge_lost);
                }


            } else {
                // On the received tab the row shows the challenger and, depending on state, either
                // the accept and reject buttons or a status label.
                String name = challenge.getChallengerFirstName() + " " + challenge.getChallengerLastName();
                holder.userNameView.setText(name);
                challengeWsId = challenge.getChallengerWsId();
                if (challenge.isRefused() == null) {
                    /**
                     * Challenge created, not accepted yet.
                     * We need to show the accept/reject challenge buttons.
                     */
                    holder.statusLayout.setVisibility(View.INVISIBLE);
                    holder.buttonsLayout.setVisibility(View.VISIBLE);

                    // Both buttons open a confirmation dialog rather than sending an event
                    // directly. The choice comes back through this fragment's onChallengeAccepted
                    // or onChallengeRejected.
                    holder.acceptButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ChallengeDialogFactory.getInstance().newChallengeAcceptDialogFragment(challenge)
                                    .show(ChallengeListFragment.this.getChildFragmentManager(), Tags.ACCEPT_CHALLENGE_DIALOG);
                        }
                    });
                    holder.rejectButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ChallengeDialogFactory.getInstance().newChallengeRejectDialogFragment(challenge)
                                    .show(ChallengeListFragment.this.getChildFragmentManager(), Tags.REJECT_CHALLENGE_DIALOG);
                        }
                    });
                    // Tapping the row opens video details only for video challenges, those with a
                    // nonzero video id. Program and map challenges do nothing on tap.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            long videoWsId = challenge.getRealvideoWsId();
                            if (videoWsId != 0 && ChallengeListFragment.this.container != null) {
                                Bundle event = ChallengeController.Events.make(ChallengeController.Events.REQUESTED_VIDEO_DETAILS);
                                event.putLong(ChallengeController.Keys.VALUE, videoWsId);
                                event.putParcelable(ChallengeController.Keys.CHALLENGE, challenge);
                                ChallengeListFragment.this.container.handleEvent(event);
                            }
                        }
                    });
                } else if (challenge.isRefused()) {
                    /**
                     * Challenge has been rejected, user can only
                     * view the "Rejected" text.
                     */
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    holder.statusLayout.setBackgroundColor(getResources().getColor(R.color.challenge_status_bg));
                    holder.buttonsLayout.setVisibility(View.INVISIBLE);
                    holder.stateView.setText(R.string.rejected_challenge);
                } else if (challenge.isWon() == null) {
                    /**
                     * Running status.
                     */
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    // A green drawable replaces the plain status colour, and this is the only
                    // state whose status area gets a click listener.
                    holder.statusLayout.setBackgroundResource(R.drawable.v2_green_button_bg);
                    holder.buttonsLayout.setVisibility(View.INVISIBLE);
                    holder.stateView.setText(R.string.button_run_challenge);
                    holder.statusLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (ChallengeListFragment.this.container != null) {
                                Bundle event = ChallengeController.Events
                                        .make(13);
                                event.putParcelable(ChallengeController.Keys.CHALLENGE, challenge);
                                ChallengeListFragment.this.container.handleEvent(event);
                            }
                        }
                    });
                } else {
                    /**
                     * Result status.
                     */
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    holder.statusLayout.setBackgroundColor(getResources().getColor(R.color.challenge_status_bg));
                    holder.buttonsLayout.setVisibility(View.INVISIBLE);
                    // Unboxing is safe here because the null case was handled in the branch above.
                    if (challenge.isWon()) {
                        holder.stateView.setText(R.string.challenge_won);
                    } else {
                        holder.stateView.setText(R.string.challenge_lost);
                    }
                }
            }

            // Loads the other party's picture by ws id, as in the example on USER_IMAGE_URL.
            String url = String.format(USER_IMAGE_URL, challengeWsId);
            // The picture is hidden while loading and shown when the load completes. On failure
            // the avatar drawable is shown instead, and a cancelled load changes nothing.
            ImageLoader.getInstance().displayImage(url, holder.userProfileImage, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String url, View view) {
                    holder.userProfileImage.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(String url, View view, FailReason failReason) {
                    holder.userProfileImage.setImageResource(R.drawable.avatar);
                    holder.userProfileImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                    holder.userProfileImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }

        /**
         * Fills the name, "label: count" texts for lost and won challenges, the chart (which
         * receives the whole ranking) and the picture loaded by the ranking's ws id.
         */
        private void bindRanking(final RankingViewHolder holder,UserRanking ranking){
            holder.usernameView.setText(ranking.getFullName());
            int lost = ranking.getLost();
            holder.lostView.setText(getString(R.string.lost_challenges) + ": " + lost);
            int won = ranking.getWon();
            holder.wonView.setText(getString(R.string.challenges_won) + ": " + won);
            holder.chartView.setData(ranking);
            String url = String.format(USER_IMAGE_URL, ranking.getWsId());
            // Same visibility handling as the challenge picture: hidden while loading, avatar on
            // failure, shown when complete.
            ImageLoader.getInstance().displayImage(url, holder.profileImage, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String url, View view) {
                    holder.profileImage.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(String url, View view, FailReason failReason) {
                    holder.profileImage.setImageResource(R.drawable.avatar);
                    holder.profileImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                    holder.profileImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the row's Item type (1, 2 or 3), which onCreateViewHolder receives as
            // viewType.
            return items.get(position).type;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


    }

}
