/*
 * Tracks the vhost's sessions, each entered with client id -1 and given its real id once the
 * client opens, and derives write and read backlog figures from them. Every statistic copies the
 * map under the lock and then queries the sessions outside it. Callers therefore never hold the
 * lock while calling into sessions, and an add or remove during a scan cannot break the iteration.
 * The statistics cast each key to IoSession, so only IoSessions may be added.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpConnection;
import com.lanteza.wms.server.ServerHandler;

// The vhost's open IoSessions with the client id each one serves (-1 until the client is known),
// and the write statistics taken over them.
public class VHostSessionMap
{
	/**
	 * Insertion order is kept, so scans visit sessions in the order they were first added; putting
	 * a new id for a present key keeps its place.
	 */
	private Map<Object, Integer> sessions = new LinkedHashMap<Object, Integer>();

	// The vhost passes itself; the map needs nothing from it.
	public VHostSessionMap(VHost vhost)
	{
	}

	public synchronized void addSession(Object session)
	{
		// The check stops a repeated add from resetting a known client id back to -1.
		if (!sessions.containsKey(session))
			sessions.put(session, new Integer(-1));
	}

	public synchronized void notifySessionOpen(Object session, int clientID, IClient client)
	{
		// A session not yet added is added here directly.
		sessions.put(session, new Integer(clientID));
	}

	public synchronized void removeSession(Object session)
	{
		sessions.remove(session);
	}

	public synchronized List getSessions()
	{
		// Returns a copy, so the caller may iterate over it while sessions come and go.
		return new ArrayList(sessions.keySet());
	}

	private synchronized Map<Object, Integer> copySessions()
	{
		return new LinkedHashMap<Object, Integer>(sessions);
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		long max = 0;
		for (Iterator<Object> i = copySessions().keySet().iterator(); i.hasNext();)
			max = Math.max(max, ((IoSession)i.next()).getScheduledWriteBytes());
		return max;
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		// Starting at 0 means sessions with no scheduled bytes are never picked; if no session has
		// any, the result stays -1.
		long max = 0;
		int clientId = -1;
		for (Iterator<Map.Entry<Object, Integer>> i = copySessions().entrySet().iterator(); i.hasNext();)
		{
			Map.Entry<Object, Integer> entry = i.next();
			long bytes = ((IoSession)entry.getKey()).getScheduledWriteBytes();
			// The comparison is strictly greater, so ties keep the earlier session: ids 3 and 5 in
			// that order, both with 100 bytes, give 3.
			if (bytes > max)
			{
				max = bytes;
				clientId = entry.getValue().intValue();
			}
		}
		return clientId;
	}

	public long getScheduledWriteSessions()
	{
		long count = 0;
		for (Iterator<Object> i = copySessions().keySet().iterator(); i.hasNext();)
		{
			// Counts the sessions that have any write backlog, not the bytes themselves.
			if (((IoSession)i.next()).getScheduledWriteBytes() > 0)
				count++;
		}
		return count;
	}

	public long getScheduledWriteRequests()
	{
		long total = 0;
		for (Iterator<Object> i = copySessions().keySet().iterator(); i.hasNext();)
			total += ((IoSession)i.next()).getScheduledWriteRequests();
		return total;
	}

	public long getScheduledWriteBytes()
	{
		long total = 0;
		for (Iterator<Object> i = copySessions().keySet().iterator(); i.hasNext();)
			total += ((IoSession)i.next()).getScheduledWriteBytes();
		return total;
	}

	// Bytes read from a session and not yet a whole RTMP chunk (or handshake).
	private static long getWaitingReadBytes(Object session)
	{
		Object connection = ((IoSession)session).getAttribute(ServerHandler.ATTR_RTMPCONNECTION);
		// A session with no RtmpConnection attribute, or some other kind of object there, counts
		// as 0 bytes.
		return (connection instanceof RtmpConnection) ? ((RtmpConnection)connection).getWaitingReadBytes() : 0;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		long max = 0;
		for (Iterator<Object> i = copySessions().keySet().iterator(); i.hasNext();)
			max = Math.max(max, getWaitingReadBytes(i.next()));
		return max;
	}

	public long getWaitingReadBytes()
	{
		long total = 0;
		for (Iterator<Object> i = copySessions().keySet().iterator(); i.hasNext();)
			total += getWaitingReadBytes(i.next());
		return total;
	}
}
