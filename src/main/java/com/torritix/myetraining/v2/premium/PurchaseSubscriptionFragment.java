/*
 * Main subscription screen: it shows the current username and offers purchase, coupon, help and
 * back buttons, each turned into an event Bundle for the PremiumController host. On start, the
 * purchase button is enabled only when the host reports that in-app billing setup is complete and
 * no billing operation is running. The host can change that later through
 * setPurchaseButtonEnabled, and it drives the progress overlay. Unless the activity was opened
 * straight to purchase or coupon, a help tip is shown once the activity is created.
 */
package com.torritix.myetraining.v2.premium;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.v3.tips.TipManager;

public class PurchaseSubscriptionFragment extends Fragment implements View.OnClickListener {

    private PremiumController container;

    private View purchaseButton;
    private View progressOverlay;

    private View helpButton;

    private View couponButton;
    private View backButton;
    private TextView usernameTextView;

    public static PurchaseSubscriptionFragment newInstance() {
        return new PurchaseSubscriptionFragment();
    }

    /**
     * Needs the view created first; lets the host override, after onStart, the enabled state set
     * there.
     */
    public void setPurchaseButtonEnabled(boolean enabled) {

        purchaseButton.setEnabled(enabled);
    }

    public void showProgress() {
        progressOverlay.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PremiumController) {

            container = (PremiumController) context;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        Intent intent = activity.getIntent();

        // Defaults to showing the tip, which is also what happens when the activity has no intent.
        boolean shouldShowHelpTip = true;

        if (intent != null) {

            // A missing extra reads as false. Example: with EXTRA_OPEN_PURCHASE absent and
            // EXTRA_OPEN_COUPON true, this line gives true and the next check gives false, so no
            // tip appears.
            shouldShowHelpTip = !intent.getBooleanExtra(PremiumControllerActivity.EXTRA_OPEN_PURCHASE, false);

            if (shouldShowHelpTip)
                shouldShowHelpTip = !intent.getBooleanExtra(PremiumControllerActivity.EXTRA_OPEN_COUPON, false);
        }

        if (shouldShowHelpTip) {

            // Index 14 is passed as-is to TipManager together with the activity it shows in.
            TipManager.getInstance().showTipWithIndex(14, activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The parameter container here is the parent ViewGroup, not the controller.
        View view = inflater.inflate(R.layout.v2_fragment_purchase_subscription, container, false);

        purchaseButton = view.findViewById(R.id.purchase_button);
        progressOverlay = view.findViewById(R.id.progress_overlay);

        couponButton = view.findViewById(R.id.coupon_button);
        backButton = view.findViewById(R.id.back_button);
        helpButton = view.findViewById(R.id.help_button);
        usernameTextView = view.findViewById(R.id.username_label);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (container != null) {

            // Both checks must pass: for example, setup complete but an operation in progress
            // leaves the button disabled. Without a controller neither branch runs, and the button
            // keeps the layout's own enabled state.
            if (container.isIabSetupComplete() && !container.isIabAsyncOperationInProgress()) {

                purchaseButton.setEnabled(true);

            } else  {

                purchaseButton.setEnabled(false);
            }

            // A null user leaves the label's existing text.
            User user = container.getCurrentUser();

            if (user != null) {

                String username = user.getUsername();

                usernameTextView.setText(username);
            }
        }

        // Attached on every start whether or not a controller exists; onClick itself checks for
        // one.
        purchaseButton.setOnClickListener(this);
        couponButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Ids not listed here fall through the switch without any event.
        switch (v.getId()) {

            case R.id.purchase_button: {

                if (container != null) {

                    Bundle args = PremiumController.Events.make(PremiumController.Events.PURCHASE_BUTTON_PRESSED);
                    container.handleEvent(args);
                }
            }
            break;

            case R.id.coupon_button: {

                if (container != null) {

                    Bundle args = PremiumController.Events.make(PremiumController.Events.COUPON_BUTTON_PRESSED);
                    container.handleEvent(args);
                }
            }
            break;

            case R.id.back_button: {

                if (container != null) {

                    Bundle args = PremiumController.Events.make(PremiumController.Events.BACK);
                    container.handleEvent(args);
                }
            }
            break;

            case R.id.help_button: {

                if (container != null) {

                    Bundle args = PremiumController.Events.make(PremiumController.Events.HELP_REQUESTED);
                    container.handleEvent(args);
                }
            }
            break;
        }
    }
}
