package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

/**
 * A provider of plain HTTP responses on a host port. VHostUtils.loadHTTPProvider creates it by
 * class name (public no-argument constructor) and hands it its properties; VHost calls onUnbind
 * when the host port is unbound.
 */
public interface IHTTPProvider
{
	public void setProperties(WMSProperties properties);

	public void onUnbind(IVHost vhost, HostPort hostPort);
}
