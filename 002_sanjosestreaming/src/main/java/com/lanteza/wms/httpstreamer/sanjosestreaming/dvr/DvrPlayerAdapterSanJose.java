/*
 * Serves DVR recordings over HTTP dynamic streaming by producing an F4M manifest in XML, a binary
 * abst bootstrap box, and fragment chunks built from stored DVR data. getDeltaPlaylist turns a
 * relative offset into an absolute time in seconds and hands it to getAbsolutePlaylist, which
 * picks the F4M or the abst builder from the request path. convertDvrChunks pairs one video and
 * one audio DVR chunk into a LiveStreamPacketizerSanJoseChunk that opens with an mdat header,
 * using packetToHolder, addToChunk and addToChunkTS to classify and append packets. The one piece
 * of shared state is a static counter, so every bootstrap written by any instance gets the next
 * version number.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase  {
	private static final String CLASSNAME = DvrPlayerAdapterSanJose.class.getSimpleName();
	/**
	 * Shared by all instances. Each abst built reads and increments it once, so successive
	 * bootstraps carry versions 0, 1, 2 and so on.
	 */
	private static AtomicInteger bootstrapVersion=new AtomicInteger();


	public DvrPlayerAdapterSanJose() {
		
	}

	@Override
	public String getAbsolutePlaylist(String requestStr, IApplicationInstance appInstance, String dvrName, String streamName, long t)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPlayerAdapterSanJose.class);
		logger.info(String.format("%s.getAbsolutePlaylist() appInst=%s dvr=%s streamName=%s t=%d", CLASSNAME,appInstance.getName(),dvrName,streamName,t));
		// The query string is cut off before the ".f4m" suffix test, so a request such as
		// "x.f4m?DVR=a" still gets the manifest.
		int qIdx = requestStr.indexOf("?");
		if (qIdx >=0)
			requestStr = requestStr.substring(0, qIdx);
		
		// The store lookups pass false and return null when the DVR or stream store is absent. In
		// that case no playlist is built and null goes back to the caller.
		IDvrStore dvrStore = appInstance.getStreams().getDvrStore(dvrName, false);
		if (dvrStore == null) {
			logger.warn(String.format("%s.getAbsolutePlaylist() dvr Store '%s' not found.  Returning empty playlist.", CLASSNAME,dvrName));
			return null;
		}
		IDvrStreamStore dvrStreamStore = dvrStore.getStreamStore(streamName, false);
		if (dvrStreamStore == null) {
			logger.warn(String.format("%s.getAbsolutePlaylist() dvr stream Store '%s/%s' not found.  Returning empty playlist.", CLASSNAME,dvrName,streamName));
			return null;
		}

		// verify t against the video track (9)
		long closestT = dvrStreamStore.calculateClosestTime(9, t*1000);
		
		byte[] b = null;
		String playlist = null;
		// Any path not ending in ".f4m" gets the binary abst bootstrap, returned as a String built
		// from its raw bytes; with no video entry from closestT on, the playlist is null.
		if(requestStr.endsWith(".f4m"))
			playlist = getPlaylistF4M(streamName, dvrName, dvrStreamStore, closestT);
		else
		{
			b = getPlaylistAbst(streamName, dvrName, dvrStreamStore, closestT);
			if (b != null)
				playlist = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
		}
		return playlist;
	}

	/**
	 * Builds one packed block for a packet and appends it. Only audio (8) and video (9) packets
	 * flagged as codec config are dropped. Packets of any other type, such as data (18), are
	 * always passed on.
	 */
	private void addToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder packet)
	{
		byte[] b = null;
		SanJoseTSHolder tsPacket = null;
		if(packet.getType() == 8)
		{
			// audio codec config packets are not added
			if(!packet.isCodecConfig())
			{
				// When holderToRTMPBlock yields null the packet is silently skipped, and the
				// chunk's counts and size stay untouched.
				b = SanJoseUtilities.holderToRTMPBlock(packet);		
				if(b != null)			// OK, add to ts stream
				{
					tsPacket = new SanJoseTSHolder(packet.getType(), packet.getCodec(), b, 0, b.length, packet.getTimecode());
					// The holder records the packet's own data length separately from the block
					// length. addToChunkTS uses that data length to grow the chunk's data size.
					tsPacket.setDataLen(packet.getDataLen());
					encryptAndAddToTS(chunk, tsPacket);
				}
			}
		}
		else if(packet.getType() == 9)
		{
			// video codec config packets are not added
			if(!packet.isCodecConfig())
			{
				b = SanJoseUtilities.holderToRTMPBlock(packet);		
				if(b != null)			// OK, add to ts stream
				{
					tsPacket = new SanJoseTSHolder(packet.getType(), packet.getCodec(), b, 0, b.length, packet.getTimecode());
					tsPacket.setDataLen(packet.getDataLen());
					// Only video holders carry the key-frame flag. addToChunkTS reads it to count
					// key frames.
					if(packet.getType() == 9)
						tsPacket.setKey(packet.isKey());
					
					encryptAndAddToTS(chunk, tsPacket);
				}
			}
		}
		else		// non a/v packet
		{
			b = SanJoseUtilities.holderToRTMPBlock(packet);		
			if(b != null)			// OK, add to ts stream
			{
				tsPacket = new SanJoseTSHolder(packet.getType(), packet.getCodec(), b, 0, b.length, packet.getTimecode());
				tsPacket.setDataLen(packet.getDataLen());
				encryptAndAddToTS(chunk, tsPacket);
			}
		}
	}
	
	/**
	 * Only guards against a null holder before appending. No other transformation happens here.
	 */
	private void encryptAndAddToTS(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder p)
	{
		if(p != null)
			addToChunkTS(chunk, p);
	}

	/**
	 * Does nothing when the chunk is null. Otherwise it bumps the per-type counters, appends the
	 * block's bytes from its offset and length, and adds the payload length to the chunk's data
	 * size.
	 */
	private void addToChunkTS(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder packet)
	{
		// add block
		if(chunk != null)
		{
			byte[] b = packet.getBlock();

			// Type 9 raises the video count and, for key frames, the key count. Type 8 raises the
			// audio count. Any other type, such as the mdat header, changes only the block list
			// and data size.
			switch(packet.getType())
			{
			case 9:			
				chunk.incVideoCount();
				if(packet.isKey())
					chunk.incVideoKeyCount();
				break;
				
			case 8:						
				chunk.incAudioCount();
				break;
			}
			chunk.addBlock(b, packet.getOffset(), packet.getLen());		
			chunk.incDataSize(packet.getDataLen());
		}
	}


	private byte[] getPlaylistAbst(String streamName, String dvrName, IDvrStreamStore dvrStreamStore, long t)
	{
		// Takes the video-track (9) manifest entries from time t onward and writes them as
		// fragments of the bootstrap.
		List<DvrManifestEntry>	allDvrEntries = dvrStreamStore.getManifest().getDvrEntriesAtTime(9, t);		
		return getPlaylistAbst(allDvrEntries, streamName);
	}

	/**
	 * Collects a bootstrap buffer with the first and last fragment ids it covers.
	 */
	class ABSTData
	{
		byte[] buffer = null;
		long rangeStart = -1;
		long rangeStop = -1;
	}
	
	/**
	 * Writes an abst box containing one asrt segment run table and one afrt fragment run table. A
	 * null or empty entry list yields null. The box, its asrt and its afrt are first written with
	 * zero size fields, which are patched once their contents are known.
	 */
	public byte[] getPlaylistAbst(List<DvrManifestEntry> chunkList, String streamName)
	{
		if(chunkList == null)
			return null;

		// Get the size for each table
		int entryCount = chunkList.size();
		SanJoseRandomAccessBuffer wab = null;

		long lastFragmentId=-1, firstFragmentId=-1;
		try
		{
			byte[] buf4 = new byte[4];
			byte[] buf8 = new byte[8];
			
			if(entryCount > 0)
			{
				String movieIdentifier = streamName;
				String xServerEntry1 = "";
	
				String xQualityEntry1 = "low";
				String xQualityEntry2 = "";
				String xQualityEntry3 = "";
	
				int xSegmentRunCount = 1;
				// Written through a 4-byte field below, so -1 comes out as all ones, as the inline
				// comment notes.
				long xFragmentsPerSegment = -1; // 0xffffffff

				// Fragment ids are numbered consecutively from the first entry's index. The
				// entries' own indices after the first are not read.
				int firstIndex = chunkList.get(0).getIndex();
				
				// Compute sizes of items
				int abstAndAsrtSize = 8;	// atom header
				abstAndAsrtSize += 4; 		// version & flags
				abstAndAsrtSize += 4; 		// bootstrap version
				abstAndAsrtSize += 1; 		// profile, live, update
				abstAndAsrtSize += 4; 		// time scale
				abstAndAsrtSize += 8; 		// current media time
				abstAndAsrtSize += 8; 		// smpte time code offset

				abstAndAsrtSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);		// movie identifier
				abstAndAsrtSize += 1; 		// server entry count
				abstAndAsrtSize += 1; 		// empty server entry
				abstAndAsrtSize += 1; 		// quality entry count
				abstAndAsrtSize += SanJoseUtilities.getABSTStringLength(xQualityEntry1) + SanJoseUtilities.getABSTStringLength(xQualityEntry2) + SanJoseUtilities.getABSTStringLength(xQualityEntry3);
				abstAndAsrtSize += 1; 		// segment run table count
				abstAndAsrtSize += 8; 		// asrt atom header
				abstAndAsrtSize += 4; 		// version & flags
				abstAndAsrtSize += 1; 		// quality entry count
				abstAndAsrtSize += SanJoseUtilities.getABSTStringLength(xServerEntry1);
				abstAndAsrtSize += 4; 		// segment run entry count

				int RangeCount = 1;
				abstAndAsrtSize += RangeCount * 8;	// 8 = size of each segment run record
				
				// Compute afrtAtomSize
				int afrtAtomSize = 1;	// fragment run table count
				afrtAtomSize += 8;		// atom header
				afrtAtomSize += 4; 		// version & flags
				afrtAtomSize += 4; 		// TimeScale
				afrtAtomSize += 1; 		// quality entry count
				afrtAtomSize += SanJoseUtilities.getABSTStringLength(xServerEntry1);
				afrtAtomSize += 4;		// Fragment run count
				afrtAtomSize += entryCount * 16; // 16= table size of each record
				
				// allocate output buffer
				wab = new SanJoseRandomAccessBuffer(abstAndAsrtSize + afrtAtomSize);
	
				long asrtAtomStartPointer = 0;
				long afrtAtomStartPointer = 0;
				
				// Records where the abst box starts so that its total size can be written there
				// last.
				long pos = wab.getFilePointer();
				wab.write(buf4); // size. 0
				wab.write("abst".getBytes()); // abst
	
				// Version
				BufferUtils.longToByteArray(1, buf4, 0, 1);
				wab.write(buf4, 0, 1); // version. 1
	
				// Flags
				BufferUtils.longToByteArray(0, buf4, 0, 3);
				wab.write(buf4, 0, 3); // Flags. 000
	
				BufferUtils.intToByteArray(bootstrapVersion.getAndIncrement(), buf4, 0, 4);
				wab.write(buf4); // bootstrapversion
	
				// Evaluates to 0x21, a single byte in which bit 5 and bit 0 are set and the two
				// profile bits are zero.
				byte flagsByte = (byte) ((0 << 6) + (1 << 5) + 1);
				BufferUtils.intToByteArray(flagsByte, buf4, 0, 1); // Profile, Live flag, lowest bit set
				wab.write(buf4, 0, 1);
	
				// Time scale
				BufferUtils.longToByteArray(1000, buf8, 0, 4);
				wab.write(buf8, 0, 4);
	
				// CurrentMediaTime
				BufferUtils.longToByteArray(0, buf8, 0, 8);
				wab.write(buf8);
	
				// SmpteTimeCodeOffset
				BufferUtils.longToByteArray(0, buf8, 0, 8);
				wab.write(buf8);
	
				// movieIdentifier
				wab.write(movieIdentifier.getBytes());// Movie Identifier
				wab.write(0);
				
				// xServerEntryCount
				wab.write(1);
				wab.write(0);	// empty server entry
				
				// xQualityEntryCount
				wab.write(1);
				
				// Quality Entry1
				wab.write(xQualityEntry1.getBytes());
				wab.write(0);
				
				wab.write(xQualityEntry2.getBytes());
				wab.write(0);
				
				wab.write(xQualityEntry3.getBytes());
				wab.write(0);
				
				// segment run table count
				wab.write(1);
				// Saves the asrt start so that writeAtomSize can later back-fill the 4-byte size
				// field written next.
				asrtAtomStartPointer = wab.getFilePointer();
	
				// now write length of segment
				wab.write(buf4); // size placeholder
				wab.write("asrt".getBytes());
	
				// Version
				BufferUtils.longToByteArray(1, buf4, 0, 1);
				wab.write(buf4, 0, 1); // version. 1
				
				// Flags
				BufferUtils.longToByteArray(0, buf4, 0, 3);
				wab.write(buf4, 0, 3); // Flags. 000

				// QualityEntryCount
				wab.write(1);
				
				// xServerEntry[]
				wab.write(xServerEntry1.getBytes());
				wab.write(0);
	
				// SegmentRun entry
				BufferUtils.longToByteArray(xSegmentRunCount, buf4, 0, 4);
				wab.write(buf4); // count
	
				// now write segment
				
				long segmentId = 1;//Start Segment
				// xSegmentRunCount is 1, so one record is written: first segment 1, with the
				// all-ones fragments-per-segment value.
				for (int i = 0; i < xSegmentRunCount; i++)
				{
					
					BufferUtils.longToByteArray(segmentId, buf4, 0, 4);
					wab.write(buf4); // FirstSegment
					BufferUtils.longToByteArray(xFragmentsPerSegment, buf4, 0, 4);
					wab.write(buf4); // FragmentPerSegment
					segmentId++;
				}
	
				// Go back to asrtAtomStartPoint and write the segment size
				wab.writeAtomSize(asrtAtomStartPointer); 
	
				// Begin write afrt atom (FragmentRunTable)
				wab.write(1);
				afrtAtomStartPointer = wab.getFilePointer();
				wab.write(buf4); // size. 0
				wab.write("afrt".getBytes());
	
				// Version
				BufferUtils.longToByteArray(1, buf4, 0, 1);
				wab.write(buf4, 0, 1); // version. 1
	
				// Flags
				BufferUtils.longToByteArray(0, buf4, 0, 3);
				wab.write(buf4, 0, 3); // Flags. 000
	
				// TimeScale
				BufferUtils.longToByteArray(1000, buf4, 0, 4);
				wab.write(buf4, 0, 4);
				
				wab.write(1); // quality entry count
				wab.write(xServerEntry1.getBytes());
				wab.write(0);

				// FragmentRunEntryCount
				BufferUtils.longToByteArray(entryCount, buf4, 0, 4);
				wab.write(buf4); // Count of records
	
				// Item of fragment run entry
				for (int i = 0; i < entryCount; i++)
				{
					// With firstIndex 40 and three entries, the ids written are 40, 41 and 42.
					// firstFragmentId ends at 40 and lastFragmentId at 42.
					int fragmentId = firstIndex + i;
					if(firstFragmentId < 0)
						firstFragmentId = fragmentId;
					lastFragmentId = fragmentId;
					
					DvrManifestEntry entry = chunkList.get(i);
					long startTimecode = entry.getStartTimecode();
					// The entry's duration is written into a 4-byte field, in the 1000-per-second
					// scale.
					long duration = entry.getDuration();
					
					BufferUtils.longToByteArray(fragmentId, buf4, 0, 4);
					wab.write(buf4); // FirstFragment
					// The entry's start timecode goes into the timestamp field.
					BufferUtils.longToByteArray(startTimecode, buf8, 0, 8);
					wab.write(buf8); // FirstFragmentTimestamp
					BufferUtils.longToByteArray(duration, buf4, 0, 4);
					wab.write(buf4); // duration
					System.out.printf("-getPlaylistAbst write %d) fragmentId=%d durationAccrued=%d duration=%d\n", i, fragmentId, startTimecode, duration);
				}
	
				// Go back to afrtAtomStartPoint and write the afrt size
				wab.writeAtomSize(afrtAtomStartPointer); // Write atom size
				// End write afrt atom
				
				// Go back to the last part and write the current file size
				wab.writeAtomSize(pos);

				wab.close();
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class);
			logger.error("LiveStreamPacketizerSanJose.getPlaylistAbst: " + e.toString());
			e.printStackTrace();
		}

		if(wab != null){
			ABSTData abstData = new ABSTData();
			abstData.buffer = wab.toArray();
			abstData.rangeStart = firstFragmentId;
			abstData.rangeStop = lastFragmentId;
		}
		// A fresh array is taken from the buffer for the caller. The ABSTData object built just
		// above is not returned.
		return wab == null ? null : wab.toArray();
	}	

	@Override
	public String getDeltaPlaylist(String requestStr, IApplicationInstance appInstance, String dvrName, String streamName, long delta) {
		// Missing DVR or stream stores yield null, the same as in getAbsolutePlaylist.
		IDvrStore dvrStore = appInstance.getStreams().getDvrStore(dvrName, false);
		if (dvrStore == null)
			return null;
		IDvrStreamStore dvrStreamStore = dvrStore.getStreamStore(streamName, false);
		if (dvrStreamStore == null)
			return null;
		long dvrTime = dvrStreamStore.getTimeController().getCurrentTime();
		
		// delta is in seconds. With a current DVR time of 120000 ms and delta -30, seekTime is
		// 90000. A result below zero is clamped to 0.
		long seekTime = dvrTime + (delta*1000);		
		if (seekTime < 0L)
			seekTime = 0L;
		long t = dvrStreamStore.calculateClosestTime(9, seekTime);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPlayerAdapterSanJose.class);
		logger.info(String.format("%s.getDeltaPlaylist() dvrTime=%d delta=%d t=%d", CLASSNAME,dvrTime,delta,t));
		
		// getAbsolutePlaylist takes its time in seconds.
		return getAbsolutePlaylist(requestStr, appInstance, dvrName, streamName, t/1000);
	}

	@Override
	public Object convertDvrChunks(DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk) {
		// All four arguments are required. If any one is null, no chunk is produced.
		if (videoEntry == null || videoChunk == null || audioEntry == null || audioChunk == null)
			return null;
	
		long startTc = videoEntry.getStartTimecode();
		
		// The fragment takes the video entry's index and start time. Its duration runs from that
		// start to the video chunk's stop time.
		LiveStreamPacketizerSanJoseChunk streamingChunk = new LiveStreamPacketizerSanJoseChunk(videoEntry.getIndex());
		streamingChunk.setStartTimecode(startTc);
		streamingChunk.setCacheable(false);
		streamingChunk.setEncUrl(null);
		streamingChunk.setEncRepeaterBytes(null);
		streamingChunk.setStreamMode(1);
		streamingChunk.setDuration(videoChunk.getStopTimecode()-startTc);
		streamingChunk.setCodecInfoAudio((MediaCodecInfoAudio)audioChunk.getMediaInfoAudio());
		streamingChunk.setCodecInfoVideo((MediaCodecInfoVideo)videoChunk.getMediaInfoVideo());

		// mdat header, its size is filled in at the end
		byte[] headerBlock = new byte[8];
		System.arraycopy("mdat".getBytes(), 0, headerBlock, 4, 4);
		// Type 18 keeps the header out of the audio and video counters in addToChunkTS.
		SanJoseTSHolder headerTSPacket = new SanJoseTSHolder(18, -1, headerBlock, 0, headerBlock.length, startTc);
		encryptAndAddToTS(streamingChunk, headerTSPacket);
		
		boolean isFirstPacket;
		DvrChunkToAMFPacketParser amfParser = new DvrChunkToAMFPacketParser();
		
		// parse video chunk
		// the first packet is replaced by an H.264 codec config packet built from its codec info
		SanJosePacketHolder packetHolder;
		List<AMFPacket> packetList = amfParser.createAMFPacketsFromAVChunk(videoChunk);
		isFirstPacket = true;
		// After this loop every video packet precedes every audio packet in the chunk, since the
		// two lists are appended one after the other.
		for(AMFPacket p : packetList)
		{
			packetHolder = packetToHolder(p);
			if(!isFirstPacket)
			{
				addToChunk(streamingChunk,packetHolder);
			}
			else
			{
				isFirstPacket = false;
				// The first video packet is never appended as is. If it is not codec 7 or has no
				// codec config, it is dropped and nothing replaces it.
				if(packetHolder.getCodec() != 7)
					continue;
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
				if(codecInfo == null)
					continue;
				byte[] codecConfig = codecInfo.getCodecConfig();
				if(codecConfig == null)
					continue;

				// create codec config packet
				byte[] codecConfigData = new byte[5+codecConfig.length];
				// In FLV video tag terms, 0x17 marks a key frame with codec 7 and byte 1 of 0
				// marks an AVC sequence header. Bytes 2 to 4 stay zero, and the stored config
				// follows from byte 5.
				codecConfigData[0] = 0x17;
				codecConfigData[1] = 0x00;
				System.arraycopy(codecConfig, 0, codecConfigData, 5, codecConfig.length);
				AMFPacket codecConfigPacket = new AMFPacket(9, 0, codecConfigData.length);
				codecConfigPacket.setAbsTimecode(startTc);
				codecConfigPacket.addData(codecConfigData, 0, codecConfigData.length);
				// The holder is built with isCodecConfig false so that addToChunk does not drop
				// it.
				packetHolder = new SanJosePacketHolder(codecConfigPacket, 9, 7, false, startTc);
				addToChunk(streamingChunk,packetHolder);
			}
		}

		// parse audio chunks
		// the first packet is replaced by an AAC codec config packet built from its codec info
		packetList = amfParser.createAMFPacketsFromAVChunk(audioChunk);
		isFirstPacket = true;
		for(AMFPacket p : packetList)
		{
			packetHolder = packetToHolder(p);
			if(!isFirstPacket)
			{
				addToChunk(streamingChunk,packetHolder);
			}
			else
			{
				isFirstPacket = false;
				// Same rule as for video: the first audio packet is replaced only when it is codec
				// 10 with stored codec config. Otherwise it is skipped.
				if(packetHolder.getCodec() != 10)
					continue;
				MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio) packetHolder.getCodecInfo();
				if(codecInfo == null)
					continue;
				byte[] codecConfig = codecInfo.getCodecConfig();
				if(codecConfig == null)
					continue;

				// create codec config packet
				byte[] codecConfigData = new byte[2+codecConfig.length];
				// In FLV audio tag terms, 0xAF gives codec 10 in the high nibble, and a second
				// byte of 0 marks an AAC sequence header. The config bytes follow from byte 2.
				codecConfigData[0] = (byte) 0xAF;
				codecConfigData[1] = 0x00;
				System.arraycopy(codecConfig, 0, codecConfigData, 2, codecConfig.length);
				AMFPacket codecConfigPacket = new AMFPacket(8, 0, codecConfigData.length);
				codecConfigPacket.setAbsTimecode(startTc);
				codecConfigPacket.addData(codecConfigData, 0, codecConfigData.length);
				packetHolder = new SanJosePacketHolder(codecConfigPacket, 8, 10, false, startTc);
				addToChunk(streamingChunk,packetHolder);
			}
		}

		// update streamingChunk.streamBlock size
		LiveStreamingSanJoseBlock streamingBlock = streamingChunk.getBlockList().get(0);
		long streamingChunkSize = streamingChunk.getSize();
		BufferUtils.longToByteArray(streamingChunkSize, streamingBlock.getBuffer(), streamingBlock.getOffset(), 4);
		return streamingChunk;
	}

	/**
	 * Wraps an AMF packet with its type, codec id, timecode, config flag and key flag. Codec
	 * config packets that decode successfully also get codec info whose config has the FLV header
	 * bytes removed.
	 */
	private SanJosePacketHolder packetToHolder(AMFPacket p)
	{
		boolean isCodecConfig = false;
		boolean isKey = false;
		long timecode = p.getAbsTimecode();		
		isCodecConfig = FLVUtils.isAudioCodecConfig(p) || FLVUtils.isVideoCodecConfig(p);
		isKey =  FLVUtils.isVideoKeyFrame(p);
		int packetType = p.getType();
		// Codec id stays 0 for packets that are neither audio nor video.
		int codecId = 0;
		if(packetType == 8)
			codecId = FLVUtils.getAudioCodec(p);
		else if(packetType == 9)
			codecId = FLVUtils.getVideoCodec(p);
		SanJosePacketHolder holder = new SanJosePacketHolder(p, packetType, codecId, isCodecConfig, timecode);
		holder.setKey(isKey);
		
		// set video and audio config
		if(isCodecConfig)
		{
			if(packetType == 9)
			{
				H264CodecConfigInfo configInfo = null;
				// The AVC payload begins after a 5-byte header, so at least one byte beyond it is
				// needed before decoding. When decoding returns null, no codec info is set.
				if(p.getSize() > 5)
					configInfo = H264Utils.decodeAVCC(p.getData(), 5);
				
				if(configInfo != null)
				{
					// remove avcc header
					byte[] config = new byte[p.getSize()-5];
					System.arraycopy(p.getData(), 5, config, 0, config.length);
					
					MediaCodecInfoVideo videoConfig = new MediaCodecInfoVideo();
					videoConfig.setCodecId(7);
					videoConfig.setVideoLevel(configInfo.levelIDC);
					videoConfig.setVideoProfile(configInfo.profileIDC);
					videoConfig.setVideoWidth(configInfo.width);
					videoConfig.setVideoHeight(configInfo.height);
					videoConfig.setDisplayWidth(configInfo.displayWidth);
					videoConfig.setDisplayHeight(configInfo.displayHeight);
					videoConfig.setCodecConfig(config);
					holder.setCodecInfo(videoConfig);
				}
			}
			else if(packetType == 8)
			{
				AACFrame aacConfig = null;
				// AAC payload data follows a 2-byte header. The size must be at least 4 so that
				// two config bytes are present to decode.
				if(p.getSize() >= 4)
					aacConfig = AACUtils.decodeAACCodecConfig(p.getData(), 2);

				if(aacConfig != null)
				{
					// remove aac header
					byte[] config = new byte[p.getSize()-2];
					System.arraycopy(p.getData(), 2, config, 0, config.length);

					MediaCodecInfoAudio audioConfig = new MediaCodecInfoAudio();
					audioConfig.setCodecId(10);
					audioConfig.setAudioObjectType(aacConfig.getProfileObjectType());
					audioConfig.setAudioSamplesPerFrame(aacConfig.getSampleCount());
					audioConfig.setAudioChannels(aacConfig.getChannels());
					audioConfig.setAudioSampleFrequency(aacConfig.getSampleRate());
					audioConfig.setCodecConfig(config);
					holder.setCodecInfo(audioConfig);
				}
			}
		}
		return holder;
	}

	public String getPlaylistF4M(String streamName, String dvrName, IDvrStreamStore dvrStreamStore, long t)
	{
		if (streamName == null || dvrName == null || dvrStreamStore == null)
			return null;
		
		DvrChunk metaChunk = null;
		// The video chunk, the manifest entries and the metadata are all looked up at time t. The
		// metadata chunk is read from track 0 at the start time of the metadata entry.
		DvrChunk videoChunk = dvrStreamStore.getDvrChunkAtTime(9, t);
		List<DvrManifestEntry>    allDvrEntries = dvrStreamStore.getManifest().getDvrEntriesAtTime(9, t);
		DvrManifestEntry metadataEntry = dvrStreamStore.getManifest().getMetadataEntryForTime(t);
		if (metadataEntry != null)	
			metaChunk = dvrStreamStore.getDvrChunkAtTime(0, metadataEntry.getStartTimecode());
		String s = getPlaylistF4M(allDvrEntries, videoChunk, metaChunk, streamName, dvrName, t);

		System.out.println("F4M playlist:\n" + s);
		return s;		
	}	

	// builds the DVR F4M manifest: id, size, duration, dvrInfo, media with metadata and bootstrapInfo
	public String getPlaylistF4M(List<DvrManifestEntry> allDvrEntries, DvrChunk videoChunk, DvrChunk metaChunk, String streamName, String dvrName, long t)
	{
		if (allDvrEntries == null || videoChunk == null)
			return null;
		
		long minStartTimecode = 0;
		long maxStopTimecode = 0;
		long dur = 0;
		// Times are reduced to whole seconds. With t=50000 and entries running from 10000 to
		// 80000, playhead is 50, range is 10 to 80, and duration is 70.
		long playheadPosition = t/1000;

		
		// compute the start and stop times for this currently active chunks
		int entryCount = allDvrEntries.size();
		// Duration and range are computed when there is an entry. Otherwise minStartTimecode,
		// maxStopTimecode and dur all stay 0.
		if(entryCount > 0)
		{
			minStartTimecode = allDvrEntries.get(0).getStartTimecode()/1000;
			maxStopTimecode = allDvrEntries.get(entryCount-1).getStopTimecode()/1000;
			dur = maxStopTimecode-minStartTimecode;
		}

		StringBuffer ret = new StringBuffer();
		try
		{
			int width = 0;
			int height = 0;
			
			String profileStr = "named";
			// get video info
			MediaCodecInfoVideo video = (MediaCodecInfoVideo)videoChunk.getMediaInfoVideo();
			// Width, height and profile come from the video codec info first. The profile
			// attribute stays "named" unless a positive profile is present.
			if(video != null && video.isVideo() )
			{
				width = video.getVideoWidth();
				height = video.getVideoHeight();
				int prof = video.getVideoProfile();
				if(prof > 0)
					profileStr = ""+prof;
			}

			byte[] metaRTMPBlock = null;
	        
	        int flvTagHeaderSize = 0;
	        int metaRTMPBlockOffset = 0;
	        int metaRTMPBlockLen = 0;
	        if (metaChunk == null)
	        {
	        	System.out.println("metaChunk null !!!");
	        }
	        else
	        {
		        DvrChunkToAMFPacketParser amfParser = new DvrChunkToAMFPacketParser();
		        AMFPacket metaPacket = amfParser.createAMFPacketFromMetadataChunk(metaChunk);
		        if (metaPacket == null)
		        {
		        	System.out.println("packet == null !!!");
		        }
		        else
		        {
			        System.out.println("metaPacket="+metaPacket);
			        // The metadata packet is packed as a type 18 block. Its body lies between an
			        // 11-byte header and a 4-byte trailer, so its length is the block length minus
			        // 15.
			        SanJosePacketHolder metaHolder = new  SanJosePacketHolder(metaPacket, 18, -1, false, t);
			        metaRTMPBlock = SanJoseUtilities.holderToRTMPBlock(metaHolder);
			        flvTagHeaderSize = 11;
			        metaRTMPBlockOffset = 0;
			        metaRTMPBlockLen = metaRTMPBlock.length - flvTagHeaderSize - 4;
		            System.out.printf("-updatePlaylistF4M getMetaDataChunk block: %s\n", DebugUtils.formatBytes(metaRTMPBlock).replaceAll("\n", ""));
		            int leadingZeroCount = 0;
		            if (metaRTMPBlock[metaRTMPBlockOffset+flvTagHeaderSize] == (byte)0x00)
		            	leadingZeroCount++;
		            
		            // update width and height with metadata values
		            AMFDataList dataList = null;
		            try{
		            	// Parse failures are swallowed. In that case width and height keep the
		            	// values taken from the video codec info.
		            	dataList = new AMFDataList(metaRTMPBlock, metaRTMPBlockOffset+flvTagHeaderSize, metaRTMPBlockLen);
		            }
		            catch(Exception e)
		            {}
		            if(dataList != null && dataList.size() >= 2)
		            {
		            	// Entry 0 is skipped. Entry 1 is read as the metadata, either an object or
		            	// a mixed array, and its width and height replace the earlier values.
		            	int dataType = dataList.getType(1);
		            	if(dataType == AMFData.DATA_TYPE_OBJECT)			// object
		            	{
	            			AMFDataObj objMetaData = (AMFDataObj) dataList.get(1);
	            			width = objMetaData.getInt("width");
	            			height = objMetaData.getInt("height");	            			
		            	}
		            	else if(dataType == AMFData.DATA_TYPE_MIXEDARRAY)	// mixed array
		            	{
		            		AMFDataMixedArray objMetaData = (AMFDataMixedArray) dataList.get(1);
	            			width = objMetaData.getInt("width");
	            			height = objMetaData.getInt("height");
		            	}
		            }	        
		        }
	        } 
        	
			String metaDataStr = null;
			if(metaRTMPBlock != null)
				metaDataStr = Base64.encodeBytes(metaRTMPBlock,metaRTMPBlockOffset+flvTagHeaderSize, metaRTMPBlockLen, Base64.DONT_BREAK_LINES);
			System.out.printf("-updatePlaylistF4M blockStr=%s\n", metaDataStr);
	
			ret.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			ret.append("<manifest xmlns=\"http://ns.adobe.com/f4m/1.0\">\n");
			if (streamName != null)
				ret.append("\t<id>" + xmlCleanStr(streamName) + "</id>" + "\n");
			
			// Width and height elements are written only when both are positive.
			if(width > 0 && height > 0)
			{
				ret.append("\t<width>" + width + "</width>" + "\n");
				ret.append("\t<height>" + height + "</height>" + "\n");
			}

			ret.append("\t<duration>" + (dur)+ "</duration>" + "\n");
			ret.append("\t<mimeType>video/mp4</mimeType>\n");
			ret.append("\t<streamType>recorded</streamType>\n");
			ret.append("\t<deliveryType>streaming</deliveryType>\n");
			// In the example above, with playhead 50 and range 10 to 80, beginOffset is 40 and
			// endOffset is 30.
			ret.append(String.format("\t<dvrInfo beginOffset=\"%d\" endOffset=\"%d\" />", playheadPosition-minStartTimecode, maxStopTimecode-playheadPosition)+"\n");
			ret.append("\t<media url=\"" + modifyMediaUrl("media_b{bitrate}_w{session-id}.abst/", dvrName) + "/" + "\">" + "\n");

			if (metaDataStr != null)
				ret.append("\t\t<metadata>" + metaDataStr + "</metadata>" + "\n");


			ret.append("\t</media>\n");

			System.out.printf("-updatePlaylistF4M profileIDCStr=%s\n", profileStr);
			// The bootstrap URL ends in ".abst". getAbsolutePlaylist answers such a path with the
			// binary bootstrap rather than the F4M manifest.
			ret.append("\t<bootstrapInfo profile=\"" + profileStr + "\"" + " url=\"" + modifyPlaylistUrl(
					"playlist_b{bitrate}_w{session-id}.abst{query}", dvrName, t) + "\"/>" + "\n");
			ret.append("</manifest>\n");
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class);
			logger.error("LiveStreamPacketizerSanJose.updatePlaylistF4M: " + e.toString());
			e.printStackTrace();
		}
		return ret.toString();
	}

	/**
	 * Rounds milliseconds to whole seconds, so 50600 becomes 51. The "&" inside the query is
	 * written as "&amp;" because the URL sits inside an XML attribute.
	 */
	private String modifyPlaylistUrl(String targetPlaylistUrl, String dvrName, long timeMs)
	{
		long nPosition = Math.round(timeMs/1000.0);
		targetPlaylistUrl = targetPlaylistUrl.replace("{bitrate}", "125000");
        targetPlaylistUrl = targetPlaylistUrl.replace("{query}", "?DVR="+dvrName+"&amp;time="+nPosition);
        return targetPlaylistUrl;
	}

	/**
	 * With dvrName "rec", the template becomes "DVRrec_b125000_w{session-id}.abst/". The
	 * session-id placeholder is left in place.
	 */
	private String modifyMediaUrl(String url, String dvrName) {
		url = url.replace("{bitrate}", "125000");
        url = url.replace("media_", "DVR"+dvrName+"_");
        return url;
    }

	private String xmlCleanStr(String val) 
	{
		// escape XML special characters
		if (val == null)
			return null;
		// "&" is replaced first. Doing it later would turn the entities added by the following
		// replacements into "&amp;lt;" and similar.
		val = val.replace("&", "&amp;");
		val = val.replace("<", "&lt;");
		val = val.replace(">", "&gt;");
		val = val.replace("\"", "&quot;");
		val = val.replace("\'", "&apos;");
		return val;
	}

}
