/*
 * Holds one training session's summary values and identifiers as a mutable bean, along with three
 * nested Parcelable value types for power zones, heart-rate zones and per-time samples. Each type
 * writes its fields into an Android Parcel in a fixed sequence and reads them back in that same
 * sequence through its static CREATOR, so every write method and its matching read code must be
 * edited together. A record's equality goes by id and wsId, while shouldBeConsideredTheSameAs
 * matches records by type and date instead. Setters store whatever they receive without checks.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

/*
 * Represents a History Record.
 */
public class HistoryRecord implements Parcelable {

	/**
	 * Each summary field from here down is a plain value filled through its setter or read from a
	 * parcel; nothing in this class derives one from another, so averages, maxima and thresholds
	 * are only as consistent as the code that sets them.
	 */
	private double averageCadence;
	private double averageHeartRate;
	private double averagePower;
	private double averageSpeed;
	private double bikerCategory;
	private int cadence;
	private double criticalHeartRate;
	private double criticalPower;
	/**
	 * May be null; shouldBeConsideredTheSameAs treats two null dates as a match, and the parcel
	 * code writes it as a Serializable so a null survives a round trip.
	 */
	private Date date;
	private double distance;
	private int duration;
	private int heartRate;
	/**
	 * Numeric key that, together with wsId, is the whole identity used by equals and hashCode, so
	 * changing it while the record is a HashSet element or HashMap key leaves it filed under its
	 * old hash.
	 */
	private long id;
	private double initialHeartRate;
	private double initialPower;
	private String internalId;
	private int maxAnaerobicPower;
	private int maxCadence;
	private int maxHeartRate;
	private int maxPower;
	private double maxSpeed;
	private double maxVox;
	private double maxVoxWeight;
	private double minPower;
	private int power;
	private double speed;
	private double targetHeartRate;
	private int targetPower;
	private double thresholdHeartRate;
	private double thresholdPower;
	private double thresholdVox;
	private double thresholdVoxWeight;
	private String title;
	/**
	 * Compared alongside date by shouldBeConsideredTheSameAs.
	 */
	private int type;
	private double vote;
	private double weight;
	/**
	 * Second half of the identity with id; equals treats null and "" as the same absent value.
	 */
	private String wsId;
	private String courseMapWsId;
	private String programWsId;
	private long realVideoWsId;
	/**
	 * Parcelled as one byte, 1 for true and 0 for false.
	 */
	private boolean uploaded;
	/**
	 * Nullable; crosses the parcel as a Serializable in the same way as date.
	 */
	private Date uploadFailureDate;
	private long courseMapId;
	private int trainerCode;
	/**
	 * Parcelled as a single byte in the same way as uploaded.
	 */
	private boolean challengeEnabled;
	private double pedalingOffset;
	private int ftp;
	private String connectionType;
	private String osType;
	private String osVersion;
	private String appVersion;
	private int programType;
	private int calories;
	private double normalizedPower;

	public int getTrainerCode() {
		return trainerCode;
	}

	public void setTrainerCode(int trainerCode) {
		this.trainerCode = trainerCode;
	}

	public long getCourseMapId() {
		return courseMapId;
	}

	public void setCourseMapId(long courseMapId) {
		this.courseMapId = courseMapId;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public Date getUploadFailureDate() {
		return uploadFailureDate;
	}

	public void setUploadFailureDate(Date uploadFailureDate) {
		this.uploadFailureDate = uploadFailureDate;
	}

	public long getRealVideoWsId() {
		return realVideoWsId;
	}

	public void setRealVideoWsId(long realVideoWsId) {
		this.realVideoWsId = realVideoWsId;
	}

	public String getCourseMapWsId() {
		return courseMapWsId;
	}

	public void setCourseMapWsId(String courseMapWsId) {
		this.courseMapWsId = courseMapWsId;
	}

	public String getProgramWsId() {
		return programWsId;
	}

	public void setProgramWsId(String programWsId) {
		this.programWsId = programWsId;
	}

	public double getAverageCadence() {
		return averageCadence;
	}

	public void setAverageCadence(double averageCadence) {
		this.averageCadence = averageCadence;
	}

	public double getAverageHeartRate() {
		return averageHeartRate;
	}

	public void setAverageHeartRate(double averageHeartRate) {
		this.averageHeartRate = averageHeartRate;
	}

	public double getAveragePower() {
		return averagePower;
	}

	public void setAveragePower(double averagePower) {
		this.averagePower = averagePower;
	}

	public double getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(double averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	public double getBikerCategory() {
		return bikerCategory;
	}

	public void setBikerCategory(double bikerCategory) {
		this.bikerCategory = bikerCategory;
	}

	public int getCadence() {
		return cadence;
	}

	public void setCadence(int cadence) {
		this.cadence = cadence;
	}

	public double getCriticalHeartRate() {
		return criticalHeartRate;
	}

	public void setCriticalHeartRate(double criticalHeartRate) {
		this.criticalHeartRate = criticalHeartRate;
	}

	public double getCriticalPower() {
		return criticalPower;
	}

	public void setCriticalPower(double criticalPower) {
		this.criticalPower = criticalPower;
	}

	/**
	 * Returns the stored Date object itself, so changing it through the returned reference also
	 * changes what shouldBeConsideredTheSameAs compares.
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Keeps the caller's Date object rather than a copy, so later changes to that object show
	 * through this record.
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public double getInitialHeartRate() {
		return initialHeartRate;
	}

	public void setInitialHeartRate(double initialHeartRate) {
		this.initialHeartRate = initialHeartRate;
	}

	public double getInitialPower() {
		return initialPower;
	}

	public void setInitialPower(double initialPower) {
		this.initialPower = initialPower;
	}

	public String getInternalId() {
		return internalId;
	}

	public void setInternalId(String internalId) {
		this.internalId = internalId;
	}

	public int getMaxAnaerobicPower() {
		return maxAnaerobicPower;
	}

	public void setMaxAnaerobicPower(int maxAnaerobicPower) {
		this.maxAnaerobicPower = maxAnaerobicPower;
	}

	public int getMaxCadence() {
		return maxCadence;
	}

	public void setMaxCadence(int maxCadence) {
		this.maxCadence = maxCadence;
	}

	public int getMaxHeartRate() {
		return maxHeartRate;
	}

	public void setMaxHeartRate(int maxHeartRate) {
		this.maxHeartRate = maxHeartRate;
	}

	public int getMaxPower() {
		return maxPower;
	}

	public void setMaxPower(int maxPower) {
		this.maxPower = maxPower;
	}

	public int getFtp() {
		return ftp;
	}

	public void setFtp(int ftp) {
		this.ftp = ftp;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public int getCalories() {
		return calories;
	}

	public void setCalories(int calories) {
		this.calories = calories;
	}

	public double getNormalizedPower() {
		return normalizedPower;
	}

	public void setNormalizedPower(double normalizedPower) {
		this.normalizedPower = normalizedPower;
	}

	/**
	 * Mixes id and wsId, each multiplied into a running result with the prime 31. A null or empty
	 * wsId contributes 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into 32 bits by XORing its high half onto its low half; for id =
		// 4294967296 (2^32) the shift gives 1, the XOR gives 4294967297, the cast keeps 1, and
		// result becomes 31 * 1 + 1 = 32.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((wsId == null) ? 0 : wsId.hashCode());
		return result;
	}

	public double getMaxSpeed() {
		return maxSpeed;
	}

	/**
	 * Identity is decided by wsId and id only; date and the measurements are not compared. When
	 * both records' wsIds are empty (TextUtils.isEmpty treats null and "" alike), only the ids
	 * decide.
	 */
	@Override
	public boolean equals(Object o) {
		// Example: records with wsId "a" and ids 1 and 2 are unequal, while records with wsIds
		// null and "" that both have id 7 are equal.
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!(o instanceof HistoryRecord))
			return false;
		HistoryRecord other = (HistoryRecord) o;
		// With a non-empty wsId on either side, a record with a null or empty wsId never matches,
		// even when the ids are equal.
		if (!TextUtils.isEmpty(wsId) || !TextUtils.isEmpty(other.wsId)) {
			if (!TextUtils.equals(wsId, other.wsId))
				return false;
		}
		// Reached when both wsIds are empty or both match as strings; a matching wsId alone is not
		// enough, because the ids must agree as well.
		if (id != other.id)
			return false;
		return true;
	}

	public void setMaxSpeed(double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public double getMaxVox() {
		return maxVox;
	}

	public void setMaxVox(double maxVox) {
		this.maxVox = maxVox;
	}

	public double getMaxVoxWeight() {
		return maxVoxWeight;
	}

	public void setMaxVoxWeight(double maxVoxWeight) {
		this.maxVoxWeight = maxVoxWeight;
	}

	public double getMinPower() {
		return minPower;
	}

	public void setMinPower(double minPower) {
		this.minPower = minPower;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public double getTargetHeartRate() {
		return targetHeartRate;
	}

	public void setTargetHeartRate(double targetHeartRate) {
		this.targetHeartRate = targetHeartRate;
	}

	public int getTargetPower() {
		return targetPower;
	}

	public void setTargetPower(int targetPower) {
		this.targetPower = targetPower;
	}

	public double getThresholdHeartRate() {
		return thresholdHeartRate;
	}

	public void setThresholdHeartRate(double thresholdHeartRate) {
		this.thresholdHeartRate = thresholdHeartRate;
	}

	public double getThresholdPower() {
		return thresholdPower;
	}

	public void setThresholdPower(double thresholdPower) {
		this.thresholdPower = thresholdPower;
	}

	public double getThresholdVox() {
		return thresholdVox;
	}

	public void setThresholdVox(double thresholdVox) {
		this.thresholdVox = thresholdVox;
	}

	public double getThresholdVoxWeight() {
		return thresholdVoxWeight;
	}

	public void setThresholdVoxWeight(double thresholdVoxWeight) {
		this.thresholdVoxWeight = thresholdVoxWeight;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getVote() {
		return vote;
	}

	public void setVote(double vote) {
		this.vote = vote;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public String getWsId() {
		return wsId;
	}

	public void setWsId(String wsId) {
		this.wsId = wsId;
	}

	public double getPedalingOffset() {
		return pedalingOffset;
	}

	public void setPedalingOffset(double pedalingOffset) {
		this.pedalingOffset = pedalingOffset;
	}

	public int getProgramType() {
		return programType;
	}

	public void setProgramType(int programType) {
		this.programType = programType;
	}

	/**
	 * Matches two records by type and date rather than by id and wsId, so it can pair records
	 * whose identities differ. The argument must be non-null, since record.getDate() is called on
	 * it directly.
	 */
	public boolean shouldBeConsideredTheSameAs(HistoryRecord record) {
		Date d1 = getDate();
		Date d2 = record.getDate();
		// Because && binds tighter than ||, the date test reads as both dates non-null and equal,
		// or both null; Date.equals compares millisecond timestamps. Example: type 2 on both sides
		// with one date null and the other set gives false.
		return getType() == record.getType() && (d1 != null && d2 != null && d1.equals(d2) || d1 == null && d2 == null);
	}

	public boolean isChallengeEnabled() {
		return challengeEnabled;
	}

	public void setChallengeEnabled(boolean challengeEnabled) {
		this.challengeEnabled = challengeEnabled;
	}

	// -----------------
	// PowerZone
	// --
	// Model for Power Zones
	// --
	// -----------------
	public static class PowerZone implements Parcelable {

		/**
		 * Left out of equals and hashCode, so two zones that differ only by id compare equal.
		 */
		private long id;
		private String name;
		private int max;
		private int min;
		private String color;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getMax() {
			return max;
		}

		public void setMax(int max) {
			this.max = max;
		}

		public int getMin() {
			return min;
		}

		public void setMin(int min) {
			this.min = min;
		}

		public String getColor() {
			return color;
		}

		public void setColor(String color) {
			this.color = color;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes id, name, max, min, color; the Parcel constructor must read in exactly this
		 * order, otherwise fields receive values meant for others.
		 */
		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeLong(id);
			out.writeString(name);
			out.writeInt(max);
			out.writeInt(min);
			out.writeString(color);
		}

		/**
		 * Leaves id, min and max at 0 and name and color null until setters fill them.
		 */
		public PowerZone() {

		}

		/**
		 * Reads in the order writeToParcel wrote; reached through CREATOR.createFromParcel.
		 */
		protected PowerZone(Parcel in) {
			this.id = in.readLong();
			this.name = in.readString();
			this.max = in.readInt();
			this.min = in.readInt();
			this.color = in.readString();
		}

		/**
		 * Android looks up this static field by name when it unparcels a PowerZone;
		 * createFromParcel calls the Parcel constructor, and newArray only allocates an array of
		 * the given size.
		 */
		public static final Parcelable.Creator<PowerZone> CREATOR = new Parcelable.Creator<PowerZone>() {
			public PowerZone createFromParcel(Parcel in) {
				return new PowerZone(in);
			}

			public PowerZone[] newArray(int size) {
				return new PowerZone[size];
			}
		};

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			// Using getClass rather than instanceof means an instance of a subclass never equals a
			// plain PowerZone.
			if (o == null || getClass() != o.getClass())
				return false;

			PowerZone powerZone = (PowerZone) o;

			if (max != powerZone.max)
				return false;
			if (min != powerZone.min)
				return false;
			if (name != null ? !name.equals(powerZone.name) : powerZone.name != null)
				return false;
			return color != null ? color.equals(powerZone.color) : powerZone.color == null;

		}

		@Override
		public int hashCode() {
			// Uses the same four fields as equals (name, max, min, color), so equal zones hash
			// alike; id is excluded from both.
			int result = name != null ? name.hashCode() : 0;
			result = 31 * result + max;
			result = 31 * result + min;
			result = 31 * result + (color != null ? color.hashCode() : 0);
			return result;
		}
	}

	// -----------------
	// HrZone
	// --
	// Model for Heart Zones
	// --
	// -----------------
	public static class HrZone implements Parcelable {

		private long id;
		private String name;
		private int max;
		private int min;
		private String color;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getMax() {
			return max;
		}

		public void setMax(int max) {
			this.max = max;
		}

		public int getMin() {
			return min;
		}

		public void setMin(int min) {
			this.min = min;
		}

		public String getColor() {
			return color;
		}

		public void setColor(String color) {
			this.color = color;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The order here is id, min, max, name, color, unlike PowerZone's id, name, max, min,
		 * color, so a parcel written by one zone type cannot be read with the other's creator.
		 */
		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeLong(id);
			out.writeInt(min);
			out.writeInt(max);
			out.writeString(name);
			out.writeString(color);
		}

		/**
		 * Android finds this static field by name when unparcelling an HrZone; createFromParcel
		 * delegates to from.
		 */
		public static Parcelable.Creator<HistoryRecord.HrZone> CREATOR = new Parcelable.Creator<HistoryRecord.HrZone>() {
			public HistoryRecord.HrZone createFromParcel(Parcel in) {
				return from(in);
			}

			public HistoryRecord.HrZone[] newArray(int size) {
				return new HistoryRecord.HrZone[size];
			}
		};

		/**
		 * Builds through the no-argument constructor and sets fields directly in the write order;
		 * any change to writeToParcel must be mirrored here.
		 */
		private static HistoryRecord.HrZone from(Parcel in) {
			HistoryRecord.HrZone result = new HistoryRecord.HrZone();
			result.id = in.readLong();
			result.min = in.readInt();
			result.max = in.readInt();
			result.name = in.readString();
			result.color = in.readString();
			return result;
		}

	}

	// -----------------
	// Sample
	// -----------------
	public static class Sample implements Parcelable {

		private int cadence;
		private int cadenceTarget;
		private double distance;
		private int heartRate;
		private long id;
		private int power;
		private double speed;
		private int time;
		private int difficultyCoefficient;

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Reads the nine fields in the same order that writeToParcel below writes them, so the two
		 * methods must change together.
		 */
		private static Sample from(Parcel in) {
			Sample result = new Sample();
			result.cadence = in.readInt();
			result.cadenceTarget = in.readInt();
			result.distance = in.readDouble();
			result.heartRate = in.readInt();
			result.id = in.readLong();
			result.power = in.readInt();
			result.speed = in.readDouble();
			result.time = in.readInt();
			result.difficultyCoefficient = in.readInt();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;

			if (getClass() != obj.getClass())
				return false;
			Sample other = (Sample) obj;
			// Only id decides equality, so two samples with the same id but different readings are
			// equal.
			if (id != other.id)
				return false;
			return true;
		}

		public int getCadence() {
			return cadence;
		}

		public void setCadence(int cadence) {
			this.cadence = cadence;
		}

		public int getCadenceTarget() {
			return cadenceTarget;
		}

		public void setCadenceTarget(int cadenceTarget) {
			this.cadenceTarget = cadenceTarget;
		}

		public double getDistance() {
			return distance;
		}

		public void setDistance(double distance) {
			this.distance = distance;
		}

		public int getHeartRate() {
			return heartRate;
		}

		public void setHeartRate(int heartRate) {
			this.heartRate = heartRate;
		}

		public long getId() {
			return id;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Same fold of the 64-bit id as the record's hashCode, but with no wsId term; for id =
			// 3 the result is 31 * 1 + 3 = 34. Equal samples share an id and therefore share this
			// hash.
			result = prime * result + (int) (id ^ (id >>> 32));
			return result;
		}

		public void setId(long id) {
			this.id = id;
		}

		public int getPower() {
			return power;
		}

		public void setPower(int power) {
			this.power = power;
		}

		public double getSpeed() {
			return speed;
		}

		public void setSpeed(double speed) {
			this.speed = speed;
		}

		public int getTime() {
			return time;
		}

		public void setTime(int time) {
			this.time = time;
		}

		public int getDifficultyCoefficient() {
			return difficultyCoefficient;
		}

		public void setDifficultyCoefficient(int difficultyCoefficient) {
			this.difficultyCoefficient = difficultyCoefficient;
		}

		/**
		 * Android finds this static field by name when unparcelling a Sample; createFromParcel
		 * delegates to from.
		 */
		public static Parcelable.Creator<HistoryRecord.Sample> CREATOR = new Parcelable.Creator<HistoryRecord.Sample>() {
			public HistoryRecord.Sample createFromParcel(Parcel in) {
				return from(in);
			}

			public HistoryRecord.Sample[] newArray(int size) {
				return new HistoryRecord.Sample[size];
			}
		};

		/**
		 * The field order here is the one from above reads back.
		 */
		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(cadence);
			out.writeInt(cadenceTarget);
			out.writeDouble(distance);
			out.writeInt(heartRate);
			out.writeLong(id);
			out.writeInt(power);
			out.writeDouble(speed);
			out.writeInt(time);
			out.writeInt(difficultyCoefficient);
		}
	}

	/**
	 * Returns 0 to report that the parcel holds no file descriptors or other special objects.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

		// Writes all 54 fields in their declaration order, and from reads them back in that order,
		// so a new field must go at the same position in both; otherwise every later read shifts
		// onto the wrong value.
		out.writeDouble(averageCadence);
		out.writeDouble(averageHeartRate);
		out.writeDouble(averagePower);
		out.writeDouble(averageSpeed);
		out.writeDouble(bikerCategory);
		out.writeInt(cadence);
		out.writeDouble(criticalHeartRate);
		out.writeDouble(criticalPower);
		// writeSerializable lets a null date pass through; from casts the value read back to Date.
		out.writeSerializable(date);
		out.writeDouble(distance);
		out.writeInt(duration);
		out.writeInt(heartRate);
		out.writeLong(id);
		out.writeDouble(initialHeartRate);
		out.writeDouble(initialPower);
		out.writeString(internalId);
		out.writeInt(maxAnaerobicPower);
		out.writeInt(maxCadence);
		out.writeInt(maxHeartRate);
		out.writeInt(maxPower);
		out.writeDouble(maxSpeed);
		out.writeDouble(maxVox);
		out.writeDouble(maxVoxWeight);
		out.writeDouble(minPower);
		out.writeInt(power);
		out.writeDouble(speed);
		out.writeDouble(targetHeartRate);
		out.writeInt(targetPower);
		out.writeDouble(thresholdHeartRate);
		out.writeDouble(thresholdPower);
		out.writeDouble(thresholdVox);
		out.writeDouble(thresholdVoxWeight);
		out.writeString(title);
		out.writeInt(type);
		out.writeDouble(vote);
		out.writeDouble(weight);
		out.writeString(wsId);
		out.writeString(courseMapWsId);
		out.writeString(programWsId);
		out.writeLong(realVideoWsId);
		// The flag goes out as byte 1 or 0, and from turns any non-zero byte back into true.
		out.writeByte((byte) (uploaded ? 1 : 0));
		out.writeSerializable(uploadFailureDate);
		out.writeLong(courseMapId);
		out.writeInt(trainerCode);
		out.writeByte((byte) (challengeEnabled ? 1 : 0));
		out.writeDouble(pedalingOffset);
		out.writeInt(ftp);
		out.writeString(connectionType);
		out.writeString(osType);
		out.writeString(osVersion);
		out.writeString(appVersion);
		out.writeInt(programType);
		out.writeInt(calories);
		out.writeDouble(normalizedPower);

	}

	/**
	 * Android finds this static field by name when unparcelling a HistoryRecord; createFromParcel
	 * delegates to from, and newArray only allocates an array of the given size.
	 */
	public static Parcelable.Creator<HistoryRecord> CREATOR = new Parcelable.Creator<HistoryRecord>() {
		public HistoryRecord createFromParcel(Parcel in) {
			return from(in);
		}

		public HistoryRecord[] newArray(int size) {
			return new HistoryRecord[size];
		}
	};

	/**
	 * Creates the record with the implicit no-argument constructor and assigns fields directly,
	 * bypassing setters, in the same order writeToParcel used.
	 */
	private static HistoryRecord from(Parcel in) {
		HistoryRecord result = new HistoryRecord();
		result.averageCadence = in.readDouble();
		result.averageHeartRate = in.readDouble();
		result.averagePower = in.readDouble();
		result.averageSpeed = in.readDouble();
		result.bikerCategory = in.readDouble();
		result.cadence = in.readInt();
		result.criticalHeartRate = in.readDouble();
		result.criticalPower = in.readDouble();
		// A null written for date comes back as null here, so the cast leaves date null.
		result.date = (Date) in.readSerializable();
		result.distance = in.readDouble();
		result.duration = in.readInt();
		result.heartRate = in.readInt();
		result.id = in.readLong();
		result.initialHeartRate = in.readDouble();
		result.initialPower = in.readDouble();
		result.internalId = in.readString();
		result.maxAnaerobicPower = in.readInt();
		result.maxCadence = in.readInt();
		result.maxHeartRate = in.readInt();
		result.maxPower = in.readInt();
		result.maxSpeed = in.readDouble();
		result.maxVox = in.readDouble();
		result.maxVoxWeight = in.readDouble();
		result.minPower = in.readDouble();
		result.power = in.readInt();
		result.speed = in.readDouble();
		result.targetHeartRate = in.readDouble();
		result.targetPower = in.readInt();
		result.thresholdHeartRate = in.readDouble();
		result.thresholdPower = in.readDouble();
		result.thresholdVox = in.readDouble();
		result.thresholdVoxWeight = in.readDouble();
		result.title = in.readString();
		result.type = in.readInt();
		result.vote = in.readDouble();
		result.weight = in.readDouble();
		result.wsId = in.readString();
		result.courseMapWsId = in.readString();
		result.programWsId = in.readString();
		result.realVideoWsId = in.readLong();
		// Any non-zero byte counts as true, mirroring the 1 or 0 written for uploaded.
		result.uploaded = (in.readByte() != 0);
		result.uploadFailureDate = (Date) in.readSerializable();
		result.courseMapId = in.readLong();
		result.trainerCode = in.readInt();
		result.challengeEnabled = in.readByte() != 0;
		result.pedalingOffset = in.readDouble();
		result.ftp = in.readInt();
		result.connectionType = in.readString();
		result.osType = in.readString();
		result.osVersion = in.readString();
		result.appVersion = in.readString();
		result.programType = in.readInt();
		result.calories = in.readInt();
		// This is the last value written, so any field appended to writeToParcel must also be read
		// after this line.
		result.normalizedPower = in.readDouble();
		return result;
	}
}
