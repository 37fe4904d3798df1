/*
 * Starts a named virtual host. The vhost query parameter is required, and a missing one gives 400.
 * A host that is already running is left alone and answers 200. Otherwise the configuration is
 * reloaded, the name must exist in the reloaded host list (404 if not), and Server.startVHost is
 * called. Any exception answers 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "vhoststart";
	
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		try
		{
		
			Server server = Server.getInstance();
	        String vhostName = req.getQueryParam("vhost");
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn("CommandInterfaceCommandVHostStart.invoke: VHost name not specified.");			
				resp.setResponseCode(400);
				return;
			}
	        
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info("CommandInterfaceCommandVHostStart.invoke: Start vhost: "+vhostName);			
			
			// The reload, lookup and start happen only when the host is not running already.
			if (!server.isVHostRunning(vhostName))
			{
				// start vhost
		        server.reloadVHostConfig();

		        VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
		        if (vhostItem == null)
		        {
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn("CommandInterfaceCommandVHostStart.invoke: VHost name not found: "+vhostName);			
					resp.setResponseCode(404);
					return;
		        }
				server.startVHost(vhostName);
			}
        
			resp.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn("CommandInterfaceCommandVHostStart.invoke: "+e.toString());			
			resp.setResponseCode(500);
		}		
	
	}

	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;	// can handle everything
	}
}
