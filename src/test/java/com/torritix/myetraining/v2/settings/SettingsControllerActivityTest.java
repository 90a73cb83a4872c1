/*
 * Robolectric tests of SettingsControllerActivity that move through its screens by clicking rows
 * by their label. They check three things: which fragment content_frame holds, what the database
 * stores afterwards, and what the stub web service's helpdesk received. setUp starts the stub web
 * service, registers and creates a rider, grants storage writing, then builds the activity and
 * idles. tearDown resets the database and stops the stub. Tests that need a screen rotation build
 * their own ActivityController so that they can call recreate().
 */
package com.torritix.myetraining.v2.settings;

import static com.torritix.myetraining.v3.settings.SettingsScreens.clickRow;
import static com.torritix.myetraining.v3.settings.SettingsScreens.idle;
import static com.torritix.myetraining.v3.settings.SettingsScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.real.calibration2016.WholeEepromReadManager;
import com.torritix.myetraining.sensor.SensorScanner;
import com.torritix.myetraining.v3.gui.ZendeskAttachmentView;
import com.torritix.myetraining.v3.settings.SettingsScreens;
import com.torritix.myetraining.v3.settings.SettingsTestRider;
import com.torritix.myetraining.v3.settings.ZendeskFragment;

import com.torritix.myetraining.db.TestDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Calendar;

/** The older settings screen: its list, its wizard fragments and its support request form. */
@RunWith(RobolectricTestRunner.class)
public class SettingsControllerActivityTest {

    private Application app;
    private User user;
    private SettingsControllerActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The stub is started before the rider and activity exist; the support tests read what it
        // received through StubWs.helpdesk().
        StubWs.start();
        SettingsTestRider.register();
        user = SettingsTestRider.create(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(SettingsControllerActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
        StubWs.stop();
    }

    /**
     * The fragment now in content_frame, which the tests use to tell which screen is shown.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void supportEntrySendsTheRequestWithItsAttachment() throws Exception {
        assertTrue(content() instanceof BasicSettingsFragment);
        clickRow(activity.findViewById(R.id.parameters_recycler_view), activity.getString(R.string.button_open_ticket));
        assertTrue(content() instanceof ZendeskFragment);

        // The file's text is looked for in the helpdesk requests, which shows that the file
        // contents were sent and not only its name.
        File log = new File(app.getCacheDir(), "ride-log.txt");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("resistance stuck at level 3");
        }
        activity.findViewById(R.id.add_attachment_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // peek leaves the request queued. The chooser's result is then delivered by hand with the
        // log's file URI as data, as a file picker would return it.
        Intent chooser = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(log)));
        idle();
        // The first child of the attachments container is the view added for the chosen file.
        ZendeskAttachmentView attachment = (ZendeskAttachmentView) ((android.view.ViewGroup)
                activity.findViewById(R.id.attachments_container)).getChildAt(0);
        assertTrue(attachment != null);

        ((EditText) activity.findViewById(R.id.subject_input)).setText("Trainer");
        ((EditText) activity.findViewById(R.id.message_input)).setText("It does not change level");
        activity.findViewById(R.id.send_button).performClick();
        // The return to the basic settings list marks the end of sending, so the stub is read only
        // after it.
        waitFor(() -> content() instanceof BasicSettingsFragment);

        String requests = StubWs.helpdesk().toString();
        assertTrue(requests, requests.contains("Trainer"));
        assertTrue(requests, requests.contains("It does not change level"));
        // The rider's own email must appear as well, although the form never typed it.
        assertTrue(requests, requests.contains("rider@example.com"));
        assertTrue(requests, requests.contains("resistance stuck at level 3"));
    }

    @Test
    public void onlineHelpOpensTheWebSiteAndTheHelpButtonTheHelpPage() {
        clickRow(activity.findViewById(R.id.parameters_recycler_view), activity.getString(R.string.online_help));
        // getNextStartedActivity removes the intent from the queue, so the later null check sees
        // only what the help button started.
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.vendor.example/app/index.html", site.getDataString());
        assertTrue(content() instanceof BasicSettingsFragment);

        // The help button swaps in HelpBasicSettingsFragment inside the activity and starts no
        // other activity.
        activity.findViewById(R.id.help_button).performClick();
        idle();
        assertTrue(content() instanceof HelpBasicSettingsFragment);
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }

    /** From the trainer row's configure button to the list of trainers. */
    private void openTrainerList() {
        // layout() makes the RecyclerView create its child views. The loop stops at the first
        // child that has a trainer configure button; if none is laid out, configure stays null and
        // the click throws.
        RecyclerView list = activity.findViewById(R.id.parameters_recycler_view);
        SettingsScreens.layout(list);
        View configure = null;
        for (int i = 0; i < list.getChildCount() && configure == null; i++) {
            configure = list.getChildAt(i).findViewById(R.id.setting_item_trainer_configure_button);
        }
        configure.performClick();
        idle();
        activity.findViewById(R.id.trainer_list_button).performClick();
        idle();
    }

    @Test
    public void wizardFragmentsChooseTheTrainerAndAddAHeartRateZone() {
        openTrainerList();
        clickRow(activity.findViewById(R.id.trainer_recycler), "Magnetic Trainer");
        activity.findViewById(R.id.confirm_button).performClick();
        idle();
        // The chosen trainer is read back from the database, not from the screen, to prove that
        // confirming stored it.
        long trainerId = UserHelper.getInstance(app).getUser(user.getId()).getTrainerId();
        assertEquals("Magnetic Trainer", TrainerHelper.getInstance(app).getTrainer(trainerId).getName());

        // Backs out one step at a time until the basic list shows, however many wizard screens
        // were pushed.
        while (!(content() instanceof BasicSettingsFragment)) {
            activity.onBackPressed();
            idle();
        }
        clickRow(activity.findViewById(R.id.parameters_recycler_view), activity.getString(R.string.hr_zones));
        // The count is taken before adding, so the check holds whatever zones the rider already
        // has.
        int zones = HeartRateZoneHelper.getInstance(app).getHeartRateZones(user.getId()).size();
        activity.findViewById(R.id.add_button).performClick();
        idle();
        RecyclerView form = activity.findViewById(R.id.data_recycler);
        SettingsScreens.layout(form);
        ((EditText) form.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.input_view)).setText("Sprint");
        ((EditText) form.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.input_view)).setText("250");
        ((EditText) form.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.input_view)).setText("260");
        activity.findViewById(R.id.save_button).performClick();
        idle();
        assertEquals(zones + 1, HeartRateZoneHelper.getInstance(app).getHeartRateZones(user.getId()).size());
        assertTrue(content() instanceof HrZoneListFragment);
    }

    @Test
    public void aBirthDateWhoseBirthdayIsStillToComeStoresTheAgeReached() {
        // Thirty years back plus one day puts the 30th birthday tomorrow, so the stored age must
        // be 29, not 30.
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -30);
        birth.add(Calendar.DAY_OF_MONTH, 1);
        ((BasicSettingsFragment) content()).onDateSelected(birth.getTime(), 0);
        idle();
        assertEquals(29, ParametersHelper.getInstance(app).getParameters(user.getId()).getAge());
    }

    @Test
    public void aSearchThatHidesTheChosenTrainerConfirmsNoOtherTrainer() {
        // The stored trainer is read before anything is picked, so the check compares with the
        // unchanged value.
        openTrainerList();
        long trainerId = UserHelper.getInstance(app).getUser(user.getId()).getTrainerId();
        clickRow(activity.findViewById(R.id.trainer_recycler), "Magnetic Trainer");
        ((SearchView) activity.findViewById(R.id.trainer_search)).setQuery("Smart", false);
        // A second of main-looper time lets the posted filtering run before the confirm click.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.confirm_button).performClick();
        idle();
        assertEquals(trainerId, UserHelper.getInstance(app).getUser(user.getId()).getTrainerId());
    }

    @Test
    public void aPowerMeterFoundBeforeTheScreenTurnsIsPairedAfterIt() {
        // A separate controller is built so the activity can be recreated later.
        ActivityController<SettingsControllerActivity> controller = Robolectric.buildActivity(SettingsControllerActivity.class).setup();
        idle();
        // The event switches the content to PowerPairingFragment, which the cast requires.
        controller.get().handleEvent(SettingsController.Events.make(39));
        idle();
        ((PowerPairingFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame))
                .onDeviceFound(new SensorScanner.DeviceInfo("Power 12345", "12345", 2));
        // recreate() replaces the activity and its fragments. The found device's address must
        // survive it for the new instance's next button to store "12345".
        controller.recreate();
        idle();
        controller.get().findViewById(R.id.next_button).performClick();
        idle();
        assertEquals("12345", ParametersHelper.getInstance(app).getParameters(user.getId()).getPowerAddress());
    }

    @Test
    public void anEepromFileThatCannotBeWrittenIsNotReportedAsRead() {
        // Making a directory at the EEPROM file's own path means a file can no longer be written
        // there.
        File file = WholeEepromReadManager.FormatterFactory.getInstance().create().getEepromFile(activity);
        assertTrue(file.mkdirs());
        // A successful read is reported with a byte buffer, so only the failed write can explain
        // an error.
        activity.onEepromReadEnded(true, new byte[1336]);
        idle();
        // The expected toast is the generic error message, formatted with the app's support
        // address string.
        assertEquals(activity.getString(R.string.message_generic_error, activity.getString(R.string.email_myetraining_address)),
                ShadowToast.getTextOfLatestToast());
        // No dialog may be left open after the failure.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            assertTrue(fragment.toString(), !(fragment instanceof androidx.fragment.app.DialogFragment));
        }
    }

    @Test
    public void twoAttachmentsOfTheSameNameAreBothSent() throws Exception {
        clickRow(activity.findViewById(R.id.parameters_recycler_view), activity.getString(R.string.button_open_ticket));
        ShadowActivity shadow = shadowOf(activity);
        for (String text : new String[]{"first ride log", "second ride log"}) {
            // Each log is named log.txt but sits in its own folder under the cache, so the two
            // attachments share a name and differ in content.
            File log = new File(new File(app.getCacheDir(), text), "log.txt");
            log.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(log)) {
                writer.write(text);
            }
            activity.findViewById(R.id.add_attachment_button).performClick();
            // getNextStartedActivityForResult removes each chooser request, so the second pass
            // answers its own request rather than the first one.
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(log)));
            idle();
        }
        ((EditText) activity.findViewById(R.id.subject_input)).setText("Logs");
        ((EditText) activity.findViewById(R.id.message_input)).setText("Two rides");
        activity.findViewById(R.id.send_button).performClick();
        waitFor(() -> content() instanceof BasicSettingsFragment);

        // Both texts must be in the requests, so one attachment did not replace the other because
        // of the shared name.
        String requests = StubWs.helpdesk().toString();
        assertTrue(requests, requests.contains("first ride log"));
        assertTrue(requests, requests.contains("second ride log"));
    }
}
