package com.torritix.myetraining.real.calibration2016;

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
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.real.RealMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The map exchanges of a RealAxiom trainer (ANT device type 0x13) through the app's managers; the
 * test plays the trainer: it answers the firmware version request and checks each burst's CRC.
 */
@RunWith(RobolectricTestRunner.class)
public class RealMapExchangeTest {

    private static final int TRAINER = 4400;
    private static final int RAX = 0x13;

    private Application app;
    private AntRadio radio;
    private Trainer trainer;
    private User user;
    private Parameters parameters;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        radio = new AntRadio(8);
        shadowOf(app).setComponentNameAndServiceForBindService(AntRadio.SERVICE_COMPONENT, radio);
        parameters = new Parameters();
        parameters.setTrainerAddress(Integer.toString(TRAINER));
        trainer = SensorsTestRider.trainer(2, 0);
        trainer.setUnit("SMART1");
        user = SensorsTestRider.create(app, trainer, parameters);
    }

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

    @Test
    public void mapWriteSendsTheMapInACheckedBurstAndEndsOnTheTrainersAck() {
        MapHost host = Robolectric.buildActivity(MapHost.class).setup().get();
        RealMapRWManager manager = RealMapRWManager.Factory.getInstance().create(user, parameters);
        host.getSupportFragmentManager().beginTransaction().add((Fragment) manager, "map").commitNow();
        RealMap map = RealMap.newInstance(trainer, app);
        manager.startWriteOperation(map);
        settle();
        settle();
        AntChannel channel = radio.getChannels().get(0);

        radio.transmit(TRAINER, RAX, 1, page(1));              // the trainer is there
        settle();
        assertArrayEquals(page(17, 0, 0, 0, 0, 0, 0, 17), channel.getSentData(0x4E).get(0));
        radio.transmit(TRAINER, RAX, 1, page(17, 130));        // firmware 130 writes in bursts
        settle();
        List<byte[]> bursts = channel.getSentData(0x50);
        assertEquals(1, bursts.size());
        checkedBurst(bursts.get(0), 64, 504);
        short[] flat = map.flattenedMap();
        assertEquals(flat[0], (short) ((bursts.get(0)[8] & 0xFF) | (bursts.get(0)[9] & 0xFF) << 8));
        radio.transmit(TRAINER, RAX, 1, page(255));            // ACK
        settle();

        assertTrue(host.writeStarted);
        assertEquals(Boolean.TRUE, host.writeSuccess);
    }

    public static class MapHost extends FragmentActivity implements RealMapRWManager.Delegate {
        boolean writeStarted;
        Boolean writeSuccess;

        @Override public void onRealMapRWConnectionStarted(int operationType) { }
        @Override public void onRealMapRWIncomingData(boolean hasIncomingData) { }
        @Override public void onRealMapRWLog(String message) { }
        @Override public void onRealMapWriteStarted() { writeStarted = true; }
        @Override public void onRealMapWriteProgress(int currentProgress, int totalProgress) { }
        @Override public void onRealMapWriteEnded(boolean success) { writeSuccess = success; }
        @Override public void onRealMapReadStarted() { }
        @Override public void onRealMapReadProgress(int currentProgress, int totalProgress) { }
        @Override public void onRealMapReadEnded(boolean success, short[] map) { }
        @Override public void onSmoothingReadEnded(boolean success, short smoothing) { }
        @Override public void onSmoothingWriteEnded(boolean success) { }
    }
}
