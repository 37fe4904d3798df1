package com.lanteza.wms.stream.dvrpacketizer;

/**
 * Listener for the life of DVR packetizers of an application instance.
 */
public interface IDvrPacketizerActionNotify
{
	/**
	 * Called with the packetizer and its stream name.
	 */
	public void onDvrPacketizerCreate(IDvrPacketizer dvrPacketizer, String streamName);

	public void onDvrPacketizerInit(IDvrPacketizer dvrPacketizer, String streamName);

	/**
	 * Called without the stream name.
	 */
	public void onDvrPacketizerDestroy(IDvrPacketizer dvrPacketizer);
}
