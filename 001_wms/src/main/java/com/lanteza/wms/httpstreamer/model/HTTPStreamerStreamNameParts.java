package com.lanteza.wms.httpstreamer.model;

/**
 * A stream name from a request URL after alias resolution: the resolved name, its type ("smil",
 * "mp4", "flv"...) and, on a live repeater, the name to pull from the origin.
 */
public class HTTPStreamerStreamNameParts
{
	public String resolvedName = null;
	public String streamExt = null;
	/**
	 * Stays null unless the request goes through a live repeater.
	 */
	public String repeaterName = null;
}
