package com.lanteza.wms.server;

// The code and body a command sets; -1 until a code is set.
public class CommandInterfaceResponseMessage
{
	/**
	 * writeResponse sends 500 while this stays -1.
	 */
	private int responseCode = -1;
	private byte[] body = null;

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}
}
