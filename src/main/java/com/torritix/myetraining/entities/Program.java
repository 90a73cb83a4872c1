/*
 * Models a stored training program and its nested parts. Program holds summary totals, upload
 * state, flags, a type code and a folder; Segment holds one step's duration, heart rate, power,
 * distance and slope; FolderModel holds just a folder name. All three are beans that travel
 * between Android components through a Parcel, each with a writeToParcel and a matching Parcel
 * constructor that must list fields in identical order and types. The mode predicates turn the
 * integer type into the questions callers ask, and a type outside 0 to 5 answers false to every
 * one of them.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A training program: its totals as stored in the Programs table. Its segments are kept apart,
 * in the ProgramSegments table.
 */
public class Program implements Parcelable {

	private long id;
	private String name;
	private int progressive;
	private double totalMinutes;
	private int totalWork;
	private int totalDistance;
	private double averagePower;
	private double averageSlope;
	private String wsId;
	/**
	 * uploaded, challenge and deleted are booleans here but go through the Parcel as single bytes.
	 */
	private boolean uploaded;
	private Date uploadFailureDate;
	private Date modifyDate;
	private boolean challenge;
	private boolean deleted;
	/**
	 * Integer program type read by the mode predicates below; the setter applies no range check.
	 */
	private int type;
	private String notes;
	private String folder;
	/**
	 * Nested Parcelable, written with its class name so it can be read back with FolderModel's
	 * class loader.
	 */
	private FolderModel folderModel;

	public Program() {
	}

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

	public int getProgressive() {
		return progressive;
	}

	public void setProgressive(int progressive) {
		this.progressive = progressive;
	}

	public double getTotalMinutes() {
		return totalMinutes;
	}

	public void setTotalMinutes(double totalMinutes) {
		this.totalMinutes = totalMinutes;
	}

	public int getTotalWork() {
		return totalWork;
	}

	public void setTotalWork(int totalWork) {
		this.totalWork = totalWork;
	}

	public int getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(int totalDistance) {
		this.totalDistance = totalDistance;
	}

	public double getAveragePower() {
		return averagePower;
	}

	public void setAveragePower(double averagePower) {
		this.averagePower = averagePower;
	}

	public double getAverageSlope() {
		return averageSlope;
	}

	public void setAverageSlope(double averageSlope) {
		this.averageSlope = averageSlope;
	}

	public String getWsId() {
		return wsId;
	}

	public void setWsId(String wsId) {
		this.wsId = wsId;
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

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	public boolean isChallenge() {
		return challenge;
	}

	public void setChallenge(boolean challenge) {
		this.challenge = challenge;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Program types: 0 is time and power, 1 is distance and power, 2 and 4 are distance and slope,
	 * 3 is slope by time, and 5 is FTP by time.
	 */
	public boolean isTimeMode() {
		// Time and distance modes split the six codes with no overlap: 0, 3 and 5 are time, and 1,
		// 2 and 4 are distance, so for any code from 0 to 5 exactly one of the two is true.
		return type == 0 || type == 3 || type == 5;
	}

	public boolean isDistanceMode() {
		return type == 1 || type == 2 || type == 4;
	}

	/**
	 * Power, slope and FTP also split 0 to 5 with no overlap; type 3, for example, is time mode
	 * with slope.
	 */
	public boolean isPowerMode() {
		return type == 0 || type == 1;
	}

	public boolean isSlopeMode() {
		return type == 2 || type == 3 || type == 4;
	}

	public boolean isFtpMode() {
		return type == 5;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public FolderModel getFolderModel() {
		return folderModel;
	}

	public void setFolderModel(FolderModel folderModel) {
		this.folderModel = folderModel;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeInt(progressive);
		dest.writeDouble(totalMinutes);
		dest.writeInt(totalWork);
		dest.writeInt(totalDistance);
		dest.writeDouble(averagePower);
		dest.writeDouble(averageSlope);
		dest.writeString(wsId);
		// Each boolean becomes one byte, 1 or 0; the reader treats any nonzero byte as true.
		dest.writeByte((byte) (uploaded ? 1 : 0));
		// Each date goes as epoch milliseconds, with -1 meaning null.
		dest.writeLong(uploadFailureDate != null ? uploadFailureDate.getTime() : -1);
		dest.writeLong(modifyDate != null ? modifyDate.getTime() : -1);
		dest.writeByte((byte) (challenge ? 1 : 0));
		dest.writeByte((byte) (deleted ? 1 : 0));
		dest.writeInt(type);
		dest.writeString(notes);
		dest.writeString(folder);
		// writeParcelable accepts null and records the concrete class, which readParcelable needs
		// to rebuild the object.
		dest.writeParcelable(folderModel, flags);
	}

	protected Program(Parcel in) {
		id = in.readLong();
		name = in.readString();
		progressive = in.readInt();
		totalMinutes = in.readDouble();
		totalWork = in.readInt();
		totalDistance = in.readInt();
		averagePower = in.readDouble();
		averageSlope = in.readDouble();
		wsId = in.readString();
		uploaded = in.readByte() != 0;
		// One local serves both dates; the reads must mirror the writes above, failure date first
		// and modify date second.
		long time = in.readLong();
		uploadFailureDate = time != -1 ? new Date(time) : null;
		time = in.readLong();
		modifyDate = time != -1 ? new Date(time) : null;
		challenge = in.readByte() != 0;
		deleted = in.readByte() != 0;
		type = in.readInt();
		notes = in.readString();
		folder = in.readString();
		// Uses FolderModel's own class loader so the nested CREATOR can be found while reading.
		folderModel = in.readParcelable(FolderModel.class.getClassLoader());
	}

	public static final Creator<Program> CREATOR = new Creator<Program>() {
		@Override
		public Program createFromParcel(Parcel in) {
			return new Program(in);
		}

		@Override
		public Program[] newArray(int size) {
			return new Program[size];
		}
	};

	/**
	 * One step of a program, as stored in the ProgramSegments table. Duration is in minutes,
	 * distance in meters.
	 */
	public static class Segment implements Parcelable {

		private long id;
		/**
		 * Minutes as a double, so a fractional step such as 0.5 for thirty seconds is held
		 * exactly.
		 */
		private double duration;
		private int heartRate;
		private int index;
		private int power;
		private int distance;
		private double slope;

		public Segment() {
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public double getDuration() {
			return duration;
		}

		public void setDuration(double duration) {
			this.duration = duration;
		}

		public int getHeartRate() {
			return heartRate;
		}

		public void setHeartRate(int heartRate) {
			this.heartRate = heartRate;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public int getPower() {
			return power;
		}

		public void setPower(int power) {
			this.power = power;
		}

		public int getDistance() {
			return distance;
		}

		public void setDistance(int distance) {
			this.distance = distance;
		}

		public double getSlope() {
			return slope;
		}

		public void setSlope(double slope) {
			this.slope = slope;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The field order here is the contract with the Parcel constructor below; a new field
			// must be added at the same position in both.
			dest.writeLong(id);
			dest.writeDouble(duration);
			dest.writeInt(heartRate);
			dest.writeInt(index);
			dest.writeInt(power);
			dest.writeInt(distance);
			dest.writeDouble(slope);
		}

		protected Segment(Parcel in) {
			id = in.readLong();
			duration = in.readDouble();
			heartRate = in.readInt();
			index = in.readInt();
			power = in.readInt();
			distance = in.readInt();
			slope = in.readDouble();
		}

		public static final Creator<Segment> CREATOR = new Creator<Segment>() {
			@Override
			public Segment createFromParcel(Parcel in) {
				return new Segment(in);
			}

			@Override
			public Segment[] newArray(int size) {
				return new Segment[size];
			}
		};
	}

	/**
	 * Marks a list entry that stands for a whole folder of programs.
	 */
	public static class FolderModel implements Parcelable {

		/**
		 * The only state, written and read as a single string.
		 */
		private String name;

		public FolderModel() {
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
			dest.writeString(name);
		}

		protected FolderModel(Parcel in) {
			name = in.readString();
		}

		public static final Creator<FolderModel> CREATOR = new Creator<FolderModel>() {
			@Override
			public FolderModel createFromParcel(Parcel in) {
				return new FolderModel(in);
			}

			@Override
			public FolderModel[] newArray(int size) {
				return new FolderModel[size];
			}
		};
	}
}
