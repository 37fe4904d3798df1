/*
 * Reads configuration values with defaults, taking values already of the asked type as they are
 * and parsing text otherwise.
 */
package com.lanteza.wms.application;

import java.util.HashMap;

// Property bag read by every part: values are typed objects (String, Integer, Long, Boolean, ...) or text, read with defaults.
public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	public String getPropertyStr(String name)
	{
		return getPropertyStr(name, null);
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		// Any non-null value gives its toString, so an Integer 5 reads as "5".
		return value == null ? defaultValue : value.toString();
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		// Other numbers are truncated by intValue, so 7.9 gives 7; text is trimmed and parsed, so
		// " 42 " gives 42, and "4.2" gives the default.
		if (value instanceof Number)
			return ((Number)value).intValue();
		try
		{
			if (value != null)
				return Integer.parseInt(value.toString().trim());
		}
		catch(NumberFormatException e)
		{
		}
		return defaultValue;
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value != null)
		{
			String str = value.toString().trim();
			// Only "true" or "false" count, in any letter case; "yes" or "1" gives the default.
			if (str.equalsIgnoreCase("true"))
				return true;
			if (str.equalsIgnoreCase("false"))
				return false;
		}
		return defaultValue;
	}
}
