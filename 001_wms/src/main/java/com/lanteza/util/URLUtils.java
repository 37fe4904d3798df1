package com.lanteza.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// URL helpers for the configuration loaders.
public class URLUtils
{
	/** A local path as a file: URL string. */
	public static String pathToFileURL(String path)
	{
		// A relative path resolves against the working directory; an existing directory gets a
		// trailing slash.
		return new File(path).toURI().toString();
	}

	/** value encoded for a query string (UTF-8, application/x-www-form-urlencoded). */
	public static String encodeValue(String value)
	{
		try
		{
			// Spaces become "+", not "%20", as the form encoding requires.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** url with params appended after "?", or after "&" when url already has a query. */
	public static String appendParamsToUrl(String url, String params)
	{
		if (params == null || params.length() == 0)
			return url;
		if (url.indexOf('?') < 0)
			return url + "?" + params;
		if (url.endsWith("?") || url.endsWith("&"))
			return url + params;
		return url + "&" + params;
	}
}
