/*
 * Holds a user's profile, licence data, login credentials, third-party account tokens, usage
 * counters and feature flags, and carries all of it across Android parcels. Identity rests on
 * three fields only: equals and hashCode both use id, username and wsId. Two values are derived
 * from the fields: a display name that joins name and surname, and a trial flag computed from
 * licence and termDate. writeToParcel and from() must read and write the fields in the same order,
 * because the parcel carries no field names.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

public class User implements Parcelable {

    /**
     * Values the gender field is meant to hold; setGender and the parcel reader store whatever
     * string they are given, without checking it against these.
     */
    public static final String GENDER_MALE = "M";
    public static final String GENDER_FEMALE = "F";
    public static final String GENDER_OTHER = "N";

	private String address;
	private String city;
	private Date contractsAcceptDate;
	private String countryCode;
	/**
	 * Local identifier; together with username and wsId it is the only state that equals and
	 * hashCode look at.
	 */
	private long id;
	private Date lastAccessDate;
	private String licence;
	private String licencePurchaseReceipt;
	private boolean logged;
	private String name;
	private String password;
	private String picturePath;
	private String province;
	private String surname;
	private String taxCode;
	private Date termDate;
	private int totalSecondsUsed;
	private long trainerId;
	private String username;
	private long wsId;
	private String zipCode;

	/**
	 * Plain long stamps that are stored and parcelled as given; nothing in this class compares or
	 * updates them.
	 */
	private long programsTimestamp;
	private long courseMapsTimestamp;
	private long challengesTimestamp;

	private String stravaEmail;
	private long stravaId;
	private String stravaAccessToken;

	/**
	 * Usage counters set from outside; this class only stores them and copies them into and out of
	 * parcels.
	 */
	private long totalDuration;
	private double totalDistance;
	private int totalConconiTest;
	private int totalLevelMode;
	private int totalPowerMode;
	private int totalProgramMode;
	private int totalCourseMaps;
	private int totalVideoCourse;
	private int totalTrainingTest;
	private int totalChallengesWon;
	private int totalChallengesLaunched;

	private long mapMyRideId;
	private String mapMyRideAccessToken;
	private String mapMyRideRefreshToken;
	private String mapMyRideEmail;

	private String trainingPeaksAccessToken;
	private String trainingPeaksRefreshToken;

	private String gender;
	private boolean conconiEnabled;
	private boolean pedalingAnalysisEnabled;

	public void setChallengesTimestamp(long challengesTimestamp) {
		this.challengesTimestamp = challengesTimestamp;
	}

	public long getChallengesTimestamp() {
		return challengesTimestamp;
	}

	public long getMapMyRideId() {
		return mapMyRideId;
	}

	public void setMapMyRideId(long mapMyRideId) {
		this.mapMyRideId = mapMyRideId;
	}

	public String getMapMyRideAccessToken() {
		return mapMyRideAccessToken;
	}

	public void setMapMyRideAccessToken(String mapMyRideAccessToken) {
		this.mapMyRideAccessToken = mapMyRideAccessToken;
	}

	public String getMapMyRideRefreshToken() {
		return mapMyRideRefreshToken;
	}

	public void setMapMyRideRefreshToken(String mapMyRideRefreshToken) {
		this.mapMyRideRefreshToken = mapMyRideRefreshToken;
	}

	public String getMapMyRideEmail() {
		return mapMyRideEmail;
	}

	public void setMapMyRideEmail(String mapMyRideEmail) {
		this.mapMyRideEmail = mapMyRideEmail;
	}

	public long getTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(long totalDuration) {
		this.totalDuration = totalDuration;
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}

	public int getTotalConconiTest() {
		return totalConconiTest;
	}

	public void setTotalConconiTest(int totalConconiTest) {
		this.totalConconiTest = totalConconiTest;
	}

	public int getTotalLevelMode() {
		return totalLevelMode;
	}

	public void setTotalLevelMode(int totalLevelMode) {
		this.totalLevelMode = totalLevelMode;
	}

	public int getTotalPowerMode() {
		return totalPowerMode;
	}

	public void setTotalPowerMode(int totalPowerMode) {
		this.totalPowerMode = totalPowerMode;
	}

	public int getTotalProgramMode() {
		return totalProgramMode;
	}

	public void setTotalProgramMode(int totalProgramMode) {
		this.totalProgramMode = totalProgramMode;
	}

	public int getTotalCourseMaps() {
		return totalCourseMaps;
	}

	public void setTotalCourseMaps(int totalCourseMaps) {
		this.totalCourseMaps = totalCourseMaps;
	}

	public int getTotalVideoCourse() {
		return totalVideoCourse;
	}

	public void setTotalVideoCourse(int totalVideoCourse) {
		this.totalVideoCourse = totalVideoCourse;
	}

	public int getTotalTrainingTest() {
		return totalTrainingTest;
	}

	public void setTotalTrainingTest(int totalTrainingTest) {
		this.totalTrainingTest = totalTrainingTest;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		if (id != other.id)
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		if (wsId != other.wsId)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		result = prime * result + (int) (wsId ^ (wsId >>> 32));
		return result;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public Date getContractsAcceptDate() {
		return contractsAcceptDate;
	}

	public void setContractsAcceptDate(Date contractsAcceptDate) {
		this.contractsAcceptDate = contractsAcceptDate;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getLastAccessDate() {
		return lastAccessDate;
	}

	public void setLastAccessDate(Date lastAccessDate) {
		this.lastAccessDate = lastAccessDate;
	}

	public String getLicence() {
		return licence;
	}

	public void setLicence(String licence) {
		this.licence = licence;
	}

	public String getLicencePurchaseReceipt() {
		return licencePurchaseReceipt;
	}

	public void setLicencePurchaseReceipt(String licencePurchaseReceipt) {
		this.licencePurchaseReceipt = licencePurchaseReceipt;
	}

	public String getName() {
		return name;
	}

	/**
	 * Joins name and surname with a single space only when both are non-empty. Name "A" with
	 * surname "B" gives "A B", a surname alone gives "B", and null or empty values in both give an
	 * empty string rather than null.
	 */
	public String getFullName() {
		StringBuilder sb = new StringBuilder();

		String name = getName();
		if (!TextUtils.isEmpty(name))
			sb.append(name);

		String surname = getSurname();
		if (!TextUtils.isEmpty(surname)) {
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(surname);
		}

		return sb.toString();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPicturePath() {
		return picturePath;
	}

	public void setPicturePath(String picturePath) {
		this.picturePath = picturePath;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getTaxCode() {
		return taxCode;
	}

	public void setTaxCode(String taxCode) {
		this.taxCode = taxCode;
	}

	public Date getTermDate() {
		return termDate;
	}

	public void setTermDate(Date termDate) {
		this.termDate = termDate;
	}

	public int getTotalSecondsUsed() {
		return totalSecondsUsed;
	}

	public void setTotalSecondsUsed(int totalSecondsUsed) {
		this.totalSecondsUsed = totalSecondsUsed;
	}

	public long getTrainerId() {
		return trainerId;
	}

	public void setTrainerId(long trainerId) {
		this.trainerId = trainerId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public long getWsId() {
		return wsId;
	}

	public void setWsId(long wsId) {
		this.wsId = wsId;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public boolean isLogged() {
		return logged;
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
	}

	public boolean isInTrialMode() {
		// A null or empty licence always means trial mode, whatever termDate holds.
		if (TextUtils.isEmpty(licence))
			return true;

		// With a licence, trial mode applies only when termDate is set, is not the epoch value 0,
		// and already lies in the past. A null termDate, a 0 termDate or any future date therefore
		// returns false.
		return this.termDate != null && this.termDate.getTime() != 0 && this.termDate.before(new Date());
	}

	public long getProgramsTimestamp() {
		return programsTimestamp;
	}

	public void setProgramsTimestamp(long programsTimestamp) {
		this.programsTimestamp = programsTimestamp;
	}

	public long getCourseMapsTimestamp() {
		return courseMapsTimestamp;
	}

	public void setCourseMapsTimestamp(long courseMapsTimestamp) {
		this.courseMapsTimestamp = courseMapsTimestamp;
	}

	public String getStravaEmail() {
		return stravaEmail;
	}

	public void setStravaEmail(String stravaEmail) {
		this.stravaEmail = stravaEmail;
	}

	public long getStravaId() {
		return stravaId;
	}

	public void setStravaId(long stravaId) {
		this.stravaId = stravaId;
	}

	public String getStravaAccessToken() {
		return stravaAccessToken;
	}

	public void setStravaAccessToken(String stravaAccessToken) {
		this.stravaAccessToken = stravaAccessToken;
	}

	public int getTotalChallengesLaunched() {
		return totalChallengesLaunched;
	}

	public void setTotalChallengesLaunched(int totalChallengesLaunched) {
		this.totalChallengesLaunched = totalChallengesLaunched;
	}

	public int getTotalChallengesWon() {
		return totalChallengesWon;
	}

	public void setTotalChallengesWon(int totalChallengesWon) {
		this.totalChallengesWon = totalChallengesWon;
	}

	public boolean isConconiEnabled() {
		return conconiEnabled;
	}

	public void setConconiEnabled(boolean conconiEnabled) {
		this.conconiEnabled = conconiEnabled;
	}

	public boolean isPedalingAnalysisEnabled() {
		return pedalingAnalysisEnabled;
	}

	public void setPedalingAnalysisEnabled(boolean pedalingAnalysisEnabled) {
		this.pedalingAnalysisEnabled = pedalingAnalysisEnabled;
	}

	public String getTrainingPeaksAccessToken() {
		return trainingPeaksAccessToken;
	}

	public void setTrainingPeaksAccessToken(String trainingPeaksAccessToken) {
		this.trainingPeaksAccessToken = trainingPeaksAccessToken;
	}

	public String getTrainingPeaksRefreshToken() {
		return trainingPeaksRefreshToken;
	}

	public void setTrainingPeaksRefreshToken(String trainingPeaksRefreshToken) {
		this.trainingPeaksRefreshToken = trainingPeaksRefreshToken;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(address);
		dest.writeString(city);
		// Dates are written as epoch milliseconds, with -1 standing for null. As a result, a Date
		// whose time is exactly -1 ms comes back as null.
		dest.writeLong(contractsAcceptDate != null ? contractsAcceptDate.getTime() : -1L);
		dest.writeString(countryCode);
		dest.writeLong(id);
		dest.writeLong(lastAccessDate != null ? lastAccessDate.getTime() : -1L);
		dest.writeString(licence);
		dest.writeString(licencePurchaseReceipt);
		// Each boolean is written as one byte, 1 for true and 0 for false; on reading, any
		// non-zero byte means true.
		dest.writeByte(logged ? (byte) 1 : (byte) 0);
		dest.writeString(name);
		dest.writeString(password);
		dest.writeString(picturePath);
		dest.writeString(province);
		dest.writeString(surname);
		dest.writeString(taxCode);
		dest.writeLong(termDate != null ? termDate.getTime() : -1L);
		dest.writeInt(totalSecondsUsed);
		dest.writeLong(trainerId);
		dest.writeString(username);
		dest.writeLong(wsId);
		dest.writeString(zipCode);
		dest.writeLong(courseMapsTimestamp);
		dest.writeLong(programsTimestamp);
		dest.writeString(stravaEmail);
		dest.writeString(stravaAccessToken);
		dest.writeLong(stravaId);
		dest.writeLong(totalDuration);
		dest.writeDouble(totalDistance);
		dest.writeInt(totalConconiTest);
		dest.writeInt(totalLevelMode);
		dest.writeInt(totalPowerMode);
		dest.writeInt(totalProgramMode);
		dest.writeInt(totalCourseMaps);
		dest.writeInt(totalVideoCourse);
		dest.writeInt(totalTrainingTest);
		dest.writeLong(mapMyRideId);
		dest.writeString(mapMyRideAccessToken);
		dest.writeString(mapMyRideRefreshToken);
		dest.writeString(mapMyRideEmail);
		dest.writeLong(challengesTimestamp);
		dest.writeInt(totalChallengesLaunched);
		dest.writeInt(totalChallengesWon);
		dest.writeByte(conconiEnabled ? (byte)1 : (byte)0);
		dest.writeByte(pedalingAnalysisEnabled ? (byte)1 : (byte)0);
		dest.writeString(trainingPeaksAccessToken);
		dest.writeString(trainingPeaksRefreshToken);
		dest.writeString(gender);
	}

	/**
	 * Android calls this to recreate a User from a parcel; the actual reading is delegated to
	 * from().
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return User.from(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
    
    /**
     * Reads the values in exactly the order writeToParcel wrote them. Every field is assigned
     * directly except gender, which goes through its setter.
     */
    private static User from(Parcel dest) {
    	User u = new User();
    	u.address = dest.readString();
    	u.city = dest.readString();
    	long time = dest.readLong();
    	// Turns -1 back into null, undoing the encoding used when the date was written.
    	u.contractsAcceptDate = time == -1L ? null : new Date(time);
    	u.countryCode = dest.readString();
    	u.id = dest.readLong();
    	time = dest.readLong();
    	u.lastAccessDate = time == -1L ? null : new Date(time);
    	u.licence = dest.readString();
    	u.licencePurchaseReceipt = dest.readString();
    	u.logged = dest.readByte() != 0;
    	u.name = dest.readString();
    	u.password = dest.readString();
    	u.picturePath = dest.readString();
    	u.province = dest.readString();
    	u.surname = dest.readString();
    	u.taxCode = dest.readString();
    	time = dest.readLong();
    	u.termDate = time == -1L ? null : new Date(time);
    	u.totalSecondsUsed = dest.readInt();
    	u.trainerId = dest.readLong();
    	u.username = dest.readString();
    	u.wsId = dest.readLong();
    	u.zipCode = dest.readString();
    	u.courseMapsTimestamp = dest.readLong();
    	u.programsTimestamp = dest.readLong();
    	u.stravaEmail = dest.readString();
    	u.stravaAccessToken = dest.readString();
    	u.stravaId = dest.readLong();
    	u.totalDuration = dest.readLong();
    	u.totalDistance = dest.readDouble();
    	u.totalConconiTest = dest.readInt();
    	u.totalLevelMode = dest.readInt();
    	u.totalPowerMode = dest.readInt();
    	u.totalProgramMode = dest.readInt();
    	u.totalCourseMaps = dest.readInt();
    	u.totalVideoCourse = dest.readInt();
    	u.totalTrainingTest = dest.readInt();
    	u.mapMyRideId = dest.readLong();
		u.mapMyRideAccessToken = dest.readString();
		u.mapMyRideRefreshToken = dest.readString();
		u.mapMyRideEmail = dest.readString();
		u.challengesTimestamp = dest.readLong();
		u.totalChallengesLaunched = dest.readInt();
		u.totalChallengesWon = dest.readInt();
		u.conconiEnabled = dest.readByte() != 0;
		u.pedalingAnalysisEnabled = dest.readByte() != 0;
		u.trainingPeaksAccessToken = dest.readString();
		u.trainingPeaksRefreshToken = dest.readString();

		// Gender is read last because it is the final value writeToParcel writes.
		String gender = dest.readString();
		u.setGender(gender);

		return u;
    }
}
