/*
 * Assembles pedal-stroke analysis from ANT broadcast pages numbered 1 to 8. Each page carries
 * three 12-bit power samples, page 1 also gives cadence, and page 2 also gives speed.
 * onAntMessageReceived records which pages arrived in a bit set and decodes each page into shared
 * fields (powerBuffer, lastCadence, lastSpeed). Page 8, or a page number that goes backwards
 * before page 8, closes the stroke. Closing marks absent pages invalid, hands the listener a
 * Bundle with a copy of the 24 samples, then clears all stroke state for the next sequence. Page 0
 * is reported to the listener as a null analysis.
 */
package com.torritix.myetraining.sensor.ant;

import android.os.Bundle;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.torritix.myetraining.sensor.PedalingAnalyzable;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.utils.Logging;

import org.json.JSONArray;

class PedalingMessageReceiver implements DeviceChannelController.OnAntMessageReceivedListener {

    /**
     * Eight pages times three samples per page; page p fills indices (p - 1) * 3 to (p - 1) * 3 +
     * 2.
     */
    private static final int POWER_BUFFER_SIZE = 24;

    private Delegate delegate;

    private PedalingAnalyzable.PedalingAnalysisListener listener;

    /**
     * Guards onPedalingIncomingData so it fires once per channel session; reset and
     * onChannelClosed clear it.
     */
    private boolean notifiedIncomingData;

    /**
     * Values of the stroke being assembled. resetData zeroes them, and before delivery
     * invalidatePage sets powers to -1 and speed or cadence to 0 for pages that never arrived.
     */
    private double lastSpeed;
    private int lastCadence;
    private final int[] powerBuffer = new int[POWER_BUFFER_SIZE];

    /**
     * Page number of the previous message, used to spot a new stroke that starts before page 8
     * arrived.
     */
    private int lastReceivedDataPage;
    /**
     * Bit (page - 1) is set once that page has arrived in the current stroke, so bits 0 to 7 cover
     * pages 1 to 8.
     */
    private byte pedalingPageBits;

    private Sensor.LogListener logListener;

    public void setLogListener(Sensor.LogListener logListener) {
        this.logListener = logListener;
    }

    public void setListener(PedalingAnalyzable.PedalingAnalysisListener listener) {
        this.listener = listener;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Clears stroke state and re-arms the one-time incoming-data notification.
     */
    public void reset() {
        notifiedIncomingData = false;
        resetData();
    }

    @Override
    public void onChannelOpened() {
        if (delegate != null) {
            delegate.onPedalingChannelOpened();
        }
    }

    @Override
    public void onChannelClosed() {
        notifiedIncomingData = false;

        if (delegate != null) {
            delegate.onPedalingChannelClosed();
        }
    }

    @Override
    public void onAntMessageReceived(byte[] buffer) {
        // The flag is set only when a listener is present, so if none is set yet the notification
        // goes out on the first message after setListener.
        if (listener != null && !notifiedIncomingData) {
            listener.onPedalingIncomingData();
            notifiedIncomingData = true;
        }

        byte dataPageNumber = buffer[1];
        int pageNumber = MessageUtils.numberFromByte(dataPageNumber);

        if (pageNumber != 0) {
            // A number smaller than the last page means a new stroke began. The old stroke is
            // closed first so its missing pages are invalidated and it is delivered before this
            // page's data overwrites the buffer. When the last page was 8, processPedalingPage
            // already closed the stroke, so it is not closed twice. Example: pages 1, 2, 3 then 1
            // delivers a stroke with pages 4 to 8 set to -1.
            if (pageNumber < lastReceivedDataPage && lastReceivedDataPage < 8) {
                closePage();
            }

            // Recorded after any close, because closePage clears the page bits.
            recordPage(pageNumber);
            processPedalingPage(buffer);
            // Set after processing. A page-8 close resets this to 0, and storing 8 here keeps the
            // next page 1 from triggering a second close.
            lastReceivedDataPage = pageNumber;

        } else {
            if (listener != null) {
                listener.onPedalingAnalysisNullReceived();
            }
        }
    }

    @Override
    public void onAntBurstReceived(BurstTransferDataMessage burst) {
    }

    /**
     * Combines the first byte with the low nibble of the second as a 12-bit value; 4095 (all bits
     * set) is returned as -1. Example: 0x2C and 0x31 give 44 + (1 << 8) = 300.
     */
    private int decodePower(byte payload1, byte payload2) {
        int left = MessageUtils.numberFromByte(payload1);
        int right = MessageUtils.numberFromByte((byte)(payload2 & 0x0F)) << 8;
        int power = left + right;

        return (power == 4095) ? -1 : power;
    }

    private void processPedalingPage(byte[] buffer) {
        int pageNumber = MessageUtils.numberFromByte(buffer[1]);
        log("Received pedaling DP " + pageNumber + ": " + Logging.printByteArray(buffer));

        switch (pageNumber) {
            case DataPage.PEDALING_FIRST:
                lastCadence = MessageUtils.numberFromByte(buffer[2]);
                powerBuffer[0] = decodePower(buffer[3], buffer[4]);
                powerBuffer[1] = decodePower(buffer[5], buffer[6]);
                powerBuffer[2] = decodePower(buffer[7], buffer[8]);
                break;
            case DataPage.PEDALING_SECOND:
                // Speed is 12 bits: buffer[2] is the low byte and the high nibble of buffer[4]
                // gives the upper four bits, while the low nibble of buffer[4] belongs to the
                // first power sample. The value is divided by 100 and multiplied by 3.6, the m/s
                // to km/h factor. Example: 0x2C and 0x31 give 44 + 0x300 = 812, so 8.12 * 3.6 =
                // 29.232.
                int left = MessageUtils.numberFromByte(buffer[2]);
                int right = MessageUtils.numberFromByte(buffer[4]) & 0xF0;
                lastSpeed = ((double) (left + (right << 4))) / 100D * 3.6D;
                powerBuffer[3] = decodePower(buffer[3], buffer[4]);
                powerBuffer[4] = decodePower(buffer[5], buffer[6]);
                powerBuffer[5] = decodePower(buffer[7], buffer[8]);
                break;
            case DataPage.PEDALING_THIRD:
                powerBuffer[6] = decodePower(buffer[3], buffer[4]);
                powerBuffer[7] = decodePower(buffer[5], buffer[6]);
                powerBuffer[8] = decodePower(buffer[7], buffer[8]);
                break;
            case DataPage.PEDALING_FOURTH:
                powerBuffer[9] = decodePower(buffer[3], buffer[4]);
                powerBuffer[10] = decodePower(buffer[5], buffer[6]);
                powerBuffer[11] = decodePower(buffer[7], buffer[8]);
                break;
            case DataPage.PEDALING_FIFTH:
                powerBuffer[12] = decodePower(buffer[3], buffer[4]);
                powerBuffer[13] = decodePower(buffer[5], buffer[6]);
                powerBuffer[14] = decodePower(buffer[7], buffer[8]);
                break;
            case DataPage.PEDALING_SIXTH:
                powerBuffer[15] = decodePower(buffer[3], buffer[4]);
                powerBuffer[16] = decodePower(buffer[5], buffer[6]);
                powerBuffer[17] = decodePower(buffer[7], buffer[8]);
                break;
            case DataPage.PEDALING_SEVENTH:
                powerBuffer[18] = decodePower(buffer[3], buffer[4]);
                powerBuffer[19] = decodePower(buffer[5], buffer[6]);
                powerBuffer[20] = decodePower(buffer[7], buffer[8]);
                break;
            case DataPage.PEDALING_EIGHTH:
                powerBuffer[21] = decodePower(buffer[3], buffer[4]);
                powerBuffer[22] = decodePower(buffer[5], buffer[6]);
                powerBuffer[23] = decodePower(buffer[7], buffer[8]);
                // Page 8 ends the stroke, so the complete buffer is delivered as soon as it is
                // filled.
                closePage();
                break;
        }
    }

    /**
     * Marks a page's three samples as unavailable with -1, the same value decodePower gives for
     * 4095, and zeroes cadence or speed if that page carried them.
     */
    private void invalidatePage(int pageNumber) {
        switch (pageNumber) {
            case DataPage.PEDALING_FIRST:
                lastCadence = 0;
                powerBuffer[0] = -1;
                powerBuffer[1] = -1;
                powerBuffer[2] = -1;
                break;
            case DataPage.PEDALING_SECOND:
                lastSpeed = 0D;
                powerBuffer[3] = -1;
                powerBuffer[4] = -1;
                powerBuffer[5] = -1;
                break;
            case DataPage.PEDALING_THIRD:
                powerBuffer[6] = -1;
                powerBuffer[7] = -1;
                powerBuffer[8] = -1;
                break;
            case DataPage.PEDALING_FOURTH:
                powerBuffer[9] = -1;
                powerBuffer[10] = -1;
                powerBuffer[11] = -1;
                break;
            case DataPage.PEDALING_FIFTH:
                powerBuffer[12] = -1;
                powerBuffer[13] = -1;
                powerBuffer[14] = -1;
                break;
            case DataPage.PEDALING_SIXTH:
                powerBuffer[15] = -1;
                powerBuffer[16] = -1;
                powerBuffer[17] = -1;
                break;
            case DataPage.PEDALING_SEVENTH:
                powerBuffer[18] = -1;
                powerBuffer[19] = -1;
                powerBuffer[20] = -1;
                break;
            case DataPage.PEDALING_EIGHTH:
                powerBuffer[21] = -1;
                powerBuffer[22] = -1;
                powerBuffer[23] = -1;
                break;
        }
    }

    private void recordPage(int pageNumber) {
        byte bitMask = getMask(pageNumber);
        pedalingPageBits |= bitMask;
    }

    private boolean hasReceivedPage(int pageNumber) {
        byte bitMask = getMask(pageNumber);
        return (pedalingPageBits & bitMask) != 0;
    }

    private void closePage() {
        // controllo se una pagina non è arrivata e in tal caso la invalido
        for (int i = DataPage.PEDALING_FIRST; i <= DataPage.PEDALING_EIGHTH; i++) {
            if (!hasReceivedPage(i)) {
                log("Invalidating page " + i);
                invalidatePage(i);
            }
        }

        if (listener != null) {
            // Delivery happens only when a listener is set, but the state is cleared below either
            // way.
            Bundle bundle = new Bundle();

            bundle.putDouble(PedalingAnalyzable.Keys.SPEED, lastSpeed);
            bundle.putInt(PedalingAnalyzable.Keys.CADENCE, lastCadence);

            // A fresh copy is passed so that resetData and the next stroke, which reuse
            // powerBuffer, cannot change the array the listener received.
            int[] powerArray = new int[POWER_BUFFER_SIZE];
            System.arraycopy(powerBuffer, 0, powerArray, 0, POWER_BUFFER_SIZE);
            bundle.putIntArray(PedalingAnalyzable.Keys.POWERS, powerArray);

            listener.onPedalingAnalyisPageReceived(bundle);

            JSONArray jsonArray = new JSONArray();
            for (int i : powerBuffer) {
                jsonArray.put(i);
            }
            log("Got complete pedal stroke: " + jsonArray.toString());
        }

        // Zeroes the buffer and the page bits so the next stroke starts with no pages recorded.
        resetData();

    }

    /**
     * Powers restart at 0, not -1; only pages still missing at close become -1.
     */
    private void resetData() {
        lastSpeed = 0D;
        lastCadence = 0;
        lastReceivedDataPage = 0;
        for (int i = 0; i < POWER_BUFFER_SIZE; i++) {
            powerBuffer[i] = 0;
        }
        pedalingPageBits = 0;
    }

    private void log(String message) {
        if (logListener != null) {
            logListener.onLog(message, "SENSOR");
        }
    }

    /**
     * Page 1 maps to 0x01 and page 8 to 0x80, the sign bit of the byte, which still tests non-zero
     * in hasReceivedPage.
     */
    private byte getMask(int page) {
        return (byte)(1 << (page - 1));
    }

    /**
     * Page numbers in the order that makes up one stroke; closePage iterates from first to eighth.
     */
    static class DataPage {
        public static final int PEDALING_FIRST  = 1,
                PEDALING_SECOND = 2,
                PEDALING_THIRD  = 3,
                PEDALING_FOURTH = 4,
                PEDALING_FIFTH  = 5,
                PEDALING_SIXTH  = 6,
                PEDALING_SEVENTH = 7,
                PEDALING_EIGHTH = 8;

        private DataPage() {}
    }

    /**
     * Receives the channel open and close events this receiver forwards.
     */
    public interface Delegate {

        void onPedalingChannelOpened();

        void onPedalingChannelClosed();
    }

}
