/*
 * Pairs a file's title with its download address and passes them between components as a parcel,
 * written and read as name, then downloadUrl.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A KML file found in the user's cloud drive: its title and where to download it.
 */
public class DriveFile implements Parcelable {

	/**
	 * downloadUrl has no setter. Once set, it changes only by creating a new object through the
	 * two-argument constructor or a parcel, while name stays settable.
	 */
	private String name;
	private String downloadUrl;

	public DriveFile() {
	}

	public DriveFile(String name, String downloadUrl) {
		this.name = name;
		this.downloadUrl = downloadUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(downloadUrl);
	}

	protected DriveFile(Parcel in) {
		name = in.readString();
		downloadUrl = in.readString();
	}

	public static final Creator<DriveFile> CREATOR = new Creator<DriveFile>() {
		@Override
		public DriveFile createFromParcel(Parcel in) {
			return new DriveFile(in);
		}

		@Override
		public DriveFile[] newArray(int size) {
			return new DriveFile[size];
		}
	};
}
