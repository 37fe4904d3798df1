package com.lanteza.wms.stream;

import java.util.List;

/**
 * Only AMFPacket entries added to list are used; anything else is skipped.
 */
public interface IMediaStreamMetaDataProvider
{
	/** Called when a player starts; the provider adds the AMFPackets it wants sent first to list. */
	public void onStreamStart(List list, long timecode);
}
