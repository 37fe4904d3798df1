/*
 * Each handler takes the client, the decoded call and its body. Stream calls find their stream by
 * the call's message stream id and return without a reply when no stream is there. Replies are not
 * written directly but queued on the client by sendResult and sendCall. publish and play store the
 * name on the stream and register it with the stream map or the instance's play registry, and
 * closeStream reverses that, so an empty name in either call ends in closeStream.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

// The server's own module (Application.xml <Modules>): it answers the calls of RTMP encoders and
// players: connect, createStream, publish, play, closing and deleting streams, and the calls
// encoders add around publishing. Also the logging category of stream and session events.
public class ModuleCore extends ModuleBase
{
	// The client is counted at its instance (validators at each level decide); accepted, it joins
	// the instance and gets NetConnection.Connect.Success, rejected, it is told and disconnected.
	public void connect(IClient client, RequestFunction function, AMFDataList params)
	{
		Client theClient = (Client)client;
		ApplicationInstance appInstance = (ApplicationInstance)theClient.getAppInstance();
		// Modules' onConnect runs before the counter check, so they see every attempt, including
		// ones that end up rejected.
		appInstance.getModFunctions().onConnect(client, function, params);

		if (!appInstance.getConnectionCounter().acceptConnection(theClient.getConnectionHolder()))
		{
			appInstance.notifyClientReject(client);
			WMSLoggerFactory.getLogger(ModuleCore.class).info("ModuleCore.connect["+appInstance.getContextStr()+"]: rejected: "+client.getClientId());
			theClient.getConnection().rejectConnection(function, "Connection rejected.");
			return;
		}
		theClient.setAccepted(true);
		appInstance.initClient(client);
		appInstance.notifyClientAccept(client);

		AMFDataObj cmdObj = function.getCommandObj();
		// objectEncoding is echoed only when the connect command object holds a number for it; a
		// missing or non-numeric value gives 0.
		double objectEncoding = (cmdObj != null && cmdObj.get("objectEncoding") != null && cmdObj.get("objectEncoding").getValue() instanceof Number) ? ((Number)cmdObj.get("objectEncoding").getValue()).doubleValue() : 0;
		AMFDataObj props = new AMFDataObj();
		props.put("fmsVer", new AMFDataItem("FMS/3,5,7,7009"));
		props.put("capabilities", new AMFDataItem(31.0));
		props.put("mode", new AMFDataItem(1.0));
		AMFDataObj info = createInfo("status", "NetConnection.Connect.Success", "Connection succeeded.");
		info.put("objectEncoding", new AMFDataItem(objectEncoding));
		info.put("clientid", new AMFDataItem((double)client.getClientId()));
		// props goes as the command object and info as the body; sendResult drops the reply when
		// the connect call's transaction id is 0 or less.
		sendResult(client, function, "_result", props, info);
		WMSLoggerFactory.getLogger(ModuleCore.class).info("ModuleCore.connect["+appInstance.getContextStr()+"]: accepted: "+client.getClientId());
	}

	public void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = ((Client)client).getAppInstance().getStreams();
		int streamId = streams.getNextStreamIndex(client);
		// The stream is set up at the new index before its id is returned, so later calls on that
		// message stream can find it through getCallStream.
		streams.getStream(client, streamId, true);
		sendResult(client, function, new AMFDataItem((double)streamId));
	}

	// publish(name, type): the stream becomes the name's publisher; players waiting for the name
	// are told. A name that another stream publishes is refused.
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		IMediaStream stream = getCallStream(client, function);
		// Argument 3 is the name; streamName strips the query and the "flv:" prefix, so
		// "flv:cam1?x=1" publishes as "cam1".
		String name = streamName(function.getString(3));
		// An unknown message stream id is ignored with no reply.
		if (stream == null)
			return;
		if (name == null || name.length() == 0)
		{
			closeStream(client, function, params);
			return;
		}
		MediaStreamMap streams = stream.getStreams();
		IMediaStream publisher = streams.getStream(name);
		// Publishing the same name again on the same stream passes this check.
		if (publisher != null && publisher != stream)
		{
			sendStreamOnStatus(stream, "error", "NetStream.Publish.BadName", name+" is already publishing.");
			return;
		}
		// Order: the name and publish mode are set before startPublishing, waiting players are
		// notified before listeners, and Stream Begin goes out before Publish.Start.
		stream.setName(name);
		stream.setPlay(false);
		stream.startPublishing();
		streams.notifyPlayPublish(stream);
		stream.notifyActionPublish(name, false, false);
		((Client)client).getConnection().writeStreamBegin(stream);
		sendStreamOnStatus(stream, "status", "NetStream.Publish.Start", name+" is now published.");
	}

	// play(name): the stream plays the live stream of that name, now or once it is published.
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		IMediaStream stream = getCallStream(client, function);
		String name = streamName(function.getString(3));
		if (stream == null)
			return;
		if (name == null || name.length() == 0)
		{
			closeStream(client, function, params);
			return;
		}
		stream.setName(name);
		((Client)client).getConnection().writeStreamBegin(stream);
		// Reset and Start are sent before playback begins and before the name enters the play
		// registry.
		stream.sendPlayReset("Playing and resetting "+name+".");
		stream.sendPlayStart("Started playing "+name+".", 0);
		((Client)client).getConnection().startPlay(stream);
		((ApplicationInstance)((Client)client).getAppInstance()).addPlayStreamByName(stream, name);
		// Arguments 4 and 5 are start and length, defaulting to -2 and -1 when absent.
		stream.notifyActionPlay(name, function.getNumber(4, -2), function.getNumber(5, -1), 1);
	}

	// The stream stops publishing or playing (its players are told of the unpublish).
	public void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IMediaStream stream = getCallStream(client, function);
		if (stream == null)
			return;
		IApplicationInstance appInstance = ((Client)client).getAppInstance();
		// A player only leaves the name registry, while a named publisher first tells listeners of
		// the unpublish; a stream with neither role is simply closed.
		if (stream.isPlay())
		{
			((ApplicationInstance)appInstance).removePlayStreamByName(stream);
			stream.setPlay(false);
			stream.setIsPlaying(false);
		}
		else if (stream.getName() != null)
		{
			stream.notifyActionUnPublish(stream.getName(), false, false);
			stream.stopPublishing();
		}
		stream.close();
		// The name is cleared last, so the same stream id can publish or play again.
		stream.setName(null);
	}

	public void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// Argument 3 names the stream to delete and falls back to the call's own message stream
		// id.
		int streamId = (int)function.getNumber(3, function.getStreamId());
		Client theClient = (Client)client;
		// Only an existing stream is removed, so deleting an unknown id does nothing.
		if (theClient.getAppInstance().getStreams().getStream(client, streamId) != null)
			theClient.getAppInstance().getStreams().removeStream(client, streamId);
	}

	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, function, new AMFDataItem());
	}

	public void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = function.getString(3);
		// Sent on stream 0 with the name as the description, queued ahead of the result.
		sendCall(client, 0, "onFCPublish", createInfo("status", "NetStream.Publish.Start", name));
		sendResult(client, function, new AMFDataItem());
	}

	public void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = function.getString(3);
		sendCall(client, 0, "onFCUnpublish", createInfo("status", "NetStream.Unpublish.Success", name));
		sendResult(client, function, new AMFDataItem());
	}

	// Live streams have no length.
	public void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, function, new AMFDataItem(0.0));
	}

	public void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		IMediaStream stream = getCallStream(client, function);
		// The flag must be an AMF boolean at argument 3; anything else leaves the setting
		// unchanged.
		if (stream != null && params.size() > 3 && params.get(3).getValue() instanceof Boolean)
			stream.setReceiveAudio(((Boolean)params.get(3).getValue()).booleanValue());
	}

	public void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		IMediaStream stream = getCallStream(client, function);
		if (stream != null && params.size() > 3 && params.get(3).getValue() instanceof Boolean)
			stream.setReceiveVideo(((Boolean)params.get(3).getValue()).booleanValue());
	}

	// A destroyed player leaves the instance's play name registry.
	public void onStreamDestroy(IMediaStream stream)
	{
		// A stream with no stream map, or whose instance is of another type, is skipped.
		IApplicationInstance appInstance = stream.getStreams() == null ? null : stream.getStreams().getAppInstance();
		if (appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).removePlayStreamByName(stream);
	}

	private static IMediaStream getCallStream(IClient client, RequestFunction function)
	{
		IApplicationInstance appInstance = ((Client)client).getAppInstance();
		return appInstance.getStreams().getStream(client, function.getStreamId());
	}

	// The stream name without query string or "flv:" prefix.
	private static String streamName(String name)
	{
		if (name == null)
			return null;
		// The query is cut before the prefix check: "flv:a?x" becomes "flv:a", then "a".
		int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		if (name.startsWith("flv:"))
			name = name.substring(4);
		return name;
	}
}
