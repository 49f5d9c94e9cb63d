/*
 * Times repeated sections and logs statistics for each batch of maxCount samples. beginMeasure
 * marks the start and adds the gap since the previous begin to timeTotal. finishMeasure adds the
 * time since that mark to timeConsumed and tracks min and max. After 30 samples it logs average,
 * extremes and a rate when output is on, then resets every counter.
 */
package eu.evlavan.homer;

import android.util.Log;

public class ThreadStats {
	
	protected String tag = "";
	protected long timeTotal;
	protected long lastTimestamp;
	protected long timeConsumed;
	protected int logCount;
	protected Boolean output = true;
	protected int maxCount =30;
	protected long maxTime;
	protected long minTime=99999999;
		
    public ThreadStats()
    {
    }
    
	public ThreadStats(String t)
	{
		tag=t;
	}
	
	public void setOutput(Boolean out)
	{
		output=out;
	}

	protected void outputLog()
	{
		String s = "[" + tag + "] count=" + logCount + ", ";
		s += "avg=" + String.valueOf(timeConsumed / logCount) + ", ";
		s += "max=" + String.valueOf(maxTime) + ", ";
		s += "min=" + String.valueOf(minTime) + ", ";
		// Samples per second over begin-to-begin time: 30 samples in 1000 ms gives 30. A timeTotal
		// of 0 gives infinity, which the int cast turns into Integer.MAX_VALUE.
		s += "fps=" + String.valueOf((int) ((float) logCount / (float) timeTotal * 1000));
		Log.i("ThreadStats", s);	
	}
	
	public long finishMeasure()
	{
		long t = (System.currentTimeMillis() - lastTimestamp);
		timeConsumed += t;
		if(maxTime<t)
			maxTime = t;
		if(minTime>t)
			minTime = t;		
		logCount++;
		
		if (logCount == maxCount)
		{
			if(output)
				outputLog();
			
			logCount = 0;
			timeConsumed = 0;
			timeTotal = 0;
			maxTime = 0;
			minTime = 99999999;
		}
		
		return t;
	}
	
	public long beginMeasure()
	{
		long t = 0;
		// The first call has no earlier timestamp, so it adds nothing to timeTotal and returns 0.
		if (lastTimestamp != 0)
		{	
			t = System.currentTimeMillis() - lastTimestamp;
			timeTotal += t;
		}
		
		lastTimestamp = System.currentTimeMillis();
		
		return t;
	}

}
