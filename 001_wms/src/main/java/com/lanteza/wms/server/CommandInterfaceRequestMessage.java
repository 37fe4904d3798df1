package com.lanteza.wms.server;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

// A parsed command interface request: the command name (the path) and its query parameters.
public class CommandInterfaceRequestMessage
{
	private IoSession ioSession = null;
	private String command = null;
	private Map<String, String> queryParams = new HashMap<String, String>();

	public CommandInterfaceRequestMessage(IoSession ioSession, String command, Map<String, String> queryParams)
	{
		this.ioSession = ioSession;
		this.command = command;
		// The parameters are copied, so later changes to the caller's map do not show here. A null
		// map throws NullPointerException; parseQuery never returns null.
		this.queryParams.putAll(queryParams);
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public String getCommand()
	{
		return command;
	}

	// null when the parameter is absent
	public String getQueryParam(String name)
	{
		return queryParams.get(name);
	}
}
