/*
 * Answers streaming requests for manifests (".f4m"), bootstrap data (".abst"), media fragments
 * (paths containing ".abst/") and crossdomain.xml. service() takes each connection message: a type
 * 3 message replays a parked request or does idle and stalled-write housekeeping, and any other
 * type goes to serviceMsg, which routes by URI suffix. onPlaylist and onMediaFile both resolve the
 * application context, then find the HTTP session named in the URL or create one, validate it, and
 * take data from a DVR store, a live packetizer or a VOD index. When a live or DVR source is not
 * ready yet, onPlaylist parks the raw request on the connection's RtmpSessionInfo so a later type
 * 3 message can replay it. Settings read in init and the cached crossdomain text are fields shared
 * by all requests this adapter serves.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Holds the timeouts and MIME types set by init, the lazily expanded crossdomain path with its
 * cached text, and one DVR player adapter. All of these are reused across requests.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Used as the prefix of log messages in onCrossdomain, onPlaylist and the DVR fragment lookup.
	 */
	private static final String CLASSNAME = "HTTPStreamerAdapterSanJoseStreamer";

	/**
	 * Set only in init, and only when the logger is at debug level; it gates the per-request info
	 * logging in every handler.
	 */
	protected boolean debugLog = false;

	/**
	 * In milliseconds. Cached crossdomain text older than this is read from disk again. For
	 * example, text read at 10000 is reread by a request at 15001 but not by one at 15000, because
	 * the test is strictly greater than.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * In milliseconds. During a replay, a parked request older than this, measured from its create
	 * time, is dropped with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection that sent "Connection: close" is closed, once
	 * nothing is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds allowed to a keep-alive connection. It is also how long the count of
	 * queued write bytes may stay unchanged before the connection is treated as stalled and
	 * closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Defaults that init may replace from the adapter properties.
	 */
	protected String playlistMimeType = "application/vnd.apple.mpegurl";
	protected String videoMimeType = "video/MP2T";
	protected String audioAACMimeType = "audio/x-aac";
	protected String audioMP3MimeType = "audio/mpeg";
	protected String keyMimeType = "binary/octet-stream";

	/**
	 * Holds placeholder tokens that getCrossdomainFile expands once a vhost is known.
	 * crossdomainResolved records that the expansion has been done so it is not repeated.
	 */
	protected String crossdomainPath = "${com.lanteza.wms.context.VHostConfigHome}/conf/crossdomain.xml";
	protected boolean crossdomainResolved = false;

	/**
	 * The value -1 means the file has never been read. crossdomainStr stays null until a read
	 * completes.
	 */
	protected long lastCrossdomainRead = -1;
	protected String crossdomainStr = null;

	/**
	 * Used by onPlaylist to check and build DVR playlists, and by getDvrSanJoseFragments to turn
	 * stored DVR entries into a fragment chunk.
	 */
	private IDvrPlayerAdapter dvrPlayerAdapter;

	
	
	/**
	 * Decodes the "s" and "k" entries of MediaStreamBase.sinfo with RTMPRequestAdapter.fS and
	 * requires the result to contain a string taken from ModuleConnect. If the test fails, or any
	 * step throws (for example a missing entry or a bad cast), the constructor throws
	 * LicensingException and no adapter exists.
	 */
	public HTTPStreamerAdapterSanJoseStreamer() throws LicensingException
	{
		super();
		
		dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		// The catch covers the throw inside the try as well, so a failed containment test is
		// caught and rethrown as a new LicensingException with the same message.
		try {
			String s = (String)MediaStreamBase.sinfo.get("s");
			byte k[] = ((BigInteger)MediaStreamBase.sinfo.get("k")).toByteArray();
			String ds = RTMPRequestAdapter.fS(k,s); 
			if(ds.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(116))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		} catch(Exception e) {
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	
	
	@Override
	public void init()
	{
		// Runs first so the inherited initialisation happens before the overrides below are read.
		// Each lookup falls back to the current field value, so the defaults above stay when a key
		// is absent.
		super.init();
		
		// Only the raw path is stored here. Placeholder expansion waits for getCrossdomainFile,
		// since the vhost may not be set yet.
		crossdomainPath = properties.getPropertyStr("crossdomainPath", crossdomainPath);
		
		playlistMimeType = getProperties().getPropertyStr("playlistMimeType", playlistMimeType);
		videoMimeType = getProperties().getPropertyStr("videoMimeType", videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr("videoAACMimeType", audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr("videoMP3MimeType", audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr("keyMimeType", keyMimeType);
	
		requestTimeout = getProperties().getPropertyInt("requestTimeout", requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt("tcpTimeToLive", tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt("tcpKeepAliveTimeout", tcpKeepAliveTimeout);
		
		// debugLog can only be switched on here, never off.
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		if (logger.isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Drops the query before testing, so "/app/s.f4m?x=1" is judged as "/app/s.f4m". The base rule
	 * is tried first, and any path containing ".abst/" (a fragment request) is accepted in
	 * addition.
	 */
	public boolean canHandle(String path)
	{
		int qsPos = path.indexOf("?");
		if (qsPos >= 0)
			path = path.substring(0, qsPos);
		
		boolean canHandle = super.canHandle(path);
		if (!canHandle)
			canHandle = path.indexOf(".abst/") >= 0;
		if (debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info("HTTPStreamerAdapterSanJoseStreaming.canHandle["+path+"]: "+canHandle);
		return canHandle;
	}
	
	/**
	 * A message of type 3 brings no new client request: it either retries the request parked on
	 * the connection or checks the connection for idleness. Any other type is a real request and
	 * goes to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long now = System.currentTimeMillis();

		if (request.getType() == 3)
		{
			RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

			// The parked request is cleared before the replay. If the handler still cannot answer,
			// it parks the request again and isPendingRequest turns true.
			RtmpRequestMessage pendingRequest = info.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(now, session, pendingRequest, response);
				// A request still unanswered after requestTimeout is cleared and answered 404.
				// With the 8000 default, a request created at 1000 and replayed at 9001 gets 404;
				// replayed at 9000 it stays parked.
				if (info.isPendingRequest() && now-pendingRequest.getCreateTime() > requestTimeout)
				{
					WMSLoggerFactory.getLogger(null).warn("HTTPStreamerAdapterSanJoseStreaming.service: Request timeout: " + requestTimeout);
					pendingRequest = info.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				// Idle housekeeping, which runs only when no request is parked.
				long idleTime = now-session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				boolean abort = false;
				// Nothing is queued for writing, so the stalled-write tracker is reset to -1.
				if (scheduledWriteBytes <= 0)
				{
					info.setLastBytesToWriteBytes(-1);
					// A "Connection: close" client is closed after tcpTimeToLive of idleness.
					// abort stays false in that case, so its HTTP sessions are still touched
					// below. A keep-alive client is closed after tcpKeepAliveTimeout and its
					// sessions are not touched.
					if (info.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							
							session.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							abort = true;
						}
					}
				}
				else
				{
					// Detects stalled writes. Whenever the queued byte count changes, the count
					// and the time are recorded. If the same count persists longer than
					// tcpKeepAliveTimeout, the connection is closed. For example, 4096 bytes
					// queued at t=0 and still 4096 at t=5001 closes it under the 5000 default.
					long lastBytesToWriteBytes = info.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = info.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledWriteBytes)
					{
						info.setLastBytesToWriteBytes(scheduledWriteBytes);
						info.setLastBytesToWriteTimecode(now);
					}
					else
					{
						if (now-lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							abort = true;
						}
					}					
				}
				
				// Touching the HTTP sessions bound to this connection keeps them alive while the
				// connection itself stays open.
				if (!abort)
				{
					// touch http sessions
					Set<IHTTPStreamerSession> httpSessions = info.getHTTPSession();
					for(IHTTPStreamerSession httpSession : httpSessions)
					{
						httpSession.touch(now);
					}
				}
			}
		}
		else
		{
			serviceMsg(now, session, request, response);
		}
	}	
	
	/**
	 * Normalises the path, records the Connection header on the connection info, and routes by
	 * suffix. Any exception is logged and swallowed, so the response is left as far as it was
	 * built.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
			
			String rawURI = request.getPath();
		
			// Removes the trailing slash of "…abst/" so the path routes as a bootstrap request
			// (ends with ".abst") and not as a fragment (contains ".abst/").
			if (rawURI.endsWith(".abst/"))
				rawURI = rawURI.substring(0, rawURI.length()-1);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(null).info("HTTPStreamerAdapterSanJoseStreaming.service: " + rawURI);
			
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();

			String rangeHeader = httpRequest.getHeader("range");
			
			String connectionHeader = httpRequest.getHeader("connection");
			// The flag is stored on the connection info, where service() reads it in its idle
			// check.
			boolean closeOnIdle = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase("close"))
				closeOnIdle = true;
			
			info.setCloseOnIdle(closeOnIdle);

			// The query is stripped only for routing. The handlers read the full URI again from
			// the "context" header.
			int qsPos = rawURI.indexOf("?");
			if (qsPos >= 0)
				rawURI = rawURI.substring(0, qsPos);

			// The order of tests matters: a path ending in ".f4m" or ".abst" is a playlist, then a
			// path containing ".abst/" is a fragment, then crossdomain.xml is served. Any other
			// path gets no response code or body from this method.
			if (rawURI.endsWith(".f4m") || rawURI.endsWith(".abst"))
			{
				onPlaylist(now, session, vhost, httpRequest, httpResponse, rawURI.endsWith(".f4m"));
			}
			else if (rawURI.indexOf(".abst/") >= 0)
			{
				onMediaFile(now, session, vhost, httpRequest, httpResponse);
			}
			else if (rawURI.endsWith("crossdomain.xml"))
			{
				onCrossdomain(now, session, vhost, httpRequest, httpResponse);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).error("HTTPStreamerAdapterSanJoseStreaming.service: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Fills a new session from the request headers. For a Host header "media:1935" it stores the
	 * IP "media" and port 1935. If the part after the colon does not parse, the server port is
	 * kept but the host is still cut at the colon.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String st)
	{
		IHTTPStreamerSession httpStreamerSession = new HTTPStreamerSessionSanJose();
		
		httpStreamerSession.setReferrer(req.getHeader("referrer"));				
		
		String ipHeader = req.getHeader("host");
		int port = req.getServerPort();
		if (ipHeader != null)
		{
			int colonPos = ipHeader.indexOf(":");
			if (colonPos >= 0)
			{
				try
				{
					port = Integer.parseInt(ipHeader.substring(colonPos+1));
				}
				catch(Exception e){}
				ipHeader = ipHeader.substring(0, colonPos);
			}
		}
		httpStreamerSession.setServerIp(ipHeader);
		httpStreamerSession.setServerPort(port);

		// The "context" header holds the request URI. It is URL-decoded before being split on '?'.
		// Because the test is qsPos > 0, a '?' at position 0 leaves the whole string as the URI
		// with no query.
		String uri = req.getHeader("context");
		String queryStr = null;
		if (uri != null)
		{
			uri = HTTPStreamerUtils.urlDecode(uri);			
			int qsPos = uri.indexOf("?");
			if (qsPos > 0)
			{
				queryStr = uri.substring(qsPos+1);
				uri = uri.substring(0, qsPos);
			}
		}
		httpStreamerSession.setUri(uri);
		httpStreamerSession.setQueryStr(queryStr);
		httpStreamerSession.setUserAgent(req.getHeader("user-agent"));
		httpStreamerSession.setCookieStr(req.getHeader("cookie"));
		httpStreamerSession.addStreamDomainStr(st);

		// All the headers are set before the base overload is called with the id from the URL,
		// which is null for a first request.
		createSession(httpStreamerSession, appInstance, sessionId);
		return httpStreamerSession;		
	}

	/**
	 * Lazily expands ${com.lanteza.wms.context.VHost} and ${com.lanteza.wms.context.VHostConfigHome}.
	 * Before a vhost is set, the unexpanded path is returned.
	 */
	public File getCrossdomainFile()
	{
		// Expansion runs once. Later calls reuse the expanded path even if the vhost changes. For
		// example, with a home path H the default becomes "H/conf/crossdomain.xml".
		if (!crossdomainResolved && vhost != null)
		{
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("com.lanteza.wms.context.VHost", vhost.getName());
			paramMap.put("com.lanteza.wms.context.VHostConfigHome", vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, paramMap);		
			crossdomainResolved = true;
		}
		return new File(crossdomainPath);
	}

	/**
	 * Serves the cached crossdomain text and reloads it when it was never loaded or is older than
	 * CROSSDOMAIN_READ_FREQUENCY. A missing file leaves the old text and the old timestamp in
	 * place, so the file's existence is checked on every request until it appears.
	 */
	public void onCrossdomain(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			if (crossdomainStr == null || now-lastCrossdomainRead > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				if (crossdomainFile.exists())
				{
					BufferedReader br = null;
					try
					{
						// Lines are joined with "\n", so every line, the last included, ends in a
						// newline whatever line endings the file used.
						StringBuffer sb = new StringBuffer();
						br = new BufferedReader(new FileReader(crossdomainFile));
						String line = null;
						while ((line = br.readLine()) != null)
							sb.append(line + "\n");
						// The cache is replaced only after the whole file has been read. A read
						// error keeps the previous text, but the timestamp is still updated below.
						crossdomainStr = sb.toString();
					}
					catch(Exception e) {}
					finally
					{
						if (br != null)
							try { br.close(); } catch (Exception e) {}
					}
					lastCrossdomainRead = now;
				}
			}
			
			// A null or empty cache is answered with 404, so an empty file behaves like a missing
			// one.
			boolean exists = true;
			if (crossdomainStr == null)
				exists = false;
			else if (crossdomainStr.length() == 0)
				exists = false;
			
			try
			{
				if (exists)
				{
					resp.setHeader("Content-Type", "text/xml");
					OutputStream out = resp.getOutputStream();
					// getBytes() uses the platform default charset.
					out.write(crossdomainStr.getBytes());
				}
				else
				{
					resp.setResponseCode(404);
				}					
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).error(CLASSNAME + ".onCrossdomain: " + e.toString());
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).error(CLASSNAME + ".onCrossdomain: " + e.toString());
			e.printStackTrace();
		}
	}

	public void onPlaylist(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp, boolean isF4m)
	{
		// hasResponse and isPending decide the tail after the try. If a response was written,
		// nothing more is done; if the source is not ready, the request is parked; otherwise the
		// answer is 404. Each "break process" jumps to that tail. The early returns for 403 skip
		// it, because the response code is already set.
		boolean hasResponse = false;
		boolean isPending = false;
		
		RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

		// Kept outside the try so the tail can stamp the session id onto a parked request.
		String sessionId = null;
		
		process:
		try
		{
			String uri = req.getHeader("context");			
			
			if (uri != null)
			{
				uri = HTTPStreamerUtils.urlDecode(uri);
				
				if (uri.endsWith(".abst/"))
					uri = uri.substring(0, uri.length()-1);				
				
				// Mode 1 is used for manifest and bootstrap URLs; onMediaFile passes 2 for
				// fragment URLs.
				SanJoseStreamingURL sanjoseURL = new SanJoseStreamingURL(uri, 1);				
				if (sanjoseURL != null)
				{
					String appName = sanjoseURL.getAppName();
					String appInstanceName = sanjoseURL.getAppInstanceName();
					String streamName = sanjoseURL.getStreamName();
					String ipHeader = req.getHeader("host");
					String queryStr = sanjoseURL.getQueryStr();

					// playlistQueryStr is built before the session id is put into queryStrMap, so
					// the id does not reach the {query} substitution through it.
					Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
        			String playlistQueryStr = HTTPUtils.assembleQueryStr(queryStrMap);
					
					String abstStreamName = null;
					
					// For playlists the DVR id comes from the query. onMediaFile takes it from the
					// path instead.
					String dvrId = determineDvrId(queryStrMap);					
					
					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn("HTTPStreamerAdapterSanJoseStreaming.onPlaylist: Application context not loaded [" + uri + "]: " + appName + "/" + appInstanceName);
					}
					else
					{
						IApplicationInstance appInstance = appContext.getAppInstance();
						
						setThreadContext(appInstance);
						
						// The stream-domain string is later checked against the session with
						// isValidStreamDomainStr.
						String st = getStreamDomainStr(appInstance, streamName);
						String inBitrateStr = null;
												
						HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
						
						boolean isDVR = isDvr(appInstance, dvrId);
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						IHTTPStreamerSession httpSession = null;
						
						if (!isF4m)
						{
							// Only bootstrap URLs carry a session id and bitrate. A manifest
							// request starts a new session, unless it is a parked one replayed.
							SanJoseFragmentId sanjoseFragmentId = SanJoseFragmentId.parseURL(uri, false);
							// A bitrate of 0 or less leaves inBitrateStr null.
							if (sanjoseFragmentId != null)
							{
								sessionId = sanjoseFragmentId.getSessionId();
								if (sanjoseFragmentId.getBitrate() > 0)
									inBitrateStr = sanjoseFragmentId.getBitrate() + "";
									
								if (sessionId != null)
									httpSession = httpContext.getSessions().getSession(sessionId);
							}
						}
						
						// A request parked after its session was made takes that session again
						// when it is replayed, so a retry makes no new session.
						if (httpSession == null && req.getHeader("wowzasessionid") != null)
							httpSession = httpContext.getSessions().getSession(req.getHeader("wowzasessionid"));
						
						ILiveStreamPacketizer liveStreamPacketizer = null;
						
						// For a live repeater, the streams are started and their readiness is
						// checked before any session is created. A stream that is not ready parks
						// the request, and the replay retries the whole check. For a SMIL index
						// the loop keeps going past a pending rendition so that every rendition
						// gets started.
						if (isRepeater && isLive)
						{
							MediaStreamMap streamTable = appInstance.getStreams();
							
							// Resolved without a session here. It is resolved again after the
							// session exists.
							HTTPStreamerStreamNameParts parts = resolveStreamName(null, appInstance, isRepeater, streamName);
							if (parts.resolvedName == null)
								break process;
							
							if (parts.streamExt.equals("smil"))
							{
								IHTTPStreamerSanJoseIndex indexData = null;
								if (httpSession != null)
									indexData = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
								else
									indexData = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, parts.streamExt, parts.resolvedName);
								
								if (indexData == null)
									break process;
								
								List<String>streamNames = indexData.getStreamNames();
								for(String smilStreamName : streamNames)
								{
									String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, smilStreamName);
									if (isRepeater)
										startLiveStreamRepeat(appContext, mappedStreamName);
									
									liveStreamPacketizer = streamTable.getLiveStreamPacketizer(smilStreamName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										isPending = true;
										continue;
									}
									if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
										isPending = true;
								}
								if (isPending)
									break process;
							}
							else
							{
								if (isRepeater)
									startLiveStreamRepeat(appContext, parts.repeaterName);
								
								liveStreamPacketizer = streamTable.getLiveStreamPacketizer(parts.resolvedName, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									isPending = true;
									break process;
								}
								if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
								{
									isPending = true;
									break process;
								}							
							}
						}

						if (debugLog)
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info("HTTPStreamerAdapterSanJoseStreaming.onPlaylist: sessionId: " + sessionId);
						
						// A session is created only after the repeater check passes, so a parked
						// first request does not leave a session behind.
						boolean isFirstRequest = false;
						if (httpSession == null)
						{
							isFirstRequest = true;
							httpSession = createSession(req, appInstance, sessionId, st);
						}

						// Resolved again with the session, which the repeater pre-check did not
						// have.
						HTTPStreamerStreamNameParts parts = resolveStreamName(httpSession, appInstance, isRepeater, streamName);
						if (parts.resolvedName == null)
							break process;
						
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn("HTTPStreamerAdapterSanJoseStreaming.onPlaylist: Should not get here [" + uri + "]: " + appName + "/" + appInstanceName);
							break process;
						}
						
						// The stream name and extension are fixed on the session only when it is
						// created.
						if (isFirstRequest)
						{
							httpSession.setStreamExt(parts.streamExt);
							httpSession.setStreamName(parts.resolvedName);
						}
						
						// sessionId is refreshed from the session so that a park in the tail
						// carries the id that was actually assigned.
						queryStrMap.put("wowzasessionid", httpSession.getSessionId());
						sessionId = httpSession.getSessionId();
												
						// Binds the session to this connection so that service()'s idle check
						// touches it.
						info.addHTTPSession(httpSession);
						
						if (httpSession != null)
						{
							// Validation is attempted only once per session. If markSessionValid
							// leaves the session unvalidated, the request gets a 403.
							if (!httpSession.isValidated())
							{
								httpSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);
								markSessionValid(appInstance, parts.resolvedName, parts.streamExt, queryStr, "sanjose", httpSession, req.getRemoteAddr());
								// session type: 1 = live, 2 = VOD
								httpSession.setSessionType(isLive ? 1 : 2);
							}
							httpSession.touch(now);
						}
							
						if (!httpSession.isValidated())
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn("HTTPStreamerAdapterSanJoseStreaming.onPlaylist: Over license limit");
							resp.setResponseCode(403);
							hasResponse = true;
							return;
						}	
						
						// Runs only for a new session, and only after it has been validated.
						if (isFirstRequest)
							notifySessionCreate(httpSession, appInstance);
						
						if (!httpSession.isAcceptSession())
						{
							resp.setResponseCode(403);
							hasResponse = true;
							return;
						}
							
						if (!httpSession.isValidStreamDomainStr(st))
						{
							resp.setResponseCode(403);
							hasResponse = true;
							return;
						}
						

						// The user query is appended after the request query, with '&' between
						// them when the request query is not empty. For example, "a=1" with user
						// query "u=2" gives "a=1&u=2".
						String sessionQueryStr = httpSession.getUserQueryStr();
						if (sessionQueryStr != null)
        				{
							if(playlistQueryStr.length()>0)
								playlistQueryStr += "&";
	        				if (sessionQueryStr != null)
	        					playlistQueryStr += sessionQueryStr;
        				}
						
						// Each branch below sets either playlist (manifest text) or abstData
						// (bootstrap bytes). Text is converted to bytes further down.
						String playlist = null;
						byte[] abstData = null;

						String outBitrateStr = "";
						// The DVR time comes from "time", or from 0 plus "delta" because
						// startTimestamp is 0; when both are given, a warning is logged and
						// "delta" wins. For example, delta=30000 gives t=30000. A playlist that is
						// not ready or is empty parks the request.
						if (isDVR)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).info("We're in DVR!");
							MediaStreamMap streamTable = appInstance.getStreams();
							long startTimestamp = 0;
							long t = 0;
							
							if (queryStrMap.containsKey("delta") && queryStrMap.containsKey("time"))
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn(CLASSNAME + ".onPlaylist()  Either 'delta' or 'time' param should be specified.");

							if (queryStrMap.containsKey("delta")) 
							{
								long delta = parseLongQueryParam(queryStrMap, "delta");
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).info("delta="+delta);
								t = startTimestamp + delta;
							} 
							else if (queryStrMap.containsKey("time"))
							{
								t = parseLongQueryParam(queryStrMap, "time");
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).info("t="+t);
							} 
							else
							{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).info("t= 0");
							}	
							if(!dvrPlayerAdapter.isPlaylistReady(uri, appInstance, dvrId, streamName, t)) {
								isPending = true;
								break process;
							}
							if(dvrPlayerAdapter.isPlaylistEmpty(uri, appInstance, dvrId, streamName, t)) {
								isPending = true;
								break process;
							}	
                            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).info("DVR isF4M:"+isF4m);
                            playlist = dvrPlayerAdapter.getAbsolutePlaylist(uri, appInstance, dvrId, streamName, t); 
							
						}
						else if (isLive)
						{
							MediaStreamMap streamTable = appInstance.getStreams();
							
							// A SMIL index lists the renditions. Their names are added to the
							// session's accepted stream domains, and a repeater locks those
							// streams for the session.
							if (parts.streamExt.equals("smil"))
							{
								IHTTPStreamerSanJoseIndex indexData = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
								if (indexData == null)
									break process;
								
								if (httpSession != null)
								{
									List<String> streamNames = indexData.getStreamNames();
									httpSession.addStreamDomainStrs(streamNames);
									if (isRepeater)
										httpSession.lockRepeaterStreams(streamNames, this.liveStreamPacketizer, liveStreamRepeater, appContext.getStreamTypeStr());
								}
								
								// The multi-bitrate manifest needs every rendition's packetizer to
								// be present and ready. A missing packetizer parks the request on
								// a repeater, but on any other application it is logged and ends
								// in 404 because isPending stays false.
								if (isF4m)
								{
									Map<String, LiveStreamPacketizerSanJose> liveStreamPacketizers = new HashMap<String, LiveStreamPacketizerSanJose>();
									boolean notReady = false;
									Iterator<String> streamNameIter = indexData.getStreamNames().iterator();
									while(streamNameIter.hasNext())
									{
										String activeStreamName = streamNameIter.next();
										
										liveStreamPacketizer = streamTable.getLiveStreamPacketizer(activeStreamName, this.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											notReady = true;
											if (isRepeater)
											{
												isPending = true;
												continue;
											}
											
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn("HTTPStreamerAdapterSanJoseStreaming.getAppInstance: Stream not found [" + uri + "]: " + parts.resolvedName);
											continue;
										}
										if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
										{
											notReady = true;
											isPending = true;
											continue;
										}
										
										liveStreamPacketizers.put(activeStreamName, (LiveStreamPacketizerSanJose)liveStreamPacketizer);
									}
									
									if (notReady)
										break process;
									
									playlist = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(parts.resolvedName, indexData, liveStreamPacketizers);
								}
								else
								{
									// A bootstrap request serves one rendition, chosen by the
									// bitrate in the URL. When no rendition maps, abstData stays
									// null and the request ends in 404, or is parked on a
									// repeater.
									String mappedStreamName = indexData.bitrateStrToStreamName(inBitrateStr);
									if (mappedStreamName != null)
									{
										abstStreamName = mappedStreamName;
										liveStreamPacketizer = streamTable.getLiveStreamPacketizer(mappedStreamName, this.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											if (isRepeater)
											{
												isPending = true;
												break process;
											}
											
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn("HTTPStreamerAdapterSanJoseStreaming.getAppInstance: Stream not found [" + uri + "]: " + parts.resolvedName);
											break process;
										}
										
										// The first bootstrap request for a rendition in a session
										// gets the start data and later ones get the full data.
										// The rendition is recorded as seen only after a
										// successful write.
										if (!((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(abstStreamName))
											abstData = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getABSTFullData();
										else
											abstData = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getABSTStartData();
									}
								}
							}
							else
							{
								abstStreamName = parts.resolvedName;
								liveStreamPacketizer = streamTable.getLiveStreamPacketizer(parts.resolvedName, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeater)
									{
										isPending = true;
										break process;
									}
									
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn("HTTPStreamerAdapterSanJoseStreaming.getAppInstance: Stream not found [" + uri + "]: " + parts.resolvedName);
									break process;
								}	
								if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
								{
									isPending = true;
									break process;
								}
								// A plain stream gives manifest text for ".f4m" or bootstrap bytes
								// otherwise.
								if (isF4m)
									playlist = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getPlaylistStr();
								else
								{
									if (!((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(abstStreamName))
										abstData = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getABSTFullData();
									else
										abstData = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getABSTStartData();
								}
							}
						}
						else
						{
							// For VOD the session's index supplies the manifest text, or the
							// bootstrap bytes for the requested bitrate, which may be null.
							IHTTPStreamerSanJoseIndex indexData = ((HTTPStreamerSessionSanJose)httpSession).getIndex(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
							if (indexData == null)
								break process;
							
							if (isF4m)
								playlist = indexData.getPlaylistStr();
							else
								abstData = indexData.getABSTData(inBitrateStr);
						}
						
						if (playlist != null)
						{
							// '&' is escaped as "&amp;" because the substituted query goes into an
							// XML manifest. A non-empty query gets a leading '?'.
							String queryStrEscaped = playlistQueryStr.replace("&", "&amp;");
							playlist = playlist.replace("{query}", queryStrEscaped.length()>0 ? "?"+queryStrEscaped : "");
							// Example: the query "a=1&b=2" becomes "?a=1&amp;b=2" in the manifest.
							// {session-id} lets the manifest's URLs carry the session back on
							// later requests.
							playlist = playlist.replace("{session-id}", httpSession.getSessionId());
						}
						
						String contentType = "";
						if (playlist != null)
						{
							// A manifest is encoded as UTF-8. Other playlist text uses ISO-8859-1,
							// one byte per character.
							abstData = playlist.getBytes(isF4m ? java.nio.charset.StandardCharsets.UTF_8 : java.nio.charset.StandardCharsets.ISO_8859_1);
							contentType = "text/xml";
						}
						else
						{
							contentType = "binary/octet";
						}
						
						// With nothing to send, a repeater parks the request and any other
						// application gets a 404.
						if (abstData == null)
						{
							if (isRepeater)
								isPending = true;
						}
						else
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info(contentType + ":\n" + DebugUtils.formatBytes(abstData));

							resp.setHeader("Content-Type", contentType);
							resp.setHeader("Cache-Control", "no-cache");
							resp.setHeader("Date", getHTTPDate());
							
							OutputStream out = resp.getOutputStream();
							
							out.write(abstData);
							hasResponse = true;
							
							
							// The first-request mark is set only after bytes were written, so a
							// failed bootstrap request still gets the start data when retried.
							if(isF4m == false && abstStreamName != null) {
								((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(abstStreamName); 
							}
							
							// The byte count is the body length plus the response header size.
							if (abstData != null && httpSession != null)
								httpSession.getIOPerformanceCounter().incrementMessagesOut(abstData.length+resp.getHeaderSize(), 1L);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).error("HTTPStreamerAdapterSanJoseStreaming.onPlaylist: " + e.toString());
			e.printStackTrace();
		}
		if (!hasResponse)
		{
			if (isPending)
			{
				// The raw RTMP request is stored so that service() can replay it on the next type
				// 3 tick, with the id of the session made for it.
				if (sessionId != null)
					((HTTPStreamerRequest)req).getRTMPRequest().setHeader("wowzasessionid", sessionId);
				info.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				// This is reached after a "break process" without a pending source, after an
				// exception, or when the URI was missing or had no application context.
				resp.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Serves one media fragment. The session named in the fragment URL is used, or a new one is
	 * created at once. isPending is never set in this method, so every fragment that is not served
	 * ends in 404 and none is parked.
	 */
	public void onMediaFile(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean hasResponse = false;
		boolean isPending = false;
		
		RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

		process:
		try
		{
			String uri = req.getHeader("context");
			if (uri != null)
			{
				uri = HTTPStreamerUtils.urlDecode(uri);
				if (debugLog)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info("onMediaFile: " + uri);
								
				// Mode 2 parses a fragment URL. onPlaylist uses mode 1.
				SanJoseStreamingURL sanjoseURL = new SanJoseStreamingURL(uri, 2);				
				if (sanjoseURL != null)
				{
					String appName = sanjoseURL.getAppName();
					String appInstanceName = sanjoseURL.getAppInstanceName();
					String streamName = sanjoseURL.getStreamName();
					String queryStr = sanjoseURL.getQueryStr();
					Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
					
					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn("HTTPStreamerAdapterSanJoseStreaming.onMediaFile: Application context not loaded [" + uri + "]: " + appName + "/" + appInstanceName);
					}
					else
					{
						IApplicationInstance appInstance = appContext.getAppInstance();
						
						setThreadContext(appInstance);

						String st = getStreamDomainStr(appInstance, streamName);
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						// For fragments the DVR id is read from the path segment that precedes the
						// fragment name.
						String dvrId = parseUrlForDvr(uri);
						boolean dvr = isDvr(appInstance, dvrId);
						
						SanJoseFragmentId sanjoseFragmentId = SanJoseFragmentId.parseURL(uri, true);
						String sessionId = sanjoseFragmentId.getSessionId();
						// Defaults to "0" when the URL carries no positive bitrate. The SMIL
						// branch maps that string to a rendition.
						String inBitrateStr = "0";
						if (sanjoseFragmentId.getBitrate() > 0)
							inBitrateStr = sanjoseFragmentId.getBitrate() + "";
						
						HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
						IHTTPStreamerSession httpSession = null;
						if (sessionId != null)					
							httpSession = httpContext.getSessions().getSession(sessionId);
						
						boolean isFirstRequest = false;
						if (httpSession == null)
						{
							isFirstRequest = true;
							httpSession = createSession(req, appInstance, sessionId, st);
						}

						HTTPStreamerStreamNameParts parts = resolveStreamName(httpSession, appInstance, isRepeater, streamName);
						if (parts.resolvedName == null)
							break process;

						if (isFirstRequest)
						{
							httpSession.setStreamExt(parts.streamExt);
							httpSession.setStreamName(parts.resolvedName);
						}
						
						boolean isActive = true;
						// session type: 0 = not set, 1 = live, 2 = VOD
						int sessionType = 0;
						
						if (httpSession != null)
						{
							if (!httpSession.isValidated())
							{
								markSessionValid(appInstance, parts.resolvedName, parts.streamExt, queryStr, "sanjose", httpSession, req.getRemoteAddr());
							}
							
							httpSession.touch(now);							
							
							// An inactive session skips the fragment lookup, so it gets neither a
							// 403 nor data and ends in 404.
							isActive = httpSession.isActive();
							sessionType = httpSession.getSessionType();											

							info.addHTTPSession(httpSession);
						}

						if (!httpSession.isValidated())
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn("HTTPStreamerAdapterSanJoseStreaming.onMediaFile: Over license limit");
							resp.setResponseCode(403);
							hasResponse = true;
							return;
						}	

						if (isFirstRequest)
							notifySessionCreate(httpSession, appInstance);

						if (!httpSession.isValidStreamDomainStr(st))
						{
							resp.setResponseCode(403);
							hasResponse = true;
							return;
						}
						
						if (isActive)
						{
							if (!httpSession.isAcceptSession())
							{
								resp.setResponseCode(403);
								hasResponse = true;
								return;
							}
							
							int fragIdx = uri.lastIndexOf("/");
							if (fragIdx >= 0)
							{
								String fragmentId = uri.substring(fragIdx+1);
								int queryStrIdx = fragmentId.indexOf("?");
								if (queryStrIdx >= 0)
									fragmentId = fragmentId.substring(0, queryStrIdx);
								// A session without a recorded type falls back to live (1) or VOD
								// (2) according to the application.
								if (sessionType == 0)
									sessionType = isLive ? 1 : 2;
								
								LiveStreamPacketizerSanJoseChunk chunk = null;
								// The DVR store is checked first, whatever the session type. After
								// that, type 2 reads from the VOD index and anything else reads
								// from the live packetizer.
								if (dvr) {
									MediaStreamMap streamTable = appInstance.getStreams();
									chunk = getDvrSanJoseFragments(streamTable, dvrId, streamName, sanjoseFragmentId.getFragmentId() );
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn("Cool.  Chunk from DVR!  chunk=" + chunk);
								}
								else if (sessionType == 2)
								{
									IHTTPStreamerSanJoseIndex indexData = httpSession == null ? null : ((HTTPStreamerSessionSanJose)httpSession).getIndex(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
									if (indexData == null)
										break process;
									
									// The chunk is looked up by the bitrate and the fragment
									// number from the URL, and the result is passed to
									// logVODChunk.
									chunk = indexData.getChunk(sanjoseFragmentId.getBitrate(), sanjoseFragmentId.getFragmentId());
									((HTTPStreamerSessionSanJose)httpSession).logVODChunk(chunk);
								}	
								else
								{
									MediaStreamMap streamTable = appInstance.getStreams();
									
									ILiveStreamPacketizer liveStreamPacketizer = null;
									// For SMIL live streams the rendition comes from the URL
									// bitrate. When no rendition maps, the packetizer stays null,
									// the chunk stays null, and the request gets a 404.
									if (parts.streamExt.equals("smil"))
									{
										HTTPStreamerSessionSanJose httpSessionSanJose = (HTTPStreamerSessionSanJose)httpSession;
										IHTTPStreamerSanJoseIndex indexData = httpSessionSanJose.getIndexLive(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
										String mappedStreamName = indexData.bitrateStrToStreamName(inBitrateStr);
										if (mappedStreamName != null)
										{
											liveStreamPacketizer = streamTable.getLiveStreamPacketizer(mappedStreamName, this.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn("HTTPStreamerAdapterSanJoseStreaming.getAppInstance: Stream not found [" + uri + "]: " + parts.resolvedName);
												break process;
											}										
										}
									}
									else
									{
										liveStreamPacketizer = streamTable.getLiveStreamPacketizer(parts.resolvedName, this.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn("HTTPStreamerAdapterSanJoseStreaming.getAppInstance: Stream not found [" + uri + "]: " + parts.resolvedName);
											break process;
										}										
									}
									
									if (liveStreamPacketizer != null)
									{
										// When the fragment is not in the packetizer and
										// fragment-error debugging is on, the packetizer's
										// available range is logged. For example, a request for 57
										// while the packetizer holds 60-72 logs "req:57
										// range:60-72".
										chunk = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkByIndex(sanjoseFragmentId.getFragmentId());
										if (chunk != null) {
											((HTTPStreamerSessionSanJose)httpSession).logLiveChunk(chunk);
										} else {
											if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors()) {
												long [] range = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkRange();
												WMSLoggerFactory.getLogger(ModuleCore.class).info("HTTPStreamerAdapterSanJoseStreaming.onMediaFile[" + appInstance.getContextStr() + ":" + streamName + "] Missing chunk: req:" + sanjoseFragmentId.getFragmentId() + " range:" + range[0] + "-" + range[1]);
											}
										}
									}
								}
								
								
								if (chunk != null)
								{
									// checkAndSetPlayLogged makes the play event be logged only
									// once per session.
									if (!httpSession.checkAndSetPlayLogged()) {
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, httpSession.getStream(), "stream", "play", 200, httpSession.getStreamName());
									}
									
									resp.setHeader("Content-Type", "video/mp4");
									resp.setHeader("Cache-Control", chunk.isCacheable() ? "public" : "no-cache");
									resp.setHeader("Date", getHTTPDate());
									
									OutputStream out = resp.getOutputStream();
									IFasterByteArrayWriteReference fastByteArrayOutputStream = null;
									// When the output stream supports it, blocks are written
									// through the faster write interface; otherwise the plain
									// write(buffer, offset, len) is used.
									if (out instanceof IFasterByteArrayWriteReference) {
										fastByteArrayOutputStream = (IFasterByteArrayWriteReference)out;
									}
									
									List<LiveStreamingSanJoseBlock> mp4VideoClipBlocks = chunk.getBlockList();
									
									// The sum of the block lengths is the body size. The stream
									// counter gets the body only, while the session counter also
									// adds the header size.
									int messageSize = 0;
									for(LiveStreamingSanJoseBlock block : mp4VideoClipBlocks)
									{
										if (fastByteArrayOutputStream != null) {
											fastByteArrayOutputStream.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
										} else {
											out.write(block.getBuffer(), block.getOffset(), block.getLen());	
										}
										messageSize += block.getLen();
									}
									
									if (httpSession != null)
									{
										IMediaStream httpStreamerStream = httpSession.getStream();
										if (httpStreamerStream != null)
											httpStreamerStream.getMediaIOPerformance().incrementMessagesOut(messageSize, 1L);
										
										httpSession.getIOPerformanceCounter().incrementMessagesOut(messageSize+resp.getHeaderSize(), 1L);
									}									
									hasResponse = true;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).error("HTTPStreamerAdapterSanJoseStreaming.onMediaFile: " + e.toString());
			e.printStackTrace();
		}
		if (!hasResponse)
		{
			if (isPending)
			{
				info.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}		
	}
	
	
	
	/**
	 * Builds one fragment from the DVR store by pairing the video and audio entries that share the
	 * fragment index. fragmentIndex is narrowed to int for the store lookups.
	 */
	private LiveStreamPacketizerSanJoseChunk getDvrSanJoseFragments(MediaStreamMap streamTable, String dvrId, String streamName,
			long fragmentIndex) {
		
		// The store is looked up by DVR id. A null store leaves all four entries and chunks null,
		// and they are still passed to convertDvrChunks.
		WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class);
		logger.info(String.format("%s.getDvrSanJoseFragments: get DVR for A/V %s.", CLASSNAME, fragmentIndex));
		IDvrStore dvr = streamTable.getDvrStore(dvrId, false);
		logger.info(String.format("%s.getDvrSanJoseFragments: dvr=%s", CLASSNAME, dvr));
		// The two stream-type codes used in the store lookups below, kept under the names declared
		// here.
		final int STREAM_TYPE_A = 8; 
		final int STREAM_TYPE_V = 9;
		
		DvrChunk vChunk=null, aChunk = null;
		DvrManifestEntry vEntry = null, aEntry = null;

		if(dvr != null) {
			// fragmentIndex is cast to int, so a value above Integer.MAX_VALUE would wrap.
			vEntry = dvr.getDvrEntryByIndex(streamName, STREAM_TYPE_V, (int)fragmentIndex );
			vChunk = dvr.getDvrChunkByIndex(streamName, STREAM_TYPE_V, (int)fragmentIndex);
			aEntry = dvr.getDvrEntryByIndex(streamName, STREAM_TYPE_A, (int)fragmentIndex);
			aChunk = dvr.getDvrChunkByIndex(streamName, STREAM_TYPE_A, (int)fragmentIndex);
		}
		
		logger.info("HTTPStreamerAdapterSanJoseStreamer.getDvrSanJoseFragments: chunk=" + vChunk);
		
		// The converter's result is cast to the live chunk type so that onMediaFile can write it
		// like a live fragment.
		return (LiveStreamPacketizerSanJoseChunk)dvrPlayerAdapter.convertDvrChunks(vEntry, vChunk, aEntry, aChunk);
	}


	/**
	 * Takes the DVR id from the path segment that precedes the fragment name. For example,
	 * "/app/DVR7_stream.f4m/frag" gives the segment "DVR7_stream.f4m", whose first "_" part "DVR7"
	 * gives the id "7". A segment without the "DVR" prefix, or a URI with no '/', gives null, and
	 * a bare "DVR" gives an empty id.
	 */
	private String parseUrlForDvr(String uri) {
		String dvrId = null;
		
		int fragIdx = uri.lastIndexOf("/");
		if (fragIdx >= 0)
		{
			String pathStr = uri.substring(0, fragIdx);
			String[] pathParts = pathStr.split("[/]");
			if (pathParts.length >= 1)
			{
				String streamNameWithExt = pathParts[pathParts.length-1];
				String[] streamNameParts = streamNameWithExt.split("[_]");
				if(streamNameParts.length>=1 && streamNameParts[0].startsWith("DVR")) {
					dvrId = streamNameParts[0].substring(3);
				}
			}
		}
		
		return dvrId;
	}
}
