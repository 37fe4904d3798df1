package com.lanteza.wms.server;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

import com.lanteza.wms.vhost.IVHost;

// One request read from a client connection: an HTTP request (method, path, headers) or, with
// type TYPE_IDLE, a tick that carries no request and lets the handler retry a parked one.
public class RtmpRequestMessage
{
	public static final int TYPE_IDLE = 3;

	private IoSession ioSession = null;
	private IVHost vhost = null;
	private int type = 0;
	/**
	 * This is milliseconds since the epoch at construction, so a parked request's age can be
	 * measured.
	 */
	private long createTime = System.currentTimeMillis();
	private String method = null;
	private String path = null;
	private Map<String, String> headers = new HashMap<String, String>();

	public RtmpRequestMessage(IoSession ioSession, IVHost vhost, int type)
	{
		this.ioSession = ioSession;
		this.vhost = vhost;
		this.type = type;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public int getType()
	{
		return type;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	// The request URI as sent, query string included.
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	// Header names are case-insensitive: they are kept lower-case.
	public String getHeader(String name)
	{
		// Any case of the name finds the header. name must not be null.
		return headers.get(name.toLowerCase());
	}

	public void setHeader(String name, String value)
	{
		// A second header whose name differs only in case replaces the first.
		headers.put(name.toLowerCase(), value);
	}

	public int getServerPort()
	{
		// Gives -1 when there is no session or the address is not an InetSocketAddress.
		SocketAddress address = (ioSession == null) ? null : ioSession.getLocalAddress();
		return (address instanceof InetSocketAddress) ? ((InetSocketAddress)address).getPort() : -1;
	}

	public String getRemoteAddr()
	{
		SocketAddress address = (ioSession == null) ? null : ioSession.getRemoteAddress();
		// Gives null when there is no session or the address is not an InetSocketAddress.
		return (address instanceof InetSocketAddress) ? ((InetSocketAddress)address).getAddress().getHostAddress() : null;
	}
}
