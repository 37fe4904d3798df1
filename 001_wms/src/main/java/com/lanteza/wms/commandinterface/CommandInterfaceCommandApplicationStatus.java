/*
 * Builds an XML status report of virtual hosts and their applications. invoke reloads the host
 * configuration and reads the optional vhost and application query parameters. It then writes a
 * ListWmsApplicationStatusResult document into a StringBuffer. addVHost appends one VHost element
 * and calls addApplication either for the single named application or for every application folder
 * of that host. The finished document is encoded as UTF-8 into the response body with code 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "applicationstatus";
	
	/**
	 * Status comes from server.isVHostRunning. If VHostSingleton returns no instance, the VHost
	 * element holds only Name and Status and has no Applications element.
	 */
	private void addVHost(Server server, Map vhostMap, StringBuffer sb, String vhostName, String applicationName)
	{
		// get status
		boolean running = server.isVHostRunning(vhostName);

		sb.append("<VHost>");
		sb.append("<Name><![CDATA["+vhostName+"]]></Name>");
		sb.append("<Status>"+(running?"running":"stopped")+"</Status>");

		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			sb.append("<Applications>");
			
			// just one app 
			if (applicationName != null)
			{
				addApplication(server, vhostMap, sb, vhost, applicationName);
			}
			// all apps
			else
			{
				// Folder names are listed rather than loaded names. An application folder that
				// getApplicationNames does not contain still appears, reported as stopped.
				List<String> applicationNames = vhost.getApplicationFolderNames();
				for(String appName : applicationNames)
				{
					addApplication(server, vhostMap, sb, vhost, appName);
				}
			}
			sb.append("</Applications>");
		}
		sb.append("</VHost>");
	}


	/**
	 * An application is reported running only when its name is in getApplicationNames and
	 * getApplication returns an instance. Its instance names are joined with "|": instances a and
	 * b give "a|b". With no instances, the AppInstances element is left empty instead of holding
	 * an empty CDATA section.
	 */
	private void addApplication(Server server, Map vhostMap, StringBuffer sb, IVHost vhost, String applicationName)
	{
		sb.append("<Application>");
		sb.append("<Name><![CDATA["+applicationName+"]]></Name>");

		boolean appRunning = false;
		String appInstanceNames = "";
		
		if (vhost.getApplicationNames().contains(applicationName))
		{
			IApplication application = vhost.getApplication(applicationName);
			if (application != null)
			{
				appRunning = true;
				List instanceNameList = application.getAppInstanceNames();
				Iterator it = instanceNameList.iterator();
				while(it.hasNext())
				{
					String appInstanceName = (String)it.next();
					// The separator goes only between names, so the joined string never starts
					// with "|".
					if (appInstanceNames.length() > 0)
						appInstanceNames += "|";
					appInstanceNames += appInstanceName;
				}
			}
		}
		sb.append("<Status>"+(appRunning?"running":"stopped")+"</Status>");
		sb.append("<AppInstances>"+(appInstanceNames.length() > 0?"<![CDATA["+appInstanceNames+"]]>":"")+"</AppInstances>");
		
		sb.append("</Application>");
	}

	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{

		
		try
		{
	        String vhostName = null;
			String applicationName = null;
			
			String value = req.getQueryParam("vhost");
			if (value != null)
				vhostName = value;
			
			value = req.getQueryParam("application");
			if (value != null)
				applicationName = value;

			StringBuffer sb = new StringBuffer();

			Server server = Server.getInstance();
			// The configuration is reloaded before the map is read, so the report is built from
			// the freshly loaded host list.
			server.reloadVHostConfig();
			Map vhostMap = server.getVHostList().getVHostMap();
			
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<ListWmsApplicationStatusResult>");
			sb.append("<WmsName>_defaultserver_</WmsName>");
			sb.append("<VHosts>");
			
			// add just one vhost
			if (vhostName != null)
				addVHost(server, vhostMap, sb, vhostName, applicationName);
			else
			{
				Iterator it = vhostMap.keySet().iterator();
				while(it.hasNext())
				{
					String vhostKey = (String)it.next();
			        // Keys whose map entry is null are left out of the report.
			        VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostKey);
			        if (vhostItem == null)
			        	continue;
					addVHost(server, vhostMap, sb, vhostKey, null);
				}
			}
			
			sb.append("</VHosts>");
			sb.append("</ListWmsApplicationStatusResult>");

			if (sb.length() > 0)
				resp.setBody(sb.toString().getBytes("UTF-8"));
			
			resp.setResponseCode(200);
			
		}
		catch (Exception e)
		{
			// The exception is only logged, and no response code is set on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn("CommandInterfaceCommandApplicationStatus.invoke: "+e.toString());			
		}		
	
	}

	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;	// can handle everything
	}
}
