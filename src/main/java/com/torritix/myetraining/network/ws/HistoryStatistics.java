/*
 * Plain data holder of history totals: one double distance and eight int counters, each starting
 * at zero until its setter is called.
 */
package com.torritix.myetraining.network.ws;

public class HistoryStatistics {

	/**
	 * The only fractional total; every other field is a whole-number int.
	 */
	private double totalDistance;
	private int totalDuration;
	private int totalPowerMode;
	private int totalLevelMode;
	private int totalProgramMode;
	private int totalCourseMap;
	private int totalConconiTest;
	private int totalTrainingTest;
	private int totalVideoCourse;

	/**
	 * Package-private, so instances can only be created by code in this package, which then fills
	 * them through the public setters; code elsewhere can read the totals and can also change
	 * them.
	 */
	HistoryStatistics() {
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}

	public int getTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(int totalDuration) {
		this.totalDuration = totalDuration;
	}

	public int getTotalPowerMode() {
		return totalPowerMode;
	}

	public void setTotalPowerMode(int totalPowerMode) {
		this.totalPowerMode = totalPowerMode;
	}

	public int getTotalLevelMode() {
		return totalLevelMode;
	}

	public void setTotalLevelMode(int totalLevelMode) {
		this.totalLevelMode = totalLevelMode;
	}

	public int getTotalProgramMode() {
		return totalProgramMode;
	}

	public void setTotalProgramMode(int totalProgramMode) {
		this.totalProgramMode = totalProgramMode;
	}

	public int getTotalCourseMap() {
		return totalCourseMap;
	}

	public void setTotalCourseMap(int totalCourseMap) {
		this.totalCourseMap = totalCourseMap;
	}

	public int getTotalConconiTest() {
		return totalConconiTest;
	}

	public void setTotalConconiTest(int totalConconiTest) {
		this.totalConconiTest = totalConconiTest;
	}

	public int getTotalTrainingTest() {
		return totalTrainingTest;
	}

	public void setTotalTrainingTest(int totalTrainingTest) {
		this.totalTrainingTest = totalTrainingTest;
	}

	public int getTotalVideoCourse() {
		return totalVideoCourse;
	}

	public void setTotalVideoCourse(int totalVideoCourse) {
		this.totalVideoCourse = totalVideoCourse;
	}
}
