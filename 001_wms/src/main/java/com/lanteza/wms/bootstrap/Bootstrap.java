package com.lanteza.wms.bootstrap;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

import com.lanteza.wms.server.Server;

// Starts the server from a home directory: java com.lanteza.wms.bootstrap.Bootstrap [home].
// The home holds conf/ (Server.xml, VHosts.xml, log4j.properties) and the vhost homes.
// An optional remote configuration base URL is given by the system property com.lanteza.wms.ConfigURL.
public class Bootstrap
{
	public static final int SERVERHOME = 0;
	public static final int CONFIGHOME = 1;

	private static String[] serverHomes = {".", "."};
	private static String configURL = null;

	// SERVERHOME: where the server is installed; CONFIGHOME: where conf/ and the applications live.
	public static String getServerHome(int type)
	{
		return serverHomes[type];
	}

	public static String getConfigURL()
	{
		return configURL;
	}

	// True when the server's own configuration comes from the config URL (no local conf/Server.xml).
	public static boolean isServerURLConfig()
	{
		return configURL != null && !new File(serverHomes[CONFIGHOME], "conf"+File.separatorChar+"Server.xml").exists();
	}

	public static void main(String[] args)
	{
		try
		{
			String home = (args.length > 0) ? args[0] : System.getProperty("com.lanteza.wms.ServerHome", ".");
			home = new File(home).getCanonicalPath();
			serverHomes[SERVERHOME] = home;
			serverHomes[CONFIGHOME] = home;
			configURL = System.getProperty("com.lanteza.wms.ConfigURL");
			System.setProperty("com.lanteza.wms.AppHome", home);
			System.setProperty("com.lanteza.wms.ConfigHome", home);

			File log4jFile = new File(home, "conf"+File.separatorChar+"log4j.properties");
			if (log4jFile.exists())
				PropertyConfigurator.configure(log4jFile.getPath());
			else
				BasicConfigurator.configure();

			Server.getInstance().startServer();
		}
		catch(Exception e)
		{
			System.err.println("Bootstrap.main: "+e.toString());
			System.exit(1);
		}
	}
}
