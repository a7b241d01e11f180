package com.fendaza.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps per-device daily totals in memory and persists them as one semicolon-separated string per
 * serial number. Not synchronized, so callers must use it from one thread.
 */
public class DaySportsDataManager {
	private final static String TAG = DaySportsDataManager.class.getSimpleName();

	private Context mContext;
	private String currentSn = "";
	private ArrayList<DaySportsData> dataArray = new ArrayList<DaySportsData>();
	private ArrayList<RawData> pendingRawDataArray = new ArrayList<RawData>();
	
	/**
	 * One step record from the device, held in memory until savePendingData folds it into its day.
	 * Times are in seconds.
	 */
	class RawData {
		private int steps = 0;
		private int stepType = 0;
		private long startTime = 0;
		private long endTime = 0;
	}
	
	/**
	 * clear all pending data in memory
	 */
	public void clearPendingData() {
		pendingRawDataArray.clear();
	}
	
	/**
	 * add pending data to the sport data manager, this will be saved by savePendingData later.
	 */
	public void addPendingData(int steps, int stepType, long startTime, long endTime) {
		RawData data = new RawData();
		data.steps = steps;
		data.stepType = stepType;
		data.startTime = startTime;
		data.endTime = endTime;
		pendingRawDataArray.add(data);	
		FFLog.d(TAG, "add pendingdata: " + data.steps + ", " + data.stepType + ", " + data.startTime);
	}

	/**
	 * get data at specified timestamp
	 * @return DaySportsData object or null if have no sport data on the timestamp
	 */
	private DaySportsData getDataByTimestamp(long timestamp) {
		for (DaySportsData data : dataArray) {
			// Matches the first day whose begin time is less than 86400 seconds before the
			// timestamp, so the next midnight starts the next day.
			if ((timestamp >= data.timestamp) && (timestamp < data.timestamp + 86400)) {
				return data;
			}
		}	
		
		return null;
	}
	
	/**
	 * get time of 00:00:00 of the day
	 * @param timestamp
	 * @return timestamp of day begin
	 */
	private long getDayBeginTimestamp(long timestamp) {
		// Uses the device's local time zone. A day is local midnight to midnight, not a UTC day.
		Date d = new Date(timestamp * 1000);
		d.setHours(0);
		d.setMinutes(0);
		d.setSeconds(0);
		return d.getTime() / 1000;
	}
	
	/**
	 * check if t1 and t2 on same day
	 */
	private boolean isTheSameDay(long t1, long t2) {
		Date d1 = new Date(t1 * 1000);
		Date d2 = new Date(t2 * 1000);
		if ((d1.getYear() == d2.getYear()) && (d1.getMonth() == d2.getMonth())
				&& (d1.getDate() == d2.getDate())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * load data already stored in shared preferance
	 * @param sn the sn of the device
	 */
	public void loadData(String sn) {
		dataArray.clear();		
		// The key depends on the sn, so each device keeps its own history.
		String key = "fastfox_d1_" + sn;
		SharedPreferences s = mContext.getSharedPreferences("fastfox", Context.MODE_PRIVATE);
	    String res = s.getString(key, "");
	    if (res == null || res.length() == 0) {
	    	FFLog.d(TAG, "content of key " + key + " is empty.");
	    	currentSn = sn;
	    	return;
	    }
    	FFLog.d(TAG, "load " + res);	    	    
    	String[] arr = res.split(";");
		// skip the data before 31 days of today
    	Date today = new Date();
    	// Records that start more than 31 days before now are dropped on load. They vanish from
    	// storage at the next save, because only dataArray is written back.
    	long beginTimestamp = today.getTime() / 1000 - 31* 24*60*60;
    	for (String s_data : arr) {
    		String[] blocks = s_data.split(",");
    		// Expects 14 fields per record. Bad records are skipped, but a non-numeric field still
    		// throws NumberFormatException and stops the load.
    		if (blocks.length != 14) {
    			FFLog.d(TAG, "daysportsdata not valid! " + s_data);
    			continue;
    		}
    	
            DaySportsData data = new DaySportsData();
            data.totalSteps = Integer.parseInt(blocks[0]);
            data.totalTime = Integer.parseInt(blocks[1]);
            data.totalDistance = Integer.parseInt(blocks[2]);
            data.totalCalories = Integer.parseInt(blocks[3]);
            
            data.walkSteps = Integer.parseInt(blocks[4]);
            data.walkTime = Integer.parseInt(blocks[5]);
            data.walkDistance = Integer.parseInt(blocks[6]);
            data.walkCalories = Integer.parseInt(blocks[7]);

            data.runSteps = Integer.parseInt(blocks[8]);
            data.runTime = Integer.parseInt(blocks[9]);
            data.runDistance = Integer.parseInt(blocks[10]);
            data.runCalories = Integer.parseInt(blocks[11]);

            // The timestamp is stored as an int of seconds.
            data.timestamp = Integer.parseInt(blocks[12]);
            
           	if (data.timestamp >= beginTimestamp) {
           		dataArray.add(data);
           	}
    	}
    	
    	// Set only after a successful parse. An empty store sets it before its early return, so the
    	// cleared array is never taken for another sn's history.
    	currentSn = sn;
	}
	
	private void clearTodayPendingData() {
		long time = (new Date()).getTime() / 1000;
		// Walks backwards so remove(idx) does not shift the entries still to be visited.
		for (int idx = pendingRawDataArray.size() - 1; idx >= 0; --idx) {
			RawData data = pendingRawDataArray.get(idx);
			if (isTheSameDay(time, data.startTime)) {
				FFLog.d(TAG, "remove today pending data: idx " + idx + ", count " + pendingRawDataArray.size());
				pendingRawDataArray.remove(idx);
			}
		}
	}
	
	/**
	 * save the sport data received by 'addPendingData' to shared preferance.
	 * walk and run records are added to the record of their day,
	 * a new record is created if the day has none.
	 */
	public void savePendingData(String sn) {
		// check sn(device) 
		if (!sn.equalsIgnoreCase(currentSn)) {
			loadData(sn);
		}
				
		// modify the data in array; only walk (10) and run (11) records count
		
		for (RawData data : pendingRawDataArray) {
			// Records of any other type are ignored.
			if (data.stepType != 10 && data.stepType != 11) {
				continue;
			}
			// find same day record
			int timespan = (int) (data.endTime - data.startTime);
			if (timespan < 0) {
				timespan = 0;
			}
			if (timespan > 3600) {
				timespan = 3600;
			}
			FFLog.d(TAG, "save pendingdata: " + data.steps + ", " + data.stepType + ", timespan " + timespan);
			
			DaySportsData dataDay = getDataByTimestamp(data.startTime);
			if (dataDay == null) {
				// no record, create a new one
				dataDay = new DaySportsData();
				dataDay.runSteps = 0;
				dataDay.walkSteps = 0;
				dataDay.totalSteps = 0;
				
				dataDay.runTime = 0;
				dataDay.walkTime = 0;
				dataDay.totalTime = 0;
				
				dataDay.runCalories = 0;
				dataDay.walkCalories = 0;
				dataDay.totalCalories = 0;

				dataDay.runDistance = 0;
				dataDay.walkDistance = 0;
				dataDay.totalDistance = 0;

				// A new day is anchored at local midnight of the record's start, so later records
				// on that day find it.
				dataDay.timestamp = getDayBeginTimestamp(data.startTime);
				dataArray.add(dataDay);							
			} 
			
			if (data.stepType == 10) {
				dataDay.walkSteps += data.steps;
				dataDay.walkTime += timespan;
			} else {
				dataDay.runSteps += data.steps;
				dataDay.runTime += timespan;					
			}
			dataDay.totalSteps += data.steps;
			dataDay.totalTime += timespan;


		}
		
		// write back to shared preferance
		String res = "";
		boolean firstItem = true;
		for (DaySportsData data : dataArray) {
			String line = String.format("%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d", data.totalSteps, data.totalTime, 
					data.totalDistance, data.totalCalories, data.walkSteps, data.walkTime, data.walkDistance, data.walkCalories,
							data.runSteps, data.runTime, data.runDistance, data.runCalories, (int)data.timestamp, 0);
			if (firstItem) {
				res = line;
			} else {
				res += ";";
				res += line;
			}
			firstItem = false;
		}

		String key = "fastfox_d1_" + sn;
		FFLog.d(TAG, "write: " + key + " - " + res);
		// Nothing is written when dataArray is empty, so stored data is never cleared to an empty
		// string.
		if (!firstItem) {
			SharedPreferences spf = mContext.getSharedPreferences("fastfox", Context.MODE_PRIVATE);		
			SharedPreferences.Editor editor = spf.edit();						
			editor.putString(key, res);
			editor.commit();
		}
	}
	

	/**
	 * Overwrites today's step counts with the device totals. It drops today's pending records
	 * first so they are not counted twice by a later savePendingData.
	 */
	public void changeTodaySteps(String sn, int totalSteps, int totalCalories, int walkSteps, int runSteps) {
		// check sn(device) 
		if (!sn.equalsIgnoreCase(currentSn)) {
			loadData(sn);
		}
		
		clearTodayPendingData();

		DaySportsData dataDay = getDataByTimestamp((new Date()).getTime() / 1000);
		if (dataDay == null) {
			// no record, create a new one
			dataDay = new DaySportsData();
			dataDay.timestamp = getDayBeginTimestamp((new Date()).getTime() / 1000);

			dataDay.runDistance = 0;
			dataDay.walkDistance = 0;
			dataDay.totalDistance = 0;

			dataArray.add(dataDay);							
		}
		
		// estimate times that fall short of the step counts
		dataDay.totalSteps = totalSteps;
		dataDay.walkSteps = walkSteps;
		dataDay.runSteps = runSteps;
		if (dataDay.walkTime < walkSteps * 8 / 10) {
			// Estimates time from steps, and grows it as the steps rise. For example, 1000 walk
			// steps give 800 s and 1000 run steps give 400 s.
			dataDay.walkTime = walkSteps * 8 / 10;
		}
		if (dataDay.runTime < runSteps * 4 / 10) {
			dataDay.runTime = runSteps * 4 / 10;
		}
		if (dataDay.totalTime < dataDay.walkTime + dataDay.runTime) {
			dataDay.totalTime = dataDay.walkTime + dataDay.runTime;
		} else {
			// if have total time already, calc walk by run time
			if (dataDay.runTime > dataDay.totalTime) {
				dataDay.runTime = dataDay.totalTime;
			}
			// Once totalTime is set, walkTime is whatever remains after runTime, and runTime is
			// capped at totalTime.
			dataDay.walkTime = dataDay.totalTime - dataDay.runTime;
		}
		
		// estimate calories that fall short of the step counts with a weight of 65 kg
		dataDay.totalCalories = totalCalories;
		if (dataDay.runCalories < runSteps * 65 * 90 / 97200) {
			// Uses 65 kg. For example, 10000 run steps give 10000*65*90/97200 = 601 in integer
			// division. Large step counts can overflow int.
			dataDay.runCalories = runSteps * 65 * 90 / 97200;
		}
		if (dataDay.walkCalories < walkSteps* 65 * 30 / 61200) {
			dataDay.walkCalories = walkSteps* 65 * 30 / 61200;
		}
		if (dataDay.totalCalories == 0) {
			dataDay.totalCalories = dataDay.runCalories + dataDay.walkCalories;
		} else {
			// if have total calories already, calc walk by run calories
			if (dataDay.totalCalories < dataDay.runCalories) {
				dataDay.runCalories = dataDay.totalCalories;
			}
			dataDay.walkCalories = dataDay.totalCalories - dataDay.runCalories;

		}
		
		// write back to shared preferance
		String res = "";
		boolean firstItem = true;
		for (DaySportsData data : dataArray) {
			String line = String.format("%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d", data.totalSteps, data.totalTime, 
				data.totalDistance, data.totalCalories, data.walkSteps, data.walkTime, data.walkDistance, data.walkCalories,
						data.runSteps, data.runTime, data.runDistance, data.runCalories, (int)data.timestamp, 0);
			if (firstItem) {
				res = line;
			} else {
				res += ";";
				res += line;
			}
			firstItem = false;
		}

		String key = "fastfox_d1_" + sn;
		FFLog.d(TAG, "write: " + key + " - " + res);
		if (!firstItem) {
			SharedPreferences spf = mContext.getSharedPreferences("fastfox", Context.MODE_PRIVATE);		
			SharedPreferences.Editor editor = spf.edit();						
			editor.putString(key, res);
			editor.commit();
		}
	}
	
	
	/**
	 * get specified day sports data.
	 * the distances are recalculated from the given height each time
	 * @param day 0 : today, 1: yesterday, ..., 30: 30 days ago
	 * @param height if the height is not valid (out of [100, 240]), 170 is used
	 * @param weight if the weight is not valid (out of [10, 200]), 70 is used
	 * @return DaySportsData object or null if there is no data for the day
	 */
	public DaySportsData getData(int day, String sn, int height, int weight) {
		// Only days 0 to 30 are served, which matches the 31-day window kept by loadData.
		if (day < 0) {
			return null;
		} else if (day > 30) {
			return null;
		}
		
		if (height < 100 || height > 240) {
			height = 170;
		}
		if (weight < 10 || weight > 200) {
			weight = 70;
		}
		Log.d(TAG, "getData: sn " + sn + ", currentSn " + currentSn + ", data size " + (dataArray==null?0:dataArray.size()));
		// check sn(device) 
		if (!sn.equalsIgnoreCase(currentSn)) {
			loadData(sn);
		}

		Date today = new Date();
		// Measured back from now, not from midnight. If no day record matches that timestamp, the
		// method returns null.
		long timestamp = today.getTime() / 1000 - day * 24*60*60;
		
		DaySportsData dataDay = getDataByTimestamp(timestamp);
		if (dataDay == null) {
			return null;
		} 
		// in case we don't have the sport data.
		// 跑得卡路里基数为97200， 当体重为65KG的时候，一次消耗90卡路里; 走的卡路里为61200，一次消耗30卡路里
		// 走的一步为0.65M, 跑的一步为0.86M
		if (dataDay.walkCalories == 0) {
			// Calories filled in here are written into the cached object. Later saves persist
			// them.
			dataDay.walkCalories = dataDay.walkSteps* weight * 30 / 61200;
		}
		if (dataDay.runCalories == 0) {
			dataDay.runCalories = dataDay.runSteps * weight * 90 / 97200;
		}

		// The distance is recalculated on every call. For example, 1000 walk steps at a height of
		// 170 give 1000*65*170/17000 = 650.
		dataDay.walkDistance = dataDay.walkSteps* 65 * height / 17000;
		dataDay.runDistance = dataDay.runSteps* 86 * height / 17000;

		if (dataDay.totalCalories == 0) {
			dataDay.totalCalories = dataDay.walkCalories + dataDay.runCalories;
		}

		dataDay.totalDistance = dataDay.walkDistance + dataDay.runDistance;
		return dataDay;			
	}	
		
	
	public DaySportsDataManager(Context context) {
		mContext = context;	
	}
}
