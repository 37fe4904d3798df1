package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

/** Decides whether a published stream gets its live packetizers. */
public interface ILiveStreamPacketizerControl
{
	/**
	 * Returning false publishes the stream without live packetizers.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream);
}
