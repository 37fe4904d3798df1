/*
 * Plain holder for one stream type's name, description and class names. Its properties set is made
 * along with the item, so getProperties never returns null and callers fill that set in place.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

// One stream type definition of conf/Streams.xml.
public class StreamItem
{
	private String name = null;
	private String description = null;
	private String baseClass = null;
	private String playClass = null;
	private WMSProperties properties = new WMSProperties();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getPlayClass()
	{
		return playClass;
	}

	public void setPlayClass(String playClass)
	{
		this.playClass = playClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
