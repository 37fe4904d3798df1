package com.lanteza.wms.netconnection;

import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.vhost.VHost;

// Outgoing TCP connections of a vhost's NetConnections (RTMP client); same socket settings as the media casters.
public class NetConnectionConnection extends MediaCasterConnection
{
	public NetConnectionConnection(VHost vhost)
	{
		// All behaviour comes from MediaCasterConnection; this class adds nothing.
		super(vhost);
	}
}
