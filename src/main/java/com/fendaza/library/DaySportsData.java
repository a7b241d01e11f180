package com.fendaza.library;

/**
 * The sport totals of one local day. Times are in seconds.
 */
public class DaySportsData {
	public int totalSteps;
	public int totalTime;
	public int totalDistance;
	public int totalCalories;

	public int walkSteps;
	public int walkTime;
	public int walkDistance;
	public int walkCalories;

	public int runSteps;
	public int runTime;
	public int runDistance;
	public int runCalories;

	/** local midnight of the day */
	public long timestamp;
}
