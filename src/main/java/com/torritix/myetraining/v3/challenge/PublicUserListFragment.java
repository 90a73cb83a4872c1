/*
 * Shows a searchable single-column list of public users for the trainer code passed in its
 * arguments, and turns user actions into Bundle events sent to the hosting ChallengeController
 * activity. The user list, paging and loading state all live in the controller. refresh copies the
 * controller's current users into the adapter. Scrolling near the end, typing a query, pressing
 * back and confirming a user each send an event to the controller. Typing is debounced through a
 * Handler that holds the fragment weakly, so only the last text entered within 500 ms starts a
 * search.
 */
package com.torritix.myetraining.v3.challenge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.dialog.ChallengeDialogFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PublicUserListFragment extends Fragment implements View.OnClickListener, ChallengeDialogFactory.ChallengeSelectUserDialogCallbacks, SearchView.OnQueryTextListener {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(PublicUserListFragment.class);
    private static final String USER_IMAGE_URL = Constants.Url.WS + "/V3/user/image/%d";
    private UserAdapter adapter;
    private RecyclerView recycler;
    private View progress;
    private View backButton;
    /**
     * Set only when the attached activity implements ChallengeController; every event-sending path
     * checks it for null, so without one the screen sends no events.
     */
    private ChallengeController container;
    private SearchView searchInput;
    private Handler searchHandler;

    public static PublicUserListFragment newInstance(int trainerCode) {
        Bundle bundle = new Bundle();
        bundle.putInt(Arguments.TRAINER_CODE, trainerCode);
        PublicUserListFragment fragment = new PublicUserListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Before onCreateView the adapter is null and this call does nothing.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    public void showProgress() {
        // progress is null until onCreateView has run; the resulting exception is swallowed, so
        // calls made before then have no effect.
        try {
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
    }

    public void hideProgress() {
        try {
            progress.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ChallengeController) {
            container = (ChallengeController) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, which runs on the main thread, so the handler's no-argument
        // constructor binds it to the main Looper and searches run there.
        searchHandler = new SearchHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_public_user_list, container, false);
        backButton = view.findViewById(R.id.back_button);
        progress = view.findViewById(R.id.progress);
        searchInput = (SearchView) view.findViewById(R.id.search_input);
        recycler = (RecyclerView) view.findViewById(R.id.user_recycler);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 1);
        recycler.setLayoutManager(manager);
        adapter = new UserAdapter();
        recycler.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        backButton.setOnClickListener(this);
        searchInput.setOnQueryTextListener(this);
        // Shows the spinner again when the fragment returns while the controller is still loading
        // users.
        if (container != null && container.isLoadingPublicUsers()) {
            showProgress();
        }
        // Clearing first keeps repeated onStart calls from stacking duplicate scroll listeners on
        // the same RecyclerView.
        recycler.clearOnScrollListeners();
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With 20 items and last visible position 12, the check gives 20 - 12 + 1 = 9,
                // which is below 10, so a page request is sent; it is sent again on every scroll
                // callback while the condition holds.
                int lastFullyVisibleItemPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // Ask for the next page when the end of the list comes close
                if (adapter != null
                        && adapter.getItemCount() - lastFullyVisibleItemPosition + 1 < 10
                        && container != null) {
                    Bundle event = ChallengeController.Events.make(ChallengeController.Events.USER_NEW_PAGE_REQUESTED);
                    // The trainer code stored by newInstance tells the controller whose users to
                    // page.
                    event.putInt(ChallengeController.Keys.TRAINER_CODE, getArguments().getInt(Arguments.TRAINER_CODE));
                    container.handleEvent(event);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                if (container != null) {
                    Bundle event = ChallengeController.Events.make(ChallengeController.Events.BACK);
                    container.handleEvent(event);
                }
                break;
        }
    }

    @Override
    public void onUserChallengeConfirmed(User user) {
        if (container != null) {
            Bundle event = ChallengeController.Events.make(ChallengeController.Events.USER_SELECTED);
            event.putParcelable(ChallengeController.Keys.USER, user);
            container.handleEvent(event);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (TextUtils.isEmpty(query)) {
            searchHandler.obtainMessage(SearchHandler.WHAT_CLEAR).sendToTarget();
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Removing any pending WHAT_SEARCH message before posting a new one 500 ms later debounces
        // typing: typing "ab" quickly cancels the search for "a", and only "ab" is searched.
        // Returning true marks the change as handled.
        searchHandler.removeMessages(SearchHandler.WHAT_SEARCH);
        Message message = searchHandler.obtainMessage(SearchHandler.WHAT_SEARCH, newText);
        searchHandler.sendMessageDelayed(message, 500);
        return true;
    }

    /**
     * Empty text, including a cleared field, sends USER_SEARCH_RESET rather than a search with no
     * text; both events carry the trainer code.
     */
    private void search(String query) {
        if (container != null) {
            if (TextUtils.isEmpty(query)) {
                Bundle event = ChallengeController.Events.make(ChallengeController.Events.USER_SEARCH_RESET);
                event.putInt(ChallengeController.Keys.TRAINER_CODE, getArguments().getInt(Arguments.TRAINER_CODE));
                container.handleEvent(event);
            } else {
                Bundle event = ChallengeController.Events.make(ChallengeController.Events.USER_SEARCH);
                event.putString(ChallengeController.Keys.USER_SEARCH_TEXT, query);
                event.putInt(ChallengeController.Keys.TRAINER_CODE, getArguments().getInt(Arguments.TRAINER_CODE));
                container.handleEvent(event);
            }
        }
    }

    private static class Arguments {
        public static final String TRAINER_CODE = KEY_CREATOR.argument("TRAINER_CODE");
    }

    private static class Tags {
        public static final String SELECT_USER_DIALOG = KEY_CREATOR.tag("SELECT_USER_DIALOG");
    }

    /**
     * Holds the fragment through a WeakReference so delayed messages do not keep it reachable; if
     * it has been collected, the message is dropped.
     */
    private static class SearchHandler extends Handler {

        static final int WHAT_SEARCH = 0;
        static final int WHAT_CLEAR = 1;
        private final WeakReference<PublicUserListFragment> reference;

        public SearchHandler(PublicUserListFragment fragment) {
            this.reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PublicUserListFragment fragment = reference.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case WHAT_CLEAR:
                    fragment.searchInput.clearFocus();
                    break;
                case WHAT_SEARCH:
                    fragment.search((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Keeps its own copy of the controller's users, so the rows change only when refresh runs and
     * calls notifyDataSetChanged.
     */
    private class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {

        private DisplayImageOptions options;
        private final List<User> items = new ArrayList<>();

        UserAdapter() {
            // Each image is cached in memory and on disk and drawn by RoundedBitmapDisplayer with
            // a corner radius of 80.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(80))
                    .build();
        }

        void refresh() {
            // Without a container, the old items are kept but still redrawn; a null list from the
            // controller leaves the list empty.
            if (container != null) {
                items.clear();
                List<User> users = container.getPublicUsers();
                if (users != null) {
                    items.addAll(users);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.v2_tile_public_user_item, parent, false);
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            final User user = items.get(position);
            String name = user.getFullName();
            holder.nameView.setText(name);
            // The %d in USER_IMAGE_URL takes the user's ws id, so an id of 42 makes the URL end in
            // /V3/user/image/42.
            String url = String.format(USER_IMAGE_URL, user.getWsId());
            ImageLoader.getInstance().displayImage(url, holder.profileImageView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The picture stays hidden until loading finishes; on completion it shows the
                    // loaded image, and on failure the default avatar drawable.
                    holder.profileImageView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.profileImageView.setImageResource(R.drawable.avatar);
                    holder.profileImageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.profileImageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shown through the child fragment manager, so the dialog belongs to this
                    // fragment; the Tags key identifies it.
                    ChallengeDialogFactory.getInstance().newChallengeSelectUserDialogFragment(user)
                            .show(getChildFragmentManager(), Tags.SELECT_USER_DIALOG);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Looks up the name and image views once for each inflated tile, so binding does not repeat
     * findViewById.
     */
    private static class UserViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImageView;
        TextView nameView;

        public UserViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.user_name_view);
            profileImageView = (ImageView) itemView.findViewById(R.id.user_profile_image);
        }
    }
}
