package com.lanteza.wms.server;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;

// One RTMP message as the chunk stream carries it: chunk stream id, message type, message stream id,
// absolute timestamp (ms, 32 bits) and body. Used by both sides of a connection.
public class RtmpMessage
{
	public static final int TYPE_SET_CHUNK_SIZE = 1;
	public static final int TYPE_ABORT = 2;
	public static final int TYPE_ACK = 3;
	public static final int TYPE_USER_CONTROL = 4;
	public static final int TYPE_WINDOW_ACK_SIZE = 5;
	public static final int TYPE_SET_PEER_BANDWIDTH = 6;
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA_AMF3 = 15;
	public static final int TYPE_COMMAND_AMF3 = 17;
	public static final int TYPE_DATA = 18;
	public static final int TYPE_COMMAND = 20;

	public static final int USER_STREAM_BEGIN = 0;
	public static final int USER_STREAM_EOF = 1;
	public static final int USER_SET_BUFFER_LENGTH = 3;
	public static final int USER_PING_REQUEST = 6;
	public static final int USER_PING_RESPONSE = 7;

	// chunk stream 2 carries the protocol control messages
	public static final int CSID_CONTROL = 2;

	private int csid = 3;
	private int type = 0;
	private int streamId = 0;
	private long timestamp = 0;
	private byte[] body = null;

	public RtmpMessage(int csid, int type, int streamId, long timestamp, byte[] body)
	{
		this.csid = csid;
		this.type = type;
		this.streamId = streamId;
		// The mask keeps the timestamp in 0..4294967295, so a negative int such as -1 is stored as
		// 4294967295.
		this.timestamp = timestamp & 0xffffffffL;
		this.body = body;
	}

	public int getCsid()
	{
		return csid;
	}

	public int getType()
	{
		return type;
	}

	public int getStreamId()
	{
		return streamId;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public byte[] getBody()
	{
		return body;
	}

	// The big-endian 32-bit value at offset of the body (control message values).
	public int getInt(int offset)
	{
		// offset+3 must lie inside the body. For example, bytes 00 00 10 00 give 4096.
		return ((body[offset] & 0xff) << 24) | ((body[offset+1] & 0xff) << 16) | ((body[offset+2] & 0xff) << 8) | (body[offset+3] & 0xff);
	}

	public int getShort(int offset)
	{
		// This is unsigned, 0..65535, such as the user control event type at offset 0.
		return ((body[offset] & 0xff) << 8) | (body[offset+1] & 0xff);
	}

	// Where the AMF0 values of a command or data message start: the AMF3 forms begin with a 0 format byte.
	public int getAMFOffset()
	{
		boolean amf3 = type == TYPE_COMMAND_AMF3 || type == TYPE_DATA_AMF3;
		// The leading byte is skipped only for the AMF3 types and only when it is 0. An empty body
		// gives 0.
		return (amf3 && body.length > 0 && body[0] == 0) ? 1 : 0;
	}

	// The AMF0 values of a command or data message.
	public AMFDataList getAMFBody()
	{
		int offset = getAMFOffset();
		return new AMFDataList(body, offset, body.length - offset);
	}

	// A command (name, transaction id, command object or null, values) on chunk stream csid.
	public static RtmpMessage createCommand(int csid, int streamId, String name, double transactionId, AMFData commandObj, AMFData... values)
	{
		AMFDataList body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(transactionId));
		// A null command object still takes its slot, so the values that follow keep their
		// positions.
		body.add(commandObj == null ? new AMFDataItem() : commandObj);
		for (AMFData value : values)
			body.add(value);
		// Commands built here are always AMF0 type 20 with timestamp 0.
		return new RtmpMessage(csid, TYPE_COMMAND, streamId, 0, body.serialize());
	}

	// Set chunk size, abort, acknowledgement and window acknowledgement size: one 32-bit value.
	public static RtmpMessage createControl(int type, int value)
	{
		byte[] body = new byte[4];
		BufferUtils.intToByteArray(value, body, 0, 4);
		// Control messages go on chunk stream 2 with message stream 0.
		return new RtmpMessage(CSID_CONTROL, type, 0, 0, body);
	}

	public static RtmpMessage createSetPeerBandwidth(int size, int limitType)
	{
		byte[] body = new byte[5];
		BufferUtils.intToByteArray(size, body, 0, 4);
		// Only the low 8 bits of limitType are sent.
		body[4] = (byte)limitType;
		return new RtmpMessage(CSID_CONTROL, TYPE_SET_PEER_BANDWIDTH, 0, 0, body);
	}

	// User control event with one 32-bit value (stream id or ping time).
	public static RtmpMessage createUserControl(int event, int value)
	{
		byte[] body = new byte[6];
		// Body layout: 2-byte big-endian event, then a 4-byte value. For example, a ping request
		// starts 00 06.
		body[0] = (byte)(event >> 8);
		body[1] = (byte)event;
		BufferUtils.intToByteArray(value, body, 2, 4);
		return new RtmpMessage(CSID_CONTROL, TYPE_USER_CONTROL, 0, 0, body);
	}

	public String toString()
	{
		return "RtmpMessage[csid:"+csid+" type:"+type+" stream:"+streamId+" ts:"+timestamp+" len:"+(body == null ? 0 : body.length)+"]";
	}
}
