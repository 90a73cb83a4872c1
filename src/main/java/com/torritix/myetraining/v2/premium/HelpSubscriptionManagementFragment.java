/*
 * Help overlay for subscription management. Like the other help screens, it sends HELP_DISMISSED
 * to the PremiumController host on any tap of its main layout. While building the view, it also
 * hides the purchase button's indicator and label whenever isPurchaseButtonVisible returns false.
 */
package com.torritix.myetraining.v2.premium;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class HelpSubscriptionManagementFragment extends Fragment {

    private PremiumController container;

    public static HelpSubscriptionManagementFragment newInstance() {
        return new HelpSubscriptionManagementFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PremiumController) {

            container = (PremiumController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.v2_fragment_help_subscription_management, container, false);

        view.findViewById(R.id.help_main_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Qualified so it reads the controller field, not the ViewGroup parameter of the
                // same name.
                if (HelpSubscriptionManagementFragment.this.container != null) {

                    Bundle args = PremiumController.Events.make(PremiumController.Events.HELP_DISMISSED);
                    HelpSubscriptionManagementFragment.this.container.handleEvent(args);
                }
            }
        });

        // isPurchaseButtonVisible returns false, so both views are made INVISIBLE each time the
        // view is created. INVISIBLE keeps their space in the layout, unlike GONE.
        if (!isPurchaseButtonVisible()) {

            View purchaseIndicator = view.findViewById(R.id.help_purchase_button_indicator);
            View purchaseLabel = view.findViewById(R.id.help_purchase_button_label);

            // The null checks let a layout that lacks either view still build without error.
            if (purchaseIndicator != null)
                purchaseIndicator.setVisibility(View.INVISIBLE);

            if (purchaseLabel != null)
                purchaseLabel.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Returns a constant false and consults no state.
     */
    private boolean isPurchaseButtonVisible() {

        return false;
    }
}
