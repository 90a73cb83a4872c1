/*
 * Holds one challenge between a user and a challenger, with both results, dates, upload state and
 * the tri-state refused and won flags, and passes it between Android components as a Parcelable.
 * writeToParcel and the private from method, reached through CREATOR, use the same fixed field
 * order. Dates and nullable Booleans are packed into plain numbers on the way and unpacked on
 * return. Equality and hashing use wsId alone. hasExpired compares the launch date plus
 * VALIDITY_TERM days with the current time.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class Challenge implements Parcelable {

	/**
	 * Number of days after launch that a challenge stays open; hasExpired adds it to the launch
	 * date.
	 */
	public static final int VALIDITY_TERM = 15;
	public static final Creator<Challenge> CREATOR = new Creator<Challenge>() {
		@Override
		public Challenge createFromParcel(Parcel parcel) {
			return Challenge.from(parcel);
		}

		@Override
		public Challenge[] newArray(int size) {
			return new Challenge[size];
		}
	};
	private String challengerFirstName;
	private String challengerLastName;
	private long challengerWsId;
	private int challengerResult;
	private String mapWsId;
	private String programWsId;
	private long realvideoWsId;
	private String userFirstName;
	private String userLastName;
	private long userWsId;
	private long id;
	private int result;
	private long wsId;
	private boolean toUpload;
	private Date challengeLaunchDate;
	private Date challengeResultDate;
	private Date uploadFailureDate;
	/**
	 * Boxed so that a third state, null, can be kept alongside true and false; the parcel encodes
	 * that state as -1, and the same holds for won.
	 */
	private Boolean refused;
	private Boolean won;
	private int trainerCode;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Challenge challenge = (Challenge) o;

		// Challenges are equal when their wsId values match, regardless of names, results or
		// dates.
		return wsId == challenge.wsId;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit wsId into an int so that hashCode agrees with equals.
		return (int) (wsId ^ (wsId >>> 32));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getChallengeLaunchDate() {
		return challengeLaunchDate;
	}

	public void setChallengeLaunchDate(Date challengeLaunchDate) {
		this.challengeLaunchDate = challengeLaunchDate;
	}

	public Date getChallengeResultDate() {
		return challengeResultDate;
	}

	public void setChallengeResultDate(Date challengeResultDate) {
		this.challengeResultDate = challengeResultDate;
	}

	public String getChallengerFirstName() {
		return challengerFirstName;
	}

	public void setChallengerFirstName(String challengerFirstName) {
		this.challengerFirstName = challengerFirstName;
	}

	public String getChallengerLastName() {
		return challengerLastName;
	}

	public void setChallengerLastName(String challengerLastName) {
		this.challengerLastName = challengerLastName;
	}

	public long getChallengerWsId() {
		return challengerWsId;
	}

	public void setChallengerWsId(long challengerWsId) {
		this.challengerWsId = challengerWsId;
	}

	public int getChallengerResult() {
		return challengerResult;
	}

	public void setChallengerResult(int challengerResult) {
		this.challengerResult = challengerResult;
	}

	public String getMapWsId() {
		return mapWsId;
	}

	public void setMapWsId(String mapWsId) {
		this.mapWsId = mapWsId;
	}

	public String getProgramWsId() {
		return programWsId;
	}

	public void setProgramWsId(String programWsId) {
		this.programWsId = programWsId;
	}

	public Boolean isRefused() {
		return refused;
	}

	public void setRefused(Boolean refused) {
		this.refused = refused;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public boolean isToUpload() {
		return toUpload;
	}

	public void setToUpload(boolean toUpload) {
		this.toUpload = toUpload;
	}

	public int getTrainerCode() {
		return trainerCode;
	}

	public void setTrainerCode(int trainerCode) {
		this.trainerCode = trainerCode;
	}

	public Date getUploadFailureDate() {
		return uploadFailureDate;
	}

	public void setUploadFailureDate(Date uploadFailureDate) {
		this.uploadFailureDate = uploadFailureDate;
	}

	public String getUserFirstName() {
		return userFirstName;
	}

	public void setUserFirstName(String userFirstName) {
		this.userFirstName = userFirstName;
	}

	public String getUserLastName() {
		return userLastName;
	}

	public void setUserLastName(String userLastName) {
		this.userLastName = userLastName;
	}

	public long getUserWsId() {
		return userWsId;
	}

	public void setUserWsId(long userWsId) {
		this.userWsId = userWsId;
	}

	public long getRealvideoWsId() {
		return realvideoWsId;
	}

	public void setRealvideoWsId(long realvideoWsId) {
		this.realvideoWsId = realvideoWsId;
	}

	public Boolean isWon() {
		return won;
	}

	public void setWon(Boolean won) {
		this.won = won;
	}

	public long getWsId() {
		return wsId;
	}

	public void setWsId(long wsId) {
		this.wsId = wsId;
	}

	/**
	 * A challenge launched 16 days ago has a deadline one day in the past and counts as expired;
	 * one launched 14 days ago does not. The deadline is counted in calendar days from the launch
	 * instant, not from midnight.
	 */
	public boolean hasExpired() {
		try {
			Calendar deadline = Calendar.getInstance();
			// A null launch date makes setTime throw; the catch below turns that into not expired.
			deadline.setTime(challengeLaunchDate);
			deadline.add(Calendar.DAY_OF_YEAR, VALIDITY_TERM);
			// Strictly before: at the exact deadline instant the challenge still counts as open.
			return deadline.getTime().before(new Date());
		} catch (Exception ignore) {
			// Impossible to check. Assume it is not expired.
			return false;
		}
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(getChallengerFirstName());
		parcel.writeString(getChallengerLastName());
		parcel.writeLong(getChallengerWsId());
		parcel.writeInt(getChallengerResult());
		parcel.writeString(getMapWsId());
		parcel.writeString(getProgramWsId());
		parcel.writeInt(getResult());
		// Written as a full int, 1 or 0; from reads it back as true for any non-zero value.
		parcel.writeInt(isToUpload() ? 1 : 0);
		parcel.writeInt(getTrainerCode());
		parcel.writeString(getUserFirstName());
		parcel.writeString(getUserLastName());
		parcel.writeLong(getUserWsId());
		parcel.writeLong(getRealvideoWsId());
		parcel.writeLong(getWsId());
		parcel.writeLong(getId());
		// Dates go as epoch milliseconds with 0 standing for null. Because from only rebuilds a
		// date from a positive value, a date at or before the epoch comes back as null.
		parcel.writeLong(challengeLaunchDate != null ? challengeLaunchDate.getTime() : 0);
		parcel.writeLong(challengeResultDate != null ? challengeResultDate.getTime() : 0);
		parcel.writeLong(uploadFailureDate != null ? uploadFailureDate.getTime() : 0);
		// Nullable Boolean packed as -1 for null, 1 for true and 0 for false.
		parcel.writeInt(refused != null ? refused ? 1 : 0 : -1);
		parcel.writeInt(won != null ? won ? 1 : 0 : -1);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; the three dates and the two
	 * tri-state flags must stay last and in the same sequence.
	 */
	private static Challenge from(Parcel parcel) {
		Challenge challenge = new Challenge();
		challenge.setChallengerFirstName(parcel.readString());
		challenge.setChallengerLastName(parcel.readString());
		challenge.setChallengerWsId(parcel.readLong());
		challenge.setChallengerResult(parcel.readInt());
		challenge.setMapWsId(parcel.readString());
		challenge.setProgramWsId(parcel.readString());
		challenge.setResult(parcel.readInt());
		challenge.setToUpload(parcel.readInt() != 0);
		challenge.setTrainerCode(parcel.readInt());
		challenge.setUserFirstName(parcel.readString());
		challenge.setUserLastName(parcel.readString());
		challenge.setUserWsId(parcel.readLong());
		challenge.setRealvideoWsId(parcel.readLong());
		challenge.setWsId(parcel.readLong());
		challenge.setId(parcel.readLong());
		long challengeLaunchTime = parcel.readLong();
		if (challengeLaunchTime > 0) {
			challenge.setChallengeLaunchDate(new Date(challengeLaunchTime));
		}
		long challengeResultTime = parcel.readLong();
		if (challengeResultTime > 0) {
			challenge.setChallengeResultDate(new Date(challengeResultTime));
		}
		long uploadFailureTime = parcel.readLong();
		if (uploadFailureTime > 0) {
			challenge.setUploadFailureDate(new Date(uploadFailureTime));
		}
		int refused = parcel.readInt();
		// Any negative value restores null; 0 gives false and any other value gives true.
		if (refused < 0) {
			challenge.setRefused(null);
		} else {
			challenge.setRefused(refused != 0);
		}
		int won = parcel.readInt();
		if (won < 0) {
			challenge.setWon(null);
		} else {
			challenge.setWon(won != 0);
		}
		return challenge;
	}

}
