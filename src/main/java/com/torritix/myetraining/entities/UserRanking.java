/*
 * Holds one row of a ranking (a numeric web id, name parts, email, points and won/lost counts) as
 * a Parcelable bean. getFullName builds the display name from the two name parts, and
 * writeToParcel and the Parcel constructor move every field in one fixed order.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's place in the challenge ranking.
 */
public class UserRanking implements Parcelable {

	private long wsId;
	private String firstName;
	private String lastName;
	private String email;
	private int points;
	private int won;
	private int lost;

	public UserRanking() {
	}

	public long getWsId() {
		return wsId;
	}

	public void setWsId(long wsId) {
		this.wsId = wsId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * First and last name joined by a space; a missing part is left out.
	 */
	public String getFullName() {
		// Examples: first X and last Y give "X Y"; a null first and last Y give "Y" with no
		// leading space; both null give an empty string.
		StringBuilder builder = new StringBuilder();
		if (firstName != null) {
			builder.append(firstName);
		}
		if (lastName != null) {
			// The space depends on the builder's length, not on firstName being non-null, so an
			// empty first name also gets no space.
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(lastName);
		}
		return builder.toString();
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public int getWon() {
		return won;
	}

	public void setWon(int won) {
		this.won = won;
	}

	public int getLost() {
		return lost;
	}

	public void setLost(int lost) {
		this.lost = lost;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor reads; wsId is a long here, unlike the String wsId
		// of Program.
		dest.writeLong(wsId);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(email);
		dest.writeInt(points);
		dest.writeInt(won);
		dest.writeInt(lost);
	}

	protected UserRanking(Parcel in) {
		wsId = in.readLong();
		firstName = in.readString();
		lastName = in.readString();
		email = in.readString();
		points = in.readInt();
		won = in.readInt();
		lost = in.readInt();
	}

	public static final Creator<UserRanking> CREATOR = new Creator<UserRanking>() {
		@Override
		public UserRanking createFromParcel(Parcel in) {
			return new UserRanking(in);
		}

		@Override
		public UserRanking[] newArray(int size) {
			return new UserRanking[size];
		}
	};
}
