package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

// Writes RTMP messages as chunks, for either side of a connection. Each chunk stream remembers the
// last header sent, so later messages use the shorter headers (fmt 1: same stream, fmt 2: same
// stream, type and length, fmt 3: also the same timestamp delta). The chunk size changes only when
// the caller has sent the peer a set chunk size message.
public class RtmpChunkWriter
{
	static class ChunkStream
	{
		int streamId = 0;
		int type = 0;
		int length = 0;
		long timestamp = 0;
		long delta = 0;
		int fmt = 0;
	}

	/**
	 * Stays 128 until a set chunk size message is written through this writer.
	 */
	private int chunkSize = 128;
	private Map<Integer, ChunkStream> chunkStreams = new HashMap<Integer, ChunkStream>();

	// The chunks of message. A set chunk size message takes effect for the messages after it.
	public synchronized byte[] write(RtmpMessage message)
	{
		byte[] body = message.getBody() == null ? new byte[0] : message.getBody();
		int csid = message.getCsid();
		long timestamp = message.getTimestamp();

		ChunkStream cs = chunkStreams.get(new Integer(csid));
		int fmt = 0;
		long field = timestamp;
		// A shorter header is used only for the same message stream with a timestamp that does not
		// go backwards. Otherwise fmt 0 carries the absolute timestamp.
		if (cs != null && cs.streamId == message.getStreamId() && timestamp >= cs.timestamp)
		{
			long delta = timestamp - cs.timestamp;
			if (cs.type != message.getType() || cs.length != body.length)
				fmt = 1;
			else if (delta != cs.delta || cs.fmt == 0)
				fmt = 2;
			else
				fmt = 3;
			field = delta;
		}
		if (cs == null)
		{
			cs = new ChunkStream();
			chunkStreams.put(new Integer(csid), cs);
		}
		if (fmt != 3)
			cs.fmt = fmt;
		cs.streamId = message.getStreamId();
		cs.type = message.getType();
		cs.length = body.length;
		cs.timestamp = timestamp;
		// The delta stored is the field actually written, which is absolute after fmt 0.
		cs.delta = field;

		// A field of 0xffffff or more goes in 4 extra bytes, repeated after every continuation
		// basic header, as the reader expects.
		boolean extended = field >= 0xffffff;
		// This is only a capacity estimate: the header plus up to 5 bytes per continuation chunk.
		ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 18 + body.length/chunkSize*5);
		writeBasicHeader(out, fmt, csid);
		if (fmt < 3)
		{
			writeInt24(out, extended ? 0xffffff : (int)field);
			if (fmt < 2)
			{
				writeInt24(out, body.length);
				out.write(message.getType());
			}
			if (fmt == 0)
			{
				int streamId = message.getStreamId();
				// Little-endian; write(int) keeps only the low 8 bits of each shift.
				out.write(streamId);
				out.write(streamId >> 8);
				out.write(streamId >> 16);
				out.write(streamId >> 24);
			}
		}
		if (extended)
			writeInt32(out, field);

		int pos = 0;
		while(true)
		{
			// An empty body writes just the header.
			int len = Math.min(chunkSize, body.length - pos);
			out.write(body, pos, len);
			pos += len;
			if (pos >= body.length)
				break;
			writeBasicHeader(out, 3, csid);
			if (extended)
				writeInt32(out, field);
		}

		if (message.getType() == RtmpMessage.TYPE_SET_CHUNK_SIZE && body.length >= 4)
			chunkSize = message.getInt(0) & 0x7fffffff;
		return out.toByteArray();
	}

	private static void writeBasicHeader(ByteArrayOutputStream out, int fmt, int csid)
	{
		// Below 64 the basic header is one byte, up to 319 it is two, and above that three bytes
		// with the low byte first (336 becomes 0x01 0x10 0x01).
		if (csid < 64)
			out.write((fmt << 6) | csid);
		else if (csid < 320)
		{
			out.write(fmt << 6);
			out.write(csid - 64);
		}
		else
		{
			out.write((fmt << 6) | 1);
			out.write((csid - 64) & 0xff);
			out.write((csid - 64) >> 8);
		}
	}

	private static void writeInt24(ByteArrayOutputStream out, int value)
	{
		out.write(value >> 16);
		out.write(value >> 8);
		out.write(value);
	}

	private static void writeInt32(ByteArrayOutputStream out, long value)
	{
		out.write((int)(value >> 24));
		out.write((int)(value >> 16));
		out.write((int)(value >> 8));
		out.write((int)value);
	}
}
