/*
 * Accumulates in and out message counts and byte totals under the object's lock, and works out
 * per-second rates lazily when a rate getter is called. addSince and addDifference fold another
 * counter's growth into this one. They clone the source as a snapshot and subtract the previous
 * snapshot, so a periodic caller adds only the new traffic each time.
 */
package com.lanteza.util;

// Message and byte counters for traffic in and out, with per-second rates.
public class IOPerformanceCounter implements Cloneable
{
	private static final long RATE_INTERVAL = 1000;

	private long messagesInCount = 0;
	private long messagesInBytes = 0;
	private long messagesOutCount = 0;
	private long messagesOutBytes = 0;

	// rates are measured between samples at least RATE_INTERVAL ms apart
	private long rateSampleTime = System.currentTimeMillis();
	private long rateSampleInCount = 0;
	private long rateSampleInBytes = 0;
	private long rateSampleOutCount = 0;
	private long rateSampleOutBytes = 0;
	private long messagesInCountRate = 0;
	private double messagesInBytesRate = 0;
	private long messagesOutCountRate = 0;
	private double messagesOutBytesRate = 0;

	public synchronized void incrementMessagesIn(long bytes, long count)
	{
		messagesInBytes += bytes;
		messagesInCount += count;
	}

	public synchronized void incrementMessagesOut(long bytes, long count)
	{
		messagesOutBytes += bytes;
		messagesOutCount += count;
	}

	/** Adds current minus last to this counter; a null last counts as zero. */
	public void addDifference(IOPerformanceCounter current, IOPerformanceCounter last)
	{
		// Example: a current in count of 150 against a last of 100 adds 50; with last null, all
		// 150 are added.
		long inCount = current.getMessagesInCount();
		long inBytes = current.getMessagesInBytes();
		long outCount = current.getMessagesOutCount();
		long outBytes = current.getMessagesOutBytes();
		if (last != null)
		{
			inCount -= last.getMessagesInCount();
			inBytes -= last.getMessagesInBytes();
			outCount -= last.getMessagesOutCount();
			outBytes -= last.getMessagesOutBytes();
		}
		incrementMessagesIn(inBytes, inCount);
		incrementMessagesOut(outBytes, outCount);
	}

	/**
	 * Adds what source counted since last (a snapshot this returned before; null: all of it) to
	 * this counter, and returns the new snapshot to pass as last next time.
	 */
	public IOPerformanceCounter addSince(IOPerformanceCounter source, IOPerformanceCounter last)
	{
		// Cloning copies every field at once under the source's lock, giving a consistent snapshot
		// that the caller keeps for the next call.
		IOPerformanceCounter current = source.clone();
		addDifference(current, last);
		return current;
	}

	public synchronized IOPerformanceCounter clone()
	{
		try
		{
			return (IOPerformanceCounter)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void updateRates()
	{
		long now = System.currentTimeMillis();
		long elapsed = now - rateSampleTime;
		// Calls less than a second after the last sample return the previous rates unchanged, so
		// before the first full second they are zero.
		if (elapsed < RATE_INTERVAL)
			return;
		// Example: 2500 more messages over 1250 ms gives 2500*1000/1250 = 2000 per second; the
		// count rates use integer division, while the byte rates keep the fraction.
		messagesInCountRate = (messagesInCount - rateSampleInCount) * 1000 / elapsed;
		messagesInBytesRate = (messagesInBytes - rateSampleInBytes) * 1000.0 / elapsed;
		messagesOutCountRate = (messagesOutCount - rateSampleOutCount) * 1000 / elapsed;
		messagesOutBytesRate = (messagesOutBytes - rateSampleOutBytes) * 1000.0 / elapsed;
		// Storing the totals as the new sample makes each rate cover only the span since the
		// previous sample.
		rateSampleTime = now;
		rateSampleInCount = messagesInCount;
		rateSampleInBytes = messagesInBytes;
		rateSampleOutCount = messagesOutCount;
		rateSampleOutBytes = messagesOutBytes;
	}

	public synchronized long getMessagesInCount()
	{
		return messagesInCount;
	}

	public synchronized long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public synchronized long getMessagesOutCount()
	{
		return messagesOutCount;
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public synchronized long getMessagesInCountRate()
	{
		updateRates();
		return messagesInCountRate;
	}

	public synchronized double getMessagesInBytesRate()
	{
		updateRates();
		return messagesInBytesRate;
	}

	public synchronized long getMessagesOutCountRate()
	{
		updateRates();
		return messagesOutCountRate;
	}

	public synchronized double getMessagesOutBytesRate()
	{
		updateRates();
		return messagesOutBytesRate;
	}
}
