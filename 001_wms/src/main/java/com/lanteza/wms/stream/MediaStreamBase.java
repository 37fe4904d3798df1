/*
 * Keeps one live stream's state. A source feeds packets through three PacketBuilders; each
 * completed packet lands in a play packet list trimmed by age and count, and a stream that is not
 * a player registers itself in the MediaStreamMap when media arrives for a name it is not
 * registered under, creating its packetizers. Players of that name are found by scanning the map
 * on every packet, and each player primes itself once per publish start with the publisher's start
 * packets and the run since its last key frame. Timecodes are kept per kind on the source's clock
 * and shifted by an offset that resetTimecodes advances. Status and data messages are queued on
 * the stream's Client, while data sent with send enters the packet path like media.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpMessage;
import com.lanteza.wms.stream.dvrpacketizer.IDvrPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the stream classes: the state behind IMediaStream and the live packet path. A source writes
 * one packet as setXxxTC, setXxxSize, startXxxPacket and addXxxData calls; the packet is complete when
 * its size in bytes has arrived. A complete packet goes to the stream's play packet list and, when the
 * stream is a publisher, to every play stream of the same name. A player first gets the publisher's
 * metadata and codec config packets.
 */
public class MediaStreamBase implements IMediaStream, IMediaStreamTimecodeControl
{
	/** Per-run values the server fills ("r1", "r2"); nothing else is put here by this class. */
	public static Map<String, Object> sinfo = new HashMap<String, Object>();

	/** Play packets older than this (ms behind the newest) are trimmed. */
	public static final long PLAY_PACKET_WINDOW = 10000;

	/** At most this many play packets are kept. */
	public static final int PLAY_PACKET_MAX = 4096;

	/** At most this many codec config packets of each kind are kept. */
	public static final int CODEC_CONFIG_MAX = 8;

	/**
	 * Indexes into builders, which holds the audio, video and script data builders in this order.
	 */
	private static final int AUDIO = 0;
	private static final int VIDEO = 1;
	private static final int DATA = 2;

	/** The packet of one kind (audio, video or data) being written. */
	class PacketBuilder
	{
		/**
		 * FLV tag type given to completed packets; the data builder's can be changed with
		 * setDataType, so it may carry another message type.
		 */
		int type = 0;
		long timecode = 0;
		/**
		 * Source timecode of the last completed packet, before timecodeOffset is added; getAudioTC
		 * and its kin return it.
		 */
		long lastTimecode = 0;
		/**
		 * False until the first setTC after creation or reset, so the first absolute timecode gets
		 * a delta of 0 rather than its full value.
		 */
		boolean hasTimecode = false;
		long packetTimecode = 0;
		/**
		 * Gap from the previous timecode of this kind, given to the packet as its relative
		 * timecode.
		 */
		long packetDelta = 0;
		int size = 0;
		byte[] buffer = null;
		int received = 0;

		PacketBuilder(int type)
		{
			this.type = type;
		}

		/**
		 * Absolute: 1000 then 1040 gives timecode 1040 and delta 40. Relative: 40 after 1000 gives
		 * the same, as the value is added to the running timecode.
		 */
		void setTC(long tc, boolean absolute)
		{
			if (absolute)
			{
				packetDelta = hasTimecode ? tc - timecode : 0;
				timecode = tc;
			}
			else
			{
				packetDelta = tc;
				timecode += tc;
			}
			hasTimecode = true;
			packetTimecode = timecode;
		}

		/**
		 * Allocates the buffer from the size set beforehand, discarding any partly written packet
		 * of this kind; a size of 0 completes an empty packet at once.
		 */
		void start()
		{
			buffer = new byte[size];
			received = 0;
			if (size == 0)
				complete();
		}

		/**
		 * Bytes past the set size are dropped: with size 100, adds of 60 and 60 copy 60 then 40
		 * and complete the packet. An add with no prior start starts the packet first.
		 */
		void add(byte[] buf, int offset, int len)
		{
			if (buffer == null)
				start();
			int copy = Math.min(len, size - received);
			if (copy > 0)
			{
				System.arraycopy(buf, offset, buffer, received, copy);
				received += copy;
			}
			if (received >= size)
				complete();
		}

		/**
		 * The packet gets the absolute timecode shifted by timecodeOffset and the delta as its
		 * relative timecode. The buffer is released before handlePacket runs, so the next add
		 * starts a new packet.
		 */
		void complete()
		{
			AMFPacket packet = new AMFPacket(type, src, size);
			packet.addData(buffer, 0, size);
			packet.setAbsTimecode(packetTimecode + timecodeOffset);
			packet.setTimecode(packetDelta);
			lastTimecode = packetTimecode;
			buffer = null;
			received = 0;
			handlePacket(packet);
		}

		/**
		 * Forgets the timecode history and any partial packet; size, type and the last delta stay,
		 * and resetTimecodes reads the delta before calling this.
		 */
		void reset()
		{
			timecode = 0;
			lastTimecode = 0;
			hasTimecode = false;
			buffer = null;
			received = 0;
		}
	}

	/**
	 * Registry of the application instance's streams; without it this stream neither publishes nor
	 * reaches players.
	 */
	protected MediaStreamMap streams = null;
	/**
	 * Stream id: the source of built packets, the src of status and data messages, and the id in
	 * getBurstStartStop.
	 */
	protected int src = 0;
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected IMediaStreamPlay player = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected RTPStream rtpStream = null;

	protected String name = null;
	protected String ext = null;
	protected String queryStr = null;
	protected double playStart = 0;
	/**
	 * Defaults until the seven-argument setName replaces them.
	 */
	protected double playLen = -1;
	protected int playReset = 1;

	protected boolean isOpen = false;
	protected boolean isPlay = false;
	protected boolean isPlaying = false;
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isClustered = false;
	protected boolean isMediaCasterPlay = false;
	protected boolean isMergeOnMetadata = false;
	protected boolean isTranscodeResult = false;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	protected int bufferTime = 0;
	protected int headerSize = 0;
	protected FastPlaySettings fastPlaySettings = null;

	protected boolean sendPlayStopLogEvent = true;
	protected boolean sendRecordStopLogEvent = true;
	protected boolean sendPublishStopLogEvent = true;

	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String dvrPacketizerList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	protected String dvrPacketizer = null;
	protected Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();

	/**
	 * -1 until an audio or video packet with data arrives; handlePacket then sets it from the
	 * first byte of every such packet.
	 */
	protected int publishAudioCodecId = -1;
	protected int publishVideoCodecId = -1;

	/**
	 * Read as seconds for the x-duration log value.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	protected long mediaInBytes = 0;
	protected long mediaInBytesReported = 0;
	protected long mediaLossBytes = 0;

	protected AMFObj respAMFAudioObj = new AMFObj();
	protected AMFObj respAMFVideoObj = new AMFObj();
	protected AMFObj respAMFDataObj = new AMFObj();

	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected List<IMediaStreamActionNotify> clientListeners = new ArrayList<IMediaStreamActionNotify>();
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	protected List<IMediaStreamCallback> onStatusCallbacks = new ArrayList<IMediaStreamCallback>();
	protected List<IMediaStreamCallback> onPlayStatusCallbacks = new ArrayList<IMediaStreamCallback>();

	// added to the timecodes of complete packets: a source that starts again at 0 keeps them growing
	private long timecodeOffset = 0;

	private PacketBuilder[] builders = {new PacketBuilder(AMFPacket.FLV_TAGTYPE_AUDIO), new PacketBuilder(AMFPacket.FLV_TAGTYPE_VIDEO), new PacketBuilder(AMFPacket.FLV_TAGTYPE_SCRIPTDATA)};

	/**
	 * Guards playPackets and the priming fields; clear also takes it to drop the key frame and
	 * metadata.
	 */
	private Object playLock = new Object();
	private List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
	/**
	 * Newest video key frame received, never an AVC config packet; getPacketsSinceKeyFrame starts
	 * its replay there.
	 */
	private AMFPacket lastKeyFrame = null;
	private AMFPacket metaDataPacket = null;
	/**
	 * Codec config packets by absolute timecode, so a player gets the config in effect at its
	 * start time.
	 */
	private TreeMap<Long, AMFPacket> audioCodecConfigPackets = new TreeMap<Long, AMFPacket>();
	private TreeMap<Long, AMFPacket> videoCodecConfigPackets = new TreeMap<Long, AMFPacket>();

	// publisher side: the name this stream is registered under, and a count of its publish starts
	private String publishName = null;
	private boolean isPublishing = false;
	/**
	 * Raised on each publish, including a republish of the same name; players compare it with
	 * primedGeneration to prime again.
	 */
	private int publishGeneration = 0;

	// player side: the publisher (and its publish start) whose start packets this player got
	private MediaStreamBase primedPublisher = null;
	/**
	 * -1 matches no generation, since publish raises it to at least 1 before any packet is
	 * delivered.
	 */
	private int primedGeneration = -1;

	public MediaStreamBase()
	{
	}

	/**
	 * A null props keeps the stream's own empty properties; uniqueId becomes src.
	 */
	public void init(MediaStreamMap streams, int uniqueId, WMSProperties props)
	{
		this.streams = streams;
		this.src = uniqueId;
		if (props != null)
			this.properties = props;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int source)
	{
		this.src = source;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String streamName)
	{
		this.name = streamName;
	}

	/** options is the publish type: "live", "record" or "append". */
	public void setName(String playName, String options)
	{
		this.name = playName;
		// Null options leave both flags alone; "record" sets isRecord only, "append" sets both,
		// and "live" or any other word clears both.
		if (options != null)
		{
			this.isRecord = options.equalsIgnoreCase("record") || options.equalsIgnoreCase("append");
			this.isAppend = options.equalsIgnoreCase("append");
		}
	}

	public void setName(String streamName, String extension, String streamType, String queryString, double start, double playLen, int playReset)
	{
		this.name = streamName;
		this.ext = extension;
		// A null streamType keeps the one already set; the other values are replaced even when
		// null.
		if (streamType != null)
			this.streamType = streamType;
		this.queryStr = queryString;
		this.playStart = start;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	/** Like setName; the player then gets the start packets of the new name's publisher again. */
	public void switchName(String streamName, String extension, String streamType, String queryString, double start, double playLen, int playReset)
	{
		setName(streamName, extension, streamType, queryString, start, playLen, playReset);
		synchronized(playLock)
		{
			// Play packets already held stay; only the priming is undone, so the next delivered
			// packet re-sends the start packets.
			primedPublisher = null;
			primedGeneration = -1;
		}
	}

	/** Stops playing streamName when it is the name this stream plays. */
	public void stopName(String streamName, String extension, String streamType, String queryString, double start, double playLen, int playReset)
	{
		// Ignored unless streamName equals the played name exactly; the other arguments are not
		// used.
		if (streamName == null || !streamName.equals(this.name))
			return;
		this.isPlaying = false;
		synchronized(playLock)
		{
			// Clearing the priming with the packets means a later delivered packet starts with the
			// start packets again.
			playPackets.clear();
			primedPublisher = null;
			primedGeneration = -1;
		}
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String extension)
	{
		this.ext = extension;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getCacheName()
	{
		// Extension mp4 and name clip give "mp4:clip"; without an extension, the plain name.
		return (ext == null ? "" : ext + ":") + name;
	}

	public String getContextStr()
	{
		IApplicationInstance appInstance = streams == null ? null : streams.getAppInstance();
		// Context ctx and name n give "ctx/n"; without an app instance, just the name.
		return (appInstance == null ? "" : appInstance.getContextStr() + "/") + name;
	}

	public String getUniqueStreamIdStr()
	{
		// The stream's index in the stream map when it has one, else src.
		return streams == null ? ""+src : ""+streams.streamToIndex(this);
	}

	public boolean isRecord()
	{
		return isRecord;
	}

	public void setRecord(boolean isRecording)
	{
		this.isRecord = isRecording;
	}

	public boolean isPlay()
	{
		return isPlay;
	}

	public void setPlay(boolean isPlaying)
	{
		this.isPlay = isPlaying;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setAppend(boolean appendData)
	{
		this.isAppend = appendData;
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean canRead)
	{
		this.isOpen = canRead;
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return isMergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean isMergeOnMetadata)
	{
		this.isMergeOnMetadata = isMergeOnMetadata;
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public int getClientId()
	{
		// -1 when no client is set.
		return client == null ? -1 : client.getClientId();
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConn)
	{
		this.netConnection = netConn;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	public void setPlayer(IMediaStreamPlay sp)
	{
		this.player = sp;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		this.httpStreamerSession = httpSession;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings settings)
	{
		this.fastPlaySettings = settings;
	}

	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	public boolean isReceiveAudio()
	{
		return receiveAudio;
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		this.receiveAudio = receiveAudio;
	}

	public boolean isReceiveVideo()
	{
		return receiveVideo;
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		this.receiveVideo = receiveVideo;
	}

	public int getReceiveVideoFPS()
	{
		return receiveVideoFPS;
	}

	public void setReceiveVideoFPS(int fps)
	{
		this.receiveVideoFPS = fps;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public AMFObj getRespAMFAudioObj()
	{
		return respAMFAudioObj;
	}

	public AMFObj getRespAMFVideoObj()
	{
		return respAMFVideoObj;
	}

	public AMFObj getRespAMFDataObj()
	{
		return respAMFDataObj;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	// ---- packet path ----

	public long getAudioTC()
	{
		// Source time of the last completed audio packet, without timecodeOffset.
		return builders[AUDIO].lastTimecode;
	}

	public void setAudioTC(long timecode, boolean absolute)
	{
		// Must be set before the packet completes, since complete reads the timecode when the last
		// byte arrives.
		builders[AUDIO].setTC(timecode, absolute);
	}

	public void setAudioTC(long timecode)
	{
		setAudioTC(timecode, true);
	}

	public long getVideoTC()
	{
		return builders[VIDEO].lastTimecode;
	}

	public void setVideoTC(long timecode, boolean absolute)
	{
		builders[VIDEO].setTC(timecode, absolute);
	}

	public void setVideoTC(long timecode)
	{
		setVideoTC(timecode, true);
	}

	public long getDataTC()
	{
		return builders[DATA].lastTimecode;
	}

	public void setDataTC(long timecode, boolean absolute)
	{
		builders[DATA].setTC(timecode, absolute);
	}

	public void setDataTC(long timecode)
	{
		setDataTC(timecode, true);
	}

	public int getDataType()
	{
		return builders[DATA].type;
	}

	public void setDataType(int dataType)
	{
		// The type stays for every later data packet until changed again; sendData changes it.
		builders[DATA].type = dataType;
	}

	public int getAudioSize()
	{
		return builders[AUDIO].size;
	}

	public void setAudioSize(int audioSize)
	{
		// Must be set before startAudioPacket, which allocates the buffer from it; add copies
		// against the size as it stands.
		builders[AUDIO].size = audioSize;
	}

	public int getVideoSize()
	{
		return builders[VIDEO].size;
	}

	public void setVideoSize(int videoSize)
	{
		builders[VIDEO].size = videoSize;
	}

	public int getDataSize()
	{
		return builders[DATA].size;
	}

	public void setDataSize(int metaSize)
	{
		builders[DATA].size = metaSize;
	}

	public void startAudioPacket()
	{
		// Discards any unfinished audio packet and starts a new one of the set size.
		builders[AUDIO].start();
	}

	public void startVideoPacket()
	{
		builders[VIDEO].start();
	}

	public void startDataPacket()
	{
		builders[DATA].start();
	}

	public void addAudioData(byte[] audioPacketBuf, int audioOffset, int audioBufSize)
	{
		// When the set size is reached this completes the packet and runs the whole handlePacket
		// path on the calling thread.
		builders[AUDIO].add(audioPacketBuf, audioOffset, audioBufSize);
	}

	public void addVideoData(byte[] videoPacketBuf, int videoOffset, int videoBufSize)
	{
		builders[VIDEO].add(videoPacketBuf, videoOffset, videoBufSize);
	}

	public void addDataData(byte[] dataPacketBuf, int dataOffset, int dataBufSize)
	{
		builders[DATA].add(dataPacketBuf, dataOffset, dataBufSize);
	}

	/** The source starts its timecodes again at 0; the stream's go on where its next packet would have come. */
	public void resetTimecodes()
	{
		// With video last at 5000 (delta 40) and audio at 5010 (delta 23), next is 5040, so a
		// source restarting at 0 yields absolute timecodes from 5040 on. The delta is raised to at
		// least 1 so the first new packet does not repeat the last timecode.
		long next = 0;
		for(PacketBuilder builder : builders)
		{
			if (builder.hasTimecode)
				next = Math.max(next, builder.lastTimecode + Math.max(builder.packetDelta, 1));
			builder.reset();
		}
		// Added, not set: lastTimecode is on the source's clock, and the offset already holds all
		// earlier restarts.
		timecodeOffset += next;
	}

	/** A complete packet from the source: keep it, note codec config and metadata, pass it to the players. */
	private void handlePacket(AMFPacket packet)
	{
		// Under the stream's lock, as incrementMediaInBytes reads this count under it.
		synchronized(this)
		{
			mediaInBytes += packet.getSize();
		}

		byte[] data = packet.getData();
		int type = packet.getType();
		if (type == AMFPacket.FLV_TAGTYPE_AUDIO && packet.getSize() > 0)
		{
			// FLV audio tag: the sound format is the high nibble of the first byte.
			publishAudioCodecId = (data[0] >> 4) & 0x0f;
			if (isAudioCodecConfig(packet))
				addAudioCodecConfigPacket(packet.getAbsTimecode(), packet);
		}
		else if (type == AMFPacket.FLV_TAGTYPE_VIDEO && packet.getSize() > 0)
		{
			// FLV video tag: codec id in the low nibble, frame type in the high one; frame type 1
			// marks a key frame, but config packets are kept apart and never become the key frame.
			publishVideoCodecId = data[0] & 0x0f;
			if (isVideoCodecConfig(packet))
				addVideoCodecConfigPacket(packet.getAbsTimecode(), packet);
			else if (((data[0] >> 4) & 0x0f) == 1)
				lastKeyFrame = packet;
		}
		else if (FLVUtils.isMetaData(packet))
		{
			// Metadata is only looked for in packets that are not audio or video with data.
			metaDataPacket = packet;
			notifyActionOnMetaData(packet);
		}

		// Kept and trimmed before forwarding, so a player priming on this packet finds it in the
		// list and stops its key frame replay there.
		addPlayPacket(packet);
		packetComplete();

		// Player streams, and streams without a name or a stream map, stop here: only a publisher
		// feeds packetizers and players.
		if (isPlay || name == null || streams == null)
			return;

		// a stream that receives media for a name and is not registered under it is its publisher
		if (!name.equals(publishName))
			startPublishing();

		// Looked up with false here; startPublishing passes true when it creates them.
		for(String liveStreamPacketizerName : splitList(liveStreamPacketizerList))
		{
			ILiveStreamPacketizer liveStreamPacketizerObj = streams.getLiveStreamPacketizer(publishName, liveStreamPacketizerName, false);
			if (liveStreamPacketizerObj != null)
				liveStreamPacketizerObj.handlePacket(this, packet);
		}

		for(String dvrPacketizerName : splitList(dvrPacketizerList))
		{
			IDvrPacketizer dvrPacketizer = streams.getDvrPacketizer(dvrPacketizerName, publishName, false);
			if (dvrPacketizer != null)
				dvrPacketizer.handlePacket(this, packet);
		}

		// Players are found by scanning every stream of the map on each packet and matching the
		// name exactly; this stream is skipped.
		for(IMediaStream stream : streams.getStreams())
		{
			if (stream != this && stream.isPlay() && stream instanceof MediaStreamBase && name.equals(stream.getName()))
				((MediaStreamBase)stream).deliverPlayPacket(this, packet);
		}
	}

	/** A packet from the publisher of the name this stream plays. */
	protected void deliverPlayPacket(MediaStreamBase publisher, AMFPacket packet)
	{
		// Muted kinds are dropped before priming, so a muted packet never triggers it.
		if ((packet.getType() == AMFPacket.FLV_TAGTYPE_AUDIO && !receiveAudio) || (packet.getType() == AMFPacket.FLV_TAGTYPE_VIDEO && !receiveVideo))
			return;

		synchronized(playLock)
		{
			// Priming runs on the first packet from a publisher and again when another stream
			// publishes the name or the same one publishes again. It takes the publisher's play
			// lock inside this stream's.
			if (primedPublisher != publisher || primedGeneration != publisher.publishGeneration)
			{
				primedPublisher = publisher;
				primedGeneration = publisher.publishGeneration;
				// a player that joins late also gets the publisher's packets since its last key frame,
				// so its video starts at once
				List<AMFPacket> replay = publisher.getPacketsSinceKeyFrame(packet);
				// With the publisher holding key frame K at 1000, then P at 1040 and audio at
				// 1050, and packet N at 1080: replay is K, P and the audio, startTimecode is 1000,
				// and the player gets metadata and the configs in effect at 1000, then K, P, the
				// audio, then N.
				long startTimecode = replay.isEmpty() ? packet.getAbsTimecode() : replay.get(0).getAbsTimecode();
				for(AMFPacket startPacket : publisher.getStartPackets(startTimecode))
				{
					// The packet itself is skipped here, as it follows at the end.
					if (startPacket != packet)
					{
						addPlayPacket(startPacket);
						// Start packets carry startTimecode rather than their own, which may be
						// much older.
						sendPlayPacket(startPacket, startTimecode);
					}
				}
				for(AMFPacket replayPacket : replay)
				{
					addPlayPacket(replayPacket);
					sendPlayPacket(replayPacket, replayPacket.getAbsTimecode());
				}
			}
			addPlayPacket(packet);
			sendPlayPacket(packet, packet.getAbsTimecode());
		}
	}

	/** Hands a play packet to the client that plays this stream (start packets carry the live packet's time). */
	private void sendPlayPacket(AMFPacket packet, long timecode)
	{
		// Only a Client gets packets here; other players only gather them in their play packet
		// list.
		IClient client = this.client;
		if (client instanceof Client)
			((Client)client).sendPlayPacket(this, packet, timecode);
	}

	/** The audio and video packets from the last key frame up to (not including) packet; empty when the key frame is no longer kept. */
	protected List<AMFPacket> getPacketsSinceKeyFrame(AMFPacket packet)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		AMFPacket keyFrame = lastKeyFrame;
		// No key frame, or the packet is the key frame itself: nothing to replay.
		if (keyFrame == null || keyFrame == packet)
			return ret;
		boolean found = false;
		// Works on a copy of the play packets; if the key frame was trimmed away, found stays
		// false and the result is empty.
		for(AMFPacket playPacket : getPlayPackets())
		{
			if (playPacket == packet)
				break;
			if (playPacket == keyFrame)
				found = true;
			// Metadata and config packets are left out, as getStartPackets supplies them.
			if (found && playPacket.getType() != AMFPacket.FLV_TAGTYPE_SCRIPTDATA && !isAudioCodecConfig(playPacket) && !isVideoCodecConfig(playPacket))
				ret.add(playPacket);
		}
		return ret;
	}

	/** What a new player gets before the live packets: provider packets, metadata, audio and video codec config. */
	protected List<AMFPacket> getStartPackets(long timecode)
	{
		List<AMFPacket> startPackets = new ArrayList<AMFPacket>();
		IMediaStreamMetaDataProvider provider = metaDataProvider;
		if (provider != null)
		{
			// Entries the provider adds that are not AMFPackets are ignored.
			List providerPackets = new ArrayList();
			provider.onStreamStart(providerPackets, timecode);
			for(Object obj : providerPackets)
			{
				if (obj instanceof AMFPacket)
					startPackets.add((AMFPacket)obj);
			}
		}
		synchronized(playLock)
		{
			// Skipped if a provider already added the same packet.
			if (metaDataPacket != null && !startPackets.contains(metaDataPacket))
				startPackets.add(metaDataPacket);
		}
		// Chosen for the start time, so after a config change the player gets the config matching
		// its first replayed packet.
		AMFPacket audioConfig = getAudioCodecConfigPacket(timecode);
		if (audioConfig != null)
			startPackets.add(audioConfig);
		AMFPacket videoConfig = getVideoCodecConfigPacket(timecode);
		if (videoConfig != null)
			startPackets.add(videoConfig);
		return startPackets;
	}

	private void addPlayPacket(AMFPacket packet)
	{
		synchronized(playLock)
		{
			playPackets.add(packet);
			// Over PLAY_PACKET_MAX the oldest packet goes; age trimming is separate, in trim.
			if (playPackets.size() > PLAY_PACKET_MAX)
				playPackets.remove(0);
		}
	}

	/** AAC sequence header: sound format 10, AACPacketType 0. */
	private static boolean isAudioCodecConfig(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// Needs at least two bytes, so empty or one-byte packets are never config.
		return packet.getSize() >= 2 && ((data[0] >> 4) & 0x0f) == IVHost.CODEC_AUDIO_AAC && data[1] == 0;
	}

	/** AVC sequence header: codec 7, AVCPacketType 0. */
	private static boolean isVideoCodecConfig(AMFPacket packet)
	{
		byte[] data = packet.getData();
		return packet.getSize() >= 2 && (data[0] & 0x0f) == IVHost.CODEC_VIDEO_H264 && data[1] == 0;
	}

	/** Called after each complete packet; keeps the play packet list within its window. */
	public void packetComplete()
	{
		trim();
	}

	/** Packets go out as soon as they are complete, so nothing is held back to flush. */
	public void flush()
	{
	}

	/** Drops play packets more than PLAY_PACKET_WINDOW ms older than the newest one. */
	public void trim()
	{
		synchronized(playLock)
		{
			int size = playPackets.size();
			if (size == 0)
				return;
			// Timecodes 0, 5000, 12000, 15000: newest 15000, only 0 is more than 10000 behind, so
			// one packet goes. The newest is always kept, and the scan stops at the first packet
			// inside the window, so a later packet with an older timecode stays.
			long newest = playPackets.get(size-1).getAbsTimecode();
			int drop = 0;
			while(drop < size-1 && newest - playPackets.get(drop).getAbsTimecode() > PLAY_PACKET_WINDOW)
				drop++;
			if (drop > 0)
				playPackets.subList(0, drop).clear();
		}
	}

	/** A copy of the play packets, oldest first. */
	public List<AMFPacket> getPlayPackets()
	{
		synchronized(playLock)
		{
			// A copy, so callers iterate without holding the lock.
			return new ArrayList<AMFPacket>(playPackets);
		}
	}

	public AMFPacket getLastPacket()
	{
		synchronized(playLock)
		{
			// Null when no packet is held.
			return playPackets.isEmpty() ? null : playPackets.get(playPackets.size()-1);
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame;
	}

	public long getMaxTimecode()
	{
		// On the source's clock, without timecodeOffset.
		return Math.max(getAudioTC(), Math.max(getVideoTC(), getDataTC()));
	}

	public AMFPacket getAudioCodecConfigPacket(long time)
	{
		return getCodecConfigPacket(audioCodecConfigPackets, time);
	}

	public void addAudioCodecConfigPacket(long time, AMFPacket packet)
	{
		addCodecConfigPacket(audioCodecConfigPackets, time, packet);
	}

	public AMFPacket getVideoCodecConfigPacket(long time)
	{
		return getCodecConfigPacket(videoCodecConfigPackets, time);
	}

	public void addVideoCodecConfigPacket(long time, AMFPacket packet)
	{
		addCodecConfigPacket(videoCodecConfigPackets, time, packet);
	}

	/** The config in effect at time: the last one added at or before it, else the earliest one. */
	private AMFPacket getCodecConfigPacket(TreeMap<Long, AMFPacket> configs, long time)
	{
		synchronized(configs)
		{
			// With configs at 0 and 8000, time 5000 gives the one at 0, 9000 the one at 8000, and
			// a time before 0 falls back to the one at 0.
			Map.Entry<Long, AMFPacket> entry = configs.floorEntry(time);
			if (entry == null)
				entry = configs.firstEntry();
			return entry == null ? null : entry.getValue();
		}
	}

	private void addCodecConfigPacket(TreeMap<Long, AMFPacket> configs, long time, AMFPacket packet)
	{
		synchronized(configs)
		{
			// A config at an existing timecode replaces the earlier one; over CODEC_CONFIG_MAX the
			// lowest timecode goes, which need not be the one added first.
			configs.put(time, packet);
			while(configs.size() > CODEC_CONFIG_MAX)
				configs.pollFirstEntry();
		}
	}

	/** Seconds between the oldest and the newest play packet. */
	public double length()
	{
		synchronized(playLock)
		{
			if (playPackets.isEmpty())
				return 0;
			// Oldest at 2000 and newest at 9500 give 7.5.
			return (playPackets.get(playPackets.size()-1).getAbsTimecode() - playPackets.get(0).getAbsTimecode()) / 1000.0;
		}
	}

	/** Media bytes received. */
	public long size()
	{
		return mediaInBytes;
	}

	/** Gaps in the source's timecodes are not measured. */
	public int getAudioMissing()
	{
		return 0;
	}

	public int getVideoMissing()
	{
		return 0;
	}

	public int getDataMissing()
	{
		return 0;
	}

	public int getPublishAudioCodecId()
	{
		return publishAudioCodecId;
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		this.publishAudioCodecId = audioCodecId;
	}

	public int getPublishVideoCodecId()
	{
		return publishVideoCodecId;
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		this.publishVideoCodecId = videoCodecId;
	}

	/** Ready when each kind whose codec is known has had its first packet. */
	public boolean isPublishStreamReady(boolean firstAudioPacketReceived, boolean firstVideoPacketReceived)
	{
		// With audio -1 and video 7, readiness only needs the first video packet.
		return (publishAudioCodecId < 0 || firstAudioPacketReceived) && (publishVideoCodecId < 0 || firstVideoPacketReceived);
	}

	/** Forgets the packets, codec configs, metadata and timecodes. */
	public void clear()
	{
		synchronized(playLock)
		{
			playPackets.clear();
			lastKeyFrame = null;
			metaDataPacket = null;
			primedPublisher = null;
			primedGeneration = -1;
		}
		synchronized(audioCodecConfigPackets)
		{
			audioCodecConfigPackets.clear();
		}
		synchronized(videoCodecConfigPackets)
		{
			videoCodecConfigPackets.clear();
		}
		// Advances timecodeOffset rather than zeroing it, so absolute timecodes keep growing; byte
		// counters and codec ids are kept.
		resetTimecodes();
	}

	public boolean idle()
	{
		// Trims the play packets and returns false every time.
		trim();
		return false;
	}

	// ---- publishing ----

	/** Registers the stream under its name as the name's publisher. */
	public void publish()
	{
		if (name == null || streams == null)
			return;
		// Registers even when the name is already this stream's, and bumps the generation each
		// time, so players prime again.
		streams.setStreamName(this, name);
		publishName = name;
		publishGeneration++;
	}

	/** publish, then create the live and DVR packetizers named for the stream. */
	public void startPublishing()
	{
		publish();
		if (publishName == null)
			return;
		// Set before the packetizer check, so stopPublishing removes packetizers even when that
		// check refused them.
		isPublishing = true;

		IApplicationInstance appInstance = streams.getAppInstance();
		// An ApplicationInstance may refuse packetizing this name; then neither live nor DVR
		// packetizers are created.
		if (appInstance instanceof ApplicationInstance && !((ApplicationInstance)appInstance).getLiveStreamPacketizerControl().isLiveStreamPacketize(publishName, this))
			return;

		List<String> packetizers = splitList(liveStreamPacketizerList);
		// The single liveStreamPacketizer is created as well, once even if the list also names it.
		if (liveStreamPacketizer != null && !packetizers.contains(liveStreamPacketizer))
			packetizers.add(liveStreamPacketizer);
		for(String packetizerName : packetizers)
			streams.getLiveStreamPacketizer(publishName, packetizerName, true);

		for(String dvrPacketizerName : splitList(dvrPacketizerList))
		{
			if (appInstance instanceof ApplicationInstance && !((ApplicationInstance)appInstance).getLiveStreamDvrControl().isDvrPacketize(dvrPacketizerName, this))
				continue;
			streams.getDvrPacketizer(dvrPacketizerName, publishName, true);
		}
	}

	/** Tells the players of the name that it is unpublished, unregisters the name and removes its packetizers. */
	public void stopPublishing()
	{
		String streamName = publishName;
		if (streamName == null || streams == null)
			return;

		// Players are told before the name is unregistered; packetizers are only removed when
		// startPublishing marked the stream as publishing.
		streams.notifyPlayUnpublish(this);
		streams.clearStreamName(streamName, this);
		if (isPublishing)
		{
			streams.removeLiveStreamPacketizer(streamName);
			for(String dvrPacketizerName : splitList(dvrPacketizerList))
				streams.removeDvrPacketizer(dvrPacketizerName, streamName);
		}
		publishName = null;
		isPublishing = false;
	}

	/** Closes the stream: it stops being its name's publisher and forgets its packets and timecodes. */
	public void close()
	{
		isOpen = false;
		// Unregisters the name without telling players or removing packetizers; shutdown calls
		// stopPublishing first for that.
		if (publishName != null && streams != null)
			streams.clearStreamName(publishName, this);
		publishName = null;
		clear();
	}

	public void shutdown()
	{
		// Must run before close, which nulls publishName; stopPublishing does nothing without it.
		if (isPublishing)
			stopPublishing();
		close();
		synchronized(clientListeners)
		{
			clientListeners.clear();
		}
	}

	private static List<String> splitList(String list)
	{
		List<String> ret = new ArrayList<String>();
		if (list == null)
			return ret;
		// Splits on commas, semicolons and bars, trims, and drops empty and repeated names,
		// keeping order: "a, b;;a" gives a and b. Null gives an empty list.
		for(String item : list.split("[,;|]"))
		{
			item = item.trim();
			if (item.length() > 0 && !ret.contains(item))
				ret.add(item);
		}
		return ret;
	}

	// ---- packetizers, transcoders, DVR ----

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public String getDvrPacketizerList()
	{
		return dvrPacketizerList;
	}

	public void setDvrPacketizerList(String dvrPacketizerList)
	{
		this.dvrPacketizerList = dvrPacketizerList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		// Looks up by the stream's current name, not publishName, and never creates one.
		return streams == null ? null : streams.getLiveStreamPacketizer(this.name, name, false);
	}

	public IDvrPacketizer getDvrPacketizer(String name)
	{
		return streams == null ? null : streams.getDvrPacketizer(name, this.name, false);
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getDvrPacketizer()
	{
		return dvrPacketizer;
	}

	public void setDvrPacketizer(String dvrPacketizer)
	{
		this.dvrPacketizer = dvrPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/** Called with the live stream packetizer and the repeater role of a repeated stream. */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		synchronized(liveStreamTranscoders)
		{
			// A copy, so callers iterate without holding the lock.
			return new HashMap<String, ILiveStreamTranscoder>(liveStreamTranscoders);
		}
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String alias)
	{
		synchronized(liveStreamTranscoders)
		{
			return liveStreamTranscoders.get(alias);
		}
	}

	public ILiveStreamTranscoder removeLiveStreamTranscoder(String alias)
	{
		synchronized(liveStreamTranscoders)
		{
			return liveStreamTranscoders.remove(alias);
		}
	}

	public void putLiveStreamTranscoder(String alias, ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.put(alias, liveStreamTranscoder);
		}
	}

	// ---- counters and logging ----

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/** Counts inc bytes out; returns currentValue + inc. */
	public long incrementMediaOutBytes(long currentValue, long inc)
	{
		// Counted as media out; the running total is returned to the caller, not stored.
		mediaIOPerformance.incrementMessagesOut(inc, 0);
		return currentValue + inc;
	}

	/** Counts inc bytes lost; returns currentValue + inc. */
	public long incrementMediaLossBytes(long currentValue, long inc)
	{
		synchronized(this)
		{
			mediaLossBytes += inc;
		}
		return currentValue + inc;
	}

	/** Returns currentValue plus the media bytes this stream received since the previous call. */
	public synchronized long incrementMediaInBytes(long currentValue)
	{
		// mediaInBytes 5000, reported 3000 and currentValue 100 give 2100; a second call with no
		// new bytes returns currentValue unchanged.
		long inc = mediaInBytes - mediaInBytesReported;
		mediaInBytesReported = mediaInBytes;
		return currentValue + inc;
	}

	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue("x-duration", new Double(elapsedTime.getTimeSeconds()));
	}

	public void updateLoggingValues()
	{
		// Sets the stream's name, query, extension, id and duration as log values;
		// clearLoggingValues sets the same keys to null.
		WMSLoggerFactory.putGlobalLogValue("x-sname", name);
		WMSLoggerFactory.putGlobalLogValue("x-sname-query", queryStr);
		WMSLoggerFactory.putGlobalLogValue("x-file-ext", ext);
		WMSLoggerFactory.putGlobalLogValue("x-stream-id", new Integer(src));
		updateLoggingDuration();
	}

	public void clearLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue("x-sname", null);
		WMSLoggerFactory.putGlobalLogValue("x-sname-query", null);
		WMSLoggerFactory.putGlobalLogValue("x-file-ext", null);
		WMSLoggerFactory.putGlobalLogValue("x-stream-id", null);
		WMSLoggerFactory.putGlobalLogValue("x-duration", null);
	}

	// ---- listeners and callbacks ----

	public void addClientListener(IMediaStreamActionNotify clientListener)
	{
		synchronized(clientListeners)
		{
			clientListeners.add(clientListener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify2 clientListener)
	{
		// The cast picks the base overload; without it this method would call itself.
		addClientListener((IMediaStreamActionNotify)clientListener);
	}

	public void removeClientListener(IMediaStreamActionNotify clientListener)
	{
		synchronized(clientListeners)
		{
			clientListeners.remove(clientListener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 clientListener)
	{
		// The cast picks the base overload; without it this method would call itself.
		removeClientListener((IMediaStreamActionNotify)clientListener);
	}

	private List<IMediaStreamActionNotify> getClientListeners()
	{
		synchronized(clientListeners)
		{
			// Notifications iterate this copy, so a listener may add or remove listeners during a
			// call.
			return new ArrayList<IMediaStreamActionNotify>(clientListeners);
		}
	}

	public void notifyActionPlay(String streamName, double offset, double length, int rPlayReset)
	{
		for(IMediaStreamActionNotify listener : getClientListeners())
			listener.onPlay(this, streamName, offset, length, rPlayReset);
	}

	public void notifyActionPauseRaw(boolean isPause, long pauseTC)
	{
		for(IMediaStreamActionNotify listener : getClientListeners())
		{
			// Plain listeners get no raw pause event.
			if (listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onPauseRaw(this, isPause, pauseTC);
		}
	}

	public void notifyActionPause(boolean isPause, long pauseTC)
	{
		// pauseTC is passed as the location, widened to double.
		for(IMediaStreamActionNotify listener : getClientListeners())
			listener.onPause(this, isPause, pauseTC);
	}

	public void notifyActionSeek(double timecode)
	{
		for(IMediaStreamActionNotify listener : getClientListeners())
			listener.onSeek(this, timecode);
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		for(IMediaStreamActionNotify listener : getClientListeners())
			listener.onPublish(this, streamName, isRecord, isAppend);
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		for(IMediaStreamActionNotify listener : getClientListeners())
			listener.onUnPublish(this, streamName, isRecord, isAppend);
	}

	public void notifyActionOnMetaData(AMFPacket packet)
	{
		for(IMediaStreamActionNotify listener : getClientListeners())
		{
			if (listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onMetaData(this, packet);
		}
	}

	public void notifyActionStop()
	{
		for(IMediaStreamActionNotify listener : getClientListeners())
			listener.onStop(this);
	}

	public void registerCallback(String callbackId, IMediaStreamCallback callback)
	{
		synchronized(callbacks)
		{
			callbacks.put(callbackId, callback);
		}
	}

	public void unregisterCallback(String callbackId)
	{
		synchronized(callbacks)
		{
			callbacks.remove(callbackId);
		}
	}

	public void registerOnStatus(IMediaStreamCallback callback)
	{
		synchronized(onStatusCallbacks)
		{
			onStatusCallbacks.add(callback);
		}
	}

	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		synchronized(onStatusCallbacks)
		{
			onStatusCallbacks.remove(callback);
		}
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		synchronized(onPlayStatusCallbacks)
		{
			onPlayStatusCallbacks.add(callback);
		}
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		synchronized(onPlayStatusCallbacks)
		{
			onPlayStatusCallbacks.remove(callback);
		}
	}

	/** A call received on this stream: onStatus and onPlayStatus go to their callbacks, other names to the callback registered under the name. */
	public void handleCallback(RequestFunction request)
	{
		String method = request.getName();
		// Targets are copied under the lock and called outside it; an exception from one is logged
		// and the rest still run.
		List<IMediaStreamCallback> targets = new ArrayList<IMediaStreamCallback>();
		if ("onStatus".equals(method))
		{
			synchronized(onStatusCallbacks)
			{
				targets.addAll(onStatusCallbacks);
			}
		}
		else if ("onPlayStatus".equals(method))
		{
			synchronized(onPlayStatusCallbacks)
			{
				targets.addAll(onPlayStatusCallbacks);
			}
		}
		else
		{
			synchronized(callbacks)
			{
				// One callback per name: registering again under the same id replaces the earlier
				// one.
				IMediaStreamCallback callback = callbacks.get(method);
				if (callback != null)
					targets.add(callback);
			}
		}
		for(IMediaStreamCallback callback : targets)
		{
			try
			{
				callback.onCallback(this, request, request.getParams());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamBase.class).error("MediaStreamBase.handleCallback: "+e.toString());
			}
		}
	}

	// ---- messages to the stream's client and players ----

	/** Queues an onStatus (or onPlayStatus) message for the stream's client; returns the number queued. */
	private int sendStatus(String method, String level, String code, String description, long timecode)
	{
		IClient client = this.client;
		// Nothing is queued, and 0 returned, for a missing or disconnected client.
		if (client == null || !client.isConnected())
			return 0;
		ResponseFunction resp = new ResponseFunction(client, getRespAMFDataObj());
		resp.createDefaultMessage(method, 0.0);
		resp.setSrc(src);
		resp.setTimecode(timecode);
		AMFDataObj statObj = new AMFDataObj();
		statObj.put("level", new AMFDataItem(level));
		statObj.put("code", new AMFDataItem(code));
		statObj.put("description", new AMFDataItem(description == null ? "" : description));
		// details carries the stream name, empty when unset.
		statObj.put("details", new AMFDataItem(name == null ? "" : name));
		// AMF numbers are doubles, so the id is converted.
		statObj.put("clientid", new AMFDataItem((double)client.getClientId()));
		resp.addBody(statObj);
		((Client)client).getRespFunctions().add(resp);
		return 1;
	}

	public int sendStreamNotFound(String reason)
	{
		return sendStatus("onStatus", "error", "NetStream.Play.StreamNotFound", reason, 0);
	}

	public int sendPlayReset(String reason)
	{
		return sendStatus("onStatus", "status", "NetStream.Play.Reset", reason, 0);
	}

	public int sendPlayStop(long timecode, String reason)
	{
		return sendStatus("onStatus", "status", "NetStream.Play.Stop", reason, timecode);
	}

	public int sendPlaySeek(long callbackId, long timecode, String reason)
	{
		// callbackId is not part of the message.
		return sendStatus("onStatus", "status", "NetStream.Seek.Notify", reason, timecode);
	}

	public int sendPlayStart(String reason, long timecode)
	{
		return sendStatus("onStatus", "status", "NetStream.Play.Start", reason, timecode);
	}

	public int sendPlaySwitch(String reason, long timecode)
	{
		return sendStatus("onStatus", "status", "NetStream.Play.Switch", reason, timecode);
	}

	public int sendPauseNotify(long duration, String reason)
	{
		// duration is not sent; the message carries timecode 0.
		return sendStatus("onStatus", "status", "NetStream.Pause.Notify", reason, 0);
	}

	public int sendUnpauseNotify(long duration, String reason)
	{
		return sendStatus("onStatus", "status", "NetStream.Unpause.Notify", reason, 0);
	}

	/** Sends nothing and returns 0 (onPlayStatus needs the mapping of state to code of the RTMP play engine). */
	public int sendPlayStatus(long duration, int state, double timecode, double bytes)
	{
		return 0;
	}

	// The OutputStream forms write nothing and return 0.

	public int sendStreamNotFound(OutputStream os, String reason)
	{
		return 0;
	}

	public int sendLivePlayStart(OutputStream os, String reason, long timecode, long parameter)
	{
		return 0;
	}

	public int sendVODPlaySwitch(OutputStream os, String reason, long timecode)
	{
		return 0;
	}

	public int sendLivePlaySwitch(OutputStream os, String reason, long timecode)
	{
		return 0;
	}

	public int sendLivePlaySeek(OutputStream os, String reason, long timecode)
	{
		return 0;
	}

	public int sendPlayReset(OutputStream os, String reason)
	{
		return 0;
	}

	public int sendPlayStop(OutputStream os, long timecode, String reason)
	{
		return 0;
	}

	public int sendPlaySeek(OutputStream os, long callbackId, long timecode, String reason, List<Integer> skipArgIds)
	{
		return 0;
	}

	public int sendPlaySeek(OutputStream os, long callbackId, long timecode, String reason)
	{
		return 0;
	}

	public int sendPlaySwitch(OutputStream os, String reason, boolean switchImmediately, long timecode)
	{
		return 0;
	}

	public int sendPlayStart(OutputStream os, String reason, boolean isReSeek, boolean switchImmediately, long seekToTC, List<Integer> skipArgIds)
	{
		return 0;
	}

	public int sendPlayStart(OutputStream os, String reason, boolean switchImmediately, long timecode, List<Integer> skipArgIds)
	{
		return 0;
	}

	public int sendPlayStart(OutputStream os, String reason, boolean switchImmediately, long timecode)
	{
		return 0;
	}

	public int sendPlayStatus(OutputStream os, long duration, int state, double timecode, double timecode2)
	{
		return 0;
	}

	public int sendPauseNotify(OutputStream os, long duration, String reason)
	{
		return 0;
	}

	public int sendUnpauseNotify(OutputStream os, long duration, String reason, List<Integer> skipArgIds)
	{
		return 0;
	}

	public int sendUnpauseNotify(OutputStream os, long duration, String reason)
	{
		return 0;
	}

	public int sendControlBytes(int byteCount, OutputStream os)
	{
		return 0;
	}

	/** RTMP user control payload: StreamBegin (0) or StreamEOF (1) and the stream id. */
	public byte[] getBurstStartStop(boolean isStart)
	{
		// Stream id in big-endian order: src 258 gives 0, 0, 1, 2 as the last four bytes.
		return new byte[] {0, (byte)(isStart ? RtmpMessage.USER_STREAM_BEGIN : RtmpMessage.USER_STREAM_EOF), (byte)(src >> 24), (byte)(src >> 16), (byte)(src >> 8), (byte)src};
	}

	/** The AMF0 body of a call: the method name, then the arguments. AMF3 bodies start with a 0 format byte. */
	private static byte[] encodeCall(boolean amf3, String callMethod, Object[] args)
	{
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(callMethod));
		// A null result leaves a body with only the method name.
		AMFData[] params = AMFUtils.convertParams(args);
		if (params != null)
		{
			for(AMFData param : params)
				list.add(param);
		}
		byte[] body = list.serialize();
		if (!amf3)
			return body;
		// The new array starts zeroed, so byte 0 is the 0 format byte and the AMF0 body follows.
		byte[] ret = new byte[body.length+1];
		System.arraycopy(body, 0, ret, 1, body.length);
		return ret;
	}

	/** Puts a data packet into the stream at its newest timecode, so players and packetizers get it with the media. */
	private void sendData(boolean amf3, String callMethod, Object[] args)
	{
		byte[] body = encodeCall(amf3, callMethod, args);
		// The builder calls run under the stream's lock so two sendData calls do not mix their
		// packets. The packet then goes through handlePacket like media, reaching packetizers and
		// players when this stream publishes.
		synchronized(this)
		{
			setDataType(amf3 ? RtmpMessage.TYPE_DATA_AMF3 : AMFPacket.FLV_TAGTYPE_SCRIPTDATA);
			// Stamped with the newest timecode of any kind on the source's clock; complete adds
			// timecodeOffset.
			setDataTC(getMaxTimecode(), true);
			setDataSize(body.length);
			startDataPacket();
			addDataData(body, 0, body.length);
		}
	}

	/** Queues a data message for the stream's own client only. */
	private void sendDataDirect(boolean amf3, String callMethod, Object[] args)
	{
		IClient client = this.client;
		if (client == null || !client.isConnected())
			return;
		ResponseFunction resp = new ResponseFunction(client, getRespAMFDataObj());
		// Only this stream's client gets it; it does not enter the play packet list or reach other
		// players.
		resp.createBroadcastMessage(java.nio.ByteBuffer.wrap(encodeCall(amf3, callMethod, args)));
		resp.setSrc(src);
		resp.setTimecode(getMaxTimecode());
		resp.setType(amf3 ? RtmpMessage.TYPE_DATA_AMF3 : RtmpMessage.TYPE_DATA);
		((Client)client).getRespFunctions().add(resp);
	}

	public void send(final String callMethod, final Object... args)
	{
		sendData(false, callMethod, args);
	}

	public void sendAMF3(final String callMethod, final Object... args)
	{
		sendData(true, callMethod, args);
	}

	public void send(final String callMethod)
	{
		// An empty array gives a body with only the method name.
		sendData(false, callMethod, new Object[0]);
	}

	public void sendAMF3(final String callMethod)
	{
		sendData(true, callMethod, new Object[0]);
	}

	public void sendDirect(final String callMethod, final Object... args)
	{
		sendDataDirect(false, callMethod, args);
	}

	public void sendDirectAMF3(final String callMethod, final Object... args)
	{
		sendDataDirect(true, callMethod, args);
	}

	public void sendDirect(final String callMethod)
	{
		sendDataDirect(false, callMethod, new Object[0]);
	}

	public void sendDirectAMF3(final String callMethod)
	{
		sendDataDirect(true, callMethod, new Object[0]);
	}

	// ---- files and access ----

	private IMediaStreamFileMapper getStreamFileMapper()
	{
		IApplicationInstance appInstance = streams == null ? null : streams.getAppInstance();
		// Only an ApplicationInstance has a file mapper; otherwise the file getters return null.
		if (appInstance instanceof ApplicationInstance)
			return ((ApplicationInstance)appInstance).getStreamFileMapper();
		return null;
	}

	public File getStreamFileForRead()
	{
		IMediaStreamFileMapper mapper = getStreamFileMapper();
		return mapper == null ? null : mapper.streamToFileForRead(this);
	}

	public File getStreamFileForWrite()
	{
		IMediaStreamFileMapper mapper = getStreamFileMapper();
		return mapper == null ? null : mapper.streamToFileForWrite(this);
	}

	/** The file of entryName.extension beside this stream's own file; dvrPacketizerName selects nothing. */
	public File getStreamFileForRead(String entryName, String extension, String dvrPacketizerName)
	{
		return entryFile(getStreamFileForRead(), entryName, extension);
	}

	public File getStreamFileForWrite(String entryName, String extension, String dvrPacketizerName)
	{
		return entryFile(getStreamFileForWrite(), entryName, extension);
	}

	private static File entryFile(File streamFile, String entryName, String extension)
	{
		if (streamFile == null || entryName == null)
			return streamFile;
		// Stream file /media/a/live.flv with entry seg1 and extension ts gives /media/a/seg1.ts; a
		// null entry returns the stream file itself, and a null extension the bare entry name.
		return new File(streamFile.getParentFile(), extension == null ? entryName : entryName + "." + extension);
	}

	/** Read, write, audio sample and video sample access; the client's access lists are not checked, so all are granted. */
	public boolean[] getAccess(IClient clientSrc, String streamName)
	{
		return new boolean[] {true, true, true, true};
	}
}
