/*
 * Declares what the server reads and sets on one connected client: its id, its virtual host and
 * connection state, buffer time and object encoding, and per-client settings for stream type,
 * accepting, sample and shared object access, packetizer and transcoder lists, FMLE validation and
 * idle frequency. It holds no logic of its own.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.vhost.IVHost;

// One connected RTMP client.
public interface IClient
{
	public int getClientId();

	public IVHost getVHost();

	public void reparentClient(IVHost vhost);

	public boolean isConnected();

	public int getBufferTime();

	public int getObjectEncoding();

	public String getStreamType();

	public void setStreamType(String streamType);

	public void setAcceptConnection(boolean acceptConnection);

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess);

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess);

	public void setStreamReadAccess(String streamReadAccess);

	public void setStreamWriteAccess(String streamWriteAccess);

	public void setSharedObjectReadAccess(String sharedObjectReadAccess);

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess);

	public String getLiveStreamPacketizerList();

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);

	public String getLiveStreamTranscoderList();

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList);

	public void setValidateFMLEConnections(boolean validateFMLEConnections);

	public void setIdleFrequency(int idleFrequency);
}
