package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/** A live packetizer of one stream; MediaStreamMap creates it by class name, so it needs a public no-argument constructor. */
public interface ILiveStreamPacketizer
{
	/**
	 * Called once after construction with the definition named packetizerName.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);

	/**
	 * Ends packetizing of the stream.
	 */
	public void shutdown();

	/** A complete packet of the published stream, in the order the stream received it. */
	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public int getLiveStreamPacketizerId();

	/**
	 * Set by the creator.
	 */
	public void setLiveStreamPacketizerId(int liveStreamPacketizerId);

	/** Sequence number of the last packet a repeater packetizer received; grows while data flows. */
	public long getRepeaterLastSeqence();
}
