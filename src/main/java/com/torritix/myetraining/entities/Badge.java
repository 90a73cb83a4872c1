/*
 * Holds one badge record and passes it between Android components as a Parcelable. writeToParcel
 * writes the fields in a fixed order, and the private from method, reached through CREATOR, reads
 * them back in that same order, so the two must always change together. Equality and hashing rest
 * on wsId alone. The name and description each hold a JSON object keyed by language code, and
 * getLocalizedName and getLocalizedDescription resolve that object to one string for the device
 * language, falling back to English.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Locale;

public class Badge implements Parcelable {
	/**
	 * Android looks this static field up by name to rebuild badges from a parcel; it delegates to
	 * from so that the read order lives in one place.
	 */
	public static Creator<Badge> CREATOR = new Creator<Badge>() {
		@Override
		public Badge createFromParcel(Parcel parcel) {
			return Badge.from(parcel);
		}

		@Override
		public Badge[] newArray(int size) {
			return new Badge[size];
		}
	};
	private String name;
	private String iconUrl;
	private String description;
	private int type;
	private int threshold;
	private long id;
	private long wsId;
	private boolean toUpload;
	private Date uploadFailureDate;
	private boolean won;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Badge badge = (Badge) o;

		// Two badges are equal when their wsId values match, whatever their local id, name or
		// flags; two badges whose wsId was never set both hold 0 and so are equal.
		return wsId == badge.wsId;
	}

	@Override
	public int hashCode() {
		// Folds the high 32 bits of wsId into the low ones so that hashCode agrees with equals;
		// for wsId 5 the result is 5.
		return (int) (wsId ^ (wsId >>> 32));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; a mismatch would shift
	 * every later value into the wrong field.
	 */
	private static Badge from(Parcel parcel) {
		Badge badge = new Badge();
		badge.setId(parcel.readLong());
		badge.setWsId(parcel.readLong());
		badge.setName(parcel.readString());
		badge.setIconUrl(parcel.readString());
		badge.setDescription(parcel.readString());
		badge.setType(parcel.readInt());
		badge.setThreshold(parcel.readInt());
		// Booleans travel as a single byte, 1 for true and 0 for false.
		badge.setToUpload(parcel.readByte() != 0);
		// The date goes through Serializable, which keeps a null date null.
		badge.setUploadFailureDate((java.util.Date) parcel.readSerializable());
		badge.setWon(parcel.readByte() != 0);
		return badge;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(getId());
		parcel.writeLong(getWsId());
		parcel.writeString(getName());
		parcel.writeString(getIconUrl());
		parcel.writeString(getDescription());
		parcel.writeInt(getType());
		parcel.writeInt(getThreshold());
		parcel.writeByte((byte) (isToUpload() ? 1 : 0));
		parcel.writeSerializable(getUploadFailureDate());
		parcel.writeByte((byte) (isWon() ? 1 : 0));
	}

	public boolean isToUpload() {
		return toUpload;
	}

	public void setToUpload(boolean toUpload) {
		this.toUpload = toUpload;
	}

	public Date getUploadFailureDate() {
		return uploadFailureDate;
	}

	public void setUploadFailureDate(Date uploadFailureDate) {
		this.uploadFailureDate = uploadFailureDate;
	}

	public boolean isWon() {
		return won;
	}

	public void setWon(boolean won) {
		this.won = won;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getWsId() {
		return wsId;
	}

	public void setWsId(long wsId) {
		this.wsId = wsId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public String getLocalizedName() {
		return getLocalizedValue(name);
	}

	/**
	 * Reads a JSON object that maps language codes to text. An "en" entry is taken only while
	 * nothing has been found yet, and an entry for the device language always replaces what was
	 * found, so entry order does not matter: with {"en":"Runner","fr":"Coureur"} or
	 * {"fr":"Coureur","en":"Runner"}, a French device gets Coureur and a device whose language has
	 * no entry gets Runner. With neither entry the result is the empty string.
	 */
	private static String getLocalizedValue(String value) {
		String localizedValue = "";
		// Lowercased with a fixed locale so that the comparison does not depend on the device's
		// own casing rules.
		String deviceLanguage = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
		JsonReader reader = new JsonReader(new StringReader(value));
		// Lenient mode accepts JSON that strict parsing would reject, such as unquoted names.
		reader.setLenient(true);
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String currentLanguage = reader.nextName();
				if (currentLanguage.equals("en") && TextUtils.isEmpty(localizedValue)) {
					localizedValue = reader.nextString();
				} else if (currentLanguage.equals(deviceLanguage)) {
					localizedValue = reader.nextString();
				} else {
					// Entries for other languages are skipped whole so that the reader stays
					// positioned on the next name.
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			// Closing is attempted even after a failure; errors from close are ignored because the
			// result is already settled.
			try {
				reader.close();
			} catch (Exception e) {
				// Ignore
			}
		}
		return localizedValue;
	}

	public String getLocalizedDescription() {
		return getLocalizedValue(description);
	}
}
