/*
 * Declares what a virtual host offers, along with constants shared by its users: counter slot
 * indexes, video, audio and stream codec ids, file format ids, byte content type ids and acceptor
 * key strings. The methods cover the host's lifecycle and its host ports, and clients addressed by
 * int id. They also cover applications and their instances addressed by name, thread pool sizes,
 * timeouts and idle workers. Lists of readers, writers, casters, packetizers, transcoders and DVR
 * stores are reached here too, as is reading and writing the host's config files. Only signatures
 * appear, so call order and threading rules rest with each implementation.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.dvrpacketizer.DvrPacketizerList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
    /**
     * Name string for the default virtual host, so callers can compare host names against one
     * shared value.
     */
    public static final String VHOST_DEFAULT = "_defaultVHost_";

    
    /**
     * Counter slot indexes; COUNTER_HTTPWEBM below reuses 4 from COUNTER_HTTPSANJOSE, so both
     * names select the same slot.
     */
    public static final int COUNTER_RTMP				= 0;
    public static final int COUNTER_RTP				= 1;
    public static final int COUNTER_HTTPCUPERTINO		= 2;
    public static final int COUNTER_HTTPSMOOTH		= 3;
    public static final int COUNTER_HTTPSANJOSE	= 4;
    public static final int COUNTER_HTTPWEBM			= COUNTER_HTTPSANJOSE;
    public static final int COUNTER_TOTAL				= 6;
    
    
    /**
     * Video codec ids: -1 marks an unknown codec and the known ids run 2 through 8 with no gaps,
     * so 0 and 1 match no constant here.
     */
    public static final int CODEC_VIDEO_UNKNOWN            = -1;
    public static final int CODEC_VIDEO_SPARK              = 2;
    public static final int CODEC_VIDEO_SCREEN             = 3;
    public static final int CODEC_VIDEO_VP6                = 4;
    public static final int CODEC_VIDEO_VP6A               = 5;
    public static final int CODEC_VIDEO_SCREEN2            = 6;
    public static final int CODEC_VIDEO_H264               = 7;
    public static final int CODEC_VIDEO_VP8                = 8;

    /**
     * Audio codec ids use -1 for unknown, since 0 is already CODEC_AUDIO_PCM_BE.
     */
    public static final int CODEC_AUDIO_UNKNOWN            = -1;
    public static final int CODEC_AUDIO_PCM_BE             = 0;
    public static final int CODEC_AUDIO_PCM_SWF            = 1;
    public static final int CODEC_AUDIO_MP3                = 2;
    public static final int CODEC_AUDIO_PCM_LE             = 3;
    public static final int CODEC_AUDIO_NELLYMOSER_16MONO  = 4;
    public static final int CODEC_AUDIO_NELLYMOSER_8MONO   = 5;
    public static final int CODEC_AUDIO_NELLYMOSER         = 6;
    public static final int CODEC_AUDIO_G711_ALAW          = 7;
    public static final int CODEC_AUDIO_G711_MULAW         = 8;
    public static final int CODEC_AUDIO_RESERVED           = 9;
    /**
     * CODEC_AUDIO_VORBIS shares 9 with CODEC_AUDIO_RESERVED, so a stored 9 cannot tell the two
     * names apart.
     */
    public static final int CODEC_AUDIO_VORBIS             = CODEC_AUDIO_RESERVED;
    public static final int CODEC_AUDIO_AAC                = 10;
    public static final int CODEC_AUDIO_SPEEX              = 11;
    /**
     * The ids jump from 11 to 15; no constant here takes 12 through 14.
     */
    public static final int CODEC_AUDIO_MP3_8              = 15;
    
    /**
     * Stream codec and file format ids also use -1 for unknown, the same sentinel as the codec ids
     * above.
     */
    public static final int CODEC_STREAM_UNKNOWN           = -1;
    public static final int CODEC_STREAM_MP2T              = 0;
    
    public static final int FILEFORMAT_UNKNOWN             = -1;
    public static final int FILEFORMAT_FLV                 = 1;
    public static final int FILEFORMAT_MP4                 = 2;

    /**
     * Content type ids are bytes, and the unknown one (spelled CONTENTTYPE_UKNOWN) is 0 rather
     * than the -1 used by the int id families above.
     */
    public static final byte CONTENTTYPE_UKNOWN = 0;
    public static final byte CONTENTTYPE_SETCHUNKSIZE = 1;
    public static final byte CONTENTTYPE_WATCHDOG = 3;
    public static final byte CONTENTTYPE_BUFFERSIZE = 4;
    public static final byte CONTENTTYPE_AUDIO = 8;
    public static final byte CONTENTTYPE_VIDEO = 9;
    public static final byte CONTENTTYPE_DATA = 18;
    /**
     * Each name ending in 0 aliases its base constant (DATA0 is 18, SHAREDOBJECTS0 is 19,
     * FUNCTION0 is 20), while the names ending in 3 have their own ids 15, 16 and 17.
     */
    public static final byte CONTENTTYPE_DATA0 = CONTENTTYPE_DATA;
    public static final byte CONTENTTYPE_DATA3 = 15;
    public static final byte CONTENTTYPE_SHAREDOBJECTS = 19;
    public static final byte CONTENTTYPE_SHAREDOBJECTS0 = CONTENTTYPE_SHAREDOBJECTS;
    public static final byte CONTENTTYPE_SHAREDOBJECTS3 = 16;
    public static final byte CONTENTTYPE_FUNCTION = 20;
    public static final byte CONTENTTYPE_FUNCTION0 = CONTENTTYPE_FUNCTION;
    public static final byte CONTENTTYPE_MEDIACHUNK = 22;
    public static final byte CONTENTTYPE_FUNCTION3 = 17;
    /**
     * 127 is the largest value a Java byte can hold, so no content type id can sit above it.
     */
    public static final byte CONTENTTYPE_PLAYCALLBACK = 127;

    /**
     * String keys for the acceptor and handler adapter entries.
     */
    public static final String ACCEPTORS_ACCEPTOR = "acceptor";
    public static final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";

    /**
     * homePath is the vhost home folder. Its conf folder holds the config files.
     */
    void init(String homePath);
    void shutdown();
    StreamList getStreamTypes();
    /** property 'name'=>value */
    String getProperty(String name);
    int getClientTimeout();
    /**
     * Clients are addressed by the int ids that getClient, removeClient and killClient take; the
     * second getClient overload adds a setToCurrentThread flag.
     */
    int getNextNetConnectionId();
    IClient getClient(int clientId);
    IClient getClient(int clientId, boolean setToCurrentThread);
    void removeClient(int clientId);
    void killClient(int clientId);
    void killRTSPSession(String sessionID);
    IApplication getApplication(String name);
    boolean isApplicationLoaded(String name);
    String getHomePath();
    WMSProperties getProperties();
    int getCoreTransportPoolSize();
    void setCoreTransportPoolSize(int corePoolSize);
    int getCoreHandlerPoolSize();
    void setCoreHandlerPoolSize(int coreHandlerPoolSize);
    int getFileIOPoolSize();
    void setFileIOPoolSize(int count);
    void setClientTimeout(int timeout);
    HostPortList getHostPortsList();
    @NoMBean
    ThreadPool getThreadPool();
    @NoMBean
    ThreadPool getTransportThreadPool();
    @NoMBean
    ThreadPool getHandlerThreadPool();
    String getName();
    void setAdminInterfaceHostPort(HostPort hostPort);
    int getClientCount();
    int getNetConnectionProcessorCount();
    void setNetConnectionProcessorCount(int count);
    void addApplicationListener(IApplicationNotify listener);
    void removeApplicationListener(IApplicationNotify listener);
    void addAcceptorListener(IAcceptorNotify listener);
    void removeAcceptorListener(IAcceptorNotify listener);
    IOScheduler getIOScheduler();
    IOPerformanceCounter getIoPerformanceCounter();
    /**
     * Both the IO performance counter and the connection counter have two getters: one with no
     * argument and one taking an int selector.
     */
    IOPerformanceCounter getIoPerformanceCounter(int inputType);
    ConnectionCounter getConnectionCounter();
    ConnectionCounterSimple getConnectionCounter(int type);
    String getDateStarted();
    String getTimeRunning();
    double getTimeRunningSeconds();
    int getConnectionLimit();
    MediaReaderList getMediaReaders();
    MediaWriterList getMediaWriters();
    Map getMp3TagMap();
    void updateLoggingDuration();
    int getApplicationTimeout();
	void setApplicationTimeout(int applicationTimeout);
	int getPingTimeout();
    void setPingTimeout(int pingTimeout);
    int getValidationFrequency();
    void setValidationFrequency(int validationFrequency);
    int getMaximumPendingWriteBytes();
    void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);
    int getMaximumSetBufferTime();
    void setMaximumSetBufferTime(int maximumSetBufferTime);
    /**
     * Being a read-write lock, it can be held shared for reading or exclusively for writing, and
     * whoever takes it must release it.
     */
    WMSReadWriteLock getApplicationLock();
    int getClientIdleFrequency();
    void setClientIdleFrequency(int clientIdleFrequency);
    int getRTPIdleFrequency();
    void setRTPIdleFrequency(int rtpIdleFrequency);
    int getNetConnectionIdleFrequency();
    void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);
	int getIdleCheckFrequency();
	void setIdleCheckFrequency(int idleCheckFrequency);
	int getIdleWorkerCount();
	void setIdleWorkerCount(int idleWorkerCount);
	int getKeepAliveTimeout();
	void setKeepAliveTimeout(int keepAliveTimeout);
	void addIdleWorkerListener(IIdleWorkerNotify workerListener);
	void removeIdleWorkerListener(IIdleWorkerNotify workerListener);
   /**
    * Returns a HostPortConfig, whose configureSocketConnector and configureSocketAcceptor copy its
    * socket options onto MINA configs.
    */
   HostPortConfig getNetConnectionHostPortConfig();

	MediaCasterSettings getMediaCasterSettings();
	MediaCasterList  getMediaCasterList();
	List getApplicationNames();
    List getApplicationFolderNames();
    boolean applicationExists(String name);
    RTPContext getRTPContext();
    HTTPStreamerContext getHTTPStreamerContext();
    RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
    RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
    AuthenticationList getAuthenticationList();
    int getIdleMinimumWaitTime();
	void setIdleMinimumWaitTime(int idleMinimumWaitTime);
	IdleWorkersUtil getIdleWorkers();
	/**
	 * The shutting-down flag can be set from outside as well as read.
	 */
	boolean isShuttingDown();
	void setShuttingDown(boolean isShuttingDown);

	void reparentClient(IClient client);
	Properties getDynamicLogProperties();
	void setDynamicLogProperties(Properties dynamicLogProperties);

	void shutdownApplication(String appName);
	/**
	 * Unbinding and suspending all host ports are separate calls, while closeHostPort acts on one
	 * port and takes a forceClose flag.
	 */
	void unbindAllHostPorts();
	void suspendAllHostPorts();
	void closeHostPort(HostPort hostPort, boolean forceClose);
	boolean isSuspended();
	/**
	 * Each touch and start call comes in a form with only the application name and a form that
	 * also names the instance, and all of them return a boolean.
	 */
	boolean touchApplicationInstance(String appName);
	boolean touchApplicationInstance(String appName, String instanceName);
	boolean startApplicationInstance(String appName);
	boolean startApplicationInstance(String appName, String instanceName);
	UDPTransportManager getUDPTransportManager();
	HTTPStreamerList getHTTPStreamerList();
	
	/**
	 * HTTP streamer adapters are stored under a string uniqueID, and getHTTPStreamerAdapterIDs
	 * returns those IDs as a list of strings.
	 */
	IHTTPStreamerAdapter getHTTPStreamerAdapter(String uniqueID);
	void putHTTPStreamerAdapter(String uniqueID, IHTTPStreamerAdapter adapter);
	List<String> getHTTPStreamerAdapterIDs();
	LiveStreamPacketizerList getLiveStreamPacketizerList();
	LiveStreamTranscoderList getLiveStreamTranscoderList();
	/**
	 * Startup streams are added one at a time but started and stopped as a group;
	 * isStartStarupStreams and setStartStarupStreams keep that spelling.
	 */
	List<StartupStream> getStartupStreams();
	void addStartupStream(StartupStream startupStream);
	boolean isStartStarupStreams();
	void setStartStarupStreams(boolean startStarupStreams);
	void startStartupStreams();
	void stopStartupStreams();
	/**
	 * Creates the folder applications/appName and the file conf/appName/Application.xml from
	 * conf/template-Application.xml, then sets its StreamType to streamType and its StorageDir
	 * from storageDir. The result tells whether creation succeeded.
	 */
	boolean createApplication(String appName, String streamType, String storageDir);
	/**
	 * Removal needs only the application name, while createApplication also takes a stream type
	 * and a storage folder.
	 */
	boolean removeApplication(String appName);
	/**
	 * Returns a config file's text as a String, the counterpart of writeVHostConfig, which takes
	 * the same file name plus the new text.
	 */
	String readVHostConfig(String configFileName);
	/**
	 * Writes newText to the named file under the vhost's conf folder. The result tells whether the
	 * write succeeded.
	 */
	boolean writeVHostConfig(String configFileName, String newText);

	DvrPacketizerList getDvrPacketizerList();
	DvrStoreList getDvrStoreList();

}
