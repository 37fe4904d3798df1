package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;

// Base class of modules and result handlers: helpers for reading call parameters and answering calls.
public class ModuleBase
{
	// The object at index of a call's parameters, or null when there is none there.
	public static AMFDataObj getParamObj(AMFDataList params, int index)
	{
		// An index past the end of the parameters gives null instead of an error.
		if (index >= params.size())
			return null;
		return params.getObject(index);
	}

	// An info object: level, code, description.
	public static AMFDataObj createInfo(String level, String code, String description)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("level", new AMFDataItem(level));
		info.put("code", new AMFDataItem(code));
		// A null description becomes "", so the field is always a string.
		info.put("description", new AMFDataItem(description == null ? "" : description));
		return info;
	}

	// Queues the answer (name "_result" or "_error") to a call that asked for one.
	public static void sendResult(IClient client, RequestFunction function, String name, AMFData commandObj, AMFData... values)
	{
		// A transaction id of 0 or less means the caller wants no answer, so nothing is queued.
		if (function.getTransactionId() <= 0)
			return;
		// Answers are queued on the client's list, not written here. The cast requires the Client
		// implementation.
		ResponseFunction resp = new ResponseFunction(client, null);
		resp.createDefaultMessage(name, function.getTransactionId());
		if (commandObj != null)
			resp.setCommandObj(commandObj);
		for (AMFData value : values)
			resp.addBody(value);
		// The answer goes back on the message stream the call came on.
		resp.setSrc(function.getStreamId());
		((Client)client).getRespFunctions().add(resp);
	}

	public static void sendResult(IClient client, RequestFunction function, AMFData... values)
	{
		sendResult(client, function, "_result", null, values);
	}

	// Queues a call (onStatus, onFCPublish ...) on the stream's message stream (0: the connection).
	public static void sendCall(IClient client, int streamId, String name, AMFData... values)
	{
		ResponseFunction resp = new ResponseFunction(client, null);
		// Transaction id 0: these calls expect no answer.
		resp.createDefaultMessage(name, 0.0);
		for (AMFData value : values)
			resp.addBody(value);
		resp.setSrc(streamId);
		((Client)client).getRespFunctions().add(resp);
	}

	public static void sendStreamOnStatus(IMediaStream stream, String level, String code, String description)
	{
		AMFDataObj info = createInfo(level, code, description);
		info.put("details", new AMFDataItem(stream.getName() == null ? "" : stream.getName()));
		// AMF numbers are doubles, hence the cast.
		info.put("clientid", new AMFDataItem((double)stream.getClient().getClientId()));
		sendCall(stream.getClient(), stream.getSrc(), "onStatus", info);
	}
}
