/*
 * sessionOpened attaches an RtmpSessionInfo and registers the session with the vhost.
 * messageReceived picks the protocol from the first non-empty buffer and stores it in
 * ATTR_PROTOCOL. It then routes every buffer: HTTP buffers go to the session's own
 * ServerHandlerHTTP, and RTMP bytes are copied into RtmpConnection.received. sessionClosed
 * reverses this per protocol.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

// The connection handler of a vhost host port. Each session is RTMP when its first byte is the RTMP
// version byte (0x03), else HTTP, decided once per session: RTMP sessions get a client and an
// RtmpConnection, HTTP sessions go to ServerHandlerHTTP.
public class ServerHandler extends IoHandlerAdapter
{
	/**
	 * Keys of the IoSession attributes that carry this handler's per-session state between
	 * callbacks.
	 */
	public static final String ATTR_SESSIONINFO = "wmsSessionInfo";
	public static final String ATTR_PROTOCOL = "wmsProtocol";
	public static final String ATTR_RTMPCONNECTION = "wmsRtmpConnection";
	public static final String ATTR_HTTPHANDLER = "wmsHTTPHandler";

	public static final String PROTOCOL_RTMP = "rtmp";
	public static final String PROTOCOL_HTTP = "http";

	private VHost vhost = null;
	private HostPort hostPort = null;

	public ServerHandler(VHost vhost, HostPort hostPort)
	{
		this.vhost = vhost;
		this.hostPort = hostPort;
	}

	public void sessionOpened(IoSession session)
	{
		// Must exist before the first message, because openRtmp reads it.
		session.setAttribute(ATTR_SESSIONINFO, new RtmpSessionInfo());
		vhost.addSession(session);
	}

	public void messageReceived(IoSession session, Object message)
	{
		// Messages that are not a ByteBuffer are ignored.
		if (!(message instanceof ByteBuffer))
			return;
		ByteBuffer in = (ByteBuffer)message;
		try
		{
			String protocol = (String)session.getAttribute(ATTR_PROTOCOL);
			if (protocol == null)
			{
				// An empty buffer leaves the protocol undecided, so the next buffer decides it.
				if (!in.hasRemaining())
					return;
				// The absolute get peeks without moving the position, so the version byte still
				// reaches the handler. A request starting with "GET" has first byte 'G', not 3, so
				// it becomes HTTP.
				protocol = (in.get(in.position()) == RtmpHandshake.VERSION) ? PROTOCOL_RTMP : PROTOCOL_HTTP;
				session.setAttribute(ATTR_PROTOCOL, protocol);
				if (protocol.equals(PROTOCOL_RTMP))
					openRtmp(session);
				else
					session.setAttribute(ATTR_HTTPHANDLER, new ServerHandlerHTTP(vhost, hostPort));
			}

			if (protocol.equals(PROTOCOL_HTTP))
			{
				((ServerHandlerHTTP)session.getAttribute(ATTR_HTTPHANDLER)).messageReceived(session, in);
				return;
			}

			RtmpConnection connection = (RtmpConnection)session.getAttribute(ATTR_RTMPCONNECTION);
			// Copies all remaining bytes; RTMP data is handed over in buffer-sized pieces, with no
			// framing done here.
			byte[] data = new byte[in.remaining()];
			in.get(data);
			if (connection != null)
				connection.received(data, 0, data.length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error("ServerHandler.messageReceived: "+e.toString());
		}
	}

	private void openRtmp(IoSession session)
	{
		Client client = (Client)vhost.getClient(-1, true);
		RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(ATTR_SESSIONINFO);
		// The client id is stored in the session info so other code can map the connection back to
		// its client.
		info.setClientId(client.getClientId());
		session.setAttribute(ATTR_RTMPCONNECTION, new RtmpConnection(vhost, session, client));
		// Notified only after the connection attribute is set, so listeners find a complete
		// session.
		vhost.notifySessionOpen(session, client.getClientId(), client);
	}

	// An RTMP client leaves: its streams close and it leaves its application instance.
	public void sessionClosed(IoSession session)
	{
		try
		{
			vhost.removeSession(session);
			// HTTP sessions are closed through their handler and never touch the vhost's clients.
			if (PROTOCOL_HTTP.equals(session.getAttribute(ATTR_PROTOCOL)))
			{
				((ServerHandlerHTTP)session.getAttribute(ATTR_HTTPHANDLER)).sessionClosed(session);
				return;
			}
			RtmpConnection connection = (RtmpConnection)session.getAttribute(ATTR_RTMPCONNECTION);
			// Null when the session closed before any byte arrived, so no client was ever created.
			if (connection == null)
				return;
			connection.close();
			int clientId = connection.getClient().getClientId();
			// A client still known to the vhost is removed through it; otherwise it is shut down
			// directly.
			if (vhost.getClient(clientId) != null)
				vhost.removeClient(clientId);
			else
				connection.getClient().shutdownClientInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error("ServerHandler.sessionClosed: "+e.toString());
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Logged only at debug level. Closing the session makes MINA call sessionClosed, which
		// does the cleanup.
		WMSLoggerFactory.getLogger(ServerHandler.class).debug("ServerHandler.exceptionCaught: "+cause.toString());
		session.close();
	}
}
