/*
 * Plain holder of the socket options for RTP datagram sockets, filled one setter at a time; no
 * value is checked or combined here.
 */
package com.lanteza.wms.rtp.transport;

/** Socket settings for RTP datagrams (VHost.xml RTP/DatagramConfiguration/Incoming or Outgoing). */
public class RTPUDPDatagramConfig
{
	/**
	 * Starts true, while every numeric option below starts at 0 and the interface address at null
	 * until a setter replaces it.
	 */
	private boolean reuseAddress = true;
	private boolean multicastBindToAddress = false;
	/**
	 * Stays null until set, and is kept as the text it was given, not parsed into an address.
	 */
	private String multicastInterfaceAddress = null;
	private int receiveBufferSize = 0;
	private int sendBufferSize = 0;
	private int trafficClass = 0;
	private int multicastTimeout = 0;
	private int datagramMaximumPacketSize = 0;

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}
