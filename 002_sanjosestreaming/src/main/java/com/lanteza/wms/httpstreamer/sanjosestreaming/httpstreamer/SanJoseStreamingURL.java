package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a request URI into application, instance, stream name and query string.
 * Mode 1 (manifest/bootstrap): [/]app[/instance]/stream/file.f4m|.abst[?query].
 * Mode 2 (fragment): [/]app[/instance]/stream/name.abst/[/]SegN-FragM[?query].
 * Empty path segments are ignored. With three or more segments before the file part, the second
 * is the instance and the rest (joined by '/') the stream name.
 */
public class SanJoseStreamingURL
{
	private String appName = null;
	private String appInstanceName = null;
	private String streamName = null;
	private String queryStr = null;

	public SanJoseStreamingURL(String uri, int mode)
	{
		String path = uri;
		int qsPos = path.indexOf("?");
		if (qsPos >= 0)
		{
			queryStr = path.substring(qsPos+1);
			path = path.substring(0, qsPos);
		}

		List<String> parts = new ArrayList<String>();
		for(String part : path.split("/"))
		{
			if (part.length() > 0)
				parts.add(part);
		}

		// the file part: the last segment; for a fragment also the ".abst" directory before it
		int streamEnd = parts.size()-1;
		// For a fragment, the ".abst" segment nearest the end ends the stream name. When there is
		// none, the last segment is used as for mode 1.
		if (mode == 2)
		{
			for(int i=parts.size()-1;i>=0;i--)
			{
				if (parts.get(i).endsWith(".abst"))
				{
					streamEnd = i;
					break;
				}
			}
		}

		// Example: "/live/myStream/manifest.f4m" gives app "live", no instance and stream
		// "myStream". "live/inst/a/b/x.f4m" gives app "live", instance "inst" and stream "a/b".
		if (streamEnd >= 1)
			appName = parts.get(0);
		if (streamEnd >= 3)
			appInstanceName = parts.get(1);
		int streamStart = streamEnd >= 3 ? 2 : 1;
		// With only one segment before the file part, e.g. "/live/manifest.f4m", the stream name
		// stays null.
		if (streamEnd > streamStart)
		{
			StringBuffer sb = new StringBuffer();
			for(int i=streamStart;i<streamEnd;i++)
			{
				if (sb.length() > 0)
					sb.append("/");
				sb.append(parts.get(i));
			}
			streamName = sb.toString();
		}
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}
