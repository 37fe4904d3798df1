package com.lanteza.util;

// Big-endian number/byte array helpers.
public class BufferUtils
{
	/** Writes the low len bytes of value into buf at offset, most significant first. */
	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		// Filled from the last byte backwards: 0x0102 with len 2 gives {0x01, 0x02}; bytes above
		// len are dropped.
		for (int i = len - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)(value & 0xff);
			value >>= 8;
		}
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		// The int widens with its sign, so -1 with len 8 gives eight 0xff bytes.
		longToByteArray(value, buf, offset, len);
	}

	/** "0A1b" gives {0x0a, 0x1b}; the string must hold an even number of hex digits. */
	public static byte[] decodeHexString(String hex)
	{
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return ret;
	}
}
