package com.lanteza.wms.http;

/**
 * An HTTP request as seen by a streamer adapter. Header names are looked up in lower case.
 */
public interface IHTTPRequest
{
	/**
	 * Pass the name in lower case, for example "context" for the request path.
	 */
	public String getHeader(String name);

	public int getServerPort();

	public String getRemoteAddr();
}
