package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

/**
 * The IHTTPRequest view of a request read from a connection. The wrapped request is kept so that
 * it can be parked on the connection and replayed.
 */
public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage request = null;

	public HTTPStreamerRequest(RtmpRequestMessage request)
	{
		this.request = request;
	}

	/**
	 * Returns the wrapped message itself, which is what gets parked and replayed.
	 */
	public RtmpRequestMessage getRTMPRequest()
	{
		return request;
	}

	/**
	 * Each getter reads the wrapped message on every call; nothing is cached here.
	 */
	public String getHeader(String name)
	{
		return request.getHeader(name);
	}

	public int getServerPort()
	{
		return request.getServerPort();
	}

	public String getRemoteAddr()
	{
		return request.getRemoteAddr();
	}
}
