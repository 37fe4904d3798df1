package com.lanteza.wms.logging;

import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.vhost.IVHost;

// Hands out WMSLogger wrappers over log4j 1.2 loggers; global log values go to the log4j MDC (%X{name}).
public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> cls)
	{
		// A null class gives the root logger. Every call makes a new wrapper.
		return new WMSLogger(cls == null ? Logger.getRootLogger() : Logger.getLogger(cls));
	}

	public static void initializeLogging(String url, IVHost vhost)
	{
		try
		{
			// A bad URL or an unreadable file is logged, not thrown.
			PropertyConfigurator.configure(new URL(url));
		}
		catch(Exception e)
		{
			getLogger(WMSLoggerFactory.class).error("WMSLoggerFactory.initializeLogging["+url+"]: "+e.toString());
		}
	}

	public static void initContextLogging(IApplication application)
	{
		// Per-application log configuration is not part of this build: applications log through the vhost configuration.
	}

	/**
	 * MDC values belong to the calling thread. A null value removes the key, because log4j's MDC
	 * does not hold nulls.
	 */
	public static void putGlobalLogValue(String name, Object value)
	{
		if (value == null)
			MDC.remove(name);
		else
			MDC.put(name, value);
	}
}
