package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

/**
 * A provider of plain HTTP responses on a host port. VHostUtils.loadHTTPProvider creates it by
 * class name (public no-argument constructor) and hands it its properties; ServerHandlerHTTP hands
 * it the requests that no streamer adapter of the host port takes; VHost calls onUnbind when the
 * host port is unbound.
 */
public interface IHTTPProvider
{
	/**
	 * Receives the configured properties right after the provider is created by class name.
	 */
	public void setProperties(WMSProperties properties);

	/** Answers a request; the request path is the header "context". No code and no body: 404. */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);

	/**
	 * hostPort is the port being unbound, so the provider can release what it keeps for it.
	 */
	public void onUnbind(IVHost vhost, HostPort hostPort);
}
