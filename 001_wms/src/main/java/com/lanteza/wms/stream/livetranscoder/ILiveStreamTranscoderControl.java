package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

/** Decides whether a published stream gets its live transcoders. */
public interface ILiveStreamTranscoderControl
{
	/**
	 * Returning false publishes the stream without live transcoders.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream);
}
