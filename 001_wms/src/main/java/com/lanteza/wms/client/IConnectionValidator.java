package com.lanteza.wms.client;

// Decides whether a connection is accepted; each level passes the control bytes on to the next.
public interface IConnectionValidator
{
	/**
	 * True accepts the connection in holder; false rejects it.
	 */
	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] control);
}
