/*
 * Mutable power zone with an id, integer bounds, a name and a color, which can travel between
 * Android components as a Parcel. Equality uses id and name, while hashCode uses id alone, so
 * equal zones always share a hash.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class PowerZone implements Parcelable{

	private long id;
	private int min;
	private String name;
	private int max;
	private String color;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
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
		// Comparing getClass means an instance of a subclass never equals a PowerZone.
		if (o == null || getClass() != o.getClass()) return false;

		PowerZone powerZone = (PowerZone) o;

		if (id != powerZone.id) return false;
		// Null-safe name check: two null names match, and a null name against a non-null one does
		// not.
		return !(name != null ? !name.equals(powerZone.name) : powerZone.name != null);

	}

	@Override
	public int hashCode() {
		// XOR folds the long into an int; for example, id 4294967297 XOR 1 gives 4294967296, which
		// truncates to 0.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(min);
		dest.writeString(name);
		dest.writeInt(max);
		dest.writeString(color);
	}

	public PowerZone() {
	}

	/**
	 * Fields are read in the same order writeToParcel writes them.
	 */
	protected PowerZone(Parcel in) {
		id = in.readLong();
		min = in.readInt();
		name = in.readString();
		max = in.readInt();
		color = in.readString();
	}

	public static final Creator<PowerZone> CREATOR = new Creator<PowerZone>() {
		@Override
		public PowerZone createFromParcel(Parcel in) {
			return new PowerZone(in);
		}

		@Override
		public PowerZone[] newArray(int size) {
			return new PowerZone[size];
		}
	};
}
