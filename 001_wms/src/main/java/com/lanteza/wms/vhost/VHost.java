/*
 * Holds the state of one virtual host of the media server: a registry of clients keyed by numeric
 * id, applications that are loaded on demand from folders or a remote configuration URL, network
 * acceptors, thread pools and the per-host configuration lists. setServer and init(path) prepare
 * the host: init reads each conf file (local file first, else the Bootstrap config URL), then
 * starts the watchdog, pools, idle workers, UDP transport, RTP and HTTP-streamer contexts.
 * doWatchdog bundles the housekeeping passes that time out clients, unload applications with no
 * instances and roll up I/O counters. One read-write lock, applicationLock, guards both clientMap
 * and applicationMap, and several methods take it again while already holding it. The bottom of
 * the class edits application folders and conf files, refusing any path that resolves outside the
 * host's applications or conf folder.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.smil.SmilMediaList;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.dvrpacketizer.DvrPacketizerList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.SmilUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost
{
	/**
	 * Live clients by id; every read and write goes through applicationLock (read lock for
	 * lookups, write lock for put and remove).
	 */
	private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();
	/**
	 * Loaded applications by name, filled lazily by getApplication and emptied by
	 * removeApplication; guarded by applicationLock like clientMap.
	 */
	private Map applicationMap = new HashMap();
	private ClientID nextClientId = new ClientID(100);
	/**
	 * Each counter object here also serves as its own monitor in the matching getNext...Id method.
	 */
	private NetConnectionID nextNetConnectionId = new NetConnectionID(100);
	private MediaCasterID nextMediaCasterId = new MediaCasterID(100);
	/**
	 * Milliseconds of inactivity after which checkClientTimeout kills a client; it is compared
	 * with differences of System.currentTimeMillis().
	 */
	private int clientTimeout = 90000;
	/**
	 * Defaults from here down are plain values that the setters below replace; the watchdog and
	 * pool settings among them are read in init.
	 */
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 3000;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumSetBufferTime = 0;
	/**
	 * These three idle settings are handed to idleWorkers in init before it is started, so
	 * changing them afterwards has no effect on running workers.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;
	/**
	 * A size of zero or less makes init skip creating the host's own pool, and the pool getters
	 * then fall back to the server-wide pools.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	/**
	 * Passed to ioScheduler.init during init.
	 */
	private int fileIOPoolSize = 20;
	
	private com.lanteza.wms.vhost.VHostWatchdog vhostWatchdog = null;
	private HostPortList hostPortList = new HostPortList();
	private com.lanteza.wms.vhost.HostPort adminInterfaceHostPort = null;
	
	private int netConnectionProcessorCount = 2;
	
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private AuthenticationList authenticationList = new AuthenticationList();

	/**
	 * HostPort to a small map holding the "acceptor" and "handlerAdapter" entries; every access
	 * except closeHostPort synchronizes on this map.
	 */
	private Map acceptors = new HashMap();
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;
	protected WMSProperties properties = new WMSProperties();

	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private String name;

	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;

	private List applicationListeners = new ArrayList();
	private List acceptorListeners = new ArrayList();

	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per index from 0 to COUNTER_TOTAL-1; the constructor fills every slot, and
	 * ConnectionNotifier indexes the matching connectionCounters slot by connection type.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[COUNTER_TOTAL];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[COUNTER_TOTAL];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private com.lanteza.wms.server.IServer server = null;
	private ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Zero disables the per-host limit; ConnectionValidator rejects a new connection once the
	 * current count reaches a positive limit.
	 */
	private int connectionLimit = 0;
	/**
	 * Filled by loadConfig from MP3Tags.xml and handed out by getMp3TagMap.
	 */
	public Map mp3TagMap = new HashMap();
	/**
	 * Single lock for clientMap and applicationMap; methods such as startStartupStreams take the
	 * write lock and then call getApplication, which locks again, so the code relies on the holder
	 * being able to re-enter it.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;
	/**
	 * Tracks the network sessions of this host; killClient and killRTSPSession search it by the
	 * session's "wmsSessionInfo" attribute.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	/**
	 * Class name used by getOutputStream and the Class resolved from it; the setter keeps the two
	 * in step.
	 */
	private String byteArrayOutputStreamBaseClassPath = "";
	private Class byteArrayOutputStreamBaseClass = null;
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	/**
	 * Shared with the Server instance; ids taken in getClient are given back in removeClient.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	/**
	 * Adapters by id, guarded by synchronizing on the map itself.
	 */
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrPacketizerList dvrPacketizerList = new DvrPacketizerList();
	/**
	 * Entries added while conf/StartupStreams.xml is read; started and stopped by
	 * startStartupStreams and stopStartupStreams.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	/**
	 * Flag kept only for callers through its getter and setter; the start and stop methods below
	 * do not read it.
	 */
	private boolean startStarupStreams = true;
	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	/**
	 * Builds the helpers that need a back reference to this host, takes the client id generator
	 * from the running Server, fills the counter arrays and tries to attach the optional WinMedia
	 * plugin; nothing is loaded or started until init.
	 */
	public VHost(String name)
	{
		this.name = name;
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		this.idleWorkers = new IdleWorkersUtil();
		// Server.getInstance() must already return the running server when a VHost is built,
		// otherwise this line fails.
		this.clientIdGenerator = Server.getInstance().getClientIdGenerator();
		this.setByteArrayOutputStreamBaseClassPath("com.lanteza.util.FasterByteArrayOutputStream");
		// The arrays start full of nulls; every slot is filled here because the index-based
		// getters hand the elements out without checks.
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Any failure while loading the plugin is swallowed inside createWinMedia, so the host
		// still constructs without it.
		this.createWinMedia();
	}

	/**
	 * Listener attached to every application's connection counter in getApplication. For each
	 * accept, reject or disconnect it passes a fresh copy of control to the host-wide counter,
	 * updates the per-connection-type counter, then runs checkLicense on that same copy, which
	 * ends the process if the bytes no longer line up.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vhost = null;
		/**
		 * Prepared once per listener in the constructor and only copied afterwards, never
		 * modified.
		 */
		private byte[] control = null;
		
		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;
			// Copies ModuleConnect.lc first so the XOR below changes this listener's array and not
			// the shared static one.
			this.control = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, control, 0, ModuleConnect.lc.length);
			byte[] r1 = ((BigInteger)MediaStreamBase.sinfo.get("r1")).toByteArray();
			for(int i=0;i<control.length;i++)
				control[i] ^= r1[(11+i)%r1.length];
		}
		
		/**
		 * XORs the passed array in place with bytes of the "r2" value (cycling through them) and
		 * compares it byte by byte with control; the first mismatch logs both bytes and calls
		 * System.exit(0), stopping the whole JVM with status 0. The array must be at least
		 * ModuleConnect.lc.length long.
		 */
		private void checkLicense(byte[] _control)
		{
			byte[] r2 = ((BigInteger)MediaStreamBase.sinfo.get("r2")).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				_control[i] ^= r2[(8+i)%r2.length];
				if(_control[i] != control[i])
				{
					WMSLoggerFactory.getLogger(null).error("VHost checkLicense exit:"+_control[i]+":"+control[i]);
					System.exit(0);
				}
			}
		}
		
		/**
		 * A new copy is made on every event so each check starts from the same bytes, whatever the
		 * counter call did to the previous copy.
		 */
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder ch, Date date, long milliseconds) 
		{
			byte[] l = new byte[ModuleConnect.lc.length];
			System.arraycopy(control, 0, l, 0, ModuleConnect.lc.length);
			vhost.connectionCounter.incrementAccept(ch, date, milliseconds, l);
			// getConnectionType() must be a valid index below COUNTER_TOTAL, or this throws
			// ArrayIndexOutOfBoundsException before checkLicense runs.
			VHost.this.connectionCounters[ch.getConnectionType()].incrementAccept(ch, date, milliseconds);
			checkLicense(l);
		}

		/**
		 * Same sequence as onAcceptConnection, with the reject reason forwarded to both counters.
		 */
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder ch, int reason, Date date, long milliseconds) 
		{
			byte[] l = new byte[ModuleConnect.lc.length];
			System.arraycopy(control, 0, l, 0, ModuleConnect.lc.length);
			vhost.connectionCounter.incrementReject(ch, reason, date, milliseconds, l);
			VHost.this.connectionCounters[ch.getConnectionType()].incrementReject(ch, reason, date, milliseconds);
			checkLicense(l);
		}

		/**
		 * Same sequence again; the rejected flag tells the counters whether the closing connection
		 * had been counted as rejected.
		 */
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder ch, boolean rejected, Date date, long milliseconds) 
		{
			byte[] l = new byte[ModuleConnect.lc.length];
			System.arraycopy(control, 0, l, 0, ModuleConnect.lc.length);
			vhost.connectionCounter.decrement(ch, rejected, date, milliseconds, l);
			VHost.this.connectionCounters[ch.getConnectionType()].decrement(ch, rejected, date, milliseconds);
			checkLicense(l);
		}
	}
	
	/**
	 * Handed out by getConnectionValidator. It XORs the caller's byte array in place with the "r2"
	 * bytes, asks the Server's own validator, and then applies this host's connection limit.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vhost = null;
		
		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		/**
		 * The byte array c is modified in place, so callers must not reuse it afterwards expecting
		 * the original values.
		 */
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder ch, byte[] c)
		{
			byte[] use = ((BigInteger)MediaStreamBase.sinfo.get("r2")).toByteArray();
			for(int i=0;i<c.length;i++)
				c[i] ^= use[(2+i)%use.length];
			
			// The server field must hold a Server (not only an IServer) set through setServer, or
			// this cast fails; the server-wide check is asked even when the host limit then
			// rejects.
			boolean ok = ((Server)vhost.server).getConnectionValidator().validateConnection(counter, ch, c);
			
			// Example: limit 50 with 50 current connections gives 50 >= 50, so the admin notifier
			// is told and false is returned whatever the server validator said; with limit 0 this
			// block is skipped.
			int connectionLimit = vhost.getConnectionLimit();
			if(connectionLimit > 0 && vhost.getConnectionCounter().getCurrent() >= connectionLimit)
			{
				// The string passed here is an error code for the admin notification, not a log
				// message.
				AdminServerNotifier.sendConnectionLicenseLimit(ch.getClient(), "com.lanteza.wms.connect.ErrorVHostLimit");
				return false;
			}
			
			return ok;
		}
	}
	
	/**
	 * Loads the optional WinMedia plugin by class name, calls its init(IVHost) with this host, and
	 * on success stores the instance and its Class in properties under "WindowsMedia" and
	 * "WindowsMediaClass". If the class is absent or any step throws, nothing is stored and
	 * invokeWinMedia later does nothing.
	 */
	private void createWinMedia()
	{
		try
		{
			// Class.forName throws ClassNotFoundException when the plugin is not on the classpath;
			// the catch below turns that into a silent no-op.
			Class c = Class.forName("com.lanteza.wms.plugin.winmedia.model.WinMediaContext");
			if(c != null)
			{
				Object obj = c.newInstance();
				if(obj != null)
				{
					Method init = c.getMethod("init", new Class[] { IVHost.class });
					if(init != null)
					{
						init.invoke(obj, new Object[] { this });
						// Both entries are needed because invokeWinMedia looks up methods on the
						// stored Class and invokes them on the stored instance.
						properties.put("WindowsMedia", obj);
						properties.put("WindowsMediaClass", c);
					}
				}
			}
		}
		catch(Exception e)
		{
			// ignore
		}
	}

	/**
	 * Calls a public no-argument method by name on the plugin instance stored by createWinMedia;
	 * when no plugin was stored it returns at once. Exceptions, including those thrown inside the
	 * plugin method, are swallowed.
	 */
	private void invokeWinMedia(String methodName)
	{
		try
		{
			Class c = (Class)properties.get("WindowsMediaClass");
			if(c != null)
			{
				Object obj = properties.get("WindowsMedia");
				if(obj != null)
				{
					// getMethod throws NoSuchMethodException when the plugin lacks the method,
					// which the catch also absorbs.
					Method m = c.getMethod(methodName);
					if(m != null)
						m.invoke(obj);
				}
			}
		}
		catch(Exception e)
		{
			// ignore
		}
	}

	/**
	 * init calls this as its last step; startWinMedia and stopWinMedia are left for outside
	 * callers.
	 */
	public void initWinMedia()
	{
		invokeWinMedia("initWinMedia");
	}

	public void startWinMedia()
	{
		invokeWinMedia("startWinMedia");
	}

	public void stopWinMedia()
	{
		invokeWinMedia("stopWinMedia");		
	}
	
	/**
	 * Must be called before any connection is validated, since ConnectionValidator casts this
	 * field to Server.
	 */
	@NoMBean
	public void setServer(com.lanteza.wms.server.IServer server)
	{
		this.server = server;
	}

	/**
	 * Order matters: the home path is set first because loadConfig and initLogging build paths
	 * from it, and loadConfig runs before the pools and idle workers so any settings the loaders
	 * apply to this host are in place when the sizes are read below.
	 */
	@NoMBean
	public void init(String path)
	{
		// loadHomePath returns its argument unchanged, so the path is used exactly as given.
		this.homePath = loadHomePath(path);
		this.loadConfig();
		this.initLogging();
		// The watchdog is given this host and 500 and marked daemon before start, so it does not
		// keep the JVM alive on its own.
		this.vhostWatchdog = new VHostWatchdog(this, 500);
		this.vhostWatchdog.setName("vhostWatchdog");
		this.vhostWatchdog.setDaemon(true);
		this.vhostWatchdog.start();
		// The file I/O pool size is read here once; changing fileIOPoolSize later does not resize
		// the scheduler.
		this.ioScheduler.init(this.fileIOPoolSize);

		// Example: coreTransportPoolSize set to 0 leaves transportThreadPool null, and
		// getTransportThreadPool then returns the server's shared pool.
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this, "VHostTransport."+name);
			transportThreadPool.init(coreTransportPoolSize);
		}

		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, "VHostHandler."+name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		
		// Applies the idle settings before start so the workers begin with the configured values.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();

		// Transport and context setup come after the pools, since these objects already hold this
		// host from construction and may use its pools once initialized.
		this.udpTransportManager.init(this);
		
		this.rtpContext.init();
		this.httpStreamerContext.init();

		this.initWinMedia();
	}

	/**
	 * True only when this host's home path names the same file as Bootstrap.getServerHome(1); a
	 * URL-based server configuration always gives false. File.equals compares the paths as
	 * written, so two spellings of one folder count as different.
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig())
			return false;

		String appHome = Bootstrap.getServerHome(1);
		return (new File(this.homePath).equals(new File(appHome)))?true:false;
	}

	/**
	 * Only a host with its own home folder gets separate logging: a local conf/log4j.properties is
	 * preferred, then the remote config URL; with neither, the existing logging setup stays in
	 * effect.
	 */
	private void initLogging()
	{
		// A host whose home is the server's application home shares the server's logging and skips
		// this.
		if (!isHomePathAppPath())
		{
			String log4jFileName = this.homePath + File.separatorChar + "conf" + File.separatorChar + "log4j.properties";
			File log4jFile = new File(log4jFileName);
			if (log4jFile.exists())
			{
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(log4jFileName), this);
			}
			else if (Bootstrap.getConfigURL() != null)
			{
				// The query tells the config service which host and file are wanted:
				// context=vhost, the encoded host name and the encoded filename
				// conf/log4j.properties.
				String tmpConfigURL = Bootstrap.getConfigURL();
				tmpConfigURL = URLUtils.appendParamsToUrl(tmpConfigURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/log4j.properties"));
				WMSLoggerFactory.initializeLogging(tmpConfigURL, this);
			}
		}
	}

	/**
	 * Tears the host down in order: RTP and HTTP streamer contexts, idle workers, then under the
	 * write lock every client is killed and every loaded application force-removed, and finally
	 * the watchdog, both own thread pools and the I/O scheduler are stopped.
	 */
	public void shutdown()
	{
		List keys = new ArrayList();

		// Streaming contexts stop before clients and applications are removed below.
		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		
		this.idleWorkers.halt();

		// The write lock is held across all client and application removal so no other thread can
		// look up or create either while the host is emptied.
		applicationLock.writeLock().lock();
		try
		{
			// Keys are copied first because killClient ends in removeClient, which removes from
			// clientMap; iterating the live key set would fail on the first removal. The work
			// happens in the for statement's update clause.
			keys.addAll(clientMap.keySet());
			for (Iterator i = keys.iterator(); i.hasNext(); killClient(((Integer)i.next()).intValue()));
			keys.clear();

			// create list
			for (Iterator i = this.applicationMap.keySet().iterator(); i.hasNext(); keys.add(new String((String)i.next())));

			// Application names were copied for the same reason: removeApplication deletes from
			// applicationMap while this loop runs.
			for (Iterator i = keys.iterator(); i.hasNext(); )
			{
				String appName = (String)i.next();
				IApplication application = getApplication(appName);
				// Cleared before and after each removal so one application's logging context does
				// not carry into the next.
				VHostUtils.clearLoggingContext();
				if (application != null)
					removeApplication(application, true);
				VHostUtils.clearLoggingContext();
			}

			keys.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.shutdown: "+e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		// Halted only after the lock is released and all applications are gone.
		vhostWatchdog.halt();

		// terminate core VM threads
		if(transportThreadPool != null)
		{
			// Fields are set to null after terminate so the pool getters fall back to the server's
			// pools afterwards.
			transportThreadPool.terminate();
			transportThreadPool = null;
		}
		if(handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}

		// ioScheduler stays null afterwards, so getIOScheduler returns null once the host is shut
		// down.
		if (this.ioScheduler != null)
			this.ioScheduler.terminate();
		this.ioScheduler = null;
	}

	/**
	 * Shuts down every instance of the named application and then removes the application without
	 * force; an unknown name does nothing. removeApplication takes the same write lock again while
	 * it is held here.
	 */
	public void shutdownApplication(String name)
	{
		applicationLock.writeLock().lock();
		try
		{
			Application application = (Application)applicationMap.get(name);
			if (application != null)
			{
				// The instance names are a separate list from getAppInstanceNames, and the for
				// statement's update clause shuts each one down.
				List names = application.getAppInstanceNames();
				for (Iterator i = names.iterator(); i.hasNext(); application.shutdownAppInstance((String)i.next()));
				// force is false here, unlike shutdown, which removes with force true.
				removeApplication(application, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("shutdownApplication: "+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, null);
	}
	
	/**
	 * Null names fall back to "_defapp_" and "_definst_"; returns true when getApplication yields
	 * an application (loading it if its folder exists) and getAppInstance then yields an instance.
	 */
	public boolean startApplicationInstance(String appName, String appInstanceName)
	{
		boolean found = false;
		applicationLock.writeLock().lock();
		try
		{
			// Defaults are applied inside the lock, so every lookup below sees non-null names.
			if (appName == null)
				appName = "_defapp_";

			if (appInstanceName == null)
				appInstanceName = "_definst_";
			
			// getApplication returns null for an empty name or when no folder or remote entry
			// exists, and found then stays false.
			IApplication application = getApplication(appName);
			if (application != null)
				if(application.getAppInstance(appInstanceName) != null)
					found = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.startApplicationInstance: "+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return found;		
	}

	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName, null);
	}

	/**
	 * Same lookup as startApplicationInstance, additionally calling touch on the found instance;
	 * returns false when either the application or the instance is missing.
	 */
	public boolean touchApplicationInstance(String appName, String appInstanceName)
	{
		boolean found = false;
		applicationLock.writeLock().lock();
		try
		{
			if (appName == null)
				appName = "_defapp_";

			if (appInstanceName == null)
				appInstanceName = "_definst_";
			
			IApplication application = getApplication(appName);
			if (application != null)
			{
				IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
				if(appInstance != null)
				{
					// Touched while the write lock is still held.
					appInstance.touch();
					found = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.touchApplicationInstance: "+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return found;		
	}


	/**
	 * Collects application names from two sources: each non-hidden subdirectory of the home
	 * applications folder and, when a config URL is set, the names from the remote
	 * ApplicationList.xml. The lists are simply appended, so a name present in both appears twice.
	 */
	public List getApplicationFolderNames()
	{
		List names = new ArrayList();

		// Get application names from the Wowza home path applications folder
		String appsPath = getHomePath() + "/applications";
		File appsFolder = new File(appsPath);
		// A missing applications folder is not an error; only the remote list is used then.
		if (appsFolder.exists())
		{
			// get apps in the directory
			File[] files = appsFolder.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				String fileName = files[i].getName();
				File subFile = null;
				// Skips names starting with "." and entries that are not directories; subFile is
				// assigned inside the condition and used only when all checks pass.
				if (fileName.startsWith(".") || !(subFile = files[i]).exists() || !subFile.isDirectory()) continue;
				names.add(subFile.getName());
			}
		}
		
		// Remote names are added whether or not the local folder existed.
		if (Bootstrap.getConfigURL() != null)
		{
			String tmpConfigURL = Bootstrap.getConfigURL();
			tmpConfigURL = URLUtils.appendParamsToUrl(tmpConfigURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/ApplicationList.xml"));
			List appNames = VHostUtils.getApplicationFolders(tmpConfigURL);
			names.addAll(appNames);
		}
		
		return names;
	}

	/**
	 * Snapshot of the currently loaded applications only, not of the folders on disk; the copy is
	 * made under the read lock so later changes do not affect it.
	 */
	public List getApplicationNames()
	{
		List names = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			names.addAll(this.applicationMap.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("getApplicationNames: "+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return names;
	}
	
	/**
	 * Folds the application's I/O counters into the host-wide counter, shuts it down, removes it
	 * from applicationMap and then tells the application listeners. The shutdown runs before the
	 * lock is taken here, though callers such as shutdown and checkApplicationTimeout already hold
	 * it.
	 */
	private void removeApplication(IApplication application, boolean force) 
	{
		((Application)application).addIOPerformance(ioPerformanceCounter);
		// The counters are added before shutdown so the application's traffic still counts toward
		// the host totals after it is gone.
		application.shutdown(force);
		// Re-entered while callers may already hold the write lock.
		applicationLock.writeLock().lock();
		try
		{
			String name = application.getName();
			applicationMap.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("removeApplication: "+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		// Listeners run after this method's unlock but may still run under a caller's lock.
		notifyApplicationDestroy(application);
	}

	/**
	 * Returns the given path unchanged.
	 */
	private String loadHomePath(String home)
	{
		return home;
	}

	/**
	 * Read through WMSProperties.getPropertyStr, so the value is returned as a string.
	 */
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	private void loadConfig()
	{
		// Read once; a null value disables every remote fallback below.
		String configURL = Bootstrap.getConfigURL();
		String streamsPath = this.homePath + File.separatorChar + "conf" + File.separatorChar + "Streams.xml";
		// File existence is checked at call time, so a local file always wins over the remote one.
		if (new File(streamsPath).exists())
			StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(streamsPath));
		else if (configURL != null)
		{
			StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/Streams.xml")));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.loadConfig: Streams.xml missing: " + streamsPath);

		String mediaReadersPath = this.homePath + File.separatorChar + "conf" + File.separatorChar + "MediaReaders.xml";
		if (new File(mediaReadersPath).exists())
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(mediaReadersPath));
		else if (configURL != null)
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/MediaReaders.xml")));
		else
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.loadConfig: MediaReaders.xml missing: " + mediaReadersPath);
		
		String mediaWritersPath = this.homePath + File.separatorChar + "conf" + File.separatorChar + "MediaWriters.xml";
		if (new File(mediaWritersPath).exists())
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(mediaWritersPath));
		else if (configURL != null)
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/MediaWriters.xml")));
		else
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.loadConfig: MediaWriters.xml missing: " + mediaWritersPath);

		String mp3TagsPath = this.homePath + File.separatorChar + "conf" + File.separatorChar + "MP3Tags.xml";
		if (new File(mp3TagsPath).exists())
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(mp3TagsPath));
		else if (configURL != null)
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/MP3Tags.xml")));
		else
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.loadConfig: MP3Tags.xml missing: " + mp3TagsPath);

		String httpStreamersPath = this.homePath + File.separatorChar + "conf" + File.separatorChar + "HTTPStreamers.xml";
		if (new File(httpStreamersPath).exists())
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamersPath));
		else if (configURL != null)
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/HTTPStreamers.xml")));
		else
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.loadConfig: HTTPStreamers.xml missing: " + httpStreamersPath);

		String liveStreamPacketizersPath = this.homePath + File.separatorChar + "conf" + File.separatorChar + "LiveStreamPacketizers.xml";
		if (new File(liveStreamPacketizersPath).exists())
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveStreamPacketizersPath));
		else if (configURL != null)
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/LiveStreamPacketizers.xml")));
		else
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.loadConfig: LiveStreamPacketizers.xml missing: " + liveStreamPacketizersPath);

		String liveStreamTranscodersPath = this.homePath + File.separatorChar + "conf" + File.separatorChar + "LiveStreamTranscoders.xml";
		// Missing LiveStreamTranscoders.xml with no config URL is skipped without a log entry.
		if (new File(liveStreamTranscodersPath).exists())
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveStreamTranscodersPath));
		else if (configURL != null)
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/LiveStreamTranscoders.xml")));

		// DVR.xml is also optional: with neither source nothing is loaded and nothing is logged.
		String dvrPath = this.homePath + File.separatorChar + "conf" + File.separatorChar + "DVR.xml";
		if (new File(dvrPath).exists())
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrPath));
		else if (configURL != null)
			DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/DVR.xml")));

		// VHost.xml is loaded after the stream, reader, writer, tag, streamer, packetizer,
		// transcoder and DVR files and before the media caster, RTP, authentication and
		// startup-stream files.
		String vhostConfigPath = this.homePath + File.separatorChar + "conf" + File.separatorChar + "VHost.xml";
		if (new File(vhostConfigPath).exists())
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(vhostConfigPath));
		else if (configURL != null)
			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/VHost.xml")));
		else
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.loadConfig: VHost.xml missing: " + vhostConfigPath);

		String mediaCastersPath = this.homePath + File.separatorChar + "conf" + File.separatorChar + "MediaCasters.xml";
		if (new File(mediaCastersPath).exists())
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediaCastersPath));
		else if (configURL != null)
			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/MediaCasters.xml")));
		else
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.loadConfig: MediaCasters.xml missing: " + mediaCastersPath);

		String rtpConfigPath = this.homePath + File.separatorChar + "conf" + File.separatorChar + "RTP.xml";
		if (new File(rtpConfigPath).exists())
			RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.pathToFileURL(rtpConfigPath));
		else if (configURL != null)
			RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.appendParamsToUrl(configURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/RTP.xml")));
		else
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.loadConfig: RTP.xml missing: " + rtpConfigPath);

		String authenticationPath = this.homePath + File.separatorChar + "conf" + File.separatorChar + "Authentication.xml";
		if (new File(authenticationPath).exists())
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authenticationPath));
		else if (configURL != null)
			AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/Authentication.xml")));
		else
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.loadConfig: Authentication.xml missing: " + authenticationPath);

		String startupStreamsPath = this.homePath + File.separatorChar + "conf" + File.separatorChar + "StartupStreams.xml";
		if (new File(startupStreamsPath).exists())
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupStreamsPath));
		else if (configURL != null)
			VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/StartupStreams.xml")));
		else
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.loadConfig: StartupStreams.xml missing: " + startupStreamsPath);

		// Runs last so it initializes every adapter put into httpStreamerAdapters while the files
		// above were loaded.
		this.initHTTPStreamerAdapters();
	}

	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}

	/**
	 * Synchronizing on the counter object gives concurrent callers distinct values; the field is
	 * never reassigned, so the monitor stays the same object.
	 */
	public int getNextNetConnectionId()
	{
		synchronized (nextNetConnectionId)
		{
			return nextNetConnectionId.incNetConnectionID();
		}
	}

	public int getNextMediaCasterId()
	{
		synchronized (nextMediaCasterId)
		{
			return nextMediaCasterId.incMediaCasterID();
		}
	}

	/**
	 * With clientID -1 and createNew true, a new Client is built with an id from the shared
	 * generator and registered under the write lock; -1 with createNew false returns null; any
	 * other id is looked up under the read lock and yields null when absent.
	 */
	@NoMBean
	public IClient getClient(int clientID, boolean createNew)
	{
		IClient client = null;
		// -1 marks the request for a new client, not a real id.
		if (clientID == -1)
		{
			if(createNew)
			{
				// The id is taken before the lock is acquired; removeClient later gives it back to
				// the generator.
				int id = clientIdGenerator.getNextId();
				applicationLock.writeLock().lock();
				try
				{
					client = new Client(this, id);
					clientMap.put(new Integer(id), client);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error("getClient: "+e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		}
		else
		{
			// Lookup only: an unknown id returns null and never creates a client.
			applicationLock.readLock().lock();
			client = clientMap.get(new Integer(clientID));
			applicationLock.readLock().unlock();
		}
		
		return client;
	}

	/**
	 * Moves a client from the host it belongs to into this one, keeping its id. The old host's
	 * lock is released before this host's lock is taken, so the two locks are never held together;
	 * between the two sections the client is in neither map.
	 */
	@NoMBean
	public void reparentClient(IClient client)
	{
		VHost oldVHost = (VHost)client.getVHost();
		// The old host comes from client.getVHost() and must be a VHost, since its private map and
		// lock are used directly.
		oldVHost.applicationLock.writeLock().lock();
		int clientId = client.getClientId();
		try
		{
			oldVHost.clientMap.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("reparentClient(old): "+e.toString());
		}
		finally
		{
			oldVHost.applicationLock.writeLock().unlock();
		}
		
		// If the old host is this host, the client is removed above and put back here under the
		// same id.
		applicationLock.writeLock().lock();
		try
		{
			// The client is told its new host before it becomes visible in this map.
			client.reparentClient(this);
			clientMap.put(new Integer(clientId), client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("reparentClient(new): "+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	@NoMBean
	public IClient getClient(int clientID)
	{
		return getClient(clientID, false);
	}

	/**
	 * Takes a snapshot of application names under the read lock, then for each application runs
	 * its watchdog and, under the write lock, removes it without force when it has no instances
	 * left. Working from the snapshot keeps removals from disturbing the iteration.
	 */
	private void checkApplicationTimeout()
	{
		Application application;
		List names;

		// Only the copy of the names is made under the read lock; each application's watchdog runs
		// without it.
		this.applicationLock.readLock().lock();
		names = new ArrayList(this.applicationMap.keySet());
		this.applicationLock.readLock().unlock();

		for (Iterator iter = names.iterator(); iter.hasNext();)
		{
			String name = (String)iter.next();

			// An application removed since the snapshot is looked up again here; a null result is
			// skipped.
			application = (Application)getApplication(name);
			if(application != null)
			{
				VHostUtils.clearLoggingContext();
				application.doWatchdog();
				WMSReadWriteLock lock = getApplicationLock();
				// The instance count is checked under the write lock so no instance can be added
				// between the check and the removal.
				lock.writeLock().lock();
				try
				{
					// Example: an application whose last instance was removed by its own watchdog
					// just above has count 0 and is unloaded here in the same pass.
					if (application.getInstanceCount() == 0)
						removeApplication(application, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error("Application.doWatchdog2: "+e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		
		names.clear();
	}

	/**
	 * Runs five housekeeping passes in order: client timeouts, application unloading, application
	 * I/O counters, UDP transport idle work and the RTP context watchdog. Each pass has its own
	 * try block, so one failing pass is logged and the rest still run.
	 */
	@NoMBean
	public void doWatchdog()
	{
		// Local switch: set it to true to log the start of each pass.
		boolean traceWatchdog = false;
		
		try
		{
			if(traceWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info("vhostWatchdog: doWatchdog: checkClientTimeout");
			checkClientTimeout();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error("Application.doWatchdog: checkClientTimeout: "+e.toString());
		}
		try
		{
			if(traceWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info("vhostWatchdog: doWatchdog: checkApplicationTimeout");
			checkApplicationTimeout();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error("Application.doWatchdog: checkApplicationTimeout: "+e.toString());
		}
		try
		{
			if(traceWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info("vhostWatchdog: doWatchdog: updateApplicationIOPerformance");
			updateApplicationIOPerformance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error("Application.doWatchdog: updateApplicationIOPerformance: "+e.toString());
		}

		// UDP and RTP passes come last, after clients and applications have been cleaned up.
		try
		{
			getUDPTransportManager().doIdle();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error("Application.doWatchdog: UDPTransportManager.doIdle(): "+e.toString());
		}
		try
		{
			getRTPContext().doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error("Application.doWatchdog: getRTPContext().doWatchdog(): "+e.toString());
		}
		
	}

	/**
	 * Copies the loaded applications under the read lock, then calls updateIOPerformance on each
	 * outside it, so slow updates never hold the lock.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean traceWatchdog = false;
		List applications = null;

		// The snapshot means applications removed during the loop are still updated once.
		this.applicationLock.readLock().lock();
		applications = new ArrayList(this.applicationMap.values());
		this.applicationLock.readLock().unlock();

		if(traceWatchdog)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info("vhostWatchdog: doWatchdog: updateApplicationIOPerformance: size: "+applications.size());
		
		for (Iterator i = applications.iterator(); i.hasNext();)
		{
			Application application = (Application)i.next();
			if(traceWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info("vhostWatchdog: doWatchdog: updateApplicationIOPerformance: name: "+application.getName());
			application.updateIOPerformance();
		}
	}

	/**
	 * Finds clients idle longer than clientTimeout and kills them. Example: clientTimeout 90000,
	 * last touch at 1,000,000 ms and now 1,095,000 ms gives 95,000 > 90,000, so the client is
	 * killed unless it is waiting for I/O. A touch value of 0 means never touched: the client is
	 * touched now, which starts its clock instead of killing it.
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		IClient client;
		List keys;
		// One timestamp is used for every client in this pass.
		long time = System.currentTimeMillis();
		List killIds = null;
		int id = 0;
 
		// Ids are copied first and each client is looked up again, because clients may be removed
		// while this method runs.
		keys = new ArrayList();
		applicationLock.readLock().lock();
		keys.addAll(clientMap.keySet());
		applicationLock.readLock().unlock();

		for (Iterator i = keys.iterator(); i.hasNext();)
		{
			id = ((Integer)i.next()).intValue();
			applicationLock.readLock().lock();
			client = clientMap.get(new Integer(id));
			applicationLock.readLock().unlock();
			// A client removed since the snapshot is skipped.
			if (client == null)
				continue;
			long touch = ((Client)client).getTouch();

			// Clients waiting for I/O are never timed out here, however old their touch is.
			if(!((Client)client).isWaitingForIO() && touch > 0 && (time-touch > clientTimeout))
			{
				if (killIds == null)
					killIds = new ArrayList();
				killIds.add(new Integer(id));
			}
			else if(touch == 0)
			{
				((Client)client).touch();
			}
		}

		// Kills happen in a second phase so killClient, which takes the write lock, never runs
		// while the client list is being scanned.
		if (killIds != null)
		{
			for (Iterator i = killIds.iterator(); i.hasNext(); )
			{
				int clientID = ((Integer)i.next()).intValue();
				applicationLock.readLock().lock();
				Client c = (Client)clientMap.get(new Integer(clientID));
				applicationLock.readLock().unlock();
				// Setting the client's thread context first lets the log line below be attributed
				// to that client; failures are ignored.
				try
				{
					if(c != null)
						c.setThreadContext();
				}
				catch(Exception e)
				{
				}
				// The extra arguments tag this entry as a session event with code 401 and the
				// client id.
				WMSLoggerFactory.getLogger(VHost.class).info("client connectionClosed ["+clientID+"] watchdog", "session", "comment", 401, clientID+"");
				killClient(clientID);
				try
				{
					// Worker thread state is cleared after each kill so the next client's context
					// starts empty.
					if(Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread)Thread.currentThread()).clear();
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	/**
	 * Closes the first network session whose "wmsSessionInfo" attribute carries the given RTSP
	 * session id; only that one session is closed. A null id matches nothing, because equals(null)
	 * is false, and errors are only logged.
	 */
	public void killRTSPSession(String rtspSessionID)
	{
		try
		{
			// reject clients that have the same session id
			IoSession ioSessionReject = null;
			// Sessions without the attribute or without an RTSP id are skipped below.
			List sessions = sessionMap.getSessions();
			// for each client
			for (Iterator i = sessions.iterator(); i.hasNext();)
			{
				// if null, continue
				IoSession ioSession = (IoSession)i.next();
				RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute("wmsSessionInfo");
				// The attribute holds an RtmpSessionInfo for both RTMP and RTSP sessions here; its
				// RTSP id is what is compared.
				if (null == rtmpSessionInfo)
					continue;
		
				// get the session id
				String closeRTSPSessionID = rtmpSessionInfo.getRTSPSessionId();
				// The loop stops at the first match, so if several sessions share the id, later
				// ones stay open.
				if (null == closeRTSPSessionID || !closeRTSPSessionID.equals(rtspSessionID))
					continue;
		
				// close and schedule to remove
				ioSessionReject = ioSession;
				break;
			}
			
			WMSLoggerFactory.getLogger(null).debug("VHost.killRTSPSession: close: "+rtspSessionID);
			// The session is closed but not removed from sessionMap here.
			if(ioSessionReject != null)  ioSessionReject.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("killRTSPSession: "+e.toString());
		}
	}

	/**
	 * Closes every network session whose session info has this client id, removes each from
	 * sessionMap, and then removes the client itself. Errors from close, session removal or client
	 * removal are swallowed so each later step still runs.
	 */
	public void killClient(int id)
	{
		List sessions = this.sessionMap.getSessions();
		Iterator iter;
		// for each session, if sessionID match, close io
		iter = sessions.iterator();
		// Matches are collected first so that closing and removing sessions does not change the
		// list being walked, whichever list getSessions returns.
		List clearSessions = new ArrayList();
		while (iter.hasNext())
		{
			IoSession session = (IoSession)iter.next();
			RtmpSessionInfo info = null;
			
			if ((info = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo")) != null && info.getClientId() == id)
				clearSessions.add(session);
		}
		
		// A client with no sessions skips this loop and is still removed below.
		Iterator i = clearSessions.iterator();
		while(i.hasNext())
		{
			IoSession session = (IoSession)i.next();
			WMSLoggerFactory.getLogger(VHost.class).debug("client killClient [session:"+id+"]");
			try
			{
				session.close();
			}
			catch(Exception e)
			{
			}
			// Removed from sessionMap even if close threw.
			try
			{
				removeSession(session);
			}
			catch(Exception e)
			{
			}
		}
		
		WMSLoggerFactory.getLogger(VHost.class).debug("client killClient [remove:"+id+":"+clearSessions.size()+"]");
		// removeClient runs after all sessions are closed and removed.
		try
		{
			removeClient(id);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Removes the client from the map under the write lock, gives the id back to the shared
	 * generator, and then shuts the client down outside the lock. An id with no client is still
	 * released.
	 */
	public void removeClient(int id)
	{
		IClient client = null;
		applicationLock.writeLock().lock();
		try
		{
			client = clientMap.remove(new Integer(id));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("removeClient: "+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		// Released even when no client was found, so the generator sees the id as free either way.
		clientIdGenerator.releaseId(id);
		
		// The shutdown runs after unlock so client shutdown code cannot block other lookups on
		// this lock.
		if(client != null)
			((Client)client).shutdownClientInternal();
	}

	public int getClientCount()
	{
		int r = 0;
		applicationLock.readLock().lock();
		r = clientMap.size();
		applicationLock.readLock().unlock();
		return r;
	}

	/**
	 * Checks only whether the application is already in applicationMap; unlike getApplication it
	 * never loads one. An empty name gives false; a null name throws.
	 */
	public boolean isApplicationLoaded(String name)
	{
		// The empty-name check mirrors getApplication, which also refuses "".
		if (name.length() == 0)
			return false;
		boolean ret = false;
		applicationLock.readLock().lock();
		try
		{
			ret = applicationMap.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("isApplicationLoaded: "+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Returns the loaded application or loads it on first use. A read-locked lookup comes first;
	 * on a miss the write lock is taken and the map checked again, so two threads that both miss
	 * still create only one Application. A new application is created only when applicationExists
	 * is true, and null is returned otherwise or for an empty name.
	 */
	@NoMBean
	public IApplication getApplication(String name)
	{
		IApplication application = null;
		// A null name throws here, before any lock is taken.
		if (name.length() == 0) return null;
		applicationLock.readLock().lock();
		try
		{
			application = (IApplication)applicationMap.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("getApplication[1]");
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		// The read lock is released before the write lock is requested, which is why the map is
		// checked again below.
		if (application == null)
		{
			applicationLock.writeLock().lock();
			try
			{
				// Example: threads A and B both miss under the read lock; A creates the
				// application, and B, waiting for the write lock, now finds it here and skips
				// creation.
				application = (IApplication)applicationMap.get(name);
				if (application == null && applicationExists(name))
				{
					application = new Application(name, this);
					this.applicationMap.put(name, application);
					// Each new application gets its logging context, a ConnectionNotifier on its
					// connection counter, and then the application listeners are told, all while
					// the write lock is held.
					WMSLoggerFactory.initContextLogging(application);
					// A separate notifier per application; all of them feed this host's shared
					// counters.
					ConnectionNotifier cNotifier = new ConnectionNotifier(this);
					application.getConnectionCounter().addConnectionListener(cNotifier);
					notifyApplicationCreate(application);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error("getApplication[2]");
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}
		return application;
	}

	/**
	 * True when homePath/applications/<name> is an existing directory; otherwise, if a config URL
	 * is set, the remote ApplicationExists.xml service decides for the encoded host and
	 * application names.
	 */
	public boolean applicationExists(String name)
	{
		String path = getHomePath() + "/applications/" + name;
		File appDir = new File(path);
		// A plain file with the application's name does not count; it must be a directory.
		boolean ret = (appDir.exists() && appDir.isDirectory());
		
		// The remote check is asked only when the local folder is missing.
		if(!ret && Bootstrap.getConfigURL() != null)
		{
			String tmpConfigURL = Bootstrap.getConfigURL();
			tmpConfigURL = URLUtils.appendParamsToUrl(tmpConfigURL, "context=vhost&vhostName="+URLUtils.encodeValue(getName())+"&filename="+URLUtils.encodeValue("conf/ApplicationExists.xml")+"&applicationName="+URLUtils.encodeValue(name));
			ret = VHostUtils.doesApplicationExist(tmpConfigURL);
		}
		return ret;
	}

	public String getHomePath()
	{
		return homePath;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
	   return hostPortList;
	}

	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	/**
	 * Returns the host's own pool or, when init created none or shutdown cleared it, the server's
	 * shared transport pool.
	 */
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		// getThreadPool and getHandlerThreadPool follow the same fallback for the handler pool.
		return ((transportThreadPool == null) ? Server.getInstance().getTransportThreadPool() : transportThreadPool);
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return ((handlerThreadPool == null) ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool);
	}

	public java.lang.String getName()
	{
		return this.name;
	}

	@NoMBean
	public com.lanteza.wms.vhost.HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(com.lanteza.wms.vhost.HostPort adminInterfaceHostPort)
	{
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}

	/**
	 * Stores the acceptor and its handler adapter under the host port and tells the acceptor
	 * listeners. Listeners run while the acceptors monitor is held, so they must not wait on
	 * another thread that needs it.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handlerAdapter)
	{
		// An existing entry for the same HostPort is replaced.
		synchronized(acceptors)
		{
			Map info = new HashMap();
			info.put("acceptor", acceptor);
			info.put("handlerAdapter", handlerAdapter);
			acceptors.put(hostPort, info);
			notifyAcceptorCreate(hostPort, info);
		}
	}

	/**
	 * Removes the host port's entry and tells listeners; for an unknown host port the listeners
	 * receive a null info map.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized(acceptors)
		{
			// Listeners are called while the acceptors monitor is still held, as in addAcceptor.
			Map info = (Map)acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, info);
		}
	}

	/**
	 * Returns a shallow copy, so callers can iterate without holding the monitor while the info
	 * maps inside stay shared.
	 */
	@NoMBean
	public Map getAcceptors()
	{
		synchronized(acceptors)
		{
			return new HashMap(acceptors);
		}
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.addIdleWorkerListener(listener);
	}
	
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.removeIdleWorkerListener(listener);
	}
	
	/**
	 * Session bookkeeping from here to getSessions is delegated to sessionMap, which killClient
	 * and killRTSPSession later search.
	 */
	@NoMBean
	public void addSession(Object session)
	{
		sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int clientID, IClient client)
	{
		sessionMap.notifySessionOpen(session, clientID, client);
	}

	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}

	@NoMBean
	public java.util.List getSessions()
	{
		return sessionMap.getSessions();
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}
	
	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return this.mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	/**
	 * Listener lists are guarded by synchronizing on the list; adding the same listener twice
	 * makes it receive every event twice.
	 */
	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	/**
	 * Copies the listeners under the monitor and calls them outside it, so a listener can add or
	 * remove listeners during the callback without a ConcurrentModificationException.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication application)
	{
		List listeners = null;
		synchronized(applicationListeners)
		{
			// The same copy-then-call pattern is used for destroy and for both acceptor
			// notifications.
			listeners = new ArrayList(applicationListeners);
		}
		for(Iterator iter = listeners.iterator();iter.hasNext();)
			((IApplicationNotify)iter.next()).onApplicationCreate(application);
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication application)
	{
		List listeners = null;
		synchronized(applicationListeners)
		{
			listeners = new ArrayList(applicationListeners);
		}
		for(Iterator iter = listeners.iterator();iter.hasNext();)
			((IApplicationNotify)iter.next()).onApplicationDestroy(application);
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map info)
	{
		List listeners = null;
		synchronized(acceptorListeners)
		{
			listeners = new ArrayList(acceptorListeners);
		}
		for(Iterator iter = listeners.iterator();iter.hasNext();)
			((IAcceptorNotify)iter.next()).onAcceptorCreate(hostPort, info);
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map info)
	{
		List listeners = null;
		synchronized(acceptorListeners)
		{
			listeners = new ArrayList(acceptorListeners);
		}
		for(Iterator iter = listeners.iterator();iter.hasNext();)
			((IAcceptorNotify)iter.next()).onAcceptorDestroy(hostPort, info);
	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}
	
	/**
	 * Passes the host-wide counter to addIOPerformance of each loaded application and returns it.
	 * Applications that were unloaded were folded in once by removeApplication, so they are not
	 * visited here.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		Application application = null;
		List applications = null;
		this.applicationLock.readLock().lock();
		try
		{
			applications = new ArrayList(this.applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("updateIOPerformance: "+e.toString());
		}
		finally
		{
			this.applicationLock.readLock().unlock();
		}

		// applications is null only if copying the values threw, in which case the counter is
		// returned without updates.
		if(applications != null)
		{
			for (Iterator i = applications.iterator(); i.hasNext();)
			{
				application = (Application)i.next();
				application.addIOPerformance(this.ioPerformanceCounter);
			}
		}

		return this.ioPerformanceCounter;
	}

	/**
	 * Same as updateIOPerformance but for a single counter slot; idx must lie between 0 and
	 * COUNTER_TOTAL-1 or the array access throws.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int idx)
	{
		Application application = null;
		List applications = null;
		this.applicationLock.readLock().lock();
		try
		{
			applications = new ArrayList(this.applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("updateIOPerformance: "+e.toString());
		}
		finally
		{
			this.applicationLock.readLock().unlock();
		}

		if(applications != null)
		{
			for (Iterator i = applications.iterator(); i.hasNext();)
			{
				application = (Application)i.next();
				// Each application is given the matching index, so its own per-index counter feeds
				// this slot.
				application.addIOPerformance(idx, this.ioPerformanceCounters[idx]);
			}
		}
		return this.ioPerformanceCounters[idx];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int idx)
	{
		return ioPerformanceCounters[idx];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int idx)
	{
		return this.connectionCounters[idx];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}

	public java.lang.String getDateStarted()
	{
	   return elapsedTime.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public java.lang.String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	/**
	 * Zero means no host limit; see ConnectionValidator for how a positive value is applied.
	 */
	public int getConnectionLimit()
	{
		return connectionLimit;
	}
	
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}
	
	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return this.mp3TagMap;
	}

	/**
	 * Publishes the host's running time, getTime() divided by 1000.0, as the global log value
	 * "x-duration".
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue("x-duration", new Double(elapsedTime.getTime()/1000.0));
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	/**
	 * Exposes the lock that guards clientMap and applicationMap; outside callers that take it
	 * share the same re-entrant locking as this class.
	 */
	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}
	
	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * Resolves the class by name at once; the resolved Class is what getOutputStream instantiates.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		// Cleared before loading so a failed lookup leaves no class, making getOutputStream return
		// null rather than an instance of the previous class.
		this.byteArrayOutputStreamBaseClass = null;
		try
		{
			this.byteArrayOutputStreamBaseClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error("VHost setByteArrayOutputStreamBaseClassPath: "+byteArrayOutputStreamBaseClassPath+" :"+e.toString());
		}
	}

	/**
	 * Creates a new stream on each call through the class's no-argument constructor; returns null
	 * when no class is set, the constructor fails, or the class does not implement
	 * IFasterByteArrayOutputStream (the failing cast is caught).
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream stream = null;
		try
		{
			// With the constructor's default path this normally holds the
			// FasterByteArrayOutputStream class.
			if(byteArrayOutputStreamBaseClass != null)
				stream = (IFasterByteArrayOutputStream)byteArrayOutputStreamBaseClass.newInstance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error("VHost getOutputStream: "+e.toString());
		}
		return stream;
	}

	/**
	 * The scheduled read and write statistics from here on are read straight from sessionMap.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();		
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();		
	}
	
	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();		
	}
	
	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();		
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();		
	}
	
	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext()
	{
		return this.rtpContext;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return this.httpStreamerContext;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}
	
	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}
	
	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/**
	 * Unbinds every host port from a snapshot of the acceptors; it differs from
	 * suspendAllHostPorts only in the word logged, since both mark each host port as suspended.
	 */
	public void unbindAllHostPorts()
	{
		Map acceptors = this.getAcceptors();
		Iterator<HostPort> i = acceptors.keySet().iterator();
		while(i.hasNext())
		{
			HostPort hostPort = i.next();
			closeHostPort(hostPort, false);
		}
	}

	/**
	 * Same work as unbindAllHostPorts with suspend true, which only changes the log text in
	 * closeHostPort.
	 */
	public void suspendAllHostPorts()
	{
		Map acceptors = this.getAcceptors();
		Iterator<HostPort> i = acceptors.keySet().iterator();
		while(i.hasNext())
		{
			HostPort hostPort = i.next();
			closeHostPort(hostPort,true);
		}
	}

	/**
	 * True only when every registered host port reports suspended; with no acceptors at all the
	 * result stays true.
	 */
	public boolean isSuspended()
	{
		// Starts true and drops to false at the first host port that is not suspended.
		boolean result  = true;
		Map acceptors = this.getAcceptors();
		Iterator<HostPort> i = acceptors.keySet().iterator();
		while(i.hasNext())
		{
			HostPort hostPort = i.next();
			if(hostPort.isSuspended() == false)
				result = false;
		}
		return result;
	}

	/**
	 * Unbinds every managed address of the host port's acceptor, tells each non-null HTTP provider
	 * onUnbind, and marks the host port suspended. The acceptor entry stays in the acceptors map.
	 * The host port must have been added with addAcceptor, or the info lookup yields null.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend)
	{
		// Read without the acceptors monitor, unlike the other acceptor methods.
		Map info = (Map)acceptors.get(hostPort);
		IoAcceptor acceptor = (IoAcceptor)info.get("acceptor");
		Set addresses = acceptor.getManagedServiceAddresses();
		Iterator ia = addresses.iterator();
		SocketAddress socketAddress;
		while(ia.hasNext())
		{
			socketAddress = (SocketAddress) ia.next();
			WMSLoggerFactory.getLogger(VHost.class).info("VHost."+(suspend?"suspend":"unbind")+"["+this.getName()+"]: "+socketAddress);
			try
			{
				// Only socket acceptors are unbound; other acceptor types keep their addresses
				// bound, though the host port is still marked suspended below.
				if(acceptor instanceof org.apache.mina.transport.socket.nio.SocketAcceptor)
					((org.apache.mina.transport.socket.nio.SocketAcceptor)acceptor).unbind(socketAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error("VHost."+(suspend?"suspend":"unbind")+"["+this.getName()+"]: "+socketAddress+": "+e.toString());
			}
		}

		// HTTP providers are notified after the socket addresses have been released.
		List hostPortProviders = hostPort.getHttpProviders();
		if(hostPortProviders != null)
		{
			Iterator<IHTTPProvider> ip = hostPortProviders.iterator();
			while(ip.hasNext())
			{
				IHTTPProvider ihttpProvider = ip.next();
				if(ihttpProvider == null)
					continue;
				ihttpProvider.onUnbind(this, hostPort);
			}
		}
		
		// Set even if unbinding an address failed above, so isSuspended can report true while an
		// address is still bound.
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String id)
	{
		synchronized (httpStreamerAdapters)
		{
			return httpStreamerAdapters.get(id);
		}
	}

	/**
	 * Replaces any adapter already stored under the same id.
	 */
	public void putHTTPStreamerAdapter(String id, IHTTPStreamerAdapter adapter)
	{
		synchronized (httpStreamerAdapters)
		{
			httpStreamerAdapters.put(id, adapter);
		}
	}

	/**
	 * Initializes every registered adapter, using a copy taken under the map's monitor so init
	 * runs without holding it.
	 */
	private void initHTTPStreamerAdapters()
	{
		List httpStreamerAdapterList = new ArrayList();
		// Only the copy is made inside the monitor; adapters put after this point are not
		// initialized here.
		synchronized (httpStreamerAdapters)
		{
			httpStreamerAdapterList.addAll(httpStreamerAdapters.values());
		}
		for (Iterator iterator = httpStreamerAdapterList.iterator(); iterator.hasNext();)
		{
			IHTTPStreamerAdapter httpStreamerAdapter = (IHTTPStreamerAdapter)iterator.next();
			httpStreamerAdapter.init();
		}
	}

	/**
	 * Returns a copy of the ids, taken under the map's monitor.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List adapterIDs = new ArrayList();
		synchronized (httpStreamerAdapters)
		{
			adapterIDs.addAll(httpStreamerAdapters.keySet());
		}
		return adapterIDs;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}
	
	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@NoMBean
	public DvrPacketizerList getDvrPacketizerList()
	{
		return dvrPacketizerList;
	}
	
	/**
	 * Returns the live list; addStartupStream synchronizes on it, but callers iterating this list
	 * do not get that protection.
	 */
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	/**
	 * Appends under the list's monitor; duplicate entries are kept and started twice.
	 */
	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return startStarupStreams;
	}

	public void setStartStarupStreams(boolean startStarupStreams)
	{
		this.startStarupStreams = startStarupStreams;
	}

	/**
	 * Starts each configured startup stream. The application entry is split at the first "/":
	 * "live/room1" gives application "live" and instance "room1", while "live" alone uses
	 * "_definst_". The application and instance are loaded under the write lock, the stream name
	 * is resolved and decoded, a SMIL name expands to all its streams under a name group, and each
	 * resulting name is started through the instance's media caster stream manager.
	 */
	public void startStartupStreams()
	{
		Iterator<StartupStream> i = startupStreams.iterator();
		while(i.hasNext())
		{
			StartupStream streamInfo = i.next();
			String appNameAndInst = streamInfo.getApplicationName();
			String appName = appNameAndInst;
			String appInst = "_definst_";
			String mcType = streamInfo.getMediaCasterType();
			String streamName = streamInfo.getStreamName();
			// Only the first "/" splits, so "a/b/c" gives application "a" and instance "b/c".
			int slashAt = appNameAndInst.indexOf("/");
			if(slashAt >= 0)
			{
				appName = appNameAndInst.substring(0, slashAt);
				appInst = appNameAndInst.substring(slashAt+1);
			}
			IApplication app = null;
			IApplicationInstance appInstLoaded = null;
			WMSReadWriteLock lock = this.getApplicationLock();
			// getApplication takes this lock again, which the re-entrant lock allows; the
			// application is created if its folder exists.
			lock.writeLock().lock();
			try
			{
				// A missing application or instance is only logged, and the entry is then skipped
				// at the check after the lock.
				app = this.getApplication(appName);
				if(app != null)
				{
					appInstLoaded = app.getAppInstance(appInst);
					if(appInstLoaded == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn("VHost.startStartupStreams: Application instance could not be created: "+appName+"/"+appInst);
					}
				}
				else
					WMSLoggerFactory.getLogger(VHost.class).warn("VHost.startStartupStreams: Application folder ([install-location]/applications/"+appName+") is missing");
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error("VHost.startStartupStreams: "+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			// Both must be present; otherwise the warning above is the only trace of this entry.
			if(app != null && appInstLoaded != null)
			{
				IApplicationInstance appInstance = appInstLoaded;
				MediaStreamMap streams = appInstance.getStreams();
				String streamNameExt = null;
				String streamNameDefExt = "flv";
				
				boolean hasStreamName = false;
				// Aliases are resolved before the extension is decoded, so an alias can map to a
				// name of a different type.
				if(streamName != null)
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
				
				List playStreamNames = new ArrayList();
				if(streamName != null)
				{
					hasStreamName = true;
					// decoded[0] is the bare name and decoded[1] the extension, with "flv" as the
					// default extension.
					String[] decoded = ModuleUtils.decodeStreamExtension(streamName, streamNameDefExt);
					streamNameExt = decoded[1];
					streamName = decoded[0];

					int idxMediaRestriction = streamName.indexOf("?");
					boolean isHTTP = (streamName.indexOf("://") >= 0);
					if (!isHTTP && idxMediaRestriction >= 0)
						streamName = streamName.substring(0, idxMediaRestriction);

					// A SMIL name is not started itself; each stream it lists is started instead,
					// and a name group keyed by the SMIL name is registered on the instance's
					// streams.
					if(streamNameExt.equals("smil"))
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info("VHost["+appInstance.getContextStr()+"]: Starting SMIL file.");
							SmilMediaList smilMediaList = SmilUtils.parseSmilFile(appInstance, streamName, streamNameExt);
							if(smilMediaList == null)
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn("VHost.startStartupStreams["+appInstance.getContextStr()+"]: SMIL file: Error parsing file.");
							else if (smilMediaList.size() <= 0)
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn("VHost.startStartupStreams["+appInstance.getContextStr()+"]: SMIL file: File is empty.");
							else
							{
								// A null or empty SMIL result is only logged and leaves
								// playStreamNames empty, so nothing is started for this entry.
								List smilStreams = smilMediaList.getStreamNames();
								playStreamNames.addAll(smilStreams);
								MediaStreamMapGroup nameGroupObj = new MediaStreamMapGroup();
								nameGroupObj.setName(streamName);
								nameGroupObj.addAll(smilStreams);
								// Non-SMIL names skip this and are started as a single
								// "extension:name" entry.
								streams.addNameGroup(nameGroupObj);
							}
							
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error("VHost.startStartupStreams["+appInstance.getContextStr()+"]: SMIL file: "+e.toString());
						}
					}
					else
						playStreamNames.add(streamNameExt+":"+streamName);
				}
				
				// Entries without a stream name load the application instance and stop here.
				if(hasStreamName)
				{
					MediaCasterStreamManager msgr = appInstLoaded.getMediaCasterStreams().getStreamManager();
					
					// An unknown media caster type skips this entry without starting any of its
					// streams.
					if(getMediaCasterList().getMediaCasterDef(mcType) == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn("VHost.startStartupStreams: MediaCaster type not found["+appInstance.getContextStr()+"]: "+mcType);
						// continue moves on to the next startup entry; the remaining entries are
						// still processed.
						continue;
					}
					
					try
					{
						// Each stream is started separately and its success or failure logged; an
						// exception stops the remaining streams of this entry only.
						Iterator<String> iterator = playStreamNames.iterator();
						String playStreamName = null; 
						while(iterator.hasNext())
						{
							playStreamName = iterator.next();
							if(msgr.startStream(playStreamName, mcType))
								WMSLoggerFactory.getLogger(VHost.class).info("VHost.startStartupStreams: Stream successfully started ["+appInstance.getContextStr()+"]: "+playStreamName); 
							else
								WMSLoggerFactory.getLogger(VHost.class).warn("VHost.startStartupStreams: Stream could not be started["+appInstance.getContextStr()+"]: "+playStreamName);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error("VHost.startStartupStreams["+appInstance.getContextStr()+":"+streamName+"]: "+e.toString());
					}
				}				
			}
		}

	}

	/**
	 * Reverses startStartupStreams for every entry, but never loads anything: it acts only when
	 * the application is loaded and the instance already exists. A SMIL entry removes its name
	 * group and stops each listed stream; any other entry stops its single "extension:name"
	 * stream. Log lines reuse the "startStartupStreams" text.
	 */
	public void stopStartupStreams()
	{
		Iterator<StartupStream> i = startupStreams.iterator();
		while(i.hasNext())
		{
			StartupStream streamInfo = i.next();
			String appNameAndInst = streamInfo.getApplicationName();
			String appName = appNameAndInst;
			String appInst = "_definst_";
			String streamName = streamInfo.getStreamName();
			int slashAt = appNameAndInst.indexOf("/");
			if(slashAt >= 0)
			{
				appName = appNameAndInst.substring(0, slashAt);
				appInst = appNameAndInst.substring(slashAt+1);
			}
			IApplication app = null;
			IApplicationInstance appInstLoaded = null;
			WMSReadWriteLock lock = this.getApplicationLock();
			// The write lock is held while isApplicationLoaded and getApplication take the same
			// lock again.
			lock.writeLock().lock();
			try
			{
				// Checked first so getApplication cannot load an application just to stop streams
				// in it.
				if (this.isApplicationLoaded(appName))
				{
					app = getApplication(appName);
					if(app != null && app.isAppInstanceLoaded(appInst))
						appInstLoaded = app.getAppInstance(appInst);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error("VHost.stopStartupStreams: "+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			// A missing application or instance ends in the warning of the else branch below.
			if(app != null && appInstLoaded != null)
			{
				IApplicationInstance appInstance = appInstLoaded;
				MediaStreamMap streams = appInstance.getStreams();
				String streamNameExt = null;
				String streamNameDefExt = "flv";
				
				boolean hasStreamName = false;
				if(streamName != null)
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
				
				List playStreamNames = new ArrayList();
				if(streamName != null)
				{
					hasStreamName = true;
					String[] decoded = ModuleUtils.decodeStreamExtension(streamName, streamNameDefExt);
					streamNameExt = decoded[1];
					streamName = decoded[0];

					// strip any query part unless the name is a URL
					int idxMediaRestriction = streamName.indexOf("?");
					boolean isHTTP = (streamName.indexOf("://") >= 0);
					if (!isHTTP && idxMediaRestriction >= 0)
						streamName = streamName.substring(0, idxMediaRestriction);

					// The SMIL file is parsed again here to rebuild the list of stream names to
					// stop.
					if(streamNameExt.equals("smil"))
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info("VHost["+appInstance.getContextStr()+"]: Starting SMIL file.");
							SmilMediaList smilMediaList = SmilUtils.parseSmilFile(appInstance, streamName, streamNameExt);
							if(smilMediaList == null)
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn("VHost.startStartupStreams["+appInstance.getContextStr()+"]: SMIL file: Error parsing file.");
							else if (smilMediaList.size() <= 0)
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn("VHost.startStartupStreams["+appInstance.getContextStr()+"]: SMIL file: File is empty.");
							else
							{
								List smilStreams = smilMediaList.getStreamNames();
								playStreamNames.addAll(smilStreams);
								MediaStreamMapGroup nameGroupObj = new MediaStreamMapGroup();
								nameGroupObj.setName(streamName);
								nameGroupObj.addAll(smilStreams);
								// A new group with the same name and streams is passed for
								// removal, as no reference to the one added at start is kept.
								streams.removeNameGroup(nameGroupObj);
							}
							
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error("VHost.startStartupStreams["+appInstance.getContextStr()+"]: SMIL file: "+e.toString());
						}
					}
					else
						playStreamNames.add(streamNameExt+":"+streamName);
				}
								
				// Obtained even when there is no stream name, though it is used only inside the
				// next block.
				MediaCasterStreamManager msgr = appInstLoaded.getMediaCasterStreams().getStreamManager();
				// Each stop is logged as stopped or not found; a missing stream does not interrupt
				// the loop.
				if(hasStreamName)
				{
					Iterator<String> svi = playStreamNames.iterator();
					while(svi.hasNext())
					{
						String playStreamName = svi.next();
						if(msgr.stopStream(playStreamName))
							WMSLoggerFactory.getLogger(VHost.class).info("VHost.startStartupStreams: Stream successfully stopped ["+appName+"/"+appInst+"]: "+playStreamName); 
						else
							WMSLoggerFactory.getLogger(VHost.class).warn("VHost.startStartupStreams: Stream not found["+appName+"/"+appInst+"]: "+playStreamName);
					}
				}				
			}
			else
				WMSLoggerFactory.getLogger(VHost.class).warn("VHost.startStartupStreams: Stream not found["+appName+"/"+appInst+"]: "+streamName);
		}
	}
	
	/**
	 * Lists every non-hidden entry of homePath/applications, files included, without checking for
	 * directories or consulting the remote list.
	 */
	public List getApplicationNamesStatic()
	{
		List names = new ArrayList();

		// Get application names from the Wowza home path applications folder
		String appsPath = this.getHomePath() + "/applications/";
		File appsFolder = new File(appsPath);
		// The names come straight from the folder listing, in the order the file system returns
		// them.
		String[] appList = appsFolder.list();
		
		for (int i = 0; i < appList.length; i++)
		{
			// Example: ".svn" and ".DS_Store" are skipped; "live" and "vod" are kept.
			if (!appList[i].startsWith("."))
				names.add(appList[i]);
		}

		return names;
	}
	
	/** Creates a new application folder and its configuration from the template. */
	public boolean createApplication(String appName, String stream_type, String storageDir)
	{
		// Rejects names already known locally or remotely, then names that would resolve outside
		// the applications or conf folder; only then creates both folders and Application.xml.
		// Returns true once Application.xml is written from the template and updated; the results
		// of the two element updates are not checked.
		List appNames = this.getApplicationFolderNames();
		if(appNames.contains(appName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn("VHost.createApplication: application already exists!["+appName+"]");
			return false;
		}

		// Both base folders are checked because the name is used for a folder under each of them.
		File appsBase = new File(this.getHomePath() + "/applications/");
		File confBase = new File(this.getHomePath() + "/conf/");
		// Example: "../x" resolves outside the applications folder and is refused before anything
		// is created.
		if(!isInsideFolder(appsBase, new File(appsBase, appName)) || !isInsideFolder(confBase, new File(confBase, appName)))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn("VHost.createApplication: invalid application name["+appName+"]");
			return false;
		}

		// Create Application Directory 
		String appFile = this.getHomePath() + "/applications/" +appName+"/";
		File f = new File(appFile);
    	// mkdirs returns false when the folder already exists, which ends the method with false.
    	boolean isCreated = f.mkdirs();
	    
		// A conf folder that cannot be created also ends with false, and the application folder
		// made above is not removed.
		if(isCreated)
		{
	    	//create configuration directory for new App
			String confDirPathWowza = this.getHomePath() + "/conf/" +appName+"/";
			File cfm = new File(confDirPathWowza);
		    // Application.xml is created only after both folders exist.
		    boolean isCreatedCM = cfm.mkdirs();
		    if(isCreatedCM){
				try
				{
			    	//create configuration file
					String appFileConfig = this.getHomePath() + "/conf/" +appName+"/"+"Application.xml";
					f = new File(appFileConfig);
					// createNewFile returns false when the file already exists, so an existing
					// Application.xml is never overwritten.
					if(f.createNewFile()==false)
					{
						return false;
					}
					// copy the application configuration template
					File templateOrig = new File(this.getHomePath()+"/conf/template-Application.xml");
					// The empty file created above is overwritten with the template contents.
					FileUtils.copyFile2(templateOrig, f);
					
					// open the file
					String xmlfile = this.getHomePath() + "/conf/" +appName+"/"+"Application.xml";
					// The template must contain exactly one StreamType element with a text child
					// for the update to succeed.
					updateXMLElementValue(xmlfile,"StreamType",stream_type);
					
					// set the storage directory
					if ("global".equals(storageDir)){
						// The two preset choices are written as literal text including the ${...}
						// placeholder; any other storageDir value is written as given.
						final String global_storage= "${com.lanteza.wms.context.VHostConfigHome}/content";
						updateXMLElementValue(xmlfile,"StorageDir",global_storage);
					}else if("application".equals(storageDir)){
						final String app_storage = "${com.lanteza.wms.AppHome}/content";
						updateXMLElementValue(xmlfile,"StorageDir",app_storage);
					}else{
						// A custom storageDir such as "/data/media" is written unchanged.
						updateXMLElementValue(xmlfile,"StorageDir",storageDir);
					}
					return true;
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn("VHost.createApplication: failed to generate Application.xml");
					return false;
				}
		    }
		}
		return false;
	}
	
	/**
	 * Parses the XML file, finds the single element named tagname, replaces the value of its first
	 * child and writes the document back. Zero or several matching elements return false and leave
	 * the file untouched; parse or write failures also return false.
	 */
	public static boolean updateXMLElementValue(String filename, String tagname, String newValue){
		
	    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

		DocumentBuilder docBuilder = null;
		try {
			// External general and parameter entities are disabled, so entity references in the
			// file are not fetched from outside.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parser that rejects these features ends in false before the file is read.
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn("VHost.createApplication: failed to modify Application.xml");
			return false;
		}

		Document doc = null;
		try {
			// The parse reads the file by name from disk.
			doc = docBuilder.parse(filename);
		} catch (IOException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn("VHost.createApplication: failed to modify Application.xml");
			return false;
		} catch (SAXException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn("VHost.createApplication: failed to modify Application.xml");
			return false;
		}

		// normalize text representation
		doc.getDocumentElement().normalize();

		// Find the single element to update
		NodeList matchingElements = doc.getElementsByTagName(tagname);
		int matchCount = matchingElements.getLength();
		// Example: a template with two StorageDir elements gives a count of 2 and returns false
		// without writing.
		if(matchCount==1)
		{
			Node element = matchingElements.item(0);
			// After normalize, adjacent text nodes are merged, so the first child holds the
			// element's whole text value.
			Node valueNode = element.getFirstChild();
		
			// Update the value of the node
			valueNode.setNodeValue(newValue);
			
			// A failed write of the file is reported as false.
			if (!writeXmlFile(doc, filename)) //write out the new element	
				return false;

		}else {
			WMSLoggerFactory.getLogger(VHost.class).warn("VHost.createApplication: failed to modify Application.xml");
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Writes the DOM to the file through an identity transform with the default output settings;
	 * returns false when the transformer cannot be created or the transform fails.
	 */
	public static boolean writeXmlFile(Document doc, String filename) {
		try{
		// Prepare the DOM document for writing
		DOMSource source = new DOMSource(doc);

		// Prepare the output file
		File file = new File(filename);	
		// The file is replaced, not appended to.
		StreamResult result = new StreamResult(file);
		
		// Write the DOM document to the file
		TransformerFactory.newInstance().newTransformer().transform(source, result);
		}catch (TransformerConfigurationException e) {
			return false;
		} catch (TransformerException e) {
			return false;
		}
		return true;
	}

	
	/**
	 * Deletes an application's folders: it must be a known name, both folders must lie inside the
	 * applications and conf folders, and the conf folder is deleted only after the application
	 * folder was. Any loaded Application object in applicationMap is left as is.
	 */
	public boolean removeApplication(String appName)
	{
		// Uses the same local and remote name list as createApplication, so a name known only
		// remotely passes this check.
		List appNames = this.getApplicationFolderNames();
		if(appNames.contains(appName)==false)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn("VHost.removeApplication: application does not exist![" + appName + "]");
			return false;
		}
		
		//remove the application directory
		File appFolder = new File(this.getHomePath() + "/applications/" + appName+"/");
		File configFolder = new File(this.getHomePath() + "/conf/" + appName+"/");
		// Example: "../conf" resolves outside the applications folder and is refused.
		if(!isInsideFolder(new File(this.getHomePath() + "/applications/"), appFolder) || !isInsideFolder(new File(this.getHomePath() + "/conf/"), configFolder))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn("VHost.removeApplication: invalid application name[" + appName + "]");
			return false;
		}
		// Returns false without touching the conf folder when the application folder cannot be
		// deleted; otherwise the result is that of the conf folder deletion.
		if(FileUtils.deleteDirectory(appFolder))
		{
			//remove the application configuration directory
			return FileUtils.deleteDirectory(configFolder);
		}
		
		return false;
	}
	
	/**
	 * True when target's canonical path lies strictly below base. Canonical paths resolve "." and
	 * ".." parts, and the separator appended to base keeps "/home/conf2" from counting as inside
	 * "/home/conf". An IOException while resolving gives false.
	 */
	private static boolean isInsideFolder(File base, File target)
	{
		try
		{
			// Canonical form lets differently written paths to the same place compare equal.
			String basePath = base.getCanonicalPath();
			// Example: base "/home/applications" becomes "/home/applications/" before the prefix
			// test.
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			// A target equal to base itself, such as an empty application name, resolves to
			// "/home/applications" and fails the test.
			return target.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Reads a conf file named relative to homePath/conf; a name resolving outside that folder,
	 * such as "../secret.xml", is refused with null.
	 */
	public String readVHostConfig(String vhostConfigFile)
	{
		String vhostFile = this.getHomePath() + "/conf/" +vhostConfigFile;
		// The same containment check is used by writeVHostConfig before anything is written.
		if (!isInsideFolder(new File(this.getHomePath() + "/conf/"), new File(vhostFile)))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn("VHost.readVHostConfig: invalid file name[" + vhostConfigFile + "]");
			return null;
		}
		return com.lanteza.wms.server.Server.readXMLConfig(vhostFile);
	}

	/**
	 * Writes newText to a file named relative to homePath/conf; a name resolving outside that
	 * folder returns false without writing.
	 */
	public boolean writeVHostConfig(String vhostConfigFile, String newText)
	{
		String vhostFile = this.getHomePath() + "/conf/" +vhostConfigFile;
		if (!isInsideFolder(new File(this.getHomePath() + "/conf/"), new File(vhostFile)))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn("VHost.writeVHostConfig: invalid file name[" + vhostConfigFile + "]");
			return false;
		}
		// The result of the server's writer is returned as is.
		return com.lanteza.wms.server.Server.writeXMLConfig(vhostFile,newText);
	}
	
	/**
	 * Returns the watchdog created in init, or null before init has run.
	 */
	public VHostWatchdog getWatchDogThread()
	{
		return vhostWatchdog;
	}
}
