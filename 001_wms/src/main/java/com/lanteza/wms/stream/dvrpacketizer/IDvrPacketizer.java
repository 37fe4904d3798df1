package com.lanteza.wms.stream.dvrpacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Cuts a live stream into DVR chunks and hands them to a DVR stream store. One per
 * packetizer name and stream; its id is the MediaStreamMap key of the pair.
 */
public interface IDvrPacketizer
{
	/**
	 * dvrPacketizerItem may be null; DvrStreamPacketizer then uses only the application's
	 * properties.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, DvrPacketizerItem dvrPacketizerItem);

	/**
	 * Stores the chunk in progress.
	 */
	public void shutdown();

	/**
	 * A complete packet of the published stream, in the order the stream received it.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public String getDvrPacketizerId();

	/**
	 * The MediaStreamMap key for this packetizer and stream.
	 */
	public void setDvrPacketizerId(String dvrPacketizerId);
}
