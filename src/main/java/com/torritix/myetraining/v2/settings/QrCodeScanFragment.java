/*
 * Shows a live camera scanner and turns the first QR code it decodes into an integer ID, reporting
 * the outcome to the hosting SettingsController as a Bundle event: QR_CODE_READ with the number
 * under Keys.VALUE, QR_CODE_INVALID_READ when the text does not parse, or QR_CODE_CANCELED from
 * the cancel button. The camera is started in onResume, or after the camera permission is granted,
 * and stopped in onPause, on cancel and on each accepted result. The resultReceived flag makes
 * handleResult act once per scan until clear() or the next onResume rearms it. qrCode survives
 * recreation through StateFragment.
 */
package com.torritix.myetraining.v2.settings;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.google.zxing.Result;

import java.text.ParseException;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeScanFragment extends Fragment implements ZXingScannerView.ResultHandler, View.OnClickListener {

    /**
     * Tags the camera permission request so onRequestPermissionsResult reacts only to its own
     * request.
     */
    private static final int REQUEST_CODE = 1001;
    /**
     * Null when the host activity does not implement SettingsController; every event send checks
     * for this and silently drops the event.
     */
    private SettingsController container;
    private ZXingScannerView scannerView;
    private View cancelButton;
    /**
     * Guards handleResult so decodes after the first one are ignored; reset by clear() and by
     * onResume.
     */
    private boolean resultReceived;
    /**
     * Last parsed ID; back to 0 after clear().
     */
    private int qrCode;

    public static QrCodeScanFragment newInstance() {
        return new QrCodeScanFragment();
    }

    /**
     * Rearms the scanner after a result. Only when a result was taken does it reset the ID to 0
     * and restart camera and preview with this fragment as handler; otherwise the running scan is
     * left alone.
     */
    public void clear() {
        if (resultReceived) {
            qrCode = 0;
            resultReceived = false;
            scannerView.startCamera();
            scannerView.resumeCameraPreview(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsController) {
            container = (SettingsController) context;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State comes from StateFragment, filled in onSaveInstanceState, rather than from the
        // savedInstanceState bundle; it may be null on first creation, leaving qrCode at 0.
        Bundle args = StateFragment.getState(this);
        if (args != null) {
            qrCode = args.getInt(Keys.QR_CODE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Here container is the ViewGroup parameter, which shadows the SettingsController field of
        // the same name.
        View view = inflater.inflate(R.layout.v2_fragment_qr_code_scan, container, false);
        RelativeLayout innerContainer = view.findViewById(R.id.container);
        // The scanner view is built in code and added to the layout's container so it fills it.
        scannerView = new ZXingScannerView(getContext());
        innerContainer.addView(scannerView,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        cancelButton = view.findViewById(R.id.cancel_button);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // Without the camera permission, the permission is requested and the camera stays off; the
        // start then happens in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(activity,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE);
        }else {
            // Clearing the flag here lets a returning user scan again even after a previous
            // result.
            resultReceived = false;
            scannerView.startCamera();
            scannerView.resumeCameraPreview(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
        if (permsRequestCode == REQUEST_CODE) {
            // An empty grantResults array is treated like a denial, so the camera is not started.
            if ((grantResults.length > 0) && (grantResults [0] == PackageManager.PERMISSION_GRANTED)) {
                scannerView.setResultHandler(this);
                scannerView.startCamera();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cancel_button) {
            if (container != null) {
                // The camera is stopped before the host is told, and only when a container exists;
                // with no container the click does nothing at all.
                scannerView.stopCameraPreview();
                scannerView.stopCamera();
                Bundle event = SettingsController.Events.make(SettingsController.Events.QR_CODE_CANCELED);
                container.handleEvent(event);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle bundle = new Bundle();
        bundle.putInt(Keys.QR_CODE, qrCode);
        StateFragment.saveState(bundle, this);
    }

    @Override
    public void handleResult(Result result) {
        if (!resultReceived) {
            // The flag is set first so that a decode delivered again before the camera stops is
            // dropped.
            resultReceived = true;
            scannerView.stopCameraPreview();
            scannerView.stopCamera();
            String text = result.getText();
            // A null text leaves the camera stopped and sends no event; only clear() or onResume
            // restarts scanning.
            if (text != null) {
                try {
                    qrCode = parse(text);
                    if (container != null) {
                        Bundle event = SettingsController.Events.make(SettingsController.Events.QR_CODE_READ);
                        event.putInt(SettingsController.Keys.VALUE, qrCode);
                        container.handleEvent(event);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    if (container != null) {
                        Bundle event = SettingsController.Events.make(SettingsController.Events.QR_CODE_INVALID_READ);
                        container.handleEvent(event);
                    }
                }
            }
        }
    }

    /**
     * Accepts "ID=<int>" with a case-insensitive "ID" and an optional leading "1". For example
     * "1ID=42" becomes "ID=42", splits to ["ID", "42"] and returns 42. Tokens after the second are
     * ignored, so "ID=42=7" also gives 42. "ID=" splits to one token because split drops trailing
     * empty strings, so it fails, and "ID=abc" fails as an invalid number. Integer.parseInt also
     * accepts a sign, so "ID=-5" yields -5.
     */
    private int parse(String string) throws ParseException {
        String[] parts;
        if (string.startsWith("1")) {
            string = string.substring(1);
        }
        parts = string.split("=");
        if (parts.length < 2) {
            throw new ParseException("Too few tokens: at least 2 expected, found " + parts.length, 0);
        }
        if (parts.length >= 2) {
            String part = parts[0];
            if (!"ID".equalsIgnoreCase(part)) {
                throw new ParseException("Wrong first part, \"ID=\" expected, found " + parts[0], 0);
            }
            part = parts[1];
            try {
                return Integer.parseInt(part);
            } catch (NumberFormatException exception) {
                throw new ParseException("Invalid number: " + part, 0);
            }
        }
        return 0;
    }

    private static class Keys {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(QrCodeScanFragment.class);
        /**
         * Key under which qrCode is saved in onSaveInstanceState and read back in onCreate.
         */
        public static final String QR_CODE = KEY_CREATOR.key("QR_CODE");
    }
}
