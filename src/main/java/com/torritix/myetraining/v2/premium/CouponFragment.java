/*
 * Screen for entering a coupon code, either by typing it or by asking the host to scan a QR code.
 * Each tap on one of its four buttons becomes an event Bundle passed to the host's handleEvent,
 * but only when the host activity implements PremiumController. With any other host, taps do
 * nothing. The host also drives the screen: it calls showProgress and hideProgress, and on every
 * resume the fragment copies any scanned code from the host into the text field.
 */
package com.torritix.myetraining.v2.premium;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class CouponFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach only if the host implements PremiumController. Otherwise it stays null, and
     * every handler checks for that.
     */
    private PremiumController container;

    private EditText codeInput;
    private View submitButton;
    private View backButton;
    private View progressOverlay;
    private View helpButton;
    private View qrCodeReadButton;

    public static CouponFragment newInstance() {
        return new CouponFragment();
    }

    /**
     * Needs onCreateView to have run first, since progressOverlay is only set there.
     */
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Here container is the parent ViewGroup passed in, not the controller field it shadows.
        View view = inflater.inflate(R.layout.v2_fragment_coupon, container, false);

        codeInput = view.findViewById(R.id.coupon_input);
        submitButton = view.findViewById(R.id.submit_button);
        backButton = view.findViewById(R.id.back_button);
        progressOverlay = view.findViewById(R.id.progress_overlay);
        helpButton = view.findViewById(R.id.help_button);
        qrCodeReadButton = view.findViewById(R.id.read_button);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached on every start, and the scan button gets focus each time.
        submitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        qrCodeReadButton.setOnClickListener(this);
        qrCodeReadButton.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (container != null) {

            // Runs on every resume, including the return from the scan screen. A null or empty
            // result leaves whatever the user typed untouched.
            String read = container.getCouponCodeFromQrCode();

            if (!TextUtils.isEmpty(read)) {

                codeInput.setText(read);
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.submit_button: {

                if (container != null) {

                    // Surrounding whitespace is dropped, so "  AB12 " is sent as "AB12". An empty
                    // field is still sent, as an empty string.
                    String couponCode = codeInput.getText().toString().trim();

                    Bundle args = PremiumController.Events.make(PremiumController.Events.COUPON_ENTERED);
                    args.putString(PremiumController.Keys.COUPON_CODE, couponCode);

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

            case R.id.read_button: {

                if (container != null) {

                    Bundle args = PremiumController.Events.make(PremiumController.Events.READ_COUPON_REQUESTED);
                    container.handleEvent(args);
                }
            }
            break;
        }
    }
}
