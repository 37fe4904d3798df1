package com.lanteza.wms.vhost;

// One vhost entry of conf/VHosts.xml: name, home directory and optional connection limit (0: none).
public class VHostItem
{
	private String name = null;
	private String homePath = null;
	private int connectionLimit = 0;

	/**
	 * Values are stored as given, without range checks, and cannot change afterwards.
	 */
	public VHostItem(String name, String homePath, int connectionLimit)
	{
		this.name = name;
		this.homePath = homePath;
		this.connectionLimit = connectionLimit;
	}

	public String getName()
	{
		return name;
	}

	public String getHomePath()
	{
		return homePath;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}
}
