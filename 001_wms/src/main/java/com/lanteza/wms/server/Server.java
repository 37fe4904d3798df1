/*
 * Lazily created singleton that startServer drives. It loads the Server.xml settings, seeds random
 * values, starts a watchdog for the media index cache, builds the transport and handler pools and
 * starts the command interface. It then reads VHosts.xml and starts each vhost in file order. A
 * started vhost is recorded in vhosts and VHostSingleton, and each of its HostPorts gets a
 * SocketAcceptor bound with a ServerHandler. stopVHost undoes one vhost; stopServer stops them
 * all, then the shared services, then exits the JVM.
 */
package com.lanteza.wms.server;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

// The server singleton: reads conf/Server.xml and conf/VHosts.xml, starts and stops vhosts, runs the command interface.
public class Server implements IServer
{
	/**
	 * Set once, by getInstance under the class lock.
	 */
	private static Server instance = null;

	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private IConnectionValidator connectionValidator = new ServerConnectionValidator();
	/**
	 * A daemon timer, so it never keeps the JVM alive by itself.
	 */
	private Timer indexCacheTimer = new Timer("MediaIndexCacheWatchdog", true);
	/**
	 * Both pools stay null until startServer creates them, and their getters return null before
	 * that.
	 */
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	/**
	 * vhostList holds the configured entries and vhosts holds the running ones, both keyed by
	 * name; a configured vhost need not be running.
	 */
	private VHostList vhostList = new VHostList();
	private Map<String, VHost> vhosts = new HashMap<String, VHost>();
	private CommandInterfaceCommandHandler commandHandler = null;

	/**
	 * Defaults, kept when Server.xml is absent or lacks the matching element.
	 */
	private String commandInterfaceIpAddress = "127.0.0.1";
	private int commandInterfacePort = 8083;
	private int transportPoolSize = 20;
	private int handlerPoolSize = 20;

	public static synchronized Server getInstance()
	{
		// Synchronized on the class, so concurrent first calls still create only one instance.
		if (instance == null)
			instance = new Server();
		return instance;
	}

	// The vhost names and entries of conf/VHosts.xml, in file order.
	public static class VHostList
	{
		/**
		 * Insertion order is file order. A repeated Name replaces the earlier entry's item but
		 * keeps its first position.
		 */
		private Map<String, VHostItem> vhostMap = new LinkedHashMap<String, VHostItem>();

		public Map<String, VHostItem> getVHostMap()
		{
			return vhostMap;
		}
	}

	// The server-wide layer of the connection validation chain. No server-wide limit is configured, so it accepts.
	class ServerConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] control)
		{
			return true;
		}
	}

	// Reads Server.xml, creates the pools, fills the per-run values, starts the command interface and every vhost.
	public void startServer()
	{
		// Must run first, because it sets the pool sizes and the command interface address used
		// below.
		loadServerConfig();

		SecureRandom random = new SecureRandom();
		// setBit(127) forces the top bit, so each value lies in [2^127, 2^128-1] and always has
		// exactly 128 bits.
		MediaStreamBase.sinfo.put("r1", new BigInteger(128, random).setBit(127));
		MediaStreamBase.sinfo.put("r2", new BigInteger(128, random).setBit(127));
		// Fills the existing array in place; its length decides how many random bytes are written.
		random.nextBytes(ModuleConnect.lc);
		// The watchdog first runs after one second, then once every second, on the timer's daemon
		// thread.
		indexCacheTimer.schedule(new TimerTask()
		{
			public void run()
			{
				MediaIndexCacheSingleton.getInstance().doWatchdog();
			}
		}, 1000, 1000);

		transportThreadPool = new ThreadPool(null, "ServerTransport");
		transportThreadPool.init(transportPoolSize);
		handlerThreadPool = new ThreadPool(null, "ServerHandler");
		handlerThreadPool.init(handlerPoolSize);

		// A command interface failure is only logged; startup goes on to start the vhosts.
		try
		{
			commandHandler = new CommandInterfaceCommandHandler();
			CommandInterfaceCommandFactory.loadCommands(commandHandler);
			commandHandler.start(commandInterfaceIpAddress, commandInterfacePort);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startServer: command interface: "+e.toString());
		}

		// When VHosts.xml cannot be loaded, the list keeps its previous contents, which are empty
		// on the first start, and no vhost starts.
		reloadVHostConfig();
		List<String> names = new ArrayList<String>(vhostList.getVHostMap().keySet());
		for(int i=0;i<names.size();i++)
			startVHost(names.get(i));
	}

	private String getConfigPath(String fileName)
	{
		// A local file under the config home's conf directory takes precedence over the remote
		// config URL.
		String path = Bootstrap.getServerHome(Bootstrap.CONFIGHOME) + File.separatorChar + "conf" + File.separatorChar + fileName;
		if (new File(path).exists())
			return URLUtils.pathToFileURL(path);
		// Otherwise the file is requested from the config URL with context and filename
		// parameters; null means neither source exists.
		if (Bootstrap.getConfigURL() != null)
			return URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), "context=server&filename="+URLUtils.encodeValue("conf/"+fileName));
		return null;
	}

	private Element loadXML(String fileName)
	{
		String url = getConfigPath(fileName);
		if (url == null)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.loadXML: missing: conf/"+fileName);
			return null;
		}
		List<Element> roots = StreamUtils.loadConfigElements(url, "/*");
		// Only the first root element is used; null when the document yields none.
		return roots.isEmpty() ? null : roots.get(0);
	}

	private void loadServerConfig()
	{
		Element root = loadXML("Server.xml");
		if (root == null)
			return;
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		// Each property falls back to its current value, so an absent element leaves the default
		// in place.
		commandInterfaceIpAddress = XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/CommandInterface/HostPort/IpAddress", root, commandInterfaceIpAddress);
		commandInterfacePort = XMLUtils.getXMLPropertyInt(xpath, "/Root/Server/CommandInterface/HostPort/Port", root, commandInterfacePort);
		transportPoolSize = XMLUtils.getXMLPropertyInt(xpath, "/Root/Server/TransportThreadPool/PoolSize", root, transportPoolSize);
		handlerPoolSize = XMLUtils.getXMLPropertyInt(xpath, "/Root/Server/HandlerThreadPool/PoolSize", root, handlerPoolSize);
	}

	// Re-reads conf/VHosts.xml: /Root/VHost with Name, ConfigDir (relative to the server home) and optional ConnectionLimit.
	public synchronized void reloadVHostConfig()
	{
		Element root = loadXML("VHosts.xml");
		if (root == null)
			return;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList nodes = (NodeList)xpath.evaluate("/Root/VHost", root, XPathConstants.NODESET);
			Map<String, VHostItem> vhostMap = new LinkedHashMap<String, VHostItem>();
			for(int i=0;i<nodes.getLength();i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = XMLUtils.getXMLPropertyStr(xpath, "Name", elem);
				String configDir = XMLUtils.getXMLPropertyStr(xpath, "ConfigDir", elem);
				// Defaults to 0, and startVHost only applies limits above 0.
				int connectionLimit = XMLUtils.getXMLPropertyInt(xpath, "ConnectionLimit", elem, 0);
				// An entry without Name or ConfigDir is skipped and logged, and the other entries
				// still load.
				if (name == null || configDir == null)
				{
					WMSLoggerFactory.getLogger(Server.class).error("Server.reloadVHostConfig: <Name> and <ConfigDir> required");
					continue;
				}
				// Environment variables are expanded first. A relative directory such as vhost1 is
				// then resolved under the config home.
				File home = new File(SystemUtils.expandEnvironmentVariables(configDir));
				if (!home.isAbsolute())
					home = new File(Bootstrap.getServerHome(Bootstrap.CONFIGHOME), home.getPath());
				vhostMap.put(name, new VHostItem(name, home.getPath(), connectionLimit));
			}
			// The live list is replaced only after every entry has been read; an exception leaves
			// the previous list untouched.
			vhostList.getVHostMap().clear();
			vhostList.getVHostMap().putAll(vhostMap);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.reloadVHostConfig: "+e.toString());
		}
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public synchronized boolean isVHostRunning(String vhostName)
	{
		return vhosts.containsKey(vhostName);
	}

	public synchronized void startVHost(String vhostName)
	{
		// Starting a name that is already running does nothing, so repeated calls never create a
		// second VHost.
		if (vhosts.containsKey(vhostName))
			return;
		// The name is looked up in the last loaded list, so a vhost newly added to the file needs
		// reloadVHostConfig first.
		VHostItem item = vhostList.getVHostMap().get(vhostName);
		if (item == null)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost: vhost not found: "+vhostName);
			return;
		}
		WMSLoggerFactory.getLogger(Server.class).info("Server.startVHost: "+vhostName+": "+item.getHomePath());
		VHost vhost = new VHost(vhostName);
		vhost.setServer(this);
		if (item.getConnectionLimit() > 0)
			vhost.setConnectionLimit(item.getConnectionLimit());
		// The vhost is initialized before it is registered and before any port is bound, so
		// handlers never see an uninitialized vhost.
		vhost.init(item.getHomePath());
		VHostSingleton.register(vhostName, vhost);
		// The vhost is recorded before binding, so it counts as running even when bindHostPort
		// logs a failure.
		vhosts.put(vhostName, vhost);

		for(Iterator<HostPort> i = vhost.getHostPortsList().iterator(); i.hasNext();)
		{
			HostPort hostPort = i.next();
			if (hostPort != null)
				bindHostPort(vhost, hostPort);
		}

		if (vhost.isStartStarupStreams())
			vhost.startStartupStreams();
	}

	private void bindHostPort(VHost vhost, HostPort hostPort)
	{
		try
		{
			// The acceptor's IO processor threads run for its whole life, so they get their own executor.
			SocketAcceptor acceptor = (hostPort.getProcessorCount() > 0) ? new SocketAcceptor(hostPort.getProcessorCount(), Executors.newCachedThreadPool()) : new SocketAcceptor();
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			hostPort.getConfiguation().configureSocketAcceptor(config);
			IoHandlerAdapter handler = new ServerHandler(vhost, hostPort);
			List<String> ipAddresses = hostPort.getIpAddresses();
			for(int i=0;i<ipAddresses.size();i++)
			{
				String ipAddress = ipAddresses.get(i);
				// "*" binds the port on the wildcard address, which covers every interface.
				InetSocketAddress address = ipAddress.equals("*") ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(ipAddress, hostPort.getPort());
				// Every address of this HostPort shares one handler and one config. addAcceptor
				// runs only after all addresses are bound.
				acceptor.bind(address, handler, config);
				WMSLoggerFactory.getLogger(Server.class).info("Server.bindHostPort["+vhost.getName()+"]: "+address);
			}
			vhost.addAcceptor(hostPort, acceptor, handler);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.bindHostPort["+vhost.getName()+"]: "+hostPort+": "+e.toString());
		}
	}

	public synchronized void stopVHost(String vhostName)
	{
		// Removed first, so a second stop of the same name returns at once.
		VHost vhost = vhosts.remove(vhostName);
		if (vhost == null)
			return;
		WMSLoggerFactory.getLogger(Server.class).info("Server.stopVHost: "+vhostName);
		// Startup streams are stopped before the ports are unbound and the vhost is shut down;
		// unregistering comes last.
		vhost.stopStartupStreams();
		vhost.unbindAllHostPorts();
		vhost.shutdown();
		VHostSingleton.unregister(vhostName);
	}

	// Stops every vhost, the command interface and the pools, then ends the process.
	public void stopServer()
	{
		List<String> names;
		// The names are snapshotted under the lock and stopVHost is called outside it, since
		// stopVHost takes the lock itself. A failure in one vhost does not stop the others.
		synchronized(this)
		{
			names = new ArrayList<String>(vhosts.keySet());
		}
		for(int i=0;i<names.size();i++)
		{
			try
			{
				stopVHost(names.get(i));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.stopServer: "+names.get(i)+": "+e.toString());
			}
		}
		if (commandHandler != null)
			commandHandler.stop();
		// Shared services are stopped only after every vhost is down.
		indexCacheTimer.cancel();
		MediaIndexCacheSingleton.getInstance().shutdown();
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		WMSLoggerFactory.getLogger(Server.class).info("Server.stopServer: stopped");
		// The JVM exits here, so nothing after a stopServer call runs.
		System.exit(0);
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	// The file's text (UTF-8), or null when it cannot be read.
	public static String readXMLConfig(String path)
	{
		try
		{
			// Reads the whole file into memory and decodes it as UTF-8.
			return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig["+path+"]: "+e.toString());
		}
		return null;
	}

	public static boolean writeXMLConfig(String path, String text)
	{
		try
		{
			// Creates the file, or truncates and overwrites an existing one; failure is logged and
			// reported as false.
			Files.write(new File(path).toPath(), text.getBytes("UTF-8"));
			return true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig["+path+"]: "+e.toString());
		}
		return false;
	}
}
