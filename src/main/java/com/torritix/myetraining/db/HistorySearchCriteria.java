/*
 * Holds an immutable set of filters for searching history: name, date interval, distance and
 * duration bounds, type and a challenge-only flag. Instances come from the nested Builder, whose
 * create validates the date, distance and duration ranges in that order and widens the dates to
 * whole days before copying its fields. Numeric bounds use UNDEFINED to mean "not set", which the
 * is...Set methods test. The class is Parcelable, so it can be passed between Android components;
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.torritix.myetraining.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

public class HistorySearchCriteria implements Parcelable {
	/**
	 * Marker for an unset distance or duration bound; real bounds must therefore differ from -1.
	 */
	public static final int UNDEFINED = -1;
	
	private final String name;
	
	private final Date startDate;
	private final Date endDate;

	private final int maxDistance;
	private final int maxDuration;
	
	private final int minDistance;
	private final int minDuration;
	
	private final int type;
	private final boolean challengeEnabledOnly;
	
	/**
	 * Base of the validation errors thrown by Builder.create, so callers can catch all three
	 * subtypes at once; the constructors are private, so only this class creates them.
	 */
	public static class InvalidCriterionException extends Exception {
		private static final long serialVersionUID = 7336850883635822360L;
		
		private InvalidCriterionException(String msg) {
			super(msg);
		}
	}
	
	public static class InvalidDateRangeException extends InvalidCriterionException {
		private static final long serialVersionUID = 4951375836909346961L;
		
		private InvalidDateRangeException(String msg) {
			super(msg);
		}
	}
	
	public static class InvalidDistanceRangeException extends InvalidCriterionException {
		private static final long serialVersionUID = -5123267093158987504L;
		
		private InvalidDistanceRangeException(String msg) {
			super(msg);
		}
	}
	
	public static class InvalidDurationRangeException extends InvalidCriterionException {
		private static final long serialVersionUID = 1545233604923043263L;
		
		private InvalidDurationRangeException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Collects filter values through chained with... calls; fields left alone keep their defaults
	 * (null dates and name, UNDEFINED bounds, false flag).
	 */
	public static class Builder {
		/**
		 * Calendar.getInstance uses the default time zone and locale, so the day boundaries set in
		 * create follow the device's time zone.
		 */
		private final Calendar calendar = Calendar.getInstance();
		
		String name;
		
		Date startDate;
		Date endDate;
		
		int maxDistance = UNDEFINED;
		int maxDuration = UNDEFINED;
		
		int minDistance = UNDEFINED;
		int minDuration = UNDEFINED;
		
		/**
		 * Default type when withType is never called; ofType always overrides it.
		 */
		int type = -2;
		boolean challengeEnabledOnly;
		
		/**
		 * Runs the three checks first, so the first invalid range throws and no object is built;
		 * the date adjustments below overwrite the builder's own fields, so a later create on the
		 * same builder starts from the adjusted dates.
		 */
		public HistorySearchCriteria create() 
				throws InvalidDurationRangeException, 
					   InvalidDistanceRangeException, 
					   InvalidDateRangeException {
			checkDateRange();
			checkDistance();
			checkDuration();
			
			// Start date is moved to the beginning of its day
			if (startDate != null) {
				calendar.setTime(startDate);
				calendar.set(Calendar.MILLISECOND, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				
				startDate = calendar.getTime();
			}
			
			// End date is moved to the end of its day
			if (endDate != null) {
				calendar.setTime(endDate);
				calendar.set(Calendar.MILLISECOND, 0);
				calendar.set(Calendar.SECOND, 59);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				
				endDate = calendar.getTime();
			}
			
			return new HistorySearchCriteria(this);
		}
		
		/**
		 * Compares the dates before they are widened to whole days: a start at 15:00 and an end at
		 * 09:00 on the same day throw here even though they fall on the same day.
		 */
		private void checkDateRange() throws InvalidDateRangeException {
			if (endDate != null && startDate != null) {
				if (endDate.before(startDate))
					throw new InvalidDateRangeException("Intervallo di date non valido!");
			}
			
		}
		
		/**
		 * A maximum of 0 is rejected, and when both bounds are set the maximum must be strictly
		 * greater: max 10 with min 10 throws, while min 5 with no maximum passes.
		 */
		private void checkDistance() throws InvalidDistanceRangeException  {
			if (maxDistance != UNDEFINED) {
				if (this.maxDistance == 0)
					throw new InvalidDistanceRangeException("Estremo superiore non valido!");
				
				if (minDistance != UNDEFINED) {
					if (maxDistance <= minDistance)
						throw new InvalidDistanceRangeException("Intervallo di durate non valido!");
				}
			}
			
		}
		
		/**
		 * Same rules as checkDistance: a maximum of 0 is rejected, and a set maximum must exceed a
		 * set minimum.
		 */
		private void checkDuration() throws InvalidDurationRangeException {
			if (maxDuration != UNDEFINED) {
				if (maxDuration == 0)
					throw new InvalidDurationRangeException("Estremo superiore non valido!");
				
				if (minDuration != UNDEFINED) {
					if (maxDuration <= minDuration)
						throw new InvalidDurationRangeException("Intervallo di durate non valido!");
				}
			}
		}
		
		public Builder withType(int type) {
			this.type = type;
			return this;
		}
		
		public Builder withEndDate(Date endDate) {
			this.endDate = endDate;
			return this;
		}
		
		public Builder withMaxDistance(int maxDistance) {
			this.maxDistance = maxDistance;
			return this;
		}
		
		public Builder withMaxDuration(int maxDuration) {
			this.maxDuration = maxDuration;
			return this;
		}
		
		public Builder withMinDistance(int minDistance) {
			this.minDistance = minDistance;
			return this;
		}
		
		public Builder withMinDuration(int minDuration) {
			this.minDuration = minDuration;
			return this;
		}
		
		public Builder withName(String name) {
			this.name = name;
			return this;
		}
		
		public Builder withStartDate(Date startDate) {
			this.startDate = startDate;
			return this;
		}
		
		public Builder withChallengeEnabledOnly(boolean flag){
			this.challengeEnabledOnly = flag;
			return this;
		}
	}
	
	/**
	 * Builds criteria filtering only by type; with every bound UNDEFINED and both dates null, none
	 * of the checks in create can throw here, so the null return is not reached by this call.
	 */
	public static HistorySearchCriteria ofType(int type) {
		Builder b = new Builder();
		b.withType(type);
		
		try{ 
			return b.create();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	private HistorySearchCriteria(Builder b) {
		this.name = b.name;
		
		this.startDate = b.startDate;
		this.endDate = b.endDate;
		
		this.maxDistance = b.maxDistance;
		this.maxDuration = b.maxDuration;
		this.minDistance = b.minDistance;
		this.minDuration = b.minDuration;
		
		this.type = b.type;
		this.challengeEnabledOnly = b.challengeEnabledOnly;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; the dates travel as
	 * Serializable, so a null date comes back as null.
	 */
	private HistorySearchCriteria(Parcel in) {
		this.endDate = (Date) in.readSerializable();
		this.maxDistance = in.readInt();
		this.maxDuration = in.readInt();
		this.minDistance = in.readInt();
		this.minDuration = in.readInt();
		this.name = in.readString();
		this.startDate = (Date) in.readSerializable();
		this.type = in.readInt();
		this.challengeEnabledOnly = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Adding or reordering a field here requires the same change in the Parcel constructor, or
		// values will be read into the wrong fields.
		dest.writeSerializable(this.endDate);
		dest.writeInt(this.maxDistance);
		dest.writeInt(this.maxDuration);
		dest.writeInt(this.minDistance);
		dest.writeInt(this.minDuration);
		dest.writeString(this.name);
		dest.writeSerializable(this.startDate);
		dest.writeInt(this.type);
		// The boolean is written as a byte, 1 or 0, and read back as "not 0".
		dest.writeByte((byte)(this.challengeEnabledOnly ? 1 : 0));
	}
	
	public static Parcelable.Creator<HistorySearchCriteria> CREATOR = new Parcelable.Creator<HistorySearchCriteria>() {

		@Override
		public HistorySearchCriteria createFromParcel(Parcel source) {
			return new HistorySearchCriteria(source);
		}

		@Override
		public HistorySearchCriteria[] newArray(int size) {
			return new HistorySearchCriteria[size];
		}
		
	};
	
	public int getType() { return this.type; }
	
	public Date getEndDate() {
		return this.endDate;
	}

	public int getMaxDistance() {
		return this.maxDistance;
	}

	public int getMaxDuration() {
		return this.maxDuration;
	}

	public int getMinDistance() {
		return this.minDistance;
	}

	public int getMinDuration() {
		return this.minDuration;
	}

	public String getName() {
		return this.name;
	}

	public Date getStartDate() {
		return this.startDate;
	}
	
	/**
	 * True when either end of the date interval is set, so an open-ended interval still counts.
	 */
	public boolean isDateIntervalSet() {
		return this.startDate != null || this.endDate != null;
	}
	
	/**
	 * True when either distance bound differs from UNDEFINED.
	 */
	public boolean isDistanceSet() {
		return this.maxDistance != UNDEFINED || this.minDistance != UNDEFINED;
	}
	
	public boolean isDurationSet() {
		return this.maxDuration != UNDEFINED || this.minDuration != UNDEFINED;
	}

	/**
	 * An empty name counts as not set, the same as null.
	 */
	public boolean isNameSet() {
		return !TextUtils.isEmpty(this.name);
	}
	
	public boolean isChallengeEnabledOnly(){
		return this.challengeEnabledOnly;
	}
}
