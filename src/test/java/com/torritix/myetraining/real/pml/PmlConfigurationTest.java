/*
 * Walks a PML manager through three exchanges with a simulated trainer: it reads capabilities,
 * reads a register, and writes an address as a CRC-checked burst. The manager is attached as a
 * fragment to Host, which records the success flags the delegate receives. After each call the
 * test advances the looper, inspects what the manager sent on the channel by message id, and
 * replies with a page from the trainer's device number. It then checks both the callback and the
 * manager's getters. The write happens after stop(), and its burst is read from the radio's last
 * channel.
 */
package com.torritix.myetraining.real.pml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import com.torritix.myetraining.real.calibration2016.CrcUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * PML configuration through PMLManager.Factory against a trainer on the stand-in ANT radio, played
 * by the test: capabilities, a register read and the PML address written in a CRC-checked burst.
 */
@RunWith(RobolectricTestRunner.class)
public class PmlConfigurationTest {

    /**
     * Device number stored as the trainer address in Parameters; every reply is sent from it.
     */
    private static final int TRAINER = 5500;
    private static final int RAX = 0x13;

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    /**
     * Advances the main looper 600 ms, so work posted up to that delay runs before the next check.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Builds an 8-byte page from the given values and leaves the rest zero; each value is cut to a
     * byte, so 0xFF becomes -1.
     */
    private static byte[] page(int... values) {
        byte[] page = new byte[8];
        for (int i = 0; i < values.length; i++) page[i] = (byte) values[i];
        return page;
    }

    @Test
    public void readsCapabilitiesAndRegisterThenWritesTheAddressInACheckedBurst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AntRadio radio = new AntRadio(8);
        // Registers the radio as the bound ANT service, so the manager gets this object when it
        // binds.
        shadowOf(app).setComponentNameAndServiceForBindService(AntRadio.SERVICE_COMPONENT, radio);
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress(Integer.toString(TRAINER));
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(2, 0), parameters);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        PMLManager manager = PMLManager.Factory.getInstance().create(user, parameters);
        // commitNow attaches the manager to Host at once, before the first call on it.
        host.getSupportFragmentManager().beginTransaction().add((Fragment) manager, "pml").commitNow();

        manager.readCapabilities();
        settle();
        AntChannel channel = radio.getChannels().get(0);
        // A first page from the trainer, sent before the capabilities request is looked at.
        radio.transmit(TRAINER, RAX, 1, page(1));
        settle();
        // The capabilities request is sent with message id 0x4F and carries 22 in both byte 0 and
        // byte 7.
        assertArrayEquals(page(22, 0, 0, 0, 0, 0, 0, 22), channel.getSentData(0x4F).get(0));
        // The reply repeats page number 22 in byte 0; the flags sit in byte 3.
        radio.transmit(TRAINER, RAX, 1, page(22, 0, 0, 0x84));   // virtual power, temperature compensation
        settle();
        assertTrue(host.capabilities);
        assertTrue(manager.supportsVirtualPowerSensor());
        assertTrue(manager.supportsTemperatureCompensation());

        manager.readPmlEnabled();
        settle();
        // The first 0x4E message is the register read, compared byte for byte.
        assertArrayEquals(page(2, 0x19, 0x03, 1), channel.getSentData(0x4E).get(0));
        radio.transmit(TRAINER, RAX, 1, page(2, 0x36, 0));       // REG_BRAKE: mode VPS
        settle();
        assertTrue(host.pmlEnabledRead);
        assertTrue(manager.isVirtualPowerSensorEnabled());
        // Ends this exchange; the write that follows is looked for on the newest channel.
        manager.stop();
        settle();

        manager.writePmlAddress(0x3039);
        settle();
        // The last channel in the list, the one in use for the write.
        AntChannel second = radio.getChannels().get(radio.getChannels().size() - 1);
        radio.transmit(TRAINER, RAX, 1, page(1));
        settle();
        List<byte[]> bursts = second.getSentData(0x50);
        // Exactly one burst is sent with message id 0x50.
        assertEquals(1, bursts.size());
        byte[] burst = bursts.get(0);
        assertEquals(0x20, burst[0]);
        // Bytes 1-2, low byte first, hold the target address 0x31A, and byte 3 holds the payload
        // length of 2.
        assertEquals(0x31A, (burst[1] & 0xFF) | (burst[2] & 0xFF) << 8);
        assertEquals(2, burst[3]);
        // 0x3039 is written low byte first, so the payload starting at byte 8 is 0x39, 0x30.
        assertArrayEquals(new byte[]{0x39, 0x30}, Arrays.copyOfRange(burst, 8, 10));
        // The CRC of the two payload bytes sits in bytes 5-6, low byte first; the cast to short
        // makes the rebuilt value comparable to the short result.
        assertEquals(CrcUtils.getInstance().calculate16bitCrc(new byte[]{0x39, 0x30}),
                (short) ((burst[5] & 0xFF) | (burst[6] & 0xFF) << 8));
        // The delegate flag and the stored address are checked only after this reply.
        radio.transmit(TRAINER, RAX, 1, page(0xFF));             // ACK
        settle();
        assertTrue(host.addressWritten);
        assertEquals(0x3039, manager.getPmlAntAddress());
    }

    /**
     * Activity that hosts the manager fragment; it keeps the success flag of three callbacks and
     * ignores the rest.
     */
    public static class Host extends FragmentActivity implements PMLManager.Delegate {
        boolean capabilities;
        boolean pmlEnabledRead;
        boolean addressWritten;

        @Override public void onCapabilitiesReadStarted() { }
        @Override public void onCapabilitiesReadEnded(boolean success) { capabilities = success; }
        @Override public void onPmlEnabledRead(boolean success) { pmlEnabledRead = success; }
        @Override public void onPmlEnabledWritten(boolean success) { }
        @Override public void onHalfPowerEnabledRead(boolean success) { }
        @Override public void onHalfPowerEnabledWritten(boolean success) { }
        @Override public void onAddressRead(boolean success) { }
        @Override public void onAddressWritten(boolean success) { addressWritten = success; }
        @Override public void onAddressErased(boolean success) { }
    }
}
