/*
 * Turns a raw EEPROM byte dump into tab-separated text, one line per field, and gives the default
 * file it is saved to. The static structure list sets the field order, and format() walks it with
 * a running byte address that starts at 2 and grows by each entry's size(). For each entry,
 * BlockWriterBuilder picks a BlockWriter subclass by format, which reads bytes from the shared
 * buffer at that address and appends to one StringBuilder. Gaps and headers add no bytes from the
 * buffer; gaps only move the address, headers only print a title line.
 */
package com.torritix.myetraining.real.calibration2016;

import static com.dsi.ant.message.MessageUtils.numberFromByte;
import static com.torritix.myetraining.utils.Logging.byteToHexString;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that can do two things:
 * <ul>
 *     <li>create a {@link File} instance pointing at a default location where the generated EEPROM
 *     content file can be saved;</li>
 *     <li>formats a byte array (the raw EEPROM content) as a {@link String}, formatted in a way that
 *     is suitable for saving in a text file (which is done by the caller)</li>
 * </ul>
 *
 */
public class WholeEepromFormatter implements WholeEepromReadManager.Formatter {

    /**
     * Fixed name, so every call to getEepromFile points at the same file in the same folder.
     */
    private static final String DEFAULT_FILE_NAME = "eeprom_content.tsv";

    /**
     * Built once when the class loads and shared by every instance. The order of add() calls alone
     * fixes each field's address, so inserting, removing or resizing an entry shifts the address
     * of every entry after it.
     */
    private static final List<EepromBlock> structure = new ArrayList<>();
    static {
        // Headers have size 0, so they print a title without moving the address.
        structure.add(EepromBlock.newHeader("BLOCK 1"));
        // First real field, read at address 2 because format() starts there and the header adds
        // nothing. Tracing forward: the four UINT16 fields fill 2 to 9, the seven UINT8 fields
        // fill 10 to 16, and ProductionDate lands at 17.
        structure.add(EepromBlock.newBlock("Serial / Device Number", Format.UINT16));
        structure.add(EepromBlock.newBlock("Calibration P1 [W]", Format.UINT16));
        structure.add(EepromBlock.newBlock("Calibration P2 [W]", Format.UINT16));
        structure.add(EepromBlock.newBlock("Calibration P3 [W]", Format.UINT16));
        structure.add(EepromBlock.newBlock("Calibration V1 [km/h] / Lot Code", Format.UINT8));
        structure.add(EepromBlock.newBlock("Calibration V2  [km/h]/ Producer Code", Format.UINT8));
        structure.add(EepromBlock.newBlock("Calibration V3 [km/h]", Format.UINT8));
        structure.add(EepromBlock.newBlock("Calibration B1", Format.UINT8));
        structure.add(EepromBlock.newBlock("Calibration B2", Format.UINT8));
        structure.add(EepromBlock.newBlock("Calibration B3", Format.UINT8));
        structure.add(EepromBlock.newBlock("UnitType", Format.UINT8));
        // Three bytes (day, month, year) printed by DateBlockWriter as a date instead of a number.
        structure.add(EepromBlock.newBlock("ProductionDate", Format.DATE));
        structure.add(EepromBlock.newBlock("RollDiameter [0,1mm]", Format.UINT16));
        // Three little-endian bytes. For example, bytes 10 27 00 (hex) decode to 0x002710 = 10000.
        structure.add(EepromBlock.newBlock("Total Distance [100m]", Format.UINT24));
        structure.add(EepromBlock.newBlock("Speed Events per Turn", Format.UINT8));
        structure.add(EepromBlock.newBlock("Trainer TX Power", Format.UINT8));
        // Skips two bytes. Nothing is printed for a gap except the blank line format() always
        // appends.
        structure.add(EepromBlock.newGap(2));
        structure.add(EepromBlock.newBlock("Zero position [giro/4]", Format.UINT8));
        structure.add(EepromBlock.newBlock("Excursion [giro/4]", Format.UINT8));
        structure.add(EepromBlock.newBlock("Turning Direction", Format.UINT8));
        structure.add(EepromBlock.newBlock("Timeout Time [30s]", Format.UINT8));
        structure.add(EepromBlock.newBlock("Hardware version", Format.UINT8));
        structure.add(EepromBlock.newBlock("Steps per half turn", Format.UINT8));
        structure.add(EepromBlock.newBlock("Step Motor Speed Rotation", Format.UINT8));
        structure.add(EepromBlock.newBlock("Default Starting Point [giro/4]", Format.UINT8));
        structure.add(EepromBlock.newBlock("Wheel/Roller ratio [.01]", Format.UINT16));
        structure.add(EepromBlock.newBlock("Out of Range Period", Format.UINT8));
        structure.add(EepromBlock.newBlock("PowerPID_PedalRevAvg", Format.UINT8));
        structure.add(EepromBlock.newBlock("PowerPID_Enable", Format.UINT8));
        structure.add(EepromBlock.newBlock("PowerPID_Kp", Format.UINT16));
        structure.add(EepromBlock.newBlock("PowerPID_Ki", Format.UINT16));
        structure.add(EepromBlock.newBlock("PowerPID_Kd", Format.UINT16));
        structure.add(EepromBlock.newBlock("PowerPID_MaxReg", Format.UINT16));
        structure.add(EepromBlock.newBlock("RpmRegimeOffset", Format.UINT16));
        structure.add(EepromBlock.newBlock("RpmSendOffset", Format.UINT16));
        structure.add(EepromBlock.newBlock("Power_PedalRevAVG", Format.UINT8));
        structure.add(EepromBlock.newBlock("Speed_PedalRevAVG", Format.UINT8));
        structure.add(EepromBlock.newBlock("Cadence_PedalRevAVG", Format.UINT8));
        structure.add(EepromBlock.newBlock("DGS_SampleAVG", Format.UINT8));
        structure.add(EepromBlock.newBlock("TabSogliaCad_PotenzaL", Format.UINT16));
        structure.add(EepromBlock.newBlock("TabSogliaCad_PotenzaH", Format.UINT16));
        structure.add(EepromBlock.newBlock("TabSogliaCad_PercL", Format.UINT8));
        structure.add(EepromBlock.newBlock("TabSogliaCad_PercH", Format.UINT8));
        // 252 UINT16 values take 252 × 2 = 504 bytes and print as 14 rows of 18 columns.
        structure.add(EepromBlock.newTableBlock("Power Table", 252, Format.UINT16));
        // Skips 200 bytes that are not shown in the output.
        structure.add(EepromBlock.newGap(200));
        structure.add(EepromBlock.newBlock("KpowErgo", Format.UINT16));
        structure.add(EepromBlock.newBlock("PowerPID_Banda", Format.UINT16));
        structure.add(EepromBlock.newBlock("SimulationPID_Enable", Format.UINT8));
        structure.add(EepromBlock.newBlock("SimulationPID_Kp", Format.UINT16));
        structure.add(EepromBlock.newBlock("SimulationPID_Ki", Format.UINT16));
        structure.add(EepromBlock.newBlock("SimulationPID_Kd", Format.UINT16));
        structure.add(EepromBlock.newBlock("TimeHoming", Format.UINT8));
        structure.add(EepromBlock.newBlock("MaxPosition", Format.UINT8));
        structure.add(EepromBlock.newBlock("TimeZeroBrake", Format.UINT8));
        structure.add(EepromBlock.newBlock("User Weight [0,01kg]", Format.UINT16));
        structure.add(EepromBlock.newBlock("Bike Weight [0,05kg]", Format.UINT16));
        structure.add(EepromBlock.newBlock("BLE ANT together", Format.UINT8));
        structure.add(EepromBlock.newBlock("EnLed", Format.UINT8));
        structure.add(EepromBlock.newBlock("Temperature", Format.UINT8));
        structure.add(EepromBlock.newBlock("PStartComp [W]", Format.UINT16));
        structure.add(EepromBlock.newBlock("TimeComp [min]", Format.UINT8));
        structure.add(EepromBlock.newBlock("PercComp [%]", Format.UINT8));
        structure.add(EepromBlock.newBlock("RegBrake", Format.UINT8));
        structure.add(EepromBlock.newHeader("BLOCK 2"));
        structure.add(EepromBlock.newBlock("IdErgoANT", Format.UINT16));
        // Six bytes, printed through decodeUint48 as a long so the full 48-bit value fits.
        structure.add(EepromBlock.newBlock("IdErgoBLE", Format.UINT48));
        structure.add(EepromBlock.newBlock("OffsetErgoCTF", Format.UINT16));
        structure.add(EepromBlock.newBlock("PMSearchTime", Format.UINT8));
        structure.add(EepromBlock.newBlock("PMScanTime", Format.UINT8));
        structure.add(EepromBlock.newHeader("BLOCK 3"));
        structure.add(EepromBlock.newBlock("VPSHalfPower", Format.UINT8));
        structure.add(EepromBlock.newBlock("TimeRaffComp [min]", Format.UINT8));
        // Four bytes read as a little-endian IEEE 754 float.
        structure.add(EepromBlock.newBlock("Spindown a20 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Spindown b20 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Spindown c20 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Spindown d20 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Spindown a40 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Spindown b40 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Spindown c40 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Spindown d40 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("SInertia_ITWM", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("BrakeTorque_ITWM", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Tolerance_ITWM", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Original Spindown Time [ms]", Format.UINT16));
        structure.add(EepromBlock.newBlock("Last Spindown Time [ms]", Format.UINT16));
        // A negative gap moves the address back 62 bytes, so the entries that follow read from
        // bytes before the current position.
        structure.add(EepromBlock.newGap(-62));
        structure.add(EepromBlock.newHeader("BLOCK 4"));
        // Same layout as the Power Table: 504 bytes, 14 rows of 18 values.
        structure.add(EepromBlock.newTableBlock("K-factor Table", 252, Format.UINT16));
        structure.add(EepromBlock.newHeader("BLOCK 5"));
        structure.add(EepromBlock.newBlock("CoronaAnteriore[1]", Format.UINT8));
        structure.add(EepromBlock.newBlock("CoronaAnteriore[2]", Format.UINT8));
        structure.add(EepromBlock.newBlock("CoronaAnteriore[3]", Format.UINT8));
        structure.add(EepromBlock.newBlock("PignonePosteriore[1]", Format.UINT8));
        structure.add(EepromBlock.newBlock("PignonePosteriore[2]", Format.UINT8));
        structure.add(EepromBlock.newBlock("PignonePosteriore[3]", Format.UINT8));
        structure.add(EepromBlock.newBlock("PignonePosteriore[4]", Format.UINT8));
        structure.add(EepromBlock.newBlock("PignonePosteriore[5]", Format.UINT8));
        structure.add(EepromBlock.newBlock("PignonePosteriore[6]", Format.UINT8));
        structure.add(EepromBlock.newBlock("PignonePosteriore[7]", Format.UINT8));
        structure.add(EepromBlock.newBlock("PignonePosteriore[8]", Format.UINT8));
        structure.add(EepromBlock.newBlock("PignonePosteriore[9]", Format.UINT8));
        structure.add(EepromBlock.newBlock("PignonePosteriore[10]", Format.UINT8));
        structure.add(EepromBlock.newBlock("PignonePosteriore[11]", Format.UINT8));
        structure.add(EepromBlock.newBlock("PignonePosteriore[12]", Format.UINT8));
        structure.add(EepromBlock.newBlock("PignonePosteriore[13]", Format.UINT8));
        structure.add(EepromBlock.newBlock("PowZeroTaratura", Format.UINT8));
        structure.add(EepromBlock.newBlock("RPMtaratura", Format.UINT8));
        structure.add(EepromBlock.newBlock("ZeroPositionDin", Format.UINT8));
        structure.add(EepromBlock.newBlock("-", Format.UINT8));
        structure.add(EepromBlock.newBlock("-", Format.UINT8));
        structure.add(EepromBlock.newBlock("OffsetTorque", Format.UINT16));
        structure.add(EepromBlock.newBlock("SensorSign", Format.UINT8));
        structure.add(EepromBlock.newBlock("SogliaInizioRiduzione [rpm]", Format.UINT8));
        structure.add(EepromBlock.newBlock("SogliaFineRiduzione [rpm]", Format.UINT8));
        // Moves the address back 26 bytes, so the OTS entries below read from an earlier part of
        // the buffer.
        structure.add(EepromBlock.newGap(-26));

        // From here the entries reuse names from BLOCK 3 but are read at the addresses reached
        // after the gap above.
        structure.add(EepromBlock.newHeader("OTS"));
        structure.add(EepromBlock.newBlock("TimeRaffComp [min]", Format.UINT8));
        structure.add(EepromBlock.newBlock("Spindown a20 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Spindown b20 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Spindown c20 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Spindown d20 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Spindown a40 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Spindown b40 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Spindown c40 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Spindown d40 coeff.", Format.FLOAT32));
        structure.add(EepromBlock.newBlock("Original Spindown Time [ms]", Format.UINT16));
        structure.add(EepromBlock.newBlock("Last Spindown Time [ms]", Format.UINT16));
    }

    @Override
    public File getEepromFile(Context context) {
        // The folder is the app's own external files directory, in its Downloads subfolder, not
        // the shared public Downloads folder.
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(directory, DEFAULT_FILE_NAME);
    }

    /**
     * Decodes six little-endian bytes at addr as an unsigned value. Bytes past the end are left
     * out, and -1 is returned when addr itself is past the end.
     */
    private static long decodeUint48(byte[] values, int addr) {
        // An address at or past the end yields -1 instead of a partial value.
        if (addr >= values.length) {
            return -1;
        }
        long res = 0;
        // Byte i is shifted left by 8·i, so the first byte is the least significant. For example,
        // 01 02 00 00 00 00 gives 0x0201 = 513. The loop stops early at the end of the array,
        // leaving the missing high bytes at zero.
        for (int i = 0; i < 6 && addr + i < values.length; i++) {
            res += ((long) numberFromByte(values[addr + i])) << (8 * i);
        }
        return res;
    }

    @Override
    public String format(byte[] buffer) {
        StringBuilder sb = new StringBuilder();

        // Buffer index of the first field. Bytes 0 and 1 are never printed.
        int address = 2;
        for (EepromBlock block : structure) {
            // A new writer is built for each entry. It holds the whole buffer and an absolute
            // index into it, not a slice.
            BlockWriter writer = new BlockWriterBuilder(block)
                    .withAddress(address)
                    .withValues(buffer)
                    .create();

            // create() returns null for gaps, so a gap writes nothing here.
            if (writer != null) {
                writer.write(sb);
            }
            // Advanced whether or not anything was written. This is how gaps (including negative
            // ones) move the address, while headers with size 0 leave it unchanged.
            address += block.size();

            // Every entry, gaps included, ends with a line break. After a table, whose writer
            // already ended its last row, this leaves an empty line.
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * One entry of the layout. Which fields matter depends on format: tables use arraySize and
     * arrayDataFormat, gaps use gapSize, and the rest use only name and format.
     */
    static class EepromBlock {
        String name;
        /**
         * Holds one of the Format constants. size() and BlockWriterBuilder.create() both branch on
         * it.
         */
        int format;
        int arraySize;
        int arrayDataFormat;
        /**
         * Byte count a gap moves the address by. It may be negative.
         */
        int gapSize;

        /**
         * For fixed-size values. arraySize and gapSize stay 0, so size() depends only on format.
         */
        static EepromBlock newBlock(String name, int format) {
            EepromBlock res = new EepromBlock();
            res.name = name;
            res.format = format;
            return res;
        }

        /**
         * dataFormat sets both the per-element byte size through arrayDataSize() and how
         * TableBlockWriter decodes each element.
         */
        static EepromBlock newTableBlock(String name, int arraySize, int dataFormat) {
            EepromBlock res = new EepromBlock();
            res.name = name;
            res.format = Format.ARRAY;
            res.arraySize = arraySize;
            res.arrayDataFormat = dataFormat;
            return res;
        }

        /**
         * Leaves name null. No writer is ever created for a gap, so the name is never read.
         */
        static EepromBlock newGap(int size) {
            EepromBlock res = new EepromBlock();
            res.format = Format.GAP;
            res.gapSize = size;
            return res;
        }

        /**
         * Marks a section title. It reads no bytes, and size() returns 0 for it.
         */
        static EepromBlock newHeader(String text) {
            EepromBlock res = new EepromBlock();
            res.name = text;
            res.format = Format.HEADER;
            return res;
        }

        /**
         * Number of bytes the entry covers, which format() adds to the running address. Headers
         * and unknown formats fall through to 0.
         */
        int size() {
            if (format == Format.UINT8) {
                return 1;
            }
            if (format == Format.UINT16) {
                return 2;
            }
            if (format == Format.UINT24) {
                return 3;
            }
            if (format == Format.UINT32) {
                return 4;
            }
            if (format == Format.FLOAT32) {
                return 4;
            }
            if (format == Format.UINT48) {
                return 6;
            }
            if (format == Format.DATE) {
                // The year byte is later offset by 2000 in DateBlockWriter.
                return 3; // we have 1 byte for day, 1 for month, 1 for year, somehow the year can fit in one byte
            }
            if (format == Format.GAP) {
                // Returned as is, so a negative gap makes the running address go down.
                return gapSize;
            }
            if (format == Format.ARRAY) {
                // Element count times element width. For example, 252 × 2 = 504 for a UINT16
                // table.
                return arraySize * arrayDataSize();
            }

            return 0;
        }

        /**
         * Width of one table element. DATE, GAP, HEADER and ARRAY give 0 here.
         */
        int arrayDataSize() {
            if (arrayDataFormat == Format.UINT8) {
                return 1;
            }
            if (arrayDataFormat == Format.UINT16) {
                return 2;
            }
            if (arrayDataFormat == Format.UINT24) {
                return 3;
            }
            if (arrayDataFormat == Format.UINT32) {
                return 4;
            }
            if (arrayDataFormat == Format.FLOAT32) {
                return 4;
            }
            if (arrayDataFormat == Format.UINT48) {
                return 6;
            }
            return 0;
        }
    }

    /**
     * Plain int tags, compared with == throughout. New values need matching branches in size(),
     * arrayDataSize(), create() and the writers.
     */
    static class Format {
        static final int UINT8 = 0;
        static final int UINT16 = 1;
        static final int UINT24 = 2;
        static final int UINT32 = 3;
        static final int UINT48 = 4;
        static final int ARRAY = 5;
        static final int DATE = 6;
        static final int GAP = 7;
        static final int HEADER = 8;
        static final int FLOAT32 = 9;

        private Format() {}
    }

    /**
     * Gathers an entry, its address and the buffer, then picks the writer type in create().
     */
    static class BlockWriterBuilder {

        private final EepromBlock block;
        private int address;
        private byte[] values;

        BlockWriterBuilder(EepromBlock block) {
            this.block = block;
        }

        BlockWriterBuilder withAddress(int address) {
            this.address = address;
            return this;
        }

        BlockWriterBuilder withValues(byte[] values) {
            this.values = values;
            return this;
        }

        /**
         * Every numeric scalar type, float included, goes to ScalarBlockWriter. Only that writer
         * tells them apart when printing.
         */
        BlockWriter create() {
            if (block.format == Format.UINT8 || block.format == Format.UINT16
                    || block.format == Format.UINT24 || block.format == Format.UINT32
                    || block.format == Format.FLOAT32 || block.format == Format.UINT48) {
                return new ScalarBlockWriter(block, address, values);
            } else if (block.format == Format.ARRAY) {
                return new TableBlockWriter(block, address, values);
            } else if (block.format == Format.DATE) {
                return new DateBlockWriter(block, address, values);
            } else if (block.format == Format.HEADER) {
                return new HeaderBlockWriter(block, address, values);
            }
            // Reached for GAP and any unknown format. The caller must handle null.
            return null;
        }
    }

    /**
     * Each subclass prints one entry into the shared StringBuilder. The decode helpers read from
     * the whole buffer at absolute indices.
     */
    static abstract class BlockWriter {

        final EepromBlock block;
        final int address;
        final byte[] values;

        BlockWriter(EepromBlock block, int address, byte[] values) {
            this.block = block;
            this.address = address;
            this.values = values;
        }

        abstract void write(StringBuilder sb);

        /**
         * Little-endian decoding with the first byte least significant. Bytes past the end are
         * left out instead of throwing.
         */
        int decodeValue(int addr, int format) {
            // The -1 here is what callers print when a field starts beyond the dump.
            if (addr >= values.length) {
                return -1;
            }
            int res = 0;
            if (format == Format.UINT8) {
                res = numberFromByte(values[addr]);
            } else if (format == Format.UINT16) {
                // Example: bytes 34 12 (hex) give 0x34 + (0x12 << 8) = 0x1234 = 4660.
                res = numberFromByte(values[addr]);
                if (addr + 1 < values.length) {
                    res += (numberFromByte(values[addr + 1])) << 8;
                }
            } else if (format == Format.UINT24) {
                res = numberFromByte(values[addr]);
                if (addr + 1 < values.length) {
                    res += (numberFromByte(values[addr + 1])) << 8;
                }
                if (addr + 2 < values.length) {
                    res += (numberFromByte(values[addr + 2])) << 16;
                }
            } else if (format == Format.UINT32) {
                res = numberFromByte(values[addr]);
                for (int i = 0; i < 2; i++) {
                    if (addr + 1 + i < values.length) {
                        res += (numberFromByte(values[addr + 1 + i])) << 8;
                    }
                }
                if (addr + 3 < values.length) {
                    res += (numberFromByte(values[addr + 3])) << 8;
                }
            } else if (format == Format.UINT48) {
                res = (int) decodeUint48(values, addr);
            }
            return res;
        }

        /**
         * Copies four bytes starting at addr and reads them as a float. The format argument is not
         * used.
         */
        float decodeFloatValue(int addr, int format) {
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                bytes[i] = values[addr + i];
            }
            // Little-endian order, matching the integer decoders. For example, 00 00 80 3F gives
            // 1.0.
            return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat(0);
        }

        /**
         * Shows the raw bytes of a field as bracketed hex pairs in buffer order, next to the
         * decoded value. It returns an empty string when addr is past the end.
         */
        String decodeStringValue(int addr, int format) {
            StringBuilder sb = new StringBuilder();
            if (addr >= values.length) {
                return "";
            }
            if (format == Format.UINT8) {
                int b = numberFromByte(values[addr]);
                sb.append("[").append(byteToHexString(b)).append("]");
            } else if (format == Format.UINT16) {
                int b1 = numberFromByte(values[addr]);
                sb.append("[").append(byteToHexString(b1)).append("]");
                if (addr + 1 < values.length) {
                    int b2 = numberFromByte(values[addr + 1]);
                    sb.append(" [").append(byteToHexString(b2)).append("]");
                }
            } else if (format == Format.UINT24) {
                int b1 = numberFromByte(values[addr]);
                sb.append("[").append(byteToHexString(b1)).append("]");
                if (addr + 1 < values.length) {
                    int b2 = numberFromByte(values[addr + 1]);
                    sb.append(" [").append(byteToHexString(b2)).append("]");
                }
                if (addr + 2 < values.length) {
                    int b3 = numberFromByte(values[addr + 2]);
                    sb.append(" [").append(byteToHexString(b3)).append("]");
                }
            } else if (format == Format.UINT32 || format == Format.FLOAT32) {
                // Floats and 32-bit integers both cover four bytes, so they share this dump.
                int b1 = numberFromByte(values[addr]);
                sb.append("[").append(byteToHexString(b1)).append("]");
                for (int i = 0; i < 2; i++) {
                    if (addr + 1 + i < values.length) {
                        int b2 = numberFromByte(values[addr + 1 + i]);
                        sb.append(" [").append(byteToHexString(b2)).append("]");
                    }
                }
                if (addr + 3 < values.length) {
                    int b3 = numberFromByte(values[addr + 3]);
                    sb.append(" [").append(byteToHexString(b3)).append("]");
                }
            } else if (format == Format.UINT48) {
                // Prints bytes addr through addr+5, skipping any that fall past the end.
                int b1 = numberFromByte(values[addr]);
                sb.append("[").append(byteToHexString(b1)).append("]");
                for (int i = 0; i < 4; i++) {
                    if (addr + 1 + i < values.length) {
                        int b2 = numberFromByte(values[addr + 1 + i]);
                        sb.append(" [").append(byteToHexString(b2)).append("]");
                    }
                }
                if (addr + 5 < values.length) {
                    int b3 = numberFromByte(values[addr + 5]);
                    sb.append(" [").append(byteToHexString(b3)).append("]");
                }
            }
            return sb.toString();
        }
    }

    /**
     * Prints one line: name, a tab, "@", the hex address, ":", a tab, the decoded value, a tab,
     * then the raw hex bytes.
     */
    static class ScalarBlockWriter extends BlockWriter {

        ScalarBlockWriter(EepromBlock block, int address, byte[] values) {
            super(block, address, values);
        }

        @Override
        void write(StringBuilder sb) {
            sb.append(block.name).append("\t@").append(byteToHexString(address)).append(":\t");
            if (block.format == Format.FLOAT32) {
                float value = decodeFloatValue(address, block.format);
                // Up to four decimals with no trailing zeros. For example, 1.5 prints as "1.5" and
                // 0.123456 as "0.1235".
                DecimalFormat format = new DecimalFormat("#.####");
                sb.append(format.format(value));
            } else if (block.format == Format.UINT48) {
                // Goes straight to decodeUint48 and prints the long, avoiding decodeValue's int
                // return type.
                sb.append(decodeUint48(values, address));
            } else {
                int value = decodeValue(address, block.format);
                sb.append(value);
            }
            sb.append("\t");
            // Uses the same address and format as the value, so the hex bytes always match the
            // decoded number.
            sb.append(decodeStringValue(address, block.format));
        }
    }

    /**
     * Prints a title line with the start address, then the elements in rows, decoding each with
     * the table's element format.
     */
    static class TableBlockWriter extends BlockWriter {
        /**
         * With 252 elements this gives exactly 14 full rows.
         */
        static final int COLUMNS = 18;

        TableBlockWriter(EepromBlock block, int address, byte[] values) {
            super(block, address, values);
        }

        @Override
        void write(StringBuilder sb) {
            sb.append(block.name).append("\t@")
                    .append(byteToHexString(address))
                    .append("\n");
            int addr = address;

            // addr advances by one element width each time, so element i is read at address + i ×
            // arrayDataSize().
            for (int i = 0; i < block.arraySize; i++) {
                // format by columns
                int value = decodeValue(addr, block.arrayDataFormat);
                // A tab separates values within a row, but none is put before the first value of a
                // row.
                if (i % COLUMNS != 0) {
                    sb.append("\t");
                }
                sb.append(value);
                // Ends the row after every 18th value (indices 17, 35, …). A table whose length is
                // not a multiple of 18 leaves its last row open, and format()'s newline closes it.
                if (i % COLUMNS == (COLUMNS - 1)) {
                    sb.append("\n");
                }
                // Uses the table's own element width, so a UINT8 table steps by 1 and a UINT16
                // table by 2.
                addr += block.arrayDataSize();
            }
        }
    }

    /**
     * Reads three consecutive single bytes as day, month and year and prints them as
     * day/month/year.
     */
    static class DateBlockWriter extends BlockWriter {

        DateBlockWriter(EepromBlock block, int address, byte[] values) {
            super(block, address, values);
        }

        @Override
        void write(StringBuilder sb) {
            sb.append(block.name).append("\t@").append(byteToHexString(address)).append(":\t");
            int a = address;
            int day = decodeValue(a, Format.UINT8);
            a++;
            int month = decodeValue(a, Format.UINT8);
            a++;
            // Year is stored as an offset from 2000. For example, a byte of 16 (decimal) prints as
            // 2016. If the date lies past the end of the buffer, each decode returns -1, giving
            // -1/-1/1999.
            int year = decodeValue(a, Format.UINT8) + 2000;
            sb.append(day).append("/").append(month).append("/").append(year);
        }
    }

    /**
     * Writes only the section title. It reads nothing from the buffer, and its size of 0 keeps the
     * address unchanged.
     */
    static class HeaderBlockWriter extends BlockWriter {

        HeaderBlockWriter(EepromBlock block, int address, byte[] values) {
            super(block, address, values);
        }

        @Override
        void write(StringBuilder sb) {
            // Dashes on both sides make section boundaries easy to find in the saved file.
            sb.append("-------------------- ").append(block.name).append(" --------------------");
        }
    }
}
