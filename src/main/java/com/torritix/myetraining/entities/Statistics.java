/*
 * Holds usage statistics for one device: per-mode time totals, device and trainer identity, a
 * version string and a sent flag, while the nested Row records a single usage entry by type, date
 * and time value. Both classes are mutable beans with no validation, so any type code or negative
 * total is stored as given. Statistics and Row each base equality and hash codes on their id
 * alone, so hash-based collections match them by id only. Neither class is Parcelable.
 */
package com.torritix.myetraining.entities;

import java.util.Date;

public class Statistics {

	public static class Row {

		/**
		 * Type codes 0 through 12, each distinct. setType accepts any int, so a value outside this
		 * range is stored unchanged. Only some codes have a total field of the same name in
		 * Statistics; there is none for GPS import, data export or the sharing types.
		 */
		public static final int TYPE_POWER_MODE = 0, 
								TYPE_LEVEL_MODE = 1, 
								TYPE_PROGRAM_MODE = 2, 
								TYPE_CONCONI_TEST = 3, 
								TYPE_TRAINING_TEST = 4, 
								TYPE_COURSE_MAP = 5,
								TYPE_GPS_DATA_IMPORT = 6, 
								TYPE_DATA_EXPORT = 7, 
								TYPE_SHARED_WITH_FACEBOOK = 8,
								TYPE_SHARED_WITH_TWITTER = 9,
		                        TYPE_SHARED_WITH_GOOGLE_PLUS = 10,
								TYPE_VIDEO_COURSE = 11,
								TYPE_PEDALING = 12;
		
		private Date date;
		private long id;
		private boolean sent;
		private long time;
		private int type;
		
		/**
		 * Rows compare by id only, so rows that have not been given an id all hold 0 and equal
		 * each other.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null) return false;
			if (!(o instanceof Row)) return false;
			Row other = (Row) o;			
			if (id != other.id)	return false;
			return true;
		}
		
		public Date getDate() {
			return date;
		}	
		
		public long getId() {
			return id;
		}
		
		public long getTime() {
			return time;
		}	
		
		public int getType() {
			return type;
		}
		
		/**
		 * Same fold of the 64-bit id as Statistics.hashCode, consistent with equals; for example,
		 * id 3 gives 31 * 1 + 3 = 34.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (id ^ (id >>> 32));
			return result;
		}
		
		/**
		 * The sent accessors are deprecated on Row, while Statistics keeps its own sent flag
		 * without deprecation.
		 */
		@Deprecated
		public boolean isSent() {
			return sent;
		}
		
		public void setDate(Date date) {
			this.date = date;
		}
		
		public void setId(long id) {
			this.id = id;
		}
		
		@Deprecated
		public void setSent(boolean sent) {
			this.sent = sent;
		}
		
		public void setTime(long time) {
			this.time = time;
		}
		
		public void setType(int type) {
			this.type = type;
		}
		
	}

	/**
	 * Both device strings are declared together and start as null until their setters run.
	 */
	private String deviceType, deviceUuid;

	private long id;

	private boolean sent;

	/**
	 * totalTime is a separate stored field and is not computed from the per-mode totals, so
	 * setting a mode total leaves it unchanged.
	 */
	private long totalTime;

	private long totalTimeConconiTest;

	private long totalTimeCourseMap;

	private long totalTimeLevelMode;

	private long totalTimePedaling;

	private long totalTimePowerMode;

	private long totalTimeProgramMode;

	private long totalTimeTrainingTest;

	private long totalTimeVideoCourse;

	private String trainerName;

	private int trainerType;

	private String version;
	
	/**
	 * Only id decides equality, so two objects with different totals but the same id are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null)	return false;
		if (!(o instanceof Statistics))	return false;
		Statistics other = (Statistics) o;		
		if (id != other.id)	return false;
		return true;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getDeviceUuid() {
		return deviceUuid;
	}

	public long getId() {
		return id;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public long getTotalTimeConconiTest() {
		return totalTimeConconiTest;
	}

	public long getTotalTimeCourseMap() {
		return totalTimeCourseMap;
	}

	public long getTotalTimeLevelMode() {
		return totalTimeLevelMode;
	}		

	public long getTotalTimePowerMode() {
		return totalTimePowerMode;
	}

	public long getTotalTimeProgramMode() {
		return totalTimeProgramMode;
	}

	public long getTotalTimeTrainingTest() {
		return totalTimeTrainingTest;
	}

	public long getTotalTimeVideoCourse() {
		return totalTimeVideoCourse;
	}

	public String getTrainerName() {
		return trainerName;
	}

	public int getTrainerType() {
		return trainerType;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Folds the high and low halves of id into one int, matching equals; for example, id 5 gives
	 * 31 * 1 + 5 = 36.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	/**
	 * Unlike Row.isSent, this flag is not deprecated.
	 */
	public boolean isSent() {
		return sent;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setDeviceUuid(String deviceUuid) {
		this.deviceUuid = deviceUuid;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public void setTotalTimeConconiTest(long totalTimeConconiTest) {
		this.totalTimeConconiTest = totalTimeConconiTest;
	}

	public void setTotalTimeCourseMap(long totalTimeCourseMap) {
		this.totalTimeCourseMap = totalTimeCourseMap;
	}

	public void setTotalTimeLevelMode(long totalTimeLevelMode) {
		this.totalTimeLevelMode = totalTimeLevelMode;
	}

	public void setTotalTimePowerMode(long totalTimePowerMode) {
		this.totalTimePowerMode = totalTimePowerMode;
	}

	public void setTotalTimeProgramMode(long totalTimeProgramMode) {
		this.totalTimeProgramMode = totalTimeProgramMode;
	}

	public void setTotalTimeTrainingTest(long totalTimeTrainingTest) {
		this.totalTimeTrainingTest = totalTimeTrainingTest;
	}

	public void setTotalTimeVideoCourse(long totalTimeVideoCourse) {
		this.totalTimeVideoCourse = totalTimeVideoCourse;
	}

	public void setTrainerName(String trainerName) {
		this.trainerName = trainerName;
	}

	public void setTrainerType(int trainerType) {
		this.trainerType = trainerType;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getTotalTimePedaling() {
		return totalTimePedaling;
	}

	public void setTotalTimePedaling(long totalTimePedaling) {
		this.totalTimePedaling = totalTimePedaling;
	}

}
