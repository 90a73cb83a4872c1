/*
 * Decodes one indoor bike data packet from a GATT characteristic into public fields and carries
 * the result between Android components as a Parcelable. extractData reads a 16-bit flags word,
 * then walks the fields in a fixed order. It reads each field only when its flag marks it present
 * and advances a byte offset by that field's width. Every value it reads also sets the matching
 * Present boolean. writeToParcel and the Parcel constructor keep the same field order, with the
 * thirteen presence flags packed into one boolean array.
 */
package com.torritix.myetraining.sensor.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * class to decode indoor bike data
 */

public class IndoorBikeDecoder implements Parcelable {
    /**
     * Decoded values. Each one means something only when its Present flag below is true; on a new
     * instance the rest stay zero.
     */
    public double instantaneousSpeed;
    public double averageSpeed;
    public double instantaneousCadence;
    public double averageCadence;
    public int totalDistance;
    public int resistanceLevel;
    public int instantaneousPower;
    public int averagePower;
    public int totalEnergy;
    public int energyPerHour;
    public int energyPerMinute;
    public int heartRate;
    public int metabolicEquivalent;
    public int elapsedTime;
    public int remainingTime;

    /**
     * Presence flags. extractData only ever sets them to true and never clears them, so decoding a
     * second packet into the same instance keeps the flags and values of the first.
     */
    public boolean instantaneousSpeedPresent;
    public boolean averageSpeedPresent;
    public boolean instantaneousCadencePresent;
    public boolean averageCadencePresent;
    public boolean totalDistancePresent;
    public boolean resistanceLevelPresent;
    public boolean instantaneousPowerPresent;
    public boolean averagePowerPresent;
    /**
     * Covers totalEnergy, energyPerHour and energyPerMinute together, because one flag bit brings
     * all three.
     */
    public boolean energyPresent;
    public boolean heartRatePresent;
    public boolean metabolicEquivalentPresent;
    public boolean elapsedTimePresent;
    public boolean remainingTimePresent;

    /**
     * The flags take bytes 0 and 1, so pos starts at 2. Example: flags 44 00 followed by C4 09, B4
     * 00, 96 00 give speed 2500/100.0 = 25.0, cadence 180 read as 90.0 and power 150, with pos
     * moving 2, 4, 6, 8. A packet shorter than its flags require makes getIntValue return null,
     * which throws when unboxed to int.
     */
    public void extractData(BluetoothGattCharacteristic characteristic) {
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        int pos = 2;
        /*
        bit 0: if not set, then instantaneous speed data present
        bit 1: if set, then average speed data present
        bit 2: if set, then instantaneous cadence data present
        bit 3: if set, then average cadence data present
        bit 4: if set, then total distance data present
        bit 5: if set, then resistance data present
        bit 6: if set, then instantaneous power data present
        bit 7: if set, then average power data present
        bit 8: if set, then expended energy data present
        bit 9: if set, then heart rate data present
        bit 10: if set, then metabolic equivalent data present
        bit 11: if set, then elapsed time present
        bit 12: if set, then remaining time present
         */

        if ((flags & 0x0001) == 0) {
            // instantaneous speed present
            instantaneousSpeedPresent = true;
            // Unlike every other bit, bit 0 works inverted: speed is present when it is clear, so
            // a flags word of 0 still carries a speed value.
            instantaneousSpeed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos) / 100.0;
            pos += 2;
        }

        if ((flags & 0x0002) != 0) {
            // average speed present
            averageSpeedPresent = true;
            averageSpeed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos) / 100.0;
            pos += 2;
        }

        if ((flags & 0x0004) != 0) {
            // instantaneous cadence present
            instantaneousCadencePresent = true;
            int temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
            // Cadence comes in half-unit steps: 181 gives 181/2 = 90 plus (181 % 2) * 0.5 = 0.5,
            // so 90.5.
            instantaneousCadence = (temp / 2) + (((temp % 2) * 0.5));
            pos += 2;
        }

        if ((flags & 0x0008) != 0) {
            // average cadence present
            averageCadencePresent = true;
            int temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
            averageCadence = (temp / 2) + (((temp % 2) * 0.5));
            pos += 2;
        }

        if ((flags & 0x0010) != 0) {
            // total distance present
            totalDistancePresent = true;
            // Three bytes assembled little-endian: 10 27 00 gives 0x10 + (0x27 << 8) = 16 + 9984 =
            // 10000. The result stays below 2^24, so it fits in an int as a positive value.
            totalDistance =
                    characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, pos) +
                            (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, pos + 1) << 8) +
                            (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, pos + 2) << 16);

            pos += 3;
        }

        if ((flags & 0x0020) != 0) {
            // resistance present
            resistanceLevelPresent = true;
            // Resistance and the two power fields are signed 16-bit, so bytes FF FF read as -1
            // rather than 65535.
            resistanceLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, pos);

            pos += 2;
        }

        if ((flags & 0x0040) != 0) {
            // instantaneous power present
            instantaneousPowerPresent = true;
            instantaneousPower = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, pos);
            pos += 2;
        }

        if ((flags & 0x0080) != 0) {
            // average power present
            averagePowerPresent = true;
            averagePower = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, pos);
            pos += 2;
        }

        if ((flags & 0x0100) != 0) {
            // expended energy present
            energyPresent = true;
            // The energy group takes five bytes: two for the total, two per hour and one per
            // minute, so pos advances by 5 in all.
            totalEnergy = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
            pos += 2;

            energyPerHour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
            pos += 2;

            energyPerMinute = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, pos);
            pos++;
        }

        if ((flags & 0x0200) != 0) {
            // heart rate present
            heartRatePresent = true;
            heartRate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, pos);
            pos++;
        }

        if ((flags & 0x0400) != 0) {
            // metabolic equivalent present
            metabolicEquivalentPresent = true;
            metabolicEquivalent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, pos);
            pos++;
        }

        if ((flags & 0x0800) != 0) {
            // elapsed time present
            elapsedTimePresent = true;
            elapsedTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
            pos += 2;
        }

        if ((flags & 0x1000) != 0) {
            // remaining time present
            remainingTimePresent = true;
            // Last field in the packet, so pos is not advanced.
            remainingTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 4 doubles, 11 ints and a 13-element boolean array, in exactly the order the
        // Parcel constructor reads them, so a new field has to be added to both.
        dest.writeDouble(this.instantaneousSpeed);
        dest.writeDouble(this.averageSpeed);
        dest.writeDouble(this.instantaneousCadence);
        dest.writeDouble(this.averageCadence);
        dest.writeInt(this.totalDistance);
        dest.writeInt(this.resistanceLevel);
        dest.writeInt(this.instantaneousPower);
        dest.writeInt(this.averagePower);
        dest.writeInt(this.totalEnergy);
        dest.writeInt(this.energyPerHour);
        dest.writeInt(this.energyPerMinute);
        dest.writeInt(this.heartRate);
        dest.writeInt(this.metabolicEquivalent);
        dest.writeInt(this.elapsedTime);
        dest.writeInt(this.remainingTime);
        dest.writeBooleanArray(new boolean[]{
                this.instantaneousSpeedPresent, this.averageSpeedPresent, this.instantaneousCadencePresent,
                this.averageCadencePresent, this.totalDistancePresent, this.resistanceLevelPresent,
                this.instantaneousPowerPresent, this.averagePowerPresent, this.energyPresent,
                this.heartRatePresent, this.metabolicEquivalentPresent, this.elapsedTimePresent,
                this.remainingTimePresent
        });
    }

    /**
     * Empty instance: all values are zero and all presence flags false until extractData runs.
     */
    public IndoorBikeDecoder() {
    }

    protected IndoorBikeDecoder(Parcel in) {
        this.instantaneousSpeed = in.readDouble();
        this.averageSpeed = in.readDouble();
        this.instantaneousCadence = in.readDouble();
        this.averageCadence = in.readDouble();
        this.totalDistance = in.readInt();
        this.resistanceLevel = in.readInt();
        this.instantaneousPower = in.readInt();
        this.averagePower = in.readInt();
        this.totalEnergy = in.readInt();
        this.energyPerHour = in.readInt();
        this.energyPerMinute = in.readInt();
        this.heartRate = in.readInt();
        this.metabolicEquivalent = in.readInt();
        this.elapsedTime = in.readInt();
        this.remainingTime = in.readInt();
        // Must have the 13 elements writeToParcel wrote, since readBooleanArray throws when the
        // lengths differ. The indices follow the order of the written array.
        boolean[] booleans = new boolean[13];
        in.readBooleanArray(booleans);
        this.instantaneousSpeedPresent = booleans[0];
        this.averageSpeedPresent = booleans[1];
        this.instantaneousCadencePresent = booleans[2];
        this.averageCadencePresent = booleans[3];
        this.totalDistancePresent = booleans[4];
        this.resistanceLevelPresent = booleans[5];
        this.instantaneousPowerPresent = booleans[6];
        this.averagePowerPresent = booleans[7];
        this.energyPresent = booleans[8];
        this.heartRatePresent = booleans[9];
        this.metabolicEquivalentPresent = booleans[10];
        this.elapsedTimePresent = booleans[11];
        this.remainingTimePresent = booleans[12];
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor and create
     * arrays of them.
     */
    public static final Parcelable.Creator<IndoorBikeDecoder> CREATOR = new Parcelable.Creator<IndoorBikeDecoder>() {
        @Override
        public IndoorBikeDecoder createFromParcel(Parcel source) {
            return new IndoorBikeDecoder(source);
        }

        @Override
        public IndoorBikeDecoder[] newArray(int size) {
            return new IndoorBikeDecoder[size];
        }
    };
}
