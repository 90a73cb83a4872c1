/*
 * Models a video ride as a Parcelable record: the outer class holds metadata, price and purchase
 * state, per-resolution flags and sizes, and nullable slope figures, while the nested Comment and
 * Point classes carry one rated text and one sample of a ride track. Each class writes its fields
 * to a Parcel in a fixed order and rebuilds itself through its CREATOR by reading that same order
 * back, so writer and reader must change together. Outer instances are equal and hash alike by
 * wsId alone. Dates cross the Parcel as epoch milliseconds.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class RealVideo implements RealVideoComponent {

	/**
	 * One rating comment, passed only by value through a Parcel; it has no equals override, so two
	 * comments with identical fields are still distinct objects.
	 */
	public static class Comment implements Parcelable {

		/**
		 * Android looks up this public static field by name to rebuild Comment objects; creation
		 * delegates to the private from() factory.
		 */
		public static Creator<Comment> CREATOR = new Creator<RealVideo.Comment>() {
			@Override
			public Comment createFromParcel(Parcel parcel) {
				return Comment.from(parcel);
			}
			@Override
			public Comment[] newArray(int size) {
				return new Comment[size];
			}
		};
		
		/**
		 * Kept as a Date in memory but parcelled as its epoch-millisecond value.
		 */
		private Date date;
		private int rate;
		private String text;
		private long userId;
		
		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public int getRate() {
			return rate;
		}

		public void setRate(int rate) {
			this.rate = rate;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public long getUserId() {
			return userId;
		}

		public void setUserId(long userId) {
			this.userId = userId;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes date, rate, text and userId in that order. Date must be set before this runs,
		 * since its time value is read without a null check. from() must read the same four values
		 * in the same order.
		 */
		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeLong(date.getTime());
			parcel.writeInt(rate);
			parcel.writeString(text);
			parcel.writeLong(userId);
		}
		
		/**
		 * Rebuilds a Comment from the layout writeToParcel produced; reading out of order would
		 * put the date's long bits into the wrong fields and shift every later value.
		 */
		private static Comment from(Parcel parcel) {			
			Comment comment = new Comment();
			comment.date = new Date(parcel.readLong());
			comment.rate = parcel.readInt();
			comment.text = parcel.readString();
			comment.userId = parcel.readLong();
			return comment;
		}
		
	}
	
	/**
	 * One sample of a ride track made of eleven doubles; it defines no equals, so points compare
	 * by identity.
	 */
	public static class Point implements RidePoint {
		
		public static Creator<Point> CREATOR = new Creator<RealVideo.Point>() {
			@Override
			public Point createFromParcel(Parcel parcel) {
				return Point.from(parcel);
			}
			@Override
			public Point[] newArray(int size) {
				return new Point[size];
			}
		};
		
		private double altitude;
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
		 * Copies all eleven fields into a new Point; every field is a primitive double, so the
		 * copy shares no state with the source. A field added later must be copied here too, or
		 * copies will hold 0.0 for it.
		 */
		@Override
		public Point deepCopy() {
			Point point = new Point();
			point.altitude = altitude;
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
		
		public double getAltitude() {
			return altitude;
		}

		public void setAltitude(double altitude) {
			this.altitude = altitude;
		}

		public double getAltitudeNew() {
			return altitudeNew;
		}

		public void setAltitudeNew(double altitudeNew) {
			this.altitudeNew = altitudeNew;
		}

		public double getDistance() {
			return distance;
		}

		public void setDistance(double distance) {
			this.distance = distance;
		}

		public double getDistanceNew() {
			return distanceNew;
		}

		public void setDistanceNew(double distanceNew) {
			this.distanceNew = distanceNew;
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

		public double getSegmentLengthNew() {
			return segmentLengthNew;
		}

		public void setSegmentLengthNew(double segmentLengthNew) {
			this.segmentLengthNew = segmentLengthNew;
		}

		public double getSlopePercent() {
			return slopePercent;
		}

		public void setSlopePercent(double slopePercent) {
			this.slopePercent = slopePercent;
		}

		public double getSpeed() {
			return speed;
		}

		public void setSpeed(double speed) {
			this.speed = speed;
		}

		public double getSpeedCalculated() {
			return speedCalculated;
		}

		public void setSpeedCalculated(double speedCalculated) {
			this.speedCalculated = speedCalculated;
		}

		public double getTime() {
			return time;
		}

		public void setTime(double time) {
			this.time = time;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Parcel order (distance, speed, time, altitude, longitude, latitude, speedCalculated,
		 * segmentLengthNew, distanceNew, slopePercent, altitudeNew) differs from declaration
		 * order, and from() relies on exactly this sequence.
		 */
		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeDouble(distance);
			parcel.writeDouble(speed);			
			parcel.writeDouble(time);
			parcel.writeDouble(altitude);
			parcel.writeDouble(longitude);
			parcel.writeDouble(latitude);
			parcel.writeDouble(speedCalculated);
			parcel.writeDouble(segmentLengthNew);
			parcel.writeDouble(distanceNew);
			parcel.writeDouble(slopePercent);
			parcel.writeDouble(altitudeNew);
		}
		
		/**
		 * Reads the eleven doubles through the setters in writeToParcel's order. All values share
		 * one type, so swapping two reads, such as latitude and longitude, would silently swap
		 * their values.
		 */
		private static Point from(Parcel parcel) {
			Point point = new Point();
			point.setDistance(parcel.readDouble());
			point.setSpeed(parcel.readDouble());
			point.setTime(parcel.readDouble());
			point.setAltitude(parcel.readDouble());
			point.setLongitude(parcel.readDouble());
			point.setLatitude(parcel.readDouble());
			point.setSpeedCalculated(parcel.readDouble());
			point.setSegmentLengthNew(parcel.readDouble());
			point.setDistanceNew(parcel.readDouble());
			point.setSlopePercent(parcel.readDouble());
			point.setAltitudeNew(parcel.readDouble());
			return point;
		}
		
	}
	
	/**
	 * The codes -1, 0 and 1 are distinct; no member of this class reads them.
	 */
	public static int ALL_VIDEO = -1;

	public static int ELITE_VIDEO = 0;
	
	public static int MY_REAL_VIDEO = 1;
	
	/**
	 * Rebuilds a RealVideo through the protected Parcel constructor, which reads fields in
	 * writeToParcel's order.
	 */
	public static final Parcelable.Creator<RealVideo> CREATOR = new Parcelable.Creator<RealVideo>() {
        public RealVideo createFromParcel(Parcel in) {
            return new RealVideo(in);
        }

        public RealVideo[] newArray(int size) {
            return new RealVideo[size];
        }
    };
    
	private String altitudeProfile;
	private String country;
	private String description;
	private int distance;
	private boolean eliteVideo;
	private String end;
	private long fileSize;
	private String frame;
	private int height;
	private long id;
	private String inAppItemCode;
	private String map;
	private double price;
	private boolean purchased;
	private String purchaseReceipt;
	private int ratesCount;
	private int segmentsCount;
	private String start;
	private String title;
	private int totalRate;
	private Date uploadDate;
	private Date creationDate;
	private int width;
	private long wsId;
	private String resolution;
	/**
	 * Each resolution flag pairs with the size field of the same level below; the three flags and
	 * the three sizes are parcelled as two separate runs.
	 */
	private boolean lowResolution;
	private boolean mediumResolution;
	private boolean highResolution;
	
	private long lowSize;

	private long mediumSize;
	
	private long highSize;
	/**
	 * Boxed Float fields let a slope or gain be null; writeValue and readValue carry null through
	 * a Parcel, which a primitive float could not.
	 */
	private Float averageSlope;
	private Float minSlope;
	private Float maxSlope;
	private Float elevationGain;	
	
	/**
	 * Identity rests on wsId alone, so two objects with different titles or prices but the same
	 * wsId are equal; instanceof also admits subclasses.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)	return true;
		if (o == null)	return false;
		if (!(o instanceof RealVideo))	return false;
		RealVideo other = (RealVideo) o;
		if (wsId != other.wsId)	return false;
		return true;
	}
	
	/**
	 * Folds the 64-bit wsId into an int by XORing its high half into its low half, matching
	 * equals. For wsId 1: 1 ^ 0 = 1, so the result is 31 * 1 + 1 = 32; for wsId 2^32 + 1: (2^32 +
	 * 1) ^ 1 truncates to 0, so the result is 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (wsId ^ (wsId >>> 32));
		return result;
	}
	
	@Override
	public String toString() {
		return "RealVideo [title=" + title + ", wsId=" + wsId + "]";
	}
	
	public String getAltitudeProfile() {
		return altitudeProfile;
	}

	public void setAltitudeProfile(String altitudeProfile) {
		this.altitudeProfile = altitudeProfile;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFrame() {
		return frame;
	}

	public void setFrame(String frame) {
		this.frame = frame;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String getInAppItemCode() {
		return inAppItemCode;
	}

	/**
	 * The interface name is served from title, so getName and getTitle always return the same
	 * value.
	 */
	@Override
	public String getName() {
		return title;
	}

	@Override
	public double getPrice() {
		return price;
	}
	
	@Override
	public long getWsId() {
		return wsId;
	}
	
	public void setWsId(long wsId) {
		this.wsId = wsId;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * Writes title, the same field setTitle writes; whichever call runs last wins.
	 */
	public void setName(String title) {
		this.title = title;
	}

	public void setInAppItemCode(String inAppItemCode) {
		this.inAppItemCode = inAppItemCode;
	}

	public String getMap() {
		return map;
	}

	public void setMap(String map) {
		this.map = map;
	}

	public String getPurchaseReceipt() {
		return purchaseReceipt;
	}

	public void setPurchaseReceipt(String purchaseReceipt) {
		this.purchaseReceipt = purchaseReceipt;
	}

	public int getRatesCount() {
		return ratesCount;
	}

	public void setRatesCount(int ratesCount) {
		this.ratesCount = ratesCount;
	}

	public int getSegmentsCount() {
		return segmentsCount;
	}

	public void setSegmentsCount(int segmentsCount) {
		this.segmentsCount = segmentsCount;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public int getTotalRate() {
		return totalRate;
	}

	public void setTotalRate(int totalRate) {
		this.totalRate = totalRate;
	}

	public Date getUploadDate() {
		return uploadDate;
	}

	public void setUploadDate(Date uploadDate) {
		this.uploadDate = uploadDate;
	}
	
	public Date getCreationDate() {
		return creationDate;
	}
	
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public boolean isLowResolution() {
		return lowResolution;
	}

	public void setLowResolution(boolean lowResolution) {
		this.lowResolution = lowResolution;
	}

	public boolean isMediumResolution() {
		return mediumResolution;
	}

	public void setMediumResolution(boolean mediumResolution) {
		this.mediumResolution = mediumResolution;
	}

	public boolean isHighResolution() {
		return highResolution;
	}

	public void setHighResolution(boolean highResolution) {
		this.highResolution = highResolution;
	}
	
	public boolean isEliteVideo() {
		return eliteVideo;
	}

	public void setEliteVideo(boolean eliteVideo) {
		this.eliteVideo = eliteVideo;
	}

	public boolean isPurchased() {
		return purchased;
	}
	
	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}
	
	public long getLowSize() {
		return lowSize;
	}

	public void setLowSize(long lowSize) {
		this.lowSize = lowSize;
	}

	public long getMediumSize() {
		return mediumSize;
	}

	public void setMediumSize(long mediumSize) {
		this.mediumSize = mediumSize;
	}

	public long getHighSize() {
		return highSize;
	}

	public void setHighSize(long highSize) {
		this.highSize = highSize;
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public Float getAverageSlope() {
		return averageSlope;
	}
	
	public void setAverageSlope(Float averageSlope) {
		this.averageSlope = averageSlope;
	}
	
	public Float getMinSlope() {
		return minSlope;
	}
	
	public void setMinSlope(Float minSlope) {
		this.minSlope = minSlope;
	}
	
	public Float getMaxSlope() {
		return maxSlope;
	}
	
	public void setMaxSlope(Float maxSlope) {
		this.maxSlope = maxSlope;
	}
	
	public Float getElevationGain() {
		return elevationGain;
	}
	
	public void setElevationGain(Float elevationGain) {
		this.elevationGain = elevationGain;
	}											
	
	/**
	 * Returns true when creationDate is on or after the instant one calendar month before now, in
	 * the default time zone. A null creationDate gives false, and uploadDate plays no part.
	 * Because before() is false for equal instants, a video created exactly at the cut-off still
	 * counts.
	 */
	public boolean shouldBeMarkedAsNew() {
		Date uploadDate = getCreationDate();
		if (uploadDate == null) return false;
		// Calendar.add clamps the day when the earlier month is shorter, so counting back from the
		// 31st lands on the last day of a 30-day month.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		Date lastMonth = c.getTime();
		if (lastMonth == null) return false;
		return !uploadDate.before(lastMonth);		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * This order is the contract with RealVideo(Parcel): each value must be read back with the
	 * matching type at the same position, and one misplaced int or long shifts every later field.
	 * Booleans travel as one byte each, 1 for true and 0 for false.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(altitudeProfile);
		out.writeString(country);
        out.writeString(description);
        out.writeInt(distance);
        out.writeByte(eliteVideo ? (byte) 1 : (byte) 0);
        out.writeString(end);
        out.writeLong(fileSize);
        out.writeString(frame);
         out.writeInt(height);
         out.writeLong(id);
         out.writeString(inAppItemCode);
         out.writeString(map);
         out.writeDouble(price);
         out.writeByte(purchased ? (byte) 1 : (byte) 0);
         out.writeString(purchaseReceipt);
         out.writeInt(ratesCount);
         out.writeInt(segmentsCount);
         out.writeString(start);
         out.writeString(title);
         out.writeInt(totalRate);
         // A null date is sent as -1, and the constructor turns -1 back into null.
         long uploadTimeInMs = uploadDate != null ? uploadDate.getTime() : -1;
         out.writeLong(uploadTimeInMs);
         long creationTimeInMs = creationDate != null ? creationDate.getTime() : -1;
         out.writeLong(creationTimeInMs);
         out.writeInt(width);
         out.writeLong(wsId);
         out.writeString(resolution);
         // writeValue adds a type tag, so a null Float survives. This value sits between
         // resolution and the resolution flags, and the reader matches that spot.
         out.writeValue(averageSlope);
         out.writeByte(lowResolution ? (byte) 1 : (byte) 0);
         out.writeByte(mediumResolution ? (byte) 1 : (byte) 0);
         out.writeByte(highResolution ? (byte) 1 : (byte) 0);
         out.writeLong(lowSize);
         out.writeLong(mediumSize);
         out.writeLong(highSize);
         out.writeValue(minSlope);
         out.writeValue(maxSlope);
         out.writeValue(elevationGain);
	}
	
	/**
	 * Empty constructor for building an instance field by field; every field starts at its Java
	 * default, and the Date and Float fields start as null.
	 */
	public RealVideo() {}
	
	/**
	 * Mirror of writeToParcel; the reads must follow its exact order and types.
	 */
	protected RealVideo(Parcel in) {
		altitudeProfile = in.readString();
		country = in.readString();
		description = in.readString();
		distance = in.readInt();
		eliteVideo = in.readByte() != 0;
		end = in.readString();
		fileSize = in.readLong();
		frame = in.readString();
        height = in.readInt();
        id = in.readLong();
        inAppItemCode = in.readString();
        map = in.readString();
        price = in.readDouble();
        purchased = in.readByte() != 0;
        purchaseReceipt = in.readString();
        ratesCount = in.readInt();
        segmentsCount = in.readInt();
        start = in.readString();
        title = in.readString();
        totalRate = in.readInt();
        long uploadTimeInMs = in.readLong();
        // Only the -1 that stands for null maps back to null; any other value becomes a Date.
        uploadDate = uploadTimeInMs == -1 ? null : new Date(uploadTimeInMs);
        long creationTimeInMs = in.readLong();
        creationDate = creationTimeInMs == -1 ? null : new Date(creationTimeInMs);
        width = in.readInt();
        wsId = in.readLong();
        resolution = in.readString();
        // readValue returns the tagged value, so the cast yields null when null was written.
        averageSlope = (Float) in.readValue(Float.class.getClassLoader());
        lowResolution = in.readByte() != 0;
        mediumResolution = in.readByte() != 0;
        highResolution = in.readByte() != 0;
        lowSize = in.readLong();
        mediumSize = in.readLong();
        highSize = in.readLong();
        minSlope = (Float) in.readValue(Float.class.getClassLoader());
        maxSlope = (Float) in.readValue(Float.class.getClassLoader());
        elevationGain = (Float) in.readValue(Float.class.getClassLoader());
	}

}
