package com.lanteza.wms.stream;

/**
 * MediaStreamBase implements this by shifting later timecodes, so they keep growing.
 */
public interface IMediaStreamTimecodeControl
{
	/** Forget the last timecodes, so the next packet of each kind starts the clock again. */
	public void resetTimecodes();
}
