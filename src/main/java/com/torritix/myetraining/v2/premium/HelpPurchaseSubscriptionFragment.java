/*
 * Help overlay for the purchase screen that closes on a single tap. The main layout's click
 * handler sends HELP_DISMISSED to the host when the host is a PremiumController, and does nothing
 * otherwise.
 */
package com.torritix.myetraining.v2.premium;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class HelpPurchaseSubscriptionFragment extends Fragment {

    /**
     * Null unless the host activity implements PremiumController.
     */
    private PremiumController container;

    public static HelpPurchaseSubscriptionFragment newInstance() {
        return new HelpPurchaseSubscriptionFragment();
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

        View view = inflater.inflate(R.layout.v2_fragment_help_purchase_subscription, container, false);

        view.findViewById(R.id.help_main_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The this-qualifier picks the controller field; a bare container here would name
                // the ViewGroup parameter of onCreateView.
                if (HelpPurchaseSubscriptionFragment.this.container != null) {

                    Bundle args = PremiumController.Events.make(PremiumController.Events.HELP_DISMISSED);
                    HelpPurchaseSubscriptionFragment.this.container.handleEvent(args);
                }
            }
        });

        return view;
    }
}
