/*
 * Keeps streamer definitions keyed by name and locks on the map for each call, so adding and
 * looking up can happen on different threads.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTTPStreamer definitions of a vhost, by name.
 */
public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();

	public void addHTTPStreamerDef(HTTPStreamerItem item)
	{
		synchronized (httpStreamerDefs)
		{
			// Adding a definition whose name already exists replaces the earlier one.
			httpStreamerDefs.put(item.getName(), item);
		}
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		synchronized (httpStreamerDefs)
		{
			return httpStreamerDefs.get(name);
		}
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		synchronized (httpStreamerDefs)
		{
			return httpStreamerDefs.containsKey(name);
		}
	}
}
