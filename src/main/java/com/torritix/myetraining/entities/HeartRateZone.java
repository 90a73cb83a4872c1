/*
 * Holds one heart rate zone as a plain bean (an id, lower and upper bounds, a name and a color
 * string), with value equality and Parcel support so it can be passed between Android components.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A heart rate zone of the user, bounds in bpm. Equality uses id and name only, as PowerZone.
 */
public class HeartRateZone implements Parcelable {

	private long id;
	private int lowerBound;
	private int upperBound;
	private String name;
	private String color;

	public HeartRateZone() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getLowerBound() {
		return lowerBound;
	}

	public void setLowerBound(int lowerBound) {
		this.lowerBound = lowerBound;
	}

	public int getUpperBound() {
		return upperBound;
	}

	public void setUpperBound(int upperBound) {
		this.upperBound = upperBound;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing getClass rather than using instanceof means no subclass ever equals a
		// HeartRateZone, so equals stays symmetric.
		if (o == null || getClass() != o.getClass()) return false;

		HeartRateZone zone = (HeartRateZone) o;

		if (id != zone.id) return false;
		// Names compare null-safely: two null names match, and a null and a non-null name do not;
		// bounds and color are ignored.
		return !(name != null ? !name.equals(zone.name) : zone.name != null);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR of its halves, e.g. id 5 gives 5 and id 2^32
		// gives 1; zones equal under equals share an id, so they share a hash.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor must read these fields back in this same order and type.
		dest.writeLong(id);
		dest.writeInt(lowerBound);
		dest.writeInt(upperBound);
		dest.writeString(name);
		dest.writeString(color);
	}

	protected HeartRateZone(Parcel in) {
		id = in.readLong();
		lowerBound = in.readInt();
		upperBound = in.readInt();
		name = in.readString();
		color = in.readString();
	}

	public static final Creator<HeartRateZone> CREATOR = new Creator<HeartRateZone>() {
		@Override
		public HeartRateZone createFromParcel(Parcel in) {
			return new HeartRateZone(in);
		}

		@Override
		public HeartRateZone[] newArray(int size) {
			return new HeartRateZone[size];
		}
	};
}
