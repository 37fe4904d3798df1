package com.lanteza.wms.httpstreamer.util;

import java.net.URLDecoder;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Helpers for HTTP streamer adapters.
 */
public class HTTPStreamerUtils
{
	/**
	 * Decodes %XX escapes (UTF-8) in a request URI. A '+' is kept as it is, since in a path it is
	 * not a space. A string that does not decode is returned unchanged.
	 */
	public static String urlDecode(String str)
	{
		if (str == null)
			return null;
		try
		{
			// '+' becomes %2B so that the decoder yields '+' and not a space. For example,
			// "a+b%20c" gives "a+b c".
			return URLDecoder.decode(str.replace("+", "%2B"), "UTF-8");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.urlDecode: "+e.toString());
		}
		// A malformed escape is logged, and the input comes back unchanged.
		return str;
	}
}
