package com.torritix.myetraining.sensor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Searches for devices of one kind at a time and reports each device found to the listener.
 *
 * @see SensorFactory#createSensorScanner()
 */
public interface SensorScanner {

    void scanForHeartRate();

    void scanForSpeedAndCadence();

    void scanForPower();

    void scanForCadence();

    void stopScan();

    void setLogListener(Sensor.LogListener listener);

    void setOnDeviceFoundListener(OnDeviceFoundListener listener);

    interface OnDeviceFoundListener {
        void onDeviceFound(DeviceInfo deviceInfo);
    }

    /**
     * A device found by a scan: name, address (MAC address, or the ANT device number) and type
     * (0 heart rate, 1 speed and cadence, 2 power, 3 trainer, 4 cadence, 5 speed).
     * Two infos are equal when address and type are.
     */
    class DeviceInfo implements Parcelable {

        private final String name;
        private final String address;
        private int type;

        public DeviceInfo(String name, String address, int type) {
            this.name = name;
            this.address = address;
            this.type = type;
        }

        /**
         * ANT devices: the device number is both name and address.
         */
        public DeviceInfo(String deviceNumber, int type) {
            this(deviceNumber, deviceNumber, type);
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DeviceInfo)) return false;
            DeviceInfo other = (DeviceInfo) o;
            return type == other.type && (address == null ? other.address == null : address.equals(other.address));
        }

        @Override
        public int hashCode() {
            return 31 * (address == null ? 0 : address.hashCode()) + type;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(address);
            dest.writeInt(type);
        }

        public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
            @Override
            public DeviceInfo createFromParcel(Parcel in) {
                return new DeviceInfo(in.readString(), in.readString(), in.readInt());
            }

            @Override
            public DeviceInfo[] newArray(int size) {
                return new DeviceInfo[size];
            }
        };
    }
}
