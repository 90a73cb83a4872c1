/*
 * Pairs a province code with its name as a Parcelable bean, so lists of provinces can be handed
 * between Android components.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A province (state) of a country, offered in the billing address form.
 */
public class Province implements Parcelable {

	private String code;
	private String name;

	public Province() {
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
		// Code goes first, then name; the Parcel constructor reads them back in this order, and
		// either may be null.
		dest.writeString(code);
		dest.writeString(name);
	}

	protected Province(Parcel in) {
		code = in.readString();
		name = in.readString();
	}

	public static final Creator<Province> CREATOR = new Creator<Province>() {
		@Override
		public Province createFromParcel(Parcel in) {
			return new Province(in);
		}

		@Override
		public Province[] newArray(int size) {
			return new Province[size];
		}
	};
}
