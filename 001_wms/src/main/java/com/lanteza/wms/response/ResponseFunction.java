package com.lanteza.wms.response;

import java.nio.ByteBuffer;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;

// One message queued for a client: a call (name, transaction id, body values) or raw data,
// with its stream id, timecode and RTMP message type. Writing it to the wire is issue #5.
public class ResponseFunction
{
	private IClient client = null;
	private AMFObj respAMFObj = null;
	private AMFDataList body = null;
	private ByteBuffer data = null;
	private int src = 0;
	private long timecode = 0;
	private int type = 20;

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

	public void addBody(AMFData value)
	{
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
}
