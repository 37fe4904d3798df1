package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import com.lanteza.wms.util.ServerUtils;

// The answer to an RtmpRequestMessage: code (-1 until set), headers and the body written to getOutputStream().
public class RtmpResponseMessage
{
	private int responseCode = -1;
	/**
	 * Headers go out in the order they were first set. Setting a name again replaces its value but
	 * keeps its place.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public OutputStream getOutputStream()
	{
		return body;
	}

	public byte[] getBody()
	{
		// Each call returns a new copy of what has been written so far.
		return body.toByteArray();
	}

	// The HTTP/1.1 status line and headers, Content-Length included, as they go on the wire.
	public String getHeaderString()
	{
		return ServerUtils.httpResponseHeader(responseCode, headers, body.size());
	}

	public int getHeaderSize()
	{
		// This counts characters of the header string.
		return getHeaderString().length();
	}
}
