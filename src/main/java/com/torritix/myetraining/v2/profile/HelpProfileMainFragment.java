/*
 * Help overlay for the profile main screen: a tap anywhere on its main layout sends HELP_DISMISSED
 * to the hosting ProfileController. The eliteGruppoEnabled flag passed to newInstance is stored in
 * the arguments and read in onCreateView. It decides whether the enabled or disabled variant of
 * the third label is shown, and whether the QR-code label appears.
 */
package com.torritix.myetraining.v2.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;

public class HelpProfileMainFragment extends Fragment {

    private View qrCodeLabel;
    private View buttonEnabled;
    private View buttonDisabled;
    private ProfileController container;

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(HelpProfileMainFragment.class);

    private static class Arguments {
        /**
         * Key for the eliteGruppoEnabled flag in the arguments bundle.
         */
        public static final String ELITE_GRUPPO_ENABLED = KEY_CREATOR.argument("ELITE_GRUPPO_ENABLED");
    }

    public static HelpProfileMainFragment newInstance(boolean eliteGruppoEnabled) {
        Bundle args = new Bundle();
        args.putBoolean(Arguments.ELITE_GRUPPO_ENABLED, eliteGruppoEnabled);
        HelpProfileMainFragment fragment = new HelpProfileMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without a ProfileController host, taps on the overlay do nothing.
        if(context instanceof ProfileController) {
            container = (ProfileController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.v2_fragment_help_profile_main, container, false);

        v.findViewById(R.id.help_main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Qualified so the field is used rather than onCreateView's ViewGroup parameter of
                // the same name.
                if (HelpProfileMainFragment.this.container != null) {
                    Bundle e = ProfileController.Events.make(ProfileController.Events.HELP_DISMISSED);
                    HelpProfileMainFragment.this.container.handleEvent(e);
                }
            }
        });

        buttonDisabled = v.findViewById(R.id.help_group_label_3_disabled);
        buttonEnabled = v.findViewById(R.id.help_group_label_3_enabled);
        qrCodeLabel = v.findViewById(R.id.help_group_label_2);

        // A fragment created without arguments, for example not through newInstance, falls back to
        // the disabled layout. A bundle without the key also reads as false.
        boolean eliteGruppoEnabled = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            eliteGruppoEnabled = bundle.getBoolean(Arguments.ELITE_GRUPPO_ENABLED);
        }
        // Exactly one of the two label-3 variants is visible. The QR-code label follows the
        // enabled state: true shows the enabled variant and the QR label, and false shows only the
        // disabled variant.
        if (eliteGruppoEnabled) {
            buttonDisabled.setVisibility(View.GONE);
            buttonEnabled.setVisibility(View.VISIBLE);
            qrCodeLabel.setVisibility(View.VISIBLE);
        } else {
            buttonDisabled.setVisibility(View.VISIBLE);
            buttonEnabled.setVisibility(View.GONE);
            qrCodeLabel.setVisibility(View.GONE);
        }

        return v;
    }


}
