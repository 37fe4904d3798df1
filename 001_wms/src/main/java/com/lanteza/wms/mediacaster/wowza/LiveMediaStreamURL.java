package com.lanteza.wms.mediacaster.wowza;

import java.util.ArrayList;
import java.util.List;

/**
 * A source of a live pull: rtmp://host[:port]/application[/appInstance]/streamName (port 1935
 * when absent). With two path parts there is no app instance; with more, the second is the app
 * instance and the rest is the stream name.
 */
public class LiveMediaStreamURL
{
	private static final int DEFAULT_PORT = 1935;
	/**
	 * Used with indexOf, so the bar is taken literally.
	 */
	private static final String URL_SEPARATOR = "|";

	private String domain = null;
	private int port = DEFAULT_PORT;
	private String application = null;
	private String appInstance = "";
	private String streamName = null;

	public LiveMediaStreamURL(String domain, int port, String application, String appInstance, String streamName)
	{
		this.domain = domain;
		this.port = port;
		this.application = application;
		this.appInstance = appInstance;
		this.streamName = streamName;
	}

	/**
	 * Decodes one URL, or several separated by '|' (tried in order). Entries that do not decode
	 * are left out; null when none decodes.
	 */
	public static LiveMediaStreamURL[] decodeURL(String urls)
	{
		if (urls == null)
			return null;
		List<LiveMediaStreamURL> list = new ArrayList<LiveMediaStreamURL>();
		int start = 0;
		// The "<=" also tries the empty piece after a trailing '|', which is then dropped. An
		// empty input gives one empty try and null.
		while(start <= urls.length())
		{
			int end = urls.indexOf(URL_SEPARATOR, start);
			if (end < 0)
				end = urls.length();
			LiveMediaStreamURL url = decodeOneURL(urls.substring(start, end).trim());
			if (url != null)
				list.add(url);
			start = end+1;
		}
		return list.isEmpty() ? null : list.toArray(new LiveMediaStreamURL[list.size()]);
	}

	private static LiveMediaStreamURL decodeOneURL(String url)
	{
		int schemeEnd = url.indexOf("://");
		// Any non-empty scheme is accepted, not only rtmp.
		if (schemeEnd <= 0)
			return null;
		String rest = url.substring(schemeEnd+3);
		int slash = rest.indexOf('/');
		// The host part must be non-empty and a path must follow it.
		if (slash <= 0)
			return null;

		String domain = rest.substring(0, slash);
		int port = DEFAULT_PORT;
		// The port is what follows the last colon. A missing or non-numeric port ("host:" or
		// "host:x") drops the entry.
		int colon = domain.lastIndexOf(':');
		if (colon >= 0)
		{
			try
			{
				port = Integer.parseInt(domain.substring(colon+1));
			}
			catch(NumberFormatException e)
			{
				return null;
			}
			domain = domain.substring(0, colon);
		}

		// With limit 3 the stream name keeps its slashes: "live/i/a/b" gives application "live",
		// instance "i" and stream "a/b".
		String[] parts = rest.substring(slash+1).split("/", 3);
		if (domain.length() == 0 || parts.length < 2 || parts[0].length() == 0)
			return null;
		if (parts.length == 2)
			return parts[1].length() == 0 ? null : new LiveMediaStreamURL(domain, port, parts[0], "", parts[1]);
		if (parts[2].length() == 0)
			return null;
		return new LiveMediaStreamURL(domain, port, parts[0], parts[1], parts[2]);
	}

	/**
	 * The stream name of the first URL in name, or null when name does not decode.
	 */
	public static String decodeURLToStreamName(String name)
	{
		LiveMediaStreamURL[] urls = decodeURL(name);
		// urls[0] exists because decodeURL returns null rather than an empty array.
		return urls == null ? null : urls[0].getStreamName();
	}

	public String getDomain()
	{
		return domain;
	}

	public int getPort()
	{
		return port;
	}

	public String getApplication()
	{
		return application;
	}

	public String getAppInstance()
	{
		return appInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String toLogString()
	{
		return "rtmp://"+domain+":"+port+"/"+application+(appInstance.length() == 0 ? "" : "/"+appInstance)+"/"+streamName;
	}
}
