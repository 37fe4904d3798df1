package com.lanteza.wms.dvr;

/**
 * Keeps the current DVR time of a stream store.
 */
public interface IDvrTimeController
{
	/**
	 * Returns the stream store's current position on the DVR timeline.
	 */
	public long getCurrentTime();
}
