package com.torritix.myetraining.real.calibration2016;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dsi.ant.AntRadio;
import com.dsi.ant.channel.AntChannel;
import com.torritix.myetraining.db.SensorsTestRider;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * The whole EEPROM read of a RealAxiom trainer through WholeEepromReadManager.Factory: the test
 * plays the trainer, answering each burst read request from its EEPROM, and the result is
 * formatted by the app's formatter.
 */
@RunWith(RobolectricTestRunner.class)
public class WholeEepromReadTest {

    private static final int TRAINER = 6600;
    private static final int RAX = 0x13;

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void readsEveryPhaseInBurstsAndFormatsTheContent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AntRadio radio = new AntRadio(8);
        shadowOf(app).setComponentNameAndServiceForBindService(AntRadio.SERVICE_COMPONENT, radio);
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress(Integer.toString(TRAINER));
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(2, 0), parameters);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        WholeEepromReadManager manager = WholeEepromReadManager.Factory.getInstance().create(user, parameters);
        host.getSupportFragmentManager().beginTransaction().add((Fragment) manager, "eeprom").commitNow();

        byte[] eeprom = new byte[1336];
        for (int i = 0; i < eeprom.length; i++) eeprom[i] = (byte) (i * 7);
        eeprom[2] = 0x39;
        eeprom[3] = 0x30;

        manager.startReading();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AntChannel channel = radio.getChannels().get(0);
        radio.transmit(TRAINER, RAX, 1, new byte[]{1, 0, 0, 0, 0, 0, 0, 0});
        int answered = 0;
        for (int round = 0; round < 40 && host.values == null; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            List<byte[]> requests = channel.getSentData(0x4E);
            for (; answered < requests.size(); answered++) {
                byte[] request = requests.get(answered);
                if (request[0] != 33) continue;
                int address = (request[1] & 0xFF) | (request[2] & 0xFF) << 8;
                int length = (request[3] & 0xFF) | (request[4] & 0xFF) << 8;
                byte[] burst = new byte[8 + length];
                burst[0] = 33;
                System.arraycopy(eeprom, address, burst, 8, Math.min(length, eeprom.length - address));
                radio.transmitBurst(TRAINER, RAX, 1, burst);
            }
        }

        assertArrayEquals(eeprom, host.values);
        String formatted = WholeEepromReadManager.FormatterFactory.getInstance().create().format(host.values);
        assertTrue(formatted, formatted.contains("Serial / Device Number\t@0x02:\t12345"));
    }

    public static class Host extends FragmentActivity implements WholeEepromReadManager.Delegate {
        byte[] values;

        @Override public void onEepromReadConnectionStarted() { }
        @Override public void onEepromReadIncomingData(boolean succeeded) { }
        @Override public void onEepromReadStarted() { }
        @Override public void onEepromReadProgress(int count, int total) { }
        @Override public void onEepromReadLog(String message) { }
        @Override public void onEepromReadEnded(boolean connectionFailed, byte[] values) { this.values = values; }
    }
}
