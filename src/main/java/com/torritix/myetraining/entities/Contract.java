/*
 * Holds one contract record, with its type, date, version, accepted version, accept date and URL,
 * and passes it between Android components as a Parcelable. CREATOR calls the Parcel constructor,
 * which reads the fields in the exact order writeToParcel writes them. Dates travel as epoch
 * milliseconds, with -1 standing for null.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Contract implements Parcelable {

	/**
	 * Values meant for the type field; type itself is a free String, so nothing in this class
	 * enforces them.
	 */
	public static final String TYPE_EULA = "TERMS_AND_CONDITIONS";
	public static final String TYPE_PRIVACY = "PRIVACY";
	public static final String TYPE_NEWSLETTER = "NEWSLETTER";

	public static final Creator<Contract> CREATOR = new Creator<Contract>() {
		@Override
		public Contract createFromParcel(Parcel in) {
			return new Contract(in);
		}

		@Override
		public Contract[] newArray(int size) {
			return new Contract[size];
		}
	};
	private String id;
	private String type;
	private Date date;
	private Date acceptDate;
	private int version;
	private int acceptedVersion;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getAcceptDate() {
		return acceptDate;
	}

	public void setAcceptDate(Date acceptDate) {
		this.acceptDate = acceptDate;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getAcceptedVersion() {
		return acceptedVersion;
	}

	public void setAcceptedVersion(int acceptedVersion) {
		this.acceptedVersion = acceptedVersion;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Leaves every field null or 0 for callers that fill it through the setters.
	 */
	public Contract() {
	}

	protected Contract(Parcel in) {
		id = in.readString();
		type = in.readString();
		long tmpDate = in.readLong();
		// -1 is the null marker written by writeToParcel, so a date exactly one millisecond before
		// the epoch would be read back as null; any other value, including 0, becomes a Date.
		date = tmpDate == -1 ? null : new Date(tmpDate);
		long tmpAcceptDate = in.readLong();
		acceptDate = tmpAcceptDate == -1 ? null : new Date(tmpAcceptDate);
		version = in.readInt();
		acceptedVersion = in.readInt();
		url = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(type);
		// The field order here must match the Parcel constructor one for one, or every later value
		// would land in the wrong field.
		dest.writeLong(date != null ? date.getTime() : -1);
		dest.writeLong(acceptDate != null ? acceptDate.getTime() : -1);
		dest.writeInt(version);
		dest.writeInt(acceptedVersion);
		dest.writeString(url);
	}
}
