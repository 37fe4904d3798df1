package com.lanteza.wms.dvr;

/**
 * Keeps the current DVR time (ms) of a stream store and decides when chunks older than the DVR
 * window are purged: at most once per purge period, and only when a window is set.
 */
public class DvrTimeController implements IDvrTimeController
{
	private long currentTime = 0;
	private long lastPurgeTime = 0;
	private int dvrStorageWindowSeconds = 0;
	private int purgeFrequencySeconds = 10;

	/**
	 * Window and purge period are read once from the stream store; later changes go through the
	 * setters.
	 */
	public DvrTimeController(DvrStreamStoreBase streamStore)
	{
		this.dvrStorageWindowSeconds = streamStore.getDvrStorageWindowSeconds();
		this.purgeFrequencySeconds = streamStore.getPurgeFrequencySeconds();
	}

	public synchronized long getCurrentTime()
	{
		return currentTime;
	}

	public synchronized void setCurrentDvrTime(long currentTime)
	{
		this.currentTime = currentTime;
	}

	/**
	 * shouldPurge never updates this, so the caller sets it after each purge.
	 */
	public synchronized void setLastPurgeTime(long lastPurgeTime)
	{
		this.lastPurgeTime = lastPurgeTime;
	}

	public synchronized void setDvrStorageWindowSeconds(int dvrStorageWindowSeconds)
	{
		this.dvrStorageWindowSeconds = dvrStorageWindowSeconds;
	}

	public synchronized void setPurgeFrequencySeconds(int purgeFrequencySeconds)
	{
		this.purgeFrequencySeconds = purgeFrequencySeconds;
	}

	/**
	 * True when a window is set, the current time is past the window, and at least one purge
	 * period has gone by since the last purge.
	 */
	public synchronized boolean shouldPurge()
	{
		if (dvrStorageWindowSeconds <= 0)
			return false;
		// Example: a 300 s window needs a current time over 300000 ms.
		if (currentTime <= dvrStorageWindowSeconds*1000L)
			return false;
		// With lastPurgeTime still 0 and a 10 s period, the first purge comes at 300001 ms.
		return currentTime - lastPurgeTime >= purgeFrequencySeconds*1000L;
	}

	/**
	 * The purge cutoff: chunks ending before the current time minus the window.
	 */
	public synchronized long getNextPurgeTime()
	{
		// Example: current time 400000 ms and a 300 s window give 100000.
		return currentTime - dvrStorageWindowSeconds*1000L;
	}
}
