package com.lanteza.wms.stream.dvrpacketizer;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a live stream is recorded by the named DVR packetizer.
 */
public interface ILiveStreamDvrControl
{
	/**
	 * Returning false leaves the stream unrecorded by that packetizer.
	 */
	public boolean isDvrPacketize(String dvrName, IMediaStream stream);
}
