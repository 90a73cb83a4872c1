// Stand-in for the ANT Radio library: one radio channel of the stand-in radio.
package com.dsi.ant.channel;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Commands are kept as ANT messages and answered with channel responses; data from devices in
 * range reaches the event handler, all on the main looper.
 */
public class AntChannel {

    private static final int PACKET_SIZE = 8;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int channelNumber;
    private final int networkNumber;
    private final Capabilities capabilities;
    private final List<AntMessageParcel> sent = new ArrayList<>();

    private IAntChannelEventHandler eventHandler;
    private ChannelId channelId;
    private boolean backgroundScanning;
    private boolean channelIdOutput;
    private boolean open;
    private boolean released;

    AntChannel(int channelNumber, PredefinedNetwork network, NetworkKey key, Capabilities capabilities) {
        this.channelNumber = channelNumber;
        this.networkNumber = key != null ? 2 : network == PredefinedNetwork.ANT_PLUS ? 1 : 0;
        this.capabilities = capabilities;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public void setChannelEventHandler(IAntChannelEventHandler eventHandler) throws RemoteException {
        checkNotReleased();
        this.eventHandler = eventHandler;
    }

    public void clearChannelEventHandler() throws RemoteException {
        this.eventHandler = null;
    }

    public void release() {
        open = false;
        released = true;
    }

    public void writeMessage(AntMessageParcel parcel) throws RemoteException, AntCommandFailedException {
        checkNotReleased();
        sent.add(parcel);
        // A system reset has no channel response; every channel command has.
        if (parcel.getMessageId() != 0x4A)
            command(parcel.getMessageId(), parcel.getMessageContent());
    }

    public void assign(ChannelType channelType) throws RemoteException, AntCommandFailedException {
        checkNotReleased();
        command(0x42, bytes(channelNumber, channelType.getRawValue(), networkNumber));
    }

    public void assign(ChannelType channelType, ExtendedAssignment extendedAssignment)
        throws RemoteException, AntCommandFailedException {
        checkNotReleased();
        if (extendedAssignment.isBackgroundScanningEnabled() && !capabilities.hasBackgroundScanning())
            throw new AntCommandFailedException("Background scanning not acquired");
        backgroundScanning = extendedAssignment.isBackgroundScanningEnabled();
        command(0x42, bytes(channelNumber, channelType.getRawValue(), networkNumber,
            backgroundScanning ? 0x01 : 0x00));
    }

    /**
     * In this stub the setting only changes what this channel appends to its own data messages,
     * and the stub sends no channel response for it, although the method's name says it applies to
     * the whole adapter.
     */
    public void setAdapterWideLibConfig(LibConfig libConfig) throws RemoteException, AntCommandFailedException {
        checkNotReleased();
        channelIdOutput = libConfig.getEnableChannelIdOutput();
        sent.add(new AntMessageParcel(0x6E, bytes(0, channelIdOutput ? 0x80 : 0x00)));
    }

    public void setChannelId(ChannelId id) throws RemoteException, AntCommandFailedException {
        checkNotReleased();
        channelId = id;
        command(0x51, bytes(channelNumber, id.getDeviceNumber() & 0xFF, (id.getDeviceNumber() >> 8) & 0xFF,
            id.getDeviceType(), id.getTransmissionType()));
    }

    public void setPeriod(int period) throws RemoteException, AntCommandFailedException {
        checkNotReleased();
        command(0x43, bytes(channelNumber, period & 0xFF, (period >> 8) & 0xFF));
    }

    public void setTransmitPower(int power) throws RemoteException, AntCommandFailedException {
        checkNotReleased();
        command(0x60, bytes(channelNumber, power));
    }

    public void setSearchTimeout(LowPrioritySearchTimeout low, HighPrioritySearchTimeout high)
        throws RemoteException, AntCommandFailedException {
        checkNotReleased();
        command(0x44, bytes(channelNumber, high.getRawValue(), low.getRawValue()));
    }

    public void setRfFrequency(int frequency) throws RemoteException, AntCommandFailedException {
        checkNotReleased();
        command(0x45, bytes(channelNumber, frequency));
    }

    public void open() throws RemoteException, AntCommandFailedException {
        checkNotReleased();
        if (channelId == null)
            throw new AntCommandFailedException("Channel not assigned");
        open = true;
        command(0x4B, bytes(channelNumber));
    }

    public void setBroadcastData(byte[] data) throws RemoteException {
        checkNotReleased();
        sent.add(new AntMessageParcel(0x4E, withChannel(data)));
    }

    public void startSendAcknowledgedData(byte[] data) throws RemoteException, AntCommandFailedException {
        checkNotReleased();
        if (!open)
            throw new AntCommandFailedException("Channel not open");
        sent.add(new AntMessageParcel(0x4F, withChannel(data)));
    }

    public void burstTransfer(byte[] data) throws RemoteException, AntCommandFailedException {
        checkNotReleased();
        if (!open)
            throw new AntCommandFailedException("Channel not open");
        sent.add(new AntMessageParcel(0x50, withChannel(data)));
    }

    // ---- radio side ----

    public boolean isOpen() {
        return open;
    }

    public boolean isReleased() {
        return released;
    }

    public ChannelId getChannelId() {
        return channelId;
    }

    /** What the app sent with the given ANT message id (0x4E broadcast, 0x4F acknowledged,
     *  0x50 burst, 0x42 assign...), each without the channel number byte. */
    public List<byte[]> getSentData(int messageId) {
        List<byte[]> data = new ArrayList<>();
        for (AntMessageParcel parcel : sent) {
            byte[] content = parcel.getMessageContent();
            if (parcel.getMessageId() == messageId)
                data.add(Arrays.copyOfRange(content, 1, content.length));
        }
        return data;
    }

    /** The device went out of range: the radio closes the channel and reports it closed (0x4C). */
    public void closeFromRadio() {
        open = false;
        deliver(MessageFromAntType.CHANNEL_RESPONSE, new AntMessageParcel(0x40, bytes(channelNumber, 0x4C, 0)));
    }

    /**
     * Data from a device in range. Taken when the channel is open and its channel ID matches the
     * device (0 matches any); a channel searching for any device number pairs with the first one
     * heard, unless it scans in the background.
     */
    public boolean receive(MessageFromAntType type, int deviceNumber, int deviceType, int txType, byte[] data) {
        if (!open || released || eventHandler == null)
            return false;
        if ((channelId.getDeviceNumber() != 0 && channelId.getDeviceNumber() != deviceNumber)
            || (channelId.getDeviceType() != 0 && channelId.getDeviceType() != deviceType)
            || (channelId.getTransmissionType() != 0 && channelId.getTransmissionType() != txType))
            return false;
        if (!backgroundScanning && channelId.getDeviceNumber() == 0)
            channelId = new ChannelId(deviceNumber, channelId.getDeviceType(), channelId.getTransmissionType());

        if (type == MessageFromAntType.BURST_TRANSFER_DATA) {
            int packets = Math.max(1, (data.length + PACKET_SIZE - 1) / PACKET_SIZE);
            for (int i = 0; i < packets; i++) {
                int sequence = i == 0 ? 0 : (i - 1) % 3 + 1;
                byte[] content = new byte[PACKET_SIZE + 1];
                content[0] = (byte) ((sequence << 5) | (i == packets - 1 ? 0x80 : 0) | channelNumber);
                System.arraycopy(data, i * PACKET_SIZE, content, 1,
                    Math.min(PACKET_SIZE, data.length - i * PACKET_SIZE));
                deliver(type, new AntMessageParcel(0x50, content));
            }
            return true;
        }
        byte[] content = new byte[PACKET_SIZE + 1 + (channelIdOutput ? 5 : 0)];
        content[0] = (byte) channelNumber;
        System.arraycopy(data, 0, content, 1, Math.min(PACKET_SIZE, data.length));
        if (channelIdOutput) {
            content[9] = (byte) 0x80;
            content[10] = (byte) deviceNumber;
            content[11] = (byte) (deviceNumber >> 8);
            content[12] = (byte) deviceType;
            content[13] = (byte) txType;
        }
        deliver(type, new AntMessageParcel(type == MessageFromAntType.BROADCAST_DATA ? 0x4E : 0x4F, content));
        return true;
    }

    /**
     * Every command here is answered with RESPONSE_NO_ERROR, so the stub never reports a command
     * the radio refused; the real library throws AntCommandFailedException for a refused command.
     */
    private void command(int messageId, byte[] content) {
        sent.add(new AntMessageParcel(messageId, content));
        // Channel response: channel number, id of the message answered, RESPONSE_NO_ERROR
        deliver(MessageFromAntType.CHANNEL_RESPONSE, new AntMessageParcel(0x40, bytes(channelNumber, messageId, 0)));
    }

    private void deliver(final MessageFromAntType type, final AntMessageParcel parcel) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IAntChannelEventHandler handler = eventHandler;
                if (handler != null && !released)
                    handler.onReceiveMessage(type, parcel);
            }
        });
    }

    private void checkNotReleased() throws RemoteException {
        if (released)
            throw new RemoteException("Channel released");
    }

    private byte[] withChannel(byte[] data) {
        byte[] content = new byte[data.length + 1];
        content[0] = (byte) channelNumber;
        System.arraycopy(data, 0, content, 1, data.length);
        return content;
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = (byte) values[i];
        return result;
    }
}
