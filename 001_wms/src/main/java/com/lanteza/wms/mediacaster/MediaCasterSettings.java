/*
 * MediaCaster.init copies the stream timeout straight into each receiver. A reconnectWaitTime
 * property of the type or application overrides the reconnect wait given here.
 */
package com.lanteza.wms.mediacaster;

// Vhost-wide MediaCaster defaults (MediaCasters.xml /Root/MediaCasterSettings), in milliseconds.
public class MediaCasterSettings
{
	private int streamTimeout = 12000;
	private int reconnectWaitTime = 3000;

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
}
