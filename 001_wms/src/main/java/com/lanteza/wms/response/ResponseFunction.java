package com.lanteza.wms.response;

import java.nio.ByteBuffer;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpMessage;

// One message queued for a client: a call (name, transaction id, body values) or raw data,
// with its stream id, timecode and RTMP message type. The client's connection writes getBody().
public class ResponseFunction
{
	private IClient client = null;
	private AMFObj respAMFObj = null;
	private AMFDataList body = null;
	private ByteBuffer data = null;
	private int src = 0;
	private long timecode = 0;
	private int type = RtmpMessage.TYPE_COMMAND;

	public ResponseFunction(IClient client, AMFObj respAMFObj)
	{
		this.client = client;
		this.respAMFObj = respAMFObj;
	}

	// Starts a call message: the handler name, the transaction id and a null command object.
	public void createDefaultMessage(String name, double transactionId)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(transactionId));
		body.add(new AMFDataItem());
	}

	// A message whose body is data, already encoded.
	public void createBroadcastMessage(ByteBuffer data)
	{
		this.data = data;
	}

	// Replaces the command object (the third value) of a call message.
	public void setCommandObj(AMFData value)
	{
		// A new list is built rather than replacing index 2 in place. A body with fewer than three
		// values is copied unchanged and gets no command object.
		AMFDataList newBody = new AMFDataList();
		for (int i = 0; i < body.size(); i++)
			newBody.add(i == 2 ? value : body.get(i));
		body = newBody;
	}

	public void addBody(AMFData value)
	{
		// Values follow the name, transaction id and command object, in the order they are added.
		body.add(value);
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}

	// The message body as it goes on the wire: the raw data, or the AMF0 encoded call values.
	public byte[] getBody()
	{
		if (data != null)
		{
			// Reading from duplicate() leaves the position of data unchanged, so each getBody call
			// returns the same bytes.
			java.nio.ByteBuffer copy = data.duplicate();
			byte[] ret = new byte[copy.remaining()];
			copy.get(ret);
			return ret;
		}
		// With neither raw data nor a call body, the message body is empty.
		return body == null ? new byte[0] : body.serialize();
	}
}
