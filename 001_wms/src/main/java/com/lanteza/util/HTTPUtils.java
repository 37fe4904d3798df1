package com.lanteza.util;

import java.util.LinkedHashMap;
import java.util.Map;

// Query string helpers; names and values are kept as they appear (not decoded).
public class HTTPUtils
{
	/** "a=1&b&c=2" gives {a=1, b=null, c=2}, in order; a null or empty string gives an empty map. */
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (queryStr == null)
			return ret;
		// Empty pieces from "&&" or a trailing "&" are skipped; a repeated name keeps its last
		// value.
		for (String param : queryStr.split("&"))
		{
			if (param.length() == 0)
				continue;
			int pos = param.indexOf('=');
			if (pos < 0)
				ret.put(param, null);
			else
				ret.put(param.substring(0, pos), param.substring(pos + 1));
		}
		return ret;
	}

	/** The reverse of splitQueryStr: "a=1&b&c=2"; an empty map gives "". */
	public static String assembleQueryStr(Map<String, String> params)
	{
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			if (buf.length() > 0)
				buf.append('&');
			buf.append(entry.getKey());
			if (entry.getValue() != null)
				buf.append('=').append(entry.getValue());
		}
		return buf.toString();
	}
}
