package com.lanteza.wms.server;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

// HTTP on a vhost's host port: the server's connection handler (ServerHandler) hands every session whose
// first byte is not the RTMP version byte to this class.
public class ServerHandlerHTTP
{
	private VHost vhost = null;
	private HostPort hostPort = null;

	public ServerHandlerHTTP(VHost vhost, HostPort hostPort)
	{
		this.vhost = vhost;
		this.hostPort = hostPort;
	}

	public void messageReceived(IoSession session, ByteBuffer in)
	{
	}

	public void sessionClosed(IoSession session)
	{
	}
}
