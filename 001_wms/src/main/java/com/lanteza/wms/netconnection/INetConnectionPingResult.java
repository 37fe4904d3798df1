/*
 * Receives a ping's start time, round trip in milliseconds and success.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long startTime, int pingRTT, boolean pingSuccess);
}
