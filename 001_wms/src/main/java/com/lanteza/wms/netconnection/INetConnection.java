/*
 * Contract of a net connection: it exposes a stream map that streams register with and unregister
 * from, issues calls whose answers arrive through INetConnectionCallResult handlers, pings with a
 * result callback, and keeps a last-validate time together with a validating flag.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public interface INetConnection
{
	public int getNetConnectionId();

	public String getStreamType();

	public MediaStreamMap getStreams();

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	public int getClientId();

	public void setClientId(int clientId);

	/**
	 * Sends connect with connectObj as its command object; the answer goes to resultHandler.
	 */
	public void callConnect(INetConnectionCallResult resultHandler, AMFDataObj connectObj);

	public void call(String handlerName, INetConnectionCallResult resultHandler, Object... params);

	public void call(String handlerName, IMediaStream stream, INetConnectionCallResult resultHandler, Object... params);

	public void ping(INetConnectionPingResult pingResult);

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean validatingConnection);
}
