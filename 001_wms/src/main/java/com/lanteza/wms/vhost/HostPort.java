/*
 * Mutable holder for one listener's settings, filled through setters without validation. IpAddress
 * takes precedence over DomainName, both in getIpAddresses and in toString. The provider list and
 * the adapter ID list are returned live, so callers can change them directly.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.http.IHTTPProvider;

// One listening address and port of a vhost, as read from a VHost.xml HostPort element.
public class HostPort
{
	private String ipAddress = null;
	private String domainName = null;
	/**
	 * Until setPort is called, getPort returns -1.
	 */
	private int port = -1;
	private String sslFactoryClass = null;
	private HostPortSSLConfig sslConfig = null;
	private int processorCount = -1;
	/**
	 * Created eagerly and has no setter, so getConfiguation never returns null and callers change
	 * it in place.
	 */
	private HostPortConfig configuation = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = new ArrayList<String>();
	private boolean suspended = false;

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

	// The addresses to bind: the IpAddress entries (comma separated), else the DomainName. "*" binds every interface.
	public List<String> getIpAddresses()
	{
		List<String> ret = new ArrayList<String>();
		// IpAddress wins whenever it is set, even if it splits into no entries; in that case
		// DomainName is ignored and the list is empty.
		String value = (ipAddress != null) ? ipAddress : domainName;
		if (value == null)
			return ret;
		String[] parts = value.split(",");
		for(int i=0;i<parts.length;i++)
		{
			// Entries are trimmed and empty ones dropped: "a, ,b" gives ["a", "b"].
			String part = parts[i].trim();
			if (part.length() > 0)
				ret.add(part);
		}
		return ret;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	// -1 leaves the MINA default processor count.
	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	public HostPortConfig getConfiguation()
	{
		return configuation;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	public void addHTTPStreamerAdapterID(String id)
	{
		httpStreamerAdapterIDs.add(id);
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public String toString()
	{
		// Prints "null:-1" when neither an address nor a port was set.
		return ((ipAddress != null) ? ipAddress : domainName)+":"+port;
	}
}
