package com.lanteza.wms.stream.dvrpacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Records a live stream into the stream store of the application's DVR store (the first name of
 * its DVR/Store list). Chunks start at video key frames: a chunk is closed at the first key frame
 * that comes dvrChunkDurationTarget ms (default 4000) or more after its start, and its video, audio
 * and data packets are stored together with that span as their duration. Packets before the first
 * key frame are not recorded; the codec config packets seen so far open the first chunk of each
 * track. onMetaData packets are stored as metadata chunks.
 */
public class DvrStreamPacketizer implements IDvrPacketizer
{
	private String dvrPacketizerId = null;
	private String streamName = null;
	private WMSProperties properties = new WMSProperties();
	private int chunkDurationTarget = 4000;
	private DvrStreamStoreBase streamStore = null;

	private DvrPacketHolder videoHolder = null;
	private DvrPacketHolder audioHolder = null;
	private DvrPacketHolder dataHolder = null;
	private long chunkStart = -1;
	private long lastTimecode = -1;
	private boolean firstChunk = true;
	private AMFPacket videoConfig = null;
	private AMFPacket audioConfig = null;

	/**
	 * The application's DVR packetizer properties are put after the definition's. Without a store
	 * name or store, streamStore stays null and every packet is ignored.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, DvrPacketizerItem dvrPacketizerItem)
	{
		this.streamName = streamName;
		if (dvrPacketizerItem != null)
			properties.putAll(dvrPacketizerItem.getProperties());
		String storeName = null;
		if (appInstance instanceof ApplicationInstance)
		{
			properties.putAll(((ApplicationInstance)appInstance).getDvrPacketizerProperties());
			String storeList = ((ApplicationInstance)appInstance).getDvrStoreList();
			if (storeList != null && storeList.trim().length() > 0)
				storeName = storeList.split("[,;|]")[0].trim();
		}
		chunkDurationTarget = properties.getPropertyInt("dvrChunkDurationTarget", chunkDurationTarget);

		// storeName is only set for an ApplicationInstance, so getStreams is not reached
		// otherwise.
		IDvrStore dvrStore = (storeName == null) ? null : appInstance.getStreams().getDvrStore(storeName, true);
		if (dvrStore != null)
			streamStore = (DvrStreamStoreBase)dvrStore.getStreamStore(streamName, true);
		if (streamStore == null)
			WMSLoggerFactory.getLogger(DvrStreamPacketizer.class).warn("DvrStreamPacketizer.init["+streamName+"]: no DVR store: "+storeName);
	}

	public synchronized void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (streamStore == null || packet.getData() == null || packet.getSize() <= 0)
			return;

		long timecode = packet.getAbsTimecode();
		int type = packet.getType();
		// Metadata is stored at wall-clock time outside any chunk, and it never reaches
		// dataHolder.
		if (FLVUtils.isMetaData(packet))
		{
			streamStore.storeOnMetadata(System.currentTimeMillis(), packet);
			return;
		}
		// Codec config packets are kept for the first chunk and never close a chunk.
		if (FLVUtils.isVideoCodecConfig(packet))
			videoConfig = packet;
		else if (FLVUtils.isAudioCodecConfig(packet))
			audioConfig = packet;
		else if (FLVUtils.isVideoKeyFrame(packet) && (chunkStart < 0 || timecode - chunkStart >= chunkDurationTarget))
		{
			storeChunk(timecode);
			startChunk(timecode);
		}

		// Until the first key frame no chunk is open, and the packet is dropped.
		if (chunkStart < 0)
			return;

		// This runs after startChunk, so the key frame that opened a chunk is its first video
		// packet, after the saved config on the first chunk.
		if (type == AMFPacket.FLV_TAGTYPE_VIDEO)
			videoHolder.addPacket(packet);
		else if (type == AMFPacket.FLV_TAGTYPE_AUDIO)
			audioHolder.addPacket(packet);
		else if (type == AMFPacket.FLV_TAGTYPE_SCRIPTDATA)
			dataHolder.addPacket(packet);
		// Taking the max stops an out-of-order timecode from moving shutdown's end point back.
		lastTimecode = Math.max(lastTimecode, timecode);
	}

	private void startChunk(long timecode)
	{
		chunkStart = timecode;
		videoHolder = new DvrPacketHolder(AMFPacket.FLV_TAGTYPE_VIDEO);
		audioHolder = new DvrPacketHolder(AMFPacket.FLV_TAGTYPE_AUDIO);
		dataHolder = new DvrPacketHolder(AMFPacket.FLV_TAGTYPE_SCRIPTDATA);
		// Only the first chunk gets the saved config packets. Config packets that arrive later go
		// into the open chunk like any other packet.
		if (firstChunk)
		{
			if (videoConfig != null)
				videoHolder.addPacket(videoConfig);
			if (audioConfig != null)
				audioHolder.addPacket(audioConfig);
			firstChunk = false;
		}
	}

	/**
	 * Stores the open chunk as ending at endTimecode; nothing when no chunk is open or it spans no
	 * time.
	 */
	private void storeChunk(long endTimecode)
	{
		if (chunkStart < 0 || endTimecode <= chunkStart)
			return;
		// All three tracks share the chunk span as their duration.
		int duration = (int)(endTimecode - chunkStart);
		streamStore.storeChunks(duration, holderOrNull(videoHolder), duration, holderOrNull(audioHolder), duration, holderOrNull(dataHolder));
	}

	private static DvrPacketHolder holderOrNull(DvrPacketHolder holder)
	{
		// An empty track is passed to the store as null.
		return holder.getPacketCount() > 0 ? holder : null;
	}

	/**
	 * Stores the chunk in progress up to the last packet received.
	 */
	public synchronized void shutdown()
	{
		// The last packet's timecode ends the chunk, so a chunk whose packets all share one
		// timecode is not stored.
		if (streamStore != null)
			storeChunk(lastTimecode);
		// Closes the chunk, so any further shutdown stores nothing.
		chunkStart = -1;
	}

	public String getDvrPacketizerId()
	{
		return dvrPacketizerId;
	}

	public void setDvrPacketizerId(String dvrPacketizerId)
	{
		this.dvrPacketizerId = dvrPacketizerId;
	}

	public String toString()
	{
		return "[DvrStreamPacketizer "+streamName+" store="+streamStore+"]";
	}
}
