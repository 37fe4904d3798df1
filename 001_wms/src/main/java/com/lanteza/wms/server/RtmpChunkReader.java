package com.lanteza.wms.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Reads RTMP chunks (after the handshake) into whole messages, for either side of a connection.
// Bytes may arrive in any pieces: an incomplete chunk waits for more. Set chunk size and abort
// messages from the peer are applied here (and still returned); the bytes read are counted against
// the peer's window acknowledgement size for the acknowledgements it wants.
public class RtmpChunkReader
{
	// The header state of one chunk stream, and the message being assembled on it.
	static class ChunkStream
	{
		long timestamp = 0;
		long delta = 0;
		boolean extended = false;
		int length = 0;
		int type = 0;
		int streamId = 0;
		byte[] payload = null;
		int received = 0;
	}

	/**
	 * The RTMP default applies until the peer's set chunk size message arrives.
	 */
	private int chunkSize = 128;
	private Map<Integer, ChunkStream> chunkStreams = new HashMap<Integer, ChunkStream>();
	/**
	 * The buffer grows to hold an incomplete chunk and never shrinks.
	 */
	private byte[] buffer = new byte[4096];
	private int bufferStart = 0;
	private int bufferEnd = 0;
	private long bytesRead = 0;
	private long windowAckSize = 0;
	private long bytesAcked = 0;

	public synchronized int getChunkSize()
	{
		return chunkSize;
	}

	// The acknowledgement due once the bytes read since the last one reach the peer's window, else null.
	public synchronized RtmpMessage getAck()
	{
		// Example with a window of 2500000: after 2600000 bytes read, one acknowledgement with
		// sequence 2600000 goes out, and the next is due at 5100000. The int cast keeps the low 32
		// bits.
		if (windowAckSize <= 0 || bytesRead - bytesAcked < windowAckSize)
			return null;
		bytesAcked = bytesRead;
		return RtmpMessage.createControl(RtmpMessage.TYPE_ACK, (int)bytesAcked);
	}

	// Bytes received and not yet part of a whole chunk.
	public synchronized int getWaitingBytes()
	{
		return bufferEnd - bufferStart;
	}

	// Adds len bytes of buf and returns the messages they complete.
	public synchronized List<RtmpMessage> read(byte[] buf, int offset, int len)
	{
		// Only bytes passed to read are counted. RtmpConnection passes no handshake bytes here.
		bytesRead += len;
		append(buf, offset, len);
		List<RtmpMessage> messages = new ArrayList<RtmpMessage>();
		while(readChunk(messages))
			;
		return messages;
	}

	private void append(byte[] buf, int offset, int len)
	{
		// Waiting bytes move to the front only when the new bytes do not fit after bufferEnd. A
		// larger array (double, or exactly enough) is made only when they do not fit even then.
		// Example: a 4096-byte buffer with 100 bytes waiting at 4000 and 200 new bytes is
		// compacted in place.
		if (bufferEnd + len > buffer.length)
		{
			int waiting = bufferEnd - bufferStart;
			byte[] target = (waiting + len > buffer.length) ? new byte[Math.max(2*buffer.length, waiting + len)] : buffer;
			System.arraycopy(buffer, bufferStart, target, 0, waiting);
			buffer = target;
			bufferStart = 0;
			bufferEnd = waiting;
		}
		System.arraycopy(buf, offset, buffer, bufferEnd, len);
		bufferEnd += len;
	}

	private int get(int pos)
	{
		// The mask reads each byte unsigned, 0 to 255.
		return buffer[pos] & 0xff;
	}

	// Reads one whole chunk, if the buffer holds one; a completed message is added to messages.
	private boolean readChunk(List<RtmpMessage> messages)
	{
		int pos = bufferStart;
		int avail = bufferEnd - bufferStart;
		if (avail < 1)
			return false;

		// The top two bits are the header format. csid 0 means a 2-byte form (64 to 319). csid 1
		// means a 3-byte form with the low byte first; for example 0x01 0x10 0x01 gives 64+16+256
		// = 336.
		int fmt = get(pos) >> 6;
		int csid = get(pos) & 0x3f;
		int basic = 1;
		if (csid == 0)
			basic = 2;
		else if (csid == 1)
			basic = 3;
		// Each early return leaves bufferStart unchanged, so the chunk is parsed again from its
		// first byte when more data comes. No header state changes until the whole chunk is
		// present.
		if (avail < basic)
			return false;
		if (csid == 0)
			csid = 64 + get(pos+1);
		else if (csid == 1)
			csid = 64 + get(pos+1) + (get(pos+2) << 8);
		pos += basic;

		ChunkStream cs = chunkStreams.get(new Integer(csid));
		if (cs == null)
		{
			cs = new ChunkStream();
			chunkStreams.put(new Integer(csid), cs);
		}

		// Message header sizes: fmt 0 is 11 bytes, fmt 1 is 7, fmt 2 is 3, and fmt 3 is 0.
		int headerSize = (fmt == 0) ? 11 : (fmt == 1) ? 7 : (fmt == 2) ? 3 : 0;
		if (bufferEnd - pos < headerSize)
			return false;

		long field = 0;
		int length = cs.length;
		int type = cs.type;
		int streamId = cs.streamId;
		boolean extended = cs.extended;
		if (fmt < 3)
		{
			field = (get(pos) << 16) | (get(pos+1) << 8) | get(pos+2);
			// 0xffffff means the real value follows in 4 more bytes. A fmt 3 chunk keeps the
			// stream's extended flag, so it also skips those 4 bytes but does not use them.
			extended = (field == 0xffffff);
			if (fmt < 2)
			{
				length = (get(pos+3) << 16) | (get(pos+4) << 8) | get(pos+5);
				type = get(pos+6);
			}
			if (fmt == 0)
				streamId = get(pos+7) | (get(pos+8) << 8) | (get(pos+9) << 16) | (get(pos+10) << 24);
		}
		pos += headerSize;
		if (extended)
		{
			if (bufferEnd - pos < 4)
				return false;
			long ext = ((long)get(pos) << 24) | (get(pos+1) << 16) | (get(pos+2) << 8) | get(pos+3);
			pos += 4;
			if (fmt < 3)
				field = ext;
		}

		// a full header starts a new message, dropping any unfinished one on this chunk stream
		boolean newMessage = (cs.payload == null || fmt < 3);
		// Example: with a length of 300 and a chunk size of 128, the chunks carry 128, 128 and 44
		// bytes.
		int remaining = newMessage ? length : cs.length - cs.received;
		int chunkLen = Math.min(chunkSize, remaining);
		if (bufferEnd - pos < chunkLen)
			return false;

		// the whole chunk is here: take over its header
		if (fmt < 3)
		{
			if (fmt == 0)
			{
				// fmt 0 carries an absolute timestamp. fmt 1 and fmt 2 add their delta to the
				// previous timestamp.
				cs.timestamp = field;
				cs.delta = field;
			}
			else
			{
				cs.delta = field;
				// Wraps at 32 bits: 0xfffffff0 + 0x20 gives 0x10.
				cs.timestamp = (cs.timestamp + field) & 0xffffffffL;
			}
			cs.length = length;
			cs.type = type;
			cs.streamId = streamId;
			cs.extended = extended;
		}
		else if (newMessage)
			cs.timestamp = (cs.timestamp + cs.delta) & 0xffffffffL;

		if (newMessage)
		{
			// A zero-length message is complete at once, with an empty body.
			cs.payload = new byte[cs.length];
			cs.received = 0;
		}
		System.arraycopy(buffer, pos, cs.payload, cs.received, chunkLen);
		cs.received += chunkLen;
		pos += chunkLen;
		bufferStart = pos;
		// Resetting the indexes when the buffer is drained means append seldom has to move bytes.
		if (bufferStart == bufferEnd)
		{
			bufferStart = 0;
			bufferEnd = 0;
		}

		if (cs.received >= cs.length)
		{
			RtmpMessage message = new RtmpMessage(csid, cs.type, cs.streamId, cs.timestamp, cs.payload);
			// Clearing the payload makes the next chunk on this stream start a new message.
			cs.payload = null;
			cs.received = 0;
			if (message.getType() == RtmpMessage.TYPE_SET_CHUNK_SIZE && message.getBody().length >= 4)
				chunkSize = message.getInt(0) & 0x7fffffff;
			else if (message.getType() == RtmpMessage.TYPE_WINDOW_ACK_SIZE && message.getBody().length >= 4)
				windowAckSize = message.getInt(0) & 0xffffffffL;
			else if (message.getType() == RtmpMessage.TYPE_ABORT && message.getBody().length >= 4)
			{
				// Abort discards only the partial message of the named chunk stream; its header
				// state is kept for later shorter headers.
				ChunkStream aborted = chunkStreams.get(new Integer(message.getInt(0)));
				if (aborted != null)
				{
					aborted.payload = null;
					aborted.received = 0;
				}
			}
			// Control messages are still returned to the caller.
			messages.add(message);
		}
		return true;
	}
}
