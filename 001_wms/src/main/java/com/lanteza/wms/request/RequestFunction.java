package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

// One incoming RTMP call: the message stream it came on and its body (method name, transaction id,
// command object, then the arguments), handed to the module methods and callback handlers.
public class RequestFunction
{
	private int streamId = 0;
	private AMFDataList body = null;

	public RequestFunction(int streamId, AMFDataList body)
	{
		this.streamId = streamId;
		this.body = body;
	}

	public int getStreamId()
	{
		return streamId;
	}

	public AMFDataList getParams()
	{
		return body;
	}

	public String getName()
	{
		// String.valueOf turns a null or number first value into text, so null comes only from an
		// empty body.
		return body.size() > 0 ? String.valueOf(body.get(0).getValue()) : null;
	}

	// 0 when the call wants no answer.
	public double getTransactionId()
	{
		// A missing or non-number id also gives 0.
		if (body.size() < 2 || !(body.get(1).getValue() instanceof Number))
			return 0;
		return ((Number)body.get(1).getValue()).doubleValue();
	}

	public AMFDataObj getCommandObj()
	{
		return body.size() > 2 ? body.getObject(2) : null;
	}

	// The string argument at index of the body (arguments start at 3), or null.
	public String getString(int index)
	{
		if (index >= body.size() || !(body.get(index) instanceof AMFDataItem))
			return null;
		Object value = body.get(index).getValue();
		// Only string values count; a number argument gives null.
		return value instanceof String ? (String)value : null;
	}

	public double getNumber(int index, double defaultValue)
	{
		// Missing or non-number arguments give defaultValue.
		if (index >= body.size() || !(body.get(index).getValue() instanceof Number))
			return defaultValue;
		return ((Number)body.get(index).getValue()).doubleValue();
	}
}
