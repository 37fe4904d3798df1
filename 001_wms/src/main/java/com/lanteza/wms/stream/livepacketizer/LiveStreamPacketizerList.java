/*
 * Registry of live packetizer definitions keyed by name; each method synchronizes on the list, so
 * threads share one consistent map.
 */
package com.lanteza.wms.stream.livepacketizer;

import java.util.HashMap;
import java.util.Map;

/** The vhost's live packetizer definitions by name. */
public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public synchronized void addLiveStreamPacketizerDef(LiveStreamPacketizerItem item)
	{
		// Re-adding a name replaces the earlier definition.
		liveStreamPacketizerDefs.put(item.getName(), item);
	}

	public synchronized LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.get(name);
	}

	public synchronized boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.containsKey(name);
	}
}
