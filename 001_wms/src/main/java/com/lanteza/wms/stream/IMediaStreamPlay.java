package com.lanteza.wms.stream;

/** Playback helper of a stream; MediaStreamFactory creates it from the stream type's play class. */
public interface IMediaStreamPlay
{
	/**
	 * Called with the stream it plays for and the map that stream belongs to.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams);

	/** Called when a new publisher of the played name starts. */
	public void reset(boolean isPublish);

	/** Called when the publisher of the played name stops. */
	public void resetNoLookup();
}
