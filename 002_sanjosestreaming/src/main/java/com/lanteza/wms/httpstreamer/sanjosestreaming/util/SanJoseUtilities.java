package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

/**
 * Helpers for fragment, bootstrap and manifest writing.
 */
public class SanJoseUtilities
{
	public static final String F4M_NAMESPACE = "http://ns.adobe.com/f4m/1.0";

	/**
	 * The packet as one complete FLV tag: 11-byte header (type, u24 data size, u24 timestamp,
	 * u8 timestamp extension, u24 stream id 0), the payload, then the u32 previous tag size
	 * (11 + payload). Null when the holder has no packet data.
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getData() == null)
			return null;

		int len = packet.getSize();
		byte[] block = new byte[11+len+4];
		block[0] = (byte)holder.getType();
		BufferUtils.intToByteArray(len, block, 1, 3);
		setTagTimecode(block, holder.getTimecode());
		System.arraycopy(packet.getData(), 0, block, 11, len);
		BufferUtils.intToByteArray(11+len, block, 11+len, 4);
		return block;
	}

	/** Writes timecode into the FLV tag header at the start of tag: u24 low bits, then the u8 extension. */
	public static void setTagTimecode(byte[] tag, long timecode)
	{
		BufferUtils.longToByteArray(timecode, tag, 4, 3);
		tag[7] = (byte)((timecode >> 24) & 0xff);
	}

	/** Bytes a string takes in a bootstrap box: its bytes (as String.getBytes() writes them) plus the NUL. */
	public static int getABSTStringLength(String str)
	{
		return str.getBytes().length+1;
	}

	public static String escapeXML(String str)
	{
		if (str == null)
			return "";
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * An abst box (version 0, timescale 1000, live bit when live) with one asrt (segment 1 runs up
	 * to the last fragment) and one afrt entry per fragment: index, start and duration in ms; a
	 * zero duration is followed by the discontinuity indicator.
	 */
	public static byte[] getABSTData(boolean live, long bootstrapVersion, long currentMediaTime, String movieId, long[] indexes, long[] starts, long[] durations)
	{
		int count = indexes.length;
		SanJoseRandomAccessBuffer wab = new SanJoseRandomAccessBuffer(128+getABSTStringLength(movieId)+count*17);
		writeU(wab, 0, 4);
		wab.write("abst".getBytes());
		writeU(wab, 0, 4);					// version, flags
		writeU(wab, bootstrapVersion, 4);	// bootstrap version
		wab.write(live ? 0x20 : 0);			// profile 0, live, no update
		writeU(wab, 1000, 4);				// time scale
		writeU(wab, currentMediaTime, 8);	// current media time
		writeU(wab, 0, 8);					// SMPTE time code offset
		writeStr(wab, movieId);				// movie identifier
		wab.write(0);						// server entries
		wab.write(0);						// quality entries
		writeStr(wab, "");					// DRM data
		writeStr(wab, "");					// metadata
		wab.write(1);						// segment run tables

		long asrtStart = wab.getFilePointer();
		writeU(wab, 0, 4);
		wab.write("asrt".getBytes());
		writeU(wab, 0, 4);					// version, flags
		wab.write(0);						// quality entries
		writeU(wab, 1, 4);					// segment run entries
		writeU(wab, 1, 4);					// first segment
		writeU(wab, count == 0 ? 0 : indexes[count-1], 4);	// fragments per segment
		wab.writeAtomSize(asrtStart);

		wab.write(1);						// fragment run tables
		long afrtStart = wab.getFilePointer();
		writeU(wab, 0, 4);
		wab.write("afrt".getBytes());
		writeU(wab, 0, 4);					// version, flags
		writeU(wab, 1000, 4);				// time scale
		wab.write(0);						// quality entries
		writeU(wab, count, 4);				// fragment run entries
		for(int i=0;i<count;i++)
		{
			writeU(wab, indexes[i], 4);
			writeU(wab, starts[i], 8);
			writeU(wab, durations[i], 4);
			if (durations[i] == 0)
				wab.write(0);				// discontinuity indicator
		}
		wab.writeAtomSize(afrtStart);
		wab.writeAtomSize(0);
		return wab.toArray();
	}

	private static void writeU(SanJoseRandomAccessBuffer wab, long value, int len)
	{
		byte[] buf = new byte[len];
		BufferUtils.longToByteArray(value, buf, 0, len);
		wab.write(buf);
	}

	private static void writeStr(SanJoseRandomAccessBuffer wab, String str)
	{
		wab.write(str.getBytes());
		wab.write(0);
	}
}
