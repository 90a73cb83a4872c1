/*
 * Describes one trainer device and carries it between Android components as a Parcelable. It holds
 * four coefficients, level data, numeric codes, serial data, a name, a family, a unit and several
 * flags. The private from method and writeToParcel must walk the fields in the same fixed order,
 * which differs from declaration order. Equality rests on id, name and type. Static helpers test a
 * numeric code against fixed code lists. Instance helpers apply those tests, or similar ones, to
 * this trainer's code, type and levels.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Trainer implements Parcelable {

    /**
     * Rebuilds a trainer through from, so any value added to writeToParcel must also be read there
     * at the same position.
     */
    public static final Creator<Trainer> CREATOR = new Creator<Trainer>() {

        public Trainer createFromParcel(Parcel source) {
            return Trainer.from(source);
        }

        public Trainer[] newArray(int size) {
            return new Trainer[size];
        }

    };

    private double coefficientA;
    private double coefficientB;
    private double coefficientC;
    private double coefficientD;
    private int code;
    private int conconiLevel;
    private int eventsNumber;
    private boolean gearCadence;
    private String family;
    private int ftpTestLevel;
    private long id;
    private int levels;
    private int minLevel;
    private String name;
    private int parameter1;
    private int parameter2;
    private int parameter3;
    private int rollDiameter;
    /**
     * The only boxed field; a null serial is written as 0 and read back as 0, so null does not
     * survive parcelling.
     */
    private Long serial;
    private String serialUnit;
    private String serialString;
    private String unit;
    private int type;
    private int qrCode;
    private boolean ftms;
    private boolean ftmsRw;
    private String bleName;

    public boolean isGearCadence() {
        return gearCadence;
    }

    public void setGearCadence(boolean gearCadence) {
        this.gearCadence = gearCadence;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public double getA() {
        return coefficientA;
    }

    public void setA(double coefficientA) {
        this.coefficientA = coefficientA;
    }

    public double getB() {
        return coefficientB;
    }

    public void setB(double coefficientB) {
        this.coefficientB = coefficientB;
    }

    public double getC() {
        return coefficientC;
    }

    public void setC(double coefficientC) {
        this.coefficientC = coefficientC;
    }

    public int getConconiLevel() {
        return conconiLevel;
    }

    public void setConconiLevel(int conconiLevel) {
        this.conconiLevel = conconiLevel;
    }

    public double getD() {
        return coefficientD;
    }

    public void setD(double coefficientD) {
        this.coefficientD = coefficientD;
    }

    public int getEventsNumber() {
        return eventsNumber;
    }

    public void setEventsNumber(int eventsNumber) {
        this.eventsNumber = eventsNumber;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public boolean isFtms() {
        return ftms;
    }

    public void setFtms(boolean ftms) {
        this.ftms = ftms;
    }

    public boolean isFtmsRw() {
        return ftmsRw;
    }

    public void setFtmsRw(boolean ftmsRw) {
        this.ftmsRw = ftmsRw;
    }

    public int getFtpTestLevel() {
        return ftpTestLevel;
    }

    public void setFtpTestLevel(int ftpTestLevel) {
        this.ftpTestLevel = ftpTestLevel;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getLevels() {
        return levels;
    }

    public void setLevels(int levels) {
        this.levels = levels;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public void setMinLevel(int minLevel) {
        this.minLevel = minLevel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getP1() {
        return parameter1;
    }

    public void setP1(int parameter1) {
        this.parameter1 = parameter1;
    }

    public int getP2() {
        return parameter2;
    }

    public void setP2(int parameter2) {
        this.parameter2 = parameter2;
    }

    public int getP3() {
        return parameter3;
    }

    public void setP3(int parameter3) {
        this.parameter3 = parameter3;
    }

    public int getRollDiameter() {
        return rollDiameter;
    }

    public void setRollDiameter(int rollDiameter) {
        this.rollDiameter = rollDiameter;
    }

    @Deprecated
    public Long getSerial() {
        return serial;
    }


    @Deprecated
    public void setSerial(Long serial) {
        this.serial = serial;
    }

    public String getSerialString() {
        return serialString;
    }

    public void setSerialString(String serialString) {
        this.serialString = serialString;
    }

    public String getSerialUnit() {
        return serialUnit;
    }

    public void setSerialUnit(String serialUnit) {
        this.serialUnit = serialUnit;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getQrCode() {
        return qrCode;
    }

    public void setQrCode(int qrCode) {
        this.qrCode = qrCode;
    }

    public int getMaxLevel() {
        // When minLevel is 0, one is subtracted from levels, and the result is never negative.
        // Example: levels 10 with minLevel 0 gives 9; levels 10 with minLevel 1 gives 10; levels 0
        // with minLevel 0 gives -1, clamped to 0.
        int levels = this.levels + (this.minLevel == 0 ? -1 : 0);
        return Math.max(0, levels);
    }

    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    private static Trainer from(Parcel source) {
        // Reads values in the exact order writeToParcel writes them, mixing doubles, ints, longs,
        // bytes and strings. Reordering either side shifts every later read, and one misaligned
        // double or long corrupts all the values after it.
        Trainer t = new Trainer();
        t.setA(source.readDouble());
        t.setB(source.readDouble());
        t.setC(source.readDouble());
        t.setCode(source.readInt());
        t.setConconiLevel(source.readInt());
        t.setD(source.readDouble());
        t.setEventsNumber(source.readInt());
        t.setFamily(source.readString());
        // Booleans travel as single bytes; any nonzero byte reads as true.
        t.setFtms(source.readByte() != 0);
        t.setFtpTestLevel(source.readInt());
        t.setGearCadence(source.readByte() != 0);
        t.setId(source.readLong());
        t.setLevels(source.readInt());
        t.setMinLevel(source.readInt());
        t.setName(source.readString());
        t.setP1(source.readInt());
        t.setP2(source.readInt());
        t.setP3(source.readInt());
        t.setRollDiameter(source.readInt());
        // A long is always read and autoboxed, so a serial that was null before writing comes back
        // as 0.
        t.setSerial(source.readLong());
        t.setSerialUnit(source.readString());
        t.setSerialString(source.readString());
        t.setType(source.readInt());
        t.setUnit(source.readString());
        // ftmsRw and bleName follow unit on both sides, so the two methods stay aligned only if
        // they extend in the same place.
        t.setFtmsRw(source.readByte() != 0);
        t.setBleName(source.readString());
        return t;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(coefficientA);
        dest.writeDouble(coefficientB);
        dest.writeDouble(coefficientC);
        dest.writeInt(code);
        dest.writeInt(conconiLevel);
        dest.writeDouble(coefficientD);
        dest.writeInt(eventsNumber);
        dest.writeString(family);
        dest.writeByte((byte) (ftms ? 1 : 0));
        dest.writeInt(ftpTestLevel);
        dest.writeByte((byte) (gearCadence ? 1 : 0));
        dest.writeLong(id);
        dest.writeInt(levels);
        dest.writeInt(minLevel);
        dest.writeString(name);
        dest.writeInt(parameter1);
        dest.writeInt(parameter2);
        dest.writeInt(parameter3);
        dest.writeInt(rollDiameter);
        // Unboxing a null Long would throw, so null is written as 0 instead.
        dest.writeLong(serial != null ? serial : 0L);
        dest.writeString(serialUnit);
        dest.writeString(serialString);
        dest.writeInt(type);
        dest.writeString(unit);
        dest.writeByte((byte) (ftmsRw ? 1 : 0));
        dest.writeString(bleName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof Trainer)) {
            return false;
        }

        Trainer other = (Trainer) obj;

        // Identity is id, name and type together. Coefficients, levels, codes and serial data are
        // ignored, so two trainers differing only in code compare equal.
        if (id != other.id) {
            return false;
        }

        if (name == null) {

            if (other.name != null) {
                return false;
            }

        } else if (!name.equals(other.name)) {
            return false;
        }

        if (type != other.type) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XORing its high and low halves, the same three fields
        // as equals feeding the hash.
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + type;
        return result;
    }

    /**
     * @return true if the device {@code type} has a integrated ergometer, false otherwise
     */
    public static boolean hasIntegratedErgometer(int type) {
        // A linear scan of ten fixed codes; for example, type 91 gives true and type 72 gives
        // false.
        int[] trainers = {73, 11, 76, 69, 84, 85, 87, 91, 92, 93};

        for (int current : trainers)
            if (current == type)
                return true;

        return false;
    }

    /**
     * Returns false if the passed trainer code is one of the listed
     * integrated ergometers, true otherwise
     */
    public static boolean isIntegratedErgometerNullable(int type) {
        // This list repeats only the first seven codes of hasIntegratedErgometer. So 73 gives
        // false here while hasIntegratedErgometer gives true, and 91, 92 and 93 give true from
        // both methods.
        int[] trainers = {73, 11, 76, 69, 84, 85, 87};

        for (int current : trainers)
            if (current == type)
                return false;

        return true;
    }

    public static boolean supportsSmoothing(final int trainerCode) {
        // Eight fixed codes; 73 is the only one of them that hasHighPowerReduce does not also
        // accept.
        return trainerCode == 73
                || trainerCode == 72
                || trainerCode == 86
                || trainerCode == 94
                || trainerCode == 98
                || trainerCode == 99
                || trainerCode == 102
                || trainerCode == 104;
    }

    public boolean supportsSmoothing() {
        // The static check applied to this trainer's code field.
        return supportsSmoothing(this.code);
    }

    public boolean hasHighPowerReduce() {
        // Tests the code field against nine fixed codes: every supportsSmoothing code except 73,
        // plus 52 and 67.
        return (code == 72 || code == 52 || code == 86 || code == 67 || code == 94 || code == 98 || code == 99 || code == 102
                || code == 104);
    }

    public boolean canChangeLevel() {
        // A trainer of any type other than 1 can always change level. A type-1 trainer can only if
        // it has more than one level and its code is not 11, 76 or 84. Example: type 1 with levels
        // 1 gives false; type 1, levels 5, code 9 gives true; type 2, levels 0 gives true.
        return (this.type != 1 ||
                (this.levels > 1
                        && this.code != 11
                        && this.code != 76
                        && this.code != 84));
    }

    public boolean supportsAutoCalibration() {
        int trainerCode = getCode();
        // Twenty fixed codes, searched in order; the loop stops at the first match. Code 0, the
        // default of an unset trainer, is not listed and gives false.
        int[] supportedTrainers = new int[]{9, 78, 77, 71, 74, 48, 65, 49, 50, 47, 64, 51, 66, 52, 67, 70, 82, 83,
                88, 97};

        boolean res = false;
        for (int i = 0; i < supportedTrainers.length; i++) {
            if (supportedTrainers[i] == trainerCode) {
                res = true;
                break;
            }
        }
        return res;
    }

    public boolean supportsRealMapRW() {
        int trainerCode = getCode();
        // The same search over twenty-four codes. Many of them also appear in
        // supportsAutoCalibration (78, 77 and 97, for example), while 72 and 86 appear only here.
        int[] supportedTrainers = new int[]{78, 77, 71, 74, 65, 64, 66, 67, 82, 83, 88, 72, 86, 96, 94, 95, 97, 98,
                99, 100, 101, 102, 103, 104};

        boolean res = false;
        for (int i = 0; i < supportedTrainers.length; i++) {
            if (supportedTrainers[i] == trainerCode) {
                res = true;
                break;
            }
        }

        return res;
    }
}
