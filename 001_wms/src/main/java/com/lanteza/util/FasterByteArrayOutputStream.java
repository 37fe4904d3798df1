/*
 * Collects written bytes as an ordered list of segments. Copied writes fill a tail buffer, while
 * by-reference writes add the caller's array as its own segment and close the tail. size tracks
 * the total, and toByteArray and writeTo walk the segments in write order; every method
 * synchronizes on the stream.
 */
package com.lanteza.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// In-memory output stream kept as a list of segments, so buffers written by reference are not copied.
public class FasterByteArrayOutputStream extends OutputStream implements IFasterByteArrayOutputStream
{
	private static class Segment
	{
		byte[] buf;
		int offset;
		int len;

		Segment(byte[] buf, int offset, int len)
		{
			this.buf = buf;
			this.offset = offset;
			this.len = len;
		}
	}

	private List<Segment> segments = new ArrayList<Segment>();
	private Segment tail = null; // the segment that copied writes append to
	private int size = 0;

	public synchronized void write(int b)
	{
		write(new byte[] {(byte)b}, 0, 1);
	}

	public synchronized void write(byte[] buf, int offset, int len)
	{
		if (tail == null || tail.buf.length - tail.len < len)
		{
			// A fresh tail holds at least 4096 bytes, so small writes share one array, while a
			// larger write gets an array of exactly its size.
			tail = new Segment(new byte[Math.max(len, 4096)], 0, 0);
			segments.add(tail);
		}
		System.arraycopy(buf, offset, tail.buf, tail.len, len);
		tail.len += len;
		size += len;
	}

	public synchronized void write(byte[] buf, int offset, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(buf, offset, len);
			return;
		}
		segments.add(new Segment(buf, offset, len));
		// Dropping the tail makes later copied writes land after this segment instead of in an
		// earlier buffer, keeping byte order.
		tail = null;
		size += len;
	}

	public synchronized int size()
	{
		return size;
	}

	public synchronized byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (Segment segment : segments)
		{
			System.arraycopy(segment.buf, segment.offset, ret, pos, segment.len);
			pos += segment.len;
		}
		return ret;
	}

	public synchronized void writeTo(OutputStream out) throws IOException
	{
		for (Segment segment : segments)
			out.write(segment.buf, segment.offset, segment.len);
	}
}
