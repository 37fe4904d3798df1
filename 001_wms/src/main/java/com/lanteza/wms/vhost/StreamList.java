/*
 * Keeps stream types keyed by their names; a lookup of an unknown name gives null.
 */
package com.lanteza.wms.vhost;

import java.util.HashMap;
import java.util.Map;

// The stream types of conf/Streams.xml by name.
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	public synchronized void addStreamDef(StreamItem streamItem)
	{
		// The item's name is the key, so adding a second item with the same name replaces the
		// first.
		streamDefs.put(streamItem.getName(), streamItem);
	}

	public synchronized StreamItem getStreamDef(String name)
	{
		return streamDefs.get(name);
	}
}
