/*
 * Holds one store definition: its name, description, implementation class name and properties.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * One DvrStore definition of DVR.xml: name, description, class and properties.
 */
public class DvrStoreItem
{
	private String name = null;
	private String description = null;
	private String baseClass = null;
	/**
	 * The properties object is created with the item, so getProperties never returns null.
	 */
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

	public String toString()
	{
		// This is the only place the description is read.
		return "[DvrStoreItem "+name+" ("+description+") "+baseClass+"]";
	}
}
