package com.lanteza.wms.httpstreamer.model;

import org.apache.mina.common.IoSession;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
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

	/**
	 * Called twice with properties that are merged, so this must not assume it sees the whole set
	 * on the first call.
	 */
	public void setProperties(WMSProperties properties);

	/**
	 * Called once, after every setter above. Anything that needs the definition, vhost or
	 * properties belongs here rather than in the constructor.
	 */
	public void init();

	/** Whether the adapter serves this request path (the query string may be included). */
	public boolean canHandle(String path);

	/**
	 * Serves an HTTP request into the response, or parks it on the connection (RtmpSessionInfo
	 * pending request). A request of type RtmpRequestMessage.TYPE_IDLE is the connection's periodic
	 * tick: it retries a parked request and looks after idle connections.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
}
