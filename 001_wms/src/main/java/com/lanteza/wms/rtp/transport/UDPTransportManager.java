/*
 * Records the vhost and four processor counts, split into unicast and multicast, incoming and
 * outgoing. Each count is a plain field read and written through its own getter and setter, and
 * doIdle does no work, so calling it at any time has no effect.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.VHost;

/** The vhost's UDP transport for RTP: processor counts from VHost.xml; the datagram engine itself is not here. */
public class UDPTransportManager
{
	/**
	 * Null until init stores it; nothing else here reads it.
	 */
	private VHost vhost = null;
	/**
	 * Every count starts at 0 and keeps whatever a setter stores, with no check for negative
	 * values.
	 */
	private int unicastIncomingProcessorCount = 0;
	private int unicastOutgoingProcessorCount = 0;
	private int multicastIncomingProcessorCount = 0;
	private int multicastOutgoingProcessorCount = 0;

	public void init(VHost vhost)
	{
		this.vhost = vhost;
	}

	/** Idle work of the datagram engine; with no engine there is none. */
	public void doIdle()
	{
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}
}
