package com.lanteza.util;

import java.util.HashMap;
import java.util.Map;

// Expansion of ${name} variables in configuration values.
public class SystemUtils
{
	/** Replaces ${name} with its value from the map; unknown names are left as they are. */
	public static String expandEnvironmentVariables(String str, Map<String, String> values)
	{
		StringBuilder buf = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			// An unclosed "${" ends the scan; it and the rest of the string are copied as they
			// are.
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (end < 0)
				break;
			String value = values.get(str.substring(start + 2, end));
			buf.append(str, pos, start);
			// Values are not expanded again, so a value holding ${x} stays literal.
			buf.append(value == null ? str.substring(start, end + 1) : value);
			pos = end + 1;
		}
		buf.append(str.substring(pos));
		return buf.toString();
	}

	/** Replaces ${name} with the Java system property or, failing that, the environment variable name. */
	public static String expandEnvironmentVariables(String str)
	{
		Map<String, String> values = new HashMap<String, String>(System.getenv());
		// System properties go in after the environment, so they win on a name clash.
		for (String name : System.getProperties().stringPropertyNames())
			values.put(name, System.getProperty(name));
		return expandEnvironmentVariables(str, values);
	}
}
