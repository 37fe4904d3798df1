package com.lanteza.wms.application;

/** An inclusive range of UDP ports accepted for incoming RTP. */
public class DatagramPortRange
{
	private int portStart = 0;
	private int portEnd = 0;

	public DatagramPortRange(int portStart, int portEnd)
	{
		this.portStart = portStart;
		this.portEnd = portEnd;
	}

	public static DatagramPortRange createAllPorts()
	{
		// 0 to 65535 covers every UDP port number. A range with portStart above portEnd accepts
		// none.
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= portStart && port <= portEnd;
	}
}
