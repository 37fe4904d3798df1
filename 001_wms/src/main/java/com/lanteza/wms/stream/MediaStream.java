package com.lanteza.wms.stream;

/** The stream class that conf/Streams.xml names for live and recorded streams. */
public class MediaStream extends MediaStreamBase
{
	/**
	 * Has no state of its own; MediaStreamBase.init supplies its map and id.
	 */
	public MediaStream()
	{
		super();
	}
}
