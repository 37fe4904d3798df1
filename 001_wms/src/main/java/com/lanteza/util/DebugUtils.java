package com.lanteza.util;

// Text forms for log and debug output.
public class DebugUtils
{
	/** 3723004 gives "1:02:03.004"; a negative value gets a leading "-". */
	public static String formatMilliseconds(long ms)
	{
		String sign = ms < 0 ? "-" : "";
		ms = Math.abs(ms);
		// Hours do not wrap at 24: 90000000 gives "25:00:00.000".
		return String.format("%s%d:%02d:%02d.%03d", sign, ms / 3600000, (ms / 60000) % 60, (ms / 1000) % 60, ms % 1000);
	}

	/** Hex dump, 16 bytes a line. */
	public static String formatBytes(byte[] data)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < data.length; i++)
		{
			// A newline replaces the space before every 16th byte.
			if (i > 0)
				buf.append(i % 16 == 0 ? '\n' : ' ');
			buf.append(String.format("%02x", data[i] & 0xff));
		}
		return buf.toString();
	}
}
