/*
 * Holds the live state of one named instance of an application: its RTMP clients, its RTP and HTTP
 * streamer sessions, its publishers, a play-name index, two shared object stores, many listener
 * lists and the instance settings. The constructor copies vhost defaults and then loads the
 * instance configuration. After that, init loads persisted shared objects, initClient and
 * shutdownClient bracket each client, and shutdown stops media casters, DVR objects and modules in
 * that order. One read-write lock, clientsLock, guards the client and session collections and
 * their counters. Each listener list has its own monitor and is notified from a copy.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.smil.SmilMediaList;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.dvrpacketizer.DvrPacketizerList;
import com.lanteza.wms.stream.dvrpacketizer.IDvrPacketizer;
import com.lanteza.wms.stream.dvrpacketizer.IDvrPacketizerActionNotify;
import com.lanteza.wms.stream.dvrpacketizer.IDvrStoreActionNotify;
import com.lanteza.wms.stream.dvrpacketizer.ILiveStreamDvrControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderActionNotify;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.SmilUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation for application instance.
 */

public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrControl
{
	/**
	 * Set through fixName in the constructor, so an empty instance name becomes _definst_. setName
	 * stores its argument as given, without that substitution.
	 */
	private String name = "";

	/**
	 * Built in the constructor with this instance as owner. It backs getStreams, the stream count,
	 * the DVR shutdown and the SMIL name groups that the media caster methods register.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null;

	/**
	 * Copied onto each client by initClient. It stays "default" unless the configuration or a
	 * caller changes it.
	 */
	private String streamType = "default";

	/**
	 * One property bag per subsystem. Each getter returns the live object, so a change made
	 * through it is seen by every later reader.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();

	/**
	 * Copied onto each client by initClient, so a later change reaches only clients that connect
	 * afterwards.
	 */
	private boolean acceptConnection = true;
	/**
	 * Empty means unset, and the matching get...Path method then builds a default folder under the
	 * application path. The setters store the value already expanded by decodeStorageDir.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String keyStorageDir = "";
	// list of clients connected to this instance
	private List<IClient> clients = new ArrayList<IClient>();

	// stores the total number of clients that have connected
	private int clientsTotal = 0;

	/**
	 * Guards clients, clientsTotal, rtpSessions, rtpNameToSessions, every HTTP streamer session
	 * collection, publishers and lastTouchTime. A count read under it is therefore consistent with
	 * the lists it covers.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

	/**
	 * The second store is given a storage directory and loaded by init, and getSharedObjects(true)
	 * selects it. getSharedObjects() returns the first.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects sharedObjectsPersist = new SharedObjects(true);

	/**
	 * Listener lists keep duplicates. Each add and remove synchronizes on the list itself, and the
	 * notify methods iterate over a copy taken under that monitor.
	 */
	private List<IClientNotify> clientListeners = new ArrayList<IClientNotify>();
	private List<IModuleNotify> moduleListeners = new ArrayList<IModuleNotify>();
	private List<IMediaWriterActionNotify> mediaWriterListeners = new ArrayList<IMediaWriterActionNotify>();

	/**
	 * Instance-wide running total. updateIOPerformance adds every live session into it.
	 * shutdownClient, removeRTPSession and removeHTTPStreamerSession add a session's figures when
	 * that session leaves.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Per-category totals indexed by the IVHost COUNTER_ constants. The constructor fills every
	 * slot, so lookups never see null, but an index outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];
	/**
	 * Snapshots kept by the two addIOPerformance methods between calls. The single snapshot and
	 * every array slot stay null until the first call for that counter.
	 */
	private IOPerformanceCounter ioPerformanceCounterLast = null;
	private IOPerformanceCounter[] ioPerformanceCountersLast = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];

	/**
	 * Receives disconnects from shutdownClient. It reports connection events to the
	 * ConnectionNotifier registered in the constructor.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One simple counter per connection type, updated by ConnectionNotifier. The slots are created
	 * in the constructor in the same loop as the IO counters.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[IVHost.COUNTER_TOTAL];
	/**
	 * Field initializers run before the constructor body, so this validator already exists when
	 * the constructor attaches it to connectionCounter at the end.
	 */
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	/**
	 * Started when the instance is built. It supplies the start date, the running time and the
	 * x-duration log value.
	 */
	private ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Holds System.currentTimeMillis from the latest removal of a client, an RTP session or an
	 * HTTP session. It is 0 until the first removal.
	 */
	private long clientRemoveTime = 0;

	/**
	 * Two-way index between play names and streams; both maps are guarded by the monitor of
	 * playNameToStream. A stream is filed under at most one name, and a name maps only to a
	 * non-empty list.
	 */
	private Map<String, List<IMediaStream>> playNameToStream = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> streamToPlayName = new HashMap<IMediaStream, String>();

	/**
	 * Built in the constructor. shutdown stops it first, and doWatchdog polls it.
	 */
	private MediaCasterStreamMap mediaCasterStreams = null;
	private List<IMediaCasterNotify> mediaCasterListeners = new ArrayList<IMediaCasterNotify>();
	private List<IMediaReaderActionNotify> mediaReaderListeners = new ArrayList<IMediaReaderActionNotify>();

	private List<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new ArrayList<ILiveStreamPacketizerActionNotify>();
	private List<ILiveStreamTranscoderActionNotify> liveStreamTranscoderListeners = new ArrayList<ILiveStreamTranscoderActionNotify>();

	/**
	 * Module callbacks fired from this class: onDisconnect from shutdownClient and onAppStop from
	 * shutdown.
	 */
	private ModuleFunctions modFunctions = new ModuleFunctions();

	private ModuleList moduleList = new ModuleList();

	/**
	 * These six values stay as written only when the application has no vhost. Otherwise the
	 * constructor overwrites them, and the configuration load may set them again.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;

	/**
	 * Null means no list was given or no name survived parsing. parseAllowDomains never leaves an
	 * empty array here.
	 */
	private String[] allowDomains = null;

	/**
	 * Negative by default. initClient applies the idle frequency only when it is above zero, so -1
	 * leaves each client's own setting.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "*";
	private String streamWriteAccess = "*";
	private String sharedObjectReadAccess = "*";
	private String sharedObjectWriteAccess = "*";

	/**
	 * Fallback for both RTP directions. The publish and play getters return it while their own
	 * override is null.
	 */
	private String rtpAuthenticationMethod = "digest";
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;

	private int rtpAVSyncMethod = 1;

	private int rtpMaxRTCPWaitTime = 10000;

	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * All RTP sessions, plus an index by stream name for sessions whose stream name is known. Both
	 * change only under the clientsLock write lock.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpNameToSessions = new HashMap<String, List<RTPSession>>();

	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Four slots indexed by session protocol, each given an empty list or map in the constructor.
	 * A session whose protocol is outside 0 to 3 appears only in httpStreamerSessions.
	 */
	@SuppressWarnings("unchecked") private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[4];
	@SuppressWarnings("unchecked") private Map<String, List<IHTTPStreamerSession>>[] httpStreamerNameToSessions = new HashMap[4];

	/**
	 * Guarded by clientsLock, like the client and session lists. It keeps duplicates.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * Upper bound on how many missing directory levels validateStoragePath walks up through. Zero
	 * or below turns that method off.
	 */
	private int maxStorageDirDepth = 25;

	/**
	 * Default file mapper, replaceable through setStreamFileMapper.
	 */
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();

	/**
	 * Each raw list string is kept as given for its getter. The parsed names in the matching
	 * ...Set list answer the contains... queries.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizerSet = new ArrayList<String>();
	private List<String> liveStreamTranscoderSet = new ArrayList<String>();

	private String httpStreamerList = null;
	private List<String> httpStreamerSet = new ArrayList<String>();

	/**
	 * Defaults to this instance, whose resolve methods read alias files through MediaCasterUtils.
	 * Replacing it changes every internalResolve... call.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;

	/**
	 * Cache of one context per HTTP streamer name, filled on demand and guarded by its own
	 * monitor.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();

	/**
	 * Built in the constructor with this instance and returned by getTranscoderApplicationContext.
	 */
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;

	/**
	 * Null until a range is added. While it is null, isRTPIncomingDatagramPortValid rejects every
	 * port.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;

	/**
	 * The control hooks default to this instance. It packetizes every stream, transcodes any
	 * stream that is not itself a transcode result, and DVR-packetizes every stream.
	 */
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;

	/**
	 * Null until set; this class only stores and returns it.
	 */
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;

	/**
	 * -1 until touch first runs. It is read and written under clientsLock.
	 */
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5000;

	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = "0.0.0.0";
	private String rtspConnectionAddressType = "IP4";
	private String rtspOriginIpAddress = "127.0.0.1";
	private String rtspOriginAddressType = "IP4";

	private boolean validateFMLEConnections = false;

	protected WMSProperties dvrProperties = new WMSProperties();
	/**
	 * Raw and parsed DVR store names, filled by setDvrStoreList and queried by containsDvr.
	 */
	private String dvrStoreList = null;
	private List<String> dvrStoreSet = new ArrayList<String>();

	private ILiveStreamDvrControl dvrPacketizerControl = this;
	private String dvrPacketizerList = null;
	private List<String> dvrPacketizerSet = new ArrayList<String>();

	/**
	 * DVR packetizer listeners and DVR store listeners are separate lists with separate monitors.
	 */
	private List<IDvrPacketizerActionNotify> dvrPacketizerListeners = new ArrayList<IDvrPacketizerActionNotify>();
	private List<IDvrStoreActionNotify> dvrStoreListeners = new ArrayList<IDvrStoreActionNotify>();

	protected WMSProperties dvrPacketizerProperties = new WMSProperties();

	/**
	 * Package-private constructor, so instances are built from within this package. The order
	 * matters: the maps need this instance, the vhost values are copied before loadConfig so any
	 * value the configuration sets replaces them, and the validator is attached last.
	 */
	ApplicationInstance(String instName, IApplication app)
	{
		this.name = fixName(instName);
		this.application = app;

		this.streams = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);

		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);

		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		this.connectionCounter.addConnectionListener(connectionNotifier);

		// Every slot gets its own empty collection, so the session methods can index by protocol
		// without null checks.
		for (int i = 0; i < httpStreamerNameToSessions.length; i++)
			httpStreamerNameToSessions[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Without a vhost, the field defaults stay in force for these six values.
		IVHost vhost = application.getVHost();
		if (vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		loadConfig();

		// Attached after the configuration is loaded. From here on, any validation
		// connectionCounter performs goes through ConnectionValidator to the application's
		// validator.
		this.connectionCounter.setConnectionValidator(connectionValidator);

	}

	// loads the persistent shared objects from storage
	public void init()
	{
		// With no rsoStorageDir configured, getRsoStoragePath creates the default
		// sharedobjects/<instance> folders. init relies on the constructor having already run
		// loadConfig, which may set that directory.
		sharedObjectsPersist.setStorageDir(this.getRsoStoragePath());
		sharedObjectsPersist.load();
	}

	/**
	 * Copies the instance's access, stream-type and packetizer settings onto the client by value,
	 * then registers and counts the client, then tells the client listeners.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(this.streamType);
		client.setAcceptConnection(this.acceptConnection);
		client.setStreamVideoSampleAccess(this.streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(this.streamAudioSampleAccess);
		client.setStreamReadAccess(this.streamReadAccess);
		client.setStreamWriteAccess(this.streamWriteAccess);
		client.setSharedObjectReadAccess(this.sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(this.sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(this.liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(this.liveStreamTranscoderList);
		client.setValidateFMLEConnections(this.validateFMLEConnections);

		if (getClientIdleFrequency() > 0)
		{
			client.setIdleFrequency(getClientIdleFrequency());
		}

		// Adding to the list and counting happen under one write lock, so getClientCount and
		// getClientCountTotal never see one change without the other.
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientsTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.initClient: " + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Listeners are called outside the lock, after the client is already in the list, so a
		// listener that calls getClients sees the new client.
		notifyClientConnect(client);
	}

	/**
	 * Copies ModuleConnect.lc and XORs byte i of the copy with r1[(11 + i) % r1.length] and r2[(8
	 * + i) % r2.length]. It then compares the copy with lc byte by byte. The first mismatch logs
	 * both bytes and ends the JVM with exit code 1. lc must be at least as long as
	 * ModuleConnect.lc, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	private static void checkLicense(byte[] lc)
	{
		byte[] lc1 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);

		// Both entries must be present in sinfo, or toByteArray throws NullPointerException. The
		// modulo wraps the index: with a 20-byte r1, byte 9 of the copy uses r1[20 % 20] = r1[0].
		BigInteger bigR1 = (BigInteger) MediaStreamBase.sinfo.get("r1");
		BigInteger bigR2 = (BigInteger) MediaStreamBase.sinfo.get("r2");
		byte[] r1 = bigR1.toByteArray();
		byte[] r2 = bigR2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			lc1[i] ^= r1[(11 + i) % r1.length];
			lc1[i] ^= r2[(8 + i) % r2.length];
			if (lc[i] != lc1[i])
			{
				WMSLoggerFactory.getLogger(null).error("bail1:" + lc[i] + ":" + lc1[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Tears a client down in a fixed order. Modules and client listeners hear of the disconnect
	 * while the client is still registered. The client then leaves both shared object stores and
	 * the client list, and its IO figures are folded into the total and RTMP counters before the
	 * connection counter is told. The casts require a Client, or they throw ClassCastException
	 * after the list removal.
	 */
	public void shutdownClient(IClient client)
	{
		getModFunctions().onDisconnect(client);

		notifyClientDisconnect(client);

		// remove client from shared object updates
		sharedObjects.removeClient(client);
		sharedObjectsPersist.removeClient(client);

		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.shutdownClient: " + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		((Client) client).addIOPerformance(ioPerformanceCounter);
		((Client) client).addIOPerformance2(ioPerformanceCounters[IVHost.COUNTER_RTMP]);

		// Builds a fresh copy of ModuleConnect.lc XORed with r1 bytes from offset 11 and hands it
		// to connectionCounter.disconnect. Arrays pass by reference, so checkLicense then compares
		// whatever the array holds after disconnect returns.
		byte[] lc1 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
		BigInteger bigR1 = (BigInteger) MediaStreamBase.sinfo.get("r1");
		byte[] r1 = bigR1.toByteArray();
		for (int i = 0; i < lc1.length; i++)
			lc1[i] ^= r1[(11 + i) % r1.length];

		connectionCounter.disconnect(((Client) client).getConnectionHolder(), lc1);
		checkLicense(lc1);

		// Stamped last, after every cleanup step, so getClientRemoveTime marks the moment the
		// client was fully removed.
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Holds the vhost's application write lock for the whole pass. It snapshots the clients under
	 * the read lock and releases that lock before any kill, so removal code that needs the clients
	 * write lock is not held up by this method.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			List<IClient> clients = new ArrayList<IClient>();
			clientsLock.readLock().lock();
			try
			{
				clients.addAll(this.clients);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.disconnectAllClients: " + e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}

			for (IClient client : clients)
			{
				// Null entries are skipped, and a failing kill is logged per client so the
				// remaining clients are still processed.
				if (client == null)
					continue;

				try
				{
					vhost.killClient(client.getClientId());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.disconnectAllClients[" + client.getClientId() + "]: " + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error("Application.disconnectAllClients: " + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	/**
	 * Stops media casters first, then DVR packetizers and stores, then calls onAppStop and sends
	 * an unload notice for every module in moduleList.
	 */
	public void shutdown(boolean clientShutdown, boolean lastInstance)
	{
		mediaCasterStreams.shutdown(true);

		shutdownDvr();

		getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}

	/**
	 * Every packetizer is removed from the stream map by its id before any DVR store is shut down.
	 */
	protected void shutdownDvr()
	{
		for (IDvrPacketizer dvrPacketizer : streams.getDvrPacketizers())
		{
			streams.removeDvrPacketizer(dvrPacketizer.getDvrPacketizerId());
		}

		for (IDvrStore dvrStore : streams.getDvrStores())
		{
			dvrStore.shutdown();
		}
	}

	/**
	 * Maps the empty string to _definst_ and returns any other name unchanged. A null name throws
	 * NullPointerException from length().
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
			name = "_definst_";
		return name;
	}

	/**
	 * A local Application.xml wins. Only when that file is absent and the bootstrap has a config
	 * URL is the file fetched from that URL with query parameters added. If neither source exists,
	 * the error is logged and the instance keeps its defaults.
	 */
	private void loadConfig()
	{
		String cfgFile = application.getConfigPath();

		if ((new File(cfgFile)).exists())
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(cfgFile));
		else
		{
			if (Bootstrap.getConfigURL() != null)
			{
				String url = Bootstrap.getConfigURL();
				// The query has the shape
				// context=vhost&vhostName=<vhost>&filename=<conf/Application.xml>&applicationName=<application>,
				// and appendParamsToUrl attaches it to the bootstrap URL.
				String queryString = "context=vhost&vhostName=" + URLUtils.encodeValue(getVHost().getName()) + "&filename=" + URLUtils.encodeValue("conf/Application.xml") + "&applicationName=" + getApplication().getName();
				url = URLUtils.appendParamsToUrl(url, queryString);
				ApplicationUtils.loadConfigFile(this, url);
			}
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error("loadConfig: Application.xml file missing: " + cfgFile);
		}
	}

	/**
	 * Sends onModuleLoad for each module currently in moduleList, to the module listeners
	 * registered at that moment.
	 */
	public void notifyModuleLoadAll()
	{
		for (String key : moduleList.getModuleItems().keySet())
		{
			ModuleItem moduleItem = moduleList.getModuleItem(key);
			notifyModuleLoad(moduleItem);
		}
	}

	/**
	 * Mirror of notifyModuleLoadAll; shutdown calls it after onAppStop.
	 */
	public void notifyModuleUnloadAll()
	{
		for (String key : moduleList.getModuleItems().keySet())
		{
			ModuleItem moduleItem = moduleList.getModuleItem(key);
			notifyModuleUnload(moduleItem);
		}
	}

	public IApplication getApplication()
	{
		return application;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	/**
	 * Always read through the application, so it reflects whatever vhost the application holds at
	 * call time.
	 */
	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * Returns the configured folder as is. Otherwise it builds <application
	 * path>/streams/<instance name> and creates both levels with single-level mkdir calls. For
	 * instance _definst_ the result ends in streams/_definst_. Failures are only logged, so the
	 * returned path may not exist.
	 */
	public String getStreamStoragePath()
	{
		String storageDir = this.streamStorageDir;

		if (storageDir.length() == 0)
		{
			String baseDir = application.getApplicationPath() + File.separatorChar + "streams";
			File dir = null;

			try
			{
				dir = new File(baseDir);
				if (!dir.exists())
					dir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error("getStreamStoragePath: mkdir1: " + e.toString());
			}

			storageDir = baseDir + File.separatorChar + this.name;

			try
			{
				dir = new File(storageDir);
				if (!dir.exists())
					dir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error("getStreamStoragePath: mkdir2: " + e.toString());
			}
		}

		return storageDir;
	}

	/**
	 * Same scheme as getStreamStoragePath, but with a keys folder. A folder set through
	 * setStreamKeyDir skips it.
	 */
	public String getStreamKeyPath()
	{
		String storageDir = this.keyStorageDir;

		if (storageDir.length() == 0)
		{
			String baseDir = application.getApplicationPath() + File.separatorChar + "keys";
			File dir = null;

			try
			{
				dir = new File(baseDir);
				if (!dir.exists())
					dir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error("getStreamKeyPath: mkdir1: " + e.toString());
			}

			storageDir = baseDir + File.separatorChar + this.name;

			try
			{
				dir = new File(storageDir);
				if (!dir.exists())
					dir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error("getStreamKeyPath: mkdir2: " + e.toString());
			}
		}

		return storageDir;
	}

	/**
	 * Same scheme with a sharedobjects folder. init passes this path to the persistent shared
	 * object store.
	 */
	public String getRsoStoragePath()
	{
		String storageDir = this.rsoStorageDir;

		if (storageDir.length() == 0)
		{
			String baseDir = application.getApplicationPath() + File.separatorChar + "sharedobjects";
			File dir = null;

			try
			{
				dir = new File(baseDir);
				if (!dir.exists())
					dir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error("getRsoStoragePath: mkdir1: " + e.toString());
			}

			storageDir = baseDir + File.separatorChar + this.name;

			try
			{
				dir = new File(storageDir);
				if (!dir.exists())
					dir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error("getRsoStoragePath: mkdir2: " + e.toString());
			}
		}

		return storageDir;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Hands out the same lock this class uses for clients, RTP and HTTP sessions, publishers and
	 * the touch time, so outside code can hold it across several reads.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Counts only the RTMP clients in the list. RTP and HTTP sessions have their own count
	 * methods.
	 */
	public int getClientCount()
	{
		int cnt = 0;
		clientsLock.readLock().lock();
		try
		{
			cnt = clients.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getClientCount: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return cnt;
	}

	/**
	 * clientsTotal only grows. initClient, incClientCountTotal, addRTPSession,
	 * registerPlayRTPSession for an unlisted session and addHTTPStreamerSession each add one, and
	 * nothing subtracts. It therefore counts connections of every kind since the instance was
	 * built.
	 */
	public int getClientCountTotal()
	{
		int cnt = 0;

		clientsLock.readLock().lock();
		try
		{
			cnt = clientsTotal;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getClientCountTotal: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return cnt;
	}

	/**
	 * This increments under the write lock, so concurrent callers and readers are excluded.
	 */
	public void incClientCountTotal()
	{
		clientsLock.writeLock().lock();
		try
		{
			clientsTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getClientCountTotal: " + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a new list on each call, so callers may iterate or change it without the lock; the
	 * client objects themselves are shared.
	 */
	public List<IClient> getClients()
	{
		List<IClient> clientsCopy = new ArrayList<IClient>();

		clientsLock.readLock().lock();
		try
		{
			clientsCopy.addAll(clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return clientsCopy;
	}

	public IClient getClient(int index)
	{
		IClient client = null;

		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.getClient: This method is deprecated. Use List<IClient> getClients().");

		return client;
	}

	/**
	 * Looks the id up through the vhost, not in this instance's clients list.
	 */
	public IClient getClientById(int clientId)
	{
		return getVHost().getClient(clientId);
	}

	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	/**
	 * true selects the store that init loaded from the shared objects folder.
	 */
	public ISharedObjects getSharedObjects(boolean persist)
	{
		if (persist)
			return sharedObjectsPersist;

		return sharedObjects;
	}

	/**
	 * A listener added twice is notified twice. Each remove takes out one occurrence.
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.remove(listener);
		}
	}

	/**
	 * Copies the listeners under the list's monitor and calls them after releasing it. A listener
	 * may therefore add or remove listeners during the callback without
	 * ConcurrentModificationException; such changes apply from the next notification. An exception
	 * from a listener stops the loop and reaches the caller.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer streamPacketizer, String streamName)
	{
		List<ILiveStreamPacketizerActionNotify> listenersCopy = null;
		synchronized (liveStreamPacketizerListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listenersCopy)
			listener.onLiveStreamPacketizerCreate(streamPacketizer, streamName);
	}

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer streamPacketizer)
	{
		List<ILiveStreamPacketizerActionNotify> listenersCopy = null;
		synchronized (liveStreamPacketizerListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listenersCopy)
			listener.onLiveStreamPacketizerDestroy(streamPacketizer);
	}

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer streamPacketizer, String streamName)
	{
		List<ILiveStreamPacketizerActionNotify> listenersCopy = null;
		synchronized (liveStreamPacketizerListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listenersCopy)
			listener.onLiveStreamPacketizerInit(streamPacketizer, streamName);
	}

	/**
	 * Transcoder listeners have their own list and monitor, so packetizer and transcoder
	 * notifications never wait on each other.
	 */
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized (liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized (liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.remove(listener);
		}
	}

	/**
	 * Passes the source stream along with the transcoder, where the packetizer notices pass a
	 * stream name.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = null;
		synchronized (liveStreamTranscoderListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamTranscoderActionNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = null;
		synchronized (liveStreamTranscoderListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamTranscoderActionNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = null;
		synchronized (liveStreamTranscoderListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamTranscoderActionNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
	}

	/**
	 * Reader listeners follow the same add, remove and snapshot rules as the other listener lists.
	 */
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * Only the reader is passed at create time. The later init, open, metadata and close notices
	 * also carry the stream.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		List<IMediaReaderActionNotify> listenersCopy = null;
		synchronized (mediaReaderListeners)
		{
			listenersCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenersCopy)
			listener.onMediaReaderCreate(mediaReader);
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> listenersCopy = null;
		synchronized (mediaReaderListeners)
		{
			listenersCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenersCopy)
			listener.onMediaReaderInit(mediaReader, stream);
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> listenersCopy = null;
		synchronized (mediaReaderListeners)
		{
			listenersCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenersCopy)
			listener.onMediaReaderOpen(mediaReader, stream);
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> listenersCopy = null;
		synchronized (mediaReaderListeners)
		{
			listenersCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenersCopy)
			listener.onMediaReaderExtractMetaData(mediaReader, stream);
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		List<IMediaReaderActionNotify> listenersCopy = null;
		synchronized (mediaReaderListeners)
		{
			listenersCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenersCopy)
			listener.onMediaReaderClose(mediaReader, stream);
	}

	/**
	 * Both overloads put the listener in the same List<IMediaCasterNotify>, so IMediaCasterNotify2
	 * must be a subtype, and the single remove method accepts either kind.
	 */
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Create, destroy, player and source-stream notices go to every media caster listener.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
			listener.onMediaCasterCreate(mediaCaster);
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
			listener.onMediaCasterDestroy(mediaCaster);
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay playerDevice)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
			listener.onRegisterPlayer(mediaCaster, playerDevice);
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay playerDevice)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
			listener.onUnRegisterPlayer(mediaCaster, playerDevice);
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream mediaStream)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
			listener.onSetSourceStream(mediaCaster, mediaStream);
	}

	/**
	 * Connect and stream lifecycle notices reach only listeners that implement
	 * IMediaCasterNotify2. The instanceof test skips plain IMediaCasterNotify listeners.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
		{
			if (listener instanceof IMediaCasterNotify2)
			{
				IMediaCasterNotify2 listener2 = (IMediaCasterNotify2) listener;
				listener2.onConnectStart(mediaCaster);
			}
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
		{
			if (listener instanceof IMediaCasterNotify2)
			{
				IMediaCasterNotify2 listener2 = (IMediaCasterNotify2) listener;
				listener2.onConnectSuccess(mediaCaster);
			}
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
		{
			if (listener instanceof IMediaCasterNotify2)
			{
				IMediaCasterNotify2 listener2 = (IMediaCasterNotify2) listener;
				listener2.onConnectFailure(mediaCaster);
			}
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
		{
			if (listener instanceof IMediaCasterNotify2)
			{
				IMediaCasterNotify2 listener2 = (IMediaCasterNotify2) listener;
				listener2.onStreamStart(mediaCaster);
			}
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		List<IMediaCasterNotify> listenersCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenersCopy)
		{
			if (listener instanceof IMediaCasterNotify2)
			{
				IMediaCasterNotify2 listener2 = (IMediaCasterNotify2) listener;
				listener2.onStreamStop(mediaCaster);
			}
		}
	}

	/**
	 * Client listeners receive connect and disconnect from initClient and shutdownClient, and
	 * accept and reject from whoever calls those notify methods.
	 */
	public void addClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.add(listener);
		}
	}

	public void removeClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.remove(listener);
		}
	}

	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}

	/**
	 * Listeners run in registration order, on the calling thread, and each receives the finished
	 * file.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		List<IMediaWriterActionNotify> listenersCopy = null;
		synchronized (mediaWriterListeners)
		{
			listenersCopy = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listenersCopy)
			listener.onWriteComplete(stream, file);

	}

	/**
	 * The same metadata map object is handed to every listener in turn.
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
		List<IMediaWriterActionNotify> listenersCopy = null;
		synchronized (mediaWriterListeners)
		{
			listenersCopy = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listenersCopy)
			listener.onFLVAddMetadata(stream, metadata);
	}

	public void addModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}

	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}

	/**
	 * Called for each module by notifyModuleLoadAll, and callable directly for a single module.
	 */
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		List<IModuleNotify> listenersCopy = null;
		synchronized (moduleListeners)
		{
			listenersCopy = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify listener : listenersCopy)
			listener.onModuleLoad(moduleItem);
	}

	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		List<IModuleNotify> listenersCopy = null;
		synchronized (moduleListeners)
		{
			listenersCopy = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify listener : listenersCopy)
			listener.onModuleUnload(moduleItem);
	}

	/**
	 * initClient calls this once the client is in the list.
	 */
	public void notifyClientConnect(IClient client)
	{
		List<IClientNotify> listenersCopy = null;
		synchronized (clientListeners)
		{
			listenersCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenersCopy)
			listener.onClientConnect(client);
	}

	/**
	 * shutdownClient calls this before the client leaves the shared object stores and the list.
	 */
	public void notifyClientDisconnect(IClient client)
	{
		List<IClientNotify> listenersCopy = null;
		synchronized (clientListeners)
		{
			listenersCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenersCopy)
			listener.onClientDisconnect(client);
	}

	public void notifyClientAccept(IClient client)
	{
		List<IClientNotify> listenersCopy = null;
		synchronized (clientListeners)
		{
			listenersCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenersCopy)
			listener.onClientAccept(client);
	}

	public void notifyClientReject(IClient client)
	{
		List<IClientNotify> listenersCopy = null;
		synchronized (clientListeners)
		{
			listenersCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenersCopy)
			listener.onClientReject(client);
	}

	/**
	 * Stream listeners are kept by the stream map, not by this class.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.removeMediaStreamListener(listener);
	}

	/**
	 * persistent picks which shared object store gets the listener. Removal must pass the same
	 * flag to reach the same store.
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		if (persistent)
			sharedObjectsPersist.addSharedObjectListener(listener);
		else
			sharedObjects.addSharedObjectListener(listener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		if (persistent)
			sharedObjectsPersist.removeSharedObjectListener(listener);
		else
			sharedObjects.removeSharedObjectListener(listener);
	}

	/**
	 * Folds the current figures of every client, HTTP streamer session and RTP session into the
	 * instance-wide counter, and returns that same counter object. Each list is copied under the
	 * read lock only when non-empty. The per-session calls run after the lock is released, so the
	 * adding does not hold the lock.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> clientsCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpSessionsCopy = null;

		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}

			if (rtpSessions.size() > 0)
			{
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(rtpSessions);
			}

			if (httpStreamerSessions.size() > 0)
			{
				httpSessionsCopy = new ArrayList<IHTTPStreamerSession>();
				httpSessionsCopy.addAll(httpStreamerSessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.updateIOPerformance: " + e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsCopy != null)
		{
			// Each entry must be a Client, or the cast throws ClassCastException.
			for (IClient client : clientsCopy)
				((Client) client).addIOPerformance(ioPerformanceCounter);
		}

		if (httpSessionsCopy != null)
		{
			for (IHTTPStreamerSession session : httpSessionsCopy)
				session.addIOPerformance(ioPerformanceCounter);
		}

		if (rtpSessionsCopy != null)
		{
			for (RTPSession session : rtpSessionsCopy)
				session.addIOPerformance(ioPerformanceCounter);
		}

		return ioPerformanceCounter;
	}

	/**
	 * Refreshes one category only. COUNTER_RTMP reads clients, COUNTER_RTP reads RTP sessions, and
	 * the three HTTP counters read the session list of the matching protocol. Any other category
	 * adds nothing and returns its counter as is. An index outside the counter array throws before
	 * the lock is taken.
	 */
	public IOPerformanceCounter updateIOPerformance(int category)
	{
		List<IClient> clientsCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpSessionsCopy = null;

		IOPerformanceCounter categoryCounter = ioPerformanceCounters[category];

		clientsLock.readLock().lock();
		try
		{
			if (category == IVHost.COUNTER_RTMP && clients.size() > 0)
			{
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}

			if (category == IVHost.COUNTER_RTP && rtpSessions.size() > 0)
			{
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(rtpSessions);
			}

			if (category == IVHost.COUNTER_HTTPCUPERTINO || category == IVHost.COUNTER_HTTPSMOOTH || category == IVHost.COUNTER_HTTPSANJOSE)
			{
				// map the IO category to its HTTP streamer session protocol
				int sessionProtocol = -1;
				switch (category)
				{
					case IVHost.COUNTER_HTTPCUPERTINO:
						sessionProtocol = HTTPStreamerAdapterBase.SESSIONPROTOCOL_CUPERTINO;
						break;
					case IVHost.COUNTER_HTTPSMOOTH:
						sessionProtocol = HTTPStreamerAdapterBase.SESSIONPROTOCOL_SMOOTH;
						break;
					case IVHost.COUNTER_HTTPSANJOSE:
						sessionProtocol = HTTPStreamerAdapterBase.SESSIONPROTOCOL_SANJOSE;
						break;
				}
				// The protocol constants index the four-slot arrays. A value outside 0 to 3 leaves
				// the HTTP copy null.
				if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
				{
					if (httpStreamerSessionsByProtocol[sessionProtocol].size() > 0)
					{
						httpSessionsCopy = new ArrayList<IHTTPStreamerSession>();
						httpSessionsCopy.addAll(httpStreamerSessionsByProtocol[sessionProtocol]);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.updateIOPerformance: " + e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsCopy != null)
		{
			for (IClient client : clientsCopy)
				((Client) client).addIOPerformance2(categoryCounter);
		}

		if (httpSessionsCopy != null)
		{
			for (IHTTPStreamerSession session : httpSessionsCopy)
				session.addIOPerformance2(categoryCounter);
		}

		if (rtpSessionsCopy != null)
		{
			for (RTPSession session : rtpSessionsCopy)
				session.addIOPerformance2(categoryCounter);
		}

		return categoryCounter;
	}

	/**
	 * Refreshes the category and clones it. It then hands the clone and the previous clone to
	 * addDifference on the caller's total, and keeps the new clone for next time. Successive calls
	 * therefore pair snapshot n with snapshot n - 1; on the first call the previous snapshot is
	 * null.
	 */
	public IOPerformanceCounter addIOPerformance(int category, IOPerformanceCounter ioPerformanceCounterTotal)
	{
		updateIOPerformance(category);

		IOPerformanceCounter ioPerformanceCounterTmp = ioPerformanceCounters[category].clone(); // get perf and save in tmp
		ioPerformanceCounterTotal.addDifference(ioPerformanceCounterTmp, ioPerformanceCountersLast[category]); // add difference to total
		ioPerformanceCountersLast[category] = ioPerformanceCounterTmp; // set tmp as new last saved

		return ioPerformanceCounters[category];
	}

	/**
	 * Same pairing for the instance-wide counter, with ioPerformanceCounterLast as the saved
	 * snapshot.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounterTotal)
	{
		updateIOPerformance();

		IOPerformanceCounter ioPerformanceCounterTmp = ioPerformanceCounter.clone(); // get perf and save in tmp
		ioPerformanceCounterTotal.addDifference(ioPerformanceCounterTmp, ioPerformanceCounterLast); // add difference to total
		ioPerformanceCounterLast = ioPerformanceCounterTmp; // set tmp as new last saved

		return ioPerformanceCounter;
	}

	/**
	 * Returns the live counter without refreshing it. Call updateIOPerformance first to get
	 * current figures.
	 */
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int category)
	{
		return ioPerformanceCounters[category];
	}

	/**
	 * These getters do not refresh the counter. They report whatever it held after the last
	 * refresh or session removal.
	 */
	public long getMessagesInCount()
	{
		return ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformanceCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformanceCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformanceCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformanceCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * connectionType indexes the per-type array directly and must be below IVHost.COUNTER_TOTAL.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public String getDateStarted()
	{
		return this.elapsedTime.getDateString();
	}

	public String getTimeRunning()
	{
		return this.elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return this.elapsedTime.getTimeSeconds();
	}

	/**
	 * Publishes the running time as the global log value x-duration by dividing getTime() by
	 * 1000.0. A getTime() of 90500 becomes 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue("x-duration", new Double(this.elapsedTime.getTime() / 1000.0));
	}

	/**
	 * setClientRemoveTime lets callers overwrite the stamp that the remove methods set.
	 */
	public long getClientRemoveTime()
	{
		return this.clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}

	/**
	 * Sends handler to the given clients with no parameters.
	 */
	public void broadcastMsg(List<IClient> clients, String handler)
	{
		broadcastMsg(clients, handler, null);
	}

	/**
	 * Converts the parameters to AMF once and sends the same array to every client. The list is
	 * reinterpreted as List<Client> without a check, so an element that is not a Client throws
	 * ClassCastException when the loop reaches it. Null entries are skipped.
	 */
	@SuppressWarnings("unchecked")
	public void broadcastMsg(List<IClient> clients, String handler, Object... params)
	{
		AMFData[] amfParams = AMFUtils.convertParams(params);

		for (Client client : (List<Client>) (List<?>) clients)
		{
			if (client == null)
				continue;

			client.callInternal(handler, null, amfParams);
		}
	}

	public void broadcastMsg(String handler)
	{
		// The null is passed as a null varargs array; convertParams turns it into an empty parameter list.
		broadcastMsg(handler, null);
	}

	/**
	 * Broadcasts to every client of this instance. The list is copied under the read lock and the
	 * calls go out after the lock is released, so clients that connect or leave during the loop
	 * are not seen.
	 */
	public void broadcastMsg(String handler, Object... params)
	{
		AMFData[] amfParams = AMFUtils.convertParams(params);

		List<IClient> clientsCopy = null;
		clientsLock.readLock().lock();
		try
		{
			clientsCopy = new ArrayList<IClient>(clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.broadcastMsg: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		for (IClient client : clientsCopy)
			((Client) client).callInternal(handler, null, amfParams);
	}

	/**
	 * Files the stream under streamName after dropping any earlier registration, so re-adding
	 * under the same name leaves one entry. Example: stream S is under a; addPlayStreamByName(S,
	 * b) removes S from a (and removes a if S was its last stream), then appends S to b.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		synchronized (playNameToStream)
		{
			// Java monitors are reentrant, so calling removePlayStreamByName while this block
			// holds the monitor is allowed.
			removePlayStreamByName(stream);

			streamToPlayName.put(stream, streamName);

			List<IMediaStream> streams = playNameToStream.get(streamName);
			if (streams != null)
				streams.add(stream);
			else
			{
				streams = new ArrayList<IMediaStream>();
				streams.add(stream);

				playNameToStream.put(streamName, streams);
			}
		}
	}

	/**
	 * Does nothing for a stream with no name. Removing the last stream under a name removes the
	 * name, so every key maps to a non-empty list.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized (playNameToStream)
		{
			String streamName = streamToPlayName.get(stream);
			if (streamName != null)
			{
				streamToPlayName.remove(stream);
				List<IMediaStream> streams = playNameToStream.get(streamName);
				if (streams != null)
				{
					streams.remove(stream);
					if (streams.size() == 0)
						playNameToStream.remove(streamName);
				}
			}
		}
	}

	/**
	 * Since empty lists are removed, no name is ever reported with a count of 0.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> streamCounts = new HashMap<String, Integer>();
		synchronized (playNameToStream)
		{
			for (String key : playNameToStream.keySet())
			{
				List<IMediaStream> streams = playNameToStream.get(key);
				streamCounts.put(key, new Integer(streams.size()));
			}
		}

		return streamCounts;
	}

	/**
	 * Returns 0 for an unknown name.
	 */
	public int getPlayStreamCount(String streamName)
	{
		int count = 0;
		synchronized (playNameToStream)
		{
			List<IMediaStream> streams = playNameToStream.get(streamName);
			if (streams != null)
				count = streams.size();
		}
		return count;
	}

	/**
	 * Returns null, not an empty list, for an unknown name. Otherwise it returns a copy the caller
	 * owns.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		synchronized (playNameToStream)
		{
			List<IMediaStream> streams = playNameToStream.get(streamName);
			if (streams == null)
				return null;

			return new ArrayList<IMediaStream>(streams);
		}
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	/**
	 * Hands the periodic check to the media caster map.
	 */
	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}

	public int getStreamCount()
	{
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public ModuleList getModuleList()
	{
		return moduleList;
	}

	/**
	 * Returns null when no module is registered under that name.
	 */
	public Object getModuleInstance(String moduleName)
	{
		Object moduleInstance = null;
		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		if (moduleItem != null)
			moduleInstance = moduleItem.getInstance();

		return moduleInstance;

	}

	/**
	 * Returns the publishing stream's getSrc value, or -1 when no stream has that name.
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream stream = streams.getStream(streamName);
		return stream == null ? -1 : stream.getSrc();
	}

	/**
	 * Holds the vhost value copied in the constructor unless the configuration or a caller changes
	 * it. The ping and validation values below follow the same rule.
	 */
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

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String originUrl)
	{
		this.repeaterOriginUrl = originUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String queryString)
	{
		this.repeaterQueryString = queryString;
	}

	public String[] getAllowDomains()
	{
		return this.allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	/**
	 * Splits on commas, trims each piece and drops empty ones. Example: " alpha, ,beta " gives
	 * [alpha, beta], while ", ," or null leaves allowDomains null rather than an empty array.
	 */
	public void parseAllowDomains(String allowDomainList)
	{
		if (allowDomainList == null)
		{
			allowDomains = null;
			return;
		}

		this.allowDomains = null;

		// This local list shadows the field until toArray assigns the field below.
		List<String> allowDomains = new ArrayList<String>();

		String[] domains = allowDomainList.split("[,]");
		for (int i = 0; i < domains.length; i++)
		{
			String domain = domains[i].trim();
			if (domain.length() > 0)
				allowDomains.add(domain);
		}

		if (allowDomains.size() > 0)
			this.allowDomains = allowDomains.toArray(new String[0]);
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Expands storageDir through SystemUtils.expandEnvironmentVariables against up to four context
	 * values. The vhost name and home path are added only when a vhost exists; the application and
	 * instance names are always added. It logs the before and after values at debug level.
	 */
	public String decodeStorageDir(String storageDir)
	{
		Map<String, String> envs = new HashMap<String, String>();
		if (getVHost() != null)
		{
			envs.put("com.lanteza.wms.context.VHost", getVHost().getName());
			envs.put("com.lanteza.wms.context.VHostConfigHome", getVHost().getHomePath());
		}

		envs.put("com.lanteza.wms.context.Application", getApplication().getName());

		envs.put("com.lanteza.wms.context.ApplicationInstance", getName());

		String expandedDir = SystemUtils.expandEnvironmentVariables(storageDir, envs);

		WMSLoggerFactory.getLogger(null).debug("explodeStorageDir: " + storageDir + "=" + expandedDir);

		return expandedDir;
	}

	/**
	 * Creates any missing folders of streamDirPath. It walks up from the full path until it finds
	 * a folder that exists, saving each missing segment. It then rebuilds from that ancestor,
	 * calling mkdir once per saved segment. Nothing is created when maxStorageDirDepth is zero or
	 * below, or when the walk reaches that many missing levels.
	 */
	private void validateStoragePath(String streamDirPath)
	{
		if (maxStorageDirDepth <= 0)
			return;

		ArrayList<String> streamDirSegments = new ArrayList<String>();

		// Backslashes become slashes first, so a path written with Windows separators is split by
		// the same parent logic.
		File file = new File(streamDirPath.replace("\\", "/"));

		WMSLoggerFactory.getLogger(null).debug("validateStoragePath: start: " + file);

		int depth = 0;
		while (!file.exists())
		{
			String parentStr = file.getParent();

			WMSLoggerFactory.getLogger(null).debug("  parent: " + parentStr);

			// A null parent means the walk reached the top and nothing on the path exists. The
			// loop stops, and building starts from there.
			if (parentStr == null)
				break;

			// The segment keeps its leading separator because it is cut right after the parent's
			// text. Example: for /srv/media/live/cam1 with only /srv/media existing, the loop
			// saves /live and /cam1 and stops at depth 2. mkdir then runs on /srv/media/live and
			// on /srv/media/live/cam1.
			String segment = file.toString().substring(parentStr.length(), file.toString().length());

			WMSLoggerFactory.getLogger(null).debug("  add: " + segment);

			streamDirSegments.add(0, segment);

			file = new File(parentStr);
			depth++;
			if (depth >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn("ApplicationInstance.validateStoragePath: maxStorageDirDepth has been exceeded[" + maxStorageDirDepth + "]: " + streamDirPath);
				break;
			}
		}

		// Reaching the limit returns before any mkdir, so a path with too many missing levels is
		// left entirely uncreated.
		if (depth >= maxStorageDirDepth)
			return;

		String targetStr = file.getAbsolutePath();
		for (String segment : streamDirSegments)
		{
			targetStr += segment;
			file = new File(targetStr);
			try
			{
				WMSLoggerFactory.getLogger(null).debug("  mkdir: " + file);
				// mkdir's false return is not checked. Only an exception ends the loop early.
				file.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error("Application.validateStoragePath: Invalid path (" + targetStr + "): " + e.toString());
				return;
			}

		}
	}

	public String getStreamStorageDir()
	{
		return this.streamStorageDir;
	}

	/**
	 * The expanded form is stored, so getStreamStorageDir returns the value after substitution,
	 * and its missing folders are created at once. The key and shared object setters below do the
	 * same.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		validateStoragePath(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return this.keyStorageDir;
	}

	public void setStreamKeyDir(String keyStorageDir)
	{
		this.keyStorageDir = decodeStorageDir(keyStorageDir);
		validateStoragePath(this.keyStorageDir);
	}

	public String getRsoStorageDir()
	{
		return this.rsoStorageDir;
	}

	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		validateStoragePath(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoAccess)
	{
		this.streamVideoSampleAccess = streamVideoAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioAccess)
	{
		this.streamAudioSampleAccess = streamAudioAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	/**
	 * Like the other access setters, this affects only clients that connect afterwards, because
	 * initClient copies the value.
	 */
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	/**
	 * Falls back to the shared method, "digest" by default, while no publish override is set.
	 * Passing null to the setter restores the fallback; play works the same way.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		return (rtpPublishAuthenticationMethod != null) ? rtpPublishAuthenticationMethod : rtpAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String rtpAuthenticationMethod)
	{
		this.rtpPublishAuthenticationMethod = rtpAuthenticationMethod;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return (rtpPlayAuthenticationMethod != null) ? rtpPlayAuthenticationMethod : rtpAuthenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(String rtpAuthenticationMethod)
	{
		this.rtpPlayAuthenticationMethod = rtpAuthenticationMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.rtpMaxRTCPWaitTime = maxRTCPWaitTime;
	}

	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int avSyncMethod)
	{
		this.rtpAVSyncMethod = avSyncMethod;
	}

	/**
	 * Returns a copy of the sessions indexed under streamName, or an empty list.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> links = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> nameLinks = rtpNameToSessions.get(streamName);
			if (nameLinks != null)
			{
				links.addAll(nameLinks);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getRTPSessions: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return links;
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> links = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();
		try
		{
			links.addAll(rtpSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getRTPSessions: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return links;
	}

	/**
	 * A name is removed when its last session goes, so every reported count is at least 1.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> streamCounts = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			for (String key : rtpNameToSessions.keySet())
			{
				List<RTPSession> links = rtpNameToSessions.get(key);
				streamCounts.put(key, new Integer(links.size()));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getRTPSessionCount: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return streamCounts;
	}

	public int getRTPSessionCount(String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> links = rtpNameToSessions.get(streamName);
			if (links != null)
			{
				count = links.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getRTPSessionCount: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getRTPSessionCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = rtpSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getRTPSessionCount: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Counts and lists the session without checking for it. A later registerPlayRTPSession finds
	 * it already listed and does not count it again.
	 */
	public void addRTPSession(RTPSession link)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientsTotal++;
			rtpSessions.add(link);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.addRTPSession: " + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session by its RTSP stream name when both the stream and its name are known,
	 * without adding the same session twice under one name. It adds the session to the overall
	 * list and to clientsTotal only if absent. So addRTPSession followed by this call counts the
	 * session once.
	 */
	public void registerPlayRTPSession(RTPSession link)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream stream = link.getRTSPStream();
			if (stream != null)
			{
				String streamName = stream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> streamNameLinks = rtpNameToSessions.get(streamName);
					if (streamNameLinks == null)
					{
						streamNameLinks = new ArrayList<RTPSession>();
						rtpNameToSessions.put(streamName, streamNameLinks);
					}

					if (!streamNameLinks.contains(link))
						streamNameLinks.add(link);
				}
			}

			if (!rtpSessions.contains(link))
			{
				clientsTotal++;
				rtpSessions.add(link);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.removeRTPSession: " + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's IO into the total and RTP counters before taking the lock. It then drops
	 * the session from the name index, removing an emptied name, and from the list. The stream
	 * name is read from the session at removal time.
	 */
	public void removeRTPSession(RTPSession link)
	{
		link.addIOPerformance(ioPerformanceCounter);
		link.addIOPerformance2(ioPerformanceCounters[IVHost.COUNTER_RTP]);

		clientsLock.writeLock().lock();
		try
		{
			RTPStream stream = link.getRTSPStream();
			if (stream != null)
			{
				String streamName = stream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> streamNameLinks = rtpNameToSessions.get(streamName);
					if (streamNameLinks != null)
					{
						streamNameLinks.remove(link);
						if (streamNameLinks.size() <= 0)
							rtpNameToSessions.remove(streamName);
					}
				}
			}

			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(link);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.removeRTPSession: " + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * A protocol value outside the arrays gives an empty list, not an error.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int streamerType)
	{
		List<IHTTPStreamerSession> links = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (streamerType >= 0 && streamerType < httpStreamerSessionsByProtocol.length)
				links.addAll(httpStreamerSessionsByProtocol[streamerType]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getHTTPStreamerSessions: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return links;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> links = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			links.addAll(httpStreamerSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getHTTPStreamerSessions: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return links;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int streamerType, String streamName)
	{
		List<IHTTPStreamerSession> links = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (streamerType >= 0 && streamerType < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> nameLinks = httpStreamerNameToSessions[streamerType].get(streamName);
				if (nameLinks != null)
					links.addAll(nameLinks);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getHTTPStreamerSessionCount: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return links;
	}

	/**
	 * Gathers the sessions for the name across all four protocol maps.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> links = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> nameLinks = httpStreamerNameToSessions[i].get(streamName);
				if (nameLinks != null)
					links.addAll(nameLinks);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getHTTPStreamerSessionCount: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return links;
	}

	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int streamerType)
	{
		Map<String, Integer> streamCounts = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			if (streamerType >= 0 && streamerType < httpStreamerNameToSessions.length)
			{
				for (String key : httpStreamerNameToSessions[streamerType].keySet())
				{
					List<IHTTPStreamerSession> links = httpStreamerNameToSessions[streamerType].get(key);
					streamCounts.put(key, new Integer(links.size()));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getHTTPStreamerSessionCount: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return streamCounts;
	}

	/**
	 * Sums the per-protocol counts. Two sessions under one protocol and one under another, all for
	 * the same name, give 3.
	 */
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			for (int i = 0; i < httpStreamerNameToSessions.length; i++)
			{
				List<IHTTPStreamerSession> links = httpStreamerNameToSessions[i].get(streamName);
				if (links != null)
					count += links.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getHTTPStreamerSessionCount: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getHTTPStreamerSessionCount(int streamerType, String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			if (streamerType >= 0 && streamerType < httpStreamerNameToSessions.length)
			{
				List<IHTTPStreamerSession> links = httpStreamerNameToSessions[streamerType].get(streamName);
				if (links != null)
					count = links.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getHTTPStreamerSessionCount: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * A type outside 0 to 3 returns 0.
	 */
	public int getHTTPStreamerSessionCount(int streamerType)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			if (streamerType >= 0 && streamerType < httpStreamerNameToSessions.length)
				count = httpStreamerSessionsByProtocol[streamerType].size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getHTTPStreamerSessionCount: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = httpStreamerSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getHTTPStreamerSessionCount: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * The session is always counted in clientsTotal and added to the flat list. It goes into the
	 * per-protocol list and name index only when its protocol is 0 to 3, and under a name only
	 * when it has one. Adding the same session twice puts it twice in the flat and protocol lists
	 * but once under its name.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession link)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientsTotal++;
			httpStreamerSessions.add(link);

			int streamerType = link.getSessionProtocol();
			if (streamerType >= 0 && streamerType < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[streamerType].add(link);

				String streamName = link.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> nameLinks = httpStreamerNameToSessions[streamerType].get(streamName);
					if (nameLinks == null)
					{
						nameLinks = new ArrayList<IHTTPStreamerSession>();
						httpStreamerNameToSessions[streamerType].put(streamName, nameLinks);
					}

					if (!nameLinks.contains(link))
						nameLinks.add(link);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.addHTTPStreamerSession: " + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * The protocol picks which category counter also receives the session's IO. An unmatched
	 * protocol feeds only the instance total.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession link)
	{
		link.addIOPerformance(ioPerformanceCounter);

		// map the session protocol to its IO category
		int protocol = link.getSessionProtocol();
		if (protocol == HTTPStreamerAdapterBase.SESSIONPROTOCOL_SMOOTH)
			link.addIOPerformance2(ioPerformanceCounters[IVHost.COUNTER_HTTPSMOOTH]);
		else if (protocol == HTTPStreamerAdapterBase.SESSIONPROTOCOL_CUPERTINO)
			link.addIOPerformance2(ioPerformanceCounters[IVHost.COUNTER_HTTPCUPERTINO]);
		else if (protocol == HTTPStreamerAdapterBase.SESSIONPROTOCOL_SANJOSE)
			link.addIOPerformance2(ioPerformanceCounters[IVHost.COUNTER_HTTPSANJOSE]);

		clientsLock.writeLock().lock();
		try
		{
			// Removal mirrors addHTTPStreamerSession. A name entry is dropped once its list is
			// empty, and ArrayList.remove takes out only the first occurrence.
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(link);

			int sessionProtocol = link.getSessionProtocol();
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[sessionProtocol].remove(link);

				String streamName = link.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> nameLinks = httpStreamerNameToSessions[sessionProtocol].get(streamName);
					if (nameLinks != null)
					{
						nameLinks.remove(link);
						if (nameLinks.size() <= 0)
							httpStreamerNameToSessions[sessionProtocol].remove(streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.removeHTTPStreamerSession: " + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a copy of the publishers taken under the read lock.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> links = new ArrayList<Publisher>();

		clientsLock.readLock().lock();
		try
		{
			links.addAll(publishers);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getPublishers: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return links;
	}

	public int getPublisherCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = publishers.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getPublisherCount: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public void addPublisher(Publisher link)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(link);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.addPublisher: " + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher link)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(link);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.removeHTTPStreamerSession: " + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public WMSProperties getDvrStoreProperties()
	{
		return dvrProperties;
	}

	public String getDvrStoreList()
	{
		return dvrStoreList;
	}

	/**
	 * Stores the raw string, then rebuilds the name set. Commas and semicolons become bars, the
	 * text is split on bars, and each piece is trimmed, with empty pieces dropped. Example: "a,
	 * b;;c" yields a, b and c. A name unknown to the vhost's store list draws a warning but is
	 * still kept; null empties the set.
	 */
	public void setDvrStoreList(String vhostDvrStoreList)
	{
		this.dvrStoreList = vhostDvrStoreList;

		String[] streamingNames = null;
		if (vhostDvrStoreList != null)
		{
			vhostDvrStoreList = vhostDvrStoreList.replace(",", "|").replace(";", "|");
			streamingNames = vhostDvrStoreList.split("[|]");
		}

		// The vhost lookup happens before the set's monitor is taken, so only the clear-and-fill
		// step is synchronized.
		IVHost vhost = getVHost();
		DvrStoreList dvrList = null;
		if (vhost != null)
			dvrList = vhost.getDvrStoreList();

		synchronized (dvrStoreSet)
		{
			dvrStoreSet.clear();

			if (streamingNames != null)
			{
				for (int i = 0; i < streamingNames.length; i++)
				{
					String streamingName = streamingNames[i].trim();
					if (streamingName.length() > 0)
					{
						if (dvrList != null)
						{
							if (!dvrList.containsDvrStoreDef(streamingName))
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.setDvrList[" + getApplication().getName() + "/" + getName() + "]: Dvr is not valid: " + streamingName);
						}

						dvrStoreSet.add(streamingName);
					}
				}
			}
		}
	}

	/**
	 * An exact, case-sensitive match against the parsed names.
	 */
	public boolean containsDvr(String streamingName)
	{
		synchronized (dvrStoreSet)
		{
			return dvrStoreSet.contains(streamingName);
		}
	}

	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	/**
	 * validateStoragePath reads this on every storage setter call, so it must be set before those
	 * setters to apply to them.
	 */
	public void setMaxStorageDirDepth(int maxStorageSegments)
	{
		this.maxStorageDirDepth = maxStorageSegments;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	/**
	 * Replaces the default MediaStreamFileMapperBase. The getter returns whatever was set last,
	 * including null.
	 */
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Same parsing as setDvrStoreList, checked against the vhost's packetizer definitions.
	 * initClient hands the raw string, not the parsed set, to each client.
	 */
	public void setLiveStreamPacketizerList(String vhostLiveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = vhostLiveStreamPacketizerList;

		String packetizerNames[] = null;
		if (vhostLiveStreamPacketizerList != null)
		{
			vhostLiveStreamPacketizerList = vhostLiveStreamPacketizerList.replace(",", "|").replace(";", "|");
			packetizerNames = vhostLiveStreamPacketizerList.split("[|]");
		}

		IVHost vhost = getVHost();
		LiveStreamPacketizerList streamPacketizerList = null;
		if (vhost != null)
			streamPacketizerList = vhost.getLiveStreamPacketizerList();

		synchronized (liveStreamPacketizerSet)
		{
			liveStreamPacketizerSet.clear();

			if (packetizerNames != null)
			{
				for (int i = 0; i < packetizerNames.length; i++)
				{
					String packetizerName = packetizerNames[i].trim();
					if (packetizerName.length() > 0)
					{
						if (streamPacketizerList != null)
						{
							if (!streamPacketizerList.containsLiveStreamPacketizerDef(packetizerName))
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.setLiveStreamPacketizerList[" + getApplication().getName() + "/" + getName() + "]: LiveStreamPacketizer is not valid: " + packetizerName);
						}
						liveStreamPacketizerSet.add(packetizerName);
					}
				}
			}
		}

	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing, checked against the vhost's transcoder definitions. As with packetizers,
	 * initClient copies the raw string to clients.
	 */
	public void setLiveStreamTranscoderList(String vhostLiveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = vhostLiveStreamTranscoderList;

		String[] transcoderNames = null;

		if (vhostLiveStreamTranscoderList != null)
		{
			vhostLiveStreamTranscoderList = vhostLiveStreamTranscoderList.replace(",", "|").replace(";", "|");
			transcoderNames = vhostLiveStreamTranscoderList.split("[|]");
		}

		IVHost vhost = getVHost();
		LiveStreamTranscoderList transcoderList = null;
		if (vhost != null)
			transcoderList = vhost.getLiveStreamTranscoderList();

		synchronized (liveStreamTranscoderSet)
		{
			liveStreamTranscoderSet.clear();

			if (transcoderNames != null)
			{
				for (int i = 0; i < transcoderNames.length; i++)
				{
					String transcoderName = transcoderNames[i].trim();
					if (transcoderName.length() > 0)
					{
						if (transcoderList != null)
						{
							if (!transcoderList.containsLiveStreamTranscoderDef(transcoderName))
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.setLiveStreamTranscoderList[" + getApplication().getName() + "/" + getName() + "]: LiveStreamTranscoder is not valid: " + transcoderName);
						}
						liveStreamTranscoderSet.add(transcoderName);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parsing, checked against the vhost's HTTP streamer definitions. The resulting set
	 * answers containsHTTPStreamer.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;
		String[] streamerNames = null;

		if (httpStreamerList != null)
		{
			httpStreamerList = httpStreamerList.replace(",", "|").replace(";", "|");
			streamerNames = httpStreamerList.split("[|]");
		}

		IVHost vhost = getVHost();
		HTTPStreamerList streamerList = null;
		if (vhost != null)
			streamerList = vhost.getHTTPStreamerList();

		synchronized (httpStreamerSet)
		{
			httpStreamerSet.clear();

			if (streamerNames != null)
			{
				for (int i = 0; i < streamerNames.length; i++)
				{
					String streamerName = streamerNames[i].trim();
					if (streamerName.length() > 0)
					{
						if (streamerList != null)
						{
							if (!streamerList.containsHTTPStreamerDef(streamerName))
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.setHTTPStreamerList[" + getApplication().getName() + "/" + getName() + "]: HTTPStreamer is not valid: " + streamerName);
						}

						httpStreamerSet.add(streamerName);
					}
				}
			}
		}
	}

	public boolean containsHTTPStreamer(String streamerName)
	{
		synchronized (httpStreamerSet)
		{
			return httpStreamerSet.contains(streamerName);
		}
	}

	public boolean containsLiveStreamPacketizer(String streamingName)
	{
		synchronized (liveStreamPacketizerSet)
		{
			return liveStreamPacketizerSet.contains(streamingName);
		}
	}

	public boolean containsLiveStreamTranscoder(String streamingName)
	{
		synchronized (liveStreamTranscoderSet)
		{
			return liveStreamTranscoderSet.contains(streamingName);
		}
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for the streamer name, creating it on first request when create
	 * is true. Creation finds the streamer definition on the vhost, loads its context class by
	 * name and instantiates it through the no-argument constructor. It then calls init before
	 * caching. Each lookup failure is logged and breaks out of the do-while(false) block, so the
	 * method returns null and a later call may try again.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean create)
	{
		IHTTPStreamerApplicationContext applicationContext = null;
		// Creation happens inside the monitor, so two threads asking for the same name get one
		// instance.
		synchronized (httpStreamerApplicationContexts)
		{
			applicationContext = httpStreamerApplicationContexts.get(httpStreamerName);
			if (applicationContext == null && create)
			{
				do
				{
					IVHost vhost = getVHost();
					if (vhost == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.getHTTPStreamerApplicationContext: Can't get vhost.");
						break;
					}

					HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
					if (httpStreamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.getHTTPStreamerApplicationContext: HTTPStreamerList is missing.");
						break;
					}

					HTTPStreamerItem httpStreamerDef = httpStreamerList.getHTTPStreamerDef(httpStreamerName);
					if (httpStreamerDef == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.getHTTPStreamerApplicationContext: HTTPStreamerItem not found: " + httpStreamerName);
						break;
					}

					String className = httpStreamerDef.getApplicationContextClass();
					if (className == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.getHTTPStreamerApplicationContext: HTTPStreamerItem ApplicationContextClass class not set: " + httpStreamerName);
						break;
					}

					try
					{
						Class<?> classObj = Class.forName(className);
						if (classObj != null)
						{
							applicationContext = (IHTTPStreamerApplicationContext) classObj.newInstance();
							applicationContext.init(this, httpStreamerDef);
						}
						else
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.getHTTPStreamerApplicationContext: Error creating ApplicationContextClass: " + httpStreamerName + ": Error newInstance.");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.getHTTPStreamerApplicationContext: Error creating ApplicationContextClass: " + httpStreamerName + ": " + e.toString());
					}

					// A context is cached only when an instance was created.
					if (applicationContext != null)
					{
						httpStreamerApplicationContexts.put(httpStreamerName, applicationContext);
					}
				}
				while (false);
			}
		}
		return applicationContext;
	}

	/**
	 * Ranges accumulate; nothing in this class removes them.
	 */
	public void addRTPIncomingDatagramPortRange(int portStart, int portEnd)
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();

		rtpIncomingDatagramPortRanges.add(new DatagramPortRange(portStart, portEnd));
	}

	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();

		rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * With no ranges, every port is rejected. A single range is checked directly; with several,
	 * the port is accepted if any range accepts it.
	 */
	public boolean isRTPIncomingDatagramPortValid(int serverPort)
	{
		if (rtpIncomingDatagramPortRanges == null)
			return false;

		if (rtpIncomingDatagramPortRanges.size() == 1)
			return rtpIncomingDatagramPortRanges.get(0).isValid(serverPort);

		boolean result = false;
		for (DatagramPortRange range : rtpIncomingDatagramPortRanges)
		{
			if (range.isValid(serverPort))
			{
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * The file sits in the stream storage path, which getStreamStoragePath may create on the way;
	 * a slash joins the two parts.
	 */
	public String readAppInstConfig(String configFileName)
	{
		return Server.readXMLConfig(getStreamStoragePath() + "/" + configFileName);
	}

	public boolean writeAppInstConfig(String configFileName, String xmlStrNew)
	{
		return Server.writeXMLConfig(getStreamStoragePath() + "/" + configFileName, xmlStrNew);
	}

	/**
	 * Default hook: every stream is packetized.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Default hook: a stream produced by a transcoder is not transcoded again.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	/**
	 * Defaults the type to flv.
	 */
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, "flv");
	}

	/**
	 * Turns streamName into media caster keys and forces a reset on each caster found. For smil,
	 * the file is parsed, its stream names become the keys, and they are also registered as a name
	 * group called streamName. Any other type forms one key as type:name, for example flv:cam1.
	 * Names with no running caster are only logged, and a failed SMIL parse leaves no keys to
	 * reset.
	 */
	@SuppressWarnings("unchecked")
	public boolean resetMediaCasterStream(String streamName, String type)
	{
		boolean result = true;
		IApplicationInstance appInstance = this;

		try
		{
			List<String> streamNames = new ArrayList<String>();

			if (type.equals("smil"))
			{
				// The do-while(false) lets each check break out to the key loop with whatever
				// names were gathered so far.
				do
				{
					try
					{
						SmilMediaList smilMediaList = SmilUtils.parseSmilFile(appInstance, streamName, type);

						if (smilMediaList == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn("ApplicationInstance.resetMediaCasterStream[" + appInstance.getContextStr() + "]: SMIL file: Error parsing file.");
							break;
						}

						if (smilMediaList.size() <= 0)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn("ApplicationInstance.resetMediaCasterStream[" + appInstance.getContextStr() + "]: SMIL file: File is empty.");
							break;
						}

						List<String> smilStreamNames = smilMediaList.getStreamNames();
						streamNames.addAll(smilStreamNames);

						// register the SMIL stream names as a name group
						MediaStreamMapGroup group = new MediaStreamMapGroup();
						group.setName(streamName);
						group.addAll(smilStreamNames);
						streams.addNameGroup(group);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error("ApplicationInstance.resetMediaCasterStream[" + appInstance.getContextStr() + "]: SMIL file: " + e.toString());
					}
				}
				while (false);
			}
			else
			{
				streamNames.add(type + ":" + streamName);
			}

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();

			result = true;
			for (String casterStreamName : streamNames)
			{
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(casterStreamName);
				if (mediaCasterStreamItem != null)
				{
					mediaCasterStreamItem.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info("ApplicationInstance.resetMediaCasterStream[" + appInstance.getContextStr() + "]: Stream restarted: " + casterStreamName);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info("ApplicationInstance.resetMediaCasterStream[" + appInstance.getContextStr() + "]: Stream not found: " + casterStreamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.resetMediaCasterStream[" + appInstance.getContextStr() + "]: " + e.toString());
		}

		return result;
	}

	/**
	 * Splits any extension off streamName through ModuleUtils.decodeStreamExtension, with flv as
	 * the default type. It then strips a query string unless the name contains "://", in which
	 * case the query belongs to the URL. Example: cam1?x=1 becomes cam1.
	 */
	public boolean startMediaCasterStream(String streamName, String defaultType)
	{
		String fileType = "flv";
		String extras = "";

		String results[] = ModuleUtils.decodeStreamExtension(streamName, fileType);

		streamName = results[0];
		fileType = results[1];

		boolean isRemote = false;
		int urlIdx = streamName.indexOf("://");
		if (urlIdx >= 0)
			isRemote = true;

		int queryIdx = streamName.indexOf("?");
		if (!isRemote && queryIdx >= 0)
		{
			extras = streamName.substring(queryIdx + 1);
			streamName = streamName.substring(0, queryIdx);
		}

		return startMediaCasterStream(streamName, fileType, defaultType);
	}

	// streamName = http://**
	// streamName = restream1
	// defaultType = flv
	@SuppressWarnings("unchecked")
	public boolean startMediaCasterStream(String streamName, String fileType, String defaultType)
	{
		// Starts as false, so an unknown caster type returns false. Once the type is known it
		// becomes true and drops back only when a stream was already running.
		boolean result = false;
		IApplicationInstance appInstance = this;

		try
		{
			List<String> streamNames = new ArrayList<String>();

			if (fileType.equals("smil"))
			{
				do
				{
					try
					{
						SmilMediaList smilMediaList = SmilUtils.parseSmilFile(appInstance, streamName, fileType);

						if (smilMediaList == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn("ApplicationInstance.startMediaCasterStream[" + appInstance.getContextStr() + "]: SMIL file: Error parsing file.");
							break;
						}

						if (smilMediaList.size() <= 0)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn("ApplicationInstance.startMediaCasterStream[" + appInstance.getContextStr() + "]: SMIL file: File is empty.");
							break;
						}

						List<String> smilStreamNames = smilMediaList.getStreamNames();
						streamNames.addAll(smilStreamNames);

						// register the SMIL stream names as a name group
						MediaStreamMapGroup group = new MediaStreamMapGroup();
						group.setName(streamName);
						group.addAll(smilStreamNames);
						streams.addNameGroup(group);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error("ApplicationInstance.startMediaCasterStream[" + appInstance.getContextStr() + "]: SMIL file: " + e.toString());
					}
				}
				while (false);
			}
			else
			{
				streamNames.add(fileType + ":" + streamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();

			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();

			// defaultType must name a media caster defined on the vhost, otherwise nothing is
			// started. Each key is then started in turn. A key that is already running sets the
			// result to false, but the remaining keys are still tried.
			if (vhost.getMediaCasterList().getMediaCasterDef(defaultType) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.startMediaCasterStream[" + appInstance.getContextStr() + "]: MediaCaster type not found: " + defaultType);
			}
			else
			{
				result = true;
				try
				{
					for (String casterStreamName : streamNames)
					{
						if (mediaCasterStreamManager.startStream(casterStreamName, defaultType))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info("ApplicationInstance.startMediaCasterStream[" + appInstance.getContextStr() + "]: Stream started: " + casterStreamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.startMediaCasterStream[" + appInstance.getContextStr() + "]: Stream already started: " + casterStreamName);
							result = false;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error("HTTPStreamManager.onHTTPRequest[" + appInstance.getContextStr() + "]: " + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.startMediaCasterStream[" + appInstance.getContextStr() + "]: " + e.toString());
		}

		return result;
	}

	/**
	 * No type prefix is added here, unlike the start and reset methods, which build type:name
	 * keys.
	 */
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			if (getMediaCasterStreams().getStreamManager().stopStream(streamName))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info("ApplicationInstance.stopMediaCasterStream: Stream stopped: " + streamName);
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.stopMediaCasterStream: Stream not found: " + streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.startMediaCasterStream: " + e.toString());
		}
	}

	/**
	 * Example: application live and instance _definst_ give live/_definst_.
	 */
	public String getContextStr()
	{
		return application.getName() + "/" + getName();
	}

	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Takes the write lock for a single store of the current time, so the touch time is ordered
	 * with the client and session changes.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.touch: " + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public long getLastTouchTime()
	{
		long touchTime = 0;
		clientsLock.readLock().lock();
		try
		{
			touchTime = lastTouchTime;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.touch: " + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return touchTime;
	}

	/**
	 * Only stored here; callers pair it with getLastTouchTime.
	 */
	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int touchTimeout)
	{
		this.applicationInstanceTouchTimeout = touchTimeout;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * Default alias handling reads alias files through MediaCasterUtils. These run while this
	 * instance is the alias provider, or when a replacement calls them.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}

	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Uses the three-argument resolvePlayAlias of IMediaStreamNameAliasProvider2 when the provider
	 * implements it, so the client is part of the decision. Other providers get the two-argument
	 * call and never see the client.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		}
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Same dispatch, with the HTTP streamer session as the context.
	 */
	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		}
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Same dispatch, with the RTP session as the context.
	 */
	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		}
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Same dispatch, with the live stream packetizer as the context.
	 */
	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		}
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	/**
	 * Stream aliases take the media caster as the context on the IMediaStreamNameAliasProvider2
	 * path.
	 */
	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		}

		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	public boolean isValidateFMLEConnections()
	{
		return this.validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}

	/**
	 * Default DVR hook: every stream is DVR-packetized.
	 */
	public boolean isDvrPacketize(String dvrName, IMediaStream stream)
	{
		return true;
	}

	public ILiveStreamDvrControl getLiveStreamDvrControl()
	{
		return dvrPacketizerControl;
	}

	public void setLiveStreamDvrControl(ILiveStreamDvrControl dvrPacketizerControl)
	{
		this.dvrPacketizerControl = dvrPacketizerControl;
	}

	public String getDvrPacketizerList()
	{
		return dvrPacketizerList;
	}

	/**
	 * Same parsing as the other list setters, checked against the vhost's DVR packetizer
	 * definitions.
	 */
	public void setDvrPacketizerList(String dvrPacketizerList)
	{
		this.dvrPacketizerList = dvrPacketizerList;

		String[] packetizerNames = null;
		if (dvrPacketizerList != null)
		{
			dvrPacketizerList = dvrPacketizerList.replace(",", "|").replace(";", "|");
			packetizerNames = dvrPacketizerList.split("[|]");
		}

		IVHost vhost = getVHost();
		DvrPacketizerList packetizerList = null;
		if (vhost != null)
			packetizerList = vhost.getDvrPacketizerList();

		synchronized (dvrPacketizerSet)
		{
			dvrPacketizerSet.clear();

			if (packetizerNames != null)
			{
				for (int i = 0; i < packetizerNames.length; i++)
				{
					String packetizerName = packetizerNames[i].trim();
					if (packetizerName.length() > 0)
					{
						if (packetizerList != null)
						{
							if (!packetizerList.containsDvrPacketizerDef(packetizerName))
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.setDvrPacketizerList[" + getApplication().getName() + "/" + getName() + "]: DvrPacketizer is not valid: " + packetizerName);
						}

						dvrPacketizerSet.add(packetizerName);
					}
				}
			}
		}
	}

	public void addDvrPacketizerListener(IDvrPacketizerActionNotify listener)
	{
		synchronized (dvrPacketizerListeners)
		{
			dvrPacketizerListeners.add(listener);
		}
	}

	public void removeDvrPacketizerListener(IDvrPacketizerActionNotify listener)
	{
		synchronized (dvrPacketizerListeners)
		{
			dvrPacketizerListeners.remove(listener);
		}
	}

	/**
	 * Logs at info level on every call, then notifies the DVR packetizer listeners from a
	 * snapshot.
	 */
	public void notifyDvrPacketizerCreate(IDvrPacketizer dvrPacketizer, String dvrName)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("= notifyDvrPacketizerCreate");
		List<IDvrPacketizerActionNotify> listenersCopy = null;
		synchronized (dvrPacketizerListeners)
		{
			listenersCopy = new ArrayList<IDvrPacketizerActionNotify>(dvrPacketizerListeners);
		}

		for (IDvrPacketizerActionNotify listener : listenersCopy)
			listener.onDvrPacketizerCreate(dvrPacketizer, dvrName);
	}

	public void notifyDvrPacketizerDestroy(IDvrPacketizer dvrPacketizer)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("= notifyDvrPacketizerDestroy");
		List<IDvrPacketizerActionNotify> listenersCopy = null;
		synchronized (dvrPacketizerListeners)
		{
			listenersCopy = new ArrayList<IDvrPacketizerActionNotify>(dvrPacketizerListeners);
		}

		for (IDvrPacketizerActionNotify listener : listenersCopy)
			listener.onDvrPacketizerDestroy(dvrPacketizer);
	}

	public void notifyDvrPacketizerInit(IDvrPacketizer dvrPacketizer, String dvrName)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("= notifyDvrPacketizerInit");
		List<IDvrPacketizerActionNotify> listenersCopy = null;
		synchronized (dvrPacketizerListeners)
		{
			listenersCopy = new ArrayList<IDvrPacketizerActionNotify>(dvrPacketizerListeners);
		}

		for (IDvrPacketizerActionNotify listener : listenersCopy)
			listener.onDvrPacketizerInit(dvrPacketizer, dvrName);
	}

	public WMSProperties getDvrPacketizerProperties()
	{
		return dvrPacketizerProperties;
	}

	public void addDvrStoreListener(IDvrStoreActionNotify listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(listener);
		}
	}

	public void removeDvrStoreListener(IDvrStoreActionNotify listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(listener);
		}
	}

	/**
	 * DVR store notices use a list and monitor separate from the DVR packetizer notices, and each
	 * call also logs at info level.
	 */
	public void notifyDvrStoreInit(IDvrStore dvrStore)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("  = notifyDvrStoreCreate " + dvrStore);
		List<IDvrStoreActionNotify> listenersCopy = null;
		synchronized (dvrStoreListeners)
		{
			listenersCopy = new ArrayList<IDvrStoreActionNotify>(dvrStoreListeners);
		}

		for (IDvrStoreActionNotify listener : listenersCopy)
			listener.onDvrStoreInit(dvrStore);
	}

	public void notifyDvrStoreDestroy(IDvrStore dvrStore)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("  = notifyDvrStoreDestroy " + dvrStore);
		List<IDvrStoreActionNotify> listenersCopy = null;
		synchronized (dvrStoreListeners)
		{
			listenersCopy = new ArrayList<IDvrStoreActionNotify>(dvrStoreListeners);
		}

		for (IDvrStoreActionNotify listener : listenersCopy)
			listener.onDvrStoreDestroy(dvrStore);
	}

	/**
	 * Carries the owning store, the per-stream store and the stream name.
	 */
	public void notifyDvrStreamStoreInit(IDvrStore dvrStore, IDvrStreamStore dvrStreamStore, String streamName)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("    = notifyDvrStreamStoreCreate streamStore:" + dvrStreamStore);
		List<IDvrStoreActionNotify> listenersCopy = null;

		synchronized (dvrStoreListeners)
		{
			listenersCopy = new ArrayList<IDvrStoreActionNotify>(dvrStoreListeners);
		}

		for (IDvrStoreActionNotify listener : listenersCopy)
			listener.onDvrStreamStoreInit(dvrStore, dvrStreamStore, streamName);
	}

	public void notifyDvrStreamStoreDestroy(IDvrStore dvrStore, IDvrStreamStore dvrStreamStore, String streamName)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("    = notifyDvrStoreRemoveStream streamStore:" + dvrStreamStore);
		List<IDvrStoreActionNotify> listenersCopy = null;

		synchronized (dvrStoreListeners)
		{
			listenersCopy = new ArrayList<IDvrStoreActionNotify>(dvrStoreListeners);
		}

		for (IDvrStoreActionNotify listener : listenersCopy)
			listener.onDvrStreamStoreDestroy(dvrStore, dvrStreamStore, streamName);
	}

	/**
	 * XORs userAgent in place with r2[(3 + i) % r2.length], then passes the altered bytes to the
	 * owning Application's validator. The caller's array is changed by this call.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance applicationInstance = null;

		public ConnectionValidator(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}

		public boolean validateConnection(ConnectionCounter cc, ConnectionHolder holder, byte[] userAgent)
		{

			BigInteger bigR2 = (BigInteger) MediaStreamBase.sinfo.get("r2");
			byte[] r2 = bigR2.toByteArray();
			for (int i = 0; i < userAgent.length; i++)
				userAgent[i] ^= r2[(3 + i) % r2.length];

			// The application must be an Application, or the cast throws ClassCastException.
			return ((Application) applicationInstance.application).getConnectionValidator().validateConnection(cc, holder, userAgent);
		}
	}

	/**
	 * Routes each accept, reject and disconnect event from connectionCounter to the simple counter
	 * for the holder's connection type. A type outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance appInstance = null;

		public ConnectionNotifier(ApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public void onAcceptConnection(ConnectionCounter cc, ConnectionHolder holder, Date date, long timestamp)
		{
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, date, timestamp);
		}

		public void onRejectConnection(ConnectionCounter cc, ConnectionHolder holder, int reason, Date date, long timestamp)
		{
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, date, timestamp);
		}

		public void onDisconnect(ConnectionCounter cc, ConnectionHolder holder, boolean disconnectFlag, Date date, long timestamp)
		{
			connectionCounters[holder.getConnectionType()].decrement(holder, disconnectFlag, date, timestamp);
		}
	}

}
