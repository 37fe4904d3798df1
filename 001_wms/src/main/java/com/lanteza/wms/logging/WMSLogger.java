/*
 * Forwards plain messages to a log4j logger and adds two structured info forms. Those forms put
 * their fields in the MDC before logging and remove them in finally, so the values attach only to
 * that one event on the calling thread. The stream form adds the stream name and then delegates to
 * the category form.
 */
package com.lanteza.wms.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

import com.lanteza.wms.stream.IMediaStream;

// Thin wrapper over a log4j 1.2 logger; the access-log forms put their fields in the MDC (x-category, x-event, ...).
public class WMSLogger
{
	private Logger logger = null;

	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public boolean isDebugEnabled()
	{
		return logger.isDebugEnabled();
	}

	public void debug(String msg)
	{
		logger.debug(msg);
	}

	public void info(String msg)
	{
		logger.info(msg);
	}

	public void warn(String msg)
	{
		logger.warn(msg);
	}

	public void error(String msg)
	{
		logger.error(msg);
	}

	public void error(String msg, Throwable t)
	{
		logger.error(msg, t);
	}

	public void info(String msg, String category, String event, int status, String context)
	{
		MDC.put("x-category", category);
		MDC.put("x-event", event);
		MDC.put("x-status", String.valueOf(status));
		// A null context is logged as "-" both in the MDC and in the message.
		MDC.put("x-ctx", context == null ? "-" : context);
		try
		{
			// For example, msg "play", category "stream", event "start", status 200 and a null
			// context give "play stream start 200 -".
			logger.info((msg == null ? "" : msg + " ") + category + " " + event + " " + status + " " + (context == null ? "-" : context));
		}
		finally
		{
			MDC.remove("x-category");
			MDC.remove("x-event");
			MDC.remove("x-status");
			MDC.remove("x-ctx");
		}
	}

	public void info(String msg, IMediaStream stream, String category, String event, int status, String context)
	{
		// "-" stands in when there is no stream or it has no name.
		String streamName = (stream == null || stream.getName() == null) ? "-" : stream.getName();
		MDC.put("x-sname", streamName);
		try
		{
			// With a null msg and a stream named cam1, the message starts "[cam1] " followed by
			// the category fields.
			info(msg == null ? "[" + streamName + "]" : msg + " [" + streamName + "]", category, event, status, context);
		}
		finally
		{
			MDC.remove("x-sname");
		}
	}
}
