package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

/** Adds the metadata and raw pause events to IMediaStreamActionNotify. */
public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	/**
	 * MediaStreamBase calls this for every metadata packet its source completes.
	 */
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);

	public void onPauseRaw(IMediaStream stream, boolean isPause, double location);
}
