package com.lanteza.wms.vhost;

import java.util.HashMap;
import java.util.Map;

// Registry of the running vhosts by name. The server registers a vhost once started and removes it once stopped.
public class VHostSingleton
{
	private static Map<String, IVHost> vhosts = new HashMap<String, IVHost>();

	public static synchronized IVHost getInstance(String vhostName)
	{
		// Null when no vhost is registered under the name.
		return vhosts.get(vhostName);
	}

	public static synchronized void register(String vhostName, IVHost vhost)
	{
		// Registering a name again replaces the earlier vhost; unregister returns the removed one,
		// or null.
		vhosts.put(vhostName, vhost);
	}

	public static synchronized IVHost unregister(String vhostName)
	{
		return vhosts.remove(vhostName);
	}
}
