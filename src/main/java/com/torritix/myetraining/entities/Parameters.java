package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Class to define different parameters assigned for a user
 *
 */
public class Parameters implements Parcelable {
	/**
	 * Nothing in this class assigns these constants; a new Parameters has 0 in chainringTeeth,
	 * circumference, cogTeeth and pedalingNumber until a setter runs.
	 */
	public static final int DEFAULT_CHAIRING_TEETH = 53;
	public static final int DEFAULT_CIRCUMFERENCE = 2070;
	public static final int DEFAULT_COG_TEETH = 12;
	public static final int DEFAULT_PEDALING_NUMBER = 3;

	/**
	 * Setters store values as given with no range checks, so zero, negative or inconsistent values
	 * are kept and parceled unchanged.
	 */
	private int age;
	private String beltAddress;
	private String beltDeviceName;
	private int beltSensorType;
	private int chainringTeeth;
	private int circumference;
	private int cogTeeth;
	private int distanceUnits;

	/**
	 * Deprecated fields still hold slots in the Parcel layout; removing one means removing its
	 * write and its read together.
	 */
	private Date lastDayUsed;
	private Locale locale;
	private int maxHeartRate;
	private Date modificationDate;
	private String powerAddress;
	private String powerDeviceName;
	private int powerSensorType;
	private boolean socialEnabled;
	private long totalSecondsUsed;
	private String trainerAddress;
	private String trainerDeviceName;
	private int trainerSensorType;
	private boolean trial;
	private int weight;
	private int weightUnits;
	private List<TrainingTemplate> trainingTemplates;
	private boolean speedOnly;
	private boolean cadenceOnly;
	private boolean pedalingHfAnalysis;
	private int pedalingNumber;
	/**
	 * Starts as an empty array, so a fresh instance returns non-null until null is set or
	 * unparceled.
	 */
	private String[] pedalingColors = new String[0];
	private int pedalingChartType;
	private double pedalingMinimumResistance;
	private double pedalingOffset;
	private int trainerCode;
	private List<HeartRateZone> hrZones;
	private Date eliteStudioEnableDate;
	private List<Long> enabledTeachersIds;
	private boolean allTeachersEnabled;
	private int ftp;
	private List<PowerZone> powerZones;

	/**
	 * Public constructor.
	 */
	public Parameters() {}

	/**
	 * Method to retrieve the user age.
	 *
	 * @return Returns the age.
	 */
	public int getAge() {
		return age;
	}

	/**
	 * Method to assign the user age.
	 *
	 * @param i Age in number of years.
	 */
	public void setAge(int i) {
		age = i;
	}

	/**
	 * Method used to obtain the belt sensor address.
	 *
	 * @return Returns the belt sensor address.
	 */
	public String getBeltAddress() {
		return beltAddress;
	}

	/***
	 * Method used to assign the belt sensor address.
	 *
	 * @param address The belt sensor address.
	 */
	public void setBeltAddress(String address) {
		this.beltAddress = address;
	}

	/**
	 * Method used to obtain the belt sensor device name.
	 *
	 * @return Returns the belt sensor device name.
	 */
	public String getBeltDeviceName() {
		return beltDeviceName;
	}

	/**
	 * Method used to assign the belt sensor device Name.
	 *
	 * @param beltDeviceName the belt sensor device name
	 */
	public void setBeltDeviceName(String beltDeviceName) {
		this.beltDeviceName = beltDeviceName;
	}

	public int getBeltSensorType() {
		return beltSensorType;
	}

	public void setBeltSensorType(int beltSensorType) {
		this.beltSensorType = beltSensorType;
	}

	/**
	 * Method to get the number of teeth in the chainring of the bike.
	 *
	 * @return Returns the number of teeth in the chainring of the bike.
	 */
	public int getChainringTeeth() {
		return chainringTeeth;
	}

	/**
	 * Method to assign the number of teeth in the chainring of the bike.
	 *
	 * @param i Number of teeth in the chainring.
	 */
	public void setChainringTeeth(int i) {
		chainringTeeth = i;
	}

	/**
	 * Method to get the circumference of the bike wheel.
	 *
	 * @return Returns the circumference of the bike wheel.
	 */
	public int getCircumference() {
		return circumference;
	}

	/**
	 * Method to assign the circumference of the bike wheel.
	 *
	 * @param i Circumference of the bike wheel.
	 */
	public void setCircumference(int i) {
		circumference = i;
	}

	/**
	 * Method to get the number of teeth in the cog of the bike.
	 *
	 * @return Returns the number of teeth in the cog of the bike.
	 */
	public int getCogTeeth() {
		return cogTeeth;
	}

	/**
	 * Method to assign the number of teeth in the cog of the bike.
	 *
	 * @param i Number of teeth in the cog of the bike.
	 */
	public void setCogTeeth(int i) {
		cogTeeth = i;
	}

	/**
	 * Method used to determine the distance units of the user.
	 *
	 * @return Units for distance.
	 */
	public int getDistanceUnits() {
		return distanceUnits;
	}

	/**
	 * Method used to assign the distance units for the user.
	 *
	 * @param i Units for distance.
	 */
	public void setDistanceUnits(int i) {
		distanceUnits = i;
	}

	/**
	 * Method to retrieve the date of the last day used.
	 *
	 * @return Returns the date of the last day used, or null if not set
	 */
	@Deprecated
	public Date getLastDayUsed() {
		return lastDayUsed;
	}

	/**
	 * Method to assign the date of the last day used.
	 *
	 * @param date Date of the last day used.
	 */
	@Deprecated
	public void setLastDayUsed(Date date) {
		lastDayUsed = date;
	}

	/**
	 * Method to retrieve the locale comprising country and language of the user.
	 *
	 * @return Returns the locale assigned.
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Method to assign the locale comprising country and language of the user.
	 *
	 * @param locale Locale comprising country and language
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Method to retrieve the maximum heart rate of the user.
	 *
	 * @return Returns the maximum heart rate of the user.
	 */
	public int getMaxHeartRate() {
		return maxHeartRate;
	}

	/**
	 * Method to assign the maximum heart rate of the user.
	 *
	 * @param i Maximum heart rate of the user.
	 */
	public void setMaxHeartRate(int i) {
		maxHeartRate = i;
	}

	/**
	 * Method to retrieve the date when the parameters were last modified.
	 *
	 * @return The date of the last change, or null if not set
	 */
	public Date getModificationDate() {
		return modificationDate;
	}

	/**
	 * Method to assign the date when the parameters were last modified.
	 *
	 * @param date Date of the last change
	 */
	public void setModificationDate(Date date) {
		this.modificationDate = date;
	}


	/**
	 * Method used to obtain the power sensor address.
	 *
	 * @return Returns the power sensor address.
	 */
	public String getPowerAddress() {
		return powerAddress;
	}

	/**
	 * Method used to assign the power sensor address.
	 *
	 * @param address The power sensor address.
	 */
	public void setPowerAddress(String address) {
		this.powerAddress = address;
	}

	/**
	 * Method used to obtain the power sensor device name.
	 *
	 * @return Returns the power sensor device name.
	 */
	public String getPowerDeviceName() {
		return powerDeviceName;
	}

	/**
	 * Method used to assign the power sensor device Name.
	 *
	 * @param powerDeviceName the power sensor device name
	 */
	public void setPowerDeviceName(String powerDeviceName) {
		this.powerDeviceName = powerDeviceName;
	}

	public int getPowerSensorType() {
		return powerSensorType;
	}

	public void setPowerSensorType(int powerSensorType) {
		this.powerSensorType = powerSensorType;
	}

	/**
	 * Method used to obtain the trainer sensor device name.
	 *
	 * @return Returns the trainer sensor device name.
	 */
	public String getTrainerDeviceName() {
		return trainerDeviceName;
	}

	/**
	 * Method used to assign the trainer sensor device name.
	 *
	 * @param trainerDeviceName the trainer sensor device name.
	 */
	public void setTrainerDeviceName(String trainerDeviceName) {
		this.trainerDeviceName = trainerDeviceName;
	}

	public int getTrainerSensorType() {
		return trainerSensorType;
	}

	public void setTrainerSensorType(int trainerSensorType) {
		this.trainerSensorType = trainerSensorType;
	}

	/**
	 * Method used to determine whether the user social profile is enabled.
	 *
	 * @return true if the user social profile is enabled, false otherwise.
	 */
	public boolean isSocialEnabled() {
		return socialEnabled;
	}

	/**
	 * Method used to assign whether the user social profile is enabled.
	 *
	 * @param socialEnabled true to enable the user social profile
	 */
	public void setSocialEnabled(boolean socialEnabled) {
		this.socialEnabled = socialEnabled;
	}

	/**
	 * Method to obtain the total seconds used.
	 *
	 * @return Returns the total seconds used.
	 */
	@Deprecated
	public long getTotalSecondsUsed() {
		return totalSecondsUsed;
	}

	/**
	 * Method to assign the total seconds used.
	 *
	 * @param seconds Total seconds used.
	 */
	@Deprecated
	public void setTotalSecondsUsed(long seconds) {
		this.totalSecondsUsed = seconds;
	}

	/**
	 * Method to obtain the user trial status.
	 *
	 * @return Returns true if the user is on trial.
	 */
	@Deprecated
	public boolean isTrial() {
		return trial;
	}

	/**
	 * Method to assign the user trial status.
	 *
	 * @param trial true if the user is on trial
	 */
	@Deprecated
	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	/**
	 * Method used to obtain the trainer sensor address.
	 *
	 * @return Returns the trainer sensor address.
	 */
	public String getTrainerAddress() {
		return trainerAddress;
	}

	/**
	 * Method used to assign the trainer sensor address.
	 *
	 * @param address The trainer sensor address.
	 */
	public void setTrainerAddress(String address) {
		this.trainerAddress = address;
	}

	/**
	 * Method to get the user weight.
	 *
	 * @return Returns the user weight.
	 */
	public int getWeight() {
		return weight;
	}

	/**
	 * Method to assign the user weight.
	 *
	 * @param value Weight of the user.
	 */
	public void setWeight(int value) {
		weight = value;
	}

	/**
	 * Method used to determine the weight units of the user.
	 *
	 * @return Units for weight.
	 */
	public int getWeightUnits() {
		return weightUnits;
	}

	/**
	 * Method used to assign the weight units for the user.
	 *
	 * @param i Units for weight.
	 */
	public void setWeightUnits(int i) {
		weightUnits = i;
	}

	public boolean isHasPowerOffset() {
		return hasPowerOffset;
	}

	public void setHasPowerOffset(boolean hasPowerOffset) {
		this.hasPowerOffset = hasPowerOffset;
	}

	public int getPowerOffset() {
		return powerOffset;
	}

	public void setPowerOffset(int powerOffset) {
		this.powerOffset = powerOffset;
	}

	public boolean isPowerCTF() {
		return powerCTF;
	}

	public void setPowerCTF(boolean powerCTF) {
		this.powerCTF = powerCTF;
	}

	/**
	 * Declared here but parceled right after distanceUnits; where a field is declared has no
	 * effect on the Parcel layout.
	 */
	private boolean hasPowerOffset;
	private boolean powerCTF;
	private int powerOffset;

	public List<TrainingTemplate> getTrainingTemplates() {
		return trainingTemplates;
	}

	public void setTrainingTemplates(List<TrainingTemplate> trainingTemplates) {
		this.trainingTemplates = trainingTemplates;
	}

	public boolean isSpeedOnly() {
		return speedOnly;
	}

	public void setSpeedOnly(boolean speedOnly) {
		this.speedOnly = speedOnly;
	}

	public boolean isCadenceOnly() {
		return cadenceOnly;
	}

	public void setCadenceOnly(boolean cadenceOnly) {
		this.cadenceOnly = cadenceOnly;
	}

	public boolean isPedalingHfAnalysis() {
		return pedalingHfAnalysis;
	}

	public void setPedalingHfAnalysis(boolean pedalingHfAnalysis) {
		this.pedalingHfAnalysis = pedalingHfAnalysis;
	}

	public int getPedalingNumber() {
		return pedalingNumber;
	}

	public void setPedalingNumber(int pedalingNumber) {
		this.pedalingNumber = pedalingNumber;
	}

	/**
	 * Returns the stored array itself, so writing into it changes this object. The list and Date
	 * getters likewise hand out the stored objects.
	 */
	public String[] getPedalingColors() {
		return pedalingColors;
	}

	public void setPedalingColors(String[] pedalingColors) {
		this.pedalingColors = pedalingColors;
	}

	public int getPedalingChartType() {
		return pedalingChartType;
	}

	public void setPedalingChartType(int pedalingChartType) {
		this.pedalingChartType = pedalingChartType;
	}

	public double getPedalingMinimumResistance() {
		return pedalingMinimumResistance;
	}

	public void setPedalingMinimumResistance(double pedalingMinimumResistance) {
		this.pedalingMinimumResistance = pedalingMinimumResistance;
	}

	public double getPedalingOffset() {
		return pedalingOffset;
	}

	public void setPedalingOffset(double pedalingOffset) {
		this.pedalingOffset = pedalingOffset;
	}

	public int getTrainerCode() {
		return trainerCode;
	}

	public void setTrainerCode(int trainerCode) {
		this.trainerCode = trainerCode;
	}

	public List<HeartRateZone> getHrZones() {
		return hrZones;
	}

	public void setHrZones(List<HeartRateZone> hrZones) {
		this.hrZones = hrZones;
	}

	public Date getEliteStudioEnableDate() {
		return eliteStudioEnableDate;
	}

	public void setEliteStudioEnableDate(Date eliteStudioEnableDate) {
		this.eliteStudioEnableDate = eliteStudioEnableDate;
	}

	public List<Long> getEnabledTeachersIds() {
		return enabledTeachersIds;
	}

	public void setEnabledTeachersIds(List<Long> enabledTeachersIds) {
		this.enabledTeachersIds = enabledTeachersIds;
	}

	public boolean isAllTeachersEnabled() {
		return allTeachersEnabled;
	}

	public void setAllTeachersEnabled(boolean allTeachersEnabled) {
		this.allTeachersEnabled = allTeachersEnabled;
	}

	public int getFtp() {
		return ftp;
	}

	public void setFtp(int ftp) {
		this.ftp = ftp;
	}

	public List<PowerZone> getPowerZones() {
		return powerZones;
	}

	public void setPowerZones(List<PowerZone> powerZones) {
		this.powerZones = powerZones;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This write order is the wire format. The Parcel constructor must read the same types in the
	 * same sequence; a Parcel carries no field names, so one missing or swapped entry shifts every
	 * later read and yields wrong values or an exception.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(age);
		dest.writeString(beltAddress);
		dest.writeString(beltDeviceName);
		dest.writeInt(beltSensorType);
		// Cadence fields are declared near the end of the class but travel right after the belt
		// fields.
		dest.writeString(cadenceAddress);
		dest.writeString(cadenceDeviceName);
		dest.writeInt(cadenceSensorType);
		dest.writeInt(chainringTeeth);
		dest.writeInt(circumference);
		dest.writeInt(cogTeeth);
		dest.writeInt(distanceUnits);
		// Booleans go as one byte, 1 or 0; the reader treats any non-zero byte as true.
		dest.writeByte((byte) (hasPowerOffset ? 1 : 0));
		dest.writeByte((byte) (powerCTF ? 1 : 0));
		// A null Date is sent as -1 ms. A real Date at exactly -1 ms since the epoch would come
		// back as null.
		dest.writeLong(lastDayUsed != null ? lastDayUsed.getTime() : -1);
		// Locale travels through Java serialization; the reader casts the result back to Locale,
		// and null comes back as null.
		dest.writeSerializable(locale);
		dest.writeInt(maxHeartRate);
		dest.writeLong(modificationDate != null ? modificationDate.getTime() : -1);
		dest.writeString(powerAddress);
		dest.writeString(powerDeviceName);
		dest.writeInt(powerOffset);
		dest.writeInt(powerSensorType);
		dest.writeByte((byte) (socialEnabled ? 1 : 0));
		dest.writeLong(totalSecondsUsed);
		dest.writeString(trainerAddress);
		dest.writeString(trainerDeviceName);
		dest.writeInt(trainerSensorType);
		dest.writeByte((byte) (trial ? 1 : 0));
		dest.writeInt(weight);
		dest.writeInt(weightUnits);
		dest.writeByte((byte) (speedOnly ? 1 : 0));
		dest.writeByte((byte) (cadenceOnly ? 1 : 0));
		dest.writeByte((byte) (pedalingHfAnalysis ? 1 : 0));
		dest.writeInt(pedalingNumber);
		dest.writeStringArray(pedalingColors);
		dest.writeInt(pedalingChartType);
		dest.writeDouble(pedalingMinimumResistance);
		dest.writeDouble(pedalingOffset);
		dest.writeInt(trainerCode);
		// A null typed list is written with length -1 and read back as null; an empty list comes
		// back as an empty ArrayList. Elements must be of the type whose CREATOR the reader names.
		dest.writeTypedList(trainingTemplates);
		dest.writeTypedList(hrZones);
		dest.writeLong(eliteStudioEnableDate != null ? eliteStudioEnableDate.getTime() : -1);
		// Untyped list; each Long element is written with its own type tag.
		dest.writeList(enabledTeachersIds);
		dest.writeByte((byte) (allTeachersEnabled ? 1 : 0));
		dest.writeInt(ftp);
		dest.writeTypedList(powerZones);
		dest.writeLong(birthDate != null ? birthDate.getTime() : -1);
	}

	/**
	 * Protected constructor.
	 * 
	 * @param in Parcel instance.
	 */
	protected Parameters(Parcel in) {
		age = in.readInt();
		beltAddress = in.readString();
		beltDeviceName = in.readString();
		beltSensorType = in.readInt();
		cadenceAddress = in.readString();
		cadenceDeviceName = in.readString();
		cadenceSensorType = in.readInt();
		chainringTeeth = in.readInt();
		circumference = in.readInt();
		cogTeeth = in.readInt();
		distanceUnits = in.readInt();
		hasPowerOffset = in.readByte() != 0;
		powerCTF = in.readByte() != 0;
		// -1 marks a null Date, the same sentinel the writer uses.
		final long lastDayUsedMS = in.readLong();
		lastDayUsed = lastDayUsedMS == -1 ? null : new Date(lastDayUsedMS);
		locale = (Locale) in.readSerializable();
		maxHeartRate = in.readInt();
		final long modificationDateMS = in.readLong();
		modificationDate = modificationDateMS == -1 ? null : new Date(modificationDateMS);
		powerAddress = in.readString();
		powerDeviceName = in.readString();
		powerOffset = in.readInt();
		powerSensorType = in.readInt();
		socialEnabled = in.readByte() != 0;
		totalSecondsUsed = in.readLong();
		trainerAddress = in.readString();
		trainerDeviceName = in.readString();
		trainerSensorType = in.readInt();
		trial = in.readByte() != 0;
		weight = in.readInt();
		weightUnits = in.readInt();
		speedOnly = in.readByte() != 0;
		cadenceOnly = in.readByte() != 0;
		pedalingHfAnalysis = in.readByte() != 0;
		pedalingNumber = in.readInt();
		// createStringArray returns null when a null array was written, so pedalingColors may be
		// null after unparceling despite its empty-array initializer.
		pedalingColors = in.createStringArray();
		pedalingChartType = in.readInt();
		pedalingMinimumResistance = in.readDouble();
		pedalingOffset = in.readDouble();
		trainerCode = in.readInt();
		// Each CREATOR must belong to the element type written for that list, or the elements are
		// misread.
		trainingTemplates = in.createTypedArrayList(TrainingTemplate.CREATOR);
		hrZones = in.createTypedArrayList(HeartRateZone.CREATOR);
		final long eliteStudioEnableDateMS = in.readLong();
		// Same -1 sentinel as the other dates, with the test written the other way round.
		eliteStudioEnableDate = eliteStudioEnableDateMS != -1 ? new Date(eliteStudioEnableDateMS) : null;
		// A fresh list is always created and filled, so a null enabledTeachersIds comes back as an
		// empty list, not null.
		enabledTeachersIds = new ArrayList<>();
		in.readList(enabledTeachersIds, Long.class.getClassLoader());
		allTeachersEnabled = in.readByte() != 0;
		ftp = in.readInt();
		powerZones = in.createTypedArrayList(PowerZone.CREATOR);
		final long birthDateMS = in.readLong();
		birthDate = birthDateMS == -1 ? null : new Date(birthDateMS);
	}

	/**
	 * Creator instance.
	 */
	public static final Creator<Parameters> CREATOR = new Creator<Parameters>() {
		// Rebuilds a Parameters from a Parcel written by writeToParcel.
		public Parameters createFromParcel(final Parcel in) {
			return new Parameters(in);
		}

		public Parameters[] newArray(final int size) {
			return new Parameters[size];
		}
	};

	private String cadenceAddress;
	private String cadenceDeviceName;
	private int cadenceSensorType;
	private Date birthDate;

	/**
	 * Method used to obtain the cadence sensor address.
	 *
	 * @return Returns the cadence sensor address.
	 */
	public String getCadenceAddress() {
		return cadenceAddress;
	}

	/**
	 * Method used to assign the cadence sensor address.
	 *
	 * @param address The cadence sensor address.
	 */
	public void setCadenceAddress(String address) {
		this.cadenceAddress = address;
	}

	/**
	 * Method used to obtain the cadence sensor device name.
	 *
	 * @return Returns the cadence sensor device name.
	 */
	public String getCadenceDeviceName() {
		return cadenceDeviceName;
	}

	/**
	 * Method used to assign the cadence sensor device name.
	 *
	 * @param cadenceDeviceName The cadence sensor device name.
	 */
	public void setCadenceDeviceName(String cadenceDeviceName) {
		this.cadenceDeviceName = cadenceDeviceName;
	}

	public int getCadenceSensorType() {
		return cadenceSensorType;
	}

	public void setCadenceSensorType(int cadenceSensorType) {
		this.cadenceSensorType = cadenceSensorType;
	}

	/**
	 * Retrieves the birth date of the user.
	 *
	 * @return birth date of the user
	 */
	public Date getBirthDate() {
		return birthDate;
	}

	/**
	 * Method used to assign the birth date of the user.
	 *
	 * @param birthDate birth date of the user
	 */
	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}
}
