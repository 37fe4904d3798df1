package com.lanteza.wms.rtp.model;

/** The RTSP/RTP side of one stream. */
public class RTPStream
{
	/**
	 * null until setStreamName is called.
	 */
	private String streamName = null;

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}
