/*
 * Parcelable contract for one track sample. It pairs getters and setters for altitude, distance,
 * position, segment length, slope, speed and time, several of which have both a plain and a ...New
 * variant, and adds deepCopy, which RealVideo.Point implements by copying all of its fields.
 */
package com.torritix.myetraining.entities;

import android.os.Parcelable;

public interface RidePoint extends Parcelable {

	double getAltitude();

	void setAltitude(double altitude);

	double getAltitudeNew();

	void setAltitudeNew(double altitudeNew);

	double getDistance();

	void setDistance(double distance);

	double getDistanceNew();

	void setDistanceNew(double distanceNew);

	double getLatitude();

	void setLatitude(double latitude);

	double getLongitude();

	void setLongitude(double longitude);

	double getSegmentLengthNew();

	void setSegmentLengthNew(double segmentLengthNew);

	double getSlopePercent();

	void setSlopePercent(double slopePercent);

	double getSpeed();

	void setSpeed(double speed);

	double getSpeedCalculated();

	void setSpeedCalculated(double speedCalculated);

	double getTime();

	void setTime(double time);
	
	RidePoint deepCopy();
	
}
