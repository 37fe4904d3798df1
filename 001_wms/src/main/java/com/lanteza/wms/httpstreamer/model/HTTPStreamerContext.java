/*
 * Tracks a vhost's HTTP streaming sessions by id and tears down idle ones. Sessions keeps the map
 * behind its own lock. init starts a timer that calls expireSessions, which takes idle sessions
 * out under that lock and then tears each one down with removeSession outside it. shutdown cancels
 * the timer and tears down every remaining session the same way. Teardown shuts the session down.
 * Only when the session has an application instance and is validated does it also remove the
 * session from that instance and call countSession with false.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

/**
 * The HTTP streaming sessions of a vhost, by session id. Between init() and shutdown() a timer
 * removes every session that has not been touched for SESSION_TIMEOUT ms: it is shut down and
 * taken out of its application instance.
 */
public class HTTPStreamerContext
{
	public static final long SESSION_TIMEOUT = 30000;
	public static final long SESSION_CHECK_FREQUENCY = 5000;

	/**
	 * Sessions by id.
	 */
	public static class Sessions
	{
		private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();

		public synchronized IHTTPStreamerSession getSession(String sessionId)
		{
			return sessions.get(sessionId);
		}

		public synchronized void addSession(IHTTPStreamerSession session)
		{
			// A second session with the same id replaces the first in the map, and the first is
			// not shut down here.
			sessions.put(session.getSessionId(), session);
		}

		public synchronized List<IHTTPStreamerSession> removeAll()
		{
			List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>(sessions.values());
			// The values are copied before clearing, so the caller gets the only remaining
			// references to these sessions.
			sessions.clear();
			return ret;
		}

		public synchronized List<IHTTPStreamerSession> removeIdle(long now, long timeout)
		{
			List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();
			for(IHTTPStreamerSession session : sessions.values())
			{
				// The comparison is strict: with a timeout of 30000, a session touched at 1000 is
				// kept at now = 31000 and removed at now = 31001.
				if (now-session.getLastTouch() > timeout)
					ret.add(session);
			}
			// Removal is a second pass because removing from the HashMap while iterating its
			// values would throw ConcurrentModificationException.
			for(IHTTPStreamerSession session : ret)
				sessions.remove(session.getSessionId());
			return ret;
		}
	}

	private VHost vhost = null;
	private Sessions sessions = new Sessions();
	private Timer timer = null;

	public HTTPStreamerContext(VHost vhost)
	{
		this.vhost = vhost;
	}

	public Sessions getSessions()
	{
		return sessions;
	}

	public synchronized void init()
	{
		// A repeated init is a no-op while a timer exists.
		if (timer != null)
			return;
		// The timer runs as a daemon, so it does not keep the JVM alive. The first check runs 5000
		// ms after init, then every 5000 ms.
		timer = new Timer("HTTPStreamerContext["+vhost.getName()+"]", true);
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				expireSessions(System.currentTimeMillis());
			}
		}, SESSION_CHECK_FREQUENCY, SESSION_CHECK_FREQUENCY);
	}

	public void shutdown()
	{
		synchronized (this)
		{
			if (timer != null)
				timer.cancel();
			timer = null;
		}
		// Sessions are torn down outside the context lock; the Sessions lock is held only while
		// the map is emptied.
		for(IHTTPStreamerSession session : sessions.removeAll())
			removeSession(session);
	}

	public void expireSessions(long now)
	{
		for(IHTTPStreamerSession session : sessions.removeIdle(now, SESSION_TIMEOUT))
			removeSession(session);
	}

	private void removeSession(IHTTPStreamerSession session)
	{
		try
		{
			session.shutdown();
			IApplicationInstance appInstance = session.getAppInstance();
			// A session that is not validated or has no instance is only shut down.
			if (appInstance != null && session.isValidated())
			{
				((ApplicationInstance)appInstance).removeHTTPStreamerSession(session);
				HTTPStreamerAdapterBase.countSession(appInstance, session.getSessionProtocol(), false);
			}
		}
		catch(Exception e)
		{
			// The exception is logged rather than thrown, so one failing session does not stop the
			// loops in shutdown and expireSessions from tearing down the rest.
			WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error("HTTPStreamerContext.removeSession: "+e.toString());
		}
	}
}
