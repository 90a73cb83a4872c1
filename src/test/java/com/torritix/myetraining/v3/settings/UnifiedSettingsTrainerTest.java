/*
 * Robolectric tests of the trainer part of UnifiedSettingsControllerActivity: choosing a trainer
 * from the shipped list or from a generated QR code, previewing its picture, pairing it over the
 * AntRadio installed by SettingsTestRider, storing trainer parameters and wheel circumference, and
 * reading power meter link settings from the trainer. setUp installs the radio and grants the
 * camera permission before the activity is built. The tests drive the screens through
 * SettingsScreens and check results through UserHelper, TrainerHelper and ParametersHelper, while
 * the radio plays the device with broadcasts and bursts, the main looper being moved on between
 * them. The last two tests call the activity's completion callbacks directly with failing results
 * and check the message shown.
 */
package com.torritix.myetraining.v3.settings;

import static com.torritix.myetraining.v3.settings.SettingsScreens.enterNumber;
import static com.torritix.myetraining.v3.settings.SettingsScreens.idle;
import static com.torritix.myetraining.v3.settings.SettingsScreens.layout;
import static com.torritix.myetraining.v3.settings.SettingsScreens.row;
import static com.torritix.myetraining.v3.settings.SettingsScreens.waitFor;
import static com.torritix.myetraining.v3.settings.SettingsScreens.waitForIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dsi.ant.AntRadio;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.real.calibration2016.WholeEepromReadManager;

import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.stub.server.WsStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.time.Duration;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** The trainer section: trainer from the list or a QR code, pairing, real parameters, wheel circumference. */
@RunWith(RobolectricTestRunner.class)
public class UnifiedSettingsTrainerTest {

    /** ANT device type of the trainers with a writable real map. */
    private static final int RAX = 0x13;
    /** ANT+ device type of a speed and cadence sensor. */
    private static final int CSC = 0x79;
    /** ANT+ device type of fitness equipment (FE-C). */
    private static final int FEC = 0x11;

    private Application app;
    private User user;
    private AntRadio radio;
    private UnifiedSettingsControllerActivity activity;

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        radio = SettingsTestRider.installAnt(app);
        // Granted up front so the camera permission is already held when the QR scanner opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        user = SettingsTestRider.create(app);
        activity = Robolectric.buildActivity(UnifiedSettingsControllerActivity.class).setup().get();
        idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /** The button of the trainer cell that starts the trainer choice. */
    private View changeTrainer() {
        RecyclerView list = list();
        layout(list);
        // Only attached children are searched, after layout attaches them; the first child
        // containing change_configuration_button is taken as the trainer cell.
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(R.id.change_configuration_button);
            if (button != null) return button;
        }
        throw new AssertionError("no trainer cell");
    }

    private String trainerName() {
        // Reads the user and the trainer back from the database, so the name reflects what the
        // screens saved and not the fixture's User object.
        long trainerId = UserHelper.getInstance(app).getUser(user.getId()).getTrainerId();
        return TrainerHelper.getInstance(app).getTrainer(trainerId).getName();
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static Bitmap qrCode(String text) throws Exception {
        // ZXing encodes the text into a 200 by 200 bit matrix; set bits become opaque black and
        // unset bits opaque white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // matrix.get takes x then y, while the array is row-major as createBitmap reads
                // it; for example x=3, y=1 lands at index 1 * 200 + 3 = 203.
                pixels[y * 200 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888);
    }

    /**
     * Depth-first search for the scanner view under the given view; returns null if none is
     * attached, and the call on it in the test then fails.
     */
    private static ZXingScannerView scanner(View view) {
        if (view instanceof ZXingScannerView) {
            return (ZXingScannerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ZXingScannerView found = scanner(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void trainerIsChosenFromTheListThenByItsQrCode() throws Exception {
        changeTrainer().performClick();
        idle();
        activity.findViewById(R.id.trainer_list_button).performClick();
        idle();
        // Clicking a row only selects it; confirm_button applies the choice.
        row(activity.findViewById(R.id.trainer_recycler), "Magnetic Trainer").performClick();
        activity.findViewById(R.id.confirm_button).performClick();
        idle();
        assertEquals("Magnetic Trainer", trainerName());

        // Back returns to the settings list so the trainer cell can be found again.
        activity.onBackPressed();
        idle();
        changeTrainer().performClick();
        idle();
        activity.findViewById(R.id.qr_code_button).performClick();
        idle();
        // Hands the generated bitmap straight to the scanner's onPreviewFrame; the result is
        // confirmed in a dialog, and the test expects the trainer named Smart Trainer afterwards.
        scanner(activity.findViewById(R.id.container)).onPreviewFrame(qrCode("ID=103"));
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Smart Trainer", trainerName());
    }

    @Test
    public void aShippedTrainersPictureShowsInItsPreview() throws Exception {
        // The file server listens on the port of Constants.Url.WS and answers from
        // stubs/server-data; finally stops it even when an assertion fails.
        WsStubServer.start(new URL(Constants.Url.WS).getPort(), new File("stubs/server-data"));
        try {
            changeTrainer().performClick();
            idle();
            activity.findViewById(R.id.trainer_list_button).performClick();
            idle();
            row(activity.findViewById(R.id.trainer_recycler), "Smart Trainer Pro")
                    .findViewById(R.id.trainer_image_view).performClick();
            ImageView picture = dialog().findViewById(R.id.trainer_image);
            // The picture loads asynchronously, so waitFor polls until a drawable is set.
            waitFor(() -> picture.getDrawable() != null);
            assertEquals(View.VISIBLE, picture.getVisibility());
            // the dialog is there to show it: large, on the 1080x1920 screen
            StubWs.assertOnScreen(picture);
            // More than half of the 1080-pixel screen width, that is wider than 540 pixels.
            assertTrue(picture.getWidth() > 1080 / 2);
        } finally {
            WsStubServer.stop();
        }
    }

    /** The pairing screen finds the device that broadcasts the page; it is chosen and paired. */
    private void pairTheDeviceFound(int address, int deviceType, int page) {
        RecyclerView devices = activity.findViewById(R.id.device_recycler);
        // Same broadcast loop as the sensor tests: up to 80 sends 250 ms apart, ending once the
        // scan list has an entry; page is passed to transmit as its third argument.
        for (int i = 0; i < 80 && devices.getAdapter().getItemCount() == 0; i++) {
            radio.transmit(address, deviceType, page, new byte[8]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        layout(devices);
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The device is selected first, then next_button pairs it; waitForIdle lets delayed posts
        // and animations run.
        activity.findViewById(R.id.next_button).performClick();
        waitForIdle();
    }

    @Test
    public void trainerIsPairedOverAnt() {
        // the rider's trainer talks ANT+ only: its speed and cadence unit is searched without asking
        row(list(), activity.getString(R.string.trainer)).performClick();
        idle();
        pairTheDeviceFound(2200, CSC, 1);
        Parameters parameters = ParametersHelper.getInstance(app).getParameters(user.getId());
        // The trainer address is the broadcast device number as text.
        assertEquals("2200", parameters.getTrainerAddress());
    }

    @Test
    public void realTrainerParametersAndWheelCircumferenceAreStored() {
        User stored = UserHelper.getInstance(app).getUser(user.getId());
        // Switches the user to the trainer with code 52 directly in the database, then rebuilds
        // the activity so its list is built for that trainer.
        stored.setTrainerId(TrainerHelper.getInstance(app).findByTrainerCode(52, user.getId()).getId());
        UserHelper.getInstance(app).updateUser(stored);
        activity = Robolectric.buildActivity(UnifiedSettingsControllerActivity.class).setup().get();
        idle();

        // The row title is the two labels joined by one space.
        row(list(), activity.getString(R.string.pa) + " " + activity.getString(R.string.pb)).performClick();
        AlertDialog parameters = dialog();
        ((EditText) parameters.findViewById(R.id.number_input0)).setText("120");
        ((EditText) parameters.findViewById(R.id.number_input1)).setText("45");
        // OK must write both numbers to the trainer record, read back below as P1 and P2.
        parameters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Trainer trainer = TrainerHelper.getInstance(app).getTrainer(stored.getTrainerId());
        assertEquals(120, trainer.getP1());
        assertEquals(45, trainer.getP2());

        row(list(), activity.getString(R.string.circumference)).performClick();
        // enterNumber fills the latest number dialog and presses OK.
        enterNumber("2100");
        assertEquals(2100, ParametersHelper.getInstance(app).getParameters(user.getId()).getCircumference());
    }

    @Test
    public void trainerPairedAsAntFecReadsItsPowerMeterLinkConfiguration() {
        // a real map trainer of the shipped list is offered ANT+ FE-C (first) or Bluetooth
        changeTrainer().performClick();
        idle();
        activity.findViewById(R.id.trainer_list_button).performClick();
        idle();
        row(activity.findViewById(R.id.trainer_recycler), "Smart Trainer Pro").performClick();
        activity.findViewById(R.id.confirm_button).performClick();
        // The positive button takes the first connection offered.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The trainer is found by broadcasting as fitness equipment from device number 5500.
        pairTheDeviceFound(5500, FEC, 5);
        Parameters parameters = ParametersHelper.getInstance(app).getParameters(user.getId());
        assertEquals(Constants.SensorType.ANT_FE, parameters.getTrainerSensorType());
        assertEquals("5500", parameters.getTrainerAddress());
        // no further sensors: the pairing wizard is left for the trainer's settings
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        activity.onBackPressed();
        idle();

        // the test plays the trainer: presence, capabilities, brake register, half power, address
        row(list(), activity.getString(R.string.power_meter_link)).performClick();
        // settle gives 600 ms of looper time after opening the row and after each message, so work
        // posted for one message runs before the next is sent.
        settle();
        // Every message uses device number 5500, the address the trainer was just paired at, with
        // the RAX device type.
        radio.transmit(5500, RAX, 1, new byte[]{1, 0, 0, 0, 0, 0, 0, 0});
        settle();
        radio.transmit(5500, RAX, 1, new byte[]{22, 0, 0, (byte) 0x84, 0, 0, 0, 0});
        settle();
        radio.transmit(5500, RAX, 1, new byte[]{2, 0x36, 0, 0, 0, 0, 0, 0});
        settle();
        radio.transmit(5500, RAX, 1, new byte[]{2, 1, 0, 0, 0, 0, 0, 0});
        settle();
        // The last reply is a 16-byte burst, two 8-byte messages, rather than a single broadcast.
        radio.transmitBurst(5500, RAX, 1, new byte[]{0x21, 0x1A, 0x03, 16, 0, 0, 0, 0,
                0x39, 0x30, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66});
        settle();

        // The configuration dialog must reflect the replies: both switches on and the address
        // field filled in.
        AlertDialog configure = dialog();
        assertTrue(((CompoundButton) configure.findViewById(R.id.pml_button)).isChecked());
        assertTrue(((CompoundButton) configure.findViewById(R.id.half_power_button)).isChecked());
        assertEquals("12345", ((EditText) configure.findViewById(R.id.ant_address)).getText().toString());
        ((EditText) configure.findViewById(R.id.ant_address)).setText("65536");   // beyond two bytes
        // The out-of-range address must be refused with the message_incoherent_values toast.
        configure.findViewById(R.id.button_change_address_ant).performClick();
        assertEquals(activity.getString(R.string.message_incoherent_values), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrainerMemoryDumpThatCannotBeWrittenIsNotReportedAsRead() {
        // A directory is created at the dump file's own path, so the file cannot be written there;
        // mkdirs must succeed for that setup to hold.
        assertTrue(WholeEepromReadManager.FormatterFactory.getInstance().create().getEepromFile(activity).mkdirs());
        // Reports a successful read of a zeroed buffer; because it cannot be saved, the activity
        // must show the generic error with the support address and open no dialog.
        activity.onEepromReadEnded(true, new byte[1336]);
        idle();
        assertEquals(activity.getString(R.string.message_generic_error, activity.getString(R.string.email_myetraining_address)),
                ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void aPowerMeterLinkAddressTheTrainerDidNotTakeIsNotReportedAsWritten() {
        // Called directly with false; the toast must say the operation was not acknowledged.
        activity.onAddressWritten(false);
        assertEquals(activity.getString(R.string.message_operation_nack), ShadowToast.getTextOfLatestToast());
    }

    /**
     * 600 ms of main looper time, so delayed posts between radio messages run, not only work due
     * at once.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
