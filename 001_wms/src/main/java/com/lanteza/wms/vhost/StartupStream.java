/*
 * Carries one startup stream's three settings as plain fields. Nothing is parsed or checked, so
 * the application name keeps any instance part exactly as set, and an unset field reads back as
 * null.
 */
package com.lanteza.wms.vhost;

// One StartupStreams.xml entry: "app[/instance]", MediaCaster type and stream name.
public class StartupStream
{
	private String applicationName = null;
	private String mediaCasterType = null;
	private String streamName = null;

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}
