/*
 * Carries one pedaling sample: an int array of power readings plus cadence, heart rate, speed,
 * resistance, an index, notes and a date, as a bean that can cross Android components through a
 * Parcel. writeToParcel and the Parcel constructor form a pair that must list the fields in the
 * same order and with the same types.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One packet of pedaling analysis: the power readings over a pedal revolution with the cadence,
 * heart rate, speed and resistance at that moment, as stored in the PedalingPackageData table.
 */
public class PedalingPackageData implements Parcelable {

	private long id;
	private int cadence;
	private int heartRate;
	private double speed;
	private int index;
	/**
	 * The array is kept by reference: the getter and setter neither copy nor check it, so callers
	 * share the same array.
	 */
	private int[] powers;
	private int resistance;
	private String notes;
	private Date date;

	public PedalingPackageData() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getCadence() {
		return cadence;
	}

	public void setCadence(int cadence) {
		this.cadence = cadence;
	}

	public int getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int[] getPowers() {
		return powers;
	}

	public void setPowers(int[] powers) {
		this.powers = powers;
	}

	public int getResistance() {
		return resistance;
	}

	public void setResistance(int resistance) {
		this.resistance = resistance;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(cadence);
		dest.writeInt(heartRate);
		dest.writeDouble(speed);
		dest.writeInt(index);
		// A null array is written with length -1, and createIntArray reads it back as null.
		dest.writeIntArray(powers);
		dest.writeInt(resistance);
		dest.writeString(notes);
		// Date has no direct Parcel form, so it travels as epoch milliseconds, with -1 standing
		// for null.
		dest.writeLong(date != null ? date.getTime() : -1);
	}

	protected PedalingPackageData(Parcel in) {
		id = in.readLong();
		cadence = in.readInt();
		heartRate = in.readInt();
		speed = in.readDouble();
		index = in.readInt();
		powers = in.createIntArray();
		resistance = in.readInt();
		notes = in.readString();
		long time = in.readLong();
		// Maps the -1 marker back to a null date; any other value becomes a new Date.
		date = time != -1 ? new Date(time) : null;
	}

	public static final Creator<PedalingPackageData> CREATOR = new Creator<PedalingPackageData>() {
		@Override
		public PedalingPackageData createFromParcel(Parcel in) {
			return new PedalingPackageData(in);
		}

		@Override
		public PedalingPackageData[] newArray(int size) {
			return new PedalingPackageData[size];
		}
	};
}
