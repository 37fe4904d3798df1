package com.lanteza.wms.server;

import java.security.SecureRandom;

import com.lanteza.util.BufferUtils;

// The simple RTMP handshake, for either side. The client sends C0+C1, the server answers S0+S1+S2
// (S2 echoes C1), the client ends with C2 (echoing S1). Version fields of C1/S1 are zero, which
// tells the peer that no digest is used.
public class RtmpHandshake
{
	public static final int VERSION = 3;
	public static final int SIZE = 1536;

	private static SecureRandom random = new SecureRandom();

	// C1 or S1: 4 bytes time, 4 zero bytes, random bytes.
	public static byte[] createBlock(long time)
	{
		byte[] block = new byte[SIZE];
		// The whole block is filled with random bytes first, so only bytes 8 to 1535 stay random
		// after the header is written.
		random.nextBytes(block);
		// Only the low 32 bits of time fit the 4-byte time field.
		BufferUtils.intToByteArray((int)time, block, 0, 4);
		for (int i = 4; i < 8; i++)
			block[i] = 0;
		return block;
	}

	// C0+C1: the client's first bytes.
	public static byte[] createC0C1()
	{
		// 1537 bytes: the version byte C0, then the 1536-byte C1.
		byte[] ret = new byte[SIZE+1];
		ret[0] = VERSION;
		System.arraycopy(createBlock(0), 0, ret, 1, SIZE);
		return ret;
	}

	// S0+S1+S2, the server's answer to C0+C1 (c1 at offset of buf).
	public static byte[] createS0S1S2(byte[] buf, int offset)
	{
		// 3073 bytes: 1 + 2*1536, for S0, S1 and S2.
		byte[] ret = new byte[2*SIZE+1];
		ret[0] = VERSION;
		System.arraycopy(createBlock(0), 0, ret, 1, SIZE);
		// S2 is C1 copied byte for byte. buf needs at least SIZE bytes from offset, or arraycopy
		// throws IndexOutOfBoundsException.
		System.arraycopy(buf, offset, ret, SIZE+1, SIZE);
		return ret;
	}
}
