/*
 * Reports the running state of virtual hosts as a ListWmsVHostStatusResult XML document. The host
 * configuration is reloaded first. The document then lists either every key of the host map or
 * only the host named by the vhost parameter, and each VHost element carries a Name and a Status
 * taken from isVHostRunning. The reply is a UTF-8 body with 200, 404 with no body for an unknown
 * named host, or 500 on an exception.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

import java.util.Iterator;
import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "vhoststatus";
	
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		try
		{
			Server server = Server.getInstance();
			server.reloadVHostConfig();
			Map vhostMap = server.getVHostList().getVHostMap();
			
			StringBuffer sb = new StringBuffer();
        	String value = req.getQueryParam("vhost");
	        // Without a vhost parameter, every host in the reloaded map is listed.
	        if (value == null)
	        {
	        	sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	        	sb.append("<ListWmsVHostStatusResult>");
	        	sb.append("<WmsName>_defaultserver_</WmsName>");
	        	sb.append("<VHosts>");
	        	Iterator it = vhostMap.keySet().iterator();
	        	while(it.hasNext())
	        	{
	        		String vhostKey = (String)it.next();
	        		
	        		VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostKey);
	        		// Keys whose map entry is null are left out of the list.
	        		if (vhostItem == null)
	        			continue;
	        		
					boolean running = server.isVHostRunning(vhostKey);
					sb.append("<VHost>");
					sb.append("<Name><![CDATA["+vhostKey+"]]></Name>");
					sb.append("<Status>"+(running?"running":"stopped")+"</Status>");
					sb.append("</VHost>");
	        	}
	        	sb.append("</VHosts>");
	        	sb.append("</ListWmsVHostStatusResult>");
	        }
	        else
	        {
				// A named host must be in the reloaded map. Otherwise the reply is 404 and no body
				// is built.
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(value);
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn("CommandInterfaceCommandVHostStatus.invoke: VHost name not found: "+value);			
					resp.setResponseCode(404);			
					return;
				}
				boolean running = server.isVHostRunning(value);
	        	sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	        	sb.append("<ListWmsVHostStatusResult>");
	        	sb.append("<WmsName>_defaultserver_</WmsName>");
	        	sb.append("<VHosts>");
				sb.append("<VHost>");
				// Unlike the listing branch, the name here is written without a CDATA section.
				sb.append("<Name>"+value+"</Name>");
				sb.append("<Status>"+(running?"running":"stopped")+"</Status>");
				sb.append("</VHost>");
	        	sb.append("</VHosts>");
	        	sb.append("</ListWmsVHostStatusResult>");
	        }
	        
	        if (sb.length() > 0)
	        	resp.setBody(sb.toString().getBytes("UTF-8"));
					
			resp.setResponseCode(200);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn("CommandInterfaceCommandVHostStart.invoke: "+e.toString());			
			resp.setResponseCode(500);
		}		
	
	}

	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;	// can handle everything
	}
}
