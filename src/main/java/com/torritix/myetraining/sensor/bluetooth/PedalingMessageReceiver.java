/*
 * Assembles a pedal stroke from Bluetooth GATT notifications and publishes it through
 * LocalBroadcastManager. Each notification names a page in byte 0. onCharacteristicChanged records
 * that page in a bit mask, and processPedalingPage decodes eight 16-bit values into that page's
 * slice of powerBuffer. closePage fills any page not received with -1, broadcasts speed, cadence
 * and the 24 values, then clears the stroke state. A stroke closes when page 3 arrives or when the
 * page number drops before page 3 was seen. Page 0 only triggers a null-page broadcast.
 */
package com.torritix.myetraining.sensor.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.sensor.PedalingAnalyzable;
import com.torritix.myetraining.utils.KeyCreator;

import org.json.JSONArray;

/**
 * Collects the data pages 1 to 3 of a pedal stroke and broadcasts the complete stroke
 * (speed, cadence and the 24 power values). Missing pages are filled with -1.
 */
class PedalingMessageReceiver
{
    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(PedalingMessageReceiver.class);
    public static final String ACTION_NULL_RECEIVED = KEY_CREATOR.action("ACTION_NULL_RECEIVED");
    public static final String ACTION_PEDAL_STROKE_RECEIVED = KEY_CREATOR.action("ACTION_PEDAL_STROKE_RECEIVED");
    public static final String ACTION_INCOMING_DATA = KEY_CREATOR.action("ACTION_INCOMING_DATA");
    public static final String EXTRA_PEDAL_STROKE_DATA = KEY_CREATOR.extra("EXTRA_PEDAL_STROKE_DATA");

    /**
     * Eight two-byte values per page, starting at byte 4, so a full page notification spans bytes
     * 0 to 19.
     */
    private static final int PAGE_SIZE = 8;
    private static final int LAST_PAGE_INDEX = 3;
    /**
     * Three pages of eight values give the 24 power slots.
     */
    private static final int POWER_BUFFER_SIZE = LAST_PAGE_INDEX * PAGE_SIZE;

    private final String deviceAddress;
    private final Context context;

    /**
     * Cleared only by reset(), so ACTION_INCOMING_DATA goes out once per session, not once per
     * stroke.
     */
    private boolean notifiedIncomingData;

    private final int[] powerBuffer = new int[POWER_BUFFER_SIZE];

    private double lastSpeed;
    private int lastCadence;
    /**
     * Compared with the next page number to detect that a new stroke began before page 3 arrived.
     */
    private int lastReceivedDataPage;
    /**
     * Bit dp-1 is set for each page received since the last close; only bits 0 to 2 are checked.
     */
    private byte receivedPagesBitMask;

    public PedalingMessageReceiver(String deviceAddress, Context context)
    {
        this.deviceAddress = deviceAddress;
        this.context = context;
    }

    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic)
    {
        if (!notifiedIncomingData)
        {
            notifiedIncomingData = true;
            Intent intent = new Intent(ACTION_INCOMING_DATA);
            intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        int dp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        if (dp != 0)
        {
            if (dp < lastReceivedDataPage && lastReceivedDataPage < LAST_PAGE_INDEX)
            {
                closePage();
            }

            // Recorded before processing, so a close triggered by page 3 already sees page 3 as
            // received.
            recordPage(dp);
            processPedalingPage(characteristic);
            lastReceivedDataPage = dp;
        }
        else
        {
            log("Received a null page");
            Intent intent = new Intent(ACTION_NULL_RECEIVED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public void reset()
    {
        notifiedIncomingData = false;
        resetData();
    }

    private void processPedalingPage(BluetoothGattCharacteristic characteristic)
    {
        int dp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        log("Received DP: " + dp);
        if (dp == 1)
        {
            int rawSpeed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
            // Divides by 1000 and multiplies by 3.6, e.g. raw 10000 becomes 10.0 and then 36.0.
            lastSpeed = (double) rawSpeed / 1000.0 * 3.6;

            // Only page 1 updates speed and cadence; the values stay until the stroke is reset.
            int cadenceMin = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
            lastCadence = cadenceMin;
        }

        // Power values sit at offsets 4, 6, ... 18 in every page.
        int bytesOffset = 4;
        int[] data = new int[PAGE_SIZE];
        for (int i = 0; i < PAGE_SIZE; i++)
        {
            Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, bytesOffset);
            // 0xFFFF marks an interwoven null value, stored as -1
            if (value == 0xFFFF)
            {
                log("--> Ignoring Direto interwoven null value");
                data[i] = -1;
            }
            else
            {
                data[i] = value;
            }
            bytesOffset += 2;
        }

        storeValues(dp, data);

        // Page 3 always completes the stroke, whether or not pages 1 and 2 arrived.
        if (dp == LAST_PAGE_INDEX)
        {
            closePage();
        }
    }

    private void invalidatePage(int dp)
    {
        // Uses the same -1 marker as a 0xFFFF value, so a missing page reads as eight null values.
        int[] dummy = new int[PAGE_SIZE];
        for (int i = 0; i < PAGE_SIZE; i++)
        {
            dummy[i] = -1;
        }
        storeValues(dp, dummy);
    }

    private void storeValues(int dp, int[] data)
    {
        // Page n fills indices (n-1)*8 to (n-1)*8+7; any other page number leaves the buffer
        // unchanged.
        switch (dp)
        {
            case 1:
                powerBuffer[0] = data[0];
                powerBuffer[1] = data[1];
                powerBuffer[2] = data[2];
                powerBuffer[3] = data[3];
                powerBuffer[4] = data[4];
                powerBuffer[5] = data[5];
                powerBuffer[6] = data[6];
                powerBuffer[7] = data[7];
                break;
            case 2:
                powerBuffer[8] = data[0];
                powerBuffer[9] = data[1];
                powerBuffer[10] = data[2];
                powerBuffer[11] = data[3];
                powerBuffer[12] = data[4];
                powerBuffer[13] = data[5];
                powerBuffer[14] = data[6];
                powerBuffer[15] = data[7];
                break;
            case 3:
                powerBuffer[16] = data[0];
                powerBuffer[17] = data[1];
                powerBuffer[18] = data[2];
                powerBuffer[19] = data[3];
                powerBuffer[20] = data[4];
                powerBuffer[21] = data[5];
                powerBuffer[22] = data[6];
                powerBuffer[23] = data[7];
                break;
        }
    }

    private void closePage()
    {
        for (int dp = 1; dp <= LAST_PAGE_INDEX; dp++)
        {
            if (!hasReceivedPage(dp))
            {
                log("Invalidating page " + dp);
                invalidatePage(dp);
            }
        }

        // The JSON array is built only for the log message; the broadcast carries an int array.
        JSONArray pedals = new JSONArray();
        for (int power : powerBuffer)
        {
            pedals.put(power);
        }
        log("Got complete pedal stroke: " + pedals.toString());

        // Must run before resetData, which zeroes the buffer and the speed and cadence being sent.
        notifyData();
        resetData();
    }

    private void notifyData()
    {
        Bundle data = new Bundle();
        data.putDouble(PedalingAnalyzable.Keys.SPEED, lastSpeed);
        data.putInt(PedalingAnalyzable.Keys.CADENCE, lastCadence);

        int[] powers = new int[POWER_BUFFER_SIZE];
        // Copied so the array placed in the bundle is not the buffer that resetData zeroes right
        // after.
        System.arraycopy(powerBuffer, 0, powers, 0, POWER_BUFFER_SIZE);
        data.putIntArray(PedalingAnalyzable.Keys.POWERS, powers);

        Intent intent = new Intent(ACTION_PEDAL_STROKE_RECEIVED);
        intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
        intent.putExtra(EXTRA_PEDAL_STROKE_DATA, data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        log("Pedal stroke notification sent");
    }

    /**
     * Leaves notifiedIncomingData untouched, unlike reset().
     */
    private void resetData()
    {
        lastSpeed = 0;
        lastCadence = 0;
        // Reset the last data page
        lastReceivedDataPage = 0;
        // Reset power buffer
        for (int i = 0; i < POWER_BUFFER_SIZE; i++)
        {
            powerBuffer[i] = 0;
        }
        // Reset the received pages mask
        receivedPagesBitMask = 0;
    }

    private void recordPage(int dp)
    {
        receivedPagesBitMask |= getMask(dp);
    }

    private boolean hasReceivedPage(int dp)
    {
        return (getMask(dp) & receivedPagesBitMask) != 0;
    }

    private byte getMask(int dp)
    {
        // Page 1 gives 0b001, page 2 gives 0b010 and page 3 gives 0b100.
        return (byte) (1 << (dp - 1));
    }

    private void log(String message)
    {
        // Log lines are broadcast with the device address rather than written to a system log.
        Intent intent = new Intent(Constants.Actions.GATT_LOG);
        intent.putExtra(Constants.Extras.GATT_ADDRESS, deviceAddress);
        intent.putExtra(Constants.Extras.GATT_LOG, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
