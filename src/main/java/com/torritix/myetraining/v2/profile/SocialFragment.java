/*
 * Shows the user's three linked portal accounts and a social on/off switch, and turns taps into
 * dialogs and events for the hosting ProfileController. The inner adapter builds its rows from the
 * controller's current user. Tapping an account row opens a disconnect dialog when that portal's
 * access token is non-empty, or a connect dialog otherwise. Confirmations come back through the
 * PortalCallbacks methods: a disconnect becomes a controller event, while a connect starts that
 * portal client's login in the controller's shared WebView. The login delegate callbacks show that
 * WebView when a login starts and hide it when it ends, passing the token on in a success event.
 */
package com.torritix.myetraining.v2.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.social.MapMyRideClient;
import com.torritix.myetraining.social.StravaClient;
import com.torritix.myetraining.social.TrainingPeaksClient;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.dialog.ProfileDialogFactory;

import java.util.ArrayList;
import java.util.List;

public class SocialFragment extends Fragment implements View.OnClickListener,
        ProfileDialogFactory.PortalCallbacks,
        StravaClient.LoginDelegate,
        MapMyRideClient.LoginDelegate,
        TrainingPeaksClient.LoginDelegate {

    /**
     * Source of the two dialog tags defined in Tags below.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SocialFragment.class);

    /**
     * Host that receives events and supplies the current user, parameters and WebView. It stays
     * null when the attaching context is not a ProfileController, and every use below checks for
     * that.
     */
    private ProfileController container;

    /**
     * Found in onCreateView, but their click listeners are only attached in onStart.
     */
    private View backButton;
    private View helpButton;

    private AccountAdapter adapter;

    public static SocialFragment newInstance() {
        return new SocialFragment();
    }

    /**
     * Rebuilds the account rows from the current user. It does nothing before onCreateView has
     * created the adapter.
     */
    public void refresh() {
        if (adapter != null)
            adapter.refresh();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a ProfileController host is kept. Any other context leaves container null, so the
        // fragment still shows its rows but sends no events.
        if (context instanceof ProfileController)
            this.container = (ProfileController) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_social, container, false);
        backButton = view.findViewById(R.id.back_button);
        helpButton = view.findViewById(R.id.help_button);
        RecyclerView recycler = (RecyclerView) view.findViewById(R.id.social_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter fills its rows in its constructor. onAttach runs before onCreateView, so
        // container is already set here and the account values can be read.
        adapter = new AccountAdapter();
        recycler.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons already exist here, because onCreateView runs before onStart.
        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Maps the two header buttons to the BACK and HELP_REQUESTED events. Any other view id is
        // ignored.
        switch (view.getId()) {
            case R.id.back_button:
                if (this.container != null) {
                    Bundle bundle = ProfileController.Events.make(ProfileController.Events.BACK);
                    this.container.handleEvent(bundle);
                }
                break;
            case R.id.help_button:
                if(this.container!=null){
                    Bundle bundle=ProfileController.Events.make(ProfileController.Events.HELP_REQUESTED);
                    this.container.handleEvent(bundle);
                }
                break;
        }
    }

    /**
     * Runs after the user confirms a disconnect dialog, and maps the portal id back to its
     * disconnect-request event. An unknown id sends nothing. The rows themselves only change when
     * refresh() is called.
     */
    @Override
public void onPortalDisconnectionConfirmed(int portalId){
        if(portalId==Item.ITEM_ID_STRAVA){
        if (SocialFragment.this.container != null) {
        Bundle bundle = ProfileController.Events.make(ProfileController.Events.STRAVA_DISCONNECT_REQUEST);
        SocialFragment.this.container.handleEvent(bundle);
        }
        }else if(portalId==Item.ITEM_ID_MAP_MY_RIDE){
        if (SocialFragment.this.container != null) {
        Bundle bundle = ProfileController.Events.make(ProfileController.Events.MAP_MY_RIDE_DISCONNECT_REQUEST);
        SocialFragment.this.container.handleEvent(bundle);
        }
        }else if(portalId==Item.ITEM_TRAINING_PEAKS){
            if (SocialFragment.this.container != null) {
                Bundle bundle = ProfileController.Events.make(ProfileController.Events.TRAINING_PEAKS_DISCONNECT_REQUEST);
                SocialFragment.this.container.handleEvent(bundle);
            }
        }
        }

/**
 * Starts the chosen portal's login inside the controller's WebView. With no controller or no
 * WebView, the confirmation is dropped. This fragment is passed as the login delegate, so the
 * matching LoginStarted and LoginCompleted methods below receive the progress. Only the Strava
 * client also receives the activity.
 */
@Override
public void onPortalConnectionConfirmed(final int portalId){
        final WebView webView=SocialFragment.this.container!=null?SocialFragment.this.container.getWebView():null;
        if(webView==null)
        return;
        if(portalId==Item.ITEM_ID_STRAVA){
        StravaClient.getInstance().login(webView,SocialFragment.this.getActivity(),SocialFragment.this);
        }else if(portalId==Item.ITEM_ID_MAP_MY_RIDE){
        MapMyRideClient.getInstance().login(webView,SocialFragment.this);
        }else if(portalId==Item.ITEM_TRAINING_PEAKS){
            TrainingPeaksClient.getInstance().login(webView,SocialFragment.this);
        }
        }

        /**
         * Makes the shared WebView visible so the login page can be seen. It is hidden again in
         * onStravaLoginCompleted.
         */
        @Override
public void onStravaLoginStarted(){
        final WebView webView=SocialFragment.this.container!=null?SocialFragment.this.container.getWebView():null;
        if(webView==null)
        return;
        webView.setVisibility(View.VISIBLE);
        }

        @Override
public void onStravaLoginCompleted(int status,StravaClient.Token token){
        // Any nonzero status is handled as a failure: the WebView is hidden and a failure message
        // is shown. Status 0 is the success path.
        if(status!=0){
        try{
        final WebView webView=this.container!=null?this.container.getWebView():null;
        if(webView==null)
        return;
        webView.setVisibility(View.GONE);
        // Any exception from hiding the view or showing the toast is caught and ignored.
        Toast.makeText(this.getActivity(),R.string.message_strava_login_failed,Toast.LENGTH_LONG).show();
        }catch(Exception exc){

        }
        }else{
        // The success event carries the token under Keys.TOKEN. It is sent before the WebView
        // lookup, so it goes out even when no WebView is available to hide.
        if(SocialFragment.this.container!=null){
        Bundle bundle=ProfileController.Events.make(ProfileController.Events.STRAVA_LOGIN_SUCCESSFUL);
        bundle.putParcelable(ProfileController.Keys.TOKEN,token);
        SocialFragment.this.container.handleEvent(bundle);
        }
        try{
        final WebView webView=this.container!=null?this.container.getWebView():null;
        if(webView==null)
        return;
        webView.setVisibility(View.GONE);
        Toast.makeText(this.getActivity(),"Strava login successful",Toast.LENGTH_LONG).show();
        }catch(Exception exc){

        }
        }
        }

// MapMyRide

@Override
public void onMapMyRideLoginStarted(){
        // Same as the other portals: reveals the shared WebView so its login page can be seen.
        final WebView webView=SocialFragment.this.container!=null?SocialFragment.this.container.getWebView():null;
        if(webView==null)
        return;
        webView.setVisibility(View.VISIBLE);
        }

@Override
public void onMapMyRideLoginCompleted(int status,MapMyRideClient.Token token){
        // Follows the same pattern as onStravaLoginCompleted, using the MapMyRide failure message
        // and success event. On success it only hides the WebView.
        if(status!=0){
        try{
        final WebView webView=this.container!=null?this.container.getWebView():null;
        if(webView==null)
        return;
        webView.setVisibility(View.GONE);
        Toast.makeText(this.getActivity(),R.string.message_map_my_ride_login_failed,Toast.LENGTH_LONG).show();
        }catch(Exception exc){

        }
        }else{
        // The token goes to the controller before the WebView is hidden, so a missing WebView does
        // not stop the event.
        if(SocialFragment.this.container!=null){
        Bundle bundle=ProfileController.Events.make(ProfileController.Events.MAP_MY_RIDE_LOGIN_SUCCESSFUL);
        bundle.putParcelable(ProfileController.Keys.TOKEN,token);
        SocialFragment.this.container.handleEvent(bundle);
        }
        try{
        final WebView webView=this.container!=null?this.container.getWebView():null;
        if(webView==null)
        return;
        webView.setVisibility(View.GONE);
        }catch(Exception exc){

        }
        }
        }

    @Override
    public void onTrainingPeaksLoginStarted() {
        // Reveals the shared WebView for this portal's login page.
        final WebView webView = SocialFragment.this.container != null ? SocialFragment.this.container.getWebView() : null;
        if (webView == null)
            return;
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTrainingPeaksLoginCompleted(int status, TrainingPeaksClient.Token token) {
        // A nonzero status hides the WebView and shows this portal's failure message. Status 0
        // sends TRAINING_PEAKS_LOGIN_SUCCESSFUL with the token and then hides the WebView.
        if (status != 0) {
            try {
                final WebView webView = SocialFragment.this.container != null ? SocialFragment.this.container.getWebView() : null;
                if (webView == null)
                    return;
                webView.setVisibility(View.GONE);
                Toast.makeText(this.getActivity(), R.string.message_training_peaks_login_failed, Toast.LENGTH_LONG).show();
            } catch (Exception exc) {

            }
        } else {
            if (SocialFragment.this.container != null) {
                Bundle bundle = ProfileController.Events.make(ProfileController.Events.TRAINING_PEAKS_LOGIN_SUCCESSFUL);
                bundle.putParcelable(ProfileController.Keys.TOKEN, token);
                SocialFragment.this.container.handleEvent(bundle);
            }
            try {
                final WebView webView = SocialFragment.this.container != null ? SocialFragment.this.container.getWebView() : null;
                if (webView == null)
                    return;
                webView.setVisibility(View.GONE);
            } catch (Exception exc) {

            }
        }
    }

    /**
     * Flat list of rows of three kinds. Each Item's type also serves as its RecyclerView view
     * type, so onCreateViewHolder can pick a layout per row.
     */
    private class AccountAdapter extends RecyclerView.Adapter<AccountHolder> {

        private final List<Item> items = new ArrayList<>();

        AccountAdapter() {
            this.refresh();
        }

        /**
         * Clears the list and rebuilds every row in a fixed order: portals header, Strava,
         * MapMyRide, TrainingPeaks, social header, then the social switch, six rows in all. The
         * first two account rows show the user's stored email. The third shows the "connected"
         * label only when its access token is non-empty. With no controller or no user, all values
         * stay null and the rows show no value.
         */
        private void refresh() {
            items.clear();
            items.add(Item.newHeader(SocialFragment.this.getString(R.string.portals)));
            Item stravaItem = Item.newAccount(Item.ITEM_ID_STRAVA, "Strava");
            if (SocialFragment.this.container != null && SocialFragment.this.container.getCurrentUser()!=null)
                stravaItem.value = SocialFragment.this.container.getCurrentUser().getStravaEmail();
            items.add(stravaItem);
            Item mapMyRideItem = Item.newAccount(Item.ITEM_ID_MAP_MY_RIDE, "MapMyRide");
            if (SocialFragment.this.container != null && SocialFragment.this.container.getCurrentUser()!=null)
                mapMyRideItem.value = SocialFragment.this.container.getCurrentUser().getMapMyRideEmail();
            items.add(mapMyRideItem);
            Item trainingPeaksItem = Item.newAccount(Item.ITEM_TRAINING_PEAKS, "TrainingPeaks");
            if(SocialFragment.this.container != null && SocialFragment.this.container.getCurrentUser()!=null && !TextUtils.isEmpty(SocialFragment.this.container.getCurrentUser().getTrainingPeaksAccessToken())){
                trainingPeaksItem.value = SocialFragment.this.getString(R.string.connected);
            }
            items.add(trainingPeaksItem);
            items.add(Item.newHeader(SocialFragment.this.getString(R.string.social)));
            items.add(Item.newSwitch(Item.ITEM_ID_SOCIAL_ENABLED, SocialFragment.this.getString(R.string.social_enabled)));
            // The whole list was replaced, so a full data-set change is reported rather than
            // per-item changes.
            AccountAdapter.this.notifyDataSetChanged();
        }

        @Override
        public AccountHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            LayoutInflater inflater=LayoutInflater.from(SocialFragment.this.getActivity());
            View layout = null;
            // Items can only be made through the three factory methods, so getItemViewType returns
            // one of these three cases.
            switch (viewType) {
                case Item.TYPE_HEADER:
                    layout = inflater.inflate(R.layout.v2_tile_account_header_item, parent, false);
                    break;
                case Item.TYPE_ACCOUNT:
                    layout = inflater.inflate(R.layout.v2_tile_account_item, parent, false);
                    break;
                case Item.TYPE_SWITCH:
                    layout = inflater.inflate(R.layout.v2_tile_account_switch_item, parent, false);
                    break;
            }
            return new AccountHolder(layout);
        }

        @Override
        public void onBindViewHolder(AccountHolder holder, final int position) {
            // Header rows only receive their title. Account rows also get a value, a divider and a
            // click handler. The switch row gets its checked state.
            final Item item = items.get(position);
            holder.titleView.setText(item.title);
            if (item.type == Item.TYPE_ACCOUNT) {
                holder.valueView.setText(item.value);
                // The divider is hidden only on the last row. With six rows the last is the switch
                // at position 5, so the accounts at positions 1 to 3 all show their divider.
                if (position < items.size() - 1)
                    holder.divider.setVisibility(View.VISIBLE);
                else
                    holder.divider.setVisibility(View.GONE);
                // Captures this row's item, so the click reports that row's id no matter how the
                // list scrolls.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AccountAdapter.this.onItemClick(item.id, item.title);
                    }
                });
            } else if (item.type == Item.TYPE_SWITCH && item.id == Item.ITEM_ID_SOCIAL_ENABLED
                    && SocialFragment.this.container != null && SocialFragment.this.container.getParameters() != null) {
                // The switch mirrors the parameters' isSocialEnabled. If there is no controller or
                // no parameters, the branch is skipped, and the switch keeps its inflated state
                // and gets no listener.
                holder.uiSwitch.setChecked(SocialFragment.this.container.getParameters().isSocialEnabled());
                // Each toggle sends SOCIAL_ENABLED_CHANGED, with the new checked state under
                // Keys.VALUE.
                holder.uiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (SocialFragment.this.container != null) {
                            Bundle bundle = ProfileController.Events.make(ProfileController.Events.SOCIAL_ENABLED_CHANGED);
                            bundle.putBoolean(ProfileController.Keys.VALUE, isChecked);
                            SocialFragment.this.container.handleEvent(bundle);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * For the three account ids, picks a disconnect or a connect confirmation dialog by
         * whether the user has a non-empty access token for that portal. The row's displayed value
         * is not consulted. Without a user, no dialog is shown. The social switch id falls through
         * the switch and does nothing. Each dialog receives the item id, which the PortalCallbacks
         * methods above match against. Dialogs are shown on the child fragment manager under the
         * tags from Tags.
         */
        private void onItemClick(int itemId, String title) {
            switch (itemId) {
                case Item.ITEM_ID_STRAVA:
                case Item.ITEM_ID_MAP_MY_RIDE:
                case Item.ITEM_TRAINING_PEAKS:
                    User user = SocialFragment.this.container != null ? SocialFragment.this.container.getCurrentUser() : null;
                    if (user == null)
                        break;
                    if (itemId == Item.ITEM_ID_STRAVA) {
                        if (!TextUtils.isEmpty(user.getStravaAccessToken())) {
                            ProfileDialogFactory.getInstance()
                                    .newPortalConfirmDisconnectionDialogFragment(itemId)
                                    .show(SocialFragment.this.getChildFragmentManager(), SocialFragment.Tags.PORTAL_DISCONNECTION_DIALOG);
                        } else {
                            String message = SocialFragment.this.getString(R.string.message_connect_with_strava_question);
                            ProfileDialogFactory.getInstance()
                                    .newPortalConfirmConnectionDialogFragment(message, itemId)
                                    .show(SocialFragment.this.getChildFragmentManager(), SocialFragment.Tags.PORTAL_CONNECTION_DIALOG);
                        }
                    } else if (itemId == Item.ITEM_ID_MAP_MY_RIDE) {
                        if (!TextUtils.isEmpty(user.getMapMyRideAccessToken())) {
                            ProfileDialogFactory.getInstance()
                                    .newPortalConfirmDisconnectionDialogFragment(itemId)
                                    .show(SocialFragment.this.getChildFragmentManager(), SocialFragment.Tags.PORTAL_DISCONNECTION_DIALOG);
                        } else {
                            String message = SocialFragment.this.getString(R.string.message_connect_with_mapmyride_question);
                            ProfileDialogFactory.getInstance()
                                    .newPortalConfirmConnectionDialogFragment(message, itemId)
                                    .show(SocialFragment.this.getChildFragmentManager(), SocialFragment.Tags.PORTAL_CONNECTION_DIALOG);
                        }
                    }else if(itemId==Item.ITEM_TRAINING_PEAKS){
                        if(!TextUtils.isEmpty(user.getTrainingPeaksAccessToken())){
                            ProfileDialogFactory.getInstance()
                                    .newPortalConfirmDisconnectionDialogFragment(itemId)
                                    .show(SocialFragment.this.getChildFragmentManager(), SocialFragment.Tags.PORTAL_DISCONNECTION_DIALOG);
                        }else{
                            String message=SocialFragment.this.getString(R.string.message_connect_with_trainingpeaks_question);
                            ProfileDialogFactory.getInstance()
                                    .newPortalConfirmConnectionDialogFragment(message,itemId)
                                    .show(SocialFragment.this.getChildFragmentManager(),SocialFragment.Tags.PORTAL_CONNECTION_DIALOG);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Looks up every child view any row layout might have. Views missing from a layout come back
     * null, so onBindViewHolder only touches the fields that belong to each row type.
     */
    private static class AccountHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView valueView;
        Switch uiSwitch;
        View divider;

        AccountHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title_view);
            valueView = (TextView) itemView.findViewById(R.id.value_view);
            uiSwitch = (Switch) itemView.findViewById(R.id.value_switch);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Row model. Its type is fixed at creation and selects the layout. Its id identifies account
     * and switch rows, while headers keep the default 0. Its value is only filled for account
     * rows.
     */
    private static class Item {
        public static final int ITEM_ID_SOCIAL_ENABLED = 5;
        public static final int ITEM_ID_MAP_MY_RIDE=2;
        public static final int ITEM_ID_STRAVA=1;
        public static final int ITEM_TRAINING_PEAKS=6;
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_ACCOUNT = 1;
        public static final int TYPE_SWITCH = 2;
        final int type;

        int id;
        String title;
        String value;

        private Item(int type) {
            this.type = type;
        }

        static Item newHeader(String title) {
            Item item = new Item(TYPE_HEADER);
            item.title = title;
            return item;
        }

        static Item newAccount(int id, String title) {
            Item item = new Item(TYPE_ACCOUNT);
            item.id = id;
            item.title = title;
            return item;
        }

        static Item newSwitch(int id, String title) {
            Item item = new Item(TYPE_SWITCH);
            item.id = id;
            item.title = title;
            return item;
        }
    }

        /**
         * Fragment-manager tags for the connect and disconnect dialogs, built through KEY_CREATOR.
         */
        private static class Tags {
        static final String PORTAL_CONNECTION_DIALOG = SocialFragment.KEY_CREATOR.tag("PORTAL_CONNECTION_DIALOG");
        static final String PORTAL_DISCONNECTION_DIALOG = SocialFragment.KEY_CREATOR.tag("PORTAL_DISCONNECTION_DIALOG");
    }

    /**
     * True only while the controller supplies a WebView and that WebView is VISIBLE, as it is
     * after a login-start callback.
     */
    public boolean isWebViewVisible(){
        final WebView webView=this.container!=null?this.container.getWebView():null;
        return webView!=null && webView.getVisibility()==View.VISIBLE;
    }

    /**
     * Loads a blank page before hiding the WebView, so the previous login page does not stay
     * loaded in it. It does nothing without a controller or a WebView.
     */
    public void hideAndResetWebview(){
        final WebView webView=this.container!=null?this.container.getWebView():null;
        if(webView==null)
            return;
        webView.loadUrl("about:blank");
        webView.setVisibility(View.GONE);
    }
}
