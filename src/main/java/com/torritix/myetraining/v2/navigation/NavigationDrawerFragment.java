/*
 * Side-menu fragment that shows the current user's name and rounded picture above a list of
 * training sections, and turns a tap on a section or on the user header into navigation. The host
 * activity supplies the user and receives allowed selections through NavigationDrawerCallbacks; it
 * also calls setup with its DrawerLayout, and the section passed there is highlighted once
 * onActivityCreated has built the list. The list content depends on the user's trial status and
 * Conconi flag and on whether the user's trainer supports pedaling analysis, and refreshItems
 * rebuilds it. Taps pass through onItemSelectedInternal, which may show a toast, a purchase dialog
 * or an unlock dialog instead of forwarding them. The highlighted index survives recreation
 * through StateFragment, and handleItemSelection maps a section id to the activity that opens it.
 */
package com.torritix.myetraining.v2.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.RealVideoSearchCriteria;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.task.IabPurchasePedalingTaskFragment;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.basetraining.BaseTrainingControllerActivity;
import com.torritix.myetraining.v2.conconi.ConconiControllerActivity;
import com.torritix.myetraining.v2.dashboard.DashboardControllerActivity;
import com.torritix.myetraining.v2.dialog.PremiumDialogFactory;
import com.torritix.myetraining.v2.gps.GpsControllerActivity;
import com.torritix.myetraining.v2.history.HistoryControllerActivity;
import com.torritix.myetraining.v2.maps.MapControllerActivity;
import com.torritix.myetraining.v2.premium.PremiumControllerActivity;
import com.torritix.myetraining.v2.profile.ProfileControllerActivity;
import com.torritix.myetraining.v2.realvideo.RealVideoControllerActivity;
import com.torritix.myetraining.v2.trainingtest.TrainingTestControllerActivity;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;
import com.torritix.myetraining.v3.dialog.PedalingDialogFactory;
import com.torritix.myetraining.v3.pedaling.PedalingControllerActivity;
import com.torritix.myetraining.v3.settings.UnifiedSettingsControllerActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment
        implements DrawerLayout.DrawerListener,
                   View.OnClickListener,
                   PedalingDialogFactory.PedalingPurchaseCallbacks,
                   PremiumDialogFactory.UnlockCallbacks
{

    /**
     * Pairs a section id with its title string and icon resources. The int constants are the ids
     * used by the callbacks, setSelectedItem, getSelectedItem and handleItemSelection, while the
     * adapter's list of Items instances gives the positions. Being an inner class, instances are
     * created from within the fragment or its adapter.
     */
    public class Items
    {
        public static final int DASHBOARD = 0;
        public static final int CHALLENGES = 1;
        public static final int REAL_VIDEO = 2;
        public static final int MY_REAL_VIDEO = 3;
        public static final int MY_PURCHASES = 4;
        public static final int MAPS = 5;
        public static final int GPS_RECORDINGS = 6;
        public static final int WORKOUTS = 7;
        public static final int TRAINING_TEST = 8;
        public static final int CONCONI_TEST = 9;
        public static final int HISTORY = 10;
        public static final int PREMIUM = 11;
        public static final int SETTINGS = 12;
        public static final int PROFILE = 13;
        public static final int PEDALING = 14;
        public static final int NONE = -1;

        /**
         * id is the constant passed in; titleId and drawableId are resource ids chosen from it
         * once, in the constructor.
         */
        final private int id;
        final private int titleId;
        final private int drawableId;

        private Items(int id)
        {
            this.id = id;
            switch (id)
            {
                case DASHBOARD:
                    this.titleId = R.string.dashboard;
                    this.drawableId = R.drawable.v2_navigation_dashboard;
                    break;
                case CHALLENGES:
                    this.titleId = R.string.challenges;
                    this.drawableId = R.drawable.v2_navigation_challenge;
                    break;
                case REAL_VIDEO:
                    this.titleId = R.string.video;
                    this.drawableId = R.drawable.v2_navigation_realvideo;
                    break;
                case MY_REAL_VIDEO:
                    this.titleId = R.string.my_real_video;
                    this.drawableId = R.drawable.v2_navigation_my_realvideo;
                    break;
                case MY_PURCHASES:
                    this.titleId = R.string.downloaded_p;
                    this.drawableId = R.drawable.v2_navigation_purchases;
                    break;
                case MAPS:
                    this.titleId = R.string.maps;
                    this.drawableId = R.drawable.v2_navigation_map;
                    break;
                case GPS_RECORDINGS:
                    this.titleId = R.string.records_gps;
                    this.drawableId = R.drawable.v2_navigation_gps;
                    break;
                case WORKOUTS:
                    this.titleId = R.string.trainings;
                    this.drawableId = R.drawable.v2_navigation_trainings;
                    break;
                case TRAINING_TEST:
                    this.titleId = R.string.training_test;
                    this.drawableId = R.drawable.v2_navigation_training_test;
                    break;
                case CONCONI_TEST:
                    this.titleId = R.string.conconi_test;
                    this.drawableId = R.drawable.v2_navigation_conconi;
                    break;
                case HISTORY:
                    this.titleId = R.string.history;
                    this.drawableId = R.drawable.v2_navigation_history;
                    break;
                case PREMIUM:
                    this.titleId = R.string.premium;
                    this.drawableId = R.drawable.v2_navigation_premium;
                    break;
                case PEDALING:
                    this.titleId = R.string.pedaling_analysis;
                    this.drawableId = R.drawable.v3_navigation_pedaling;
                    break;
                case SETTINGS:
                    this.titleId = R.string.settings;
                    this.drawableId = R.drawable.v2_navigation_settings;
                    break;
                // PROFILE and any unknown id get zero resource ids. rebuildItems never adds
                // PROFILE, which is reached through the header view, so these zeros are not bound
                // to a row by the code here.
                case PROFILE:
                default:
                    this.titleId = 0;
                    this.drawableId = 0;
                    break;
            }
        }
    }

    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach. Each
     * use in this class sits behind a null check, so without it the menu stays unbuilt and taps
     * are ignored.
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Follows the open and closed events from the DrawerLayout, so it stays false until setup
     * registers this fragment as the listener and the drawer opens.
     */
    private boolean drawerOpen;

    /**
     * Both are looked up inside the DrawerLayout in setup; contentView is moved sideways while the
     * menu slides.
     */
    private View menuView;
    private View contentView;

    private DrawerLayout drawerLayout;

    private NavigationDrawerAdapter adapter;

    private TextView userNameView;
    private ImageView userImageView;

    private View profileButton;

    /**
     * This is the item to select initially, will need to convert it to a position
     */
    private int mInitiallySelectedSection = Items.NONE;

    /**
     * An index into the adapter's list, not an Items id. It is 0 by default, restored in onCreate,
     * written by selectItem and saved in onSaveInstanceState; getSelectedItem converts it back to
     * an id.
     */
    private int currentSelectedPosition;

    /**
     * Source of the Bundle key for the selected position, derived from this class.
     */
    private static final KeyCreator creator = KeyCreator.forClass(NavigationDrawerFragment.class);

    private static class Keys
    {
        final static String SELECTED_POSITION = creator.key("SELECTED_POSITION");
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof NavigationDrawerCallbacks)
            callbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // State is read from StateFragment rather than savedInstanceState, matching
        // onSaveInstanceState. It is null on a first start, which leaves the position at 0 until
        // onActivityCreated decides.
        final Bundle state = StateFragment.getState(this);

        if (state != null)
            currentSelectedPosition = state.getInt(Keys.SELECTED_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.v2_fragment_navigation_drawer, container, false);

        final RecyclerView recyclerView = v.findViewById(R.id.navigation_drawer_recycler_view);

        userNameView = v.findViewById(R.id.navigation_drawer_user_name);

        userImageView = v.findViewById(R.id.navigation_drawer_profile_image);

        profileButton = v.findViewById(R.id.navigation_drawer_user_info);

        // The adapter starts empty; rows appear once onActivityCreated has a user to build from.
        adapter = new NavigationDrawerAdapter();

        recyclerView.setAdapter(adapter);

        // Declares that adapter changes do not alter the RecyclerView's own size, so refreshing
        // the rows does not trigger a layout of its parent.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        return v;
    }

    public void onStart()
    {
        super.onStart();

        // The header listener is attached in onStart; onClick maps that view to the PROFILE
        // section.
        profileButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // This is the same stored state as in onCreate; here only its presence matters, to tell a
        // fresh start from a restore.
        final Bundle state = StateFragment.getState(this);

        if (callbacks != null)
        {
            User user = callbacks.getCurrentUser();
            // The context check is needed because FileProvider resolves the URI against a Context.
            if (user != null && getContext() != null)
            {
                userNameView.setText(user.getFullName());

                final String imagePath = user.getPicturePath();

                if (!TextUtils.isEmpty(imagePath))
                {
                    try
                    {
                        final File imageFile = new File(imagePath);
                        // getUriForFile throws IllegalArgumentException when the file lies outside
                        // the provider's configured paths. The catch below keeps that, or any
                        // loader failure, from breaking the drawer and leaves the image view as
                        // inflated.
                        final Uri contentUri = FileProvider.getUriForFile(getContext(), "com.torritix.myetraining.provider", imageFile);

                        // Caches the picture in memory and on disk, with its corners rounded by
                        // RoundedBitmapDisplayer at radius 100.
                        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .displayer(new RoundedBitmapDisplayer(100))
                                .build();

                        ImageLoader.getInstance().displayImage(contentUri.toString(), userImageView, displayImageOptions);
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
            }

            //
            // Without saved state, a missing user or a user in trial starts at the second position
            //
            if ((state == null) && (user == null || (user.isInTrialMode())))
            {
                // For example, for a trial user rebuildItems puts PREMIUM at index 0 and DASHBOARD
                // at 1, so DASHBOARD is highlighted. A missing user gets the same trial layout. On
                // a restore the saved position is kept instead.
                currentSelectedPosition = 1;
            }

            //
            // once we know the current user, build the menu
            //
            if (adapter != null)
            {
                // The section from setup then overrides the default. For a trial user without
                // pedaling or Conconi, Items.HISTORY maps to position 7. An id that is not in the
                // list gives -1, and the earlier position stays.
                adapter.rebuildItems(user);

                final int selectedItemPosition = adapter.positionForItem(mInitiallySelectedSection);

                if (selectedItemPosition >= 0 && selectedItemPosition < adapter.getItemCount())
                    selectItem(selectedItemPosition);
            }
        }

        // Runs whether or not a host callback exists.
        IabPurchasePedalingTaskFragment.attach(getActivity());
    }

    /**
     * Passes an activity result to IabPurchasePedalingTaskFragment for this fragment's activity;
     * nothing in this class calls it itself.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        IabPurchasePedalingTaskFragment.handleActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The position goes into a separate bundle handed to StateFragment; outState keeps only
        // what the superclass writes.
        final Bundle state = new Bundle();

        state.putInt(Keys.SELECTED_POSITION, currentSelectedPosition);

        StateFragment.saveState(state, this);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Clearing it makes every callback-dependent method a no-op until the fragment is attached
        // again.
        callbacks = null;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {
        // For example, a 300 px wide menu at slideOffset 0.4 moves the content 120 px to the
        // right, so it travels with the drawer. Before setup contentView is null and nothing
        // moves.
        if (contentView != null)
        {
            float offset = menuView.getWidth() * slideOffset;

            contentView.setTranslationX(offset);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        this.drawerOpen = true;
    }

    @Override
    public void onDrawerClosed(View drawerView)
    {
        this.drawerOpen = false;
    }

    @Override
    public void onDrawerStateChanged(int newState)
    {

    }

    public boolean isDrawerOpen()
    {
        return this.drawerOpen;
    }

    /**
     * Does nothing until setup has supplied the DrawerLayout; Gravity.START matches the shadow
     * side set there.
     */
    public void openDrawer()
    {
        if (drawerLayout != null)
        {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * The layout passed in must contain both view ids. The selected item is kept as an id and
     * turned into a position only in onActivityCreated, so a call after that point does not change
     * the initial highlight.
     */
    public void setup(DrawerLayout drawerLayout, int menuViewId, int contentViewId, int selectedItem)
    {
        menuView = drawerLayout.findViewById(menuViewId);
        contentView = drawerLayout.findViewById(contentViewId);

        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.v2_drawer_shadow, GravityCompat.START);
        // setDrawerListener replaces any listener set the same way before, so this fragment
        // becomes the one receiving slide and open/close events.
        this.drawerLayout.setDrawerListener(this);

        mInitiallySelectedSection = selectedItem;
    }

    public void setSelectedItem(final int itemId)
    {
        if (adapter != null)
        {
            // Ids missing from the current list give -1 and are ignored, for example CONCONI_TEST
            // for a user without Conconi enabled.
            final int selectedItemPosition = adapter.positionForItem(itemId);

            if (selectedItemPosition >= 0 && selectedItemPosition < adapter.getItemCount())
                selectItem(selectedItemPosition);
        }
    }

    public int getSelectedItem()
    {
        if (adapter != null)
        {
            // The range check covers an empty list before onActivityCreated and a position left
            // past the end after the list shrank.
            if (currentSelectedPosition >= 0 && currentSelectedPosition < adapter.items.size())
            {
                return adapter.items.get(currentSelectedPosition).id;
            }
        }

        return Items.NONE;
    }

    public void refreshItems()
    {
        if (callbacks != null)
        {
            final User user = callbacks.getCurrentUser();

            if (adapter != null)
            {
                // The rebuild does not remap currentSelectedPosition, which stays the same index.
                // If rows are added or removed before it, for example PREMIUM moving from first to
                // after HISTORY when trial ends, the highlight falls on whichever item now sits
                // there.
                adapter.rebuildItems(user);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Uses the fragment's startActivity, so the fragment must be attached to a host or an
     * IllegalStateException is thrown. FLAG_ACTIVITY_CLEAR_TOP removes the activities above an
     * existing instance of the target in the task. NONE and unknown ids start nothing.
     */
    public void handleItemSelection(int item, Context context)
    {
        switch (item)
        {
            case Items.CHALLENGES:
            {
                Intent intent = new Intent(context, ChallengeControllerActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case Items.PEDALING:
            {
                Intent intent = new Intent(context, PedalingControllerActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case Items.DASHBOARD:
            {
                Intent intent = new Intent(context, DashboardControllerActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case Items.HISTORY:
            {
                Intent intent = new Intent(context, HistoryControllerActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case Items.REAL_VIDEO:
            {
                Intent intent = new Intent(context, RealVideoControllerActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case Items.MY_REAL_VIDEO:
            {
                Intent intent = new Intent(context, RealVideoControllerActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // MY_REAL_VIDEO and MY_PURCHASES open the same activity as REAL_VIDEO and differ
                // only by the FILTER_CRITERIA extra: non-elite videos here, purchased ones below.
                RealVideoSearchCriteria.Builder rbuilder = new RealVideoSearchCriteria.Builder();

                rbuilder.withEliteVideo(false);

                RealVideoSearchCriteria criteria = rbuilder.createAtAnyCost();

                intent.putExtra(Constants.Extras.FILTER_CRITERIA, criteria);

                startActivity(intent);
            }
            break;

            case Items.MY_PURCHASES:
            {
                Intent intent = new Intent(context, RealVideoControllerActivity.class);

                RealVideoSearchCriteria.Builder rbuilder = new RealVideoSearchCriteria.Builder();

                rbuilder.withPurchased(true);

                RealVideoSearchCriteria criteria = rbuilder.createAtAnyCost();

                intent.putExtra(Constants.Extras.FILTER_CRITERIA, criteria);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case Items.MAPS:
            {
                Intent intent = new Intent(context, MapControllerActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case Items.GPS_RECORDINGS:
            {
                Intent intent = new Intent(context, GpsControllerActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case Items.TRAINING_TEST:
            {
                Intent intent = new Intent(context, TrainingTestControllerActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case Items.CONCONI_TEST:
            {
                Intent intent = new Intent(context, ConconiControllerActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case Items.WORKOUTS:
            {
                Intent intent = new Intent(context, BaseTrainingControllerActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case Items.SETTINGS:
            {
                Intent intent = new Intent(context, UnifiedSettingsControllerActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case Items.PREMIUM:
            {
                Intent intent = new Intent(context, PremiumControllerActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case Items.PROFILE:
            {
                Intent intent = new Intent(context, ProfileControllerActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case Items.NONE:
            default:
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the header view is registered with this listener; any other id falls through with
        // no action.
        switch (v.getId())
        {
            case R.id.navigation_drawer_user_info:
            {
                // Goes through the same gating as a list tap. PROFILE is not in the list, so
                // positionForItem returns -1 and the already-selected check does not stop it.
                onItemSelectedInternal(Items.PROFILE);
            }
            break;
        }
    }

    @Override
    public void onPedalingPurchaseConfirmed(boolean accepted)
    {
        FragmentActivity activity = getActivity();

        // The purchase starts only when the dialog was accepted and the fragment is still added.
        // The user is read from preferences, and no purchase starts if no user is found for the
        // stored id.
        if (accepted && activity != null && isAdded())
        {
            IabPurchasePedalingTaskFragment task = IabPurchasePedalingTaskFragment.get(activity);

            User user = getUser(activity);

            if (user != null)
            {
                task.startPurchase(user);
            }
        }
    }

    @Override
    public void onUnlockSelected()
    {
        // rebuildItems adds PREMIUM for trial and non-trial users alike, so this check fails only
        // while the list is still unbuilt. The premium screen is then opened directly, bypassing
        // the callbacks.
        final int preferencesPosition = adapter.positionForItem(Items.PREMIUM);

        if (preferencesPosition >= 0 && preferencesPosition < adapter.getItemCount())
        {
            handleItemSelection(Items.PREMIUM, getContext());
        }
    }

    /**
     * Checks a tap in a fixed order: the already-selected row, a missing host, the pedaling rules,
     * the trial lock, then trainer configuration. Only an item that passes them all reaches
     * callbacks.onItemSelected. It does not move currentSelectedPosition; the highlight changes
     * only through selectItem.
     */
    private void onItemSelectedInternal(int item)
    {
        //
        // If the selected position is currently selected, do nothing
        //
        if (adapter.positionForItem(item) == currentSelectedPosition)
            return;

        if (callbacks == null)
            return;

        Context context = getContext();

        // This user comes from the stored USER_ID through UserHelper, not from
        // callbacks.getCurrentUser, which the trainer check below uses.
        User user = getUser(context);

        // Pedaling returns here without notifying the callbacks for a trial user, who gets a toast,
        // and for a user without the analysis enabled, who gets the purchase dialog.
        if (item == Items.PEDALING)
        {
            if (user.isInTrialMode())
            {
                try
                {
                    Toast.makeText(context, R.string.message_subscription_needed_to_purchase, Toast.LENGTH_LONG).show();
                }
                catch (Resources.NotFoundException e)
                {
                    e.printStackTrace();
                }
                return;
            }

            else if (!user.isPedalingAnalysisEnabled())
            {
                try
                {
                    FragmentManager fragmentManager = getChildFragmentManager();

                    // DialogFragment.show commits a fragment transaction, which throws
                    // IllegalStateException once state has been saved. The catch drops the tap in
                    // that case, and in either case the item is not forwarded.
                    PedalingDialogFactory
                            .getInstance()
                            .newConfirmPurchasePedalingDialog()
                            .show(fragmentManager, "CONFIRM_PURCHASE_PEDALING_DIALOG");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return;
            }
        }

        //
        // Check to see if this one of the items locked to user in trial mode
        //
        if ((item == Items.CONCONI_TEST ||
            item == Items.TRAINING_TEST ||
            item == Items.MY_PURCHASES ||
            item == Items.MY_REAL_VIDEO ||
            item == Items.MAPS ||
            item == Items.REAL_VIDEO) &&
            (user != null && user.isInTrialMode()))
        {
            // CONCONI_TEST, TRAINING_TEST, MY_PURCHASES, MY_REAL_VIDEO, MAPS and REAL_VIDEO open
            // the unlock dialog for a trial user, shown in the child fragment manager with the
            // same exception handling as above.
            try
            {
                FragmentManager fragmentManager = getChildFragmentManager();

                PremiumDialogFactory
                        .getInstance()
                        .newAppUnlockDialogFragment()
                        .show(fragmentManager, "APP_UNLOCK_DIALOG");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return;
        }

        //
        // Check if trainer configuration is needed for selected item
        //
        if ((item == Items.CONCONI_TEST || item == Items.TRAINING_TEST))
        {
            // The configuration check applies only to the two tests. When it fails, the tap ends
            // here with no further action from this class.
            final Utils theUtils = Utils.getInstance(getActivity());

            if (!theUtils.isConfigured(callbacks.getCurrentUser()))
            {
                return;
            }
        }

        callbacks.onItemSelected(item);
    }

    private void selectItem(int position)
    {
        // The index is stored even when out of range; the refresh below runs only for an index
        // inside the list. The whole list is re-bound so that both the old and the new row update
        // their selected state.
        currentSelectedPosition = position;

        if (currentSelectedPosition < adapter.getItemCount())
        {
            adapter.notifyDataSetChanged();
        }
    }

    private User getUser(Context context)
    {
        final UserHelper userHelper = UserHelper.getInstance(getContext());

        // The id stays 0 when the preference is absent or reading it throws, and the lookup is
        // then made with 0.
        long theUserId = 0;
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (preferences != null)
            {
                theUserId = preferences.getLong(Constants.SharedPreferences.USER_ID, 0);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return userHelper.getUser(theUserId);
    }

    private Trainer getTrainer()
    {
        // Returns null when either callbacks or context is missing; a missing user makes it look
        // up trainer id 0.
        Trainer theTrainer = null;

        if (callbacks != null)
        {
            long theTrainerId = 0;

            final User theUser = callbacks.getCurrentUser();

            if (theUser != null)
            {
                theTrainerId = theUser.getTrainerId();
            }
            Context context = getContext();

            if (context != null)
            {
                final TrainerHelper trainerHelper = TrainerHelper.getInstance(context);

                theTrainer = trainerHelper.getTrainer(theTrainerId);
            }
        }

        return theTrainer;
    }

    /**
     * getCurrentUser may return null, which the menu builder treats as a trial user.
     * onItemSelected receives an Items constant only after the gating in onItemSelectedInternal.
     */
    public interface NavigationDrawerCallbacks
    {
        void onItemSelected(int item);

        User getCurrentUser();
    }

    /**
     * Its items list is the only source of row order and positions. rebuildItems fills it, and
     * getSelectedItem reads it directly.
     */
    private class NavigationDrawerAdapter extends RecyclerView.Adapter<MenuViewHolder>
    {
        private final List<Items> items = new ArrayList<>();

        NavigationDrawerAdapter()
        {

        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Uses the activity's inflater, so the fragment must be attached when rows are
            // created.
            final LayoutInflater inflater = getActivity().getLayoutInflater();

            View view = inflater.inflate(R.layout.v2_tile_navigation_drawer_item, parent, false);

            return new MenuViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position)
        {
            final Items item = items.get(position);

            holder.titleView.setText(item.titleId);
            holder.imageView.setImageResource(item.drawableId);

            // Both branches set the state because recycled views keep whatever selection they last
            // had.
            if (currentSelectedPosition == position)
                holder.itemView.setSelected(true);

            else
                holder.itemView.setSelected(false);

            // A new listener on each bind captures this row's item, so a recycled view does not
            // report the item it held before. The drawer is closed before the selection is
            // handled.
            holder.itemView.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (drawerLayout != null)
                                drawerLayout.closeDrawer(menuView);
                            onItemSelectedInternal(item.id);
                        }
                    }
            );
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        int positionForItem(int itemId)
        {
            int result = Items.NONE;

            // Stops at the first match and returns NONE (-1) when the id is absent, which callers
            // reject through their range checks.
            for (int i = 0; i < items.size() && result < 0; i++)
            {
                Items theItem = items.get(i);

                if (theItem.id == itemId)
                    result = i;
            }

            return result;
        }

        /**
         * Builds the list from scratch and does not notify the RecyclerView; its callers do. A
         * trial user with a pedaling trainer and no Conconi gets PREMIUM, DASHBOARD, PEDALING,
         * REAL_VIDEO, MAPS, GPS_RECORDINGS, WORKOUTS, TRAINING_TEST, HISTORY, SETTINGS. A paying
         * user with Conconi and no pedaling gets DASHBOARD, REAL_VIDEO, MAPS, GPS_RECORDINGS,
         * WORKOUTS, TRAINING_TEST, CONCONI_TEST, HISTORY, PREMIUM, SETTINGS. CHALLENGES,
         * MY_REAL_VIDEO, MY_PURCHASES and PROFILE are never added.
         */
        void rebuildItems(User user)
        {
            items.clear();

            // A null user counts as trial.
            boolean showTrial = true;

            if (user != null)
            {
               showTrial = user.isInTrialMode();
            }

            if (showTrial)
            {
                Logging.verbose("NavigationDrawer: user is in trial");
                //
                // In trial, the premium item comes first
                //
                items.add(new Items(Items.PREMIUM));
            }

            else
            {
                Logging.verbose("NavigationDrawer: user is not in trial");
            }

            items.add(new Items(Items.DASHBOARD));

            boolean showPedaling = false;

            Trainer trainer = getTrainer();
            Context context = getContext();

            // The pedaling row depends on the user's trainer, which may be null here and is passed
            // as it is. Without a context the row stays hidden.
            if (context != null)
                showPedaling = Utils.getInstance(context).supportsPedalingAnalysis(trainer);

            if (showPedaling)
                items.add(new Items(Items.PEDALING));

            items.add(new Items(Items.REAL_VIDEO));
            items.add(new Items(Items.MAPS));
            items.add(new Items(Items.GPS_RECORDINGS));
            items.add(new Items(Items.WORKOUTS));
            items.add(new Items(Items.TRAINING_TEST));

            if (user != null && user.isConconiEnabled())
                items.add(new Items(Items.CONCONI_TEST));

            items.add(new Items(Items.HISTORY));

            // PREMIUM appears exactly once: first for trial users, and after HISTORY otherwise.
            if (!showTrial)
                items.add(new Items(Items.PREMIUM));

            items.add(new Items(Items.SETTINGS));
        }
    }

    /**
     * Holds the title and icon views of one row so that binding does not look them up again.
     */
    private static class MenuViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView titleView;
        private final ImageView imageView;

        MenuViewHolder(View view)
        {
            super(view);
            this.titleView = view.findViewById(R.id.navigation_drawer_item_text);
            this.imageView = view.findViewById(R.id.navigation_drawer_item_image);
        }
    }
}
