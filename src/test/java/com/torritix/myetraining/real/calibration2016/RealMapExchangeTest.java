package com.torritix.myetraining.real.calibration2016;

import static com.torritix.myetraining.v3.settings.SettingsScreens.clickRow;
import static com.torritix.myetraining.v3.settings.SettingsScreens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.dsi.ant.AntRadio;
import com.dsi.ant.channel.AntChannel;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.v3.settings.SettingsTestRider;
import com.torritix.myetraining.v3.settings.UnifiedSettingsControllerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The real map write of a trainer with a real map (ANT device type 0x13), from its settings: new
 * reference powers recalibrate the map, which is written to the trainer; the test plays the
 * trainer: it answers the firmware version request and checks the burst's CRC.
 */
@RunWith(RobolectricTestRunner.class)
public class RealMapExchangeTest {

    private static final int TRAINER = 4400;
    private static final int RAX = 0x13;

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static byte[] page(int... values) {
        byte[] page = new byte[8];
        for (int i = 0; i < values.length; i++) page[i] = (byte) values[i];
        return page;
    }

    /** The trainer's check of a write burst: header DP 32, address, length and CRC of the data. */
    private static short checkedBurst(byte[] burst, int address, int length) {
        assertEquals(32, burst[0]);
        assertEquals(address, (burst[1] & 0xFF) | (burst[2] & 0xFF) << 8);
        assertEquals(length, (burst[3] & 0xFF) | (burst[4] & 0xFF) << 8);
        short crc = CrcUtils.getInstance().calculate16bitCrc(Arrays.copyOfRange(burst, 8, 8 + length));
        assertEquals(crc, (short) ((burst[5] & 0xFF) | (burst[6] & 0xFF) << 8));
        return crc;
    }

    /** The map value at this row and column (18 speeds a row) in the burst. */
    private static int cell(byte[] burst, int row, int column) {
        int offset = 8 + 2 * (row * 18 + column);
        return (burst[offset] & 0xFF) | (burst[offset + 1] & 0xFF) << 8;
    }

    @Test
    public void newReferencePowersAreWrittenInTheMapInACheckedBurstAndEndOnTheTrainersAck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AntRadio radio = SettingsTestRider.installAnt(app);
        User user = SettingsTestRider.create(app);
        SettingsTestRider.pairFec(app, user, 97, Integer.toString(TRAINER));
        UnifiedSettingsControllerActivity activity = Robolectric.buildActivity(UnifiedSettingsControllerActivity.class).setup().get();
        idle();

        clickRow(activity.findViewById(R.id.recycler), activity.getString(R.string.p1) + " "
                + activity.getString(R.string.p2) + " " + activity.getString(R.string.p3));
        AlertDialog powers = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) powers.findViewById(R.id.number_input0)).setText("70");
        ((EditText) powers.findViewById(R.id.number_input1)).setText("160");
        ((EditText) powers.findViewById(R.id.number_input2)).setText("300");
        powers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        settle();
        Trainer trainer = TrainerHelper.getInstance(app).getTrainer(UserHelper.getInstance(app).getUser(user.getId()).getTrainerId());
        assertEquals(Arrays.asList(70, 160, 300), Arrays.asList(trainer.getP1(), trainer.getP2(), trainer.getP3()));
        AntChannel channel = radio.getChannels().get(0);

        radio.transmit(TRAINER, RAX, 1, page(1));              // the trainer is there
        settle();
        assertArrayEquals(page(17, 0, 0, 0, 0, 0, 0, 17), channel.getSentData(0x4E).get(0));
        radio.transmit(TRAINER, RAX, 1, page(17, 130));        // firmware 130 writes in bursts
        settle();
        List<byte[]> bursts = channel.getSentData(0x50);
        assertEquals(1, bursts.size());
        byte[] burst = bursts.get(0);
        checkedBurst(burst, 64, 504);
        // the reference cells (24 km/h at 45, 32 km/h at 90, 40 km/h at 135) carry the new powers
        assertEquals(Arrays.asList(70, 160, 300), Arrays.asList(cell(burst, 3, 5), cell(burst, 6, 7), cell(burst, 9, 9)));
        radio.transmit(TRAINER, RAX, 1, page(255));            // ACK
        settle();

        assertEquals(activity.getString(R.string.message_operation_completed), ShadowToast.getTextOfLatestToast());
    }
}
