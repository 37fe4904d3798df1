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
	public static final int CONFIGHOME = 1;

	private static String serverHome = ".";
	private static String configURL = null;

	// The home the server was started with: it holds both the installation and (CONFIGHOME) conf/ and the applications.
	public static String getServerHome(int type)
	{
		// type is not used: every type gets the same home.
		return serverHome;
	}

	public static String getConfigURL()
	{
		return configURL;
	}

	// True when the server's own configuration comes from the config URL (no local conf/Server.xml).
	public static boolean isServerURLConfig()
	{
		// A local conf/Server.xml takes precedence over the config URL.
		return configURL != null && !new File(serverHome, "conf"+File.separatorChar+"Server.xml").exists();
	}

	public static void main(String[] args)
	{
		try
		{
			// Made canonical, so the home is absolute. A relative argument is resolved against the
			// working directory.
			String home = new File((args.length > 0) ? args[0] : ".").getCanonicalPath();
			serverHome = home;
			configURL = System.getProperty("com.lanteza.wms.ConfigURL");
			// Set before log4j is configured and the server starts, so log4j.properties and server
			// code can use it.
			System.setProperty("com.lanteza.wms.AppHome", home);

			File log4jFile = new File(home, "conf"+File.separatorChar+"log4j.properties");
			// Without the file, BasicConfigurator sends logging to the console.
			if (log4jFile.exists())
				PropertyConfigurator.configure(log4jFile.getPath());
			else
				BasicConfigurator.configure();

			Server.getInstance().startServer();
		}
		catch(Exception e)
		{
			// Any startup failure ends the process with status 1.
			System.err.println("Bootstrap.main: "+e.toString());
			System.exit(1);
		}
	}
}
