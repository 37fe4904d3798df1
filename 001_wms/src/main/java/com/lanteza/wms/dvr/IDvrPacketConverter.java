package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Turns the packets of one chunk into a DvrChunk of MP4 fragments, which
 * DvrChunkToAMFPacketParser reads back. Times are in milliseconds on the DVR timeline.
 */
public interface IDvrPacketConverter
{
	/**
	 * The create methods take a start on the DVR timeline and a duration, both in milliseconds.
	 */
	public DvrChunk createDvrVideoChunk(long startTimecode, int durationMs, DvrPacketHolder holder);

	public DvrChunk createDvrAudioChunk(long startTimecode, int durationMs, DvrPacketHolder holder);

	public DvrChunk createDvrDataChunk(long startTimecode, int durationMs, DvrPacketHolder holder);

	/**
	 * dvrTime places the onMetadata chunk on the DVR timeline, and creationTime is passed
	 * separately.
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long creationTime, AMFPacket metaPacket);
}
