package com.lanteza.wms.mediacaster;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

// Outgoing TCP connections of a vhost's media casters, configured by its NetConnections socket settings.
public class MediaCasterConnection
{
	protected VHost vhost = null;
	/**
	 * One connector serves every connection of the vhost.
	 */
	protected SocketConnector connector = new SocketConnector();

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Connects handler to host:port and waits up to timeout ms (the socket settings' timeout when
	 * timeout is 0 or less). Returns the session, or null when the connection failed.
	 */
	public IoSession connect(IoHandler handler, String host, int port, int timeout)
	{
		try
		{
			SocketConnectorConfig config = new SocketConnectorConfig();
			// MANUAL adds no executor, so handler events run on the connector's I/O threads.
			config.setThreadModel(ThreadModel.MANUAL);
			vhost.getNetConnectionHostPortConfig().configureSocketConnector(config);
			// The setting is in seconds, rounded down but at least 1: 2500 ms gives 2 and 400 ms
			// gives 1.
			if (timeout > 0)
				config.setConnectTimeout(Math.max(timeout/1000, 1));

			ConnectFuture future = connector.connect(new InetSocketAddress(host, port), handler, config);
			// Waits at most the connect timeout, converted back to ms. The session is returned
			// only if it is connected by then.
			future.join(config.getConnectTimeout()*1000L);
			if (future.isConnected())
				return future.getSession();
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).warn("MediaCasterConnection.connect: not connected: "+host+":"+port);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error("MediaCasterConnection.connect: "+host+":"+port+": "+e.toString());
		}
		return null;
	}
}
