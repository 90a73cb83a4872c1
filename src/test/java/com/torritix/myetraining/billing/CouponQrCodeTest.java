/*
 * Runs the coupon QR scanning screen under Robolectric and feeds synthetic camera frames to its
 * ZXingScannerView. Each frame is a bitmap rendered from a QR matrix by qrCode(). The first test
 * hosts the scan fragment in Host, a bare PremiumController that only records events, to check
 * what the fragment emits. The second test drives the real PremiumControllerActivity against
 * StubWs. It goes from the coupon button through scanning and submitting to the confirmation
 * dialog, then checks the user's purchased videos through WsFacade.
 */
package com.torritix.myetraining.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.media.MediaRider;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.premium.CouponFragment;
import com.torritix.myetraining.v2.premium.PremiumController;
import com.torritix.myetraining.v2.premium.PremiumControllerActivity;
import com.torritix.myetraining.v2.premium.QrCodeScanFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The coupon QR code scan screen: a camera frame with a coupon's QR code hands the decoded code
 * to the premium controller, and a scanned video coupon gives that video.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponQrCodeTest {

    @Test
    public void scannedQrCodeIsHandedToTheControllerOnce() throws Exception {
        // Camera permission is granted first so the fragment creates its scanner view instead of
        // taking a permission path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        QrCodeScanFragment scan = QrCodeScanFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, scan).commitNow();

        // The scanner is the first child the fragment places in R.id.container.
        ZXingScannerView camera = (ZXingScannerView) ((ViewGroup) scan.getView().findViewById(R.id.container)).getChildAt(0);
        camera.onPreviewFrame(qrCode("MET-COUPON-2024"));
        // A second, different code is fed to prove that later frames after a successful read
        // produce no further event.
        camera.onPreviewFrame(qrCode("MET-COUPON-OTHER"));

        // Exactly one recorded event shows the scan was reported once, and that it was the first
        // frame's code.
        assertEquals(1, host.events.size());
        Bundle read = host.events.get(0);
        assertEquals(PremiumController.Events.QR_CODE_READ, read.getInt(EventController.KEY_EVENT_ID));
        assertEquals("MET-COUPON-2024", read.getString(PremiumController.Keys.COUPON_CODE));
    }

    @Test
    public void aScannedVideoCouponGivesThatVideo() throws Exception {
        StubWs.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Signs in a user whose purchases are queried at the end of the test.
            User user = MediaRider.signIn(context, "rider@example.com");
            // Creates the coupon on the stub server through its admin endpoint so the consume call
            // can succeed.
            StubWs.admin("POST", "/admin/coupons", "{\"code\":\"MET-VIDEO-2\",\"type\":1,\"itemName\":\"Coast road\"}");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            PremiumControllerActivity activity = Robolectric.buildActivity(PremiumControllerActivity.class).setup().get();
            // Builds the tags the activity uses for its fragments, so the consume dialog can be
            // found by name.
            KeyCreator tags = KeyCreator.forClass(PremiumControllerActivity.class);
            // Each await polls until its condition holds, since screens change through
            // asynchronous events and web calls.
            StubWs.await(() -> activity.findViewById(R.id.coupon_button) != null);
            activity.findViewById(R.id.coupon_button).performClick();
            StubWs.await(() -> activity.findViewById(R.id.read_button) != null);
            activity.findViewById(R.id.read_button).performClick();
            StubWs.await(() -> content(activity) instanceof QrCodeScanFragment && content(activity).getView() != null);
            // laid out at 1080x1920, the camera leaves the Cancel button on the screen
            StubWs.assertOnScreen(content(activity).getView().findViewById(R.id.cancel_button));

            ViewGroup container = content(activity).getView().findViewById(R.id.container);
            ((ZXingScannerView) container.getChildAt(0)).onPreviewFrame(qrCode("MET-VIDEO-2"));
            StubWs.await(() -> content(activity) instanceof CouponFragment && activity.findViewById(R.id.coupon_input) != null);
            // The scanned code must arrive prefilled in the coupon input field.
            assertEquals("MET-VIDEO-2", ((EditText) activity.findViewById(R.id.coupon_input)).getText().toString());
            activity.findViewById(R.id.submit_button).performClick();
            StubWs.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tags.tag("COUPON_CONSUME_MESSAGE_DIALOG")) != null);

            DialogFragment message = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tags.tag("COUPON_CONSUME_MESSAGE_DIALOG"));
            // The dialog's arguments must include the video-consumed message formatted with the
            // coupon's item name.
            assertTrue(message.getArguments().toString().contains(context.getString(R.string.message_coupon_consumed_video, "Coast road")));
            // Reads the first page of up to 10 purchased videos from the stub server, where
            // exactly one, with id 2, must now appear.
            List<RealVideo> owned = WsFacade.getInstance(context).downloadPurchasedVideoList(0, 10, user).getRecords();
            assertEquals(1, owned.size());
            assertEquals(2, owned.get(0).getWsId());
        } finally {
            // Stops the stub server even when an assertion fails, so later tests start clean.
            StubWs.stop();
        }
    }

    private static Fragment content(FragmentActivity activity) {
        // Whatever fragment currently occupies the activity's R.id.content_frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static Bitmap qrCode(String text) throws Exception {
        // Encodes the text into a 200 by 200 matrix of QR modules.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Row-major indexing: pixel (x=3, y=2) lands at 2*200+3 = 403; set modules are
                // black and the rest white.
                pixels[y * 200 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        frame.setPixels(pixels, 0, 200, 0, 0, 200, 200);
        return frame;
    }

    /**
     * Minimal controller host that records every event for inspection; other methods return fixed
     * values, with setup reported complete and no operation in progress.
     */
    public static class Host extends FragmentActivity implements PremiumController {
        final List<Bundle> events = new ArrayList<>();

        @Override
        public void handleEvent(Bundle e) {
            events.add(e);
        }

        @Override
        public StateFragment getState() {
            return StateFragment.get(this);
        }

        @Override
        public User getCurrentUser() {
            return null;
        }

        @Override
        public Subscription getSubscription() {
            return null;
        }

        @Override
        public boolean canManageSubscription() {
            return false;
        }

        @Override
        public boolean isIabSetupComplete() {
            return true;
        }

        @Override
        public boolean isIabAsyncOperationInProgress() {
            return false;
        }

        @Override
        public String getCouponCodeFromQrCode() {
            return null;
        }
    }
}
