/*
 * Holds one video package's id, name, price, in-app item code and date, and carries them across
 * Android parcels. Identity rests on the id alone: equals and hashCode ignore every other field.
 * getWsId and setWsId are the accessors for that same id. writeToParcel and the private Parcel
 * constructor must keep the same field order.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class VideoPackage implements RealVideoComponent {

    public VideoPackage() {

    }

	private long id;
	private String name;
	private double price;
	private String inAppItemCode;
	private Date date;

	/**
	 * Exposes the id field under the wsId name; there is no separate wsId field.
	 */
	public long getWsId() {
		return id;
	}

	public void setWsId(long wsId) {
		this.id = wsId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getInAppItemCode() {
		return inAppItemCode;
	}

	public void setInAppItemCode(String inAppItemCode) {
		this.inAppItemCode = inAppItemCode;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("VideoPackage [id=").append(id).append(", name=").append(name).append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof VideoPackage)) {
			return false;
		}
		VideoPackage other = (VideoPackage) obj;
		if (id != other.id) {
			return false;
		}
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Date is written as a Serializable and cast back on reading. The constructor below
		// must read in this same order: date, id, item code, name, price.
		dest.writeSerializable(date);
		dest.writeLong(id);
		dest.writeString(inAppItemCode);
		dest.writeString(name);
		dest.writeDouble(price);
	}

	public static final Parcelable.Creator<VideoPackage> CREATOR = new Parcelable.Creator<VideoPackage>() {
		public VideoPackage createFromParcel(Parcel in) {
			return new VideoPackage(in);
		}

		public VideoPackage[] newArray(int size) {
			return new VideoPackage[size];
		}
	};

	/**
	 * Called only from CREATOR; its reads must mirror the order in writeToParcel.
	 */
	private VideoPackage(Parcel dest) {
		this.date = (Date) dest.readSerializable();
		this.id = dest.readLong();
		this.inAppItemCode = dest.readString();
		this.name = dest.readString();
		this.price = dest.readDouble();
	}
}
