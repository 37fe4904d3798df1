/*
 * Pulls a live stream from a remote RTMP origin into a local clientless stream and keeps it
 * flowing. init creates and announces the local stream, and connect resolves the name to a list of
 * candidate source URLs. It then starts a Reconnector task on the vhost thread pool, which tries
 * the URLs in turn until one yields a session. The session then drives a callback chain:
 * HandshakeResult sends the RTMP connect, ConnectResult answers it and asks for createStream,
 * StreamCreateResult issues play, and StreamOnStatus turns the remote play status into publish and
 * unpublish notices to local players. IdleHandler and PingResult validate an idle connection by
 * pinging it, and doWatchdog resets the connection when no new packets arrive within
 * streamTimeout. URL list, index and session state are guarded by lock; the reconnector flags are
 * guarded by lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	/**
	 * When false, the Reconnector loop stops at its next check and a closed session does not
	 * trigger a reconnect; connect sets it, disconnect or an undecodable URL clears it.
	 */
	protected boolean tryConnect = false;
	/**
	 * Index into liveMediaStreamURL that the next Reconnector run starts from, taken modulo the
	 * array length.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector; tryToConnect only submits a Reconnector when this is false, so
	 * at most one run is queued or active at a time.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog is checking; the Reconnector loop skips its attempt and sleeps again
	 * while it is set.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();

	/**
	 * Candidate source URLs decoded from the resolved stream name; null after disconnect or a
	 * failed decode, which stops the Reconnector loop.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	/**
	 * URL currently tried or in use; the handshake, connect and play callbacks all read it under
	 * lock to build their requests.
	 */
	protected int liveMediaStreamURLIndex = 0;
	protected NetConnection netConnection = null;

	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	/**
	 * Offset reported in the remote NetStream.Play.Start status; resetStream sets it back to 0.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True once a publish notice has been sent for the remote stream, so the next Play.Start first
	 * sends an unpublish.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;

	public LiveMediaStreamReceiver()
	{
		super();
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug("LiveMediaStreamHandler.create");
	}
	
	/**
	 * Sets up the local stream before any connection exists, so players can find it by name while
	 * the Reconnector is still trying sources.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);

		WMSProperties properties = getProperties();
		if (properties != null)
		{
			streamTimeout = properties.getPropertyInt("streamTimeout", streamTimeout);
			setStreamType = properties.getPropertyStr("setStreamType", setStreamType);
			callFCSubscribe = properties.getPropertyBoolean("callFCSubscribe", callFCSubscribe);
			// Read after callFCSubscribe, so when both properties are set the
			// liverepeater-prefixed one wins.
			callFCSubscribe = properties.getPropertyBoolean("liverepeaterCallFCSubscribe", callFCSubscribe);
			removeDefaultAppInstance = properties.getPropertyBoolean("liverepeaterRemoveDefaultAppInstance", removeDefaultAppInstance);
		}

		com.lanteza.wms.stream.MediaStreamMap streams = appInstance.getStreams();
		// Creates a stream with no client at the next free index, using the stream type of the
		// media caster definition.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null,stream,"stream","create",200,null);

		boolean isRecord = false;
		boolean isAppend = stream.isAppend();

		// Opened as a live, non-playing, non-recording stream whose data will come from the remote
		// play.
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");

		// The packetizer and repeater names set here are what doWatchdogInternal later uses to
		// pick its packet check.
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());

		setStream(stream);

		WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug("LiveMediaStreamHandler.init: " + streamName + " streamName:" + stream.getName());
		// Announces the publish right away, before the Reconnector has made any attempt.
		stream.notifyActionPublish(streamName, isRecord, isAppend);

		// Turns the id string back into the full definition name, which connect resolves to source
		// URLs.
		String fullStreamMediaCasterDefName = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(streamName)).getName();
		connect(fullStreamMediaCasterDefName);
	}
	
	/**
	 * Moves the start index past the current URL with wrap-around; with 3 URLs and index 2 the
	 * next run starts at 0. ConnectResult calls it on a rejected connect, and the session close
	 * that follows starts a run at the new start.
	 */
	private void incrementStartConnectTo()
	{
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
	}

	/**
	 * Resolves the stream name to its source URLs and starts connecting.
	 * @param strServer stream name to resolve
	 */
	public boolean connect(String strServer)
	{
		// Alias resolution happens outside lock; only the decode and the state update hold it.
		String strServerResolved =((ApplicationInstance)appInstance).internalResolveStreamAlias(strServer, this);
		boolean ret = false;
		synchronized(lock)
		{
			// decodeURL returning null leaves tryConnect false and makes connect return false
			// without starting a run.
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(strServerResolved);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamHandler.connect: " + strServerResolved + ":" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
						
				tryConnect = true;
				// A fresh connect always begins at the first URL.
				tryConnectStart = 0;
				ret = true;
				tryToConnect();
			}
			else
			{
			    WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn("LiveMediaStreamHandler.connect: failure");
				tryConnect = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Refreshes the URL list from the current mediaCasterId without touching tryConnect or
	 * starting a connection.
	 */
	public void resolveURL()
	{
		String fullStreamMediaCasterDefName = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();
		String strServerResolved =((ApplicationInstance)appInstance).internalResolveStreamAlias(fullStreamMediaCasterDefName, this);
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(strServerResolved);
		}		
	}

	/**
	 * Test-and-set under lockReconnector, with the pool submit done after the lock is released; a
	 * call made while a run is active is dropped, because that run keeps retrying anyway.
	 */
	private void tryToConnect()
	{
		boolean bStartReconnector = false;
		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				bStartReconnector = true;
			}
		}
		if(bStartReconnector)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Retries connecting until a session is made, or until the URLs are cleared, tryConnect is
	 * turned off, or the stream item becomes invalid. In each of those cases, and when it fails
	 * with an exception, it clears isReconnectorRunning so a later tryToConnect can start a new run.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver liveMediaStreamReceiver = null;

		public Reconnector(LiveMediaStreamReceiver repeater)
		{
			liveMediaStreamReceiver = repeater;
		}

		public void run()
		{
			try
			{
				// Each run starts by closing and reopening the local stream and clearing the
				// watchdog counters.
				resetStream();

				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();
	
				boolean isReconnectLoopRunning = true;
	
				// A new NetConnection is built for every run and replaces the field that the
				// callbacks and the watchdog read.
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
	
				synchronized(lock)
				{
					liveMediaStreamURLIndex = tryConnectStart;
					// Wraps the start index; for example, tryConnectStart 3 with 3 URLs starts at
					// index 0.
					liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
	
					String applicationName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					// contextStr labels the debug logs of the callbacks with
					// application/instance/stream of the chosen URL.
					contextStr = applicationName+"/"+appInstanceName+"/"+streamName;
				}
				
				while(isReconnectLoopRunning)
				{
					long currentTimeMillis = System.currentTimeMillis();
					// The delay is at least 100 ms, so every iteration, including the first,
					// sleeps before trying.
					int reconnectDelay = Math.max(getReconnectDelay(currentTimeMillis),100);
					WMSLoggerFactory.getLogger(null).debug("LiveMediaStreamReceiver#Reconnector.run: reconnectDelay: "+reconnectDelay);
					if(reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
					
					synchronized(lockReconnector)
					{
						// While the watchdog runs, continue skips this attempt and the loop sleeps
						// again.
						if(isReconnectorWatchdog)
							continue;
					}
	
					boolean isValid = getMediaCasterStreamItem().isValid();
	
					long currentTimeSet = System.currentTimeMillis();
					setConnectLastAttempt(currentTimeSet);
					// The attempt time is recorded and the stream timeout restarted before the
					// connect is tried.
					resetStreamTimeout();
	
					synchronized(lock)
					{
						// The loop keeps trying only while URLs exist, tryConnect holds and the
						// stream item is valid; otherwise it ends and clears the running flag.
						if (liveMediaStreamURL != null && tryConnect && isValid)
						{
		   	    			((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(liveMediaStreamReceiver);
	
							// Returns the session after connect and handshake, or null when the
							// connect throws.
							IoSession session = internalConnect();
							if (session != null)
							{
								setConnectLastSuccess(currentTimeSet);
								// Tracking the session lets getLastSession return it for
								// resetConnection, disconnect and the watchdog.
								addSession(session);
								isReconnectLoopRunning = false;
								synchronized(lockReconnector)
								{
									// Cleared on success, so a later sessionClosed or
									// resetConnection can start a new run.
									isReconnectorRunning = false;
								}
					    		((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(liveMediaStreamReceiver);
							}
							else
							{
								((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(liveMediaStreamReceiver);
								// On failure the next URL is tried after the next sleep; with 2
								// URLs, index 1 moves to 0.
								liveMediaStreamURLIndex++;
								liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
								String applicationName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
								String appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
								String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
								contextStr = applicationName+"/"+appInstanceName+"/"+streamName;
							}
						}
						else
						{
							isReconnectLoopRunning = false;
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).error("LiveMediaStreamReceiver.Reconnector: " + e.toString());
		    	e.printStackTrace();
				// Clears the flag on any exception so the receiver is not left without a
				// reconnector.
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}
	
	/**
	 * Label of the current source for log lines; "unknown" until the first Reconnector run sets
	 * it.
	 */
	protected String contextStr = "unknown";

	/**
	 * Called by the Reconnector while it holds lock; it connects the current URL with the
	 * definition's connection timeout and passes a new HandshakeResult. Exceptions are logged with
	 * domain and port and turn into a null result.
	 */
	private IoSession internalConnect()
	{
		WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug("LiveMediaStreamHandler.internalConnect: " + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		if (liveMediaStreamURL == null)
			return null;

		int connectTimeout = getMediaCasterDef().getConnectionTimeout();

		IoSession session = null;
		String domain = null;
		int rtmpPort = -1;
		
		try
		{
			synchronized(lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				rtmpPort = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				netConnection.connect(domain, rtmpPort, connectTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn("LiveMediaStreamHandler.internalConnect: [" + domain + ":" + rtmpPort + "]:" + e.toString());
		}

		return session;
	}

	/**
	 * Sets where the next run starts, closes and forgets the last session, resets timecodes and
	 * tells players the stream was unpublished. It then starts a Reconnector only if tryConnect is
	 * still set.
	 */
	public void resetConnection(int nextStartConnect)
	{
		synchronized(lock)
		{
			tryConnectStart = nextStartConnect;
	
			IoSession session = getLastSession();
	
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamHandler.resetConnection: " + session);
			
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			resetStreamTimecodes();
			getAppInstance().getStreams().notifyPlayUnpublish(getStream());
			if (tryConnect)
				tryToConnect();
		}
	}		
	
	@Override
	public void forceReset()
	{
		// Restarts from the first URL.
		resetConnection(0);
	}

	/**
	 * Timecodes are reset only when the stream implements IMediaStreamTimecodeControl; otherwise a
	 * warning is logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();

		if(stream != null)
		{
			if(stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug("LiveMediaStreamHandler.resetStreamTimecodes: ");
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn("LiveMediaStreamHandler.resetStreamTimecodes: missing interface IMediaStreamTimecodeControl");
			}
		}
	}

	public void resetStream()
	{
		IMediaStream stream = getStream();

		// The sequence and missing-time markers go back to -1, so the watchdog's first check after
		// a reset records a baseline instead of comparing against an old one.
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		setStreamRunning(false);

		if(stream != null)
		{
			// Close and reopen happen under the stream's monitor, so the stream is seen either
			// open or being reopened as one step.
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug("LiveMediaStreamHandler.resetStream: "  + " streamName:" + stream.getName());
			}
		}
	}

	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
	
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamHandler.disconnect: " + session);
			
			// The URLs and tryConnect are cleared before the session is closed, so neither the
			// Reconnector loop nor sessionClosed reconnects.
			liveMediaStreamURL = null;
			tryConnect = false;
	
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
	
			IMediaStream stream = getStream();
			if(stream != null)
			{
				com.lanteza.wms.stream.MediaStreamMap streams = getAppInstance().getStreams();
				// The source index is read before the stream is closed, because removeStream needs
				// it afterwards.
				int srcIdx = getStream().getSrc();
				try
				{
					// Runs close, publish, stopPublishing and the unpublish notice in order; a
					// failure is logged, and the stream is still removed from the map and
					// detached.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error("LiveMediaStreamHandler.disconnect: " + e.toString());
				}
				streams.removeStream(srcIdx);
				setStream(null);
			}
		}
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}	


	// session event interface
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamHandler.sessionOpened: ");
	}

	/**
	 * Only a close of the current session reconnects, and only while tryConnect is set; closes of
	 * older sessions are just removed.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamHandler.sessionClosed: ");

		synchronized(lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
	
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamHandler.sessionClosed: reconnect: isCurrentSession:" + isCurrentSession + " tryConnect:" + tryConnect);
	
			if (isCurrentSession && tryConnect)
			{
				tryToConnect();
			}
		}
	}

	public void shutdown(boolean isShutdown)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info("LiveMediaStreamHandler.shutdown: " + liveMediaStreamURL);
		// Shuts down by disconnecting, whatever isShutdown says.
		disconnect();
	}

	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	public NetConnection getNetConnection()
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info("LiveMediaStreamHandler.getNetConnection");
		NetConnection netConnection = null;

		synchronized(lock)
		{
			netConnection = this.netConnection;
		}

		return netConnection;
	}
	
	public boolean isTryConnect()
	{
		return tryConnect;
	}


	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		boolean ret = false;
		synchronized(lockReconnector)
		{
			ret = isReconnectorRunning;
		}
		return ret;
	}


	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	/**
	 * Returns -2 when no NetConnection has been created yet.
	 */
	public long getNetConnectionLastValidateTime()
	{
		long ret = -2;
		NetConnection netConnection = this.netConnection;
		if(netConnection != null)
			ret = netConnection.getLastValidateTime();
		return ret;
	}
	
	public long getNetConnectionLastIdlePingTime()
	{
		long ret = -2;
		NetConnection netConnection = this.netConnection;
		if(netConnection != null)
			ret = netConnection.getLastIdlePingTime();
		return ret;
	}
	
	/**
	 * Returns false without checking while a Reconnector run is active. Otherwise it sets
	 * isReconnectorWatchdog for the check so the Reconnector skips its attempts, and clears the
	 * flag afterwards even when the check throws.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean result = false;
		synchronized(lockReconnector)
		{
			if(isReconnectorRunning)
				return result;
			isReconnectorWatchdog = true;
		}
		try
		{
			result = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error("MediaCaster.doWatch: "+e.toString());
		}
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		return result;
	}

	/**
	 * Always returns false. It records a reason code: 1 when the timeout is disabled, 3 with no
	 * URLs, 2 with no session, 4 with no stream, 100 when packets are flowing and 101 when they
	 * are missing. It also resets the connection once packets have been missing longer than
	 * streamTimeout.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			synchronized(lock)
			{
				if(getStream() != null && netConnection != null)
				{
					IApplicationInstance appInstance = this.getAppInstance();
					if(appInstance != null)
					{
						IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerformanceCounter);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn("LiveMediaStreamReceiver.doWatchdog: "+e.toString());
		}

		// When validateMediaCaster fails, the method returns early without updating the reason or
		// the check time.
		if (!validateMediaCaster())
			return false;

		boolean resetConnection = false;
		long currentTimeMillis = System.currentTimeMillis();
		int streamTimeoutReason=100;

		if (streamTimeout <= 0)
		{
			// stream timeout check disabled
			streamTimeoutReason=1;
		}
		else
		{
			synchronized(lock)
			{
				if (liveMediaStreamURL == null)
				{
					streamTimeoutReason=3;
				}
				else
				{
					IoSession lastSession = getLastSession();
					if (lastSession == null)
					{
						streamTimeoutReason=2;
					}
					else
					{
						IMediaStream stream = getStream();		
						if (stream == null)
						{
							streamTimeoutReason=4;
						}
						else
						{
							streamTimeoutReason=100;
							// reset if stream timed out
							boolean packetsMissing = false;
							// A repeated stream is checked through its packetizer's sequence; any
							// other stream uses the sequence of its last play packet.
							if (stream.getLiveStreamRepeater() != null)
							{
								String packetizerName = stream.getLiveStreamPacketizer();
								if (packetizerName != null)
								{
									String streamName = stream.getName();
									if (streamName != null)
									{
										// The name is normalized so the packetizer lookup uses the
										// bare stream name, taken from inside a URL when the name
										// contains "://".
										streamName = MediaCasterItem.parseIdString(streamName).getName();
										if (streamName.indexOf("://") >= 0)
										{
											String midStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
											if(midStreamName != null)
												streamName = midStreamName;
										}

										ILiveStreamPacketizer packetizer = stream
												.getStreams()
												.getLiveStreamPacketizer(streamName, packetizerName, false);
										if(packetizer != null)
										{
											long lastSeq = packetizer.getRepeaterLastSeqence();
											// A sequence equal to the one seen at the previous
											// check counts as missing; so does a packetizer that
											// is not found.
											if (lastSeq != streamLastSeq)
												streamLastSeq = lastSeq;
											else
												packetsMissing = true;
										}
										else
										{
											packetsMissing = true;
										}
									}
								}
							}
							else
							{
								List<AMFPacket> playPackets = stream.getPlayPackets();
								// An empty play packet list also counts as missing.
								if (playPackets.size() == 0)
									packetsMissing = true;
								else
								{
									long lastSeq = playPackets.get(playPackets.size() - 1).getSeq();
									
									if (lastSeq != streamLastSeq)
										streamLastSeq = lastSeq;
									else
										packetsMissing = true;
								}
							}
	
							if (packetsMissing)
							{
								streamTimeoutReason=101;
								// The first missing check only marks the time. With streamTimeout
								// 12000 and a first miss at t=0, a check at t=10000 does nothing
								// and a check at t=13000 resets.
								if (streamMissingTime == -1)
								{
									streamMissingTime = currentTimeMillis;
								}
								else if (currentTimeMillis - streamMissingTime > streamTimeout)
								{
									resetConnection = true;
								}
							}
							else
							{
								streamMissingTime = -1;
							}
			
							if (resetConnection)
							{
								setStreamRunning(false);
								// The reset happens only when URLs exist and resetMediaCaster
								// agrees; it resumes at the next URL, so with 3 URLs and index 2
								// it resumes at 0.
								if (liveMediaStreamURL.length > 0 && resetMediaCaster())
								{
								    setStreamTimeoutLastReset(currentTimeMillis);

									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn("LiveMediaStreamReceiver.doWatchdog: streamTimeout: Resetting connection");

									resetConnection((liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length);
								}
							}
							else if(!packetsMissing)
							{
								// The stream is marked running only on a check that saw new
								// packets.
								setStreamRunning(true);
							}
		
						}
					}
				}
			}
		}
		
		setStreamTimeoutReason(streamTimeoutReason);
		setStreamTimeoutLastTime(currentTimeMillis);
		return false;
	}

	/**
	 * Runs when the RTMP handshake completes. It installs the idle handler and sends a connect
	 * call built from the current URL.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver liveMediaStreamReceiver = null;

		public HandshakeResult(LiveMediaStreamReceiver liveMediaStreamReceiver)
		{
			this.liveMediaStreamReceiver = liveMediaStreamReceiver;
		}

		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			AMFDataObj connectObj = new AMFDataObj();
			netConnection.setIdleHandler(idleHandler);

			String applicationName = null;
			String appInstanceName = null;
			String queryStr = "";
			String rtmpPath = "";
			String rtmpURL = "";
			synchronized(lock)
			{
				applicationName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty instance name means "_definst_". With removeDefaultAppInstance set, app
				// "live" gives the path "live" instead of "live/_definst_".
				if (appInstanceName.length() == 0)
					appInstanceName = "_definst_";
				
				if (removeDefaultAppInstance && "_definst_".equals(appInstanceName))
				{
					rtmpPath = applicationName;	
				}
				else
				{
					rtmpPath = applicationName + "/" + appInstanceName;	
				}
				
				// The repeater query string is trimmed, and one leading "?" and then one leading
				// "&" are stripped; " ?&a=1" becomes "?a=1", and a string left empty adds nothing.
				String qStrTemp = appInstance.getRepeaterQueryString();
				if (qStrTemp != null)
				{
					qStrTemp = qStrTemp.trim();
					if (qStrTemp.startsWith("?"))
						qStrTemp = qStrTemp.substring(1);
					if (qStrTemp.startsWith("&"))
						qStrTemp = qStrTemp.substring(1);
					
					if (qStrTemp.length() > 0)
						queryStr = "?"+qStrTemp;
				}

				rtmpURL = "rtmp://"+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + ":"+liveMediaStreamURL[liveMediaStreamURLIndex].getPort() +"/"+rtmpPath+queryStr;

			}
			// The app field carries the query string too, so the origin sees it in both app and
			// tcUrl.
			connectObj.put("app", new AMFDataItem(rtmpPath+queryStr));
			connectObj.put("flashVer", new AMFDataItem("WIN 10,0,12,36"));
			connectObj.put("swfUrl", new AMFDataItem("WowzaProLiveRepeater"));
			connectObj.put("tcUrl", new AMFDataItem(rtmpURL));
			connectObj.put("fpad", new AMFDataItem(false));
			connectObj.put("audioCodecs", new AMFDataItem(3191.0));
			connectObj.put("videoCodecs", new AMFDataItem(252.0));
			connectObj.put("pageUrl", new AMFDataItem());
			connectObj.put("sendChunkSize", new AMFDataItem(4096.0));
			// Advertises liveRepeaterCapabilities 0x0001; the value the origin sends back is
			// stored by ConnectResult.
			connectObj.put("liveRepeaterCapabilities", new AMFDataItem(0x0001));

			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamReceiver#HandshakeResult.callConnect["+contextStr+"]: "+rtmpPath+queryStr);
			// The reply to connect is handled by ConnectResult.
			connection.callConnect(new ConnectResult(liveMediaStreamReceiver), connectObj);
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug("LiveMediaStreamReceiver.onResult");
		}
	}

	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver liveMediaStreamReceiver = null;

		public ConnectResult(LiveMediaStreamReceiver liveMediaStreamReceiver)
		{
			this.liveMediaStreamReceiver = liveMediaStreamReceiver;
		}

		public void onResult(final INetConnection connection, RequestFunction function, AMFDataList params)
		{
			// Reads the status object from parameter 3 of the reply; without one the connect
			// counts as failed.
			AMFDataObj resultObj = getParamObj(params, 3);
			if (resultObj != null)
			{
				int liveRepeaterCapabilities = 0;
				
				if (resultObj.containsKey("liveRepeaterCapabilities"))
				{
					// AMF numbers arrive as Double and are narrowed to int; a missing key leaves
					// the capabilities at 0.
					liveRepeaterCapabilities = ((Double) resultObj.get("liveRepeaterCapabilities").getValue()).intValue();
				}

				netConnection.setLiveRepeaterCapabilities(liveRepeaterCapabilities);

				String level = resultObj.getString("level");
				String code = resultObj.getString("code");
				if(debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamReceiver#ConnectResult.connect["+contextStr+"]: result: " + code);
				if (code.equals("NetConnection.Connect.Success"))
				{
					String secureToken = resultObj.getString("secureToken");
					// A secureToken challenge is answered with the token decrypted with TEA and
					// the secureTokenOriginSharedSecret property. A missing property or a failed
					// decrypt is only logged, and the connect goes on to createStream either way.
					if (secureToken != null)
					{
						String secureTokenOriginSharedSecret = appInstance.getProperties().getPropertyStr("secureTokenOriginSharedSecret");
						if (secureTokenOriginSharedSecret == null)
						{
							WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn("LiveMediaStreamReceiver.connect: SecureToken challenge received. Missing application property secureTokenOriginSharedSecret.");
						}
						else
						{
							String secureTokenResponse = null;
							try
							{
								secureTokenResponse = TEA.decrypt(secureToken, secureTokenOriginSharedSecret);
							}
							catch (Exception e)
							{
								// Need to handle errors just the same as null response.
							}

							if (secureTokenResponse == null)
							{
								WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn("LiveMediaStreamReceiver.connect: SecureToken challenge received. TEA.decrypt failed. Check to be sure security package is installed.");
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamReceiver.connect: secureTokenResponse");
								connection.call("secureTokenResponse", null, new AMFDataItem(secureTokenResponse));
							}
						}
					}

					// The origin's clientid is copied onto the connection.
					int clientId = resultObj.getInt("clientid");
					connection.setClientId(clientId);

					if(debugLog)
						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamReceiver#ConnectResult.connected["+contextStr+"]: "+clientId);

					// The optional setStreamType call goes out before createStream.
					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug("setStreamType: " + setStreamType);
						connection.call("setStreamType", null, new AMFDataItem(setStreamType));
					}
					if(debugLog)
						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamReceiver#ConnectResult.createStream["+contextStr+"]: "+clientId);
					// The new stream id comes back to StreamCreateResult.
					connection.call("createStream", new StreamCreateResult(liveMediaStreamReceiver));

				}
				else
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamHandler.onResult: Error Connecting to remote server: code: " + code);
					// A rejected connect moves the next start to the following URL and closes the
					// session; the close then reaches sessionClosed, which restarts the
					// Reconnector while tryConnect holds.
					incrementStartConnectTo();
					IoSession lastSession = getLastSession();
					if(lastSession != null)
						lastSession.close();
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamHandler.onResult: Error Connecting to remote server: resultObj: null");
				incrementStartConnectTo();
				IoSession lastSession = getLastSession();
				if(lastSession != null)
					lastSession.close();
			}
		}
	}

	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		 LiveMediaStreamReceiver liveMediaStreamReceiver = null;

		public StreamCreateResult(LiveMediaStreamReceiver liveMediaStreamReceiver)
		{
			this.liveMediaStreamReceiver = liveMediaStreamReceiver;
		}

		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			// The id of the created stream is parameter 3 of the createStream reply; the stream is
			// looked up or created for this connection.
			int streamId = params.getInt(3);

			IMediaStream stream = connection.getStreams().getStream(connection, streamId, true);	
			
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamReceiver#StreamCreateResult.onResult["+contextStr+"]: stream: "+stream);

			if(stream != null)
			{
				stream.setNetConnection(connection);
				// Both status callbacks are registered before play is sent, so no early status
				// message is missed.
				stream.registerOnStatus(new StreamOnStatus(liveMediaStreamReceiver));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(liveMediaStreamReceiver));


				String streamName = null;

				synchronized(lock)
				{
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}

				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug("call FCSubscribe");
					// FCSubscribe is sent only when one of the callFCSubscribe properties is set.
					connection.call("FCSubscribe", null, streamName);
				}

				String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
				// initLiveStreamRepeating is sent only when a packetizer name is configured.
				if (liveStreamPacketizer != null)
					connection.call("initLiveStreamRepeating", stream, null, liveStreamPacketizer, liveStreamRepeater);

				if(debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamReceiver#StreamCreateResult.onResult["+contextStr+"]: play: "+streamName);
				connection.call("play", stream, null, streamName);
			}
		}
	}
	
	
	/**
	 * Snapshots the session's written bytes and write request count when a validation ping is
	 * sent, so onResult can tell whether the connection still moved data during the ping.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long startValidateTime = 0;
		private long startSessionBytesWritten = 0;
		private long startWriteId = -1;

		public PingResult(INetConnection connection, long startValidateTimeParam)
		{
			this.startValidateTime = startValidateTimeParam;
			NetConnection nc = (NetConnection) connection;
			IoSession session = nc.getSession();
			if (session != null)
			{
				startSessionBytesWritten = session.getWrittenBytes();
				startWriteId = session.getWrittenWriteRequests();
			}
		}

		public void onResult(INetConnection netConnection, long startTime, int pingRTT, boolean pingSuccess)
		{
			NetConnection nc = (NetConnection) netConnection;
			IoSession session = nc.getSession();

			long sessionBytesWritten = 0;
			long writeId = -1;
			long lastWriteId = nc.getLastPingWriteId();
			
			if (session != null)
			{
				sessionBytesWritten = session.getWrittenBytes();
				writeId = session.getWrittenWriteRequests();
			}
			
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamReceiver#PingResult.onResult["+contextStr+"]: " + pingSuccess);

			// A failed ping still passes when the write request count has changed since the last
			// ping result (or none was recorded) and either the written bytes changed, with both
			// counts nonzero, or the connection's validate time moved after the ping started.
			if (pingSuccess == false && (lastWriteId == -1 || lastWriteId != writeId))
			{
				if (startSessionBytesWritten > 0 && sessionBytesWritten > 0)
				{
					if (startSessionBytesWritten != sessionBytesWritten)
					{
						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug("netconnectionValidation [" + netConnection.getClientId() + "] byteWrittenChanged: " + startSessionBytesWritten + ":" + sessionBytesWritten);
						pingSuccess = true;
					}
				}
		
				if (startValidateTime != netConnection.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug("netconnectionValidation [" + netConnection.getClientId() + "] validationTimeChanged: " + startValidateTime + ":" + netConnection.getLastValidateTime());
					pingSuccess = true;
				}
			}

			// Stored so that the next ping result compares against this write count.
			nc.setLastPingWriteId(writeId);
	
			if (!pingSuccess)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn("LiveMediaStreamReceiver: ping timeout: reset connection");
				// A failed ping resets the connection from the first URL.
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug("LiveMediaStreamReceiver: ping OK");
				// A successful ping ends the validation and sets the time that the 10 second idle
				// check counts from.
				netConnection.setValidatingConnection(false);
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver liveMediaStreamReceiver = null;
		public long lastPing = -1;
		public boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver liveMediaStreamReceiver)
		{
			this.liveMediaStreamReceiver = liveMediaStreamReceiver;
		}

		/**
		 * The first idle call only records a validate time. After that a ping starts when no
		 * validation is in progress and more than 10000 ms have passed; last 1000 and now 11500
		 * give 10500, which pings.
		 */
		public void onIdle(INetConnection netConnection, IoSession session)
		{
			long validationTime = System.currentTimeMillis();
			long lastValidateTimeMillisecs = netConnection.getLastValidateTime();
			
			long validationFrequency = 10000L;
			if (lastValidateTimeMillisecs == 0)
			{
				netConnection.setLastValidateTime(validationTime);
			}
			else if (netConnection.isValidatingConnection() == false && validationFrequency > 0)
			{
				long diff = validationTime - lastValidateTimeMillisecs;

				if (diff > validationFrequency)
				{
					if(debugLog)
						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamReceiver#IdleHandler.onIdle["+contextStr+"]: validate");
					netConnection.setValidatingConnection(true);
					long tmpNow = System.currentTimeMillis();
					// The validate time is set before the ping, and PingResult gets the same
					// value, so a later change of it during the ping shows up in PingResult's
					// check.
					netConnection.setLastValidateTime(tmpNow);
					netConnection.ping(new PingResult(netConnection, tmpNow));
				}
			}
		}

		/**
		 * Session open and close are forwarded to the receiver's handlers; only the close can
		 * trigger a reconnect.
		 */
		public void onSessionOpened(INetConnection netConnection, IoSession session)
		{
			sessionOpened(session);
		}

		public void onSessionClosed(INetConnection netConnection, IoSession session)
		{
			sessionClosed(session);
		}
	}

	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver liveMediaStreamReceiver = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver liveMediaStreamReceiver)
		{
			this.liveMediaStreamReceiver = liveMediaStreamReceiver;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// Only logs the code of the status object in parameter 1.
			AMFDataObj resultObj = params.getObject(1);
			String code = resultObj.getString("code");
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamReceiver#StreamOnPlayStatus.onCallback["+contextStr+"]: "+code);
		}
	}

	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver liveMediaStreamReceiver = null;

		public StreamOnStatus(LiveMediaStreamReceiver liveMediaStreamReceiver)
		{
			this.liveMediaStreamReceiver = liveMediaStreamReceiver;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// Status messages with no object at index 3 are ignored.
			if (3 < params.size())
			{
				AMFDataObj resultObj = params.getObject(3);
				String code = resultObj.getString("code");

				if(debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("LiveMediaStreamReceiver#StreamOnStatus.onCallback["+contextStr+"]: "+code);

				if (code.equals("NetStream.Play.Start"))
				{
					// A repeated Play.Start first resets timecodes and sends an unpublish, so
					// players see the earlier run end before the new publish.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						liveMediaStreamReceiver.getAppInstance().getStreams().notifyPlayUnpublish(liveMediaStreamReceiver.getStream());
						notifyUnpublish = false;
					}

					// get timecode offset
					long timecodeOffset = 0;
					if (resultObj.containsKey("timecodeOffset"))
					{
						try
						{
							String timecodeOffsetStr = resultObj.getString("timecodeOffset");
							if(timecodeOffsetStr != null)
							{
								// A trailing "L" is stripped before parsing, so "1500L" gives
								// 1500; a parse error is logged and the offset stays 0.
								if(timecodeOffsetStr.endsWith("L"))
									timecodeOffsetStr = timecodeOffsetStr.substring(0,timecodeOffsetStr.length()-1);
								timecodeOffset = Long.parseLong(timecodeOffsetStr);
							}
							WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug("StreamOnStatus.onCallback: timecodeOffset: "+timecodeOffset);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).error("StreamOnStatus: timecodeOffset: " + e.toString());
						}
					}
					streamTimecodeOffset = timecodeOffset;

					liveMediaStreamReceiver.getAppInstance().getStreams().notifyPlayPublish(liveMediaStreamReceiver.getStream());
					// Marks that a publish notice is out, so a later Play.Start or UnpublishNotify
					// ends it.
					notifyUnpublish = true;
				}

				if (code.equals("NetStream.Play.UnpublishNotify"))
				{
					// The origin stopped publishing: timecodes are reset, players get an
					// unpublish, and the flag is cleared so the next Play.Start does not send a
					// second one.
					resetStreamTimecodes();
					liveMediaStreamReceiver.getAppInstance().getStreams().notifyPlayUnpublish(liveMediaStreamReceiver.getStream());
					notifyUnpublish = false;
				}

				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug("StreamOnStatus: " + code);
			}
		}
	}
}
