package com.lanteza.wms.httpstreamer.model;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

/**
 * Common part of the HTTP streamer adapters: configuration, application context lookup, stream
 * name resolution and session bookkeeping.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	/**
	 * Session protocol codes. countSession maps each one to its vhost counter, and protocolToInt
	 * returns -1 for an unknown name.
	 */
	public static final int SESSIONPROTOCOL_SMOOTH = 0;
	public static final int SESSIONPROTOCOL_CUPERTINO = 1;
	public static final int SESSIONPROTOCOL_SANJOSE = 2;
	public static final int SESSIONPROTOCOL_WEBM = 3;

	/**
	 * Shared by all adapters. newSessionId masks the sign bit off what it draws.
	 */
	private static final Random random = new Random();

	protected String id = null;
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Never null, so setProperties can merge into it and init can read defaults.
	 */
	protected WMSProperties properties = new WMSProperties();

	/** Name of the live stream packetizer definition whose packetizers feed this adapter. */
	protected String liveStreamPacketizer = null;
	/** Name of the repeater packetizer definition used on a live repeater edge. */
	protected String liveStreamRepeater = null;
	/** Extensions (without the dot) of the request paths this adapter serves. */
	protected String[] fileExtensions = {"f4m", "abst"};

	public void setID(String id)
	{
		this.id = id;
	}

	public String getID()
	{
		return id;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/** Merges: keys already present are overwritten, others are kept. */
	public void setProperties(WMSProperties properties)
	{
		// A null argument leaves the current properties unchanged.
		if (properties != null)
			this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getAdapterName()
	{
		// Returns null until setHTTPStreamerItem has been called.
		return httpStreamerItem == null ? null : httpStreamerItem.getName();
	}

	/**
	 * Reads liveStreamPacketizer and liveStreamRepeater (defaults: adapter name + "packetizer" /
	 * "repeater") and fileExtensions (comma-separated).
	 */
	public void init()
	{
		// With no streamer item the name is null, and the defaults become "nullpacketizer" and
		// "nullrepeater".
		String name = getAdapterName();
		liveStreamPacketizer = properties.getPropertyStr("liveStreamPacketizer", name+"packetizer");
		liveStreamRepeater = properties.getPropertyStr("liveStreamRepeater", name+"repeater");
		String extStr = properties.getPropertyStr("fileExtensions", null);
		if (extStr != null)
			fileExtensions = extStr.replace(" ", "").split("[,;|]");
	}

	/** True for crossdomain.xml and for paths whose last segment has one of fileExtensions. */
	public boolean canHandle(String path)
	{
		// Checked first so crossdomain.xml is served whatever the extension list holds.
		if (path.endsWith("crossdomain.xml"))
			return true;
		for(String ext : fileExtensions)
		{
			// The dot is required, so "a.m3u8" matches m3u8 but "am3u8" does not. An empty
			// extension would otherwise match every path that ends in a dot.
			if (ext.length() > 0 && path.endsWith("."+ext))
				return true;
		}
		return false;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpStreamerName)
	{
		// Looks up the context without creating a missing one.
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, httpStreamerName, false);
	}

	/**
	 * The streamer's context in the given application instance (default instance when the name is
	 * null), or null when the application does not exist, does not list this streamer in its
	 * HTTPStreamers, or (create false) has no context yet.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpStreamerName, boolean create)
	{
		try
		{
			if (appName == null || !vhost.applicationExists(appName))
				return null;
			IApplication application = vhost.getApplication(appName);
			if (application == null)
				return null;
			// An empty instance name counts as missing, the same as null.
			if (appInstanceName == null || appInstanceName.length() == 0)
				appInstanceName = "_definst_";
			IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
			if (appInstance == null)
				return null;
			// The cast reaches methods that only ApplicationInstance has. Any other implementation
			// fails here and ends in the catch below.
			ApplicationInstance appInstanceImpl = (ApplicationInstance)appInstance;
			// Only streamers listed for the instance get a context, even when create is true.
			if (!appInstanceImpl.containsHTTPStreamer(httpStreamerName))
				return null;
			return appInstanceImpl.getHTTPStreamerApplicationContext(httpStreamerName, create);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error("HTTPStreamerAdapterBase.getHTTPStreamerAppContext: "+e.toString());
		}
		return null;
	}

	/** Does nothing: the per-thread context is filled only for RTMP clients (Client.setThreadContext). */
	public void setThreadContext(IApplicationInstance appInstance)
	{
	}

	/** The domain a session is bound to: "<app>/<instance>/<stream>". */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// For example, context "live/_definst_" with stream "myStream" gives
		// "live/_definst_/myStream".
		return appInstance.getContextStr()+"/"+streamName;
	}

	public boolean isDvr(IApplicationInstance appInstance, String dvrId)
	{
		// A null id is never a DVR. Otherwise the instance must contain that id.
		return dvrId != null && ((ApplicationInstance)appInstance).containsDvr(dvrId);
	}

	/** Every live stream type ("live", "live-lowlatency", "liverepeater-edge", ...) contains "live". */
	public boolean isLive(IApplicationInstance appInstance)
	{
		String streamType = ((ApplicationInstance)appInstance).getStreamType();
		// The match ignores case and looks for a substring, so "LIVE-lowlatency" also counts.
		return streamType != null && streamType.toLowerCase().indexOf("live") >= 0;
	}

	/** A repeater edge pulls its streams from an origin. */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		String streamType = ((ApplicationInstance)appInstance).getStreamType();
		// Both the prefix and the suffix must match, so "liverepeater-origin" is not an edge.
		return streamType != null && streamType.toLowerCase().startsWith("liverepeater") && streamType.toLowerCase().endsWith("edge");
	}

	/** The DVR store named by the query parameter DVR (any case), or null. */
	public String determineDvrId(Map<String, String> queryStrMap)
	{
		if (queryStrMap == null)
			return null;
		// The map is iterated instead of using get, so "dvr" or "Dvr" also match. With several
		// such keys, the first in map order wins.
		for(Map.Entry<String, String> entry : queryStrMap.entrySet())
		{
			if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("DVR"))
				return entry.getValue();
		}
		return null;
	}

	/** The query parameter as a long, 0 when absent or not a number. */
	public long parseLongQueryParam(Map<String, String> queryStrMap, String name)
	{
		// A missing map or key returns 0 without a warning. Only a malformed value is logged.
		String value = queryStrMap == null ? null : queryStrMap.get(name);
		if (value == null)
			return 0;
		try
		{
			// Whitespace around the number is allowed. A value that overflows a long also falls
			// back to 0.
			return Long.parseLong(value.trim());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).warn("HTTPStreamerAdapterBase.parseLongQueryParam["+name+"]: "+e.toString());
		}
		return 0;
	}

	/**
	 * Resolves the play alias of the URL stream name. streamExt is the "type:" prefix, else the
	 * file extension, else "flv" (lower case). On a repeater, repeaterName is the media caster
	 * name of the resolved stream. resolvedName stays null when the alias provider rejects it.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isRepeater, String streamName)
	{
		HTTPStreamerStreamNameParts parts = new HTTPStreamerStreamNameParts();
		// A null name returns the parts before streamExt is set.
		if (streamName == null)
			return parts;
		// The alias provider may rename or reject the stream. A null result leaves streamExt at
		// flv and repeaterName unset.
		parts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpSession);
		parts.streamExt = "flv";
		if (parts.resolvedName != null)
		{
			String name = parts.resolvedName;
			int colonPos = name.indexOf(":");
			int dotPos = name.lastIndexOf(".");
			if (colonPos > 0 && name.indexOf("://") < 0)
				parts.streamExt = name.substring(0, colonPos).toLowerCase();
			else if (dotPos >= 0 && dotPos > name.lastIndexOf("/"))
				parts.streamExt = name.substring(dotPos+1).toLowerCase();
			if (isRepeater)
				parts.repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, name);
		}
		return parts;
	}

	/** Starts pulling the stream from the origin, with the context's stream type as media caster type. */
	public void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String streamName)
	{
		if (streamName == null)
			return;
		((ApplicationInstance)appContext.getAppInstance()).startMediaCasterStream(streamName, appContext.getStreamTypeStr());
	}

	/**
	 * Registers a new session under sessionId (a new random id when null) with the vhost's
	 * HTTPStreamerContext and records its application instance.
	 */
	public void createSession(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, String sessionId)
	{
		// newSessionId checks the vhost's sessions, so a generated id is not already in use there.
		if (sessionId == null)
			sessionId = newSessionId();
		httpSession.setSessionId(sessionId);
		httpSession.setAppInstance(appInstance);
		// Touched with the creation time so the session's age is measured from now.
		httpSession.touch(System.currentTimeMillis());
		// Registered last, after the id and instance are set, so anyone who finds it in the
		// session list sees both.
		vhost.getHTTPStreamerContext().getSessions().addSession(httpSession);
	}

	/** Creates the protocol's session for a request; each adapter supplies its own session type. */
	protected abstract IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String st);

	protected String newSessionId()
	{
		HTTPStreamerContext.Sessions sessions = vhost.getHTTPStreamerContext().getSessions();
		// Loops until an unused id turns up. With 63 random bits, collisions are rare.
		while (true)
		{
			// Masking clears the sign bit, so ids are decimal strings from 0 to
			// 9223372036854775807.
			String sessionId = Long.toString(random.nextLong() & Long.MAX_VALUE);
			if (sessions.getSession(sessionId) == null)
				return sessionId;
		}
	}

	/**
	 * Records the stream and protocol on the session and, until it is validated, asks the
	 * application instance's connection counter (the validators of every level, as for an RTMP
	 * client) to accept it as a connection of its protocol's type. Accepted, it is registered with
	 * the instance and marked validated; refused, it stays unvalidated. HTTPStreamerContext counts
	 * the disconnect of a validated session when it is removed.
	 */
	public void markSessionValid(IApplicationInstance appInstance, String streamName, String streamExt, String queryStr, String protocol, IHTTPStreamerSession httpSession, String ipAddress)
	{
		// Stream and protocol are updated on every call, even for a session validated earlier.
		httpSession.setStreamName(streamName);
		httpSession.setStreamExt(streamExt);
		httpSession.setSessionProtocol(protocolToInt(protocol));
		// A validated session has already been counted, and counting it again would count it
		// twice.
		if (httpSession.isValidated())
			return;
		// A refused session stays unvalidated, so the next call asks the counter again.
		if (!countSession(appInstance, httpSession.getSessionProtocol(), true))
			return;
		((ApplicationInstance)appInstance).addHTTPStreamerSession(httpSession);
		// Marked only after the instance holds it, so a session validated here is always one the
		// instance has registered.
		httpSession.setValidated(true);
	}

	/**
	 * Asks the instance's connection counter to accept a session of the protocol (false: refused),
	 * or counts the disconnect of an accepted one.
	 */
	public static boolean countSession(IApplicationInstance appInstance, int sessionProtocol, boolean accept)
	{
		// Anything other than smooth, cupertino or webm counts as sanjose, including -1 from an
		// unknown protocol name.
		int connectionType = IVHost.COUNTER_HTTPSANJOSE;
		if (sessionProtocol == SESSIONPROTOCOL_SMOOTH)
			connectionType = IVHost.COUNTER_HTTPSMOOTH;
		else if (sessionProtocol == SESSIONPROTOCOL_CUPERTINO)
			connectionType = IVHost.COUNTER_HTTPCUPERTINO;
		else if (sessionProtocol == SESSIONPROTOCOL_WEBM)
			connectionType = IVHost.COUNTER_HTTPWEBM;

		ConnectionHolder holder = new ConnectionHolder(connectionType, null);
		ConnectionCounter counter = ((ApplicationInstance)appInstance).getConnectionCounter();
		// Accepting returns the counter's verdict. The disconnect path always returns true.
		if (accept)
			return counter.acceptConnection(holder);

		// the instance's part of the control bytes, as for a client's disconnect
		byte[] control = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, control, 0, ModuleConnect.lc.length);
		byte[] r1 = ((BigInteger)MediaStreamBase.sinfo.get("r1")).toByteArray();
		for(int i=0;i<control.length;i++)
			control[i] ^= r1[(11+i)%r1.length];

		counter.disconnect(holder, control);
		return true;
	}

	public static int protocolToInt(String protocol)
	{
		// Names are exact and case-sensitive. Null or any other value gives -1.
		if ("smooth".equals(protocol))
			return SESSIONPROTOCOL_SMOOTH;
		if ("cupertino".equals(protocol))
			return SESSIONPROTOCOL_CUPERTINO;
		if ("sanjose".equals(protocol))
			return SESSIONPROTOCOL_SANJOSE;
		if ("webm".equals(protocol))
			return SESSIONPROTOCOL_WEBM;
		return -1;
	}

	/** HTTP sessions have no listeners, so nobody is told. */
	public void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
	}

	/** The current time as an HTTP date (RFC 1123, GMT). */
	public String getHTTPDate()
	{
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
		// keeps day and month names in English.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		// Without the GMT zone, the text would show local time under a GMT label.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}
}
