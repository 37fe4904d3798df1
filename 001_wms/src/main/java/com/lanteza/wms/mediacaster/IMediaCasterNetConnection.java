/*
 * Gives access to a receiver's NetConnection and its stream timecode offset.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.NetConnection;

public interface IMediaCasterNetConnection
{
	public NetConnection getNetConnection();

	public long getStreamTimecodeOffset();
}
