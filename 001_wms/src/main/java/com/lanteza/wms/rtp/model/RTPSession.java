package com.lanteza.wms.rtp.model;

import com.lanteza.util.IOPerformanceCounter;

/** One RTSP/RTP session of an application instance. */
public class RTPSession
{
	private RTPStream rtspStream = null;
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter lastIOPerformance = null;
	private IOPerformanceCounter lastIOPerformance2 = null;

	public RTPStream getRTSPStream()
	{
		return rtspStream;
	}

	/** Adds this session's IO since the previous call to counter. */
	public synchronized void addIOPerformance(IOPerformanceCounter counter)
	{
		// The result of addSince becomes the baseline for the next call, so each call adds only
		// the IO since the previous one.
		lastIOPerformance = counter.addSince(ioPerformance, lastIOPerformance);
	}

	/** Same as addIOPerformance, with a baseline of its own for the per-category counter. */
	public synchronized void addIOPerformance2(IOPerformanceCounter counter)
	{
		// A second baseline lets this session feed a second counter without either call taking the
		// other's share.
		lastIOPerformance2 = counter.addSince(ioPerformance, lastIOPerformance2);
	}
}
