/*
 * Copies the socket options stored in this MINA SocketSessionConfigImpl onto the configs of MINA
 * socket connectors and acceptors. It adds a connect timeout and a listen backlog on top of the
 * base class. configureSocketConnector and configureSocketAcceptor first set their own options.
 * They then pass the target's session config, when it is not null, to configureSessionConfig,
 * which copies eight options in a fixed order. With debug logging on, each change is logged with
 * its old and new value, and every method catches and logs exceptions, so a failure midway keeps
 * the options already set and skips the rest.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Listen backlog that configureSocketAcceptor passes to the acceptor; 100 unless changed.
	 */
	int acceptorBackLog = 100;
	/**
	 * Held in milliseconds, 10000 by default; configureSocketConnector turns it into seconds
	 * before use.
	 */
	int connectionTimeout = 1000 * 10;
	
	private void configureSessionConfig(SocketSessionConfig ssc)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// Nulling the logger when debug is off lets each step below skip building its message with
		// one null check.
		if(!logger.isDebugEnabled())
			logger = null;
		try
		{
			if (logger != null)
				logger.debug("config: session: setReuseAddress: from:"+ssc.isReuseAddress()+" to:"+isReuseAddress());
			ssc.setReuseAddress(isReuseAddress());
			
			if (logger != null)
				logger.debug("config: session: setReceiveBufferSize: from:"+ssc.getReceiveBufferSize()+" to:"+getReceiveBufferSize());
			ssc.setReceiveBufferSize(getReceiveBufferSize());

			if (logger != null)
				logger.debug("config: session: setSendBufferSize: from:"+ssc.getSendBufferSize()+" to:"+getSendBufferSize());
			ssc.setSendBufferSize(getSendBufferSize());
			
			if (logger != null)
				logger.debug("config: session: setTrafficClass: from:"+ssc.getTrafficClass()+" to:"+getTrafficClass());
			ssc.setTrafficClass(getTrafficClass());

			if (logger != null)
				logger.debug("config: session: setKeepAlive: from:"+ssc.isKeepAlive()+" to:"+isKeepAlive());
			ssc.setKeepAlive(isKeepAlive());

			if (logger != null)
				logger.debug("config: session: setOobInline: from:"+ssc.isOobInline()+" to:"+isOobInline());
			ssc.setOobInline(isOobInline());

			if (logger != null)
				logger.debug("config: session: setSoLinger: from:"+ssc.getSoLinger()+" to:"+getSoLinger());
			ssc.setSoLinger(getSoLinger());

			if (logger != null)
				logger.debug("config: session: setTcpNoDelay: from:"+ssc.isTcpNoDelay()+" to:"+isTcpNoDelay());
			ssc.setTcpNoDelay(isTcpNoDelay());
		}
		catch (Exception e)
		{
			// The error is swallowed here, so the caller never sees it; configureSocketConnector
			// still goes on to set the connect timeout afterwards.
			WMSLoggerFactory.getLogger(HostPortConfig.class).error("configureSessionConfig: "+e.toString());
		}
		
	}

	public void configureSocketConnector(SocketConnectorConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!logger.isDebugEnabled())
			logger = null;

		try
		{
			SocketSessionConfig ssc = config.getSessionConfig();
			if (ssc != null)
				configureSessionConfig(ssc);

			// connection timeout is kept in milliseconds, the connector wants whole seconds
			int connectTimeout = getConnectionTimeout() / 1000;
			// Integer division drops the remainder, so 500 ms becomes 0 and is raised to the 1
			// second minimum, 1999 ms becomes 1, and 10000 ms becomes 10.
			if (connectTimeout < 1)
				connectTimeout = 1;
			if (logger != null)
				logger.debug("config: connection: setConnectTimeout: from:"+config.getConnectTimeout()+" to:"+connectTimeout);
			config.setConnectTimeout(connectTimeout);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error("configureSocketConnector: "+e.toString());
		}
	}

	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!logger.isDebugEnabled())
			logger = null;
		try
		{
			if (logger != null)
				logger.debug("config: socket: setReuseAddress: from:"+config.isReuseAddress()+" to:"+isReuseAddress());
			config.setReuseAddress(isReuseAddress());
			// Unlike the other options, the backlog change is not logged.
			config.setBacklog(getAcceptorBackLog());

			SocketSessionConfig ssc = config.getSessionConfig();
			if (ssc != null)
				configureSessionConfig(ssc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error("configureSocketAcceptor: "+e.toString());
		}
		
	}
	
	

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}
	
	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
}
