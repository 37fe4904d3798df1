/*
 * Holds media reader definitions in a map by name behind synchronized add and get, so entries can
 * be registered and looked up from different threads. Each entry carries its file extension, a
 * class name and its own properties.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

/** The vhost's media reader definitions (conf/MediaReaders.xml) by name, the name being the file type (flv, mp4, ...). */
public class MediaReaderList
{
	/** One MediaReader entry. */
	public static class MediaReaderItem
	{
		private String name = null;
		private String fileExtension = null;
		private String baseClass = null;
		/**
		 * Starts empty; the caller fills it through getProperties.
		 */
		private WMSProperties properties = new WMSProperties();

		public MediaReaderItem(String name, String fileExtension, String baseClass)
		{
			this.name = name;
			this.fileExtension = fileExtension;
			this.baseClass = baseClass;
		}

		public String getName()
		{
			return name;
		}

		public String getFileExtension()
		{
			return fileExtension;
		}

		public String getBaseClass()
		{
			return baseClass;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}
	}

	/**
	 * Keyed by item name: adding an item whose name is already held replaces the earlier one, and
	 * looking up an unknown name gives null.
	 */
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	public synchronized void addMediaReaderDef(MediaReaderItem item)
	{
		mediaReaderDefs.put(item.getName(), item);
	}

	public synchronized MediaReaderItem getMediaReaderDef(String name)
	{
		return mediaReaderDefs.get(name);
	}
}
