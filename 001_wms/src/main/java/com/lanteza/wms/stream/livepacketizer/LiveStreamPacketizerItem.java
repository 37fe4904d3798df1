/*
 * Name and class name are fixed by the constructor. The properties object is created alongside
 * them, and every call to getProperties returns that same instance.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

/** One LiveStreamPacketizer entry of conf/LiveStreamPacketizers.xml. */
public class LiveStreamPacketizerItem
{
	private String name = null;
	private String baseClass = null;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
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
