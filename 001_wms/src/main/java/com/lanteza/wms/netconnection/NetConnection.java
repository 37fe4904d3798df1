package com.lanteza.wms.netconnection;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Outgoing RTMP connection of an application instance to another server. The connection state
 * and its streams are kept here; the wire protocol (handshake, chunk streams, connect/call and
 * their results by transaction id, play, ping) waits for issue #7, so connect and the calls throw
 * UnsupportedOperationException until then.
 */
public class NetConnection implements INetConnection
{
	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	private String streamType = null;
	private int clientId = -1;
	private IoSession session = null;
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private IMediaStream targetStream = null;
	private int liveRepeaterCapabilities = 0;

	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastIdlePingTime = 0;
	private long lastPingWriteId = -1;
	private long lastReadBytes = 0;
	private long lastWrittenBytes = 0;
	private long lastReadMessages = 0;
	private long lastWrittenMessages = 0;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		this.streamType = ((ApplicationInstance)appInstance).getStreamType();
	}

	/**
	 * Opens the connection and runs the RTMP handshake; onHandshake gets the result. Waits for
	 * issue #7.
	 */
	public void connect(String host, int port, int timeout, INetConnectionCallResult onHandshake)
	{
		throw new UnsupportedOperationException("NetConnection.connect: RTMP client not implemented yet (issue #7)");
	}

	public void callConnect(INetConnectionCallResult resultHandler, AMFDataObj connectObj)
	{
		throw new UnsupportedOperationException("NetConnection.callConnect: RTMP client not implemented yet (issue #7)");
	}

	public void call(String handlerName, INetConnectionCallResult resultHandler, Object... params)
	{
		throw new UnsupportedOperationException("NetConnection.call: RTMP client not implemented yet (issue #7)");
	}

	public void call(String handlerName, IMediaStream stream, INetConnectionCallResult resultHandler, Object... params)
	{
		throw new UnsupportedOperationException("NetConnection.call: RTMP client not implemented yet (issue #7)");
	}

	public void ping(INetConnectionPingResult pingResult)
	{
		throw new UnsupportedOperationException("NetConnection.ping: RTMP client not implemented yet (issue #7)");
	}

	/**
	 * Adds the bytes and messages read and written on the session since the previous call to
	 * counter.
	 */
	public void addIOPerformance(IOPerformanceCounter counter)
	{
		IoSession session = this.session;
		if (session == null)
			return;
		long readBytes = session.getReadBytes();
		long readMessages = session.getReadMessages();
		long writtenBytes = session.getWrittenBytes();
		long writtenMessages = session.getWrittenMessages();
		counter.incrementMessagesIn((int)(readBytes-lastReadBytes), (int)(readMessages-lastReadMessages));
		counter.incrementMessagesOut(writtenBytes-lastWrittenBytes, writtenMessages-lastWrittenMessages);
		lastReadBytes = readBytes;
		lastReadMessages = readMessages;
		lastWrittenBytes = writtenBytes;
		lastWrittenMessages = writtenMessages;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized(streams)
		{
			streams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(streams)
		{
			streams.remove(stream);
		}
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public IoSession getSession()
	{
		return session;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}
}
