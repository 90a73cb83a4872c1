/*
 * Carries five challenge counters, launched, received, won, lost and refused, as a Parcelable.
 * writeToParcel and the private from method, reached through CREATOR, handle them in that same
 * order, so adding or moving a counter means changing both.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class ChallengeStatistics implements Parcelable {

	public static final Creator<ChallengeStatistics> CREATOR = new Creator<ChallengeStatistics>() {
		@Override
		public ChallengeStatistics createFromParcel(Parcel parcel) {
			return ChallengeStatistics.from(parcel);
		}

		@Override
		public ChallengeStatistics[] newArray(int size) {
			return new ChallengeStatistics[size];
		}
	};
	private int launched;
	private int received;
	private int won;
	private int lost;
	private int refused;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the counters in the order writeToParcel writes them. Because all five are ints,
	 * swapping two lines would swap values, for example won and lost, without any error.
	 */
	private static ChallengeStatistics from(Parcel parcel) {
		ChallengeStatistics challengeStatistics = new ChallengeStatistics();
		challengeStatistics.setLaunched(parcel.readInt());
		challengeStatistics.setReceived(parcel.readInt());
		challengeStatistics.setWon(parcel.readInt());
		challengeStatistics.setLost(parcel.readInt());
		challengeStatistics.setRefused(parcel.readInt());
		return challengeStatistics;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// No nulls or special encodings are involved: each counter is stored as one int.
		parcel.writeInt(launched);
		parcel.writeInt(received);
		parcel.writeInt(won);
		parcel.writeInt(lost);
		parcel.writeInt(refused);
	}

	public int getLaunched() {
		return launched;
	}

	public void setLaunched(int launched) {
		this.launched = launched;
	}

	public int getLost() {
		return lost;
	}

	public void setLost(int lost) {
		this.lost = lost;
	}

	public int getReceived() {
		return received;
	}

	public void setReceived(int received) {
		this.received = received;
	}

	public int getRefused() {
		return refused;
	}

	public void setRefused(int refused) {
		this.refused = refused;
	}

	public int getWon() {
		return won;
	}

	public void setWon(int won) {
		this.won = won;
	}
}
