/*
 * Camera screen that scans one QR code and hands its text to the PremiumController host as a
 * QR_CODE_READ event carrying COUPON_CODE. The cancel button sends QR_CODE_CANCELED instead. Once
 * camera permission is held, the camera runs between onResume and onPause, and the permission is
 * requested at most once per instance. After the first result, further results are ignored until
 * the host calls clear, which resets the scan state and resumes the preview. The last code is
 * saved through StateFragment and read back in onCreate.
 */
package com.torritix.myetraining.v2.premium;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeScanFragment extends Fragment implements ZXingScannerView.ResultHandler, View.OnClickListener {

    /**
     * Request code that ties the permission result back to this fragment's camera request.
     */
    private static final int REQUEST_CODE = 1001;

    private PremiumController container;

    private ZXingScannerView scannerView;

    /**
     * Text of the last scan, kept across recreation. It is null before a scan and after clear.
     */
    private String qrCode;
    /**
     * Guards handleResult so that a code is reported once per scan. It is not saved, so a
     * recreated fragment starts with false.
     */
    private boolean resultReceived;
    /**
     * Held only in memory, so a new instance will ask for the permission again.
     */
    private boolean permissionRequested;

    private View cancelButton;

    public static QrCodeScanFragment newInstance() {
        return new QrCodeScanFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PremiumController) {

            container = (PremiumController) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only qrCode is restored; resultReceived and permissionRequested start fresh.
        Bundle state = StateFragment.getState(this);

        if (state != null) {

            qrCode = state.getString(Keys.QR_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.v2_fragment_qr_code_scan, container, false);

        ViewGroup containerView = view.findViewById(R.id.container);

        scannerView = new ZXingScannerView(getContext());
        // -1 is MATCH_PARENT, so the scanner fills the container in both directions.
        containerView.addView(scannerView, new RelativeLayout.LayoutParams(-1, -1));

        cancelButton = view.findViewById(R.id.cancel_button);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The null check lets a layout without a cancel button still work.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();

        // The camera starts only with permission. Otherwise permission is requested once per
        // fragment instance and the camera stays off for this resume.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (!permissionRequested) {

                permissionRequested = true;
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
            }

        } else {

            // The handler is set before the camera starts, so decoded frames reach handleResult.
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The camera is stopped on every pause and started again only by the next onResume or a
        // granted permission result.
        scannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == REQUEST_CODE) {

            // An empty grantResults means the request was interrupted. In that case, or on denial,
            // the camera stays off, and onResume will not ask again for this instance.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                scannerView.setResultHandler(this);
                scannerView.startCamera();
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.cancel_button: {

                if (container != null) {

                    Bundle args = PremiumController.Events.make(PremiumController.Events.QR_CODE_CANCELED);
                    container.handleEvent(args);
                }
            }
            break;
        }
    }

    @Override
    public void handleResult(Result rawResult) {

        // Example: if two frames decode in a row, only one QR_CODE_READ is sent, and the second is
        // dropped until clear is called.
        if (!resultReceived) {

            resultReceived = true;

            qrCode = parse(rawResult.getText());

            if (container != null) {

                Bundle args = PremiumController.Events.make(PremiumController.Events.QR_CODE_READ);
                args.putString(PremiumController.Keys.COUPON_CODE, qrCode);

                container.handleEvent(args);
            }
        }
    }

    /**
     * Does nothing unless a result was received. Otherwise it drops the code, re-arms handleResult
     * and resumes the preview so that scanning can continue.
     */
    public void clear() {

        if (resultReceived) {

            qrCode = null;
            resultReceived = false;

            scannerView.resumeCameraPreview(this);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // A separate Bundle is handed to StateFragment instead of being written into outState;
        // onCreate reads it back with StateFragment.getState.
        Bundle state = new Bundle();

        state.putString(Keys.QR_CODE, qrCode);

        StateFragment.saveState(state, this);
    }

    /**
     * Returns the scanned text unchanged.
     */
    private String parse(String value) {

        return value;
    }

    private static class Keys {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(QrCodeScanFragment.class);

        public static final String QR_CODE = KEY_CREATOR.key("QR_CODE");
    }
}
