package com.lanteza.wms.http;

import java.io.OutputStream;

/**
 * An HTTP response as written by a streamer adapter.
 */
public interface IHTTPResponse
{
	public void setHeader(String name, String value);

	public void setResponseCode(int code);

	public OutputStream getOutputStream();

	/**
	 * Counts header bytes, separately from what is written to the output stream.
	 */
	public int getHeaderSize();
}
