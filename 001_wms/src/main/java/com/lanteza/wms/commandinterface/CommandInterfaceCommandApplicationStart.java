/*
 * Starts one application instance on a virtual host when a command-interface request asks for it.
 * The query parameters vhost, application and appinstance replace built-in defaults. The host name
 * must be found both in the server's configured host list and through VHostSingleton before
 * startApplicationInstance is called. The reply is 200 on success and 404 when either lookup
 * misses.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	/**
	 * Key under which CommandInterfaceCommandFactory registers this handler with the command
	 * handler.
	 */
	public static final String COMMAND = "applicationstart";
	
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		try
		{
			// A request with no parameters starts instance "_definst_" of application "_defapp_"
			// on host "_defaultVHost_".
			String vhostName = "_defaultVHost_";
			String applicationName = "_defapp_";
			String appInstanceName = "_definst_";
			
			String value = req.getQueryParam("vhost");
			if (value != null)
				vhostName = value;
			
			value = req.getQueryParam("application");
			if (value != null)
				applicationName = value;

			value = req.getQueryParam("appinstance");
			if (value != null)
				appInstanceName = value;

			// A name that is absent from the configured host list gets 404 before VHostSingleton
			// is consulted.
			VHostItem vhostItem = Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn("CommandInterfaceCommandVHostStart.invoke: VHost name not found: "+vhostName);			
				resp.setResponseCode(404);
				return;	
			}
			
			// get vhost
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			// A configured name can still yield no IVHost instance, and that case also answers
			// 404.
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn("CommandInterfaceCommandVHostStart.invoke: VHost name not found: "+vhostName);			
				resp.setResponseCode(404);
				return;	
			}

			// start application
			vhost.startApplicationInstance(applicationName, appInstanceName);
			
			// Reached only if startApplicationInstance returned without throwing.
			resp.setResponseCode(200);
		}
		catch (Exception e)
		{
			// The exception is only logged, and this method sets no response code on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn("CommandInterfaceCommandApplicationStart.invoke: "+e.toString());			
		}
	}

	/**
	 * Accepts every request, so this method does no filtering of its own.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;	// can handle everything
	}
}
