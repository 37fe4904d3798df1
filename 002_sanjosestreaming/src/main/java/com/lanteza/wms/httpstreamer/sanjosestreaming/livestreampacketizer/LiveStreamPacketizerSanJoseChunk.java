/*
 * Holds one fragment as an ordered list of byte-range blocks, plus its index, timing and packet
 * counters. The live packetizer fills it while closing a fragment, then reads getSize() to write
 * the mdat length into the header block it added first.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * One fragment: its blocks in serving order (the first is the mdat header), its timing, codec
 * infos and packet counts. getSize() is the byte length of all blocks.
 */
public class LiveStreamPacketizerSanJoseChunk
{
	/**
	 * Fragment number, set once by the constructor; the packetizer numbers fragments from 1 and
	 * finds them by this value.
	 */
	private int index = 0;
	private long startTimecode = 0;
	private long duration = 0;
	private boolean cacheable = true;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private int streamMode = 0;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int audioCount = 0;
	/**
	 * Sum of the packet payload lengths passed to incDataSize, counted apart from size: it leaves
	 * out FLV tag framing and the mdat header.
	 */
	private long dataSize = 0;
	/**
	 * Running byte total of all blocks, the mdat header included; an 8-byte header plus one
	 * 100-byte tag block gives 108.
	 */
	private long size = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();

	public LiveStreamPacketizerSanJoseChunk(int index)
	{
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public void incDataSize(int len)
	{
		dataSize += len;
	}

	/** Appends a block that references buf (no copy). */
	public void addBlock(byte[] buf, int offset, int len)
	{
		// The block keeps the caller's array, so the packetizer can write the mdat length into the
		// header after adding it and the served bytes carry that length.
		blockList.add(new LiveStreamingSanJoseBlock(buf, offset, len));
		size += len;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public long getSize()
	{
		return size;
	}

	public String toString()
	{
		return "chunk["+index+"]: start:"+startTimecode+" duration:"+duration+" size:"+size+" blocks:"+blockList.size()+" video:"+videoCount+"/"+videoKeyCount+" audio:"+audioCount+" data:"+dataSize;
	}
}
