package com.lanteza.wms.rtp.depacketizer;

/**
 * A block of bytes that forms one unit of a stream; a DVR chunk holds one whole MP4 fragment
 * (moof and mdat) per RTPPacketFragment.
 */
public class RTPPacketFragment
{
	private byte[] buffer;

	public RTPPacketFragment(byte[] buffer)
	{
		// The array is kept as given, and getBuffer returns that same array.
		this.buffer = buffer;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}
}
