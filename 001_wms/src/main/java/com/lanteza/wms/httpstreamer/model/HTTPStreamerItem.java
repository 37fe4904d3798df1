/*
 * Holds one streamer definition as plain mutable fields: a name, an adapter class name and an
 * application context class name, each null until set. A properties object is created with the
 * item and returned by getProperties, so callers fill it in place.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * One HTTPStreamer definition from conf/HTTPStreamers.xml: the adapter class, the application
 * context class and the definition's properties.
 */
public class HTTPStreamerItem
{
	private String name = null;
	private String baseClass = null;
	private String applicationContextClass = null;
	private WMSProperties properties = new WMSProperties();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
