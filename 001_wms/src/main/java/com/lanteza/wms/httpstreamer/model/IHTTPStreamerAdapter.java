package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHost;

/**
 * An HTTP streamer adapter. VHostUtils.loadHTTPStreamerAdapter creates it by class name (public
 * no-argument constructor), then sets its ID, definition, vhost and properties (twice, merged);
 * VHost calls init() once all adapters are loaded.
 */
public interface IHTTPStreamerAdapter
{
	public void setID(String id);

	public String getID();

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);

	public void setVHost(IVHost vhost);

	public void setProperties(WMSProperties properties);

	public void init();
}
