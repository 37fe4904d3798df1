package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

/** The vhost's media writer definitions (conf/MediaWriters.xml) by name, the name being the file type (flv, mp4, ...). */
public class MediaWriterList
{
	/** One MediaWriter entry. */
	public static class MediaWriterItem
	{
		private String name = null;
		private String fileExtension = null;
		/**
		 * The definition's fields are fixed at construction.
		 */
		private String baseClass = null;
		/**
		 * Starts empty and is filled by the caller through getProperties.
		 */
		private WMSProperties properties = new WMSProperties();

		public MediaWriterItem(String name, String fileExtension, String baseClass)
		{
			this.name = name;
			this.fileExtension = fileExtension;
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

	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	/**
	 * A later definition with the same name replaces the earlier one.
	 */
	public synchronized void addMediaWriterDef(MediaWriterItem item)
	{
		mediaWriterDefs.put(item.getName(), item);
	}
}
