package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndexFLV;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndexSmil;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.io.FileRandomAccessReader;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.smil.SmilMediaList;
import com.lanteza.wms.stream.IMediaIndexItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.SmilUtils;

/**
 * One fragment-streaming player session: request details, the stream domains it may use, its
 * state (validated, accepted, active, type 1 live / 2 VOD), IO counters, the renditions that have
 * had their first bootstrap, and its cached live and VOD indexes.
 */
public class HTTPStreamerSessionSanJose implements IHTTPStreamerSession
{
	private String sessionId = null;
	private IApplicationInstance appInstance = null;
	private String referrer = null;
	private String serverIp = null;
	private int serverPort = 0;
	private String uri = null;
	private String queryStr = null;
	private String userAgent = null;
	private String cookieStr = null;
	/** Extra query parameters to hand on to the player; it is never assigned, so getUserQueryStr() returns null. */
	private String userQueryStr = null;
	private String streamExt = null;
	private String streamName = null;
	private String liveStreamingPacketizer = null;
	private IMediaStream stream = null;
	/**
	 * Entries have the form "<context string>/<stream name>" (see addStreamDomainStrs). They are
	 * read and written only under the session lock.
	 */
	private Set<String> streamDomainStrs = new HashSet<String>();
	private List<String> lockedRepeaterStreams = new ArrayList<String>();
	private boolean validated = false;
	private boolean acceptSession = true;
	private boolean active = true;
	private boolean playLogged = false;
	private int sessionType = 0;
	private int sessionProtocol = -1;
	private long lastTouch = 0;
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter ioPerformanceCounterLast = null;
	private IOPerformanceCounter ioPerformanceCounterLast2 = null;
	private Set<String> firstABSTRequests = new HashSet<String>();
	private IHTTPStreamerSanJoseIndex indexLive = null;
	private IHTTPStreamerSanJoseIndex index = null;

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public synchronized void addStreamDomainStr(String streamDomainStr)
	{
		streamDomainStrs.add(streamDomainStr);
	}

	/** Adds the domains of the given stream names in this session's application instance. */
	public synchronized void addStreamDomainStrs(List<String> streamNames)
	{
		for(String name : streamNames)
			streamDomainStrs.add(appInstance.getContextStr()+"/"+name);
	}

	public synchronized boolean isValidStreamDomainStr(String streamDomainStr)
	{
		return streamDomainStrs.contains(streamDomainStr);
	}

	/**
	 * Records the repeater streams this session watches. Keeping them from being shut down while
	 * the session lives needs a repeater lock in the stream map; the names are only recorded.
	 */
	public synchronized void lockRepeaterStreams(List<String> streamNames, String liveStreamPacketizer, String liveStreamRepeater, String streamTypeStr)
	{
		for(String name : streamNames)
		{
			// Each name is recorded once, however often the same stream is locked. The check is a
			// linear scan of the list.
			if (!lockedRepeaterStreams.contains(name))
				lockedRepeaterStreams.add(name);
		}
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public boolean isValidated()
	{
		return validated;
	}

	public void setValidated(boolean validated)
	{
		this.validated = validated;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public void touch(long now)
	{
		lastTouch = now;
	}

	public long getLastTouch()
	{
		return lastTouch;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public boolean isActive()
	{
		return active;
	}

	public void shutdown()
	{
		active = false;
	}

	/** Returns whether the play was already logged, and marks it logged. */
	public synchronized boolean checkAndSetPlayLogged()
	{
		// Reading and setting happen under one lock, so of several concurrent callers only the
		// first gets false and logs the play.
		boolean ret = playLogged;
		playLogged = true;
		return ret;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/** Adds to the total what this session moved since the last call. */
	public synchronized void addIOPerformance(IOPerformanceCounter ioPerformanceCounterTotal)
	{
		// The returned counter is kept and passed back as the baseline on the next call, so each
		// call adds only what came in since the previous one. It is null on the first call.
		ioPerformanceCounterLast = ioPerformanceCounterTotal.addSince(ioPerformanceCounter, ioPerformanceCounterLast);
	}

	/** As addIOPerformance, with its own baseline (for the per-protocol totals). */
	public synchronized void addIOPerformance2(IOPerformanceCounter ioPerformanceCounterTotal)
	{
		// This baseline is kept apart from the one in addIOPerformance, so calls to one method
		// never use up the other's increase.
		ioPerformanceCounterLast2 = ioPerformanceCounterTotal.addSince(ioPerformanceCounter, ioPerformanceCounterLast2);
	}

	public synchronized boolean isFirstABSTRequest(String streamName)
	{
		return !firstABSTRequests.contains(streamName);
	}

	public synchronized void addFirstABSTRequest(String streamName)
	{
		firstABSTRequests.add(streamName);
	}

	/** The live SMIL index of this session, made once. */
	public synchronized IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName)
	{
		// The index is built on the first call from that call's arguments; later calls get it
		// whatever name they pass. A null result is not kept, so a SMIL file that cannot be read
		// is retried on each call.
		if (indexLive == null)
			indexLive = createIndexLive(appContext, httpSession, streamName, streamExt, resolvedName);
		return indexLive;
	}

	/** The renditions of a live SMIL set (a .smil file in the stream storage path) and their bitrates; null when the file cannot be read. */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName)
	{
		String[] nameExt = ModuleUtils.decodeStreamExtension(resolvedName, "smil");
		SmilMediaList mediaList = SmilUtils.parseSmilFile(appContext.getAppInstance(), nameExt[0], nameExt[1]);
		// An empty list is treated like an unreadable file.
		if (mediaList == null || mediaList.size() == 0)
			return null;
		return new HTTPStreamerSanJoseIndexSmil(mediaList);
	}

	/**
	 * The VOD index of this session: the file under the application's stream storage path that the
	 * name's extension (default flv) picks through the vhost's media readers. It comes from the
	 * media index cache when the file is unchanged, and is made and queued there otherwise. The
	 * session keeps it while the file stays unchanged. Null when there is no such file or reader.
	 */
	public synchronized IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName)
	{
		if (resolvedName == null)
			return null;
		try
		{
			ApplicationInstance appInstance = (ApplicationInstance)appContext.getAppInstance();
			String[] nameExt = ModuleUtils.decodeStreamExtension(resolvedName, "flv");
			MediaReaderList.MediaReaderItem mediaReaderDef = appInstance.getVHost().getMediaReaders().getMediaReaderDef(nameExt[1]);
			if (mediaReaderDef == null)
				return null;
			String fileName = nameExt[0];
			// The suffix check ignores case, so "clip.FLV" is not turned into "clip.FLV.flv". A
			// bare "clip" gets the reader's extension in the reader's own case.
			if (!fileName.toLowerCase().endsWith("."+mediaReaderDef.getFileExtension().toLowerCase()))
				fileName += "."+mediaReaderDef.getFileExtension();
			IRandomAccessReader reader = new FileRandomAccessReader(new File(appInstance.getStreamStoragePath(), fileName));
			// The checksum of the file is computed on every call. The kept index is reused only
			// while it matches the checksum stored in that index. The cast assumes every kept
			// index is also an IMediaIndexItem.
			if (index != null && MediaIndexCacheSingleton.toChecksum(reader).equals(((IMediaIndexItem)index).getChecksum()))
				return index;
			// The index is cleared before the existence check, so a changed or deleted file never
			// leaves the old index behind.
			index = null;
			if (!reader.exists())
				return null;

			// A cached item of another index type is not used; a new index is built from the media
			// reader instead.
			IMediaIndexItem item = MediaIndexCacheSingleton.getInstance().get(resolvedName, reader);
			if (item instanceof IHTTPStreamerSanJoseIndex)
				index = (IHTTPStreamerSanJoseIndex)item;
			else
			{
				// The reader class named for this extension is created by reflection. Only
				// HTTPStreamerSanJoseIndexFLV or a subclass can serve fragments.
				Object mediaReader = Class.forName(mediaReaderDef.getBaseClass()).newInstance();
				if (!(mediaReader instanceof HTTPStreamerSanJoseIndexFLV))
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSanJose.class).warn("HTTPStreamerSessionSanJose.getIndex: no fragment index for media reader: "+mediaReaderDef.getBaseClass());
					return null;
				}
				HTTPStreamerSanJoseIndexFLV indexFLV = (HTTPStreamerSanJoseIndexFLV)mediaReader;
				// The cast needs this module's application context. When load returns false,
				// nothing is cached and index stays null.
				if (indexFLV.load(resolvedName, reader, ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getChunkDurationTarget()))
				{
					MediaIndexCacheSingleton.getInstance().addPending(resolvedName, reader, indexFLV);
					index = indexFLV;
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, including an unknown reader class or a failed cast, is logged here and
			// the current index, possibly null, is returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSessionSanJose.class).error("HTTPStreamerSessionSanJose.getIndex: "+e.toString());
		}
		return index;
	}

	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		logChunk("VOD", chunk);
	}

	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		logChunk("live", chunk);
	}

	private void logChunk(String kind, LiveStreamPacketizerSanJoseChunk chunk)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSessionSanJose.class);
		// The message is built only when debug logging is on.
		if (logger.isDebugEnabled())
			logger.debug("HTTPStreamerSessionSanJose["+sessionId+"]: "+kind+" "+chunk);
	}
}
