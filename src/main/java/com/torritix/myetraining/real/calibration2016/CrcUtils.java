/*
 * Computes a 16-bit checksum over bytes, or over shorts first split into bytes, using one shared
 * enum instance that holds no state.
 */
package com.torritix.myetraining.real.calibration2016;

public enum CrcUtils {
    INSTANCE;

    public static CrcUtils getInstance() {
        return INSTANCE;
    }

    public short calculate16bitCrc(short[] bytes) {
        return calculate16bitCrcPrivateZ12(bytes);
    }

    public short calculate16bitCrc(byte[] bytes) {
        return doCalculate(bytes);
    }

    private short calculate16bitCrcPrivateZ12(short[] bytes) {
        // Each short becomes two bytes, low byte first, so 0x1234 gives 0x34 and then 0x12; for a
        // negative s, s%256 is negative but has the same low eight bits.
        byte[] newBytes = new byte[2 * bytes.length];
        int i = 0;
        for(short s: bytes){
            newBytes[i++] = (byte) (s%256);
            newBytes[i++] = (byte) (s >> 8);
        }

        return doCalculate(newBytes);
    }

    private short doCalculate(byte[] bytes) {
        short result = 0;

        for (byte b: bytes) {
            result ^= ((int)b) & 0xff ;
            for(int i=0; i<8; i++) {
                if (result %2 == 1) {
                    result = (short) (shr(result, 1) ^ 0x6C49);
                } else {
                    result = shr(result, 1);
                }
            }
        }

        return result;
    }

    private static short shr(short s, int i) {
        // Masks to 16 bits before shifting so zeros enter at the top: 0x8000 shifted by 1 gives
        // 0x4000, not the sign-extended 0xC000.
        return (short) (((s & 0x0000FFFF) >> i) & 0x0000FFFF);
    }
}
