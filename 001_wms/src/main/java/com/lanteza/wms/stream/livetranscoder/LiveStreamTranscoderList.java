/*
 * Keeps live transcoder definitions in a name-keyed map guarded by the list's monitor. The nested
 * item carries one definition's name, class name and properties, and the list itself offers only
 * adding and existence checks.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

/** The vhost's live transcoder definitions (conf/LiveStreamTranscoders.xml) by name. */
public class LiveStreamTranscoderList
{
	/** One LiveStreamTranscoder entry. */
	public static class LiveStreamTranscoderItem
	{
		private String name = null;
		private String baseClass = null;
		/**
		 * Created with the item; every call to getProperties returns this same instance.
		 */
		private WMSProperties properties = new WMSProperties();

		public LiveStreamTranscoderItem(String name, String baseClass)
		{
			this.name = name;
			this.baseClass = baseClass;
		}

		public String getName()
		{
			return name;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}
	}

	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new HashMap<String, LiveStreamTranscoderItem>();

	public synchronized void addLiveStreamTranscoderDef(LiveStreamTranscoderItem item)
	{
		// A later item with the same name overwrites the earlier one.
		liveStreamTranscoderDefs.put(item.getName(), item);
	}

	public synchronized boolean containsLiveStreamTranscoderDef(String name)
	{
		return liveStreamTranscoderDefs.containsKey(name);
	}
}
