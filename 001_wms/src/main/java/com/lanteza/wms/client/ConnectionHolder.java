package com.lanteza.wms.client;

// One counted connection: its type (IVHost.COUNTER_* index, 0..5) and its client, if any.
public class ConnectionHolder
{
	private int connectionType = 0;
	private IClient client = null;

	/**
	 * Type and client are set only here; there are no setters, so they stay the same for the
	 * holder's life.
	 */
	public ConnectionHolder(int connectionType, IClient client)
	{
		this.connectionType = connectionType;
		this.client = client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public IClient getClient()
	{
		return client;
	}
}
