/*
 * The connection target of a pull. getPathWithQuery supplies the request target, and toString
 * rebuilds an http URL from the same parts.
 */
package com.lanteza.wms.mediacaster.shoutcast;

// Address of an ICY/HTTP audio source: host, port, path and optional query.
public class ShoutCastURL
{
	private String ip = null;
	private int port = 80;
	private String path = "/";
	private String query = null;

	public ShoutCastURL(String ip, int port, String path)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public String getIp()
	{
		return ip;
	}

	public int getPort()
	{
		return port;
	}

	public String getPathWithQuery()
	{
		// An empty query counts as none, so path "/live" with query "" stays "/live" rather than
		// "/live?".
		if (query == null || query.length() == 0)
			return path;
		return path+"?"+query;
	}

	public String toString()
	{
		return "http://"+ip+":"+port+getPathWithQuery();
	}
}
