package com.lanteza.wms.parsers.atom;

/**
 * One sample of a trun box. Duration and composition offset are in the fragment's timescale
 * (100 ns units for DVR fragments).
 */
public class TrunDataRecord
{
	public long duration = 0;
	public int size = 0;
	/**
	 * 0 when absent; negative only in version 1 trun boxes.
	 */
	public long ctts = 0;
}
