/*
 * Offers four choices while a subscription is not active: purchase, use a coupon, continue the
 * trial, or go back. Each click becomes a numeric event Bundle passed to the host's
 * DashboardController. The purchase, coupon and trial buttons also get a shared touch listener
 * that shows a red overlay while pressed. On every resume, the stored user is looked up, and if
 * that user has a term date the host receives the same -1 event that the trial and back buttons
 * send. All events are dropped when the host does not implement DashboardController.
 */
package com.torritix.myetraining.v3.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.v2.dashboard.DashboardController;

public class SubscriptionActivateModeFragment extends Fragment implements View.OnClickListener {

    /**
     * Maps the touched button to its overlay view, shows it on ACTION_DOWN and hides it on
     * ACTION_UP. It returns false so the touch is not consumed and the view's normal click still
     * reaches onClick.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            View rootView = getView();
            // getView() is null once the view hierarchy is gone, so there is no overlay to look
            // up.
            if (rootView == null) {
                return false;
            }
            View buttonOverlay = null;
            // Any view other than the three buttons leaves buttonOverlay null, and the touch then
            // changes nothing.
            switch (v.getId()) {
                case R.id.purchase_subscription_button:
                    buttonOverlay = rootView.findViewById(R.id.purchase_subscription_red_overlay);
                    break;
                case R.id.use_coupon_button:
                    buttonOverlay = rootView.findViewById(R.id.use_coupon_red_overlay);
                    break;
                case R.id.continue_trial_button:
                    buttonOverlay = rootView.findViewById(R.id.continue_trial_red_overlay);
                    break;
            }
            int action = event.getAction();
            if ((action == MotionEvent.ACTION_DOWN) && (buttonOverlay != null)) {
                buttonOverlay.setVisibility(View.VISIBLE);
            }
            if ((action == MotionEvent.ACTION_UP) && (buttonOverlay != null)) {
                buttonOverlay.setVisibility(View.INVISIBLE);
            }
            return false;
        }
    };

    /**
     * Assigned in onAttach only when the host implements DashboardController; every event dispatch
     * below is guarded against it being null.
     */
    private DashboardController controller;

    private View purchaseButton;
    private View couponButton;
    private View freeButton;
    private View backButton;

    /**
     * The arguments bundle is empty; the fragment needs no input.
     */
    public static SubscriptionActivateModeFragment newInstance() {
        Bundle args = new Bundle();
        SubscriptionActivateModeFragment fragment = new SubscriptionActivateModeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DashboardController) {
            controller = (DashboardController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v3_fragment_subscription_activate_mode, container, false);
        purchaseButton = rootView.findViewById(R.id.purchase_subscription_button);
        couponButton = rootView.findViewById(R.id.use_coupon_button);
        freeButton = rootView.findViewById(R.id.continue_trial_button);
        backButton = rootView.findViewById(R.id.back_button);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back gets only a click listener, so it has no pressed overlay.
        purchaseButton.setOnClickListener(this);
        purchaseButton.setOnTouchListener(touchListener);
        couponButton.setOnClickListener(this);
        couponButton.setOnTouchListener(touchListener);
        freeButton.setOnClickListener(this);
        freeButton.setOnTouchListener(touchListener);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logging.debug("Going back after transaction completed successfully");
        // Reads the current user id from default shared preferences, using 0 when none is stored;
        // getUser may then find no user and return null.
        long userId = PreferenceManager.getDefaultSharedPreferences(getContext()).getLong(Constants.SharedPreferences.USER_ID, 0);
        User currentUser = UserHelper.getInstance(getContext()).getUser(userId);
        // All three checks must pass. For example, a stored user with a non-null term date and an
        // attached controller triggers the -1 event on each resume.
        if (currentUser != null && currentUser.getTermDate() != null && controller != null) {
            Bundle args = DashboardController.Events.make(-1);
            controller.handleEvent(args);
        }
    }

    @Override
    public void onClick(View v) {
        // Event codes: purchase sends 15, coupon sends 16, and both continue-trial and back send
        // -1. The host interprets them.
        switch (v.getId()) {
            case R.id.purchase_subscription_button:
                if (controller != null) {
                    Bundle args = DashboardController.Events.make(15);
                    controller.handleEvent(args);
                }
                break;

            case R.id.use_coupon_button:
                if (controller != null) {
                    Bundle args = DashboardController.Events.make(16);
                    controller.handleEvent(args);
                }
                break;

            case R.id.continue_trial_button:
                if (controller != null) {
                    // Continue-trial and back send the identical event, so the host cannot tell
                    // them apart.
                    Bundle args = DashboardController.Events.make(-1);
                    controller.handleEvent(args);
                }
                break;

            case R.id.back_button:
                if (controller != null) {
                    Bundle args = DashboardController.Events.make(-1);
                    controller.handleEvent(args);
                }
                break;

            default:
                break;
        }
    }

}
