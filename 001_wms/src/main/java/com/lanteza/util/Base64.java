/*
 * Copies the requested slice and hands it to the JDK encoder: either the MIME encoder with
 * 76-character lines separated by newlines, or the basic encoder with no line breaks.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;

// Base64 encoding (RFC 2045 lines of 76 characters unless DONT_BREAK_LINES is given).
public class Base64
{
	public static final int DONT_BREAK_LINES = 8;

	public static String encodeBytes(byte[] source, int offset, int len, int options)
	{
		byte[] data = new byte[len];
		System.arraycopy(source, offset, data, 0, len);
		java.util.Base64.Encoder encoder = (options & DONT_BREAK_LINES) != 0 ? java.util.Base64.getEncoder() : java.util.Base64.getMimeEncoder(76, new byte[] {'\n'});
		return new String(encoder.encode(data), StandardCharsets.US_ASCII);
	}
}
