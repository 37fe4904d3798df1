/*
 * Runs one outgoing RTMP session: connect() asks the vhost's connector for a MINA session, and the
 * inner Handler feeds session events into received() and closed(). received() first collects the
 * server handshake, answers it and announces the chunk size, then passes the bytes to the chunk
 * reader and dispatches each message by type to commands, data, media or ping handling. The writer
 * object is the lock for every write and for the shared call and ping state, so transaction ids,
 * pending handlers and the outstanding ping change together with the bytes sent. The idle worker
 * registration made when the session opens is undone in closed(), which also drops pending
 * handlers and removes the connection's streams from the application's stream map.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpChunkReader;
import com.lanteza.wms.server.RtmpChunkWriter;
import com.lanteza.wms.server.RtmpConnection;
import com.lanteza.wms.server.RtmpHandshake;
import com.lanteza.wms.server.RtmpMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.vhost.VHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * Outgoing RTMP connection of an application instance to another server (the client side of the
 * protocol, on the chunk codec the server side uses). After the handshake the handshake result
 * runs; calls get increasing transaction ids and their _result/_error goes to the handler given
 * with the call. Status calls on a stream go to the callbacks registered on the stream of that id
 * (getStreams().getStream(nc, id, true)); the audio, video and data of those streams go into the
 * target stream, their timecodes moved by the timecode offset of the media caster that feeds it.
 */
public class NetConnection implements INetConnection, IIdleWorkerNotify
{
	/**
	 * Chunk size announced to the server in a Set Chunk Size message once the handshake completes.
	 */
	public static final int CHUNK_SIZE = 4096;
	/**
	 * Chunk stream id for commands on message stream 0; commands on any other stream id use
	 * CSID_STREAM (see sendCall).
	 */
	public static final int CSID_COMMAND = 3;
	public static final int CSID_STREAM = 8;

	/**
	 * The state moves from STATE_HANDSHAKE to STATE_OPEN once, in received(), and never back;
	 * onIdle runs the idle handler only when open.
	 */
	private static final int STATE_HANDSHAKE = 0;
	private static final int STATE_OPEN = 1;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	private String streamType = null;
	/**
	 * Stays -1 until a caller sets it with setClientId.
	 */
	private int clientId = -1;
	/**
	 * Set both from connect()'s return value and in sessionOpened; while it is null, write and
	 * writeRaw drop their bytes and onIdle does nothing.
	 */
	private IoSession session = null;
	/**
	 * Streams of this connection, matched by getSrc() against incoming message stream ids; guarded
	 * by synchronizing on the list itself.
	 */
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	/**
	 * Receives audio, video and non-status data from the connection's registered streams; while
	 * null, that traffic is dropped.
	 */
	private IMediaStream targetStream = null;
	/**
	 * Cached by getTimecodeOffset on its first successful lookup.
	 */
	private IMediaCasterNetConnection targetMediaCaster = null;
	private int liveRepeaterCapabilities = 0;

	private int state = STATE_HANDSHAKE;
	/**
	 * Handshake bytes gathered until S0, S1 and S2 (2*SIZE+1 bytes) have arrived; reset to empty
	 * afterwards.
	 */
	private byte[] handshake = new byte[0];
	private RtmpChunkReader reader = new RtmpChunkReader();
	private RtmpChunkWriter writer = new RtmpChunkWriter();
	/**
	 * Starts at 1 because transaction id 0 marks a call that wants no answer; read and incremented
	 * under the writer lock.
	 */
	private int nextTransactionId = 1;
	/**
	 * Handlers waiting for _result or _error, keyed by transaction id; each is removed when its
	 * answer arrives, and all are cleared when the session closes.
	 */
	private Map<Integer, INetConnectionCallResult> callResults = new HashMap<Integer, INetConnectionCallResult>();

	/**
	 * Milliseconds an outstanding ping may wait before onIdle reports it failed; connect()
	 * replaces it with a positive connect timeout.
	 */
	private int pingTimeout = 10000;
	/**
	 * Only one ping is tracked at a time: a new ping() replaces a handler still waiting. Guarded
	 * by the writer lock.
	 */
	private INetConnectionPingResult pingResult = null;
	private long pingStartTime = 0;
	private int pingValue = 0;

	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	/**
	 * Time of the last pass that did work, used to throttle onIdle to the vhost's idle frequency.
	 */
	private long lastIdleTime = 0;
	private long lastIdlePingTime = 0;
	private long lastPingWriteId = -1;
	/**
	 * Snapshot from the previous addIOPerformance call, so each call adds only what changed since
	 * then.
	 */
	private IOPerformanceCounter lastIOPerformance = null;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		// The cast means appInstance must be an ApplicationInstance, or construction throws
		// ClassCastException.
		this.streamType = ((ApplicationInstance)appInstance).getStreamType();
	}

	/**
	 * Opens the connection to host:port within timeout ms and starts the RTMP handshake;
	 * onHandshake (else the handshake result set before) runs once it is done. Throws when no
	 * connection is made.
	 */
	public void connect(String host, int port, int timeout, INetConnectionCallResult onHandshake) throws IOException
	{
		// A null onHandshake keeps a handler set earlier with setHandshakeResult.
		if (onHandshake != null)
			this.handshakeResult = onHandshake;
		// The connect timeout also becomes the ping timeout; zero or a negative value keeps the
		// 10000 ms default.
		if (timeout > 0)
			this.pingTimeout = timeout;
		VHost vhost = (VHost)appInstance.getVHost();
		// The vhost's shared NetConnectionConnection makes the connection with a fresh Handler; a
		// null session means no connection was made.
		IoSession newSession = vhost.getNetConnectionConnection().connect(new Handler(), host, port, timeout);
		if (newSession == null)
			throw new IOException("NetConnection.connect: not connected: "+host+":"+port);
		this.session = newSession;
	}

	/** The MINA handler of the connection's session. */
	class Handler extends IoHandlerAdapter
	{
		public void sessionOpened(IoSession ioSession)
		{
			// writeRaw drops bytes while session is null, so the session is stored before C0+C1 is
			// written.
			session = ioSession;
			writeRaw(RtmpHandshake.createC0C1());
			// Joining the vhost's idle worker here makes onIdle calls start only once the session
			// is open; closed() removes the listener.
			appInstance.getVHost().addIdleWorkerListener(NetConnection.this);
			INetConnectionIdle idle = idleHandler;
			if (idle != null)
				idle.onSessionOpened(NetConnection.this, ioSession);
		}

		public void messageReceived(IoSession ioSession, Object message)
		{
			if (!(message instanceof ByteBuffer))
				return;
			ByteBuffer in = (ByteBuffer)message;
			// The bytes are copied out of the MINA buffer so received() works on a plain array.
			byte[] data = new byte[in.remaining()];
			in.get(data);
			received(data);
		}

		public void sessionClosed(IoSession ioSession)
		{
			closed(ioSession);
		}

		public void exceptionCaught(IoSession ioSession, Throwable cause)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.exceptionCaught["+netConnectionId+"]: "+cause.toString());
			// Closing the session leads MINA to sessionClosed and so to closed(), which cleans up
			// pending calls and streams.
			ioSession.close();
		}
	}

	// Bytes from the server: the rest of the handshake (S0+S1+S2, answered with C2), then chunks.
	private synchronized void received(byte[] data)
	{
		// The method is synchronized, so the handshake buffer and chunk reader get one batch of
		// bytes at a time, in arrival order.
		int offset = 0;
		if (state == STATE_HANDSHAKE)
		{
			// Bytes are appended across calls because the server handshake can arrive split over
			// several reads.
			byte[] all = new byte[handshake.length + data.length];
			System.arraycopy(handshake, 0, all, 0, handshake.length);
			System.arraycopy(data, 0, all, handshake.length, data.length);
			handshake = all;
			// Needs S0 (1 byte) plus S1 and S2 (SIZE bytes each); for example, a first read of
			// SIZE+1 bytes is only buffered.
			if (handshake.length < 2*RtmpHandshake.SIZE+1)
				return;
			byte[] c2 = new byte[RtmpHandshake.SIZE];
			// C2 echoes S1, which starts right after the 1-byte S0.
			System.arraycopy(handshake, 1, c2, 0, RtmpHandshake.SIZE);
			writeRaw(c2);
			// Set Chunk Size is the first chunked message sent, so the server reads every later
			// message from this side with CHUNK_SIZE.
			write(RtmpMessage.createControl(RtmpMessage.TYPE_SET_CHUNK_SIZE, CHUNK_SIZE));
			state = STATE_OPEN;
			// Bytes after S2 in the same read are already chunk data; they are parsed below,
			// starting past the 2*SIZE+1 handshake bytes.
			data = handshake;
			offset = 2*RtmpHandshake.SIZE+1;
			handshake = new byte[0];
			// The handshake result runs inside the synchronized received(), after C2 and Set Chunk
			// Size are written and before leftover chunks are handled.
			INetConnectionCallResult result = handshakeResult;
			if (result != null)
				invokeResult(result, null, null);
		}

		List<RtmpMessage> messages = reader.read(data, offset, data.length - offset);
		// An acknowledgement from the reader, when it has one, is written before the messages are
		// handled.
		RtmpMessage ack = reader.getAck();
		if (ack != null)
			write(ack);
		for (RtmpMessage message : messages)
		{
			// A failing message is logged and skipped, so the rest of the batch is still handled.
			try
			{
				handleMessage(message);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(NetConnection.class).error("NetConnection.received["+netConnectionId+"]: "+message+": "+e.toString());
			}
		}
	}

	private void handleMessage(RtmpMessage message)
	{
		switch(message.getType())
		{
		// The event type is the short at offset 0 and its value the int at offset 2; a ping
		// request is answered with the same value.
		case RtmpMessage.TYPE_USER_CONTROL:
			if (message.getShort(0) == RtmpMessage.USER_PING_REQUEST)
				write(RtmpMessage.createUserControl(RtmpMessage.USER_PING_RESPONSE, message.getInt(2)));
			else if (message.getShort(0) == RtmpMessage.USER_PING_RESPONSE)
				pingResponse(message.getInt(2));
			break;
		// AMF0 and AMF3 commands share one path through getAMFBody.
		case RtmpMessage.TYPE_COMMAND_AMF3:
		case RtmpMessage.TYPE_COMMAND:
			handleCommand(message.getStreamId(), message.getAMFBody());
			break;
		case RtmpMessage.TYPE_DATA_AMF3:
		case RtmpMessage.TYPE_DATA:
			handleData(message);
			break;
		case RtmpMessage.TYPE_AUDIO:
		case RtmpMessage.TYPE_VIDEO:
			handleMedia(message);
			break;
		// All other message types are dropped.
		default:
			break;
		}
	}

	// _result and _error go to the handler of their transaction id; other calls on a stream to its callbacks.
	private void handleCommand(int streamId, AMFDataList body)
	{
		RequestFunction function = new RequestFunction(streamId, body);
		String name = function.getName();
		// A body with no elements has no name and is ignored.
		if (name == null)
			return;
		if (name.equals("_result") || name.equals("_error"))
		{
			// The double transaction id is cast to int to find its handler; an answer with id 0 or
			// no stored handler is dropped.
			INetConnectionCallResult result = null;
			synchronized(callResults)
			{
				result = callResults.remove(new Integer((int)function.getTransactionId()));
			}
			if (result != null)
				invokeResult(result, function, body);
			return;
		}
		// Other calls need a registered stream with a non-zero id; calls on stream 0 that are not
		// answers are dropped.
		IMediaStream stream = getStream(streamId);
		if (stream != null)
			stream.handleCallback(function);
	}

	private void invokeResult(INetConnectionCallResult result, RequestFunction function, AMFDataList body)
	{
		// Handler exceptions are logged so they cannot stop processing of the rest of the batch.
		try
		{
			result.onResult(this, function, body);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error("NetConnection.onResult["+netConnectionId+"]: "+e.toString());
		}
	}

	// Status data (onStatus, onPlayStatus) goes to the stream's callbacks, other data into the target stream.
	private void handleData(RtmpMessage message)
	{
		// Data on stream 0, or on a stream not registered with this connection, is dropped before
		// the name check.
		IMediaStream stream = getStream(message.getStreamId());
		if (stream == null)
			return;
		AMFDataList body = message.getAMFBody();
		// The first body element names the data message; an empty body gives null, which matches
		// neither status name.
		Object name = body.size() > 0 ? body.get(0).getValue() : null;
		if ("onStatus".equals(name) || "onPlayStatus".equals(name))
		{
			stream.handleCallback(new RequestFunction(message.getStreamId(), body));
			return;
		}
		IMediaStream target = targetStream;
		// Data keeps its AMF offset for addPacket, where media passes 0; the timestamp is shifted
		// as in handleMedia.
		if (target != null)
			RtmpConnection.addPacket(target, message.getType(), message.getTimestamp() + getTimecodeOffset(), message.getBody(), message.getAMFOffset());
	}

	private void handleMedia(RtmpMessage message)
	{
		IMediaStream target = targetStream;
		// Media counts only for a registered stream; its timestamp is shifted by the caster's
		// offset, so 2000 with an offset of 3000 becomes 5000.
		if (target != null && getStream(message.getStreamId()) != null)
			RtmpConnection.addPacket(target, message.getType(), message.getTimestamp() + getTimecodeOffset(), message.getBody(), 0);
	}

	// The timecode offset of the media caster whose stream is the target (0 without one).
	private long getTimecodeOffset()
	{
		IMediaCasterNetConnection mediaCaster = targetMediaCaster;
		if (mediaCaster == null)
		{
			// Scans the instance's media casters for a connection-based MediaCaster whose stream
			// is the target; on several matches the last one wins and is cached.
			for (MediaCasterStreamItem item : appInstance.getMediaCasterStreams().getMediaCasters())
			{
				if (item.getMediaCaster() instanceof IMediaCasterNetConnection && item.getMediaCaster() instanceof MediaCaster && ((MediaCaster)item.getMediaCaster()).getStream() == targetStream)
					mediaCaster = (IMediaCasterNetConnection)item.getMediaCaster();
			}
			// Without a match 0 is returned and nothing is cached, so the scan repeats on the next
			// packet.
			if (mediaCaster == null)
				return 0;
			targetMediaCaster = mediaCaster;
		}
		return mediaCaster.getStreamTimecodeOffset();
	}

	// The stream of this connection with that message stream id, or null.
	private IMediaStream getStream(int streamId)
	{
		// Stream id 0 is the connection's own stream and never maps to a media stream.
		if (streamId == 0)
			return null;
		synchronized(streams)
		{
			for (IMediaStream stream : streams)
			{
				if (stream.getSrc() == streamId)
					return stream;
			}
		}
		return null;
	}

	// The session ends: the connection's streams are removed and the idle handler is told.
	private void closed(IoSession ioSession)
	{
		// Pending handlers are dropped without being called, and an outstanding ping is forgotten,
		// under the writer lock that also guards setting them.
		synchronized(writer)
		{
			synchronized(callResults)
			{
				callResults.clear();
			}
			pingResult = null;
		}
		appInstance.getVHost().removeIdleWorkerListener(this);
		// The list is copied so removeStream runs outside the streams lock and the loop does not
		// walk the live list.
		List<IMediaStream> ncStreams = null;
		synchronized(streams)
		{
			ncStreams = new ArrayList<IMediaStream>(streams);
		}
		MediaStreamMap streamMap = getStreams();
		// Each stream is removed from the application's stream map by this connection and its
		// stream id.
		for (IMediaStream stream : ncStreams)
			streamMap.removeStream(this, stream.getSrc());
		INetConnectionIdle idle = idleHandler;
		if (idle != null)
			idle.onSessionClosed(this, ioSession);
	}

	/**
	 * The idle pass at the vhost's NetConnections IdleFrequency: a ping without answer after the
	 * ping timeout fails, then the idle handler runs.
	 */
	public void onIdle(long now)
	{
		IoSession ioSession = session;
		// Runs only with a session and at most once per idle frequency; with a frequency of 250
		// and a last pass at 1000, calls are skipped until now reaches 1250.
		if (ioSession == null || now - lastIdleTime < appInstance.getVHost().getNetConnectionIdleFrequency())
			return;
		lastIdleTime = now;

		INetConnectionPingResult failed = null;
		long failedStart = 0;
		// The timed-out ping is taken and cleared under the writer lock, so a late response and
		// the timeout cannot both report it.
		synchronized(writer)
		{
			if (pingResult != null && now - pingStartTime > pingTimeout)
			{
				failed = pingResult;
				failedStart = pingStartTime;
				pingResult = null;
			}
		}
		try
		{
			if (failed != null)
				failed.onResult(this, failedStart, (int)(now - failedStart), false);
			INetConnectionIdle idle = idleHandler;
			// The idle handler runs only after the handshake; lastIdlePingTime records when it
			// last ran.
			if (idle != null && state == STATE_OPEN)
			{
				lastIdlePingTime = now;
				idle.onIdle(this, ioSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error("NetConnection.onIdle["+netConnectionId+"]: "+e.toString());
		}
	}

	public void callConnect(INetConnectionCallResult resultHandler, AMFDataObj connectObj)
	{
		// connect goes on stream 0 with the command object and no further arguments.
		sendCall("connect", 0, resultHandler, connectObj, new Object[0]);
	}

	public void call(String handlerName, INetConnectionCallResult resultHandler, Object... params)
	{
		sendCall(handlerName, 0, resultHandler, null, params);
	}

	public void call(String handlerName, IMediaStream stream, INetConnectionCallResult resultHandler, Object... params)
	{
		// A null stream sends the call on stream 0, on the command chunk stream.
		sendCall(handlerName, stream == null ? 0 : stream.getSrc(), resultHandler, null, params);
	}

	/**
	 * Writes the call; with a result handler it gets the next transaction id and the handler is
	 * kept for its answer, without one the transaction id is 0 (no answer wanted).
	 */
	private void sendCall(String name, int streamId, INetConnectionCallResult resultHandler, AMFData commandObj, Object[] params)
	{
		// Arguments are converted to AMF before the lock is taken.
		AMFData[] values = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
			values[i] = toAMF(params[i]);
		// The transaction id is taken and the message written under one lock, so ids go out on the
		// wire in increasing order.
		synchronized(writer)
		{
			int transactionId = 0;
			if (resultHandler != null)
			{
				transactionId = nextTransactionId++;
				synchronized(callResults)
				{
					// The handler is stored before the write, so an answer can never arrive before
					// its handler is registered.
					callResults.put(new Integer(transactionId), resultHandler);
				}
			}
			write(RtmpMessage.createCommand(streamId == 0 ? CSID_COMMAND : CSID_STREAM, streamId, name, transactionId, commandObj, values));
		}
	}

	private static AMFData toAMF(Object value)
	{
		// Numbers become AMF doubles (Integer 5 becomes 5.0), booleans AMF booleans, null an
		// AMFDataItem built with no value, and anything else its toString() text.
		if (value instanceof AMFData)
			return (AMFData)value;
		if (value instanceof Number)
			return new AMFDataItem(((Number)value).doubleValue());
		if (value instanceof Boolean)
			return new AMFDataItem(((Boolean)value).booleanValue());
		if (value == null)
			return new AMFDataItem();
		return new AMFDataItem(value.toString());
	}

	/**
	 * Sends a ping request; pingResult gets the round trip when the answer comes, or a failure
	 * when none comes within the connection timeout.
	 */
	public void ping(INetConnectionPingResult pingResult)
	{
		synchronized(writer)
		{
			this.pingStartTime = System.currentTimeMillis();
			// The ping value is the start time's low 31 bits, masked to stay non-negative; the
			// response must echo it exactly.
			this.pingValue = (int)(pingStartTime & 0x7fffffff);
			this.pingResult = pingResult;
			write(RtmpMessage.createUserControl(RtmpMessage.USER_PING_REQUEST, pingValue));
		}
	}

	private void pingResponse(int value)
	{
		INetConnectionPingResult result = null;
		long startTime = 0;
		synchronized(writer)
		{
			// A response with no ping outstanding, or with another value such as one from a
			// replaced ping, is ignored.
			if (pingResult == null || value != pingValue)
				return;
			result = pingResult;
			startTime = pingStartTime;
			pingResult = null;
		}
		// The handler runs outside the lock, with the elapsed milliseconds as round trip.
		result.onResult(this, startTime, (int)(System.currentTimeMillis() - startTime), true);
	}

	private void write(RtmpMessage message)
	{
		// Each message is chunked by the shared writer under its lock, so chunk output from
		// different threads is not interleaved; with no session the message is dropped.
		synchronized(writer)
		{
			IoSession ioSession = session;
			if (ioSession == null)
				return;
			ioSession.write(ByteBuffer.wrap(writer.write(message)));
		}
	}

	private void writeRaw(byte[] bytes)
	{
		// Handshake bytes bypass the chunk writer but share its lock, so they are not interleaved
		// with chunk output.
		synchronized(writer)
		{
			IoSession ioSession = session;
			if (ioSession != null)
				ioSession.write(ByteBuffer.wrap(bytes));
		}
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
		// Session totals are snapshotted and addDifference adds their change since the previous
		// snapshot; for example, 5000 read bytes now after 3000 before adds 2000.
		IOPerformanceCounter current = new IOPerformanceCounter();
		current.incrementMessagesIn(session.getReadBytes(), session.getReadMessages());
		current.incrementMessagesOut(session.getWrittenBytes(), session.getWrittenMessages());
		counter.addDifference(current, lastIOPerformance);
		lastIOPerformance = current;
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
		// Streams live in the application instance's map; this connection's own list holds only
		// those registered to it.
		return appInstance.getStreams();
	}

	public void registerStream(IMediaStream stream)
	{
		// Only registered streams get this connection's status calls and feed media into the
		// target stream.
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

	/**
	 * Used at the next handshake completion; connect() overwrites it when given a non-null
	 * handler.
	 */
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
		// From the next message on, data and media of the connection's streams go into this
		// stream.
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
