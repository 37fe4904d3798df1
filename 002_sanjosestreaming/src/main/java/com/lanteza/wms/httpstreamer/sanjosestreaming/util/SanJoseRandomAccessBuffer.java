package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

/**
 * A growable byte buffer written at a movable position, used to build boxes whose size is only
 * known once their content is written.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buf = null;
	private int pos = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int size)
	{
		buf = new byte[Math.max(size, 16)];
	}

	public long getFilePointer()
	{
		return pos;
	}

	private void ensure(int len)
	{
		if (pos+len > buf.length)
		{
			byte[] newBuf = new byte[Math.max(buf.length*2, pos+len)];
			System.arraycopy(buf, 0, newBuf, 0, length);
			buf = newBuf;
		}
	}

	public void write(int b)
	{
		ensure(1);
		buf[pos++] = (byte)b;
		length = Math.max(length, pos);
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len)
	{
		ensure(len);
		System.arraycopy(b, off, buf, pos, len);
		pos += len;
		length = Math.max(length, pos);
	}

	/** Writes pos-start as a big-endian u32 at start (a box size field); the position is kept. */
	public void writeAtomSize(long start)
	{
		BufferUtils.longToByteArray(pos-start, buf, (int)start, 4);
	}

	/** Nothing to release; toArray() still works afterwards. */
	public void close()
	{
	}

	/** The bytes written so far (up to the furthest position reached). */
	public byte[] toArray()
	{
		byte[] ret = new byte[length];
		System.arraycopy(buf, 0, ret, 0, length);
		return ret;
	}
}
