/*
 * Describes a trainer record with a string id, a code, a name and a unit type, plus a list of
 * firmware revisions. It parcels the whole tree. writeToParcel writes the four strings and then
 * the list. The Parcel constructor reads them back in the same order, rebuilding each nested
 * FirmwareRevision through that class's own CREATOR.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class UpgradoTrainer implements Parcelable {
    private String id;
    private String eliteTrainerCode;
    private String name;
    private String unitType;

    /**
     * Starts as an empty list, so a newly built instance returns a non-null list until
     * setFirmwares replaces it.
     */
    private List<FirmwareRevision> firmwares = new ArrayList<>();

    public UpgradoTrainer() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEliteTrainerCode() {
        return eliteTrainerCode;
    }

    public void setEliteTrainerCode(String eliteTrainerCode) {
        this.eliteTrainerCode = eliteTrainerCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnitType() {
        return unitType;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    public List<FirmwareRevision> getFirmwares() {
        return firmwares;
    }

    public void setFirmwares(List<FirmwareRevision> firmwares) {
        this.firmwares = firmwares;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.eliteTrainerCode);
        dest.writeString(this.name);
        dest.writeString(this.unitType);
        // Each element writes itself through its own writeToParcel. A null list is written as null
        // and read back as null rather than empty.
        dest.writeTypedList(this.firmwares);
    }

    protected UpgradoTrainer(Parcel in) {
        this.id = in.readString();
        this.eliteTrainerCode = in.readString();
        this.name = in.readString();
        this.unitType = in.readString();
        // Must pair with writeTypedList above and use the element type's CREATOR; any other
        // creator would misread the elements.
        this.firmwares = in.createTypedArrayList(FirmwareRevision.CREATOR);
    }

    /**
     * Required by the Parcelable contract; rebuilds each instance through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<UpgradoTrainer> CREATOR = new Parcelable.Creator<UpgradoTrainer>() {
        @Override
        public UpgradoTrainer createFromParcel(Parcel source) {
            return new UpgradoTrainer(source);
        }

        @Override
        public UpgradoTrainer[] newArray(int size) {
            return new UpgradoTrainer[size];
        }
    };

    /**
     * One firmware entry holding only a hardware revision string, parcelled as that single string.
     */
    public static class FirmwareRevision implements Parcelable {
        private String hardwareRevision;

        public FirmwareRevision() {
        }

        public String getHardwareRevision() {
            return hardwareRevision;
        }

        public void setHardwareRevision(String hardwareRevision) {
            this.hardwareRevision = hardwareRevision;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.hardwareRevision);
        }

        protected FirmwareRevision(Parcel in) {
            this.hardwareRevision = in.readString();
        }

        /**
         * Used by the outer class when it rebuilds its firmware list from a parcel.
         */
        public static final Parcelable.Creator<FirmwareRevision> CREATOR = new Parcelable.Creator<FirmwareRevision>() {
            @Override
            public FirmwareRevision createFromParcel(Parcel source) {
                return new FirmwareRevision(source);
            }

            @Override
            public FirmwareRevision[] newArray(int size) {
                return new FirmwareRevision[size];
            }
        };
    }
}
