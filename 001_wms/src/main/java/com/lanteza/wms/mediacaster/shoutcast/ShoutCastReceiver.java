/*
 * Pulls a SHOUTcast-style HTTP audio stream into a live server stream. init publishes a clientless
 * stream, resolves the alias to a URL, and hands connecting to a pooled Reconnector, which opens
 * the socket through the vhost's media caster connection. Raw bytes arrive in onData and go to a
 * ShoutCastDecoder, which calls back into the inner FrameReceiver with header, metadata, MP3 and
 * AAC events; FrameReceiver stamps timecodes from sample counts and writes audio and script-data
 * packets into the stream. Header and metadata packets are kept so MetaDataProvider can replay
 * them to players who join later. Most state is guarded by the inherited lock, while
 * lockReconnector keeps the reconnector and the watchdog from running at the same time.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Built lazily by the first onData call, and set back to null by internalConnect so that each
	 * new connection is parsed by a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Holds timecode and grouping state across decoders; it survives a reconnect unless
	 * resetStream drops it first.
	 */
	private FrameReceiver frameReceiver = null;
	
	/**
	 * URL decoded from the resolved alias. Null means stopped: internalConnect returns null and
	 * the Reconnector exits when it sees null.
	 */
	private ShoutCastURL shoutCastURL = null;
	
	/**
	 * When set, it is connected to instead of shoutCastURL. Only disconnect clears it, so it also
	 * applies to later reconnects.
	 */
	private ShoutCastURL shoutCastRedirectURL = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Whether losing the current session should start the Reconnector; disconnect turns it off
	 * before it closes anything.
	 */
	private boolean tryConnect = false;
	/**
	 * Set while a Reconnector is queued or running, so tryToConnect starts at most one at a time.
	 */
	private boolean isReconnectorRunning = false;
	/**
	 * Set while doWatchdog runs; the Reconnector keeps sleeping instead of connecting while it is
	 * true.
	 */
	private boolean isReconnectorWatchdog = false;
	private Object lockReconnector = new Object();

	/**
	 * Latest onHeaderData packet; MetaDataProvider reads it without taking the lock and sends it
	 * first to each new player.
	 */
	private AtomicReference headerDataPacket = new AtomicReference(null);
	/**
	 * onMetaData packets in arrival order, each stamped with the audio timecode current when it
	 * arrived; MetaDataProvider trims old entries from the head.
	 */
	private LinkedList metaDataPacketList = new LinkedList();
	
	private String characterEncoding = "8859_1";
	/**
	 * Number of MP3 frames that FrameReceiver packs into one audio packet; a value of 1 or less
	 * sends each frame on its own.
	 */
	private int shoutcastMP3GroupCount = 4;
	private int shoutcastAACGroupCount = 1;
	/**
	 * Guarded by its own monitor rather than lock, so listener changes never wait on media
	 * processing.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	/**
	 * When false, listeners are still told about header and metadata, but no AMF packets are built
	 * or written to the stream.
	 */
	private boolean sendOnMetaDataEvents = true;
	
	public ShoutCastReceiver()
	{
		super();
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug("ShoutCastReceiver.create");
	}
	
	/**
	 * Reads the tunable properties, using the current field values as defaults. It then creates
	 * and publishes the clientless stream and only then calls connect.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String name, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, name, streamExt);

		this.streamTimeout = getProperties().getPropertyInt("streamTimeout", this.streamTimeout);
		this.characterEncoding = getProperties().getPropertyStr("characterEncoding", this.characterEncoding);
		this.shoutcastMP3GroupCount = getProperties().getPropertyInt("shoutcastMP3GroupCount", this.shoutcastMP3GroupCount);
		this.shoutcastAACGroupCount = getProperties().getPropertyInt("shoutcastAACGroupCount", this.shoutcastAACGroupCount);

		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterItem.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, "stream", "create", 200, null);
		
		String appStreamName = mediaCasterItem.idStringToName(name);

		boolean isRecord = false;
		// Read from the freshly created stream, so the append flag is passed through unchanged.
		boolean isAppend = stream.isAppend();
	
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(name);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		// Lets players that start later receive the stored header packet and the most recent
		// metadata packet.
		stream.setMetaDataProvider(new MetaDataProvider());

		streams.notifyPlayPublish(stream);
		stream.startPublishing();

		// Set before the publish log line so that this line carries the vhost, application and
		// instance names.
		WMSLoggerFactory.putGlobalLogValue("x-vhost", appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue("x-app", appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue("x-appinst", appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "publish", 200, name);

		stream.notifyActionPublish(name, isRecord, isAppend);

		// Must come before connect: tryToConnect reaches the thread pool through getStream(),
		// which would still be null without this call.
		this.setStream(stream);

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info("ShoutCastReceiver.init: shoutcastMP3GroupCount:"+shoutcastMP3GroupCount);

		connect(appStreamName);
	}
	
	/**
	 * Returns the new session, or null when the receiver is stopped or the connection attempt
	 * fails; the Reconnector treats null as a failed attempt.
	 */
	private IoSession internalConnect()
	{
		synchronized(lock)
		{
			if (shoutCastURL == null)
				return null;
					
			ShoutCastURL scURL = shoutCastRedirectURL == null?shoutCastURL:shoutCastRedirectURL;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info("ShoutCastReceiver.internalConnect: "+scURL.toString());
		
			// Stored header and metadata belong to the old connection, so they are dropped and the
			// new response rebuilds them.
			headerDataPacket.set(null);
			metaDataPacketList.clear();
			
			VHost vhost = (VHost)getStream().getStreams().getVHost();
			MediaCasterConnection mediaCasterConnection = vhost.getMediaCasterConnection();
			sessionHandler.setPath(scURL.getPathWithQuery());
			// The next onData call sees null and builds a new decoder, which starts parsing from
			// the new response's headers.
			decoder = null; 

			int timeout = this.getMediaCasterDef().getConnectionTimeout();
			return mediaCasterConnection.connect(sessionHandler, scURL.getIp(), scURL.getPort(), timeout);
		}
	}
	
	/**
	 * Returns null when no host can be found, either because parsing threw or because the string
	 * has no authority part. For example, "host:8000" parses as an opaque URI with scheme "host",
	 * so its host is null. A missing port becomes 80 and a missing or empty path becomes "/"; the
	 * query is carried over only when present.
	 */
	private ShoutCastURL decodeURL(String url)
	{
		String host = null;
		int port = -1;
		String path = null;
		String query = null;
		
		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error("Invalid Shoutcast URL: "+e.toString());
		}	

		if (port == -1)
			port = 80;
		
		if (path == null)
			path = "/";
		else if (path.length() == 0)
			path = "/";
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug("ShoutCastReceiver.decodeURL: url:"+url+" ip:"+host+" port:"+port+" path:"+path);

		if (host == null)
			return null;
		else
		{
			ShoutCastURL scurl = new ShoutCastURL(host, port, path);
			if (query != null)
				scurl.setQuery(query);
			
			return scurl;
		}
	}
	
	/**
	 * Sets the running flag under lockReconnector but submits the task outside that lock. Calls
	 * made while a Reconnector is pending return without doing anything, so a burst of session
	 * closes still causes only one reconnect loop.
	 */
	private void tryToConnect()
	{
		boolean isRunning = false;
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return;
			else
			{
				isReconnectorRunning = true;
				isRunning = true;
			}
		}
		
		if (isRunning)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	/**
	 * Returns true only when the alias resolves and decodes to a URL, in which case a Reconnector
	 * is started. If the alias does not resolve, tryConnect stays true but shoutCastURL is left
	 * unchanged, so no attempt is made yet.
	 */
	private boolean connect(String aStreamStr)
	{
		boolean isValid = false;

		synchronized(lock)
		{
			String streamStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(aStreamStr, this);
			if (streamStr != null)
			{
				shoutCastURL = decodeURL(streamStr);
				if (shoutCastURL != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug("ShoutCastReceiver.connect: "+streamStr+":"+shoutCastURL.toString());
	
					tryConnect = true;
					isValid = true;
				
					tryToConnect();			
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug("ShoutCastReceiver.connect: failure");
					tryConnect = false;
				}	
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn("ShoutCastReceiver.connect: Alias not resolved: "+aStreamStr);
				tryConnect = true;
			}
			
			return isValid;
		}
	}
	
	/**
	 * Clears the URL and tryConnect before closing the session, and removes the session before
	 * calling close. This way the sessionClosed callback that close triggers neither sees a
	 * current session nor starts a reconnect. The stream is then unpublished and removed; errors
	 * there are logged so that removal and setStream(null) still happen.
	 */
	private void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug("ShoutCastReceiver.disconnect: "+shoutCastURL);
			shoutCastURL = null;
			shoutCastRedirectURL = null;
			tryConnect = false;

			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug("ShoutCastReceiver.close1");
				session.close();
			}
			
			IMediaStream stream = this.getStream();
			if (stream != null)
			{
				MediaStreamMap streams;
				streams = this.getAppInstance().getStreams();
				// The source id is captured before the stream is closed, so removeStream can run
				// even if the unpublish calls throw.
				int streamID = getStream().getSrc();
				try
				{
					IApplicationInstance appInstance = this.getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue("x-vhost", appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue("x-app", appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue("x-appinst", appInstance.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "stream", "unpublish", 200, stream.getName());

					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error("ShoutCastReceiver.disconnect: "+e.toString());
				}
				streams.removeStream(streamID);
					
				// Later frame callbacks see a null stream and drop their data.
				this.setStream(null);
					
			}
		}
	}
	
	/**
	 * Feeds one network buffer into the decoder under lock, so decoding and every FrameReceiver
	 * callback run inside this lock. Each call counts as one message of limit() bytes in both the
	 * stream and the application IO counters.
	 */
	public void onData(ByteBuffer buffer)
	{
		synchronized(lock)
		{
			if (this.decoder == null)
			{
				if (this.frameReceiver == null)
					this.frameReceiver = new FrameReceiver();
				this.decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			byte[] data = null;
			int length = buffer.limit();
			try
			{
				// array() can throw for a buffer that is not backed by a heap array; in that case
				// data stays null and the bytes are copied out below.
				data = buffer.array();
			}
			catch (Exception e)
			{
			}
			
			if (data == null)
			{
				data = new byte[buffer.limit()];
				buffer.get(data);
			}
	
			decoder.addData(data, 0, length);
			
			IMediaStream stream = this.getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
			IApplicationInstance appInst = this.getAppInstance();
			if (appInst != null)
				appInst.getIOPerformanceCounter().incrementMessagesIn(length, 1);
		}
	}
	
	public void sessionOpened(IoSession session)
	{
	}
	
	/**
	 * Resets timecodes only on streams that implement IMediaStreamTimecodeControl; any other
	 * stream just gets a warning in the log.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug("LiveMediaStreamHandler.resetStreamTimecodes: ");
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn("LiveMediaStreamHandler.resetStreamTimecodes: missing interface IMediaStreamTimecodeControl");
		}
	}
	
	/**
	 * Called by the Reconnector before it connects. Dropping frameReceiver means the decoder that
	 * onData builds after internalConnect starts at timecode zero. The two watchdog idle fields
	 * are reset so that a new connection gets a full timeout window.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		frameReceiver = null;
		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		/**
		 * Adds the header packet, then the newest metadata packet whose timecode is not after the
		 * player's start timecode. Example: with packets at 0, 30000 and 90000 and a start at
		 * 60000, the loop stops at 90000 and sends the 30000 packet.
		 */
		public void onStreamStart(List list, long timecode)
		{
			AMFPacket packet = (AMFPacket)headerDataPacket.get();
			if (packet != null)
				list.add(packet);

			synchronized(lock)
			{
				AMFPacket lastPacket = null;
				long lastPacketTimecode = -1;
				Iterator<AMFPacket> it = metaDataPacketList.iterator();
				while(it.hasNext())
				{
					AMFPacket metaPacket = it.next();
					if (timecode < metaPacket.getAbsTimecode())
						break;

					lastPacket = metaPacket;
					lastPacketTimecode = metaPacket.getAbsTimecode();
				}

				if (lastPacket != null)
				{
					list.add(lastPacket);
					
					// drop packets older than ten minutes, up to the one just sent
					it = metaDataPacketList.iterator();
					while(it.hasNext())
					{
						AMFPacket metaPacket = it.next();
						long tcAge = timecode- metaPacket.getAbsTimecode();
						if (metaPacket.getAbsTimecode() == lastPacketTimecode || tcAge <= 600000)
							break;

						it.remove();
					}
				}
			}
		}
	}
			
	/**
	 * Turns decoder callbacks into stream packets. lastSample counts samples since the last format
	 * change, and lastTimecode is the running audio timecode in ms that metadata packets are
	 * stamped with.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean isFirst = true;
		long packetCount = 0;
		long lastSample = 0;
		long lastTimecode = 0;
		int debugWriteSize = 0;
		
		int saveMP3frequency = -1;
		int saveMP3samplesPerFrame = -1;	
		int saveMP3channels = -1;	
		long mp3TimecodeOffset = 0;
		
		int saveAACfrequency = -1;
		int saveAACsamplesPerFrame = -1;	
		int saveAACchannels = -1;	
		long aacTimecodeOffset = 0;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		public FrameReceiver()
		{
		}
	
		/**
		 * Converts a cumulative sample count to ms. Converting the total rather than each frame
		 * keeps rounding from piling up: 1152-sample frames at 44100 Hz give 26, 52 and 78, so
		 * most deltas are 26 with an occasional 27.
		 */
		private long sample2TC(long sample, int frequency)
		{
			return sample * 1000L / frequency;
		}
		
		/**
		 * Builds a script-data packet whose body is the serialized list [handlerName, mixed array
		 * of the map]. Four known icy/status keys are parsed into numbers, and a value that cannot
		 * be parsed becomes 0; every other key is kept as a string.
		 */
		private AMFPacket mapToDataPacket(Map<String, String> map, String handlerName, int streamID)
		{
			AMFDataList amfOnMetaDataList = new AMFDataList();
			AMFDataMixedArray amfOnMetaDataArray = new AMFDataMixedArray();

			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);

			if (logger != null)
				logger.debug("ShoutCast Header:");
			
			Set<String> keyset = map.keySet();
			for(String key : keyset)
			{
				String value = map.get(key);
				if (logger != null)
					logger.debug("  "+key+": "+value);
				
				if (key.equals("icy-metaint"))
				{
					int iValue = 0;
					try
					{
						iValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					}
					amfOnMetaDataArray.put(key, new AMFDataItem((double)iValue));
				}
				else if (key.equals("icy-pub"))
				{
					int iValue = 0;
					try
					{
						iValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					}
					amfOnMetaDataArray.put(key, new AMFDataItem((double)iValue));
				}
				else if (key.equals("status"))
				{
					int iValue = 0;
					try
					{
						iValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					}
					amfOnMetaDataArray.put(key, new AMFDataItem((double)iValue));
				}
				else if (key.equals("icy-br"))
				{
					int iValue = 0;
					try
					{
						iValue = Integer.parseInt(value);
					}
					catch(Exception e)
					{
					}
					amfOnMetaDataArray.put(key, new AMFDataItem((double)iValue));
				}
				else
				{
					amfOnMetaDataArray.put(key, new AMFDataItem(value));
				}
			}
			
			amfOnMetaDataList.add(new AMFDataItem(handlerName));
			amfOnMetaDataList.add(amfOnMetaDataArray);
		
			byte[] data = amfOnMetaDataList.serialize();
			int length = data.length;
			AMFPacket amfPacket = new AMFPacket(AMFPacket.FLV_TAGTYPE_SCRIPTDATA, streamID, length);
			amfPacket.addData(data, 0, length);
			
			return amfPacket;			
		}

		/**
		 * Listeners are called first and outside lock, and their exceptions are logged so that the
		 * packet path still runs. One packet is stored for late joiners, and a second one built
		 * from the same map is written live into the stream at the current audio timecode.
		 */
		public void onMetaData(Map<String, String> map)
		{
			try
			{
				notifyMetaDataMetaData(map);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error("ShoutCastReceiver.onMetaData: "+e.toString());
			}
			
		
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					// buffer packet
					long packetTimecode = this.lastTimecode;
					
					AMFPacket amfPacket = mapToDataPacket(map, "onMetaData", stream.getSrc());
					amfPacket.setAbsTimecode(packetTimecode);
					
					metaDataPacketList.add(amfPacket);
	
					AMFPacket amfPacket2 = mapToDataPacket(map,"onMetaData", stream.getSrc());
					AMFDataList amfData = new AMFDataList(amfPacket2.getData());
			
					stream.setDataType(AMFPacket.FLV_TAGTYPE_SCRIPTDATA);
					stream.setDataTC(packetTimecode, true);
					stream.setDataSize(amfPacket2.getSize());
					stream.startDataPacket();
					stream.addDataData(amfPacket2.getData(), 0, amfPacket2.getSize());
				}
			}
		}

		/**
		 * Only the most recent header packet is kept; each call replaces the previous one.
		 */
		public void onHeaderData(Map<String, String> map)
		{
			try
			{
				notifyMetaDataHeaderData(map);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error("ShoutCastReceiver.onHeaderData: "+e.toString());
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket amfPacket = mapToDataPacket(map, "onHeaderData", stream.getSrc());
					headerDataPacket.set(amfPacket);
				}
			}
		}
		
		/**
		 * Writes a 4-byte audio packet: two header bytes, then the codec config written by
		 * encodeAACCodecConfig starting at offset 2. Its second byte is 0, where onFrameAAC uses
		 * 1, which marks this packet apart from frame packets.
		 */
		public void onCodecConfigAAC(AACFrame aacFrame, byte[] frameData, long timecodeRelative)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					stream.setAudioTC(0, true);

					byte[] data = new byte[4];
					data[0] = (byte)0xaf;
					data[1] = 0;
					AACUtils.encodeAACCodecConfig(aacFrame, data, 2);

					stream.setAudioSize(data.length);
					stream.startAudioPacket();
					stream.addAudioData(data, 0, data.length);
				}
			}
		}
		
		/**
		 * Collects several MP3 frames and writes them as one audio packet, with a single header in
		 * front of the joined frame bytes. The group's timecode is that of its first frame.
		 * Example: 26 ms frames grouped by 4 start groups at 0 and 104, so the second flush sends
		 * a delta of 104.
		 */
		class PacketBuffer
		{
			byte[] packetBuffer = null;
			/**
			 * packetBufferIndex counts bytes, while packetBufferCount counts the frames added
			 * since the last flush.
			 */
			int packetBufferIndex = 0;		// bytes in buffer
			int packetBufferCount = 0;
			long packetBufferTimecode = 0;
			int packetCount = 0;
			
			long packetTimecode = -1;
			long packetTimecodeLast = -1;
			
			public PacketBuffer(int packetCount)
			{
				this.packetCount = packetCount;
			}
			
			/**
			 * The first non-empty flush sends an absolute timecode of 0; each later one sends the
			 * distance from the previous group's first frame. The counters are reset even when
			 * nothing is written.
			 */
			public void flush(IMediaStream stream, byte[] header)
			{
				if (packetBuffer != null && packetBufferIndex > 0)
				{
					if (packetTimecodeLast < 0)
						stream.setAudioTC(0, true);
					else
						stream.setAudioTC(packetTimecode - packetTimecodeLast, false);			
					packetTimecodeLast = packetTimecode;
					packetTimecode = -1;

					stream.setAudioSize(header.length + packetBufferIndex);
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
					stream.addAudioData(packetBuffer, 0, packetBufferIndex);
				}
				packetBufferIndex = 0;
				packetBufferCount = 0;
			}
					
			/**
			 * Only the first frame after a flush sets the value, because flush puts it back to -1.
			 */
			public void setTimecode(long timecode)
			{
				if (packetTimecode < 0)
					packetTimecode = timecode;
			}
			
			/**
			 * Sizes the buffer only once, from the first frame. Example: a 418-byte frame with a
			 * group of 4 gives max(418,512)*4*2 = 4096 bytes.
			 */
			public void setSize(int size)
			{
				if (packetBuffer == null)
					packetBuffer = new byte[Math.max(size, 512) * packetCount * 2];

			}

			public void inc()
			{
				packetBufferCount++;
			}
		
			public void add(byte[] srcBuffer, int offset, int size)
			{
				if (packetBuffer == null)
					packetBuffer = new byte[Math.max(size, 512) * packetCount * 2];
	
				System.arraycopy(srcBuffer, offset, packetBuffer, packetBufferIndex, size);
				packetBufferIndex += size;	
			}
		}
		
		/**
		 * Records the MP3 format of the frames already buffered, so that a format change can flush
		 * the old group before new frames are mixed in.
		 */
		class PacketInfo
		{
			int mp3frequency = -1;
			int mp3samplesPerFrame = -1;	
			int mp3channels = -1;	

			int aacfrequency = -1;
			int aacsamplesPerFrame = -1;	
			int aacchannels = -1;	

			public boolean isSet()
			{
				return (mp3frequency != -1 || aacfrequency != -1);
			}

			public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
			{
				return(aacfrequency == frequency && 
					   aacsamplesPerFrame == samplesPerFrame &&
					   aacchannels == channels);
			}

			public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
			{
				return(mp3frequency == frequency && 
					   mp3samplesPerFrame == samplesPerFrame &&
					   mp3channels == channels);
			}
		
			public int getMP3frequency()
			{
				return mp3frequency;
			}
			public void setMP3frequency(int mp3frequency)
			{
				this.mp3frequency = mp3frequency;
			}
			public int getMP3samplesPerFrame()
			{
				return mp3samplesPerFrame;
			}
			public void setMP3samplesPerFrame(int mp3samplesPerFrame)
			{
				this.mp3samplesPerFrame = mp3samplesPerFrame;
			}
			public int getMP3channels()
			{
				return mp3channels;
			}
			public void setMP3channels(int mp3channels)
			{
				this.mp3channels = mp3channels;
			}
			public int getAACfrequency()
			{
				return aacfrequency;
			}
			public void setAACfrequency(int aacfrequency)
			{
				this.aacfrequency = aacfrequency;
			}
			public int getAACsamplesPerFrame()
			{
				return aacsamplesPerFrame;
			}
			public void setAACsamplesPerFrame(int aacsamplesPerFrame)
			{
				this.aacsamplesPerFrame = aacsamplesPerFrame;
			}
			public int getAACchannels()
			{
				return aacchannels;
			}
			public void setAACchannels(int aacchannels)
			{
				this.aacchannels = aacchannels;
			}			
		}
		
		/**
		 * The first frame stores the format and notifies listeners. A later change notifies again,
		 * moves the offset to the current timecode and restarts the sample count, so timecodes
		 * keep running forward. Example: 1024-sample frames at 44100 Hz give 23, 46, 69 and 92,
		 * then 116, a delta of 24.
		 */
		public void onFrameAAC(AACFrame aacFrame, byte[] frameData, long timecodeRelative)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int samplesPerFrame = aacFrame.getSampleCount();
					int frequency = aacFrame.getSampleRate();
					int channels = aacFrame.getChannels();
			
					if (saveAACfrequency == -1)
					{
						saveAACfrequency = frequency;
						saveAACchannels = channels;
						saveAACsamplesPerFrame = samplesPerFrame;

							notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
					}
					
					if (saveAACfrequency != frequency || saveAACsamplesPerFrame != samplesPerFrame || saveAACchannels != channels)
					{
						saveAACfrequency = frequency;
						saveAACsamplesPerFrame = samplesPerFrame;
						saveAACchannels = channels;
						
							notifyAACEncodeInfo(frequency, channels, samplesPerFrame);

							aacTimecodeOffset = lastTimecode;
							lastSample = 0;
					}
					
					long timecode = 0;
					long timecodeDelta = 0;
					if (isFirst)
					{
						lastSample = 0;
						lastTimecode = 0;
					}
					else
					{
						lastSample += samplesPerFrame;
						timecode = aacTimecodeOffset + sample2TC(lastSample, frequency);
						timecodeDelta = timecode - lastTimecode;

						lastTimecode += timecodeDelta;
					}

					stream.setAudioTC(timecodeDelta, isFirst);
					byte[] data = new byte[2];
					data[0] = (byte)0xaf;
					data[1] = 1;
	
					// The frame size includes the 7-byte header that is skipped below, so the
					// packet is the 2 tag bytes plus the payload only.
					stream.setAudioSize(data.length + aacFrame.getSize() - 7);
					stream.startAudioPacket();
					stream.addAudioData(data, 0, data.length);
					// skip the 7 byte ADTS header
					stream.addAudioData(frameData, 7, aacFrame.getSize()-7);
					
					isFirst = false;
				}
			}
		}
		
		/**
		 * Format tracking and listener notification run even when there is no stream, but
		 * timecodes only advance while a stream exists. Frames are either grouped through
		 * PacketBuffer or written one per packet, in the order header, frame data, then siabuf.
		 */
		public void onFrameMP3(int samplerate, int samples, int channels, byte[] frameData, byte[] header, byte[] siabuf)
		{
			int frequency = -1;
			int samplesPerFrame = -1;
			
			long timecode = 0;
			long timecodeDelta = 0;

			synchronized(lock)
			{
				frequency = samplerate;
				samplesPerFrame = samples;
			
				if (saveMP3frequency == -1)
				{
					saveMP3frequency = frequency;
					saveMP3samplesPerFrame = samplesPerFrame;
					saveMP3channels = channels;

						notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
				}
				if (saveMP3frequency != frequency || saveMP3samplesPerFrame != samplesPerFrame || saveMP3channels != channels)
				{
					saveMP3frequency = frequency;
					saveMP3samplesPerFrame = samplesPerFrame;
					saveMP3channels = channels;

						notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
						mp3TimecodeOffset = lastTimecode;
						lastSample = 0;
				}

				IMediaStream stream = getStream();
				if (stream != null)
				{
					if (isFirst)
					{
						lastSample = 0;
						lastTimecode = 0;
					}
					else
					{
						lastSample += samplesPerFrame;
						timecode = mp3TimecodeOffset + sample2TC(lastSample, frequency);
						timecodeDelta = timecode - lastTimecode;
						
						lastTimecode += timecodeDelta;
					}				

					if (shoutcastMP3GroupCount > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(shoutcastMP3GroupCount);
					
						// has packet info changed?
						if (packetInfo.isSet())
						{
							// packetInfo still holds the previous group's format, so a mismatch
							// means the buffered frames came from the old format and are flushed
							// before this frame is added.
							if (!packetInfo.isEqualMP3(saveMP3frequency, saveMP3samplesPerFrame, saveMP3channels))
							{
								packetBuffer.flush(stream, header);
							}
						}
						packetBuffer.setTimecode(lastTimecode);
						packetBuffer.setSize(frameData.length+siabuf.length);						
						packetBuffer.add(frameData, 0, frameData.length);
						packetBuffer.add(siabuf, 0, siabuf.length);
						packetBuffer.inc();
				
						// A full group is written as soon as its frame count reaches the group
						// size; a partial group waits for more frames or for a format change.
						if (packetBuffer.packetBufferCount >= shoutcastMP3GroupCount)
							packetBuffer.flush(stream, header);
						
						packetInfo.setMP3channels(saveMP3channels);
						packetInfo.setMP3frequency(saveMP3frequency);
						packetInfo.setMP3samplesPerFrame(saveMP3samplesPerFrame);
					}
					else
					{
					
						stream.setAudioTC(timecodeDelta, isFirst);
						stream.setAudioSize(frameData.length+header.length+siabuf.length);
											
						stream.startAudioPacket();
						stream.addAudioData(header, 0, header.length);
						
						stream.addAudioData(frameData, 0, frameData.length);
						stream.addAudioData(siabuf, 0, siabuf.length);
					}
						
					isFirst = false;
				}
				
			}
		}

		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
	}
	
	/**
	 * Reconnects only when the closed session is the current one and reconnecting is on.
	 * disconnect and resetConnection remove their session before closing it, so their own closes
	 * never trigger this path.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info("ShoutCastReceiver.sessionClosed: ");
		synchronized(lock)
		{
			boolean isCurrentSession = isCurrentSession(session);

			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("ShoutCastReceiver.sessionClosed: reconnect: isCurrentSession:"+isCurrentSession+" tryConnect:"+tryConnect);
			if (isCurrentSession && tryConnect)
				tryToConnect();
		}
	}

	/**
	 * Always disconnects, which clears the URL so that any running Reconnector exits at its next
	 * check.
	 */
	public void shutdown(boolean enableReconnect)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug("ShoutCastReceiver.shutdown: "+shoutCastURL);
		disconnect();
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	/**
	 * Drops and closes the current session, then starts a Reconnector if reconnecting is on. A
	 * sessionClosed callback for the same session finds it already removed, and tryToConnect would
	 * also ignore a duplicate call.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			IoSession session = this.getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info("ShoutCastReceiver.resetConnection: "+session);
			if (session != null)
			{
				this.removeSession(session);
				session.close();
			}
			if (tryConnect)
				tryToConnect();
		}
	}

	public void forceReset()
	{
		resetConnection();
	}
	
	/**
	 * Takes effect at the next internalConnect. A URL that does not decode stores null, which
	 * switches connections back to shoutCastURL.
	 */
	public void doRedirect(String redirectURL)
	{
		synchronized(lock)
		{
			shoutCastRedirectURL = decodeURL(redirectURL);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info("ShoutCastReceiver.doRedirect: "+shoutCastRedirectURL);
	}
	
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver shoutCastReceiver = null;
		
		public Reconnector(ShoutCastReceiver shoutCastReceiver)
		{
			this.shoutCastReceiver = shoutCastReceiver;
		}
		
		/**
		 * Resets decoder and timecode state once, then loops: sleep at least 100 ms, skip the
		 * attempt while the watchdog runs, and give up when the URL is gone, reconnecting is off
		 * or the stream item is invalid. Success adds the session and ends the loop. Every exit
		 * clears isReconnectorRunning, including the exception path, so a later tryToConnect can
		 * start a new loop.
		 */
		public void run()
		{
			try
			{
				resetStream();		// reset live stream
				resetStreamTimecodes();		// reset stream timecodes
				setStreamRunning(false);
				
				while(true)
				{
					long curTime = System.currentTimeMillis();
		
					// wait at least 100ms before each attempt
					int reconnectDelay = getReconnectDelay(curTime);
					reconnectDelay = Math.max(reconnectDelay, 100);
					
					WMSLoggerFactory.getLogger(null).debug("ShoutCastReceiver#Reconnector.run: reconnectDelay: "+reconnectDelay);
					
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
										
					synchronized(lockReconnector)
					{
						// continue returns to the top of the loop, so this waits one more delay
						// before checking again.
						if (isReconnectorWatchdog)					// still running watchdog? 
							continue;
					}
					
					MediaCasterStreamItem mediaCasterStreamItem = getMediaCasterStreamItem();
					boolean isActive = mediaCasterStreamItem.isValid();

					curTime = System.currentTimeMillis();
					setConnectLastAttempt(curTime);
					resetStreamTimeout();
					
					synchronized(lock)
					{
						if (shoutCastURL == null || !tryConnect || !isActive)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}
					
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(this.shoutCastReceiver);
					
						IoSession session = internalConnect();		// reconnect
						if (session != null)
						{
							setConnectLastSuccess(curTime);
							addSession(session);
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(this.shoutCastReceiver);
							return;
						}
					
					
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(this.shoutCastReceiver);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error("ShoutCastReceiver.Reconnector: "+e.toString());
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}

	/**
	 * Returns false without doing anything while a Reconnector is active. Otherwise it raises the
	 * watchdog flag around the check and lowers it even if the check throws, since a flag left
	 * raised would stall the Reconnector for good.
	 */
	public boolean doWatchdog()
	{
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			else
				isReconnectorWatchdog = true;
		}
		
		boolean result = false;
		try
		{
			result = doWatchdogInternal();
		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error("MediaCaster.doWatch: "+e.toString());
		}
		
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return result;
	}
	
	/**
	 * Treats the stream as idle when it has no play packets or when the sequence of its last
	 * packet has not changed since the previous check. Example: with streamTimeout 12000, checks
	 * at 0, 5000 and 13000 that see the same sequence start the clock at 0 and reset at 13000. A
	 * reset started here runs through forceReset; the new Reconnector then waits until doWatchdog
	 * lowers its flag.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{
			boolean doReset = false;
			int streamTimeoutReason;
			long curTime = System.currentTimeMillis();

			
			// stream timeout disabled
			if (this.streamTimeout <= 0)
				streamTimeoutReason = 1;
			else
			{
				synchronized(lock)
				{
					IoSession session = getLastSession();
					if (session == null)
					{
						streamTimeoutReason = 2;
					}
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
						{
							streamTimeoutReason = 4;
						}
						else
						{
							streamTimeoutReason = 100;
							boolean isDisconnect = false;
							
							List<AMFPacket> packetList = stream.getPlayPackets();
							if (packetList.size() == 0)
								isDisconnect = true;
							else
							{
								AMFPacket packet = packetList.get(packetList.size() - 1);
								long lastSeq = packet.getSeq();
								if (lastSeq != streamLastSeq)
									streamLastSeq = lastSeq;
								else
									isDisconnect = true;
							}
							
							if (isDisconnect)
							{
								streamTimeoutReason = 101;
								if (streamMissingTime == -1)
									streamMissingTime = curTime;
								else
								{
									long missingDuration = curTime - streamMissingTime;
									if ((missingDuration > this.streamTimeout))
										doReset = true;
								}
							}
							else
								streamMissingTime = -1;
				
							boolean isResetConnection = false;
							if (doReset)
							{
								// resetMediaCaster decides whether this reset may go ahead; when
								// it returns false, the idle clock keeps running and the check
								// repeats next time.
								isResetConnection = resetMediaCaster();
								if (isResetConnection)
								{
									setStreamRunning(false);
									setStreamTimeoutLastReset(curTime);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info("ShoutCastReceiver.doWatchdog["+shoutCastURL+"]: reset");
									this.forceReset();				// reset connection due to idle timeout
								}
							}
							else if (!isDisconnect)
								setStreamRunning(true);
						}
					}
				}
			}	
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(curTime);
		}
		
		return false;
	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String _characterEncoding)
	{
		this.characterEncoding = _characterEncoding;
	}
	
	
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}

	
	/**
	 * Copies the listener set under its monitor and calls the listeners outside it, so a listener
	 * can add or remove listeners without a concurrent-modification error. The same pattern is
	 * used by each notify method below.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> map)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
		{
			listener.onHeaderData(this, map);
		}
	}

	public void notifyMetaDataMetaData(Map<String, String> map)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
		{
			listener.onMetaData(this, map);
		}
	}
	
	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
		{
			listener.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}
	
	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : listeners)
		{
			listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}
	
	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Lets outside code inject packets for MetaDataProvider to replay. internalConnect clears them
	 * on every reconnect.
	 */
	public void addPacketToMetaDataPackets(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			metaDataPacketList.add(amfPacket);			
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			headerDataPacket.set(amfPacket);	
		}
	}
}
