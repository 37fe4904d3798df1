package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

/**
 * Helpers for fragment and bootstrap writing.
 */
public class SanJoseUtilities
{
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
		long timecode = holder.getTimecode();
		byte[] block = new byte[11+len+4];
		block[0] = (byte)holder.getType();
		block[1] = (byte)((len >> 16) & 0xff);
		block[2] = (byte)((len >> 8) & 0xff);
		block[3] = (byte)(len & 0xff);
		block[4] = (byte)((timecode >> 16) & 0xff);
		block[5] = (byte)((timecode >> 8) & 0xff);
		block[6] = (byte)(timecode & 0xff);
		block[7] = (byte)((timecode >> 24) & 0xff);
		System.arraycopy(packet.getData(), 0, block, 11, len);
		int tagSize = 11+len;
		block[11+len] = (byte)((tagSize >> 24) & 0xff);
		block[11+len+1] = (byte)((tagSize >> 16) & 0xff);
		block[11+len+2] = (byte)((tagSize >> 8) & 0xff);
		block[11+len+3] = (byte)(tagSize & 0xff);
		return block;
	}

	/** Bytes a string takes in a bootstrap box: its bytes (as String.getBytes() writes them) plus the NUL. */
	public static int getABSTStringLength(String str)
	{
		return str.getBytes().length+1;
	}
}
