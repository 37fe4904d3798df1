package com.lanteza.util;

import java.util.Date;

// Measures the time since it was created.
public class ElapsedTimer
{
	/**
	 * Set once when the object is built; to measure again from now, create a new timer.
	 */
	private long startTime = System.currentTimeMillis();

	/** Elapsed milliseconds. */
	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	public String getTimeString()
	{
		return DebugUtils.formatMilliseconds(getTime());
	}

	/** The start date. */
	public String getDateString()
	{
		return new Date(startTime).toString();
	}
}
