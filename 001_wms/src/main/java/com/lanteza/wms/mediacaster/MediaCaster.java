package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Base of the pull receivers: holds the definition, the local stream, the sessions, the reconnect
 * timing and the watchdog state that the receivers share.
 */
public abstract class MediaCaster implements IMediaCaster
{
	protected int mediaCasterType = 0;
	protected String mediaCasterId = null;
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected MediaCasterItem mediaCasterDef = null;
	protected WMSProperties properties = new WMSProperties();
	protected boolean debugLog = false;

	/**
	 * These are milliseconds. init replaces both with the vhost settings, and properties may then
	 * override reconnectWaitTime.
	 */
	protected int streamTimeout = 12000;
	protected int reconnectWaitTime = 3000;
	/**
	 * -1 marks a time that is not set yet.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected boolean streamIsRunning = false;

	/**
	 * Stays -1 until the first attempt, so getReconnectDelay returns 0 before then.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long streamTimeoutLastReset = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;

	private IMediaStream stream = null;
	/**
	 * Guarded by its own monitor, not by lock. The newest session is always the last element.
	 */
	private List<IoSession> sessions = new ArrayList<IoSession>();

	public MediaCaster()
	{
	}

	/**
	 * Properties are the type's MediaCasters.xml properties overlaid with the application's
	 * MediaCaster properties. Timeouts default to the vhost's MediaCasterSettings.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.appInstance = appInstance;
		this.mediaCasterId = streamName;

		MediaCasterSettings settings = appInstance.getVHost().getMediaCasterSettings();
		// Order matters: the application's properties are put second, so they win over the type's.
		properties.putAll(mediaCasterDef.getProperties());
		properties.putAll(((ApplicationInstance)appInstance).getMediaCasterProperties());
		// No property overrides streamTimeout; only reconnectWaitTime and debugLog are read from
		// properties.
		streamTimeout = settings.getStreamTimeout();
		reconnectWaitTime = properties.getPropertyInt("reconnectWaitTime", settings.getReconnectWaitTime());
		debugLog = properties.getPropertyBoolean("debugLog", debugLog);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		// The field is set before listeners are told, so getStream already returns the new stream
		// to them.
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	public void addSession(IoSession session)
	{
		synchronized(sessions)
		{
			sessions.add(session);
		}
	}

	public void removeSession(IoSession session)
	{
		synchronized(sessions)
		{
			sessions.remove(session);
		}
	}

	/**
	 * The most recently added session still open, or null.
	 */
	public IoSession getLastSession()
	{
		synchronized(sessions)
		{
			return sessions.isEmpty() ? null : sessions.get(sessions.size()-1);
		}
	}

	public boolean isCurrentSession(IoSession session)
	{
		// This is an identity comparison. A null session is never current, even when the list is
		// empty.
		return session != null && session == getLastSession();
	}

	/**
	 * Milliseconds still to wait so that connect attempts are at least reconnectWaitTime apart;
	 * 0 before the first attempt.
	 */
	public int getReconnectDelay(long currentTime)
	{
		if (connectLastAttempt < 0)
			return 0;
		// With reconnectWaitTime 3000 and the last attempt 1200 ms ago, this returns 1800. A clock
		// that went backwards gives more than the full wait.
		long delay = reconnectWaitTime - (currentTime - connectLastAttempt);
		return delay > 0 ? (int)delay : 0;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	/**
	 * Restarts the stall clock, so time spent connecting is not counted as missing packets.
	 */
	public void resetStreamTimeout()
	{
		streamMissingTime = -1;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	/**
	 * Records whether packets are flowing; a change is announced to the application's
	 * MediaCaster listeners as stream start or stop.
	 */
	public void setStreamRunning(boolean running)
	{
		// Repeated calls with the same value send nothing, so callers may report the state on
		// every packet.
		if (isStreamIsRunning() == running)
			return;
		setStreamIsRunning(running);
		if (running)
			((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
		else
			((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
	}

	/**
	 * False when the application's validator no longer wants this MediaCaster; the watchdog then
	 * does nothing.
	 */
	public boolean validateMediaCaster()
	{
		IMediaCasterValidateMediaCaster validator = ((ApplicationInstance)appInstance).getMediaCasterValidator();
		return validator == null || validator.validateMediaCaster(this);
	}

	/**
	 * Whether the watchdog may reset a stalled connection.
	 */
	public boolean resetMediaCaster()
	{
		// Gives the same answer as validateMediaCaster unless a subclass overrides it.
		return validateMediaCaster();
	}
}
