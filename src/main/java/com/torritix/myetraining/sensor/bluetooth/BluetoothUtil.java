/*
 * Holds Bluetooth LE UUID constants for the services, characteristics and descriptor this code
 * matches against, together with a parser that extracts service UUIDs from raw advertising data.
 * All members are static, and private constructors keep both classes from being instantiated.
 */
package com.torritix.myetraining.sensor.bluetooth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class BluetoothUtil {

    public static class Defines {

        /**
         * Equal to 2^32 (4294967296); used as the decoder's speed overflow value.
         */
        public static final long CSC_MEASUREMENT_SPEED_OVERFLOW = 0x0000000100000000L;

        // Measurements
        public static final UUID CHARACTERISTIC_CSC_MEASUREMENT = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
        public static final UUID CHARACTERISTIC_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
        public static final UUID CHARACTERISTIC_CYCLING_POWER_MEASUREMENT = UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb");


        // Cycling Power Control
        public static final UUID CHARACTERISTIC_CYCLING_POWER_CONTROL_POINT = UUID.fromString("00002a66-0000-1000-8000-00805f9b34fb");


        // Elite
        public static final UUID CHARACTERISTIC_ELITE_TRAINER_BRAKE = UUID.fromString("347b0010-7635-408b-8918-8ff3949ce592");
        public static final UUID CHARACTERISTIC_ELITE_OUT_OF_RANGE_FLAG = UUID.fromString("347b0011-7635-408b-8918-8ff3949ce592");
        public static final UUID CHARACTERISTIC_ELITE_PEDALING = UUID.fromString("347b0015-7635-408b-8918-8ff3949ce592");
        public static final UUID CHARACTERISTIC_EEPROM_WRITE = UUID.fromString("347b0012-7635-408b-8918-8ff3949ce592");
        public static final UUID CHARACTERISTIC_EEPROM_READ = UUID.fromString("347b0013-7635-408b-8918-8ff3949ce592");
        public static final UUID CHARACTERISTIC_EEPROM_RESULT = UUID.fromString("347b0014-7635-408b-8918-8ff3949ce592");
        public static final UUID CHARACTERISTIC_SYSTEM_WEIGHT = UUID.fromString("347b0018-7635-408b-8918-8ff3949ce592");
        public static final UUID CHARACTERISTIC_CAPABILITIES = UUID.fromString("347b0019-7635-408b-8918-8ff3949ce592");
        public static final UUID CHARACTERISTIC_FITNESS_MACHINE_STATUS = UUID.fromString("00002ada-0000-1000-8000-00805f9b34fb");
        public static final UUID CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT = UUID.fromString("00002ad9-0000-1000-8000-00805f9b34fb");

        public static final UUID CHARACTERISTIC_INDOOR_BIKE_DATA = UUID.fromString("00002ad2-0000-1000-8000-00805f9b34fb");

        public static final UUID DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


        public static final UUID SERVICE_FITNESS_MACHINE = UUID.fromString("00001826-0000-1000-8000-00805f9b34fb");
        public static final UUID SERVICE_CYCLING_SPEED_AND_CADENCE = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
        public static final UUID SERVICE_HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        public static final UUID SERVICE_CYCLING_POWER = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
        public static final UUID SERVICE_ELITE_REAL = UUID.fromString("347b0001-7635-408b-8918-8ff3949ce592");

        // I want to avoid to initialize this class:
        private Defines() { }

    }

    private BluetoothUtil() { }

    // Extracts the service UUIDs listed in BLE advertising data.
    static List<UUID> parseUuids(byte[] advertisedData) {
        // Advertising data is a series of structures, each made of a length byte counting the type
        // byte plus the payload, then the type byte, then the payload.
        List<UUID> uuids = new ArrayList<>();
        int offset = 0;
        // A new structure is read only while at least three bytes remain.
        while (offset >= 0 && offset < (advertisedData.length - 2)) {
            // Java bytes are signed, so a length above 127 reads as negative and stops parsing at
            // the check below.
            int len = advertisedData[offset++];
            // A non-positive length ends the parsing; a negative one would otherwise move the offset backwards
            if (len <= 0) break;

            byte type = advertisedData[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // len still counts the type byte, so len > 1 means payload bytes remain.
                    // Values are little-endian: bytes 0x16, 0x18 give 0x1816, which expands to
                    // 00001816-0000-1000-8000-00805f9b34fb, the same value as
                    // SERVICE_CYCLING_SPEED_AND_CADENCE.
                    while (len > 1 && offset + 1 < advertisedData.length) {
                        int uuid16 = (advertisedData[offset++] & 0xFF);
                        uuid16 += ((advertisedData[offset++] & 0xFF) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16) {
                        try {
                            int start = offset;
                            offset++;
                            ByteBuffer buffer = ByteBuffer.wrap(advertisedData, start, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long leastSignificantBits = buffer.getLong();
                            long mostSignificantBits = buffer.getLong();
                            uuids.add(new UUID(mostSignificantBits, leastSignificantBits));
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;

                default:
                    // Other structure types are skipped by jumping over their len - 1 payload
                    // bytes.
                    offset += (len - 1);
                    break;
            }
        }

        // The list keeps advertising order, keeps duplicates, and is empty when nothing matches.
        return uuids;
    }

}
