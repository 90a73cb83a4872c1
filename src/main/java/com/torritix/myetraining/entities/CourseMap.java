/*
 * Models a stored route plus two nested value types, Point and Waypoint, each able to travel as a
 * parcel. For every type, writeToParcel and the Parcel constructor list the fields in one shared
 * order, and CREATOR builds instances from parcels, so a field added to one side must be added at
 * the same position on the other. CourseMap encodes booleans as single bytes and its three dates
 * through writeDate and readDate, which use -1 to stand for a missing date. Point also offers
 * deepCopy for an independent copy.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A route ridden in map mode, as stored in the CourseMaps table. Its gps points and its
 * waypoints are kept in their own tables.
 */
public class CourseMap implements Parcelable {

	private long id;
	private String name;
	private double distance;
	private String startName;
	private double startLatitude;
	private double startLongitude;
	private String endName;
	private double endLatitude;
	private double endLongitude;
	private boolean gpsRecorded;
	private double averageSpeed;
	private long duration;
	private String notes;
	private Date creationDate;
	private String wsId;
	private Date modifyDate;
	private Date uploadFailureDate;
	private boolean uploaded;
	private boolean challenge;
	private boolean deleted;

	/**
	 * No-argument constructor for building a map field by field. Fields start at zero, false or
	 * null, so the dates stay null until set and are parcelled as -1.
	 */
	public CourseMap() {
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

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getStartName() {
		return startName;
	}

	public void setStartName(String startName) {
		this.startName = startName;
	}

	public double getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(double startLatitude) {
		this.startLatitude = startLatitude;
	}

	public double getStartLongitude() {
		return startLongitude;
	}

	public void setStartLongitude(double startLongitude) {
		this.startLongitude = startLongitude;
	}

	public String getEndName() {
		return endName;
	}

	public void setEndName(String endName) {
		this.endName = endName;
	}

	public double getEndLatitude() {
		return endLatitude;
	}

	public void setEndLatitude(double endLatitude) {
		this.endLatitude = endLatitude;
	}

	public double getEndLongitude() {
		return endLongitude;
	}

	public void setEndLongitude(double endLongitude) {
		this.endLongitude = endLongitude;
	}

	public boolean isGpsRecorded() {
		return gpsRecorded;
	}

	public void setGpsRecorded(boolean gpsRecorded) {
		this.gpsRecorded = gpsRecorded;
	}

	public double getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(double averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getWsId() {
		return wsId;
	}

	public void setWsId(String wsId) {
		this.wsId = wsId;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	public Date getUploadFailureDate() {
		return uploadFailureDate;
	}

	public void setUploadFailureDate(Date uploadFailureDate) {
		this.uploadFailureDate = uploadFailureDate;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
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
	 * Writes epoch milliseconds, or -1 when the date is null, so every date takes exactly one long
	 * and the reader needs no separate presence flag.
	 */
	private static void writeDate(Parcel dest, Date date) {
		dest.writeLong(date != null ? date.getTime() : -1);
	}

	/**
	 * Inverse of writeDate: -1 becomes null, and any other value becomes a Date at those
	 * milliseconds, so 0 becomes the start of the epoch.
	 */
	private static Date readDate(Parcel in) {
		long time = in.readLong();
		return time != -1 ? new Date(time) : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeDouble(distance);
		dest.writeString(startName);
		dest.writeDouble(startLatitude);
		dest.writeDouble(startLongitude);
		dest.writeString(endName);
		dest.writeDouble(endLatitude);
		dest.writeDouble(endLongitude);
		// Booleans go out as one byte, 1 for true and 0 for false; the constructor treats any
		// non-zero byte as true.
		dest.writeByte((byte) (gpsRecorded ? 1 : 0));
		dest.writeDouble(averageSpeed);
		dest.writeLong(duration);
		dest.writeString(notes);
		// Dates sit among the other fields in this order: creationDate after notes, then wsId,
		// then modifyDate and uploadFailureDate. The constructor must read them at the same
		// positions.
		writeDate(dest, creationDate);
		dest.writeString(wsId);
		writeDate(dest, modifyDate);
		writeDate(dest, uploadFailureDate);
		dest.writeByte((byte) (uploaded ? 1 : 0));
		dest.writeByte((byte) (challenge ? 1 : 0));
		dest.writeByte((byte) (deleted ? 1 : 0));
	}

	/**
	 * Mirrors writeToParcel field by field, so changing either side alone corrupts every value
	 * read after the change.
	 */
	protected CourseMap(Parcel in) {
		id = in.readLong();
		name = in.readString();
		distance = in.readDouble();
		startName = in.readString();
		startLatitude = in.readDouble();
		startLongitude = in.readDouble();
		endName = in.readString();
		endLatitude = in.readDouble();
		endLongitude = in.readDouble();
		gpsRecorded = in.readByte() != 0;
		averageSpeed = in.readDouble();
		duration = in.readLong();
		notes = in.readString();
		creationDate = readDate(in);
		wsId = in.readString();
		modifyDate = readDate(in);
		uploadFailureDate = readDate(in);
		uploaded = in.readByte() != 0;
		challenge = in.readByte() != 0;
		deleted = in.readByte() != 0;
	}

	/**
	 * The platform looks this up by the name CREATOR when unparcelling, so it must stay public and
	 * static.
	 */
	public static final Creator<CourseMap> CREATOR = new Creator<CourseMap>() {
		@Override
		public CourseMap createFromParcel(Parcel in) {
			return new CourseMap(in);
		}

		@Override
		public CourseMap[] newArray(int size) {
			return new CourseMap[size];
		}
	};

	/**
	 * A gps point of the route: its distance from the start in meters, its elevation (the ride's
	 * altitude) and, for recorded rides, the speed and the time it was reached.
	 */
	public static class Point implements RidePoint {

		private long id;
		/**
		 * Stored once and exposed under two names. getElevation/setElevation and
		 * getAltitude/setAltitude all read and write this field, so a change through either pair
		 * shows through the other.
		 */
		private double elevation;
		/**
		 * The New fields (altitudeNew, distanceNew, segmentLengthNew) and speedCalculated are kept
		 * alongside the originals rather than replacing them. This class only stores, copies and
		 * parcels them and never derives one from another.
		 */
		private double altitudeNew;
		private double distance;
		private double distanceNew;
		private double latitude;
		private double longitude;
		private double segmentLengthNew;
		private double slopePercent;
		private double speed;
		private double speedCalculated;
		private double time;

		/**
		 * Starts with every value at zero; deepCopy uses it and then sets each field directly.
		 */
		public Point() {
		}

		/**
		 * Returns a new Point with all twelve fields copied. Since every field is a primitive,
		 * changing the copy never touches the original.
		 */
		@Override
		public Point deepCopy() {
			Point point = new Point();
			point.id = id;
			point.elevation = elevation;
			point.altitudeNew = altitudeNew;
			point.distance = distance;
			point.distanceNew = distanceNew;
			point.latitude = latitude;
			point.longitude = longitude;
			point.segmentLengthNew = segmentLengthNew;
			point.slopePercent = slopePercent;
			point.speed = speed;
			point.speedCalculated = speedCalculated;
			point.time = time;
			return point;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public double getElevation() {
			return elevation;
		}

		public void setElevation(double elevation) {
			this.elevation = elevation;
		}

		@Override
		public double getAltitude() {
			return elevation;
		}

		@Override
		public void setAltitude(double altitude) {
			this.elevation = altitude;
		}

		@Override
		public double getAltitudeNew() {
			return altitudeNew;
		}

		@Override
		public void setAltitudeNew(double altitudeNew) {
			this.altitudeNew = altitudeNew;
		}

		@Override
		public double getDistance() {
			return distance;
		}

		@Override
		public void setDistance(double distance) {
			this.distance = distance;
		}

		@Override
		public double getDistanceNew() {
			return distanceNew;
		}

		@Override
		public void setDistanceNew(double distanceNew) {
			this.distanceNew = distanceNew;
		}

		@Override
		public double getLatitude() {
			return latitude;
		}

		@Override
		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		@Override
		public double getLongitude() {
			return longitude;
		}

		@Override
		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		@Override
		public double getSegmentLengthNew() {
			return segmentLengthNew;
		}

		@Override
		public void setSegmentLengthNew(double segmentLengthNew) {
			this.segmentLengthNew = segmentLengthNew;
		}

		@Override
		public double getSlopePercent() {
			return slopePercent;
		}

		@Override
		public void setSlopePercent(double slopePercent) {
			this.slopePercent = slopePercent;
		}

		@Override
		public double getSpeed() {
			return speed;
		}

		@Override
		public void setSpeed(double speed) {
			this.speed = speed;
		}

		@Override
		public double getSpeedCalculated() {
			return speedCalculated;
		}

		@Override
		public void setSpeedCalculated(double speedCalculated) {
			this.speedCalculated = speedCalculated;
		}

		@Override
		public double getTime() {
			return time;
		}

		@Override
		public void setTime(double time) {
			this.time = time;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes id as a long and the eleven other values as doubles, elevation first and time
		 * last; the Parcel constructor reads them back in this order.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(id);
			dest.writeDouble(elevation);
			dest.writeDouble(altitudeNew);
			dest.writeDouble(distance);
			dest.writeDouble(distanceNew);
			dest.writeDouble(latitude);
			dest.writeDouble(longitude);
			dest.writeDouble(segmentLengthNew);
			dest.writeDouble(slopePercent);
			dest.writeDouble(speed);
			dest.writeDouble(speedCalculated);
			dest.writeDouble(time);
		}

		/**
		 * Reads the twelve fields in the order writeToParcel wrote them; CREATOR calls it for each
		 * parcelled point.
		 */
		protected Point(Parcel in) {
			id = in.readLong();
			elevation = in.readDouble();
			altitudeNew = in.readDouble();
			distance = in.readDouble();
			distanceNew = in.readDouble();
			latitude = in.readDouble();
			longitude = in.readDouble();
			segmentLengthNew = in.readDouble();
			slopePercent = in.readDouble();
			speed = in.readDouble();
			speedCalculated = in.readDouble();
			time = in.readDouble();
		}

		/**
		 * Lets a Point be read back from a parcel, for example when a list of points is passed as
		 * an extra; newArray returns an array of nulls of the given size.
		 */
		public static final Creator<Point> CREATOR = new Creator<Point>() {
			@Override
			public Point createFromParcel(Parcel in) {
				return new Point(in);
			}

			@Override
			public Point[] newArray(int size) {
				return new Point[size];
			}
		};
	}

	/**
	 * A point the route was drawn through, in drawing order.
	 */
	public static class Waypoint implements Parcelable {

		private long id;
		/**
		 * Nothing here keeps indexes unique or gap-free; whoever builds the list sets them.
		 */
		private int index;
		private double latitude;
		private double longitude;

		/**
		 * Fields start at zero, so an index left unset is 0.
		 */
		public Waypoint() {
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes id, index, latitude and longitude, and the Parcel constructor reads them back in
		 * that same order.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(id);
			dest.writeInt(index);
			dest.writeDouble(latitude);
			dest.writeDouble(longitude);
		}

		protected Waypoint(Parcel in) {
			id = in.readLong();
			index = in.readInt();
			latitude = in.readDouble();
			longitude = in.readDouble();
		}

		/**
		 * Rebuilds waypoints from parcels through the protected constructor; newArray only sizes
		 * an empty array for the platform.
		 */
		public static final Creator<Waypoint> CREATOR = new Creator<Waypoint>() {
			@Override
			public Waypoint createFromParcel(Parcel in) {
				return new Waypoint(in);
			}

			@Override
			public Waypoint[] newArray(int size) {
				return new Waypoint[size];
			}
		};
	}
}
