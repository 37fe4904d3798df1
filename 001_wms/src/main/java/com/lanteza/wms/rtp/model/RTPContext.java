package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.VHost;

/** The vhost's RTP/RTSP settings (conf/RTP.xml); the RTP engine itself is not here. */
public class RTPContext
{
	private VHost vhost = null;
	/**
	 * Starts empty. getProperties returns this same object each time, so settings put into it stay
	 * here.
	 */
	private WMSProperties properties = new WMSProperties();

	public RTPContext(VHost vhost)
	{
		this.vhost = vhost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/** Starting the RTP engine belongs to the engine; with no engine there is nothing to start. */
	public void init()
	{
	}

	/**
	 * Nothing is held here to release.
	 */
	public void shutdown()
	{
	}

	/** Idle checks of RTP sessions belong to the RTP engine; with no engine there is nothing to check. */
	public void doWatchdog()
	{
	}
}
