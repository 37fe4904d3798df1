package com.lanteza.wms.plugin.security.encryption;

import java.nio.charset.Charset;

/**
 * TEA (Tiny Encryption Algorithm, 64-bit blocks, 128-bit key, 32 cycles) in ECB mode. The token
 * is hex text; the key is the secret's UTF-8 bytes, zero-padded or cut to 16 bytes.
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Decrypts a hex token with secret; trailing zero bytes (block padding) are dropped from the
	 * text. Throws IllegalArgumentException when the token is not whole 8-byte blocks of hex.
	 */
	public static String decrypt(String token, String secret)
	{
		byte[] data = hexToBytes(token);
		// An empty token has no blocks and throws too.
		if (data.length == 0 || data.length % 8 != 0)
			throw new IllegalArgumentException("TEA.decrypt: token is not a whole number of blocks");
		int[] key = toKey(secret);
		for(int off=0;off<data.length;off+=8)
		{
			int v0 = getInt(data, off);
			int v1 = getInt(data, off+4);
			// The sum after 32 encryption cycles, wrapping in int; decryption counts it back down.
			int sum = DELTA*32;
			for(int i=0;i<32;i++)
			{
				// v1 is undone before v0, the reverse of the encryption order.
				v1 -= ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
				v0 -= ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
				sum -= DELTA;
			}
			putInt(data, off, v0);
			putInt(data, off+4, v1);
		}
		int len = data.length;
		// Text that really ends in zero bytes loses them too.
		while(len > 0 && data[len-1] == 0)
			len--;
		return new String(data, 0, len, UTF8);
	}

	private static int[] toKey(String secret)
	{
		byte[] keyBytes = new byte[16];
		byte[] secretBytes = secret.getBytes(UTF8);
		System.arraycopy(secretBytes, 0, keyBytes, 0, Math.min(16, secretBytes.length));
		int[] key = new int[4];
		for(int i=0;i<4;i++)
			key[i] = getInt(keyBytes, i*4);
		return key;
	}

	private static byte[] hexToBytes(String hex)
	{
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("TEA.decrypt: odd hex length");
		byte[] data = new byte[hex.length()/2];
		for(int i=0;i<data.length;i++)
			data[i] = (byte)Integer.parseInt(hex.substring(i*2, i*2+2), 16);
		return data;
	}

	private static int getInt(byte[] buf, int off)
	{
		// Big-endian.
		return ((buf[off] & 0xff) << 24) | ((buf[off+1] & 0xff) << 16) | ((buf[off+2] & 0xff) << 8) | (buf[off+3] & 0xff);
	}

	private static void putInt(byte[] buf, int off, int value)
	{
		buf[off] = (byte)(value >>> 24);
		buf[off+1] = (byte)(value >>> 16);
		buf[off+2] = (byte)(value >>> 8);
		buf[off+3] = (byte)value;
	}
}
