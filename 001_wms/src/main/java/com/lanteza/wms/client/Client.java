package com.lanteza.wms.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.RtmpConnection;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

// The server side of one RTMP client: the settings its application instance gives it, its
// streams, queued responses, IO figures and touch time. Its RTMP connection writes the responses
// and the packets of the streams it plays.
public class Client implements IClient
{
	private IVHost vhost = null;
	private int clientId = -1;
	/**
	 * Starts true. shutdownClientInternal sets it false once, and nothing here sets it back.
	 */
	private boolean connected = true;
	private boolean waitingForIO = false;
	private long touchTime = 0;
	private int idleFrequency = -1;
	private int bufferTime = 0;
	private int objectEncoding = 0;

	private String streamType = "default";
	private boolean acceptConnection = true;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "*";
	private String streamWriteAccess = "*";
	private String sharedObjectReadAccess = "*";
	private String sharedObjectWriteAccess = "*";
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private boolean validateFMLEConnections = false;

	private ConnectionHolder connectionHolder = null;
	private IApplicationInstance appInstance = null;
	private RtmpConnection connection = null;
	private boolean accepted = false;

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter ioPerformanceCounterLast = null;
	private IOPerformanceCounter ioPerformanceCounterLast2 = null;

	/**
	 * A synchronized list, since callInternal may queue from other threads while the connection
	 * drains the list.
	 */
	private List<ResponseFunction> respFunctions = Collections.synchronizedList(new ArrayList<ResponseFunction>());
	/**
	 * Keys are full stream ids. shutdownClientInternal passes only the low 32 bits to
	 * removeStream.
	 */
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();

	public Client(IVHost vhost, int clientId)
	{
		this.vhost = vhost;
		this.clientId = clientId;
		// This client is counted under the RTMP counter category.
		this.connectionHolder = new ConnectionHolder(IVHost.COUNTER_RTMP, this);
	}

	public int getClientId()
	{
		return clientId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void reparentClient(IVHost vhost)
	{
		// Only the vhost changes; the connection holder and the application instance stay.
		this.vhost = vhost;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public RtmpConnection getConnection()
	{
		return connection;
	}

	public void setConnection(RtmpConnection connection)
	{
		this.connection = connection;
	}

	// True once its application instance accepted the connection (counted and in its client list).
	public boolean isAccepted()
	{
		return accepted;
	}

	public void setAccepted(boolean accepted)
	{
		this.accepted = accepted;
	}

	// Closes the client once: its streams are removed (a publisher's players are told), then an
	// accepted client leaves its application instance, which counts the disconnect.
	public void shutdownClientInternal()
	{
		// Check and set under one lock, so only the first caller proceeds and later calls return
		// at once.
		synchronized(this)
		{
			if (!connected)
				return;
			connected = false;
		}
		// Read once into a local, so a concurrent setAppInstance cannot change it partway through.
		IApplicationInstance appInstance = this.appInstance;
		if (appInstance == null)
			return;
		try
		{
			List<Long> streamIds = null;
			synchronized(streamCache)
			{
				// The ids are copied under the lock, and removeStream is then called without
				// holding it.
				streamIds = new ArrayList<Long>(streamCache.keySet());
			}
			for (Long streamId : streamIds)
				appInstance.getStreams().removeStream(this, (int)(streamId.longValue() & 0xffffffffL));
			// Only accepted clients were counted in, so only they are counted out.
			if (accepted)
				((ApplicationInstance)appInstance).shutdownClient(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error("Client.shutdownClientInternal: "+e.toString());
		}
	}

	// Puts this client and its application instance in the context of the current vhost worker thread.
	public void setThreadContext()
	{
		// Outside a vhost worker thread nothing is recorded.
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			Map<String, Object> context = ((VHostWorkerThread)Thread.currentThread()).getThreadContext();
			context.put("client", this);
			if (appInstance != null)
				context.put("appInstance", appInstance);
		}
	}

	public synchronized long getTouch()
	{
		return touchTime;
	}

	public synchronized void touch()
	{
		touchTime = System.currentTimeMillis();
	}

	public boolean isWaitingForIO()
	{
		return waitingForIO;
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	// Adds this client's IO since the last call to total (its own baseline).
	public synchronized void addIOPerformance(IOPerformanceCounter total)
	{
		// addSince's result becomes the new baseline, so each call adds only what is new since the
		// last one.
		ioPerformanceCounterLast = total.addSince(ioPerformanceCounter, ioPerformanceCounterLast);
	}

	// The same as addIOPerformance, with a separate baseline for the per-category total.
	public synchronized void addIOPerformance2(IOPerformanceCounter total)
	{
		// A second baseline, so reporting to one total does not reset what the other sees.
		ioPerformanceCounterLast2 = total.addSince(ioPerformanceCounter, ioPerformanceCounterLast2);
	}

	// Calls handler on the client side; no answer is asked for.
	public void callInternal(String handler, Object resultHandler, AMFData[] params)
	{
		// Does nothing once the client is shut down.
		if (!connected)
			return;
		ResponseFunction resp = new ResponseFunction(this, null);
		// A transaction id of 0.0 asks for no answer; resultHandler is not used.
		resp.createDefaultMessage(handler, 0.0);
		if (params != null)
		{
			for (AMFData param : params)
				resp.addBody(param);
		}
		// Queued behind earlier responses, so they go out first.
		respFunctions.add(resp);
		sendResponses();
	}

	// Responses queued for this client; sendResponses writes them to its connection.
	public List<ResponseFunction> getRespFunctions()
	{
		return respFunctions;
	}

	// Writes the queued responses, oldest first.
	public void sendResponses()
	{
		// Read once into a local. With no connection, responses stay queued.
		RtmpConnection connection = this.connection;
		if (connection != null)
			connection.sendResponses(this);
	}

	// A packet of a stream this client plays, stamped timecode.
	public void sendPlayPacket(IMediaStream stream, AMFPacket packet, long timecode)
	{
		RtmpConnection connection = this.connection;
		// Dropped when there is no connection or the client has shut down.
		if (connection != null && connected)
			connection.writePlayPacket(stream, packet, timecode);
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	// Streams of this client by full stream id; callers lock on the map.
	public Map<Long, IMediaStream> getStreamCache()
	{
		// Callers lock on the returned map, as shutdownClientInternal does.
		return streamCache;
	}

	public void registerStream(IMediaStream stream)
	{
		// Each stream list locks on itself.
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

	public void removePlayStreams(IMediaStream stream)
	{
		synchronized(playStreams)
		{
			playStreams.remove(stream);
		}
	}

	public void removePublishStreams(IMediaStream stream)
	{
		synchronized(publishStreams)
		{
			publishStreams.remove(stream);
		}
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
}
