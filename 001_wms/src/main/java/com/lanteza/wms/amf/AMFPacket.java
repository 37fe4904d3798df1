package com.lanteza.wms.amf;

import java.util.concurrent.atomic.AtomicLong;

// A media packet: FLV tag type, payload (an FLV-style tag body), timecodes and a sequence number.
public class AMFPacket
{
	public static final int FLV_TAGTYPE_AUDIO = 8;
	public static final int FLV_TAGTYPE_VIDEO = 9;
	public static final int FLV_TAGTYPE_SCRIPTDATA = 18;

	// Every packet gets the next number, so later packets always have larger ones.
	private static final AtomicLong nextSeq = new AtomicLong();

	private int type = 0;
	private int src = 0;
	private int size = 0;
	private byte[] data = null;
	private int dataLen = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	/**
	 * Set at construction from one shared counter, so numbers are unique even across threads.
	 */
	private long seq = nextSeq.incrementAndGet();

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		// The array holds size bytes but dataLen stays 0, so addData fills it from the start.
		this.data = new byte[size];
	}

	// Appends len bytes of buf at offset to the payload.
	public void addData(byte[] buf, int offset, int len)
	{
		// Grows to the exact length needed, with no slack. For example, a 100-byte array holding
		// 80 bytes, given 30 more, becomes a 110-byte array, and every later append copies again.
		if (data == null || dataLen + len > data.length)
		{
			byte[] newData = new byte[dataLen + len];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buf, offset, data, dataLen, len);
		dataLen += len;
		// size never drops below the size given at construction; it rises to dataLen once appends
		// pass it.
		if (dataLen > size)
			size = dataLen;
	}

	// Takes buf (not a copy) as the whole payload.
	public void setDataBuffer(byte[] buf)
	{
		this.data = buf;
		// A null buffer clears the payload, and size becomes 0.
		this.dataLen = buf == null ? 0 : buf.length;
		this.size = dataLen;
	}

	public byte[] getData()
	{
		// The internal array, not a copy. After the sized constructor it may be longer than the
		// bytes written so far.
		return data;
	}

	public int getSize()
	{
		return size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public String toString()
	{
		return "AMFPacket[type:" + type + " src:" + src + " size:" + size + " timecode:" + timecode + " absTimecode:" + absTimecode + " seq:" + seq + "]";
	}
}
