/*
 * Each callback gets the counter, the holder of the connection, a Date and a millisecond value; a
 * reject also carries an int reason, and a disconnect says whether the connection had been
 * rejected.
 */
package com.lanteza.wms.client;

import java.util.Date;

// Connection events fired by a ConnectionCounter to its listeners.
public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long milliseconds);

	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long milliseconds);

	public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean rejected, Date date, long milliseconds);
}
