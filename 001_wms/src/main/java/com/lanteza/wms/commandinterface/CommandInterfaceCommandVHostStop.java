/*
 * Stops a named virtual host. The vhost query parameter is required, and a missing one gives 400.
 * server.stopVHost is called only when isVHostRunning reports the host as running, so a host that
 * is already stopped answers 200 with nothing done. Any exception is logged and answers 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "vhoststop";
	
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		try
		{

			Server server = Server.getInstance();
	        String vhostName = req.getQueryParam("vhost");
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn("CommandInterfaceCommandVHostStop.invoke: VHost name not specified.");
				resp.setResponseCode(400);
				return;
			}
	        
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info("CommandInterfaceCommandVHostStop.invoke: Stop vhost: "+vhostName);
			// The configured-list lookup and the stop call happen only for a running host.
			if (server.isVHostRunning(vhostName))
			{
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
		        if (vhostItem == null)
		        {
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn("CommandInterfaceCommandVHostStop.invoke: VHost name not found: "+vhostName);			
					resp.setResponseCode(404);
		        }

				server.stopVHost(vhostName);
				
			}

			// Also reached when the host was not running, so 200 means the host is no longer
			// running, not that a stop was performed.
			resp.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn("CommandInterfaceCommandVHostStart.invoke: "+e.toString());			
			resp.setResponseCode(500);
		}		
	
	}

	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;	// can handle everything
	}
}
