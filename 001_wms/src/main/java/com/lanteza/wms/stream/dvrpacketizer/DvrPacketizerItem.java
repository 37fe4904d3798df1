/*
 * Holds one DVR packetizer definition in plain fields filled through setters. The properties
 * object is created with the item, and every call to getProperties returns that same instance.
 */
package com.lanteza.wms.stream.dvrpacketizer;

import com.lanteza.wms.application.WMSProperties;

/**
 * One DvrPacketizer definition of DVR.xml: name, description, class and properties.
 */
public class DvrPacketizerItem
{
	private String name = null;
	private String description = null;
	private String baseClass = null;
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

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Used in log lines; unset fields print as "null".
	 */
	public String toString()
	{
		return "[DvrPacketizerItem "+name+" ("+description+") "+baseClass+"]";
	}
}
