/*
 * Immutable track sample holding distance, elevation, coordinates and slope, which can be passed
 * between Android components as a Parcel. Identity rests on the coordinates alone: equals and
 * hashCode read only latitude and longitude, so two samples at the same spot with different
 * distance or elevation count as equal.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class InternalPoint implements Parcelable {

	public final double elevation;
	public final double distance;
	public final double latitude;
	public final double longitude;
	public final double slope;

	public InternalPoint(final double distance, final double elevation, final double latitude, final double longitude, final double slope) {
		this.distance = distance;
		this.elevation = elevation;
		this.latitude = latitude;
		this.longitude = longitude;
		this.slope = slope;
	}

	/**
	 * Reads the doubles in exactly the order writeToParcel writes them; reordering either side
	 * would silently swap field values.
	 */
	private InternalPoint(Parcel in) {
		distance = in.readDouble();
		elevation = in.readDouble();
		latitude = in.readDouble();
		longitude = in.readDouble();
		slope = in.readDouble();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof InternalPoint)) {
			return false;
		}
		InternalPoint other = (InternalPoint) obj;
		// Comparing raw bit patterns makes NaN equal to NaN and keeps 0.0 apart from -0.0, which
		// matches what hashCode does.
		if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude)) {
			return false;
		}
		if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(latitude);
		// Folds each 64-bit pattern into 32 bits by XOR of its halves, using the same two fields
		// as equals.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(distance);
		dest.writeDouble(elevation);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeDouble(slope);
	}

	public static final Creator<InternalPoint> CREATOR = new Creator<InternalPoint>() {
		@Override
		public InternalPoint createFromParcel(Parcel source) {
			return new InternalPoint(source);
		}

		@Override
		public InternalPoint[] newArray(int size) {
			return new InternalPoint[size];
		}
	};
}
