package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * Live packetizer for one stream. The stream hands it every packet; it cuts fragments at the first
 * video key frame once the open fragment has reached the target duration (for a stream without
 * video, at the first audio packet past the target), keeps the newest fragments in a window and
 * publishes the F4M template and the live abst bootstrap over the window.
 * A fragment is an mdat box of whole FLV tags: the codec configs in force (at the fragment's start
 * time), then the packets in arrival order. Fragment indexes start at 1 in segment 1.
 * Properties (packetizer definition, then the application's LiveStreamPacketizer properties):
 * sanjoseChunkDurationTarget (ms, default 4000), sanjoseMaxChunkCount (window, default 10).
 */
public class LiveStreamPacketizerSanJose implements ILiveStreamPacketizer
{
	/** Fragments listed in the bootstrap a player gets first: it starts near the live edge. */
	public static final int START_CHUNK_COUNT = 3;

	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	private int liveStreamPacketizerId = -1;

	private int chunkDurationTarget = 4000;
	private int maxChunkCount = 10;

	private long packetSeq = 0;
	private boolean hasVideo = false;
	private SanJoseTSHolder videoConfig = null;
	private SanJoseTSHolder audioConfig = null;
	private byte[] metaData = null;

	// the open fragment
	private int nextIndex = 1;
	private long openStart = -1;
	private long lastTimecode = -1;
	private List<SanJoseTSHolder> openHolders = new ArrayList<SanJoseTSHolder>();

	// the window of finished fragments, oldest first
	private List<LiveStreamPacketizerSanJoseChunk> chunks = new ArrayList<LiveStreamPacketizerSanJoseChunk>();
	private List<Long> chunkStarts = new ArrayList<Long>();
	private List<Long> chunkDurations = new ArrayList<Long>();

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;

		WMSProperties props = new WMSProperties();
		if (liveStreamPacketizerItem != null)
			props.putAll(liveStreamPacketizerItem.getProperties());
		if (appInstance instanceof ApplicationInstance)
			props.putAll(((ApplicationInstance)appInstance).getLiveStreamPacketizerProperties());
		// The application's values are added last and override the packetizer definition's.
		chunkDurationTarget = props.getPropertyInt("sanjoseChunkDurationTarget", chunkDurationTarget);
		// At least 1, so once a fragment exists the window is never emptied by trimming.
		maxChunkCount = Math.max(1, props.getPropertyInt("sanjoseMaxChunkCount", maxChunkCount));
	}

	public synchronized void shutdown()
	{
		openHolders.clear();
		chunks.clear();
		chunkStarts.clear();
		chunkDurations.clear();
	}

	public int getLiveStreamPacketizerId()
	{
		return liveStreamPacketizerId;
	}

	public void setLiveStreamPacketizerId(int liveStreamPacketizerId)
	{
		this.liveStreamPacketizerId = liveStreamPacketizerId;
	}

	/** The number of packets received so far. */
	public synchronized long getRepeaterLastSeqence()
	{
		return packetSeq;
	}

	/** A packet of the published stream, in the order the stream received it. */
	public synchronized void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		try
		{
			// Empty packets are dropped before counting, so packetSeq counts only packets with
			// data.
			if (packet == null || packet.getData() == null || packet.getSize() <= 0)
				return;
			packetSeq++;

			int type = packet.getType();
			long timecode = packet.getAbsTimecode();
			boolean isVideo = type == AMFPacket.FLV_TAGTYPE_VIDEO;
			boolean isAudio = type == AMFPacket.FLV_TAGTYPE_AUDIO;
			boolean isConfig = FLVUtils.isVideoCodecConfig(packet) || FLVUtils.isAudioCodecConfig(packet);
			int codec = isVideo ? FLVUtils.getVideoCodec(packet) : (isAudio ? FLVUtils.getAudioCodec(packet) : 0);
			if (isVideo && !hasVideo)
			{
				// video from now on: fragments start at key frames, so one opened on audio is dropped
				hasVideo = true;
				openHolders.clear();
				openStart = -1;
			}

			if (FLVUtils.isMetaData(packet))
			{
				// Only the newest metadata is kept, as a copy of the packet's bytes. It goes into
				// the manifest, never into a fragment.
				metaData = new byte[packet.getSize()];
				System.arraycopy(packet.getData(), 0, metaData, 0, packet.getSize());
				return;
			}

			SanJosePacketHolder packetHolder = new SanJosePacketHolder(packet, type, codec, isConfig, timecode);
			byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			// A packet that cannot be turned into a block is dropped but still counted in
			// packetSeq.
			if (block == null)
				return;
			SanJoseTSHolder holder = new SanJoseTSHolder(type, codec, block, 0, block.length, timecode);
			// The payload size, not the block length; it feeds the fragment's data count only.
			holder.setDataLen(packet.getSize());
			holder.setKey(isVideo && !isConfig && FLVUtils.isVideoKeyFrame(packet));

			// A config replaces the previous one of its kind and is left out of the open fragment.
			// closeChunk puts it in at the start of every fragment.
			if (isConfig)
			{
				if (isVideo)
					videoConfig = holder;
				else
					audioConfig = holder;
				return;
			}

			boolean cutPoint = hasVideo ? holder.isKey() : isAudio;
			if (openStart < 0)
			{
				// a fragment starts at a cut point: before the first one the packets are dropped
				if (!cutPoint)
					return;
				openStart = timecode;
			}
			else if (cutPoint && timecode-openStart >= chunkDurationTarget)
			{
				closeChunk(timecode);
				openStart = timecode;
			}
			openHolders.add(holder);
			lastTimecode = Math.max(lastTimecode, timecode);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error("LiveStreamPacketizerSanJose.handlePacket["+streamName+"]: "+e.toString());
		}
	}

	/** Ends the open fragment at endTimecode (the start of the next one) and trims the window. */
	private void closeChunk(long endTimecode)
	{
		// Indexes keep counting when old fragments are trimmed, so an index is never reused.
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(nextIndex++);
		// The duration is clamped to 0 if timecodes go backwards.
		long duration = Math.max(0, endTimecode-openStart);
		chunk.setStartTimecode(openStart);
		chunk.setDuration(duration);
		chunk.setCacheable(true);

		// The size in the first four bytes is written only after all blocks are added. The chunk
		// references this array, so the late write still lands in the fragment.
		byte[] mdatHeader = new byte[8];
		mdatHeader[4] = 'm';
		mdatHeader[5] = 'd';
		mdatHeader[6] = 'a';
		mdatHeader[7] = 't';
		chunk.addBlock(mdatHeader, 0, 8);

		// the codec configs go first, stamped with the fragment's start, so each fragment decodes alone
		SanJoseTSHolder[] configs = {videoConfig, audioConfig};
		for(SanJoseTSHolder config : configs)
		{
			if (config == null)
				continue;
			// The block is copied so the stored config keeps its own timecode; the same config is
			// stamped again for later fragments.
			byte[] block = new byte[config.getLen()];
			System.arraycopy(config.getBlock(), config.getOffset(), block, 0, config.getLen());
			SanJoseUtilities.setTagTimecode(block, openStart);
			chunk.addBlock(block, 0, block.length);
		}

		for(SanJoseTSHolder holder : openHolders)
		{
			chunk.addBlock(holder.getBlock(), holder.getOffset(), holder.getLen());
			chunk.incDataSize(holder.getDataLen());
			if (holder.getType() == AMFPacket.FLV_TAGTYPE_VIDEO)
			{
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
			}
			else if (holder.getType() == AMFPacket.FLV_TAGTYPE_AUDIO)
				chunk.incAudioCount();
		}
		openHolders.clear();

		// The size counts the 8 header bytes too. For example, 1000 bytes of tags give 1008.
		BufferUtils.longToByteArray(chunk.getSize(), mdatHeader, 0, 4);

		// The three lists stay parallel, position for position, and are trimmed together from the
		// oldest end.
		chunks.add(chunk);
		chunkStarts.add(openStart);
		chunkDurations.add(duration);
		while (chunks.size() > maxChunkCount)
		{
			chunks.remove(0);
			chunkStarts.remove(0);
			chunkDurations.remove(0);
		}
	}

	/** True once the first fragment is finished. */
	public synchronized boolean isPlaylistReady()
	{
		return chunks.size() > 0;
	}

	/** The F4M template of the stream: {session-id} and {query} are filled in per request. */
	public synchronized String getPlaylistStr()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(getManifestHeader(streamName));
		ret.append(getManifestMedia("", 0, metaData));
		ret.append("</manifest>\n");
		return ret.toString();
	}

	/** The multi-bitrate F4M over the renditions of a SMIL index, each with its own bootstrap. */
	public static String getMultibitratePlaylistF4M(String streamName, IHTTPStreamerSanJoseIndex index, Map<String, LiveStreamPacketizerSanJose> liveStreamPacketizers)
	{
		StringBuffer ret = new StringBuffer();
		ret.append(getManifestHeader(streamName));
		int id = 0;
		for(String renditionName : index.getStreamNames())
		{
			LiveStreamPacketizerSanJose packetizer = liveStreamPacketizers.get(renditionName);
			if (packetizer == null)
				continue;
			byte[] renditionMetaData = null;
			int bitrate = 0;
			// The other packetizer's fields are read under its own lock, as its synchronized
			// methods do.
			synchronized(packetizer)
			{
				renditionMetaData = packetizer.metaData;
				bitrate = packetizer.getBitrate();
			}
			ret.append(packetizer.getManifestMedia("_b"+bitrate, id++, renditionMetaData));
		}
		ret.append("</manifest>\n");
		return ret.toString();
	}

	private static String getManifestHeader(String streamName)
	{
		StringBuffer ret = new StringBuffer();
		ret.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		ret.append("<manifest xmlns=\""+SanJoseUtilities.F4M_NAMESPACE+"\">\n");
		ret.append("\t<id>"+SanJoseUtilities.escapeXML(streamName)+"</id>\n");
		ret.append("\t<mimeType>video/mp4</mimeType>\n");
		ret.append("\t<streamType>live</streamType>\n");
		ret.append("\t<deliveryType>streaming</deliveryType>\n");
		return ret.toString();
	}

	private String getManifestMedia(String bitrateStr, int id, byte[] metaData)
	{
		StringBuffer ret = new StringBuffer();
		int bitrate = getBitrate();
		ret.append("\t<bootstrapInfo profile=\"named\" id=\"bootstrap"+id+"\" url=\"playlist"+bitrateStr+"_w{session-id}.abst{query}\"/>\n");
		// The bitrate attribute is in kbit/s by integer division, so 1,500,999 bit/s gives "1500".
		// It is left out while the bitrate is 0.
		ret.append("\t<media url=\"media"+bitrateStr+"_w{session-id}.abst/\""+(bitrate > 0 ? " bitrate=\""+(bitrate/1000)+"\"" : "")+" bootstrapInfoId=\"bootstrap"+id+"\"");
		if (metaData != null)
		{
			ret.append(">\n");
			ret.append("\t\t<metadata>"+Base64.encodeBytes(metaData, 0, metaData.length, Base64.DONT_BREAK_LINES)+"</metadata>\n");
			ret.append("\t</media>\n");
		}
		else
			ret.append("/>\n");
		return ret.toString();
	}

	/** Bits per second over the fragments in the window (0 before the first fragment). */
	private int getBitrate()
	{
		long bytes = 0;
		long duration = 0;
		for(int i=0;i<chunks.size();i++)
		{
			bytes += chunks.get(i).getSize();
			duration += chunkDurations.get(i);
		}
		// Example: 2,000,000 bytes over 40,000 ms gives 2,000,000*8000/40000 = 400,000 bit/s. The
		// bytes include mdat headers and config tags.
		return duration <= 0 ? 0 : (int)(bytes*8000/duration);
	}

	/** The abst for a rendition's first bootstrap request: the newest START_CHUNK_COUNT fragments. */
	public synchronized byte[] getABSTStartData()
	{
		if (chunks.size() == 0)
			return null;
		// With 10 fragments in the window this lists positions 7 to 9; with 2 fragments it lists
		// both.
		return getABSTData(Math.max(0, chunks.size()-START_CHUNK_COUNT));
	}

	/** The abst for later bootstrap requests: every fragment in the window. */
	public synchronized byte[] getABSTFullData()
	{
		if (chunks.size() == 0)
			return null;
		return getABSTData(0);
	}

	/**
	 * A live abst box (current media time = end of the newest fragment, bootstrap version = newest
	 * fragment index) listing the fragments from window position first on.
	 */
	private byte[] getABSTData(int first)
	{
		int count = chunks.size()-first;
		long[] indexes = new long[count];
		long[] starts = new long[count];
		long[] durations = new long[count];
		for(int i=0;i<count;i++)
		{
			indexes[i] = chunks.get(first+i).getIndex();
			starts[i] = chunkStarts.get(first+i);
			durations[i] = chunkDurations.get(first+i);
		}
		int last = chunks.size()-1;
		// Example: if the newest fragment starts at 36000 and lasts 4000, the current media time
		// is 40000.
		return SanJoseUtilities.getABSTData(true, chunks.get(last).getIndex(), chunkStarts.get(last)+chunkDurations.get(last), streamName, indexes, starts, durations);
	}

	/** The fragment with this index, or null when it is not in the window. */
	public synchronized LiveStreamPacketizerSanJoseChunk getChunkByIndex(long index)
	{
		// This is a linear scan, bounded by the window size.
		for(LiveStreamPacketizerSanJoseChunk chunk : chunks)
		{
			if (chunk.getIndex() == index)
				return chunk;
		}
		return null;
	}

	/** First and last fragment index in the window ({-1,-1} when empty). */
	public synchronized long[] getChunkRange()
	{
		if (chunks.size() == 0)
			return new long[] {-1, -1};
		return new long[] {chunks.get(0).getIndex(), chunks.get(chunks.size()-1).getIndex()};
	}
}
