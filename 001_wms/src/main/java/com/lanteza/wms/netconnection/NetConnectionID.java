package com.lanteza.wms.netconnection;

// Counter handing out NetConnection ids; the caller synchronises on it.
public class NetConnectionID
{
	private int nextId = 0;

	public NetConnectionID(int firstId)
	{
		this.nextId = firstId;
	}

	public int incNetConnectionID()
	{
		// Post-increment: the first call returns firstId, and past Integer.MAX_VALUE the ids turn
		// negative.
		return nextId++;
	}
}
