package com.lanteza.wms.client;

// The id a client id sequence starts from.
public class ClientID
{
	/**
	 * Nothing in this class changes it after construction.
	 */
	private int id = 0;

	public ClientID(int id)
	{
		this.id = id;
	}
}
