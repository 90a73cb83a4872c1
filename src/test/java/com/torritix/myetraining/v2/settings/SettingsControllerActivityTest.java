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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;

/** The older settings screen: its list, its wizard fragments and its support request form. */
@RunWith(RobolectricTestRunner.class)
public class SettingsControllerActivityTest {

    private Application app;
    private User user;
    private SettingsControllerActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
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

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void supportEntrySendsTheRequestWithItsAttachment() throws Exception {
        assertTrue(content() instanceof BasicSettingsFragment);
        clickRow(activity.findViewById(R.id.parameters_recycler_view), activity.getString(R.string.button_open_ticket));
        assertTrue(content() instanceof ZendeskFragment);

        File log = new File(app.getCacheDir(), "ride-log.txt");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("resistance stuck at level 3");
        }
        activity.findViewById(R.id.add_attachment_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent chooser = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(log)));
        idle();
        ZendeskAttachmentView attachment = (ZendeskAttachmentView) ((android.view.ViewGroup)
                activity.findViewById(R.id.attachments_container)).getChildAt(0);
        assertTrue(attachment != null);

        ((EditText) activity.findViewById(R.id.subject_input)).setText("Trainer");
        ((EditText) activity.findViewById(R.id.message_input)).setText("It does not change level");
        activity.findViewById(R.id.send_button).performClick();
        waitFor(() -> content() instanceof BasicSettingsFragment);

        String requests = StubWs.helpdesk().toString();
        assertTrue(requests, requests.contains("Trainer"));
        assertTrue(requests, requests.contains("It does not change level"));
        assertTrue(requests, requests.contains("rider@example.com"));
        assertTrue(requests, requests.contains("resistance stuck at level 3"));
    }

    @Test
    public void wizardFragmentsChooseTheTrainerAndAddAHeartRateZone() {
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
        clickRow(activity.findViewById(R.id.trainer_recycler), "Magnetic Trainer");
        activity.findViewById(R.id.confirm_button).performClick();
        idle();
        long trainerId = UserHelper.getInstance(app).getUser(user.getId()).getTrainerId();
        assertEquals("Magnetic Trainer", TrainerHelper.getInstance(app).getTrainer(trainerId).getName());

        while (!(content() instanceof BasicSettingsFragment)) {
            activity.onBackPressed();
            idle();
        }
        clickRow(activity.findViewById(R.id.parameters_recycler_view), activity.getString(R.string.hr_zones));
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
}
