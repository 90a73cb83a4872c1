/*
 * Holds a country's id, code and display name and sends them between components as a parcel. The
 * Parcel constructor reads the three strings in the same order writeToParcel writes them, and
 * CREATOR feeds parcels to that constructor.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country offered in the billing address form.
 */
public class Country implements Parcelable {

	private String id;
	private String code;
	private String name;

	public Country() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(code);
		dest.writeString(name);
	}

	/**
	 * Any of the three strings may be null. Reordering the reads here without reordering the
	 * writes would swap values.
	 */
	protected Country(Parcel in) {
		id = in.readString();
		code = in.readString();
		name = in.readString();
	}

	public static final Creator<Country> CREATOR = new Creator<Country>() {
		@Override
		public Country createFromParcel(Parcel in) {
			return new Country(in);
		}

		@Override
		public Country[] newArray(int size) {
			return new Country[size];
		}
	};
}
