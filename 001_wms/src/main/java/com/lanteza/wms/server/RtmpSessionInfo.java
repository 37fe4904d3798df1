/*
 * Holds the state of one connection. ServerHandler.sessionOpened creates it and stores it under
 * ATTR_SESSIONINFO. It keeps the client id of an RTMP session, at most one parked request, an
 * idle-close flag, two write-progress marks and the HTTP streaming sessions served on the
 * connection. The methods for the pending request and the session set synchronize on this object;
 * the plain getters and setters do not.
 */
package com.lanteza.wms.server;

import java.util.LinkedHashSet;
import java.util.Set;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

// Per-connection state kept in the IoSession attribute "wmsSessionInfo".
public class RtmpSessionInfo
{
	/**
	 * Stays -1 until ServerHandler.openRtmp sets it, so HTTP sessions keep -1.
	 */
	private int clientId = -1;
	/**
	 * A single slot: setting a new request replaces any earlier one that was not yet taken.
	 */
	private RtmpRequestMessage pendingRequest = null;
	private boolean closeOnIdle = false;
	/**
	 * Both write marks start at -1 before any value is stored.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	private Set<IHTTPStreamerSession> httpSessions = new LinkedHashSet<IHTTPStreamerSession>();

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	// No connection carries an RTSP session: the server speaks RTMP and HTTP only.
	public String getRTSPSessionId()
	{
		return null;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		// Reading and clearing happen under one lock, so two callers can never both take the same
		// parked request.
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	// The HTTP streaming sessions served over this connection. A null session (no session created) is not kept.
	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		if (httpSession != null)
			httpSessions.add(httpSession);
	}

	public synchronized Set<IHTTPStreamerSession> getHTTPSession()
	{
		// Returns a copy, so callers can iterate without holding the lock and later additions do
		// not change their view.
		return new LinkedHashSet<IHTTPStreamerSession>(httpSessions);
	}
}
