/*
 * Carries program filter values between screens through a parcel. The private constructor reads
 * the nine fields in exactly the order writeToParcel writes them, and CREATOR hands parcels to
 * that constructor, so any new field must be added at the same position in both places. The
 * setters do no checking, so each bound keeps whatever the caller sets.
 */
package com.torritix.myetraining.db;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains the criteria to filter programs. Every bound is -1 when unset and an empty or null
 * name or folder does not filter. It can be turned into a parcel for being used as an activity
 * argument.
 */
public class ProgramSearchCriteria implements Parcelable {

    /**
     * The platform finds this object by the exact field name CREATOR when rebuilding criteria from
     * a parcel, so it must stay public, static and named this way.
     */
    public static final Creator<ProgramSearchCriteria> CREATOR = new Creator<ProgramSearchCriteria>() {
        @Override
        public ProgramSearchCriteria createFromParcel(Parcel source) {
            return new ProgramSearchCriteria(source);
        }

        @Override
        public ProgramSearchCriteria[] newArray(int size) {
            return new ProgramSearchCriteria[size];
        }
    };

    /**
     * Starts at 0, unlike the bounds, which start at -1. A default-constructed criteria therefore
     * carries type 0 and no active bound.
     */
    private int type = 0;
    private String name;
    private String folder;
    private int minAveragePower = -1;
    private int maxAveragePower = -1;
    private int minDistance = -1;
    private int maxDistance = -1;
    private int minTime = -1;
    private int maxTime = -1;

    public ProgramSearchCriteria() {
    }

    /**
     * Reads type, name and folder, then the six bounds, min before max, for power, distance and
     * time. A mismatch with writeToParcel would put every later value into the wrong field.
     */
    private ProgramSearchCriteria(Parcel source) {
        this.type = source.readInt();
        this.name = source.readString();
        this.folder = source.readString();
        this.minAveragePower = source.readInt();
        this.maxAveragePower = source.readInt();
        this.minDistance = source.readInt();
        this.maxDistance = source.readInt();
        this.minTime = source.readInt();
        this.maxTime = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeInt(type);
        // Strings may be null, and the parcel keeps null distinct from empty, so an unset name
        // comes back null after the round trip.
        destination.writeString(name);
        destination.writeString(folder);
        destination.writeInt(minAveragePower);
        destination.writeInt(maxAveragePower);
        destination.writeInt(minDistance);
        destination.writeInt(maxDistance);
        destination.writeInt(minTime);
        destination.writeInt(maxTime);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public int getMinAveragePower() {
        return minAveragePower;
    }

    public void setMinAveragePower(int minAveragePower) {
        this.minAveragePower = minAveragePower;
    }

    public int getMaxAveragePower() {
        return maxAveragePower;
    }

    public void setMaxAveragePower(int maxAveragePower) {
        this.maxAveragePower = maxAveragePower;
    }

    public int getMinDistance() {
        return minDistance;
    }

    public void setMinDistance(int minDistance) {
        this.minDistance = minDistance;
    }

    public int getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(int maxDistance) {
        this.maxDistance = maxDistance;
    }

    public int getMinTime() {
        return minTime;
    }

    public void setMinTime(int minTime) {
        this.minTime = minTime;
    }

    public int getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(int maxTime) {
        this.maxTime = maxTime;
    }
}
