package com.lanteza.wms.client;

import java.util.Date;

// Connection figures of one connection type: current, total accepted, rejected and disconnected.
public class ConnectionCounterSimple
{
	protected long current = 0;
	protected long totalAccepted = 0;
	protected long totalRejected = 0;
	protected long totalDisconnected = 0;

	public synchronized void incrementAccept(ConnectionHolder holder, Date date, long milliseconds)
	{
		current++;
		totalAccepted++;
	}

	public synchronized void incrementReject(ConnectionHolder holder, int reason, Date date, long milliseconds)
	{
		totalRejected++;
	}

	// A rejected connection was never counted as current, so only its disconnect is counted.
	public synchronized void decrement(ConnectionHolder holder, boolean rejected, Date date, long milliseconds)
	{
		if (!rejected)
			current--;
		totalDisconnected++;
	}

	public synchronized long getCurrent()
	{
		return current;
	}
}
