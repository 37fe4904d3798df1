package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.WMSProperties;

/**
 * One MediaCaster type from MediaCasters.xml. Id strings name a stream as [type:][ext:]name; the
 * name itself may be a URL (anything with "://" after a prefix is kept whole).
 */
public class MediaCasterItem
{
	private String name = null;
	private String baseClass = null;
	private String streamType = "default";
	private int connectionTimeout = 0;
	private WMSProperties properties = new WMSProperties();

	public static class IdString
	{
		private String name = null;

		public IdString(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}

	public MediaCasterItem(String name, String baseClass, String streamType, int connectionTimeout)
	{
		this.name = name;
		this.baseClass = baseClass;
		// A null streamType keeps "default".
		if (streamType != null)
			this.streamType = streamType;
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Removes the leading "ext:" from an id string; "flv:myStream" gives "myStream" and
	 * "rtmp://host/app/s" stays as it is.
	 */
	public static IdString parseIdString(String idStr)
	{
		return new IdString(stripPrefix(idStr));
	}

	/**
	 * Removes the leading "type:" of this MediaCaster type from an id string; other strings are
	 * returned unchanged.
	 */
	public String idStringToName(String idStr)
	{
		if (idStr != null && idStr.startsWith(name+":") && !idStr.startsWith(name+"://"))
			return idStr.substring(name.length()+1);
		return idStr;
	}

	private static String stripPrefix(String idStr)
	{
		if (idStr == null)
			return null;
		int colon = idStr.indexOf(':');
		// A colon followed by "//" marks a URL scheme. Only the first colon counts, so "a:b:c"
		// gives "b:c".
		if (colon < 0 || idStr.startsWith("//", colon+1))
			return idStr;
		return idStr.substring(colon+1);
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
