package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

// The MediaCaster types of a vhost, by type name.
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasters = new HashMap<String, MediaCasterItem>();

	public synchronized void addMediaCasterDef(MediaCasterItem item)
	{
		// A later definition with the same name replaces the earlier one.
		mediaCasters.put(item.getName(), item);
	}

	public synchronized MediaCasterItem getMediaCasterDef(String type)
	{
		return mediaCasters.get(type);
	}
}
