package com.lanteza.wms.client;

import java.util.Date;

// The current connections of one connection type.
public class ConnectionCounterSimple
{
	/**
	 * Only an accept raises the count, and only a decrement with rejected false lowers it, so
	 * rejected connections never enter it.
	 */
	protected long current = 0;

	public synchronized void incrementAccept(ConnectionHolder holder, Date date, long milliseconds)
	{
		current++;
	}

	// A rejected connection is not current.
	public synchronized void incrementReject(ConnectionHolder holder, int reason, Date date, long milliseconds)
	{
	}

	// A rejected connection was never counted as current.
	public synchronized void decrement(ConnectionHolder holder, boolean rejected, Date date, long milliseconds)
	{
		if (!rejected)
			current--;
	}

	public synchronized long getCurrent()
	{
		return current;
	}
}
