package com.lanteza.wms.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

// The server side of one RTMP connection: the handshake, the chunk streams both ways, protocol
// control messages, and the messages of its client: calls go to the modules of the client's
// application instance, audio, video and data to the stream they are published on. The client's
// queued responses and the packets of the streams it plays are written here.
public class RtmpConnection implements IIdleWorkerNotify
{
	/**
	 * Announced at connect as the window acknowledgement size, and as peer bandwidth with limit
	 * type 2 (dynamic).
	 */
	public static final int WINDOW_ACK_SIZE = 2500000;
	/**
	 * Announced at connect. The writer switches to it only after writing the set chunk size
	 * message.
	 */
	public static final int CHUNK_SIZE = 4096;

	// chunk streams of the messages written
	public static final int CSID_COMMAND = 3;
	public static final int CSID_AUDIO = 4;
	public static final int CSID_DATA = 5;
	public static final int CSID_VIDEO = 6;

	/**
	 * Waiting for C0 and C1, then for C2, then reading chunks.
	 */
	private static final int STATE_C0C1 = 0;
	private static final int STATE_C2 = 1;
	private static final int STATE_OPEN = 2;

	private VHost vhost = null;
	private IoSession session = null;
	private Client client = null;
	private int state = STATE_C0C1;
	/**
	 * Handshake bytes received but not yet used.
	 */
	private byte[] handshake = new byte[0];
	private RtmpChunkReader reader = new RtmpChunkReader();
	private RtmpChunkWriter writer = new RtmpChunkWriter();
	private WriteFuture lastWrite = null;
	private boolean closed = false;

	// streams whose video waits for a key frame (a player that joined, or a new codec config)
	private Set<Integer> waitKeyFrame = new HashSet<Integer>();

	public RtmpConnection(VHost vhost, IoSession session, Client client)
	{
		this.vhost = vhost;
		this.session = session;
		this.client = client;
		client.setConnection(this);
		// close removes this listener again.
		vhost.addIdleWorkerListener(this);
	}

	public Client getClient()
	{
		return client;
	}

	public IoSession getSession()
	{
		return session;
	}

	public long getWaitingReadBytes()
	{
		// Includes handshake bytes that are still unused.
		return reader.getWaitingBytes() + handshake.length;
	}

	// Bytes from the peer.
	public synchronized void received(byte[] buf, int offset, int len)
	{
		// Counts every received byte, including the handshake.
		client.getIOPerformanceCounter().incrementMessagesIn(len, 1);
		client.touch();
		if (state != STATE_OPEN)
		{
			byte[] all = new byte[handshake.length + len];
			System.arraycopy(handshake, 0, all, 0, handshake.length);
			System.arraycopy(buf, offset, all, handshake.length, len);
			handshake = all;
			if (state == STATE_C0C1)
			{
				// C0 is one byte and C1 is SIZE bytes. The reply is built from C1, which starts at
				// offset 1.
				if (handshake.length < RtmpHandshake.SIZE+1)
					return;
				writeRaw(RtmpHandshake.createS0S1S2(handshake, 1));
				state = STATE_C2;
				// Bytes after C0 and C1 are the start of C2.
				handshake = copyFrom(handshake, RtmpHandshake.SIZE+1);
			}
			if (handshake.length < RtmpHandshake.SIZE)
				return;
			state = STATE_OPEN;
			// C2 is taken without checking its content. Whatever follows it is chunk data for the
			// reader.
			buf = copyFrom(handshake, RtmpHandshake.SIZE);
			offset = 0;
			len = buf.length;
			handshake = new byte[0];
		}

		List<RtmpMessage> messages = reader.read(buf, offset, len);
		// The acknowledgement is written before any replies to the messages just read.
		RtmpMessage ack = reader.getAck();
		if (ack != null)
			write(ack);
		for (RtmpMessage message : messages)
		{
			// A message that throws is logged, and the remaining messages are still handled.
			try
			{
				handleMessage(message);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RtmpConnection.class).error("RtmpConnection.received["+client.getClientId()+"]: "+message+": "+e.toString());
			}
		}
		// Responses queued while handling go out after all the messages.
		client.sendResponses();
	}

	private static byte[] copyFrom(byte[] buf, int offset)
	{
		byte[] ret = new byte[buf.length - offset];
		System.arraycopy(buf, offset, ret, 0, ret.length);
		return ret;
	}

	private void handleMessage(RtmpMessage message)
	{
		byte[] body = message.getBody();
		switch(message.getType())
		{
		case RtmpMessage.TYPE_USER_CONTROL:
			// A ping response echoes the 4 bytes at offset 2. Set buffer length carries the stream
			// id at offset 2 and the buffer time at offset 6, so it needs 10 bytes.
			if (message.getShort(0) == RtmpMessage.USER_PING_REQUEST)
				write(RtmpMessage.createUserControl(RtmpMessage.USER_PING_RESPONSE, message.getInt(2)));
			else if (message.getShort(0) == RtmpMessage.USER_SET_BUFFER_LENGTH && body.length >= 10)
			{
				IMediaStream stream = getStream(message.getInt(2));
				if (stream != null)
					stream.setBufferTime(message.getInt(6));
			}
			break;
		case RtmpMessage.TYPE_COMMAND_AMF3:
		case RtmpMessage.TYPE_COMMAND:
			handleCommand(message.getStreamId(), message.getAMFBody());
			break;
		case RtmpMessage.TYPE_DATA_AMF3:
		case RtmpMessage.TYPE_DATA:
			handleData(message, message.getAMFBody());
			break;
		case RtmpMessage.TYPE_AUDIO:
		case RtmpMessage.TYPE_VIDEO:
			handleMedia(message);
			break;
		default:
			// set chunk size, abort and window acknowledgement size are applied by the reader; acknowledgements and peer bandwidth need nothing
			break;
		}
	}

	private IMediaStream getStream(int streamId)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		// Stream id 0 is the connection's own stream and never maps to a media stream.
		if (appInstance == null || streamId == 0)
			return null;
		return appInstance.getStreams().getStream(client, streamId);
	}

	private void handleCommand(int streamId, AMFDataList body)
	{
		RequestFunction function = new RequestFunction(streamId, body);
		String name = function.getName();
		if (name == null)
			return;
		// connect comes before the acceptance check because it is what sets the application
		// instance.
		if (name.equals("connect"))
		{
			handleConnect(function);
			return;
		}
		IApplicationInstance appInstance = client.getAppInstance();
		// Commands sent before connect or before acceptance are dropped without an answer.
		if (appInstance == null || !client.isAccepted())
			return;
		client.setThreadContext();
		// Modules come first; true means a module handled the call.
		if (appInstance.getModFunctions().invokeCommand(name, client, function, body))
			return;

		IMediaStream stream = getStream(streamId);
		if (stream != null)
			stream.handleCallback(function);
		else if (function.getTransactionId() > 0 && !name.equals("_result") && !name.equals("_error"))
		{
			AMFDataObj info = new AMFDataObj();
			info.put("level", new AMFDataItem("error"));
			info.put("code", new AMFDataItem("NetConnection.Call.Failed"));
			info.put("description", new AMFDataItem("Method not found ("+name+")."));
			sendCall("_error", function.getTransactionId(), 0, null, info);
		}
	}

	// connect: the application (and instance) named by "app" (else by the tcUrl path); an
	// application that does not exist is rejected; otherwise the instance's modules answer.
	private void handleConnect(RequestFunction function)
	{
		// A second connect on the same connection is ignored.
		if (client.getAppInstance() != null)
			return;
		AMFDataObj cmdObj = function.getCommandObj();
		String app = (cmdObj == null) ? null : cmdObj.getString("app");
		if ((app == null || app.length() == 0) && cmdObj != null && cmdObj.getString("tcUrl") != null)
		{
			String tcUrl = cmdObj.getString("tcUrl");
			int pos = tcUrl.indexOf("://");
			pos = tcUrl.indexOf('/', pos < 0 ? 0 : pos+3);
			app = (pos < 0) ? "" : tcUrl.substring(pos+1);
		}
		if (app == null)
			app = "";
		int query = app.indexOf('?');
		if (query >= 0)
			app = app.substring(0, query);
		while(app.startsWith("/"))
			app = app.substring(1);
		while(app.endsWith("/"))
			app = app.substring(0, app.length()-1);
		String appName = app;
		String instName = "";
		// Only the first slash splits: "live/a/b" gives application "live" and instance "a/b".
		int slash = app.indexOf('/');
		if (slash >= 0)
		{
			appName = app.substring(0, slash);
			instName = app.substring(slash+1);
		}

		// These go out before any answer to connect, including a rejection, which is then written
		// in CHUNK_SIZE chunks.
		write(RtmpMessage.createControl(RtmpMessage.TYPE_WINDOW_ACK_SIZE, WINDOW_ACK_SIZE));
		write(RtmpMessage.createSetPeerBandwidth(WINDOW_ACK_SIZE, 2));
		write(RtmpMessage.createControl(RtmpMessage.TYPE_SET_CHUNK_SIZE, CHUNK_SIZE));

		// An empty name never looks up an application.
		IApplication application = (appName.length() == 0) ? null : vhost.getApplication(appName);
		if (application == null)
		{
			WMSLoggerFactory.getLogger(RtmpConnection.class).info("RtmpConnection.connect["+client.getClientId()+"]: application not found: "+appName);
			rejectConnection(function, "Application ("+appName+") is not defined.");
			return;
		}
		IApplicationInstance appInstance = application.getAppInstance(instName);
		// The instance is set before the modules run, so they see it.
		client.setAppInstance(appInstance);
		client.setThreadContext();
		if (!appInstance.getModFunctions().invokeCommand("connect", client, function, function.getParams()))
		{
			WMSLoggerFactory.getLogger(RtmpConnection.class).warn("RtmpConnection.connect["+client.getClientId()+"]: no module answers connect: "+appName);
			rejectConnection(function, "Connection rejected.");
		}
	}

	// Answers connect with NetConnection.Connect.Rejected and closes the connection once it is written.
	public void rejectConnection(RequestFunction function, String description)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("level", new AMFDataItem("error"));
		info.put("code", new AMFDataItem("NetConnection.Connect.Rejected"));
		info.put("description", new AMFDataItem(description));
		sendCall("_error", function.getTransactionId(), 0, null, info);
		// The close waits for the last write, the _error just queued. Holding the writer lock
		// keeps any other write from becoming lastWrite in between.
		synchronized(writer)
		{
			if (lastWrite != null)
				lastWrite.addListener(IoFutureListener.CLOSE);
			else
				session.close();
		}
	}

	// A call or result written now, ahead of the queued responses.
	public void sendCall(String name, double transactionId, int streamId, AMFData commandObj, AMFData... values)
	{
		// Calls on stream 0 go on chunk stream 3, and others on chunk stream 5.
		write(RtmpMessage.createCommand(streamId == 0 ? CSID_COMMAND : CSID_DATA, streamId, name, transactionId, commandObj, values));
	}

	// Data (18) for the publisher's stream: "@setDataFrame" is dropped, the rest goes on the stream.
	private void handleData(RtmpMessage message, AMFDataList body)
	{
		IMediaStream stream = getStream(message.getStreamId());
		if (stream == null || stream.isPlay() || body.size() == 0)
			return;
		byte[] data = message.getBody();
		// AMF3 data is serialized again from its values. For example ["@setDataFrame",
		// "onMetaData", {...}] becomes ["onMetaData", {...}].
		if (message.getType() == RtmpMessage.TYPE_DATA_AMF3 || "@setDataFrame".equals(body.get(0).getValue()))
		{
			AMFDataList rest = new AMFDataList();
			for (int i = ("@setDataFrame".equals(body.get(0).getValue()) ? 1 : 0); i < body.size(); i++)
				rest.add(body.get(i));
			data = rest.serialize();
		}
		// addPacket treats every type other than audio and video as script data.
		addPacket(stream, message.getType(), message.getTimestamp(), data, 0);
	}

	private void handleMedia(RtmpMessage message)
	{
		IMediaStream stream = getStream(message.getStreamId());
		// Media that arrives before the stream has a name is dropped.
		if (stream == null || stream.isPlay() || stream.getName() == null)
			return;
		addPacket(stream, message.getType(), message.getTimestamp(), message.getBody(), 0);
	}

	// Puts a message body (from offset) on stream as one audio, video or (any other type) data packet.
	public static void addPacket(IMediaStream stream, int type, long timecode, byte[] data, int offset)
	{
		int len = data.length - offset;
		// The stream lock keeps another thread's packet on the same stream from interleaving with
		// this set-size, start and add sequence.
		synchronized(stream)
		{
			if (type == RtmpMessage.TYPE_AUDIO)
			{
				stream.setAudioTC(timecode, true);
				stream.setAudioSize(len);
				stream.startAudioPacket();
				stream.addAudioData(data, offset, len);
			}
			else if (type == RtmpMessage.TYPE_VIDEO)
			{
				stream.setVideoTC(timecode, true);
				stream.setVideoSize(len);
				stream.startVideoPacket();
				stream.addVideoData(data, offset, len);
			}
			else
			{
				stream.setDataType(AMFPacket.FLV_TAGTYPE_SCRIPTDATA);
				stream.setDataTC(timecode, true);
				stream.setDataSize(len);
				stream.startDataPacket();
				stream.addDataData(data, offset, len);
			}
		}
	}

	// A packet of a stream the client plays. Video after a player's start or a new codec config
	// waits for a key frame.
	public void writePlayPacket(IMediaStream stream, AMFPacket packet, long timecode)
	{
		int type = packet.getType();
		int csid = (type == AMFPacket.FLV_TAGTYPE_AUDIO) ? CSID_AUDIO : (type == AMFPacket.FLV_TAGTYPE_VIDEO) ? CSID_VIDEO : CSID_DATA;
		Integer streamKey = new Integer(stream.getSrc());
		// The writer lock keeps the key frame state and the order of writes consistent across the
		// threads that feed this connection.
		synchronized(writer)
		{
			if (type == AMFPacket.FLV_TAGTYPE_VIDEO && packet.getSize() > 0)
			{
				byte[] data = packet.getData();
				// In an FLV video tag the high nibble of the first byte is the frame type (1 means
				// key frame) and the low nibble is the codec. For H.264 a second byte of 0 marks
				// the decoder configuration.
				int frameType = (data[0] >> 4) & 0x0f;
				boolean config = packet.getSize() >= 2 && (data[0] & 0x0f) == IVHost.CODEC_VIDEO_H264 && data[1] == 0;
				// The configuration itself is still written; the frames after it wait for a key
				// frame.
				if (config)
					waitKeyFrame.add(streamKey);
				else if (frameType == 1)
					waitKeyFrame.remove(streamKey);
				else if (waitKeyFrame.contains(streamKey))
					return;
			}
			// metadata goes at time 0: a player's reader takes later script data for a data track
			if (FLVUtils.isMetaData(packet))
				timecode = 0;
			// Copies only the first getSize bytes of the packet data.
			byte[] body = new byte[packet.getSize()];
			System.arraycopy(packet.getData(), 0, body, 0, body.length);
			write(new RtmpMessage(csid, type, stream.getSrc(), timecode, body));
		}
		client.touch();
		// Responses queued meanwhile go out after the packet.
		if (!client.getRespFunctions().isEmpty())
			client.sendResponses();
	}

	// Stream begin for a stream that starts playing or publishing.
	public void writeStreamBegin(IMediaStream stream)
	{
		synchronized(writer)
		{
			// Stream begin makes the stream's video wait for a key frame.
			waitKeyFrame.add(new Integer(stream.getSrc()));
			write(RtmpMessage.createUserControl(RtmpMessage.USER_STREAM_BEGIN, stream.getSrc()));
		}
	}

	// The stream starts to play: its queued status goes out before any packet it gets.
	public void startPlay(IMediaStream stream)
	{
		synchronized(writer)
		{
			// Under the writer lock, no packet can go out between the queued status and the start
			// of play.
			sendResponses(client);
			stream.setPlay(true);
			stream.setIsPlaying(true);
		}
	}

	// Writes and removes the client's queued responses, oldest first.
	public void sendResponses(Client client)
	{
		List<ResponseFunction> respFunctions = client.getRespFunctions();
		List<ResponseFunction> pending = null;
		// The writer lock is taken before the list lock, the same order as in the other write
		// paths. Responses queued after the snapshot wait for the next call.
		synchronized(writer)
		{
			synchronized(respFunctions)
			{
				if (respFunctions.isEmpty())
					return;
				pending = new ArrayList<ResponseFunction>(respFunctions);
				respFunctions.clear();
			}
			for (ResponseFunction resp : pending)
			{
				// Responses on stream 0 go on chunk stream 3, and others on chunk stream 5.
				int csid = (resp.getSrc() == 0) ? CSID_COMMAND : CSID_DATA;
				write(new RtmpMessage(csid, resp.getType(), resp.getSrc(), resp.getTimecode(), resp.getBody()));
			}
		}
	}

	public void write(RtmpMessage message)
	{
		synchronized(writer)
		{
			if (closed)
				return;
			byte[] bytes = writer.write(message);
			client.getIOPerformanceCounter().incrementMessagesOut(bytes.length, 1);
			// lastWrite is kept so rejectConnection can close after it.
			lastWrite = session.write(ByteBuffer.wrap(bytes));
		}
	}

	private void writeRaw(byte[] bytes)
	{
		synchronized(writer)
		{
			client.getIOPerformanceCounter().incrementMessagesOut(bytes.length, 1);
			lastWrite = session.write(ByteBuffer.wrap(bytes));
		}
	}

	// Queued responses of an idle connection go out here (status sent from other connections' threads).
	public void onIdle(long now)
	{
		// Runs on the vhost's idle worker, so responses queued from other threads still go out
		// without traffic on this connection.
		if (!client.getRespFunctions().isEmpty())
			client.sendResponses();
	}

	public void close()
	{
		synchronized(writer)
		{
			// Taking the writer lock lets a write already in progress finish, and no write starts
			// after this.
			closed = true;
		}
		vhost.removeIdleWorkerListener(this);
	}
}
