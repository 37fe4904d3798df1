package com.lanteza.wms.parsers.atom;

/**
 * Contents of the duration uuid atom of a traf: start time and duration of the fragment in
 * milliseconds.
 */
public class UUIDDurationData
{
	/**
	 * Read as unsigned 64-bit; a value with the top bit set becomes negative here.
	 */
	public long startTime = 0;
	public long duration = 0;
}
