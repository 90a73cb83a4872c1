/*
 * Drives a whole-memory read from the settings screen against a simulated trainer and checks the
 * formatted file the app saves. The test starts the read from its settings row and confirms the
 * dialog. It sends one data page from the trainer, then loops. Each pass advances the main looper,
 * collects the requests the app has sent since the last pass, and answers each with a burst cut
 * from a 1336-byte memory image. The loop ends when the success message shows or after 40 passes,
 * and three decoded lines of the saved file are checked.
 */
package com.torritix.myetraining.real.calibration2016;

import static com.torritix.myetraining.v3.settings.SettingsScreens.clickRow;
import static com.torritix.myetraining.v3.settings.SettingsScreens.idle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import com.dsi.ant.AntRadio;
import com.dsi.ant.channel.AntChannel;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.TestDatabase;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The whole EEPROM read of a trainer with a real map, from its settings (WholeEepromReadManager):
 * the test plays the trainer (ANT device type 0x13), answering each burst read request from its
 * EEPROM, and the app saves the content formatted.
 */
@RunWith(RobolectricTestRunner.class)
public class WholeEepromReadTest {

    /**
     * Device number the trainer is paired under and sends from; it must match the number passed to
     * pairFec.
     */
    private static final int TRAINER = 6600;
    private static final int RAX = 0x13;

    @After
    public void tearDown() throws Exception {
        // Clears the database so the user and pairing made here do not carry into another test.
        TestDatabase.reset();
    }

    @Test
    public void trainerMemoryIsReadInBurstsFromTheSettingsAndSavedFormatted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AntRadio radio = SettingsTestRider.installAnt(app);
        User user = SettingsTestRider.create(app);
        SettingsTestRider.pairFec(app, user, 97, Integer.toString(TRAINER));
        UnifiedSettingsControllerActivity activity = Robolectric.buildActivity(UnifiedSettingsControllerActivity.class).setup().get();
        idle();

        // Each byte holds i*7 cut to a byte, so every field decodes to a value fixed by its
        // address. For example, bytes 0x16..0x18 are 154, 161 and 168, which read low byte first
        // give 0xA8A19A = 11051418, the total distance asserted below.
        byte[] eeprom = new byte[1336];
        for (int i = 0; i < eeprom.length; i++) eeprom[i] = (byte) (i * 7);
        // Bytes 2 and 3 read low byte first give 0x3039 = 12345, the serial asserted below; they
        // overwrite the pattern there.
        eeprom[2] = 0x39;
        eeprom[3] = 0x30;

        // Opens the read from its settings row; the next line confirms the dialog that the row
        // brings up.
        clickRow(activity.findViewById(R.id.recycler), activity.getString(R.string.eeprom_read));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One second of looper time lets the app open its channel before the radio's first channel
        // is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AntChannel channel = radio.getChannels().get(0);
        // A page with 1 in byte 0 from the trainer, sent before any request is answered.
        radio.transmit(TRAINER, RAX, 1, new byte[]{1, 0, 0, 0, 0, 0, 0, 0});
        String success = activity.getString(R.string.message_eeprom_read_success);
        int answered = 0;
        // At most 40 rounds of 300 ms, about 12 seconds of looper time; the loop stops early once
        // the success dialog is up, and the assert after it fails if it never appears.
        for (int round = 0; round < 40 && !shows(success); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Every 0x4E message the app has sent so far, in order; answered carries over between
            // rounds, so each request is answered exactly once.
            List<byte[]> requests = channel.getSentData(0x4E);
            for (; answered < requests.size(); answered++) {
                byte[] request = requests.get(answered);
                // Requests not starting with 33 get no reply but still advance the counter.
                if (request[0] != 33) continue;
                // Address and length are two-byte fields, low byte first; bytes 0x1C 0x03 give
                // address 0x31C = 796.
                int address = (request[1] & 0xFF) | (request[2] & 0xFF) << 8;
                int length = (request[3] & 0xFF) | (request[4] & 0xFF) << 8;
                // The reply is an 8-byte header with 33 in byte 0, followed by length bytes of
                // memory; the copy stops at the image's end, so a tail past byte 1336 stays zero.
                byte[] burst = new byte[8 + length];
                burst[0] = 33;
                System.arraycopy(eeprom, address, burst, 8, Math.min(length, eeprom.length - address));
                radio.transmitBurst(TRAINER, RAX, 1, burst);
            }
        }

        assertTrue(shows(success));
        // The path comes from the same formatter factory the app uses, so the test reads the file
        // the app wrote.
        File saved = WholeEepromReadManager.FormatterFactory.getInstance().create().getEepromFile(activity);
        String formatted = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Each line is a label, an address and a decoded value, separated by tabs.
        assertTrue(formatted, formatted.contains("Serial / Device Number\t@0x02:\t12345"));
        assertTrue(formatted, formatted.contains("Total Distance [100m]\t@0x16:\t11051418\t"));
        assertTrue(formatted, formatted.contains("IdErgoBLE\t@0x31c:\t254952913161156\t"));
    }

    /**
     * True only while the latest alert dialog is showing with exactly this message, and false
     * before any dialog exists.
     */
    private static boolean shows(String message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
    }
}
