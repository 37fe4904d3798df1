package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

/**
 * Static helpers that write MP4 fragment atoms into a byte buffer. An atom is opened with
 * startAtom, which leaves room for its 8-byte header, and closed with stopAtom, which writes the
 * size and type once the body is complete.
 */
public class SmoothStreamingFragmentWriter
{
	public static final String DURATION_GUID = "6D1D9B0542D544E680E2141DAFF757B2";

	/**
	 * 32 hex digits, giving the 16 GUID bytes.
	 */
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(DURATION_GUID);

	/**
	 * Reserves the 8-byte header at offset and returns the offset of the body.
	 */
	public static int startAtom(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx)
	{
		return offset + 8;
	}

	/**
	 * Writes size (end - header start) and type into the header just before bodyStart.
	 */
	public static void stopAtom(byte[] buf, int end, SmoothStreamingFragmentWriterContext ctx, String type, int bodyStart)
	{
		// The header sits 8 bytes before the body. Size counts the header: an atom from 100 to 144
		// gets size 44.
		int atomStart = bodyStart - 8;
		BufferUtils.intToByteArray(end - atomStart, buf, atomStart, 4);
		// The type must be exactly 4 ISO-8859-1 characters. A shorter one makes arraycopy throw.
		System.arraycopy(type.getBytes(StandardCharsets.ISO_8859_1), 0, buf, atomStart + 4, 4);
	}

	/**
	 * Size of the duration uuid atom: header 8, GUID 16, version and flags 4, start 8, duration 8.
	 */
	public static final int DURATION_ATOM_SIZE = 44;

	/**
	 * Writes the duration uuid atom: GUID, version 1, flags 0, then start time and duration
	 * (milliseconds, 8 bytes each). Returns the offset just past the atom.
	 */
	public static int writeAtomUUIDDuration(byte[] buf, int offset, SmoothStreamingFragmentWriterContext ctx, long startTime, long duration)
	{
		int bodyStart = startAtom(buf, offset, ctx);
		int pos = bodyStart;
		System.arraycopy(DURATION_GUID_BYTES, 0, buf, pos, DURATION_GUID_BYTES.length);
		pos += DURATION_GUID_BYTES.length;
		// Version 1 means start time and duration are 8 bytes each.
		buf[pos] = 0x01;
		pos += 1;
		BufferUtils.intToByteArray(0, buf, pos, 3);
		pos += 3;
		BufferUtils.longToByteArray(startTime, buf, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(duration, buf, pos, 8);
		pos += 8;
		stopAtom(buf, pos, ctx, "uuid", bodyStart);
		// For offset 0: body starts at 8, GUID ends at 24, version 25, flags 28, start 36,
		// duration 44. The caller's buffer needs DURATION_ATOM_SIZE bytes from offset.
		return pos;
	}
}
