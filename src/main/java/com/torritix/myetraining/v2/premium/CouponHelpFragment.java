/*
 * Full-screen help overlay for the coupon screen. A tap anywhere on its main layout sends
 * HELP_DISMISSED to the PremiumController host, which decides what to show next. It keeps no state
 * of its own.
 */
package com.torritix.myetraining.v2.premium;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class CouponHelpFragment extends Fragment {

    /**
     * The PremiumController host; with any other host, taps do nothing.
     */
    private PremiumController container;

    public static CouponHelpFragment newInstance() {
        return new CouponHelpFragment();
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

        // Inflated without attaching to the parent; the fragment manager adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.v2_fragment_help_coupon, container, false);

        view.findViewById(R.id.help_main_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Qualified with CouponHelpFragment.this because the onCreateView parameter also
                // named container, the parent ViewGroup, would otherwise be the one in scope.
                if (CouponHelpFragment.this.container != null) {

                    Bundle args = PremiumController.Events.make(PremiumController.Events.HELP_DISMISSED);

                    CouponHelpFragment.this.container.handleEvent(args);
                }
            }
        });

        return view;
    }
}
